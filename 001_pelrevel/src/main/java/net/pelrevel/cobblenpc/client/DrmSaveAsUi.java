/*
 * Draws the fixed text and decoration of a save-as dialog: the panel, title, file name and file
 * path labels, the path value and a footer divider. Every position comes from the shared JSON
 * save-as layout for the given screen size, so this drawing lines up with anything else placed by
 * that layout.
 */
package net.pelrevel.cobblenpc.client;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class DrmSaveAsUi {
    /**
     * Only static members are used, so no instances are made.
     */
    private DrmSaveAsUi() {
    }

    static void draw(GuiGraphics context, Font renderer, int width, int height, Component title, Component path) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(width, height);
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        DrmLabelFlow.draw(context, renderer, title, layout.titleX(), layout.titleY(), layout.width() - 40,
            -5767312);
        // Each label's width is the gap up to its field minus 12 px, keeping label text clear of
        // the field.
        DrmLabelFlow.draw(context, renderer, Component.translatable("screen.cobble_npc.common.file_name"),
            layout.nameLabelX(), layout.nameLabelY(), layout.nameX() - layout.nameLabelX() - 12,
            -4668720);
        DrmLabelFlow.draw(context, renderer, Component.translatable("screen.cobble_npc.common.file_path"),
            layout.pathLabelX(), layout.pathLabelY(), layout.pathX() - layout.pathLabelX() - 12,
            -4668720);
        DrmLabelFlow.draw(context, renderer, path, layout.pathX(), layout.pathY(), layout.pathWidth(),
            DrmEditorUi.mutedTextColor());
        // The divider sits 10 px above the footer and is inset 16 px on each side.
        DrmEditorUi.horizontalDivider(context, layout.x() + 16, layout.footerY() - 10, layout.width() - 32);
    }
}
