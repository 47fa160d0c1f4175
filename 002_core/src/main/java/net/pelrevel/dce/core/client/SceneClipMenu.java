/*
 * Pops up a menu panel with a title heading above a scrollable column of labelled rows. The
 * constructor fixes size and position once, fitting the panel near the mouse and inside the
 * screen. The caller routes mouse input: click returns the chosen entry's action, "close" for a
 * press outside the panel, or "" when consumed. wheel, drag and release handle scrolling,
 * scrollbar dragging and interaction with the heading.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class SceneClipMenu {
    /**
     * Disabled entries are drawn grey and clicking them returns "".
     */
    @Environment(EnvType.CLIENT)
    record Entry(String action, String label, boolean enabled) {
    }

    final int x;
    final int y;
    final int width;
    final int height;
    private final int bodyY;
    private final int bodyHeight;
    private final List<Entry> entries;
    private final LabelFlowLayout.Rows rows;
    private final EditorLabelDocument heading = new EditorLabelDocument();
    /**
     * Pixel offset of the row column, kept in range by rows.clampScroll or the scrollbar.
     */
    private int scroll;
    /**
     * Offset of the press inside the scrollbar thumb, kept so the thumb does not jump while
     * dragging.
     */
    private int grab;
    private boolean dragging;

    SceneClipMenu(int mouseX, int mouseY, int screenWidth, int screenHeight, String title,
                  List<Entry> entries) {
        this(mouseX, mouseY, screenWidth, screenHeight, title, entries, 52);
    }

    SceneClipMenu(int mouseX, int mouseY, int screenWidth, int screenHeight, String title,
                  List<Entry> entries, int topInset) {
        // The list is copied, so later changes to the caller's list do not affect the menu.
        this.entries = List.copyOf(entries);
        Font font = Minecraft.getInstance().font;
        // Width is capped at 202 and kept 24 px narrower than the screen, but never below 24; a
        // 150 px screen gives 126.
        width = Math.max(24, Math.min(202, screenWidth - 24));
        int visibleTop = Math.min(topInset, screenHeight - 24);
        // Height left below the top inset minus an 8 px bottom margin; for example, a 240 px
        // screen with inset 52 leaves 180.
        int available = Math.max(24, screenHeight - visibleTop - 8);
        // The title keeps its natural height, capped at a third of the available height (at least
        // 12), so it cannot crowd out the rows.
        int titleHeight = Math.min(Math.max(12, available / 3), EditorLabelUi.height(font,
                Component.literal(title), width - 24));
        rows = new LabelFlowLayout.Rows(entries.stream().map(entry -> EditorLabelUi.controlHeight(font,
                Component.literal(entry.label()), width - 24, 12)).toList(), 4);
        // 22 px covers the 14 px above the body and 8 px below; the body shrinks to fit and
        // scrolls the rest.
        bodyHeight = Math.max(1, Math.min(rows.totalHeight(), available - titleHeight - 22));
        height = titleHeight + bodyHeight + 22;
        // Keeps 8 px side margins, 4 px at the top and 8 px at the bottom.
        x = Math.max(8, Math.min(mouseX, screenWidth - width - 8));
        y = Math.max(4, Math.min(mouseY, screenHeight - height - 8));
        bodyY = y + titleHeight + 14;
        heading.text(List.of(Component.literal(title)));
        heading.bounds(font, x + 10, y + 8, width - 24, titleHeight);
    }

    void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
        heading.draw(graphics, font, 0xffe5d5a0, false, false);
        // Rows are clipped to the body; finally flushes and disables the scissor even if drawing
        // throws.
        GuiPoseScissor.push(graphics, x + 6, bodyY, width - 12, bodyHeight);
        try {
            for (int index = 0; index < entries.size(); index++) {
                Entry entry = entries.get(index);
                int rowTop = bodyY + rows.top(index) - scroll;
                int rowHeight = rows.height(index);
                // Rows wholly outside the body are skipped.
                if (rowTop + rowHeight <= bodyY || rowTop >= bodyY + bodyHeight) continue;
                // Hover counts only the visible part of a row and leaves out the 18 px scrollbar
                // strip on the right.
                boolean hovered = mouseX >= x + 6 && mouseX < x + width - 18
                        && mouseY >= Math.max(rowTop, bodyY)
                        && mouseY < Math.min(rowTop + rowHeight, bodyY + bodyHeight);
                DrmUiSkinRenderer.drawClientButton(graphics, x + 6, rowTop, width - 24, rowHeight,
                        entry.enabled(), hovered);
                EditorLabelUi.drawControl(graphics, font, Component.literal(entry.label()),
                        x + 6, rowTop,
                        width - 24, rowHeight, 6, true,
                        entry.enabled() ? 0xffffffff : 0xff747474, false);
            }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
        EditorListScrollbar.draw(graphics, bar(), dragging);
    }

    private EditorListScrollbar.Geometry bar() {
        return EditorListScrollbar.of(x + 4, bodyY, width - 8, bodyHeight,
                rows.totalHeight(), bodyHeight, scroll);
    }

    String click(double mouseX, double mouseY) {
        // The heading gets the press first.
        if (heading.mouseClicked(mouseX, mouseY, 0)) return "";
        EditorListScrollbar.Geometry scrollbar = bar();
        if (scrollbar.contains(mouseX, mouseY)) {
            dragging = true;
            grab = scrollbar.grabOffset(mouseY);
            // Dragging starts at once so the thumb follows the press.
            drag(mouseX, mouseY, 0);
            return "";
        }
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return "close";
        // Presses on the title, padding or scrollbar strip are consumed without choosing anything.
        if (mouseX < x + 6 || mouseX >= x + width - 18 || mouseY < bodyY
                || mouseY >= bodyY + bodyHeight) return "";
        // Converts to content coordinates; a negative index means a gap between rows.
        int index = rows.at(mouseY - bodyY + scroll);
        if (index < 0 || !entries.get(index).enabled()) return "";
        return entries.get(index).action();
    }

    boolean wheel(double mouseX, double mouseY, double delta) {
        if (heading.wheel(mouseX, mouseY, delta)) return true;
        if (mouseX < x || mouseX >= x + width || mouseY < bodyY
                || mouseY >= bodyY + bodyHeight) return false;
        // Each wheel notch moves 24 px, and a positive delta scrolls up.
        scroll = rows.clampScroll(scroll - (int) Math.round(delta * 24), bodyHeight);
        return true;
    }

    boolean drag(double mouseX, double mouseY, int button) {
        if (heading.mouseDragged(mouseX, mouseY, button)) return true;
        // Only a left-button drag that began on the scrollbar scrolls.
        if (button != 0 || !dragging) return false;
        scroll = EditorListScrollbar.scrollFromMouse(bar(), mouseY, grab);
        return true;
    }

    boolean release(int button) {
        boolean released = heading.mouseReleased(button);
        // Returns true if the heading or the scrollbar consumed the release.
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return released;
    }
}
