/*
 * Lays out and draws a spawner target's condition editor: a title at the top, an
 * EditorConditionPanel in the middle, and a divider plus a found/none status line at the bottom.
 * build must run before render. It stores the bounds and builds the inner panel in the space
 * between header and footer. The JSON group goes in through setGroup and comes out through result,
 * and mouse events and cancelDrag pass straight to the inner panel.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SpawnerTargetConditionPanel {
    private final EditorConditionPanel panel = new EditorConditionPanel();
    private Bounds bounds = Bounds.EMPTY;

    SpawnerTargetConditionPanel(JsonObject source) {
        panel.limit(32);
        panel.stackThreshold(360);
        setGroup(source);
    }

    void setGroup(JsonObject source) {
        panel.load(source);
    }

    JsonObject result() {
        return panel.result();
    }

    void build(Screen owner, Font font, Bounds requested,
               Consumer<AbstractWidget> register, Runnable rebuild) {
        // A null request becomes the shared EMPTY instance, which is the only case render skips.
        bounds = requested == null ? Bounds.EMPTY : requested;
        // Areas smaller than 260 by 220 keep the stored bounds but leave the inner panel unbuilt.
        if (bounds.width() < 260 || bounds.height() < 220) return;
        double scale = AddonEditorViewport.renderScale(owner.width, owner.height);
        // The header is the wrapped title's height plus 10 pixels of spacing.
        int header = DrmLabelFlow.height(font,
                Component.translatable("screen.cobble_npc.spawner.conditions.title"), bounds.width()) + 10;
        // The footer reserves room for the taller of the two status texts plus 24, so the panel
        // size does not change when the status flips. For example, with a height of 300, a header
        // of 19 and both texts 9 high, the footer is 33 and the panel gets 248.
        int footer = Math.max(
                DrmLabelFlow.height(font,
                        Component.translatable("screen.cobble_npc.spawner.conditions.target_found"), bounds.width()),
                DrmLabelFlow.height(font,
                        Component.translatable("screen.cobble_npc.spawner.conditions.target_none"), bounds.width())) + 24;
        panel.build(owner, font, bounds.x(), bounds.y() + header, bounds.width(),
                bounds.height() - header - footer,
                AddonEditorViewport.editorWidth(owner.width, scale),
                AddonEditorViewport.editorHeight(owner.height, scale),
                scale, register, rebuild, this::commitFields);
    }

    void render(GuiGraphics context, Font font, boolean targetPresent, int mx, int my) {
        if (bounds == Bounds.EMPTY) return;
        DrmLabelFlow.draw(context, font,
                Component.translatable("screen.cobble_npc.spawner.conditions.title"),
                bounds.x(), bounds.y(), bounds.width(), -5767312);
        panel.render(context, mx, my);
        Component status = Component.translatable(targetPresent
                ? "screen.cobble_npc.spawner.conditions.target_found"
                : "screen.cobble_npc.spawner.conditions.target_none");
        // The divider at h + 12 above the bottom and the text at h + 4 both fall inside the footer
        // that build reserved.
        int h = DrmLabelFlow.height(font, status, bounds.width());
        DrmEditorUi.horizontalDivider(context, bounds.x(), bounds.bottom() - h - 12, bounds.width());
        DrmLabelFlow.draw(context, font, status,
                bounds.x(), bounds.bottom() - h - 4, bounds.width(),
                targetPresent ? -5767312 : DrmEditorUi.mutedTextColor());
    }

    void commitFields() {
    }

    void cancelDrag() {
        panel.cancelDrag();
    }

    boolean mouseClicked(double x, double y, int button) {
        return panel.click(x, y, button);
    }

    boolean mouseDragged(double x, double y, int button) {
        return panel.drag(x, y, button);
    }

    boolean mouseReleased(int button) {
        return panel.release(button);
    }

    boolean mouseScrolled(double x, double y, double delta) {
        return panel.wheel(x, y, delta);
    }

    record Bounds(int x, int y, int width, int height) {
        /**
         * render compares against this instance by reference, not by value.
         */
        private static final Bounds EMPTY = new Bounds(0, 0, 0, 0);
        int bottom() { return y + height; }
    }
}
