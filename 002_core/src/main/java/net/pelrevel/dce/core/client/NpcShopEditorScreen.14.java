package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final int entityId;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, EditorMultilineField> multilineBoxes = new HashMap<>();
    private WidgetClip activeWidgetClip;
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private boolean currencyModeFlyoutOpen;
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private int closeDiscardX;
    private int closeDiscardY;
    private int closeDiscardW;
    private int closeDiscardH;
    private int closeCancelX;
    private int closeCancelY;
    private int closeCancelW;
    private int closeCancelH;
    private boolean deleteConfirmOpen;
    private boolean forceClosing;
    /**
     * Integer.MIN_VALUE means no stored position, and the default layout position is used instead.
     */
    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;
    private int itemDetailsScroll;
    private int itemDetailsContentHeight;
    private int itemDetailsViewportX;
    private int itemDetailsViewportY;
    private int itemDetailsViewportW;
    private int itemDetailsViewportH;
    private boolean itemDetailsScrollbarDragging;
    private int itemDetailsScrollbarGrabOffsetY;

    @Environment(EnvType.CLIENT)
    private static final class WidgetClip {
        final int x;
        final int y;
        final int width;
        final int height;

        /**
         * Sizes below 1 are raised to 1, so the clip always has some area.
         */
        WidgetClip(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }

        /**
         * A zero or negative size on the tested rectangle is treated as 1.
         */
        boolean fullyContains(int otherX, int otherY, int otherWidth, int otherHeight) {
            return otherX >= x && otherY >= y
                    && otherX + Math.max(1, otherWidth) <= x + width
                    && otherY + Math.max(1, otherHeight) <= y + height;
        }
    }

    /**
     * Trims the value, then replaces each char outside A-Z, a-z, 0-9, '_', '-' and '.' with '_',
     * one for one. For example, " my shop!" becomes "my_shop_". Null or blank input gives "".
     */
    private static String sanitizeProductId(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return "";
        StringBuilder out = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        return out.toString();
    }

    private void requestClose() {
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    /**
     * Does nothing for a negative entity id.
     */
    private void requestApplyUi() {
        if (entityId < 0) return;
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    /**
     * syncFields runs first so the snapshot includes text still sitting in the boxes. With unsaved
     * changes every popup is closed and the screen is rebuilt to show the confirm dialog.
     * returnToApplyUiPending remembers where to go once the user discards.
     */
    private void requestLeaveEditor() {
        syncFields();
        if (hasUnsavedChanges()) {
            closeConfirmOpen = true;
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyJsonPickerOpen = false;
            currencyItemPickerOpen = false;
            init();
            return;
        }
        leaveEditorWithoutPrompt();
    }

    /**
     * The flag is cleared before returning, so a later plain close does not go back to the apply
     * screen.
     */
    private void leaveEditorWithoutPrompt() {
        if (returnToApplyUiPending) {
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            DochiGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    /**
     * forceClosing is already true while the close call runs.
     */
    private void closeWithoutPrompt() {
        forceClosing = true;
        onClose();
    }

    /**
     * Compares pretty-printed JSON text, so any difference in the serialized form counts as a
     * change.
     */
    private boolean hasUnsavedChanges() {
        return !currentSnapshot().equals(savedSnapshot);
    }

    private String currentSnapshot() {
        return GSON.toJson(toJson());
    }

    /**
     * Syncing first makes the current snapshot include unsynced box text, so it can be redone
     * later.
     */
    private void undoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(currentSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(currentSnapshot()));
    }

    /**
     * A null or blank snapshot means there is nothing to undo or redo. restoringUndoSnapshot stays
     * true only while the snapshot is applied and is reset in finally even when parsing throws.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            restoringUndoSnapshot = true;
            loadShop(ShopDocument.fromJson(snapshot));
            closeConfirmOpen = false;
            deleteConfirmOpen = false;
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            init();
        } catch (RuntimeException ignored) {
            // Ignore broken history states.
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    /**
     * Always returns true, so while the dialog is open a click anywhere is consumed. Cancel also
     * drops a pending return to the apply screen.
     */
    private boolean handleCloseConfirmClick(double mouseX, double mouseY) {
        if (inside(mouseX, mouseY, closeDiscardX, closeDiscardY, closeDiscardW, closeDiscardH)) {
            leaveEditorWithoutPrompt();
            return true;
        }
        if (inside(mouseX, mouseY, closeCancelX, closeCancelY, closeCancelW, closeCancelH)) {
            closeConfirmOpen = false;
            returnToApplyUiPending = false;
            init();
            return true;
        }
        return true;
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
    }

    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width, int height) {
    }

    @Environment(EnvType.CLIENT)
    private record MetricCell(int labelX, int fieldX, int fieldW) {
    }

    @Environment(EnvType.CLIENT)
    private record MetricGrid(MetricCell count, MetricCell price, MetricCell stock, MetricCell max) {
    }

    @Environment(EnvType.CLIENT)
    private record ShopItemFormLayout(int itemSectionY, int itemIdY, int nameY, int offerSectionY, int metricsY,
            int paymentSectionY, int paymentY, int paymentNbtY, int effectiveY, int restockSectionY,
            int timeModeY, int restockY, int contentSectionY, int nbtY, int descriptionY, int contentHeight,
            MetricGrid metrics) {
    }

    @Environment(EnvType.CLIENT)
    private record ShopRootFormLayout(int identitySectionY, int shopIdY, int titleY, int guiY, int guiPathY,
            int tradeSectionY, int currencyY, int currencyDetailY, int tradeModeY,
            int displayY, int selectedSectionY, int detailsViewportY, int itemBaseY) {
    }

    /**
     * Width is first adjusted for the label, then held to at least 24, and the height is always
     * 20. Returns null when the button would not fit fully inside the active clip, so callers must
     * allow for null.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, safeWidth, 20)) return null;
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, press));
        if (EditorControlStyle.isFind(label)) button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, 20, label == null ? "" : label, false));
        return button;
    }

    /**
     * Only a style entry is added, with a null button, so nothing can be clicked.
     */
    private void addDisabledButton(int x, int y, int width, String label) {
        width = EditorControlStyle.actionWidth(label, width);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, Math.max(24, width), 20)) return;
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), 20, label == null ? "" : label, true));
    }

    /**
     * The box is always created and put in boxes, even when it falls outside the active clip, so
     * field() and rawFieldOr() still read its value. Only boxes fully inside the clip get a
     * FieldStyle and become a widget on screen.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        EditBox box = new EditorTextField(font, x, y, safeWidth, 18,
                DochiGameEditorText.literal(key));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        boxes.put(key, box);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, safeWidth, 18)) return box;
        fieldStyles.add(new FieldStyle(box, x, y, safeWidth, 18));
        addRenderableWidget(box);
        return box;
    }

    /**
     * Buttons are 20 high and fields 18, so one pixel up centres a button on a field row.
     */
    private static int centeredButtonToFieldY(int fieldY) {
        return fieldY - 1;
    }

    /**
     * Only boxes added inside the clip are listed.
     */
    private List<EditBox> visibleFieldBoxes() {
        List<EditBox> visible = new ArrayList<>();
        for (FieldStyle field : fieldStyles) {
            if (field != null && field.box != null) {
                visible.add(field.box);
            }
        }
        return visible;
    }

    private void drawFieldBackdrops(GuiGraphics graphics) {
    }

    /**
     * Drawing falls through in order: checkbox content, toolbar texture, arrow texture, skinned
     * button, then flat fill. Hover uses inclusive edges. The tooltip is drawn after the loop so
     * it sits above every button.
     */
    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        StyledButton hoveredToolbarButton = null;
        for (StyledButton button : styledButtons) {
            boolean hovered = !button.disabled
                    && mouseX >= button.x && mouseX <= button.x + button.width
                    && mouseY >= button.y && mouseY <= button.y + button.height;
            int fill = button.disabled ? -14999771 : hovered ? -13880256 : -14670547;
            int border = button.disabled ? -13617342 : hovered ? -6437377 : -12037793;
            if (DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y,
                    button.width, button.height, button.label, DrmUiTextColors.primary())) {
                continue;
            }
            boolean toolbarTextured = DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x, button.y,
                    button.width, button.height, button.label, !button.disabled, hovered, false);
            if (toolbarTextured && hovered) {
                hoveredToolbarButton = button;
            }
            DrmUiSkinRenderer.ArrowDirection arrow = DrmUiSkinRenderer.arrowDirection(button.label);
            boolean arrowTextured = arrow != null
                    && DrmUiSkinRenderer.drawClientArrowButton(graphics, button.x, button.y, button.width, button.height,
                            arrow, !button.disabled);
            if (!toolbarTextured && !arrowTextured && !DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y,
                    button.width, button.height, !button.disabled, hovered)) {
                // Fallback when no skin texture is available.
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4,
                        button.disabled ? 287267994 : hovered ? 860786175 : 572480666);
                graphics.renderOutline(button.x, button.y, button.width, button.height, border);
            }
            if (!toolbarTextured && !arrowTextured) {
                int color = button.disabled ? -8419178 : hovered ? -1 : DrmUiTextColors.primary();
                if (!DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y,
                        button.width, button.height, button.label, color)) {
                    String text = button.label;
                    // Text is centred with at least 4 of left padding, and y + 6 centres it
                    // vertically in the 20-high button.
                    int textX = button.x + Math.max(4, (button.width - font.width(text)) / 2);
                    graphics.drawString(font, text, textX, button.y + 6, color, false);
                }
            }
        }
        if (hoveredToolbarButton != null) {
            DrmUiSkinRenderer.drawClientToolbarTooltip(graphics, font, hoveredToolbarButton.x, hoveredToolbarButton.y,
                    hoveredToolbarButton.width, hoveredToolbarButton.height, hoveredToolbarButton.label,
                    !hoveredToolbarButton.disabled, true);
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    /**
     * The viewport top is always 108 whatever the top argument is. The scroll is clamped again
     * because the viewport or content height may have changed since the last layout.
     */
    private void updateItemDetailsViewport(int mainX, int formW, int top, int panelBottom) {
        itemDetailsViewportX = mainX + 8;
        itemDetailsViewportY = 108;
        itemDetailsViewportW = Math.max(80, formW - 20);
        itemDetailsViewportH = Math.max(24, panelBottom - 108);
        itemDetailsScroll = clamp(itemDetailsScroll, 0, itemDetailsMaxScroll());
    }

    /**
     * Rows move up as itemDetailsScroll grows. In sell mode the payment, restock and description
     * rows are -1 because they are not shown.
     */
    private ShopItemFormLayout shopItemFormLayout(int mainX, int formW, int top) {
        int baseY = shopRootFormLayout(top).itemBaseY() - itemDetailsScroll;
        MetricGrid metrics = metricGrid(mainX, formW);
        if (editingSellItems()) {
            return new ShopItemFormLayout(baseY, baseY + 24, baseY + 54, baseY + 90, baseY + 116,
                    -1, -1, -1, -1, -1, -1, -1, baseY + 154, baseY + 180, -1, itemFormContentHeight(true), metrics);
        }
        return new ShopItemFormLayout(baseY, baseY + 24, baseY + 54, baseY + 90, baseY + 116,
                baseY + 154, baseY + 180, baseY + 208, baseY + 236, baseY + 268, baseY + 294,
                baseY + 322, baseY + 360, baseY + 386, baseY + 414, itemFormContentHeight(false), metrics);
    }

    /**
     * Each height is the last row offset plus 28: 180 + 28 = 208 for sell mode and 414 + 28 = 442
     * otherwise.
     */
    private static int itemFormContentHeight(boolean sellMode) {
        return sellMode ? 208 : 442;
    }

    private static ShopRootFormLayout shopRootFormLayout(int top) {
        return new ShopRootFormLayout(top + 12, top + 42, top + 74, top + 106, top + 128, top + 150,
                top + 176, top + 204, top + 234, top + 266, top + 304, top + 328, top + 334);
    }

    /**
     * The row width is held to 320..520, split into four cells with three 12 gaps. With formW 600,
     * rowW is 520, cellW is (520 - 36) / 4 = 121 and labelW is 40. Field widths are 48 for count
     * (capped) and 75 for the others.
     */
    private static MetricGrid metricGrid(int mainX, int formW) {
        int rowX = mainX + 12;
        int rowW = Math.min(520, Math.max(320, formW - 24));
        int gap = 12;
        int cellW = Math.max(68, (rowW - gap * 3) / 4);
        MetricCell[] cells = new MetricCell[4];
        for (int i = 0; i < cells.length; i++) {
            int labelX = rowX + i * (cellW + gap);
            int labelW = Math.min(44, Math.max(34, cellW / 3));
            int fieldX = labelX + labelW + 6;
            int fieldW = Math.min(i == 0 ? 48 : 80, Math.max(24, cellW - labelW - 6));
            cells[i] = new MetricCell(labelX, fieldX, fieldW);
        }
        return new MetricGrid(cells[0], cells[1], cells[2], cells[3]);
    }

    private WidgetClip itemDetailsWidgetClip() {
        return new WidgetClip(itemDetailsViewportX, itemDetailsViewportY, itemDetailsViewportW, itemDetailsViewportH);
    }

    private int itemDetailsMaxScroll() {
        return Math.max(0, itemDetailsContentHeight - Math.max(1, itemDetailsViewportH));
    }

    private boolean itemDetailsViewportContains(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, itemDetailsViewportX, itemDetailsViewportY, itemDetailsViewportW, itemDetailsViewportH);
    }

    private int itemDetailsScrollbarX() {
        return itemDetailsViewportX + itemDetailsViewportW + 2;
    }

    /**
     * The thumb is proportional to the visible share and at least 18 tall. A 200 viewport over 442
     * of content gives 200 * 200 / 442 = 90. With nothing to scroll it fills the viewport.
     */
    private int itemDetailsScrollbarThumbHeight() {
        if (itemDetailsMaxScroll() <= 0 || itemDetailsContentHeight <= 0) return itemDetailsViewportH;
        return Math.max(18, itemDetailsViewportH * itemDetailsViewportH / itemDetailsContentHeight);
    }

    /**
     * Continuing the example, travel is 110 and maxScroll is 242, so a scroll of 121 puts the
     * thumb 55 below the viewport top.
     */
    private int itemDetailsScrollbarThumbY() {
        int travel = Math.max(1, itemDetailsViewportH - itemDetailsScrollbarThumbHeight());
        return itemDetailsViewportY + travel * itemDetailsScroll / Math.max(1, itemDetailsMaxScroll());
    }

    private void drawItemDetailsScrollbar(GuiGraphics graphics) {
        if (itemDetailsMaxScroll() <= 0) return;
        int x = itemDetailsScrollbarX();
        int thumbY = itemDetailsScrollbarThumbY();
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, itemDetailsViewportY, 6, itemDetailsViewportH,
                thumbY, itemDetailsScrollbarThumbHeight(), true, itemDetailsScrollbarDragging)) {
            return;
        }
        graphics.fill(x, itemDetailsViewportY, x + 6, itemDetailsViewportY + itemDetailsViewportH, 1712396320);
        graphics.fill(x, thumbY, x + 6, thumbY + itemDetailsScrollbarThumbHeight(), -9459457);
    }

    /**
     * The hit area is 12 wide, starting 4 left of the 6-wide bar. Grabbing the thumb keeps the
     * cursor's offset within it. Clicking the track centres the thumb under the cursor and scrolls
     * there at once.
     */
    private boolean beginItemDetailsScrollbarDrag(double mouseX, double mouseY) {
        if (itemDetailsMaxScroll() <= 0 || !inside(mouseX, mouseY, itemDetailsScrollbarX() - 4, itemDetailsViewportY, 12, itemDetailsViewportH)) {
            return false;
        }
        int thumbY = itemDetailsScrollbarThumbY();
        int thumbH = itemDetailsScrollbarThumbHeight();
        itemDetailsScrollbarGrabOffsetY = mouseY >= thumbY && mouseY <= thumbY + thumbH
                ? clamp((int) Math.round(mouseY) - thumbY, 0, thumbH)
                : thumbH / 2;
        itemDetailsScrollbarDragging = true;
        updateItemDetailsScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Inverse of itemDetailsScrollbarThumbY. Fields are synced before the rebuild so typed text
     * survives when widgets are recreated, and the rebuild is skipped when the scroll value does
     * not change.
     */
    private void updateItemDetailsScrollFromMouse(double mouseY) {
        int maxScroll = itemDetailsMaxScroll();
        if (maxScroll <= 0) {
            itemDetailsScroll = 0;
            return;
        }
        int thumbH = itemDetailsScrollbarThumbHeight();
        int travel = Math.max(1, itemDetailsViewportH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - itemDetailsViewportY - itemDetailsScrollbarGrabOffsetY, 0, travel);
        // With maxScroll 242 and travel 110, a relative offset of 55 gives round(55 * 242 / 110) =
        // 121.
        int next = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        if (next == itemDetailsScroll) return;
        syncFields();
        itemDetailsScroll = next;
        init();
    }

    /**
     * Scissor bounds are scaled by renderScale. The start is floored and the end ceiled so pixels
     * partly inside the area are kept.
     */
    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphics graphics) {
        graphics.disableScissor();
    }

    /**
     * The inventory panel appears only when the main area is at least 760 wide. For mainW 800 the
     * form gets 800 - 204 - 24 = 572, and it is never narrower than 240.
     */
    private int inventoryPanelWidth(int mainW) {
        return mainW >= 760 ? 204 : 0;
    }

    private int formWidth(int mainW) {
        int inventoryW = inventoryPanelWidth(mainW);
        return inventoryW > 0 ? Math.max(240, mainW - inventoryW - 24) : mainW;
    }

    /**
     * The Math.max keeps the upper bound from dropping below 16 when the panel is wider than the
     * screen, so clamp always gets a valid range.
     */
    private int resolvedInventoryPanelX(int defaultX, int panelW, int screenWidth) {
        int raw = inventoryPanelX == Integer.MIN_VALUE ? defaultX : inventoryPanelX;
        return clamp(raw, 16, Math.max(16, screenWidth - panelW - 16));
    }

    /**
     * The top limit is 56, and the bottom keeps a 16 margin like X.
     */
    private int resolvedInventoryPanelY(int defaultY, int panelH, int screenHeight) {
        int raw = inventoryPanelY == Integer.MIN_VALUE ? defaultY : inventoryPanelY;
        return clamp(raw, 56, Math.max(56, screenHeight - panelH - 16));
    }

    /**
     * Unknown keys give "".
     */
    private String field(String key) {
        EditBox box = boxes.get(key);
        return box == null ? "" : getBoxValue(box).trim();
    }

    /**
     * A multiline field wins over a single-line box and is returned untrimmed, after its pending
     * styles are flushed. The fallback is used only when no box exists for the key.
     */
    private String rawFieldOr(String key, String fallback) {
        if (multilineBoxes.containsKey(key)) {
            EditorMultilineField field = multilineBoxes.get(key);
            if (field instanceof EditorStyledMultilineField styled) {
                styled.flushStyles();
            }
            return field.value();
        }
        EditBox box = boxes.get(key);
        if (box == null) return fallback == null ? "" : fallback;
        String value = getBoxValue(box);
        return value == null ? "" : value.trim();
    }

    /**
     * Matches by identity. Returns null when the box was clipped and so has no style.
     */
    private FieldStyle fieldStyleFor(String key) {
        EditBox box = boxes.get(key);
        if (box == null) return null;
        for (FieldStyle field : fieldStyles) {
            if (field.box == box) return field;
        }
        return null;
    }

    /**
     * Falls back to the working directory when no client instance exists.
     */
    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private Path npcShopEditorUiFile() {
        return DochiEditorPaths.npcShops(gameDirectory()).resolve("editor_ui.json").normalize();
    }

    /**
     * A missing file leaves the current position as is. A read or parse failure resets both
     * coordinates to the sentinel, meaning the default position. An empty file parses to null and
     * changes nothing.
     */
    private void loadInventoryPanelUi() {
        Path file = npcShopEditorUiFile();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            if (root == null) return;
            inventoryPanelX = jsonInt(root, "inventoryPanelX", Integer.MIN_VALUE);
            inventoryPanelY = jsonInt(root, "inventoryPanelY", Integer.MIN_VALUE);
        } catch (IOException | RuntimeException ignored) {
            inventoryPanelX = Integer.MIN_VALUE;
            inventoryPanelY = Integer.MIN_VALUE;
        }
    }

}
