/*
 * Draws and hit-tests a scrollable list of picker entries. Each entry is shown as a card with an
 * optional item icon, a wrapped label and an optional detail line. Row geometry comes from rows(),
 * and drawEntries, entryIndex, clampScroll and scrollbar each rebuild it. They therefore agree
 * only when callers pass the same font, entries and width. Scroll values are pixel offsets into
 * the content and are clamped against the list height before use.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.function.Predicate;

import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class CobblePokemonPickerUi {
    static final int ASSET_WIDTH = 430;
    static final int COMPACT_WIDTH = 300;
    static final int ROW_HEIGHT = 34;

    private CobblePokemonPickerUi() {
    }

    static void drawEntries(GuiGraphics context, Font font, double renderScale, int listX, int listY, int listW, int listH,
                            List<CobbleTrainerIndex.PickerEntry> entries, int scroll, Predicate<String> selected,
                            int mouseX, int mouseY, Component emptyText) {
        LabelFlowLayout.Rows geometry = rows(font, entries, listW);
        // start is the clamped pixel offset, and each row is drawn at its layout top minus this
        // offset.
        int start = geometry.clampScroll(scroll, listH);
        // Clipping to the list rectangle hides the parts of rows that cross its edges; the finally
        // block turns the scissor off even if drawing throws.
        DrmEditorUi.enableScissor(context, renderScale, listX, listY, listX + listW, listY + listH);
        try {
            for (int i = 0; i < entries.size(); i++) {
                CobbleTrainerIndex.PickerEntry entry = entries.get(i);
                int rowY = listY + geometry.top(i) - start;
                int rowH = geometry.height(i);
                // Rows wholly above or below the viewport are skipped; a row that overlaps an edge
                // is still drawn and clipped.
                if (rowY + rowH <= listY || rowY >= listY + listH) {
                    continue;
                }
                boolean active = selected != null && selected.test(entry.value());
                // Hover is tested only against the visible slice of the row, so a pointer outside
                // the list never highlights a partly hidden row.
                boolean hovered = inside(mouseX, mouseY, listX, Math.max(listY, rowY), listW,
                        Math.min(listY + listH, rowY + rowH) - Math.max(listY, rowY));
                DrmEditorUi.listCard(context, listX, rowY, listW, rowH, active, hovered);
                int textX = listX + 10;
                // An icon pushes the text indent from 10 to 32 pixels.
                if (!entry.icon().isEmpty()) {
                    context.renderItem(entry.icon(), listX + 8, rowY + 8);
                    textX = listX + 32;
                }
                int textY = rowY + 5;
                // textY moves down by the value draw returns plus 2, so the detail starts under
                // the label. The wrap width is the card width minus the text indent and a 12-pixel
                // right margin, and an active entry's label is drawn in green.
                textY += DrmLabelFlow.draw(context, font, entry.label(), textX, textY, listW - (textX - listX) - 12,
                        active ? 0xFFA7FF70 : 0xFFFFFFFF) + 2;
                if (!entry.detail().isBlank()) {
                    DrmLabelFlow.draw(context, font, entry.detail(), textX, textY,
                            listW - (textX - listX) - 12, 0xFFAEB7C5);
                }
            }
        } finally {
            DrmEditorUi.disableScissor(context);
        }
        // The empty message is drawn after the scissor is released, so it is not clipped.
        if (entries.isEmpty() && emptyText != null) {
            DrmLabelFlow.drawCentered(context, font, emptyText, listX, listY + 18, listW, 0xFFAEB7C5);
        }
        // The scrollbar uses the same clamped start as the rows, so the thumb matches the drawn
        // content.
        DrmEditorScrollBar.render(context, scrollbar(font, listX, listY, listW, listH, start, entries));
    }

    private static LabelFlowLayout.Rows rows(Font font, List<CobbleTrainerIndex.PickerEntry> entries, int listWidth) {
        // Text is laid out at the list width minus 44 pixels, never below 1, using both the label
        // and the detail of each entry.
        return DrmLabelFlow.rows(font, entries, Math.max(1, listWidth - 44), 32, 10,
                entry -> List.of(entry.label(), entry.detail()));
    }

    /**
     * Returns -1 when the pointer is outside the list. Otherwise it converts the y position into a
     * content offset by adding the clamped scroll and asks the layout which row covers it. For
     * example, mouseY 120, listY 100 and scroll 40 give offset 60.
     */
    static int entryIndex(Font font, double mouseX, double mouseY, int listX, int listY, int listW, int listH,
                          int scroll, List<CobbleTrainerIndex.PickerEntry> entries) {
        if (!inside(mouseX, mouseY, listX, listY, listW, listH)) {
            return -1;
        }
        LabelFlowLayout.Rows geometry = rows(font, entries, listW);
        return geometry.at(mouseY - listY + geometry.clampScroll(scroll, listH));
    }

    static int clampScroll(Font font, int scroll, List<CobbleTrainerIndex.PickerEntry> entries, int listWidth, int listHeight) {
        return rows(font, entries, listWidth).clampScroll(scroll, listHeight);
    }

    static DrmEditorScrollBar.Metrics scrollbar(Font font, int x, int y, int width, int height, int scroll,
                                                List<CobbleTrainerIndex.PickerEntry> entries) {
        // The bar sits 4 pixels right of the list and 2 pixels down. It is 4 pixels wide and 4
        // pixels shorter than the list, never below 1.
        return DrmEditorScrollBar.metrics(x + width + 4, y + 2, 4, Math.max(1, height - 4),
                rows(font, entries, width).totalHeight(), height, scroll);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
