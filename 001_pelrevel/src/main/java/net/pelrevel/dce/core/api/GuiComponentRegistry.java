package net.pelrevel.dce.core.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.LegacyDrmEditors;
import net.pelrevel.dce.core.layout.LayoutDomain;

/**
 * GUI components add-ons contribute to the GUI maker's palette, by id and the GUI types that accept
 * them. A repeated id for the same GUI types replaces the earlier component; the same id registered
 * for other types (each add-on's own "panel") is a component of its own.
 */
public final class GuiComponentRegistry {
    private static final Map<String, GuiComponentType> COMPONENTS = new LinkedHashMap<>();

    private GuiComponentRegistry() {
    }

    public static void register(GuiComponentType type) {
        if (type == null) throw new IllegalArgumentException("GUI component type is null");
        synchronized (GuiComponentRegistry.class) {
            COMPONENTS.put(type.id() + "|" + type.guiType(), type);
        }
        // This add-on's components are offered to the legacy editor as well when it is installed.
        if (LegacyDrmApi.owned(type.id())) LegacyDrmEditors.register(type);
    }

    /**
     * The components a page of the GUI type offers, in palette order: grouped by section, the
     * sections in the order of their first component, each section by sortOrder and then id. A
     * component names the types that accept it in its comma-separated guiType.
     */
    public static List<GuiComponentType> forGuiType(String guiType) {
        String page = LayoutDomain.normalizeGuiType(guiType);
        List<GuiComponentType> accepted = new ArrayList<>();
        synchronized (GuiComponentRegistry.class) {
            for (GuiComponentType type : COMPONENTS.values()) {
                for (String accepts : type.guiType().split(",")) {
                    if (!accepts.isBlank() && LayoutDomain.normalizeGuiType(accepts).equals(page)) {
                        accepted.add(type);
                        break;
                    }
                }
            }
        }
        accepted.sort(Comparator.comparingInt(GuiComponentType::sortOrder).thenComparing(GuiComponentType::id));
        Map<String, List<GuiComponentType>> sections = new LinkedHashMap<>();
        for (GuiComponentType type : accepted) {
            sections.computeIfAbsent(type.section(), section -> new ArrayList<>()).add(type);
        }
        List<GuiComponentType> palette = new ArrayList<>();
        sections.values().forEach(palette::addAll);
        return palette;
    }
}
