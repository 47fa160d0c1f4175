package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    @Environment(EnvType.CLIENT)
    private record ItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // The bounds are inclusive on both edges. Where two rows share an edge, the earlier
            // row in the list takes the click.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final List<EditorLabelList> activeCompleteLists = new ArrayList<>();
    private final Map<String, EditorMultilineField> multilineBoxes = new HashMap<>();
    private final int entityId;
    private final DialogueDocument document;
    private final List<ItemRow> itemRows = new ArrayList<>();
    private final List<InventorySlotHit> inventorySlots = new ArrayList<>();
    private final List<ShopFileRow> shopFileRows = new ArrayList<>();
    private final List<CurrencyRow> currencyRows = new ArrayList<>();
    private final List<PreviewItemRow> previewItemRows = new ArrayList<>();
    private final List<OverlayButton> overlayButtons = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();

    private WidgetClip activeWidgetClip;
    private String shopId = "npc_shop";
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
    private String shopSaveAsName = "";
    private String shopLoadSearch = "";
    private String shopGuiSearch = "";
    private String currencyItemSearch = "";
    private String currencyJsonSearch = "";
    private int shopLoadScroll;
    private int shopLoadIndex;
    private boolean shopLoadScrollbarDragging;
    private boolean shopGuiScrollbarDragging;
    private boolean shopPreviewScrollbarDragging;

    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean forceClosing;

    /**
     * This starts at Integer.MIN_VALUE. A panel drag always replaces it with a value clamped to at
     * least 16 (x) or 56 (y).
     */
    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;
    private int renderedInventoryPanelW;
    private int renderedInventoryPanelH;
    private boolean draggingInventoryPanel;
    private int inventoryDragOffsetX;
    private int inventoryDragOffsetY;
    private boolean draggingShopItem;

    private int itemListScroll;
    private boolean itemListScrollbarDragging;
    private int itemDetailsScroll;
    private boolean itemDetailsScrollbarDragging;

    protected void init() {
        // Every rebuild pushes an undo snapshot. A rebuild caused by undo or redo sets
        // restoringUndoSnapshot so the restored state is not recorded again as a new entry.
        if (!restoringUndoSnapshot) undoHistory.record(currentSnapshot());
        // The session remembers whether the sell or buy list is being edited, so reopening can
        // return to the same tab.
        EditorSessionMemory.rememberActiveEditorScreen("npc_shop", editingSellItems() ? "editor_sell" : "editor_buy", entityId);
        // All hit lists, boxes and buttons are rebuilt from scratch on each call. Without clearing
        // them, repeated rebuilds would stack duplicate hit areas and widgets.
        clearScreenWidgets();
        boxes.clear();
        multilineBoxes.clear();
        itemRows.clear();
        inventorySlots.clear();
        shopFileRows.clear();
        currencyRows.clear();
        previewItemRows.clear();
        overlayButtons.clear();
        styledButtons.clear();
        fieldStyles.clear();
        activeWidgetClip = null;
        requestEditorDefaultsIfNeeded();
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        addButton(68, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.editors"), b -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });
        addButton(94, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.create_new"), b -> {
            syncFields();
            EditorSessionMemory.clearJsonSource();
            // A new draft starts empty and then gets the default currency. Every flyout is closed
            // so none stays open over the blank draft.
            loadShop(ShopDocument.empty());
            applyDefaultCurrencyToDraft();
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            // The save-as name starts from the current shopId, which may have changed after
            // loading the empty document.
            shopSaveAsName = shopId;
            showStatus("Created new blank NPC shop.");
            this.init();
        });
        addButton(120, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.load"), b -> {
            syncFields();
            refreshShopLoadFiles();
            shopLoadOpen = true;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            shopLoadScroll = 0;
            shopLoadIndex = 0;
            shopLoadSearch = "";
            this.init();
        });
        // A protected shop gets a disabled Save button with no action. The Ctrl-style save
        // shortcut below checks the same condition.
        if (currentShopSaveProtected()) addDisabledButton(146, 16, 20, "Save"); else addButton(146, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.save"), b -> { syncFields(); saveShop(); });
        addButton(172, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), b -> {
            syncFields();
            // The save-as name falls back from the typed name to shopId to "npc_shop", and is
            // sanitized before the flyout shows it.
            shopSaveAsName = sanitize(firstNonBlank(shopSaveAsName, shopId, "npc_shop"));
            shopSaveAsOpen = true;
            shopLoadOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            this.init();
        });
        addButton(198, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.reset"), b -> resetShopDraft());
        int actionX = 228;
        addButton(actionX, 16, 70, DochiGameEditorText.translate("dochi.hud_maker.tab.preview"), b -> openShopPreview());
        actionX += 78;
        addButton(actionX, 16, 20, "?", b -> { syncFields(); EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this)); });
        // Apply UI is offered only when the editor is tied to an entity, meaning entityId is not
        // negative.
        if (entityId >= 0) {
            actionX += 28;
            addButton(actionX, 16, 78, DochiGameEditorText.translateOrFallback("dochi.editor.topbar.apply_ui", "Apply UI"), b -> requestApplyUi());
        }

        buildShopWorkspace();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        if (barterOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(screenWidth, screenHeight);
            // Each barter row sits 26 px below the previous one, starting 88 px into the layout.
            // The box keys barterItem{i} and barterCount{i} must match the lookup in the key
            // handler's Tab traversal.
            for (int i = 0; i < barterDraft.size(); i++) {
                JsonObject row = barterDraft.get(i).getAsJsonObject();
                int y = layout.y() + 88 + i * 26;
                addBox("barterItem" + i, layout.x() + 70, y, 390, ShopDocument.string(row, "item", ""), 160);
                addBox("barterCount" + i, layout.x() + 470, y, 64, ShopDocument.string(row, "count", "1"), 10);
            }
        }
        if (shopLoadOpen) {
            EditorFlyoutUi.LoadLayout loadLayout = EditorJsonViewer.layout(screenWidth, screenHeight);
            EditBox search = addBox("shopLoadSearch", loadLayout.searchX(), loadLayout.searchY(), loadLayout.searchWidth(), shopLoadSearch, 96);
            search.setHint(Component.literal(DochiGameEditorText.translateOrFallback("dochi.editor.select.search", "Search")));
        }
        if (shopSaveAsOpen) {
            EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight);
            addBox("shopSaveAsName", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(), firstNonBlank(shopSaveAsName, shopId, "npc_shop"), 96);
        }
        if (shopGuiPickerOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(screenWidth, screenHeight);
            EditBox search = addBox("shopGuiSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), shopGuiSearch, 96);
            search.setHint(DochiGameEditorText.literal(DochiGameEditorText.translateOrFallback("dochi.editor.select.search", "Search")));
        }
        if (currencyItemPickerOpen) {
            // The picker width is the screen width minus 80, clamped to 320..460. For example, a
            // 600-wide screen gives 460, and a 380-wide screen gives 320 even though that leaves
            // less than 40 px each side.
            int w = Math.min(460, Math.max(320, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int y = 92;
            addBox("currencyItemSearch", x + 92, y + 58, w - 128, currencyItemSearch, 96);
        }
        if (currencyJsonPickerOpen) {
            int w = Math.min(620, Math.max(360, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int y = 92;
            addBox("currencyJsonSearch", x + 92, y + 58, w - 128, currencyJsonSearch, 96);
        }
    }

    @Override
    public void onClose() {
        // Normal close requests are diverted to requestClose so unsaved changes can be confirmed.
        // Only when forceClosing is set is the editor released on the network and the screen
        // actually closed.
        if (!forceClosing) {
            requestClose();
            return;
        }
        DochiGameEditorNetwork.releaseEditor(entityId);
        super.onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public java.util.List<? extends GuiEventListener> children() { return super.children(); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        return handleMouseClicked(mouseX, mouseY, button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        mouseX = toEditorMouse(mouseX);
        mouseY = toEditorMouse(mouseY);
        // Completion lists get the click first, except while the close confirmation is open. The
        // confirmation then takes every click, and overlays come after it.
        if (!closeConfirmOpen && completeClick(mouseX, mouseY, button)) return true;
        if (closeConfirmOpen) return handleCloseConfirmClick(mouseX, mouseY);
        if (shopOverlayOpen()) return handleShopOverlayClick(mouseX, mouseY, button);
        if (button == 1 && descriptionField() != null && descriptionField().openStyle(mouseX, mouseY, editorWidth(), editorHeight())) {
            syncFields();
            return true;
        }
        if (button == 0 && beginItemDetailsScrollbarDrag(mouseX, mouseY)) return true;
        // Regular widgets win over item rows and inventory slots. The widget that consumed the
        // click also takes focus.
        for (GuiEventListener listener : children()) {
            if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (button != 0) return false;
        if (shopItemScrollbarContains(mouseX, mouseY)) {
            itemListScrollbarDragging = true;
            updateItemListScrollFromMouse(mouseY);
            return true;
        }
        for (ItemRow row : itemRows) {
            if (row.contains(mouseX, mouseY)) {
                // Fields are synced before the selection changes, so values typed for the previous
                // item are kept. The rebuild then shows the newly selected item.
                syncFields();
                setActiveSelectedIndex(row.index);
                startShopItemDrag(row.index, mouseY);
                this.init();
                return true;
            }
        }
        for (InventorySlotHit slot : inventorySlots) {
            if (slot.contains(mouseX, mouseY)) {
                // A slot with an item applies that item. An empty slot acts as a handle for moving
                // the panel.
                if (!inventoryStackAt(slot.index).isEmpty()) {
                    applyInventorySlot(slot.index);
                    return true;
                }
                return startInventoryPanelDrag(mouseX, mouseY);
            }
        }
        if (startInventoryPanelDrag(mouseX, mouseY)) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (completeLabels.dragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        for (EditorLabelList list : activeCompleteLists) if (list.mouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (descriptionStyleOpen()) {
            return descriptionField().dragStyle(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        }
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            for (EditorMultilineField box : multilineBoxes.values()) {
                // Only boxes that are still registered as screen children receive drags.
                if (children().contains(box) && box.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button, toEditorMouse(dragX), toEditorMouse(dragY))) {
                    return true;
                }
            }
        }
        if (itemDetailsScrollbarDragging && button == 0) {
            updateItemDetailsScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (itemListScrollbarDragging && button == 0) {
            updateItemListScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopPreviewScrollbarDragging && button == 0) {
            updateShopPreviewScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopLoadScrollbarDragging && button == 0) {
            updateShopLoadScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopGuiScrollbarDragging && button == 0) {
            updateShopGuiScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (draggingShopItem && button == 0) {
            updateShopItemDropIndex(toEditorMouse(mouseY));
            return true;
        }
        if (draggingInventoryPanel && button == 0) {
            // Before the panel has been rendered, a 204 x 104 size is assumed. Math.max keeps the
            // upper bound at or above the lower one. For example, a width of 200 gives max(16,
            // -20) = 16, pinning the panel at x = 16.
            int panelW = renderedInventoryPanelW <= 0 ? 204 : renderedInventoryPanelW;
            int panelH = renderedInventoryPanelH <= 0 ? 84 + 20 : renderedInventoryPanelH;
            int maxX = Math.max(16, editorWidth() - panelW - 16);
            int maxY = Math.max(56, editorHeight() - panelH - 16);
            // Subtracting the grab offset keeps the point under the cursor fixed while the panel
            // moves.
            int nextX = (int) Math.round(toEditorMouse(mouseX)) - inventoryDragOffsetX;
            int nextY = (int) Math.round(toEditorMouse(mouseY)) - inventoryDragOffsetY;
            inventoryPanelX = clamp(nextX, 16, maxX);
            inventoryPanelY = clamp(nextY, 56, maxY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(mouseX, mouseY, button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        boolean completeRelease = completeLabels.released(button);
        // The |= operator, rather than ||, makes every list receive the release even after an
        // earlier one consumed it. Otherwise a later list could stay stuck in its drag state.
        for (EditorLabelList list : activeCompleteLists) completeRelease |= list.mouseReleased(button);
        if (completeRelease) return true;
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            // Multiline boxes always get the release, and it never ends the event chain.
            for (EditorMultilineField box : multilineBoxes.values()) box.release(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        }
        if (itemDetailsScrollbarDragging && button == 0) {
            itemDetailsScrollbarDragging = false;
            return true;
        }
        if (itemListScrollbarDragging && button == 0) {
            itemListScrollbarDragging = false;
            return true;
        }
        if (shopPreviewScrollbarDragging && button == 0) {
            shopPreviewScrollbarDragging = false;
            return true;
        }
        if (shopLoadScrollbarDragging && button == 0) {
            shopLoadScrollbarDragging = false;
            return true;
        }
        if (shopGuiScrollbarDragging && button == 0) {
            shopGuiScrollbarDragging = false;
            return true;
        }
        if (draggingShopItem && button == 0) {
            // The drop index is taken once more at the release position before the move is
            // committed.
            updateShopItemDropIndex(toEditorMouse(mouseY));
            finishShopItemDrag();
            return true;
        }
        if (draggingInventoryPanel && button == 0) {
            draggingInventoryPanel = false;
            // The panel position is persisted only on release, not on every drag step.
            saveInventoryPanelUi();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Clipboard shortcuts are skipped while a dropdown is open, so the dropdown sees those
        // keys first.
        if (!EditorDropdownLayer.isOpen(this) && handleListClipboard(keyCode, modifiers)) return true;
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        if (descriptionStyleOpen()) {
            // While the style popup is open, every key is swallowed. Key 256 closes the popup.
            if (keyCode == 256) descriptionField().closeStyle();
            return true;
        }
        if (barterOpen) {
            if (keyCode == 256) { closeShopOverlay(); return true; }
            List<EditBox> fields = new ArrayList<>();
            // Tab moves through item and count boxes in row order, item before count.
            for (int i = 0; i < barterDraft.size(); i++) { fields.add(boxes.get("barterItem" + i)); fields.add(boxes.get("barterCount" + i)); }
            if (EditorFocusTraversal.handleTab(this, fields, keyCode, modifiers)) return true;
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
        // The shortcut does nothing for a protected shop, matching the disabled Save button.
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> { if (!currentShopSaveProtected()) { syncFields(); saveShop(); } })) return true;
        // Key 256 is routed to the escape handling below.
        if (keyCode == 256) return handleEscapeKey();
        if (EditorFocusTraversal.handleTabWidgets(this, visibleEditorFields(), keyCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private boolean handleEscapeKey() {
        // Escape cancels the innermost action first: an active drag, then the close confirmation,
        // then an overlay. Only after those does it request closing. The key is always consumed.
        if (itemDetailsScrollbarDragging) { itemDetailsScrollbarDragging = false; return true; }
        if (draggingShopItem) { resetShopItemDrag(); return true; }
        if (itemListScrollbarDragging) {
            itemListScrollbarDragging = false;
            return true;
        }
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            // Cancelling the confirmation also drops a pending return to Apply UI, so a later
            // close does not reopen it.
            returnToApplyUiPending = false;
            this.init();
            return true;
        }
        if (shopOverlayOpen()) { closeShopOverlay(); return true; }
        requestClose();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) return true;
        mouseX = toEditorMouse(mouseX);
        mouseY = toEditorMouse(mouseY);
        if (!closeConfirmOpen && completeWheel(mouseX, mouseY, delta)) return true;
        if (descriptionStyleOpen()) return true;
        if (barterOpen) return true;
        if (!shopOverlayOpen() && !closeConfirmOpen) for (EditorMultilineField box : multilineBoxes.values()) if (children().contains(box) && box.wheel(mouseX, mouseY, delta)) return true;
        if (shopPreviewOpen && shopOverlayRectContains(mouseX, mouseY)) {
            // A negative delta scrolls down one step, and a positive one scrolls up.
            nudgeShopPreview(delta < 0.0 ? 1 : -1);
            return true;
        }
        if (shopOverlayOpen() && shopOverlayRectContains(mouseX, mouseY)) {
            // The search text is read back from its box before the rebuild. Otherwise the rebuild
            // would recreate the box from the stale field and lose typed text.
            if (shopLoadOpen) shopLoadSearch = rawFieldOr("shopLoadSearch", shopLoadSearch).trim();
            int visible = activeOverlayVisibleRows();
            // The scroll is clamped to 0..(size - visible rows). For example, 12 entries with 8
            // visible allow offsets 0 to 4. Fewer entries than rows gives 0.
            int maxScroll = Math.max(0, activeOverlayListSize() - visible);
            int next = clamp(activeOverlayScroll() + (delta < 0.0 ? 1 : -1), 0, maxScroll);
            setActiveOverlayScroll(next);
            // The currency item picker is not rebuilt on scroll. The other overlays are rebuilt to
            // reposition their rows.
            if (!currencyItemPickerOpen) this.init();
            return true;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen && itemDetailsViewportContains(mouseX, mouseY)) {
            // Details scroll 24 px per notch. Fields are synced before the rebuild so typed values
            // survive the recreated boxes.
            int next = clamp(itemDetailsScroll + (delta < 0.0 ? 24 : -24), 0, itemDetailsMaxScroll());
            if (next != itemDetailsScroll) {
                syncFields();
                itemDetailsScroll = next;
                this.init();
            }
            // When the details panel cannot scroll, the wheel is reported as unhandled.
            return itemDetailsMaxScroll() > 0;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen && inside(mouseX, mouseY, shopItemListX(), shopItemListY(), shopItemListWidth(), shopItemListHeight())) {
            int visible = visibleShopItemRows();
            int maxScroll = Math.max(0, activeItems().size() - visible);
            int next = clamp(itemListScroll + (delta < 0.0 ? 1 : -1), 0, maxScroll);
            if (next != itemListScroll) {
                itemListScroll = next;
                // A pending row drag is cancelled because the rows under it have shifted.
                resetShopItemDrag();
                return true;
            }
        }
        return false;
    }

}
