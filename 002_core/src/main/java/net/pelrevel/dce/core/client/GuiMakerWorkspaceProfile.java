/*
 * Describes the two GUI editor workspaces: localization keys with fallbacks, a draft storage key,
 * an import list kind, and an optional fixed GUI type that limits which layouts the workspace
 * accepts. The compact constructor normalizes every field, so the predicates below compare without
 * null checks.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.LayoutStorageResolver;

@Environment(EnvType.CLIENT)
record GuiMakerWorkspaceProfile(
        String editorId,
        String titleKey,
        String titleFallback,
        String subtitleKey,
        String subtitleFallback,
        String fixedGuiType,
        String draftKey,
        String importListKind
) {
    /**
     * An empty fixedGuiType makes this the general-purpose workspace.
     */
    static final GuiMakerWorkspaceProfile GUI_MAKER = new GuiMakerWorkspaceProfile(
            "gui_maker",
            "dochi.gui_maker.title",
            "Dochi RPG Maker - GUI Maker",
            "dochi.gui_maker.subtitle",
            "Native GUI layout editor",
            "",
            "guiMakerDraft",
            "gui_maker_index"
    );

    static final GuiMakerWorkspaceProfile TOOLTIP_MAKER = new GuiMakerWorkspaceProfile(
            "tooltip_maker",
            "dochi.tooltip_maker.title",
            "Dochi RPG Maker - Tooltip Maker",
            "dochi.tooltip_maker.subtitle",
            "Item tooltip layout and presentation editor",
            "tooltip",
            "tooltipMakerDraft",
            "tooltip_gui_index"
    );

    /**
     * Null becomes "" and text is trimmed; a non-blank fixed type goes through
     * LayoutStorageResolver.normalizeGuiType so that it matches inputs normalized the same way.
     */
    GuiMakerWorkspaceProfile {
        editorId = clean(editorId);
        titleKey = clean(titleKey);
        titleFallback = titleFallback == null ? "" : titleFallback.trim();
        subtitleKey = clean(subtitleKey);
        subtitleFallback = subtitleFallback == null ? "" : subtitleFallback.trim();
        fixedGuiType = fixedGuiType == null || fixedGuiType.isBlank()
                ? ""
                : LayoutStorageResolver.normalizeGuiType(fixedGuiType);
        draftKey = clean(draftKey);
        importListKind = clean(importListKind);
    }

    boolean fixedPurpose() {
        return !fixedGuiType.isBlank();
    }

    boolean acceptsGuiType(String value) {
        String type = LayoutStorageResolver.normalizeGuiType(value);
        // A fixed profile accepts only its own normalized type. The general profile accepts every
        // type except "tooltip", so tooltip layouts are left out of it.
        return fixedPurpose() ? fixedGuiType.equals(type) : !"tooltip".equals(type);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
