/*
 * Maps layer kind ids to renderers, which PresentationCanvas tries before its built-in drawing.
 * Each id can be registered once, and entries keep insertion order.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;

/** Registry of renderers for presentation layer kinds. */
public final class PresentationRendererRegistry {
    @FunctionalInterface
    public interface Renderer { void render(PresentationRenderContext context); }
    private static final Map<String, Renderer> RENDERERS = new LinkedHashMap<>();

    public static synchronized void register(String id, Renderer renderer) {
        // Ids are 1 to 96 characters from lowercase letters, digits and _ . : -. A duplicate id
        // throws instead of replacing the first renderer.
        if (!id.matches("[a-z0-9_.:-]{1,96}") || renderer == null) throw new IllegalArgumentException("presentation_renderer");
        if (RENDERERS.putIfAbsent(id, renderer) != null) throw new IllegalStateException("Presentation renderer already registered: " + id);
        // When LegacyDrmApi.owned reports the id, the same registration is also passed to
        // LegacyDrmApi.publish with this method's parameter types.
        if (LegacyDrmApi.owned(id)) LegacyDrmApi.publish(PresentationRendererRegistry.class, "register",
                new Class<?>[] {String.class, Renderer.class}, id, renderer);
    }
    public static boolean render(String id, PresentationRenderContext context) {
        // Only the lookup holds the lock, and the renderer runs outside it. A false result tells
        // the caller to draw the layer itself.
        Renderer r; synchronized (PresentationRendererRegistry.class) { r = RENDERERS.get(id); }
        if (r == null) return false; r.render(context); return true;
    }
    public static synchronized boolean has(String id) { return RENDERERS.containsKey(id); }
    private PresentationRendererRegistry() {}
}
