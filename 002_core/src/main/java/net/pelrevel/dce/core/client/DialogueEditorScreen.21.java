package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final List<Label> overlayLabels = new ArrayList<Label>();
    private final List<ButtonHighlight> overlayHighlights = new ArrayList<ButtonHighlight>();
    private final List<Button> overlayButtons = new ArrayList<Button>();
    private final List<EditBox> overlayBoxes = new ArrayList<EditBox>();
    private final List<ImportEntryCard> importEntryCards = new ArrayList<ImportEntryCard>();
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<SelectEntryCard>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<RouteRow> routeRows = new ArrayList<RouteRow>();
    private final List<ChoiceRow> choiceRows = new ArrayList<ChoiceRow>();
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private int selectScrollbarGrabOffsetY;
    private int fileFlyoutScrollbarGrabOffsetY;
    private String selectFlyoutSearch;
    /**
     * Sound namespaces keep insertion order and hold no duplicates.
     */
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<String>();
    private boolean soundNamespaceListOpen;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect closeDiscardRect;
    private BlueprintRect closeCancelRect;
    private BlueprintRect deleteConfirmRect;
    private BlueprintRect deleteConfirmYesRect;
    private BlueprintRect deleteConfirmCancelRect;

    @Environment(EnvType.CLIENT)
    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }

    }

    @Environment(EnvType.CLIENT)
    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }

    }

    @Environment(EnvType.CLIENT)
    private static final class ImportEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String name;
        final Path path;
        final boolean selected;

        ImportEntryCard(int x, int y, int width, int height, String name, Path path, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.name = name;
            this.path = path;
            this.selected = selected;
        }

        /**
         * The hit test is inclusive on all four edges.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width
                    && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete hit box is 16 by 16 pixels, inset 6 from the right edge and 5 from the top.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                    && mouseY >= y + 5 && mouseY <= y + 21;
        }

    }

    @Environment(EnvType.CLIENT)
    private static final class SelectEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String value;
        final String display;
        final boolean selected;

        SelectEntryCard(int x, int y, int width, int height, String value, String display, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // A null value becomes "". A null or blank display falls back to that value, so a card
            // always has both strings.
            this.value = value == null ? "" : value;
            this.display = display == null || display.isBlank() ? this.value : display;
            this.selected = selected;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width
                    && mouseY >= y && mouseY <= y + height;
        }

    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * A label defaults to 1000 by 10, which is wide enough that its text is limited only by
         * the clip.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            // Labels without an explicit color use the default caption color.
            this(x, y, text, 14212584);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }

    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width
                    && mouseY >= y && mouseY <= y + height;
        }

    }

    /**
     * This draws every open overlay in a fixed back-to-front order: flyout panels and cards,
     * captions, field backdrops, text boxes, buttons, styled buttons, highlights, bars, the
     * text-style menu, and then the alignment flyout on top. Label viewport frames and the flyout
     * begin/end pair apply only while a modal overlay is open.
     */
    private void renderOverlays(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean modal = hasModalOverlay();
        if (modal) {
            completeLabels.beginFrame();
        }
        if (modal) {
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
        }
        try {
            if (fileFlyoutRect != null) {
                // Import and guiSearch draw the JSON viewer shell in place of the plain flyout
                // panel.
                if (fileFlyoutUsesJsonViewer()) {
                    EditorJsonViewer.drawShell(graphics, EditorJsonViewer.layout(
                            editorWidth(), editorHeight()));
                } else {
                    drawFlyoutPanel(graphics, fileFlyoutRect);
                }
                drawImportEntryCards(graphics);
                drawFileFlyoutScrollBar(graphics);
            }
            if (selectFlyoutRect != null) {
                drawFlyoutPanel(graphics, selectFlyoutRect);
                drawSelectEntryCards(graphics);
                drawSelectFlyoutScrollBar(graphics);
            }
            if (closeConfirmRect != null) {
                drawFlyoutPanel(graphics, closeConfirmRect);
                drawConfirmButton(graphics, closeDiscardRect, "Discard", mouseX, mouseY, -8766918);
                drawConfirmButton(graphics, closeCancelRect, DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2"), mouseX, mouseY, -14337190);
            }
            if (deleteConfirmRect != null) {
                drawFlyoutPanel(graphics, deleteConfirmRect);
                drawConfirmButton(graphics, deleteConfirmYesRect, DochiGameEditorText.translate("dochi.editor.labels.delete_f6fdbe"), mouseX, mouseY, -8766918);
                drawConfirmButton(graphics, deleteConfirmCancelRect, DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2"), mouseX, mouseY, -14337190);
            }
            for (Label label : overlayLabels) {
                drawCompleteCaption(graphics, label);
            }
            drawOverlayFieldBackdrops(graphics);
            for (EditBox box : overlayBoxes) {
                int clip = completeClip(graphics, box);
                // Each widget is clipped to its own bounds. The unclip in finally restores the
                // clip state even if rendering the widget throws.
                try {
                    box.render(graphics, mouseX, mouseY, partialTick);
                } finally {
                    completeUnclip(graphics, clip);
                }
            }
            for (Button button : overlayButtons) {
                int clip = completeClip(graphics, button);
                try {
                    button.render(graphics, mouseX, mouseY, partialTick);
                } finally {
                    completeUnclip(graphics, clip);
                }
            }
            drawStyledButtons(graphics, mouseX, mouseY, true);
            for (ButtonHighlight highlight : overlayHighlights) {
                drawHighlight(graphics, highlight);
            }
            drawCompleteBars(graphics, true);
            drawTextStyleMenu(graphics, mouseX, mouseY);
            if (textAlignment.isOpen()) {
                textAlignment.renderFlyout(graphics, font, mouseX, mouseY,
                        new EditorTextAlignmentControl.Labels(
                        DochiGameEditorText.translate("dochi.text_alignment.title"),
                        DochiGameEditorText.translate("dochi.text_alignment.left"),
                        DochiGameEditorText.translate("dochi.text_alignment.center"),
                        DochiGameEditorText.translate("dochi.text_alignment.right")));
            }
        } finally {
            // This end call runs from finally, so a begin made for a modal overlay is always
            // matched, even if a draw throws.
            if (modal) {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private void drawBlurScrim(GuiGraphics graphics) {
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
    }

    private void drawFlyoutPanel(GuiGraphics graphics, BlueprintRect rect) {
        EditorFlyoutUi.drawPanel(graphics, rect.x, rect.y, rect.width, rect.height);
    }

    private void drawConfirmButton(GuiGraphics graphics, BlueprintRect rect, String label, int mouseX, int mouseY, int activeFill) {
        // A null rect draws no button.
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? activeFill : -14670547;
        int border = hovered ? -6437377 : -12037793;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width,
                rect.height, true, hovered);
        // The label is inset 4 pixels horizontally and 2 vertically, and its width and height are
        // kept at least 1 on tiny rects.
        completeLabels.draw(graphics, font, rect, label,
                rect.x + 4, rect.y + 2, Math.max(1, rect.width - 8), Math.max(1, rect.height - 4), -1, false, true, null);
    }

    private void drawImportEntryCards(GuiGraphics graphics) {
        for (ImportEntryCard card : importEntryCards) {
            int clip = completeClip(graphics, card);
            try {
                DrmUiSkinRenderer.drawClientListCard(graphics, card.x, card.y, card.width,
                        card.height, importCardSelected(card), false);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawFileFlyoutScrollBar(GuiGraphics graphics) {
    }

    private boolean fileFlyoutScrollbarContains(double mouseX, double mouseY) {
        return false;
    }

    private void updateFileFlyoutScrollbarDrag(double mouseY) {
        // Once the file flyout closes or leaves list mode, the drag flag is cleared so further
        // mouse moves stop scrolling.
        if (fileFlyoutRect == null || !isFileFlyoutListMode()) {
            draggingFileFlyoutScrollbar = false;
            return;
        }
        // In import and guiSearch mode, the search field text is re-read before the entries are
        // listed.
        if ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) {
            selectFlyoutSearch = fieldOr("fileFlyoutSearch", selectFlyoutSearch);
        }
        List<ImportEntry> entries = fileFlyoutEntries();
        // Import and guiSearch lists take their scroll from the JSON viewer layout instead of the
        // local thumb arithmetic below.
        if (fileFlyoutUsesJsonViewer()) {
            fileFlyoutScroll = EditorJsonViewer.scrollFromMouse(EditorJsonViewer.layout(
                    editorWidth(), editorHeight()), entries.size(), mouseY,
                    fileFlyoutScrollbarGrabOffsetY);
            // The search field name is passed only while that field holds focus. Otherwise an
            // empty name is passed.
            refreshCurrentScreenFocus(isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
            return;
        }
        int visible = fileFlyoutVisibleRows(entries.size());
        int maxScroll = Math.max(0, entries.size() - visible);
        // When every entry fits, the scroll is forced back to 0.
        if (maxScroll <= 0) {
            fileFlyoutScroll = 0;
            refreshCurrentScreenFocus(("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode))
                    && isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
            return;
        }
        int rowY = fileFlyoutRowY();
        int listH = fileFlyoutListHeight(entries.size());
        // The thumb height is the visible share of the list height, but never less than 18 pixels.
        // With 6 of 10 rows visible and listH 144, that gives 144 * 6 / 10 = 86.
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(1, visible + maxScroll));
        int travel = Math.max(1, listH - thumbH);
        // The grab offset is clamped into the thumb so the point first grabbed stays under the
        // cursor. The result is clamped to 0..travel, so dragging past either end pins the list to
        // its first or last row.
        int relative = clamp((int) Math.round(mouseY) - rowY - clamp(fileFlyoutScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        // Maps the thumb position back to a row offset. For example, 10 entries outside the JSON
        // viewer give visible 6, maxScroll 4, listH 144, thumbH 86 and travel 58. With the mouse
        // 50 below rowY and a grab offset of 10, relative is 40 and the scroll is round(40 * 4 /
        // 58) = 3.
        fileFlyoutScroll = clamp(Math.round((float) (relative * maxScroll) / (float) travel), 0, maxScroll);
        refreshCurrentScreenFocus(("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode))
                && isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
    }

    private int fileFlyoutScrollbarGrabOffset(double mouseY) {
        if (fileFlyoutRect == null || !isFileFlyoutListMode()) {
            return 0;
        }
        List<ImportEntry> entries = fileFlyoutEntries();
        if (fileFlyoutUsesJsonViewer()) {
            return EditorJsonViewer.scrollbar(EditorJsonViewer.layout(editorWidth(),
                    editorHeight()), entries.size(), fileFlyoutScroll).grabOffset(mouseY);
        }
        int visible = fileFlyoutVisibleRows(entries.size());
        int maxScroll = Math.max(0, entries.size() - visible);
        if (maxScroll <= 0) {
            return 0;
        }
        int rowY = fileFlyoutRowY();
        int listH = fileFlyoutListHeight(entries.size());
        return listScrollbarGrabOffset(fileFlyoutScroll, rowY, listH, entries.size(), visible, mouseY);
    }

    private int fileFlyoutVisibleRows(int entryCount) {
        if (fileFlyoutUsesJsonViewer()) {
            return EditorJsonViewer.visibleRows(EditorJsonViewer.layout(
                    editorWidth(), editorHeight()));
        }
        // A non-viewer list shows between 1 and 6 rows. An empty list still counts one row, so the
        // list height never reaches zero.
        return Math.max(1, Math.min(6, entryCount));
    }

    private int fileFlyoutListHeight(int entryCount) {
        if (fileFlyoutUsesJsonViewer()) {
            return EditorJsonViewer.layout(editorWidth(), editorHeight()).listHeight();
        }
        // Rows are 24 pixels tall, with a minimum list height of one row.
        return Math.max(24, fileFlyoutVisibleRows(entryCount) * 24);
    }

    private int fileFlyoutRowY() {
        if (fileFlyoutRect == null) {
            return 0;
        }
        // Import and guiSearch rows start where the JSON viewer layout puts its list. Export rows
        // start 68 below the flyout top, and every other mode starts 62 below it.
        if ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) {
            return EditorJsonViewer.layout(editorWidth(), editorHeight()).listY();
        }
        if ("export".equals(fileFlyoutMode)) {
            return fileFlyoutRect.y + 68;
        }
        return fileFlyoutRect.y + 62;
    }

    private boolean fileFlyoutUsesJsonViewer() {
        return "import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode);
    }

    private boolean importCardSelected(ImportEntryCard card) {
        // A card counts as selected only when its path string equals importSelectedPath, so a card
        // with a null path is never selected.
        return card != null && card.path != null && card.path.toString().equals(importSelectedPath);
    }

    private void drawSelectEntryCards(GuiGraphics graphics) {
        for (SelectEntryCard card : selectEntryCards) {
            int clip = completeClip(graphics, card);
            try {
                int fill = card.selected ? -299681960 : -300211667;
                int border = card.selected ? -6437377 : -12959926;
                // The fill and border below are drawn only when drawClientListCard returns false.
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, card.x, card.y, card.width,
                        card.height, card.selected, false)) {
                    graphics.fill(card.x, card.y, card.x + card.width, card.y + card.height, fill);
                    graphics.renderOutline(card.x, card.y, card.width, card.height, border);
                }
                if (isItemSelectKey(selectFlyoutKey)) {
                    DrmUiSkinRenderer.drawClientItemSlot(graphics, card.x + 7, card.y + 4, 18, 18);
                    renderItemIcon(graphics, card.value, card.x + 8, card.y + 5);
                }
                // Namespace checkboxes appear only for a sound key while the namespace list is
                // open. A box is checked when the card value is in selectedSoundNamespaces.
                if (isSoundSelectKey(selectFlyoutKey) && soundNamespaceListOpen) {
                    EditorFormStyle.draw(graphics, font,
                            card.x + 4, card.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX,
                            selectedSoundNamespaces.contains(card.value), true, false);
                }
                // An extra outline 2 pixels outside the card marks the selected card, but only
                // when the texture style is off.
                if (card.selected && !ClientUiStyleSettings.current().texture()) {
                    graphics.renderOutline(card.x - 2, card.y - 2, card.width + 4, card.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawSelectFlyoutScrollBar(GuiGraphics graphics) {
    }

    private boolean selectFlyoutScrollbarContains(double mouseX, double mouseY) {
        return false;
    }

    private void updateSelectFlyoutScrollbarDrag(double mouseY) {
        // A closed select flyout or a blank key ends the drag.
        if (selectFlyoutRect == null || selectFlyoutKey == null || selectFlyoutKey.isBlank()) {
            draggingSelectScrollbar = false;
            return;
        }
        // The search field is synced before filtering, so the scroll range matches the values
        // currently shown.
        syncSelectSearchField();
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int visible = selectFlyoutVisibleRows(values.length);
        int maxScroll = Math.max(0, values.length - visible);
        if (maxScroll <= 0) {
            selectFlyoutScroll = 0;
            refreshCurrentScreenFocus(isSelectSearchFocused() ? "selectSearch" : "");
            return;
        }
        int rowY = selectFlyoutRowY();
        int listH = selectFlyoutListHeight(values.length);
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(1, visible + maxScroll));
        int travel = Math.max(1, listH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - rowY - clamp(selectScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        selectFlyoutScroll = clamp(Math.round((float) (relative * maxScroll) / (float) travel), 0, maxScroll);
        refreshCurrentScreenFocus(isSelectSearchFocused() ? "selectSearch" : "");
    }

    private int selectFlyoutScrollbarGrabOffset(double mouseY) {
        if (selectFlyoutRect == null || selectFlyoutKey == null || selectFlyoutKey.isBlank()) {
            return 0;
        }
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int visible = selectFlyoutVisibleRows(values.length);
        int maxScroll = Math.max(0, values.length - visible);
        if (maxScroll <= 0) {
            return 0;
        }
        int rowY = selectFlyoutRowY();
        int listH = selectFlyoutListHeight(values.length);
        return listScrollbarGrabOffset(selectFlyoutScroll, rowY, listH, values.length, visible, mouseY);
    }

    private int listScrollbarGrabOffset(int scroll, int rowY, int listH, int total, int visible, double mouseY) {
        // visible is treated as at least 1, so an empty or one-row list yields maxScroll 0 and a
        // grab offset of 0.
        int maxScroll = Math.max(0, total - Math.max(1, visible));
        if (maxScroll <= 0) {
            return 0;
        }
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(1, visible + maxScroll));
        // The thumb top moves linearly with the scroll. For example, with listH 144, thumbH 86,
        // maxScroll 4 and scroll 2, it sits at rowY + 58 * 2 / 4 = rowY + 29.
        int thumbY = rowY + (listH - thumbH) * clamp(scroll, 0, maxScroll) / Math.max(1, maxScroll);
        // This is the distance from the thumb top to the mouse, limited to the thumb height. The
        // drag code subtracts it again so the thumb does not jump to the cursor.
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private int selectFlyoutVisibleRows(int valueCount) {
        return Math.max(1, Math.min(6, valueCount));
    }

    private int selectFlyoutRowHeight() {
        return selectFlyoutRowHeight(selectFlyoutKey);
    }

    private int selectFlyoutRowHeight(String key) {
        // Item rows are 30 pixels tall instead of 24, leaving room for the 18-pixel item slot
        // drawn 4 pixels below the card top.
        return isItemSelectKey(key) ? 30 : 24;
    }

    private int selectFlyoutRowY() {
        // The sound list starts 108 pixels below the flyout top instead of 66. selectFlyoutRect
        // must be non-null here.
        return selectFlyoutRect.y + (isSoundSelectKey(selectFlyoutKey) ? 108 : 66);
    }

    private int selectFlyoutListHeight(int valueCount) {
        return Math.max(selectFlyoutRowHeight(), selectFlyoutVisibleRows(valueCount)
                * selectFlyoutRowHeight());
    }

    /**
     * An id that does not parse, or is not found, draws nothing. Any RuntimeException during the
     * lookup or draw is swallowed so the rest of the frame still renders.
     */
    private void renderItemIcon(GuiGraphics graphics, String itemId, int x, int y) {
        try {
            ResourceLocation id = ResourceLocation.tryParse(itemId);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) {
                return;
            }
            graphics.renderItem(new ItemStack(item), x, y);
        } catch (RuntimeException ignored) {
        }
    }

    private void drawChoiceRows(GuiGraphics graphics) {
        for (ChoiceRow row : choiceRows) {
            // The choice array is read fresh from the current node for every row. A row whose
            // index no longer fits the live array is skipped rather than drawn or read out of
            // range.
            JsonArray liveRows = DialogueDocument.array(currentNode(), "choice");
            if (row.index < 0 || row.index >= liveRows.size()) {
                continue;
            }
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? -299681960 : -870308820;
                int border = row.active ? -6437377 : -12959926;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width,
                        row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font,
                        row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX,
                        checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) {
                    graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawRouteRows(GuiGraphics graphics) {
        for (RouteRow row : routeRows) {
            // This uses the same live lookup and bounds skip as the choice rows, but against the
            // "routes" array.
            JsonArray liveRows = DialogueDocument.array(currentNode(), "routes");
            if (row.index < 0 || row.index >= liveRows.size()) {
                continue;
            }
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? -299681960 : -870308820;
                int border = row.active ? -6437377 : -12959926;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width,
                        row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font,
                        row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX,
                        checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) {
                    graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

}
