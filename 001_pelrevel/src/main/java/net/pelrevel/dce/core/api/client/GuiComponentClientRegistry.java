/*
 * Keeps two independent tables of GUI component renderers, one for preview and one for runtime,
 * keyed by normalized component id and GUI type, and sends render calls to them. Lookup tries the
 * exact type first, then the "*" entry for the same component, so one wildcard registration serves
 * every GUI type. All table access holds the class lock, but renderers run after it is released.
 * Registrations for ids that LegacyDrmApi.owned accepts are also passed on through
 * LegacyDrmApi.publish.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.api.GuiComponentType;
import net.pelrevel.dce.core.layout.LayoutDomain;

public final class GuiComponentClientRegistry {
    /**
     * GUI type under which a renderer applies to every GUI type.
     */
    private static final String ANY_GUI_TYPE = "*";
    private static final Map<Key, GuiComponentRenderer> PREVIEW_RENDERERS =
            new LinkedHashMap<>();
    private static final Map<Key, GuiComponentRenderer> RUNTIME_RENDERERS =
            new LinkedHashMap<>();

    private GuiComponentClientRegistry() {
    }

    /**
     * Rejects a null renderer or a key already taken. The call is forwarded to LegacyDrmApi only
     * after the local registration succeeds.
     */
    public static synchronized void registerPreview(
            String componentId,
            String guiType,
            GuiComponentRenderer renderer) {
        register(PREVIEW_RENDERERS, componentId, guiType, renderer, "preview");
        if (LegacyDrmApi.owned(componentId)) {
            LegacyDrmApi.publish(
                    GuiComponentClientRegistry.class,
                    "registerPreview",
                    new Class<?>[] { String.class, String.class, GuiComponentRenderer.class },
                    componentId,
                    guiType,
                    renderer);
        }
    }

    public static synchronized void registerRuntime(
            String componentId,
            String guiType,
            GuiComponentRenderer renderer) {
        register(RUNTIME_RENDERERS, componentId, guiType, renderer, "runtime");
        if (LegacyDrmApi.owned(componentId)) {
            LegacyDrmApi.publish(
                    GuiComponentClientRegistry.class,
                    "registerRuntime",
                    new Class<?>[] { String.class, String.class, GuiComponentRenderer.class },
                    componentId,
                    guiType,
                    renderer);
        }
    }

    /**
     * Returns true when a renderer was found and called; an exception from the renderer
     * propagates.
     */
    public static boolean renderPreview(
            String componentId,
            String guiType,
            GuiComponentRenderContext context) {
        return render(PREVIEW_RENDERERS, componentId, guiType, context);
    }

    public static boolean renderRuntime(
            String componentId,
            String guiType,
            GuiComponentRenderContext context) {
        return render(RUNTIME_RENDERERS, componentId, guiType, context);
    }

    /**
     * The context is built only when a renderer exists, so a missing renderer costs just the
     * lookup.
     */
    public static boolean renderPreviewLazy(
            String componentId,
            String guiType,
            Supplier<GuiComponentRenderContext> contextFactory) {
        return renderLazy(PREVIEW_RENDERERS, componentId, guiType, contextFactory);
    }

    public static boolean renderRuntimeLazy(
            String componentId,
            String guiType,
            Supplier<GuiComponentRenderContext> contextFactory) {
        return renderLazy(RUNTIME_RENDERERS, componentId, guiType, contextFactory);
    }

    private static boolean renderLazy(
            Map<Key, GuiComponentRenderer> registry,
            String componentId,
            String guiType,
            Supplier<GuiComponentRenderContext> contextFactory) {
        GuiComponentRenderer renderer;
        // The lock covers only the lookup, so a renderer running here does not block registrations
        // on other threads.
        synchronized (GuiComponentClientRegistry.class) {
            renderer = find(registry, componentId, guiType).orElse(null);
        }
        if (renderer == null) {
            return false;
        }
        renderer.render(contextFactory.get());
        return true;
    }

    public static synchronized Optional<GuiComponentRenderer> preview(String componentId, String guiType) {
        return find(PREVIEW_RENDERERS, componentId, guiType);
    }

    public static synchronized Optional<GuiComponentRenderer> runtime(String componentId, String guiType) {
        return find(RUNTIME_RENDERERS, componentId, guiType);
    }

    private static void register(
            Map<Key, GuiComponentRenderer> registry,
            String componentId,
            String guiType,
            GuiComponentRenderer renderer,
            String label) {
        if (renderer == null) {
            throw new IllegalArgumentException("GUI component " + label + " renderer is null");
        }
        Key key = key(componentId, guiType);
        // Duplicates are judged on the normalized key, so two spellings that normalize alike
        // collide.
        if (registry.containsKey(key)) {
            throw new IllegalStateException(
                    "GUI component " + label + " renderer is already registered: " + key);
        }
        registry.put(key, renderer);
    }

    private static boolean render(
            Map<Key, GuiComponentRenderer> registry,
            String componentId,
            String guiType,
            GuiComponentRenderContext context) {
        Optional<GuiComponentRenderer> renderer;
        synchronized (GuiComponentClientRegistry.class) {
            renderer = find(registry, componentId, guiType);
        }
        renderer.ifPresent(value -> value.render(context));
        return renderer.isPresent();
    }

    private static Optional<GuiComponentRenderer> find(
            Map<Key, GuiComponentRenderer> registry,
            String componentId,
            String guiType) {
        Key exact = key(componentId, guiType);
        GuiComponentRenderer renderer = registry.get(exact);
        if (renderer == null) {
            // Wildcard fallback: with only ("x", "*") registered, a lookup for ("x", "inventory")
            // misses the exact key and returns that entry. A type-specific entry wins over the
            // wildcard.
            renderer = registry.get(new Key(exact.componentId(), ANY_GUI_TYPE));
        }
        return Optional.ofNullable(renderer);
    }

    private static Key key(String componentId, String guiType) {
        // Null, blank or "*" (ignoring surrounding spaces) all map to the wildcard. Other types go
        // through LayoutDomain.normalizeGuiType, and ids through GuiComponentType.normalizeId.
        String normalizedType = guiType == null || guiType.isBlank()
                || ANY_GUI_TYPE.equals(guiType.trim())
                ? ANY_GUI_TYPE
                : LayoutDomain.normalizeGuiType(guiType);
        return new Key(GuiComponentType.normalizeId(componentId), normalizedType);
    }

    /**
     * Record equality makes lookups compare both normalized parts.
     */
    private record Key(String componentId, String guiType) {
    }
}
