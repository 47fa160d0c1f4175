/*
 * Keeps two independent renderer tables, preview and runtime, keyed by normalized component id and
 * normalized GUI type. A lookup tries the exact GUI type first and then the "*" wildcard entry for
 * that component. Registration runs under the class lock and rejects duplicates. After a
 * successful insert, registrations for component types that LegacyDrmApi.owned accepts are also
 * passed to LegacyDrmApi.publish, with the method name and parameter types. Lookups take the lock
 * only briefly, and renderers run outside it.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.api.GuiComponentType;
import net.pelrevel.dce.core.layout.LayoutDomain;

@Environment(EnvType.CLIENT)
public final class GuiComponentClientRegistry {
    /**
     * A null, blank or "*" GUI type all normalize to this wildcard.
     */
    private static final String ANY_GUI_TYPE = "*";
    private static final Map<Key, GuiComponentRenderer> PREVIEW_RENDERERS = new LinkedHashMap<>();
    private static final Map<Key, GuiComponentRenderer> RUNTIME_RENDERERS = new LinkedHashMap<>();

    private GuiComponentClientRegistry() {
    }

    public static synchronized void registerPreview(String componentType, String guiType, GuiComponentRenderer renderer) {
        register(PREVIEW_RENDERERS, componentType, guiType, renderer, "preview");
        // Publishing follows the local insert, so a duplicate throws before anything is published.
        if (LegacyDrmApi.owned(componentType)) {
            LegacyDrmApi.publish(
                    GuiComponentClientRegistry.class,
                    "registerPreview",
                    new Class<?>[] { String.class, String.class, GuiComponentRenderer.class },
                    componentType,
                    guiType,
                    renderer
            );
        }
    }

    public static synchronized void registerRuntime(String componentType, String guiType, GuiComponentRenderer renderer) {
        register(RUNTIME_RENDERERS, componentType, guiType, renderer, "runtime");
        if (LegacyDrmApi.owned(componentType)) {
            LegacyDrmApi.publish(
                    GuiComponentClientRegistry.class,
                    "registerRuntime",
                    new Class<?>[] { String.class, String.class, GuiComponentRenderer.class },
                    componentType,
                    guiType,
                    renderer
            );
        }
    }

    /**
     * Returns whether a renderer was found; only then has it been run.
     */
    public static boolean renderPreview(String componentType, String guiType, GuiComponentRenderContext context) {
        return render(PREVIEW_RENDERERS, componentType, guiType, context);
    }

    public static boolean renderRuntime(String componentType, String guiType, GuiComponentRenderContext context) {
        return render(RUNTIME_RENDERERS, componentType, guiType, context);
    }

    /**
     * The context factory is called only when a renderer exists, so no context is built for
     * unhandled components.
     */
    public static boolean renderPreviewLazy(String componentType, String guiType, Supplier<GuiComponentRenderContext> contextFactory) {
        return renderLazy(PREVIEW_RENDERERS, componentType, guiType, contextFactory);
    }

    public static boolean renderRuntimeLazy(String componentType, String guiType, Supplier<GuiComponentRenderContext> contextFactory) {
        return renderLazy(RUNTIME_RENDERERS, componentType, guiType, contextFactory);
    }

    private static boolean renderLazy(
            Map<Key, GuiComponentRenderer> registry,
            String componentType,
            String guiType,
            Supplier<GuiComponentRenderContext> contextFactory
    ) {
        GuiComponentRenderer renderer;
        // Only the lookup holds the lock; the renderer runs after release, so other threads can
        // register or look up meanwhile.
        synchronized (GuiComponentClientRegistry.class) {
            renderer = find(registry, componentType, guiType).orElse(null);
        }
        if (renderer == null) {
            return false;
        }
        renderer.render(contextFactory.get());
        return true;
    }

    public static synchronized Optional<GuiComponentRenderer> preview(String componentType, String guiType) {
        return find(PREVIEW_RENDERERS, componentType, guiType);
    }

    public static synchronized Optional<GuiComponentRenderer> runtime(String componentType, String guiType) {
        return find(RUNTIME_RENDERERS, componentType, guiType);
    }

    private static void register(
            Map<Key, GuiComponentRenderer> registry,
            String componentType,
            String guiType,
            GuiComponentRenderer renderer,
            String phase
    ) {
        // Duplicates are checked on the normalized key, so two spellings that normalize alike
        // clash with an IllegalStateException.
        if (renderer == null) {
            throw new IllegalArgumentException("GUI component " + phase + " renderer is null");
        }
        Key key = key(componentType, guiType);
        if (registry.containsKey(key)) {
            throw new IllegalStateException("GUI component " + phase + " renderer is already registered: " + key);
        }
        registry.put(key, renderer);
    }

    private static boolean render(
            Map<Key, GuiComponentRenderer> registry,
            String componentType,
            String guiType,
            GuiComponentRenderContext context
    ) {
        Optional<GuiComponentRenderer> renderer;
        synchronized (GuiComponentClientRegistry.class) {
            renderer = find(registry, componentType, guiType);
        }
        renderer.ifPresent(value -> value.render(context));
        return renderer.isPresent();
    }

    // Exact GUI type first, then the wildcard registration for the component.
    private static Optional<GuiComponentRenderer> find(
            Map<Key, GuiComponentRenderer> registry,
            String componentType,
            String guiType
    ) {
        Key exact = key(componentType, guiType);
        GuiComponentRenderer renderer = registry.get(exact);
        if (renderer == null) {
            // When guiType was already the wildcard, this repeats the same lookup.
            renderer = registry.get(new Key(exact.componentId(), ANY_GUI_TYPE));
        }
        return Optional.ofNullable(renderer);
    }

    private static Key key(String componentType, String guiType) {
        String normalizedGuiType = guiType == null || guiType.isBlank() || ANY_GUI_TYPE.equals(guiType.trim())
                ? ANY_GUI_TYPE
                : LayoutDomain.normalizeGuiType(guiType);
        return new Key(GuiComponentType.normalizeId(componentType), normalizedGuiType);
    }

    @Environment(EnvType.CLIENT)
    private record Key(String componentId, String guiType) {
    }
}
