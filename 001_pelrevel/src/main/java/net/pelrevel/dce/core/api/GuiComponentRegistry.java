package net.pelrevel.dce.core.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.LegacyDrmEditors;

/**
 * GUI components add-ons contribute to the GUI maker's palette, by id. A repeated id replaces the
 * earlier component.
 */
public final class GuiComponentRegistry {
    private static final Map<String, GuiComponentType> COMPONENTS = new LinkedHashMap<>();

    private GuiComponentRegistry() {
    }

    public static void register(GuiComponentType type) {
        if (type == null) throw new IllegalArgumentException("GUI component type is null");
        synchronized (GuiComponentRegistry.class) {
            COMPONENTS.put(type.id(), type);
        }
        // This add-on's components are offered to the legacy editor as well when it is installed.
        if (LegacyDrmApi.owned(type.id())) LegacyDrmEditors.register(type);
    }
}
