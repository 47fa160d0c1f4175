package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private final GuiImageAssetLoader styleImages = new GuiImageAssetLoader("npc_shop_style");

    /**
     * These maps are static, so they outlive a single screen and are shared across shops until
     * clearClientCaches runs.
     */
    private static final Map<String, ShopSessionState> SHOP_SESSION_STATES = new HashMap<>();
    private static final Map<String, String> SHOP_TEXT_CACHE = new HashMap<>();
    private static final Map<String, ResourceLocation> SHOP_IMAGE_TEXTURE_CACHE = new HashMap<>();
    private static final Set<String> INVALID_SHOP_IMAGE_TEXTURES = new LinkedHashSet<>();

    private final int entityId;
    private final String shopTarget;
    private final boolean editorPreview;
    private final Screen previewReturnScreen;
    private final RuntimeShopGui runtimeGui;

    private JsonArray runtimeItems = new JsonArray();
    private JsonArray runtimeSellItems = new JsonArray();
    private boolean runtimeBuyEnabled;
    private boolean runtimeSellEnabled;
    private final ShopDescriptionViewport descriptionViewport = new ShopDescriptionViewport();
    private final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    private final ShopDescriptionViewport rowLabelViewport = new ShopDescriptionViewport();

    /**
     * Insertion order is kept and each item index appears at most once.
     */
    private final Set<Integer> buyBasket = new LinkedHashSet<>();

    private final List<InventorySlotHit> inventorySlotHits = new ArrayList<>();
    private final List<BasketSlotHit> sellBasketHits = new ArrayList<>();

    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final ShopPerformanceRecorder performanceRecorder = new ShopPerformanceRecorder();

    private boolean screenCacheReady;

    private String mode;

    private int pageIndex;

    private int selectedItemIndex;

    private int selectedSellSlot;

    /**
     * -1 means no inventory drag is in progress.
     */
    private int inventoryDragSourceSlot = -1;

    /**
     * -1 means no basket drag is in progress.
     */
    private int basketDragSourceSlot = -1;

    private boolean itemScrollbarDragging;

    private boolean transactionViewerScrollbarDragging;

    private boolean sellQuantityFlyoutOpen;
    private int sellQuantityValue = 1;

    private EditBox quantityBox;

    private EditBox pageBox;

    private EditBox searchBox;

    private String searchQuery = "";

    private boolean playerInventoryRenderEnabled = true;

    @Environment(EnvType.CLIENT)
    private record SellOfferRow(int sellItemIndex, JsonObject data, ItemStack displayStack, int sourceSlot, int ownedCount, int unit, int price, String name) {
        /**
         * A row can be sold only if a source slot was found, at least one unit is owned and the
         * display stack is not empty.
         */
        boolean available() {
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }


    @Environment(EnvType.CLIENT)
    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return NpcShopRuntimeScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record BasketSlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return NpcShopRuntimeScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimePagerParts(int leftX, int y, int buttonW, int h, int fieldX, int fieldW, int rightX) {
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(int x, int y, int width, int height, String label, boolean flyout, boolean active, boolean disabled, String styleRole) {
    }

    /**
     * Rebuilds every control from the current state. The catalog is refreshed and the mode
     * normalized before anything is placed. The sell branch returns early and never reaches the
     * buy layout.
     */
    private void rebuildShopButtons() {
        ensureRuntimeCatalogCurrent();
        clearRuntimeButtons();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = panelLeft();
        int top = panelTop();
        normalizeRuntimeMode();
        if (editorPreview) {
            addButton(Math.max(12, width - 74), 4, 62, shopText("back", "Back"), button -> returnToPreviewSource());
        }
        addTabButtons(left, top);
        addPlayerInventoryToggleButton(left, top, panelWidth);

        if ("sell".equals(mode)) {
            normalizeSellBasket();
            boolean sellCurrencyValid = resolvedShopCurrency().valid();
            List<SellOfferRow> sellRows = sellOfferRows();
            normalizeSelectedSellOffer(sellRows);
            normalizeSellViewport(sellRows);

            if (searchBarEnabled()) {
                RuntimeRect searchRect = searchBarRect(left, top, panelWidth, panelHeight);
                searchBox = addSearchBox(searchRect.x, searchRect.y, searchRect.w, searchRect.h, searchQuery, 64);
            }

            // Without a runtime GUI, the buttons use fixed offsets from the panel's bottom-right
            // corner.
            if (runtimeGui == null) {
                if (sellCurrencyValid) {
                    addButton(left + panelWidth - 226, top + panelHeight() - 30, 108, shopText("sell_selected", "Selected Sell"), button -> sellBasketContents());
                } else {
                    addDisabledButton(left + panelWidth - 226, top + panelHeight() - 30, 108, 20, shopText("sell_selected", "Selected Sell"));
                }
                addButton(left + panelWidth - 126, top + panelHeight() - 74, 108, shopText("clear_selected", "Clear Selected"), button -> {
                    clearSellBasket();
                    // The rebuild refreshes the row controls after the basket is emptied.
                    rebuildShopButtons();
                });
                addButton(left + panelWidth - 104, top + panelHeight() - 30, 86, shopText("close", "Close"), button -> onClose());
            } else {
                RuntimeRect sellRect = sellButtonRect(left, top, panelWidth, panelHeight);
                if (sellRect != null) {
                    if (sellCurrencyValid) {
                        // Buttons are never shorter than 20, whatever height the GUI rect gives.
                        addButton(sellRect.x, sellRect.y, sellRect.w, Math.max(20, sellRect.h), componentText("sell_button", "sell_selected", "Selected Sell"), button -> sellBasketContents(), false, "sell_button");
                    } else {
                        addDisabledButton(sellRect.x, sellRect.y, sellRect.w, Math.max(20, sellRect.h), componentText("sell_button", "sell_selected", "Selected Sell"), "sell_button");
                    }
                }
                RuntimeRect closeRect = closeButtonRect(left, top, panelWidth, panelHeight);
                if (closeRect != null) {
                    addButton(closeRect.x, closeRect.y, closeRect.w, Math.max(20, closeRect.h), componentText("close_button", "close", "Close"), button -> onClose(), false, "close_button");
                }
            }

            // While the flyout is open, its controls replace the per-row quantity box. Controls
            // start at flyX+18, so the All button spans flyX+274 to flyX+316.
            if (sellQuantityFlyoutOpen) {
                int flyX = sellQuantityFlyoutX();
                int flyY = sellQuantityFlyoutY();
                int controlY = flyY + 70;
                int controlX = flyX + 18;
                addSellQuantityDeltaButton(controlX, controlY, 34, "-64", -64);
                addSellQuantityDeltaButton(controlX + 38, controlY, 26, "-", -1);
                quantityBox = addBox(controlX + 70, controlY, 72, String.valueOf(sellQuantityValue), 6);
                addSellQuantityDeltaButton(controlX + 148, controlY, 26, "+", 1);
                addSellQuantityDeltaButton(controlX + 178, controlY, 34, "+10", 10);
                addSellQuantityDeltaButton(controlX + 216, controlY, 34, "+64", 64);
                addButton(controlX + 256, controlY, 42, shopText("all", "All"), button -> setSellQuantityToAll());
                addButton(flyX + 78, flyY + 118, 86, shopText("apply", "Apply"), button -> applySellQuantityFlyout());
                addButton(flyX + 176, flyY + 118, 86, shopText("cancel", "Cancel"), button -> closeSellQuantityFlyout(true));
            } else {
                addSellRowQuantityBox(sellRows);
            }

            if (pageMode()) {
                RuntimeRect pageRect = pageSelectorRect(left, top, panelWidth, panelHeight);
                RuntimePagerParts parts = pageSelectorParts(pageRect);
                addButton(parts.leftX(), parts.y(), parts.buttonW(), parts.h(), "<", button -> changePage(-1), false, "page_selector");
                // The page field shows a 1-based number, so pageIndex 0 displays as 1.
                pageBox = addCenteredBox(parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), String.valueOf(pageIndex + 1), 6, "page_selector");
                addButton(parts.rightX(), parts.y(), parts.buttonW(), parts.h(), ">", button -> changePage(1), false, "page_selector");
            }
            // List.sort is stable, so buttons on the same component layer keep the order in which
            // they were added.
            styledButtons.sort(Comparator.comparingInt(button -> componentLayer(button.styleRole)));
            return;
        }

        JsonArray items = runtimeItems;
        List<Integer> itemIndices = filteredBuyItemIndices(items);
        normalizeBuyViewport(itemIndices);
        normalizeBuyBasket();
        if (searchBarEnabled()) {
            RuntimeRect searchRect = searchBarRect(left, top, panelWidth, panelHeight);
            searchBox = addSearchBox(searchRect.x, searchRect.y, searchRect.w, searchRect.h, searchQuery, 64);
        }

        int rowW = buyRowWidth(itemIndices.size());
        int firstVisible = firstVisibleItemIndex(itemIndices.size());
        // The row count is capped by what remains after the first visible index. For example, 7
        // matches, first visible 5 and visibleRows 4 give 2 rows.
        int visible = Math.min(visibleRows(), Math.max(0, itemIndices.size() - firstVisible));
        for (int i = 0; i < visible; i++) {
            int itemIndex = itemIndices.get(firstVisible + i);
            boolean active = itemIndex == selectedItemIndex;
            boolean staged = buyBasket.contains(itemIndex);
            int rowY = listY() + i * rowStride();
            int index = itemIndex;
            addCheckboxButton(buyCheckboxX(left), rowY + 8, button -> toggleBuyItem(index));
            if (active || staged) {
                ShopRowLayout layout = shopRowLayout(buyRowX(), rowY, rowW, false);
                RuntimeRect fieldRect = rowQuantityFieldRect(layout);
                if (active) {
                    quantityBox = addQuantityBox(fieldRect.x, fieldRect.y, fieldRect.w, fieldRect.h, String.valueOf(selectedQuantity()), 8, "item_slots_quantity_field");
                }
            }
        }

        if (quantitySelectorVisibleFromGui()) {
            RuntimeRect quantityRect = quantitySelectorRect(left, top, panelWidth, panelHeight);
            RuntimePagerParts parts = quantitySelectorParts(quantityRect);
            addButton(parts.leftX(), parts.y(), parts.buttonW(), parts.h(), "-", button -> changeQuantity(-1), false, "quantity_selector");
            EditBox globalQuantityBox = addQuantityBox(parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), String.valueOf(selectedQuantity()), 8, "quantity_selector");
            // A quantity box from the active row takes priority. The selector's box only becomes
            // the focused quantity box when no active row is visible.
            if (quantityBox == null) {
                quantityBox = globalQuantityBox;
            }
            addButton(parts.rightX(), parts.y(), parts.buttonW(), parts.h(), "+", button -> changeQuantity(1), false, "quantity_selector");
        }

        // The buy button depends on the whole catalog, not on the filtered list, so it stays even
        // when a search matches nothing.
        if (items.size() > 0) {
            RuntimeRect buyRect = buyButtonRect(left, top, panelWidth, panelHeight);
            if (buyRect != null) {
                addButton(buyRect.x, buyRect.y, buyRect.w, Math.max(20, buyRect.h), componentText("buy_button", "buy_selected", "Selected Buy"), button -> buyPrimaryAction(), false, "buy_button");
            } else if (runtimeGui == null) {
                addButton(left + panelWidth - 226, top + panelHeight() - 30, 108, shopText("buy_selected", "Selected Buy"), button -> buySelectedItems());
            }
        }
        if (pageMode()) {
            RuntimeRect pageRect = pageSelectorRect(left, top, panelWidth, panelHeight);
            RuntimePagerParts parts = pageSelectorParts(pageRect);
            addButton(parts.leftX(), parts.y(), parts.buttonW(), parts.h(), "<", button -> changePage(-1), false, "page_selector");
            pageBox = addCenteredBox(parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), String.valueOf(pageIndex + 1), 6, "page_selector");
            addButton(parts.rightX(), parts.y(), parts.buttonW(), parts.h(), ">", button -> changePage(1), false, "page_selector");
        }
        RuntimeRect closeRect = closeButtonRect(left, top, panelWidth, panelHeight);
        if (closeRect != null) {
            addButton(closeRect.x, closeRect.y, closeRect.w, Math.max(20, closeRect.h), componentText("close_button", "close", "Close"), button -> onClose(), false, "close_button");
        } else if (runtimeGui == null) {
            addButton(left + panelWidth - 104, top + panelHeight() - 30, 86, shopText("close", "Close"), button -> onClose());
        }
        styledButtons.sort(Comparator.comparingInt(button -> componentLayer(button.styleRole)));
    }

    private void addTabButtons(int left, int top) {
        int tabY = toolbarRowY(top);
        int fallbackX = left;
        if (runtimeBuyEnabled) {
            RuntimeRect custom = runtimeGui == null
                    ? null
                    : runtimeGui.controlRect(mode, "buy_tab_button", width, height, left, top, panelWidth(), panelHeight());
            // Without a custom rect, tabs sit side by side on the toolbar row, 64x20 each.
            RuntimeRect rect = custom == null ? new RuntimeRect(fallbackX, tabY, 64, 20) : cleanRect(custom, 32, 18);
            addButton(rect.x, rect.y, rect.w, rect.h, componentText("buy_tab_button", "buy", "Buy"), button -> {
                mode = "buy";
                closeSellQuantityFlyout(false);
                // The session state is saved before the rebuild so the new mode survives
                // reopening.
                saveSessionState();
                rebuildShopButtons();
            }, "buy".equals(mode), "buy_tab_button");
            fallbackX += 66;
        }
        if (runtimeSellEnabled) {
            RuntimeRect custom = runtimeGui == null
                    ? null
                    : runtimeGui.controlRect(mode, "sell_tab_button", width, height, left, top, panelWidth(), panelHeight());
            RuntimeRect rect = custom == null ? new RuntimeRect(fallbackX, tabY, 64, 20) : cleanRect(custom, 32, 18);
            addButton(rect.x, rect.y, rect.w, rect.h, componentText("sell_tab_button", "sell", "Sell"), button -> {
                mode = "sell";
                closeSellQuantityFlyout(false);
                saveSessionState();
                rebuildShopButtons();
            }, "sell".equals(mode), "sell_tab_button");
        }
    }

    private void addPlayerInventoryToggleButton(int left, int top, int panelWidth) {
        RuntimeRect rect = inventoryToggleRect(left, top, panelWidth);
        if (rect == null) {
            return;
        }
        addButton(rect.x, rect.y, rect.w, playerInventoryRenderEnabled ? shopText("inventory_on", "Inv ON") : shopText("inventory_off", "Inv OFF"), button -> {
            playerInventoryRenderEnabled = !playerInventoryRenderEnabled;
            savePlayerInventoryRenderEnabled(playerInventoryRenderEnabled);
            rebuildShopButtons();
        }, playerInventoryRenderEnabled, "player_inventory_toggle");
    }

    /**
     * Returns null when the runtime GUI hides the player inventory for this mode. Worked example:
     * width 400, left 100 and both tabs give screenRight 396, tabsRight 230 and mainStart 236.
     * With 160 free and panelWidth 250, the toggle ends at 342 and starts at 266.
     */
    private RuntimeRect inventoryToggleRect(int left, int top, int panelWidth) {
        int margin = 4;
        int gap = 6;
        int inventoryWidth = 76;
        boolean showInventory = runtimeGui == null || runtimeGui.hasPlayerInventory(mode);
        if (!showInventory) {
            return null;
        }
        int rowY = toolbarRowY(top);
        int screenRight = Math.max(margin, width - margin);
        int tabsRight = toolbarTabsRight(left);
        int mainStart = clamp(tabsRight + 6, margin, screenRight);
        if (screenRight - mainStart >= inventoryWidth) {
            int preferredRight = left + panelWidth - 8;
            int right = clamp(preferredRight, mainStart + inventoryWidth, screenRight);
            return new RuntimeRect(right - inventoryWidth, rowY, inventoryWidth, 20);
        }
        // Not enough room beside the tabs: move the toggle to a second toolbar row.
        int secondaryY = secondaryToolbarRowY(rowY);
        // Width on the second row is at least 24 and never more than 76.
        int availableWidth = Math.max(24, screenRight - margin);
        int actualWidth = Math.min(inventoryWidth, availableWidth);
        int preferredStart = left + panelWidth - 8 - actualWidth;
        int x = clamp(preferredStart, margin, Math.max(margin, screenRight - actualWidth));
        return new RuntimeRect(x, secondaryY, actualWidth, 20);
    }

    /**
     * The toolbar sits 20 above the panel top, clamped to 4..height-24. A panel top of 10 puts it
     * at 4.
     */
    private int toolbarRowY(int top) {
        return clamp(top - 20, 4, Math.max(4, height - 24));
    }

    /**
     * The row above is preferred. When it would end up higher than y=4, the row goes below,
     * clamped to the screen height.
     */
    private int secondaryToolbarRowY(int primaryY) {
        int gap = 26;
        int above = primaryY - gap;
        if (above >= 4) {
            return above;
        }
        return clamp(primaryY + gap, 4, Math.max(4, height - 24));
    }

    /**
     * This must match the fallback tab layout in addTabButtons: 64 wide with a 66 stride. With no
     * tabs enabled it returns left.
     */
    private int toolbarTabsRight(int left) {
        int x = left;
        int right = left;
        if (runtimeBuyEnabled) {
            right = x + 64;
            x += 66;
        }
        if (runtimeSellEnabled) {
            right = x + 64;
        }
        return right;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(guiGraphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Images are released and performance is recorded with the final catalog sizes before the
     * screen cache is disposed and the superclass runs.
     */
    @Override
    public void removed() {
        styleImages.clear();
        performanceRecorder.finish(runtimeItems.size(), runtimeSellItems.size(), runtimeGui != null, npcRenderVisibleFromGui());
        disposeScreenCache();
        super.removed();
    }

    /**
     * An editor preview goes back to its source screen and never notifies the server. Focused
     * quantity fields are committed before the session state is cleared.
     */
    @Override
    public void onClose() {
        if (editorPreview) {
            returnToPreviewSource();
            return;
        }
        commitFocusedQuantityFields();
        clearStoredSessionState();
        releaseVanillaHud();
        DochiGameEditorNetwork.closeShopRuntime(entityId, shopTarget);
        super.onClose();
    }

    private void returnToPreviewSource() {
        commitFocusedQuantityFields();
        clearStoredSessionState();
        releaseVanillaHud();
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to a normal close when there is no client instance or no screen to return to.
        if (minecraft != null && previewReturnScreen != null) {
            minecraft.setScreen(previewReturnScreen);
        } else {
            super.onClose();
        }
    }

    void releaseVanillaHud() {
        restoreVanillaHud();
    }

    /**
     * Clears every static cache shared by all shop screens, including saved per-shop session
     * state.
     */
    static void clearClientCaches() {
        SHOP_SESSION_STATES.clear();
        SHOP_TEXT_CACHE.clear();
        SHOP_IMAGE_TEXTURE_CACHE.clear();
        INVALID_SHOP_IMAGE_TEXTURES.clear();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return handleMouseReleased(mouseX, mouseY, button);
    }

    /**
     * Release handling runs in priority order: label and viewport drags first, then the two
     * scrollbars, then slot drags. Viewport releases clear screenCacheReady so the cached screen
     * is rebuilt. While the sell quantity flyout is open, every other release is swallowed, so
     * nothing underneath reacts.
     */
    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        if (runtimeLabels.released(button)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && rowLabelViewport.release()) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && descriptionViewport.release()) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && transactionViewerScrollbarDragging) {
            transactionViewerScrollbarDragging = false;
            return true;
        }
        if (button == 0 && itemScrollbarDragging) {
            itemScrollbarDragging = false;
            return true;
        }
        if (sellQuantityFlyoutOpen) {
            return true;
        }
        if (button == 0 && basketDragSourceSlot >= 0) {
            int from = basketDragSourceSlot;
            // The drag source is reset before the target is looked for. A drop outside every
            // basket slot still returns true, so the release is consumed.
            basketDragSourceSlot = -1;
            for (BasketSlotHit slot : sellBasketHits) {
                if (slot.contains(mouseX, mouseY)) {
                    moveBasketSlot(from, slot.index);
                    return true;
                }
            }
            return true;
        }
        if (button == 0 && inventoryDragSourceSlot >= 0) {
            int from = inventoryDragSourceSlot;
            // The carried stack is read before the drag source is reset and before any move
            // request is sent, so the pending move records what the slot held when the drag began.
            ItemStack carried = inventoryStackAt(from);
            inventoryDragSourceSlot = -1;
            // In sell mode, an inventory stack dropped on a basket row only selects that row. No
            // move request is sent.
            if ("sell".equals(mode)) {
                for (BasketSlotHit row : sellBasketHits) {
                    if (row.contains(mouseX, mouseY)) {
                        selectedSellSlot = row.index;
                        rebuildShopButtons();
                        return true;
                    }
                }
            }
            for (InventorySlotHit slot : inventorySlotHits) {
                if (slot.contains(mouseX, mouseY)) {
                    // Dropping on a different slot records a pending move, empties the sell basket
                    // and asks the server to move the stack. Dropping back on the source slot
                    // cancels the pending move instead.
                    if (slot.index != from) {
                        beginPendingInventoryMove(from, slot.index, carried, inventoryStackAt(slot.index));
                        clearSellBasket();
                        DochiGameEditorNetwork.moveInventorySlot(from, slot.index);
                    } else {
                        clearPendingInventoryMove();
                    }
                    return true;
                }
            }
            // A drop that lands on no inventory slot cancels any pending move.
            clearPendingInventoryMove();
            return true;
        }
        return false;
    }

}
