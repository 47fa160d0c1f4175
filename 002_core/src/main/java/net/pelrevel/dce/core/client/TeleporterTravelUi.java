package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.teleporter.TeleporterMedia;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The "travel" look of the teleporter menu: category tabs, destination rows and the destination
 * preview frame. The runtime screen and the GUI maker preview both draw through it, so a layout
 * looks the same while it is edited and when a player opens it.
 */
@Environment(EnvType.CLIENT)
final class TeleporterTravelUi {
    private static final int ICON = 16;
    private static final int ICON_GAP = 4;
    private static final int TAB_GAP = 4;
    private static final int TAB_MIN_WIDTH = 40;
    private static final int TAB_MAX_WIDTH = 160;
    private static final int LOCKED_TEXT = 0xFF949CA8;

    private TeleporterTravelUi() {
    }

    /** One category tab: its caption and the media drawn in front of it (may be empty). */
    @Environment(EnvType.CLIENT)
    record Tab(String label, TeleporterMedia media) {
        Tab {
            label = label == null ? "" : label;
            media = media == null ? TeleporterMedia.empty() : media;
        }
    }

    /**
     * Draws a tab's media into the given box and reports whether anything was drawn; the owner
     * screen knows how to draw images and items, this class only lays them out.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    interface MediaRenderer {
        boolean render(TeleporterMedia media, int x, int y, int width, int height);
    }

    /**
     * Single caption clipped to the box and vertically centred; the runtime screen uses it for
     * names and placeholders that must stay on one line.
     */
    static void control(GuiGraphics graphics, Font font, String text, int x, int y, int width, int height,
                        int color, boolean centered) {
        EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(text == null ? "" : text),
                x, y, Math.max(1, width), Math.max(1, height), 0, centered, color, false);
    }

    /**
     * Lays the tabs out left to right, wrapping into further rows inside width. Each tab is its
     * caption plus padding (and the icon when it has media), held to 40..160 px; a row takes the
     * height of its tallest tab. The flow starts at 0,0, so callers add their own origin, and it may
     * run past height: callers scroll by flow.bottom().
     */
    static LabelFlowLayout.Flow tabs(Font font, List<Tab> tabs, int width, int height) {
        List<LabelFlowLayout.Cell> cells = new ArrayList<>();
        if (tabs == null || tabs.isEmpty()) return new LabelFlowLayout.Flow(cells, 0);
        int available = Math.max(1, width);
        int upper = Math.max(1, Math.min(available, TAB_MAX_WIDTH));
        int lower = Math.min(upper, TAB_MIN_WIDTH);
        int cursorX = 0;
        int rowTop = 0;
        int rowHeight = 0;
        int rowStart = 0;
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            int icon = tab.media().emptyValue() ? 0 : ICON + ICON_GAP;
            int tabWidth = Math.max(lower, Math.min(upper, font.width(tab.label()) + 12 + icon));
            if (cursorX > 0 && cursorX + tabWidth > available) {
                finishRow(cells, rowStart, rowHeight);
                rowTop += rowHeight + TAB_GAP;
                cursorX = 0;
                rowHeight = 0;
                rowStart = cells.size();
            }
            int tabHeight = Math.max(icon > 0 ? ICON + 4 : 0,
                    LabelFlowLayout.controlHeight(tab.label(), tabWidth - icon, 12, 20, font::width));
            cells.add(new LabelFlowLayout.Cell(i, cursorX, rowTop, tabWidth, tabHeight));
            rowHeight = Math.max(rowHeight, tabHeight);
            cursorX += tabWidth + TAB_GAP;
        }
        finishRow(cells, rowStart, rowHeight);
        return new LabelFlowLayout.Flow(cells, rowTop + rowHeight);
    }

    private static void finishRow(List<LabelFlowLayout.Cell> cells, int start, int height) {
        for (int i = start; i < cells.size(); i++) {
            LabelFlowLayout.Cell cell = cells.get(i);
            cells.set(i, new LabelFlowLayout.Cell(cell.index(), cell.x(), cell.y(), cell.width(), height));
        }
    }

    /**
     * A tab as a skinned button (plain fill when the skin draws nothing). Media, when present and
     * drawn by the owner, sits at the left and the caption follows it; otherwise the caption is
     * centred.
     */
    static void tab(GuiGraphics graphics, Font font, UiRenderProfile profile, Tab tab, int x, int y, int width,
                    int height, boolean selected, boolean hovered, int textColor, MediaRenderer media) {
        if (!DrmUiSkinRenderer.drawButton(graphics, profile, x, y, width, height, true, selected)) {
            graphics.fill(x, y, x + width, y + height, selected ? 0xFF345A78 : 0xFF222B36);
            graphics.renderOutline(x, y, width, height, selected ? 0xFF8DB7FF : 0xFF445264);
        }
        if (hovered && !selected) {
            graphics.fill(x, y, x + width, y + height, 0x20FFFFFF);
        }
        int textX = x;
        boolean drewMedia = false;
        if (tab != null && !tab.media().emptyValue() && media != null) {
            drewMedia = media.render(tab.media(), x + 6, y + Math.max(0, (height - ICON) / 2), ICON, ICON);
            if (drewMedia) textX = x + ICON + ICON_GAP;
        }
        EditorLabelUi.drawWrappedControl(graphics, font,
                DochiGameEditorText.literal(tab == null ? "" : tab.label()), textX, y,
                Math.max(1, width - (textX - x)), height, 6, !drewMedia, textColor, false);
    }

    /**
     * One destination row: a list card (plain fill when the skin draws nothing) and the caption.
     * Unavailable destinations keep their row but show the caption dimmed.
     */
    static void row(GuiGraphics graphics, Font font, UiRenderProfile profile, String text, int x, int y, int width,
                    int height, boolean selected, boolean hovered, boolean available, int textColor) {
        rowCard(graphics, profile, x, y, width, height, selected, hovered);
        control(graphics, font, text, x + 8, y, Math.max(1, width - 16), height,
                available ? textColor : LOCKED_TEXT, false);
    }

    /**
     * A destination row whose cost is a Create Numismatics amount: the name on the left and the
     * coin caption, with its gear icon, right-aligned in the remaining space.
     */
    static void moneyRow(GuiGraphics graphics, Font font, UiRenderProfile profile, String name, String money,
                         int x, int y, int width, int height, boolean selected, boolean hovered, boolean available,
                         int textColor) {
        rowCard(graphics, profile, x, y, width, height, selected, hovered);
        int color = available ? textColor : LOCKED_TEXT;
        String value = money == null ? "" : money;
        int inner = Math.max(1, width - 16);
        // The coin caption takes its natural width (icon, gap and text), at most half the row.
        int moneyWidth = Math.min(inner / 2, ICON + ICON_GAP + font.width(value));
        int nameWidth = Math.max(1, inner - moneyWidth - 6);
        control(graphics, font, name, x + 8, y, nameWidth, height, color, false);
        NumismaticsMoneyUi.draw(graphics, font, value, x + 8 + nameWidth + 6, y, Math.max(1, moneyWidth), height,
                color, 1);
    }

    private static void rowCard(GuiGraphics graphics, UiRenderProfile profile, int x, int y, int width, int height,
                                boolean selected, boolean hovered) {
        if (!GuiSpriteComponentSkin.drawListCard(graphics, profile, x, y, width, height, selected, hovered)) {
            int fill = selected ? 0xFF345A78 : hovered ? 0xFF26303C : 0xFF18202B;
            graphics.fill(x, y, x + width, y + height, fill);
        }
    }

    /**
     * The frame around the destination preview image: a skinned panel, or a dark fill with an
     * outline when the skin draws nothing. The owner draws the media inside it afterwards.
     */
    static void previewFrame(GuiGraphics graphics, UiRenderProfile profile, int x, int y, int width, int height) {
        if (!GuiSpriteComponentSkin.drawComponentSurface(graphics, profile, "panel", x, y, width, height,
                0xFF10161E, false, false)) {
            graphics.fill(x, y, x + width, y + height, 0xFF10161E);
            graphics.renderOutline(x, y, width, height, 0xFF445264);
        }
    }
}
