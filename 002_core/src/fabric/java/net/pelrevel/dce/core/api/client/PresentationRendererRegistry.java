/*
 * Client-side registry mapping presentation track kinds to custom renderers, which
 * PresentationCanvas consults before its builtin drawing. Each kind can be registered only once,
 * and a renderer is looked up under the class lock but called outside it.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;

@Environment(EnvType.CLIENT)
public final class PresentationRendererRegistry {
    @FunctionalInterface @Environment(EnvType.CLIENT) public interface Renderer { void render(PresentationRenderContext context); }
    private static final Map<String,Renderer> RENDERERS = new LinkedHashMap<>();
    /**
     * A kind must be 1-96 characters from a-z, 0-9, _ . : and -, and a null kind fails in matches.
     * A duplicate throws and keeps the first renderer, and owned kinds are also passed to
     * LegacyDrmApi.publish.
     */
    public static synchronized void register(String kind, Renderer renderer) { if (!kind.matches("[a-z0-9_.:-]{1,96}") || renderer == null) throw new IllegalArgumentException("presentation_renderer"); if (RENDERERS.putIfAbsent(kind, renderer) != null) throw new IllegalStateException("Presentation renderer already registered: " + kind); if (LegacyDrmApi.owned(kind)) LegacyDrmApi.publish(PresentationRendererRegistry.class, "register", new Class<?>[]{String.class, Renderer.class}, kind, renderer); }
    /**
     * Releasing the lock before calling the renderer means slow drawing does not block
     * registration; an unknown kind returns false.
     */
    public static boolean render(String kind, PresentationRenderContext context) { Renderer renderer; synchronized (PresentationRendererRegistry.class) { renderer = RENDERERS.get(kind); } if (renderer == null) return false; renderer.render(context); return true; }
    public static synchronized boolean has(String kind) { return RENDERERS.containsKey(kind); }
    private PresentationRendererRegistry() {}
}
