package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopFileRow> shopFileRows = new ArrayList<>();
    private final List<CurrencyRow> currencyRows = new ArrayList<>();
    private final List<PreviewItemRow> previewItemRows = new ArrayList<>();
    private final List<OverlayButton> overlayButtons = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private int selectedIndex;
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private boolean currencyModeFlyoutOpen;
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private boolean barterOpen;
    private JsonArray barterDraft = new JsonArray();
    private int shopLoadScroll;
    private int shopLoadIndex;
    private int shopGuiScroll;
    private int shopGuiIndex;
    private int currencyPickerScroll;
    private int currencyPickerIndex;

    private int currencyItemPickerScroll;
    private int currencyItemPickerIndex;
    private int currencyJsonPickerScroll;
    private int currencyJsonPickerIndex;
    private int shopPreviewSelectedIndex;
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private boolean returnToApplyUiPending;
    private int closeConfirmX;
    private int closeConfirmY;
    private int closeConfirmW;
    private int closeConfirmH;
    private int closeDiscardX;
    private int closeDiscardY;
    private int closeDiscardW;
    private int closeDiscardH;
    private int closeCancelX;
    private int closeCancelY;
    private int closeCancelW;
    private int closeCancelH;
    private boolean deleteConfirmOpen;

    private boolean queueScaledTooltip;
    private ItemStack queuedTooltipStack = ItemStack.EMPTY;
    private int queuedTooltipMouseX;
    private int queuedTooltipMouseY;

    /**
     * Click order matters. Text boxes and the style popup take clicks before the button filter.
     * After that, only left clicks reach overlay buttons and lists. The method always returns
     * true, so while an overlay is open no click falls through to the editor underneath.
     */
    private boolean handleShopOverlayClick(double mouseX, double mouseY, int button) {
        if (completeClick(mouseX, mouseY, button)) {
            return true;
        }
        if (descriptionStyleOpen()) {
            descriptionField().clickStyle(mouseX, mouseY, button);
            return true;
        }
        if (barterOpen) {
            // Barter boxes are checked for every mouse button, ahead of the left-click-only filter
            // below.
            for (int i = 0; i < barterDraft.size(); i++) {
                if (handleOverlayBoxClick("barterItem" + i, mouseX, mouseY, button)
                        || handleOverlayBoxClick("barterCount" + i, mouseX, mouseY, button)) {
                    return true;
                }
            }
        }
        // Non-left clicks are swallowed here instead of reaching the editor below.
        if (button != 0) {
            return true;
        }
        // The delete confirmation is modal: while it is open, only its own handler sees left
        // clicks.
        if (deleteConfirmOpen) {
            return handleDeleteConfirmClick(mouseX, mouseY);
        }
        if (handleOverlayBoxClick("shopSaveAsName", mouseX, mouseY, button)) {
            return true;
        }
        if (handleOverlayBoxClick("shopLoadSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (handleOverlayBoxClick("shopGuiSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (handleOverlayBoxClick("currencyItemSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (handleOverlayBoxClick("currencyJsonSearch", mouseX, mouseY, button)) {
            return true;
        }
        // overlayButtons is rebuilt on every drawShopOverlay call, so this hits the buttons of the
        // last drawn frame. The first match in list order wins.
        for (OverlayButton overlayButton : overlayButtons) {
            if (overlayButton.contains(mouseX, mouseY)) {
                overlayButton.action.run();
                return true;
            }
        }
        if (shopPreviewOpen) {
            if (beginShopPreviewScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            for (PreviewItemRow row : previewItemRows) {
                if (row.contains(mouseX, mouseY)) {
                    shopPreviewSelectedIndex = row.index;
                    // Clamped so an empty or shrunk item list still yields index 0 instead of an
                    // out-of-range selection.
                    selectedIndex = clamp(row.index, 0, Math.max(0, items.size() - 1));
                    // Re-runs screen init so the editor fields show the newly selected item.
                    init();
                    return true;
                }
            }
        }
        if (shopLoadOpen) {
            if (beginShopLoadScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            for (ShopFileRow row : shopFileRows) {
                if (row.contains(mouseX, mouseY)) {
                    shopLoadIndex = row.index;
                    return true;
                }
            }
        }
        if (shopGuiPickerOpen) {
            if (beginShopGuiScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            // The load list, GUI picker and currency JSON picker all share shopFileRows. Only the
            // open overlay's flag decides which index the row sets.
            for (ShopFileRow row : shopFileRows) {
                if (row.contains(mouseX, mouseY)) {
                    shopGuiIndex = row.index;
                    return true;
                }
            }
        }
        if (currencyPickerOpen) {
            for (CurrencyRow row : currencyRows) {
                if (row.contains(mouseX, mouseY)) {
                    currencyPickerIndex = row.index;
                    return true;
                }
            }
        }
        if (currencyJsonPickerOpen) {
            for (ShopFileRow row : shopFileRows) {
                if (row.contains(mouseX, mouseY)) {
                    currencyJsonPickerIndex = row.index;
                    return true;
                }
            }
        }
        if (currencyItemPickerOpen) {
            // Synced before the hit test so currencyRows matches the current search text.
            syncCurrencyItemSearch();
            for (CurrencyRow row : currencyRows) {
                if (row.contains(mouseX, mouseY)) {
                    currencyItemPickerIndex = row.index;
                    return true;
                }
            }
        }
        // A left click that hit nothing closes the overlay only if it lands outside the panel.
        // Clicks on empty panel space do nothing.
        if (!shopOverlayRectContains(mouseX, mouseY)) {
            closeShopOverlay();
        }
        return true;
    }

    /**
     * Draws the editor scaled by renderScale(). Item tooltips are held back and drawn after the
     * scale is undone, so they keep their normal size and stay at the raw window mouse position.
     */
    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // While a dropdown is open the screen below gets an off-screen mouse so nothing under it hovers.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            queueScaledTooltip = false;
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                    EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        // The flag stays true only while the scaled pass runs. It is cleared again once the pose
        // stack is popped.
        queueScaledTooltip = true;
        // Reset before rendering so a stack queued on an earlier frame is never drawn again.
        queuedTooltipStack = ItemStack.EMPTY;
        // Unscaled window coordinates, not editor coordinates, because the tooltip is drawn after
        // the pop.
        queuedTooltipMouseX = mouseX;
        queuedTooltipMouseY = mouseY;
        // Every push here must be matched by the pop below, or later rendering inherits the scale.
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
        queueScaledTooltip = false;
        // Drawn outside the scaled pose. The stack is cleared afterwards, so each queued tooltip
        // shows at most once.
        if (!queuedTooltipStack.isEmpty()) {
            graphics.renderTooltip(font, queuedTooltipStack, queuedTooltipMouseX, queuedTooltipMouseY);
            queuedTooltipStack = ItemStack.EMPTY;
        }
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawShopWorkspace(graphics, mouseX, mouseY, partialTick);
    }

    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width, int height) {
    }

    @Environment(EnvType.CLIENT)
    private record PreviewItemRow(int x, int y, int width, int height, int index) {
        /**
         * Edges are inclusive, so a row whose bottom edge touches the next row's top edge also
         * claims that shared line. The earlier row in the list wins.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record ShopFileRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record CurrencyRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record OverlayButton(int x, int y, int width, int height, String label, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Draws the single active shop overlay, chosen by flag priority. The delete confirmation is
     * drawn last, on top of it.
     */
    private void drawShopOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!shopOverlayOpen()) {
            return;
        }
        if (descriptionStyleOpen()) {
            descriptionField().renderStyle(graphics, mouseX, mouseY);
            return;
        }
        // Hit lists are cleared each frame. Buttons from a closed overlay therefore stop
        // responding after the next draw.
        overlayButtons.clear();
        previewItemRows.clear();
        if (barterOpen) {
            drawBarterEditor(graphics, mouseX, mouseY, partialTick);
            return;
        }
        if (currencyModeFlyoutOpen) {
            drawCurrencyModeFlyout(graphics, mouseX, mouseY);
            return;
        }
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        boolean jsonViewerOpen = shopLoadOpen || shopGuiPickerOpen;
        // loadLayout and saveAsLayout are null unless their overlay is open. The ternaries below
        // only read them under the same flag.
        EditorFlyoutUi.LoadLayout loadLayout = jsonViewerOpen
                ? EditorJsonViewer.layout(screenWidth, screenHeight) : null;
        EditorFlyoutUi.SaveAsLayout saveAsLayout = shopSaveAsOpen
                ? EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight) : null;
        // Must stay in step with shopOverlayRectContains, or clicks inside the drawn panel would
        // close it. At width 1000 the preview is 920 wide at x=40, and other panels are 460 wide
        // at x=270.
        int w = jsonViewerOpen ? loadLayout.width() : shopSaveAsOpen ? saveAsLayout.width()
                : shopPreviewOpen ? Math.min(940, Math.max(620, screenWidth - 80)) : Math.min(460, Math.max(320, screenWidth - 80));
        int x = jsonViewerOpen ? loadLayout.x() : shopSaveAsOpen ? saveAsLayout.x() : (screenWidth - w) / 2;
        // At height 600 the preview is 500 high at y=50, and list overlays are 360 high. Any other
        // overlay is a fixed 164 high at y=92.
        int h = jsonViewerOpen ? loadLayout.height() : shopSaveAsOpen ? saveAsLayout.height()
                : shopPreviewOpen ? Math.min(560, Math.max(360, screenHeight - 100))
                : overlayListOpen() ? Math.min(360, Math.max(220, screenHeight - 150)) : 164;
        int y = jsonViewerOpen ? loadLayout.y() : shopSaveAsOpen ? saveAsLayout.y()
                : shopPreviewOpen ? Math.max(36, (screenHeight - h) / 2) : 92;
        if (jsonViewerOpen) {
            EditorJsonViewer.drawShell(graphics, loadLayout);
        } else {
            EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        }
        if (shopPreviewOpen) {
            drawShopPreviewOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (shopLoadOpen) {
            drawShopLoadOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (shopSaveAsOpen) {
            drawShopSaveAsOverlay(graphics, mouseX, mouseY, partialTick);
        } else if (shopGuiPickerOpen) {
            drawShopGuiPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (currencyPickerOpen) {
            drawCurrencyPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (currencyJsonPickerOpen) {
            drawCurrencyJsonPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (currencyItemPickerOpen) {
            drawCurrencyItemPickerOverlay(graphics, x, y, w, h, mouseX, mouseY, partialTick);
        }
        if (deleteConfirmOpen) {
            drawDeleteConfirm(graphics, mouseX, mouseY);
        }
    }

    private boolean shopOverlayOpen() {
        if (descriptionStyleOpen()) {
            return true;
        }
        return barterOpen || shopLoadOpen || shopSaveAsOpen || shopGuiPickerOpen || shopPreviewOpen
                || currencyModeFlyoutOpen || currencyPickerOpen || currencyJsonPickerOpen
                || currencyItemPickerOpen || deleteConfirmOpen;
    }

    private boolean overlayListOpen() {
        return shopLoadOpen || shopGuiPickerOpen || currencyPickerOpen
                || currencyJsonPickerOpen || currencyItemPickerOpen;
    }

    /**
     * Mirrors the panel geometry of drawShopOverlay. Barter uses the JSON viewer layout.
     */
    private boolean shopOverlayRectContains(double mouseX, double mouseY) {
        if (barterOpen) {
            return EditorJsonViewer.contains(EditorJsonViewer.layout(editorWidth(), editorHeight()), mouseX, mouseY);
        }
        if (currencyModeFlyoutOpen) {
            int x = currencyModeFlyoutX(), y = currencyModeFlyoutY();
            int w = currencyModeFlyoutW(), h = currencyModeFlyoutH();
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        if (shopLoadOpen || shopGuiPickerOpen) {
            return EditorJsonViewer.contains(EditorJsonViewer.layout(screenWidth, screenHeight), mouseX, mouseY);
        }
        if (shopSaveAsOpen) {
            EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight);
            return mouseX >= saveAs.x() && mouseX <= saveAs.x() + saveAs.width()
                    && mouseY >= saveAs.y() && mouseY <= saveAs.y() + saveAs.height();
        }
        int w = shopPreviewOpen ? Math.min(940, Math.max(620, screenWidth - 80)) : Math.min(460, Math.max(320, screenWidth - 80));
        int x = (screenWidth - w) / 2;
        int h = shopPreviewOpen ? Math.min(560, Math.max(360, screenHeight - 100)) : overlayListOpen() ? Math.min(360, Math.max(220, screenHeight - 150)) : 164;
        int y = shopPreviewOpen ? Math.max(36, (screenHeight - h) / 2) : 92;
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Rows of 26 pixels below a 120-pixel header, never fewer than 1. For example, height 600
     * gives a panel of 360 and 9 rows.
     */
    private int shopListVisibleRows() {
        int h = Math.min(360, Math.max(220, editorHeight() - 150));
        return Math.max(1, (h - 120) / 26);
    }

    private int shopLoadVisibleRows() {
        return EditorJsonViewer.visibleRows(EditorJsonViewer.layout(editorWidth(), editorHeight()));
    }

    /**
     * Flag priority here, in activeOverlayScroll and in setActiveOverlayScroll must stay the same.
     * Otherwise size, scroll and rows would refer to different lists.
     */
    private int activeOverlayListSize() {
        if (shopLoadOpen) return filteredShopLoadIndices().size();
        if (shopGuiPickerOpen) return filteredShopGuiIndices().size();
        if (currencyPickerOpen) return currencyPickerEntries.size();
        if (currencyJsonPickerOpen) return filteredCurrencyJsonFiles().size();
        if (currencyItemPickerOpen) return filteredCurrencyItemEntries().size();
        return 0;
    }

    /**
     * Row heights differ per list. At panel height 360 the item picker fits (360-164)/42 = 4 rows
     * and the currency picker (360-122)/34 = 7.
     */
    private int activeOverlayVisibleRows() {
        if (shopLoadOpen) return shopLoadVisibleRows();
        if (currencyItemPickerOpen) {
            int h = Math.min(360, Math.max(220, editorHeight() - 150));
            return Math.max(1, (h - 164) / 42);
        }
        if (currencyPickerOpen) {
            int h = Math.min(360, Math.max(220, editorHeight() - 150));
            return Math.max(1, (h - 122) / 34);
        }
        if (currencyJsonPickerOpen) return shopListVisibleRows();
        return shopListVisibleRows();
    }

    private int activeOverlayScroll() {
        if (shopLoadOpen) return shopLoadScroll;
        if (shopGuiPickerOpen) return shopGuiScroll;
        if (currencyPickerOpen) return currencyPickerScroll;
        if (currencyJsonPickerOpen) return currencyJsonPickerScroll;
        if (currencyItemPickerOpen) return currencyItemPickerScroll;
        return 0;
    }

    private void setActiveOverlayScroll(int value) {
        if (shopLoadOpen) shopLoadScroll = value;
        else if (shopGuiPickerOpen) shopGuiScroll = value;
        else if (currencyPickerOpen) currencyPickerScroll = value;
        else if (currencyJsonPickerOpen) currencyJsonPickerScroll = value;
        else if (currencyItemPickerOpen) currencyItemPickerScroll = value;
    }

    /**
     * Width comes from EditorControlStyle.actionWidth. The stored hit rect is never smaller than
     * 24x16, and a null label is stored as an empty string.
     */
    private void addOverlayButtonRect(int x, int y, int width, int height, String label, Runnable action) {
        width = EditorControlStyle.actionWidth(label, width);
        overlayButtons.add(new OverlayButton(x, y, Math.max(24, width), Math.max(16, height),
                label == null ? "" : label,
                action));
    }

    /**
     * A key with no registered box returns false, so callers can test boxes that only some
     * overlays create. Focus moves only when the box accepts the click.
     */
    private boolean handleOverlayBoxClick(String key, double mouseX, double mouseY, int button) {
        EditBox box = boxes.get(key);
        if (box != null && invokeMouseClicked(box, mouseX, mouseY, button)) {
            invokeFocus(box);
            return true;
        }
        return false;
    }

    private void drawOverlayBox(GuiGraphics graphics, String key, int mouseX, int mouseY, float partialTick) {
        FieldStyle field = fieldStyleFor(key);
        if (field == null) {
            return;
        }
        boolean focused = isFocusedWidget(field.box);
        // The raw fill and outline are drawn only when the skin renderer does not draw the field.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
            graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height,
                    focused ? 0xFF162538 : 0xFF141B25);
            graphics.renderOutline(field.x, field.y, field.width, field.height,
                    focused ? 0xFF9DC5FF : 0xFF5A6573);
        }
        field.box.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawOverlayButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (OverlayButton button : overlayButtons) {
            // When drawFindAction draws the button, the generic styling below is skipped.
            if (EditorControlUi.drawFindAction(graphics, font, button.x, button.y, button.width, button.height,
                    button.label, true,
                    inside(mouseX, mouseY, button.x, button.y, button.width, button.height), true)) {
                continue;
            }
            boolean hovered = button.contains(mouseX, mouseY);
            // The labels "[x]" and "[ ]" are drawn as 20x20 checkboxes whatever the button size.
            // Hit testing still uses the stored rect.
            if (button.label.equals("[x]") || button.label.equals("[ ]")) {
                if (!DrmUiSkinRenderer.drawClientCheckbox(graphics, button.x, button.y, 20, 20, button.label.equals("[x]"))) {
                    graphics.renderOutline(button.x + 4, button.y + 4, 12, 12, 0xFF9DCAC3);
                    if (button.label.equals("[x]")) {
                        graphics.fill(button.x + 7, button.y + 7, button.x + 13, button.y + 13, 0xFF9DCAC3);
                    }
                }
                continue;
            }
            if (!DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y, button.width, button.height, true, hovered)) {
                int fill = hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = hovered ? 0xFF9DC5FF : 0xFF48515F;
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4,
                        hovered ? 0x334E8DFF : 0x221F5C9A);
                graphics.renderOutline(button.x, button.y, button.width, button.height, border);
            }
            String text = button.label;
            // Centred, with at least 4 pixels of left padding. For example, width 80 and text
            // width 50 give x+15. Overlong text starts at x+4.
            int textX = button.x + Math.max(4, (button.width - font.width(text)) / 2);
            graphics.drawString(font, text, textX, button.y + 6,
                    hovered ? 0xFFFFFFFF : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    /**
     * The dialog and button rects are stored in fields, so they always reflect the last drawn
     * frame. At width 1200 the dialog is 400 wide. Discard sits at x+194 and Cancel at x+294, with
     * 8 pixels between them and 18 to the right edge.
     */
    private void drawCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY) {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        closeConfirmW = Math.min(420, Math.max(320, screenWidth / 3));
        closeConfirmH = 128;
        closeConfirmX = (screenWidth - closeConfirmW) / 2;
        closeConfirmY = (screenHeight - closeConfirmH) / 2;
        closeDiscardW = 92;
        closeDiscardH = 20;
        closeCancelW = 88;
        closeCancelH = 20;
        closeDiscardX = closeConfirmX + closeConfirmW - 206;
        closeDiscardY = closeConfirmY + closeConfirmH - 34;
        closeCancelX = closeConfirmX + closeConfirmW - 106;
        closeCancelY = closeDiscardY;
        EditorFlyoutUi.drawPanel(graphics, closeConfirmX, closeConfirmY, closeConfirmW, closeConfirmH);
        graphics.drawString(font, DochiGameEditorText.translate("screen.dochi_rpg_maker.npc_basic.close.title"),
                closeConfirmX + 18, closeConfirmY + 16, 0xFFA7FF70, false);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.current_npc_shop_has_unsaved_changes_5f68c9"),
                closeConfirmX + 18, closeConfirmY + 44, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, returnToApplyUiPending
                        ? "Discard changes and return to Apply UI?" : "Discard changes and close?",
                closeConfirmX + 18, closeConfirmY + 62, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawCloseConfirmButton(graphics, closeDiscardX, closeDiscardY, closeDiscardW, closeDiscardH,
                "Discard", mouseX, mouseY, 0xFF7A3A3A);
        drawCloseConfirmButton(graphics, closeCancelX, closeCancelY, closeCancelW, closeCancelH,
                "Cancel", mouseX, mouseY, 0xFF253B5A);
    }

}
