package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.item.ItemStack;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import com.mojang.blaze3d.pipeline.TextureTarget;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private final boolean editorPreview;
    private final RuntimeShopGui runtimeGui;
    private JsonArray runtimeItems = new JsonArray();
    private JsonArray runtimeSellItems = new JsonArray();
    private boolean runtimeBuyEnabled;
    private boolean runtimeSellEnabled;
    private final ShopDescriptionViewport descriptionViewport = new ShopDescriptionViewport();
    private final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    private final ShopDescriptionViewport rowLabelViewport = new ShopDescriptionViewport();
    private boolean rowLabelScrollable;
    /**
     * Insertion order is kept, and an item index can appear only once.
     */
    private final Set<Integer> buyBasket = new LinkedHashSet<>();
    private final List<InventorySlotHit> inventorySlotHits = new ArrayList<>();
    private final List<SellOfferHit> sellableSlotHits = new ArrayList<>();
    private final List<BasketSlotHit> sellBasketHits = new ArrayList<>();
    private final List<BasketSlotHit> sellBasketRemoveHits = new ArrayList<>();
    private final List<SellRowActionHit> sellRowActionHits = new ArrayList<>();
    private final List<BuyRowActionHit> buyRowActionHits = new ArrayList<>();
    private final List<CenteredFieldOverlay> centeredFieldOverlays = new ArrayList<>();
    private final ShopPerformanceRecorder performanceRecorder = new ShopPerformanceRecorder();
    private TextureTarget screenCacheTarget;
    /**
     * The -1 sizes never match a real target, so the first frame always creates one.
     */
    private int screenCacheWidth = -1;
    private int screenCacheHeight = -1;
    private long screenCacheBuiltNanos = Long.MIN_VALUE;
    private boolean screenCacheReady;
    /**
     * One entry per basket slot, so basket indices must stay within 0..35. A null entry means an
     * empty slot.
     */
    private final SellBasketEntry[] sellBasket = new SellBasketEntry[36];
    private String mode;
    private int scrollOffset;
    private int sellScrollOffset;
    private int selectedItemIndex;
    /**
     * The value -1 means no sell offer is selected.
     */
    private int selectedSellItemIndex = -1;
    private int selectedSellSlot;
    private int selectedBasketSlot;
    /**
     * The value -1 means no drag source.
     */
    private int inventoryDragSourceSlot = -1;
    private int basketDragSourceSlot = -1;
    private boolean itemScrollbarDragging = false;
    private boolean transactionViewerScrollbarDragging = false;
    private boolean sellQuantityFlyoutOpen;
    private EditBox sellRowQuantityBox;
    private EditBox pageBox;
    private EditBox searchBox;

    @Environment(EnvType.CLIENT)
    private record SellOfferRow(int sellItemIndex, JsonObject data, ItemStack displayStack,
                                int sourceSlot, int ownedCount, int unit, int price, String name) {
        /**
         * A row is available only with a source slot, a usable display stack and enough owned
         * items for one unit. For example, owning 3 with a unit of 4 is not enough.
         */
        boolean available() {
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record BasketSlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellOfferHit(int x, int y, int width, int height, int sellItemIndex, int sourceSlot) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellRowActionHit(int x, int y, int width, int height, int sellItemIndex, int sourceSlot,
                                    String action, int amount, boolean disabled) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record BuyRowActionHit(int x, int y, int width, int height, int itemIndex, String action, int delta,
                                   boolean disabled) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record CenteredFieldOverlay(EditBox box, int x, int y, int width, int height,
                                        String styleRole) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // While the quantity flyout is open it behaves as modal: every click is consumed,
        // including clicks outside it, so nothing behind the flyout reacts.
        if (sellQuantityFlyoutOpen) {
            // Label hits count only inside the flyout bounds, which keeps labels behind the flyout
            // from scrolling.
            if (runtimeLabels.clicked(mouseX, mouseY, button)
                    && inside(mouseX, mouseY, sellQuantityFlyoutX(), sellQuantityFlyoutY(),
                    sellQuantityFlyoutWidth(), sellQuantityFlyoutHeight())) {
                // Clearing this flag makes the next frame rebuild the cached image at once instead
                // of waiting out the refresh interval.
                screenCacheReady = false;
                return true;
            }
            if (inside(mouseX, mouseY, sellQuantityFlyoutX(), sellQuantityFlyoutY(),
                    sellQuantityFlyoutWidth(), sellQuantityFlyoutHeight())) {
                for (GuiEventListener listener : children()) {
                    if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                        invokeFocus(listener);
                        return true;
                    }
                }
            }
            return true;
        }
        if (runtimeLabels.clicked(mouseX, mouseY, button)) {
            screenCacheReady = false;
            return true;
        }
        // Centered field overlays are tested before the child widgets so that a click on an
        // overlay focuses its text field.
        if (button == 0 && focusCenteredFieldAt(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && rowLabelScrollable && rowLabelViewport.click(mouseX, mouseY)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && itemDescriptionEnabled() && descriptionViewport.click(mouseX, mouseY)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && handleTransactionViewerMouseClicked(mouseX, mouseY)) {
            return true;
        }
        // The first child that accepts the click takes focus, and row, basket and inventory hits
        // are then skipped.
        for (GuiEventListener listener : children()) {
            if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (!"sell".equals(mode) && button == 0) {
            for (BuyRowActionHit action : buyRowActionHits) {
                if (action.contains(mouseX, mouseY)) {
                    handleBuyRowAction(action);
                    return true;
                }
            }
        }
        if ("sell".equals(mode)) {
            // In sell mode a right click only returns a basket slot; a right click anywhere else
            // is reported as unhandled.
            if (button == 1) {
                for (BasketSlotHit slot : sellBasketHits) {
                    if (slot.contains(mouseX, mouseY)) {
                        returnBasketSlot(slot.index);
                        return true;
                    }
                }
                return false;
            }
            if (button != 0) {
                return false;
            }
            // The scrollbar is tested before the row hits, so a press on the bar starts dragging
            // even where it overlaps a row.
            if (shopItemScrollbarContains(mouseX, mouseY)) {
                itemScrollbarDragging = true;
                updateShopItemScrollFromMouse(mouseY);
                return true;
            }
            for (SellRowActionHit action : sellRowActionHits) {
                if (action.contains(mouseX, mouseY)) {
                    handleSellRowAction(action);
                    return true;
                }
            }
            for (SellOfferHit row : sellableSlotHits) {
                if (row.contains(mouseX, mouseY)) {
                    selectedSellItemIndex = row.sellItemIndex();
                    selectedSellSlot = row.sourceSlot();
                    rebuildShopButtons();
                    return true;
                }
            }
            // Remove hits are tested before basket slot hits, so a click that lands on both
            // returns the slot instead of opening the flyout.
            for (BasketSlotHit remove : sellBasketRemoveHits) {
                if (remove.contains(mouseX, mouseY)) {
                    returnBasketSlot(remove.index);
                    return true;
                }
            }
            for (BasketSlotHit slot : sellBasketHits) {
                if (slot.contains(mouseX, mouseY)) {
                    selectedBasketSlot = slot.index;
                    // Only a filled basket slot opens the flyout; an empty one is just selected.
                    if (sellBasket[slot.index] != null) {
                        openSellQuantityFlyoutForBasket(slot.index);
                    } else {
                        rebuildShopButtons();
                    }
                    return true;
                }
            }
            // Empty inventory stacks are skipped here and fall through to the drag handling below.
            for (InventorySlotHit slot : inventorySlotHits) {
                if (slot.contains(mouseX, mouseY) && !inventoryStackAt(slot.index).isEmpty()) {
                    SellOfferRow offer = firstSellOfferForSource(sellOfferRows(), slot.index);
                    if (offer == null) {
                        selectedSellSlot = slot.index;
                        rebuildShopButtons();
                    } else {
                        selectedSellItemIndex = offer.sellItemIndex();
                        selectedSellSlot = offer.sourceSlot();
                        // A click on an owned item stages one unit of its first matching offer and
                        // scrolls that offer into view. A slot with no offer is only selected.
                        changeStagedCountForOfferSource(offer.sellItemIndex(), offer.sourceSlot(), offer.unit());
                        ensureSellOfferVisible(offer.sellItemIndex(), offer.sourceSlot());
                    }
                    return true;
                }
            }
        }
        // Sell-mode left clicks that hit nothing above also reach this point, but the scrollbar
        // and basket checks below run only in buy mode.
        if (button == 0) {
            if (!"sell".equals(mode) && shopItemScrollbarContains(mouseX, mouseY)) {
                itemScrollbarDragging = true;
                updateShopItemScrollFromMouse(mouseY);
                return true;
            }
            if (!"sell".equals(mode)) {
                for (BasketSlotHit slot : sellBasketHits) {
                    if (slot.contains(mouseX, mouseY)) {
                        selectedBasketSlot = slot.index;
                        // A drag from the basket may start only from a filled slot; selecting an
                        // empty slot leaves the drag source unchanged.
                        if (sellBasket[slot.index] != null) {
                            basketDragSourceSlot = slot.index;
                        }
                        rebuildShopButtons();
                        return true;
                    }
                }
            }
            for (InventorySlotHit slot : inventorySlotHits) {
                if (slot.contains(mouseX, mouseY)) {
                    inventoryDragSourceSlot = slot.index;
                    return true;
                }
            }
        } else if (button == 1 && "sell".equals(mode)) {
            for (BasketSlotHit slot : sellBasketHits) {
                if (slot.contains(mouseX, mouseY)) {
                    returnBasketSlot(slot.index);
                    return true;
                }
            }
        }
        // In buy mode both buttons select the row and save session state. A right click also
        // toggles the row in the buy basket.
        if (!"sell".equals(mode) && (button == 0 || button == 1)) {
            int row = rowIndexAt(mouseX, mouseY);
            if (row >= 0) {
                selectedItemIndex = row;
                saveSessionState();
                if (button == 1) {
                    toggleSelectedBuyItem();
                } else {
                    rebuildShopButtons();
                }
                return true;
            }
        }
        return false;
    }

    // Topmost overlay wins; the click is forwarded clamped into the field's text area.
    private boolean focusCenteredFieldAt(double mouseX, double mouseY) {
        // The list is walked from the end so that the overlay added last wins where overlays
        // overlap.
        for (int i = centeredFieldOverlays.size() - 1; i >= 0; i--) {
            CenteredFieldOverlay overlay = centeredFieldOverlays.get(i);
            if (overlay == null || overlay.box() == null
                    || !inside(mouseX, mouseY, overlay.x(), overlay.y(), overlay.width(), overlay.height())) {
                continue;
            }
            // The box receives a left click clamped to its inner area. For example, x=100 and
            // width=60 clamp the x coordinate to 104..155, and height 20 gives a y of y+7.
            invokeMouseClicked(overlay.box(),
                    Math.max(overlay.x() + 4, Math.min(overlay.x() + overlay.width() - 5, mouseX)),
                    overlay.y() + Math.max(0, (overlay.height() - 10) / 2) + 2,
                    0);
            invokeFocus(overlay.box());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag handlers run in the same priority order as clicks: labels, row label, description,
        // transaction viewer, then item scrollbar.
        if (runtimeLabels.dragged(mouseX, mouseY, button)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && rowLabelViewport.drag(mouseY)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && descriptionViewport.drag(mouseY)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && transactionViewerScrollbarDragging) {
            updateTransactionViewerScrollFromMouse(mouseY);
            return true;
        }
        if (button == 0 && itemScrollbarDragging) {
            updateShopItemScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchBoxFocused()) {
            // Keys 257 and 335 are Enter and keypad Enter. The search box swallows Enter without
            // committing anything.
            if (keyCode == 257 || keyCode == 335) {
                return true;
            }
            boolean handled = searchBox.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                applySearchBoxChange();
                return true;
            }
        }
        if (pageBoxFocused()) {
            if (keyCode == 257 || keyCode == 335) {
                commitPageBox();
                return true;
            }
            // Keys the page box does not handle fall through to the checks below.
            boolean handled = pageBox.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                return true;
            }
        }
        if (sellRowQuantityBoxFocused()) {
            if (keyCode == 257 || keyCode == 335) {
                commitSellRowQuantityBox(true);
                return true;
            }
            boolean handled = sellRowQuantityBox.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                syncSellRowQuantityBoxDuringEdit(false);
            }
            // Once the sell-row box has focus, no later handler sees the key, even when the box
            // declines it.
            return handled;
        }
        if (quantityBoxFocused()) {
            if (keyCode == 257 || keyCode == 335) {
                // Enter means different things here: it applies the flyout, sells the basket in
                // sell mode, or buys in buy mode.
                if (sellQuantityFlyoutOpen) {
                    applySellQuantityFlyout();
                } else if ("sell".equals(mode)) {
                    // The editor preview and a disabled sell side never send a sale.
                    if (!editorPreview && runtimeSellEnabled) {
                        sellBasketContents();
                    }
                } else {
                    // The box is committed before buying, so the purchase uses the edited value.
                    commitQuantityBox();
                    if (editorPreview) {
                        rebuildShopButtons();
                    } else if (runtimeBuyEnabled && buyBasket.isEmpty()) {
                        saveSessionState();
                        buyShopItem(selectedItemIndex, quantityFromBox(true));
                    } else if (runtimeBuyEnabled) {
                        buySelectedItems();
                    }
                }
                return true;
            }
            EditBox activeBox = activeQuantityBox();
            boolean handled = activeBox != null && activeBox.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                if (sellQuantityFlyoutOpen) {
                    syncSellQuantityFlyoutDuringEdit();
                } else {
                    syncQuantityBoxDuringEdit();
                }
            }
            return handled;
        }
        // Escape (256) closes an open flyout first and closes the screen only when no flyout is
        // open. It also cancels any item scrollbar drag.
        if (keyCode == 256) {
            itemScrollbarDragging = false;
            if (sellQuantityFlyoutOpen) {
                closeSellQuantityFlyout(true);
                return true;
            }
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBoxFocused()) {
            boolean handled = searchBox.charTyped(codePoint, modifiers);
            if (handled) {
                applySearchBoxChange();
            }
            return handled;
        }
        // Every box except search accepts digits only. Other characters are refused before any box
        // sees them.
        if (!Character.isDigit(codePoint)) {
            return false;
        }
        if (pageBoxFocused()) {
            return pageBox.charTyped(codePoint, modifiers);
        }
        if (sellRowQuantityBoxFocused()) {
            boolean handled = sellRowQuantityBox.charTyped(codePoint, modifiers);
            if (handled) {
                syncSellRowQuantityBoxDuringEdit(false);
            }
            return handled;
        }
        if (!quantityBoxFocused()) {
            return false;
        }
        EditBox activeBox = activeQuantityBox();
        boolean handled = activeBox != null && activeBox.charTyped(codePoint, modifiers);
        if (handled) {
            if (sellQuantityFlyoutOpen) {
                syncSellQuantityFlyoutDuringEdit();
            } else {
                syncQuantityBoxDuringEdit();
            }
        }
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        // The flyout consumes every wheel event. Only labels inside its bounds may scroll.
        if (sellQuantityFlyoutOpen) {
            if (inside(mouseX, mouseY, sellQuantityFlyoutX(), sellQuantityFlyoutY(),
                    sellQuantityFlyoutWidth(), sellQuantityFlyoutHeight())
                    && runtimeLabels.wheelOverflow(mouseX, mouseY, delta)) {
                screenCacheReady = false;
            }
            return true;
        }
        if (runtimeLabels.wheelOverflow(mouseX, mouseY, delta)) {
            screenCacheReady = false;
            return true;
        }
        if (rowLabelScrollable && rowLabelViewport.scroll(mouseX, mouseY, delta)) {
            screenCacheReady = false;
            return true;
        }
        if (itemDescriptionEnabled() && descriptionViewport.scroll(mouseX, mouseY, delta)) {
            screenCacheReady = false;
            return true;
        }
        if (handleTransactionViewerMouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        RuntimeRect productViewport = itemSlotsRect();
        if (!inside(mouseX, mouseY, productViewport.x, productViewport.y, productViewport.w, productViewport.h)) {
            // A wheel event outside the product viewport never scrolls the list and goes to the
            // child widgets.
            return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
        }
        if ("sell".equals(mode)) {
            if (pageMode()) {
                return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
            }
            List<SellOfferRow> sellRows = sellOfferRows();
            int max = maxSellScroll(sellRows.size());
            if (max <= 0) {
                return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
            }
            int panelWidth = panelWidth();
            int panelHeight = panelHeight();
            int left = panelLeft();
            int top = panelTop();
            // The panel bounds check includes the right and bottom edges.
            if (mouseX < left || mouseX > left + panelWidth || mouseY < top || mouseY > top + panelHeight) {
                return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
            }
            // Each notch moves exactly one row whatever the delta's size. A negative delta moves
            // down, and the clamp keeps the offset within 0..max.
            int next = clamp(sellScrollOffset + (delta < 0.0 ? 1 : -1), 0, max);
            if (next != sellScrollOffset) {
                sellScrollOffset = next;
                saveSessionState();
                rebuildShopButtons();
                return true;
            }
            // At either end of the list the offset does not change, so the event is passed on to
            // the child widgets.
            return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
        }
        int max = maxScroll(filteredBuyItemIndices().size());
        if (pageMode() || max <= 0) {
            return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
        }
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = panelLeft();
        int top = panelTop();
        if (mouseX < left || mouseX > left + panelWidth || mouseY < top || mouseY > top + panelHeight) {
            return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
        }
        // For example, with max=5 and scrollOffset=5, scrolling down clamps to 5, so the event
        // goes to the children.
        int next = clamp(scrollOffset + (delta < 0.0 ? 1 : -1), 0, max);
        if (next != scrollOffset) {
            scrollOffset = next;
            saveSessionState();
            rebuildShopButtons();
            return true;
        }
        return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScreenWithTilePolicy(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScreenWithTilePolicy(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long cacheStageStarted = performanceRecorder.beginFrame(mode);
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft == null ? null : minecraft.getMainRenderTarget();
        long now = System.nanoTime();
        boolean cacheAvailable = mainTarget != null && ensureScreenCache(mainTarget);
        // The cached frame is refreshed at most about 60 times per second.
        boolean rebuild = cacheAvailable
                && (!screenCacheReady || now - screenCacheBuiltNanos >= 16_666_667L);
        if (rebuild) {
            // A failed rebuild draws the screen directly this frame, and nothing is composited.
            screenCacheReady = rebuildScreenCache(graphics, mainTarget, mouseX, mouseY, partialTick);
            if (screenCacheReady) {
                screenCacheBuiltNanos = now;
            } else {
                renderFreshScreen(graphics, mouseX, mouseY, partialTick);
            }
        } else if (!cacheAvailable) {
            // Without a cache target every frame is drawn directly. When the cache is ready and
            // fresh, only the composite below runs.
            renderFreshScreen(graphics, mouseX, mouseY, partialTick);
        }
        cacheStageStarted = performanceRecorder.mark(
                ShopPerformanceRecorder.Stage.CACHE_REBUILD, cacheStageStarted);

        // A cache that is ready but not rebuilt this frame shows an image up to about 16.7 ms old.
        if (cacheAvailable && screenCacheReady) {
            compositeScreenCache(graphics, mainTarget);
        }
        performanceRecorder.mark(ShopPerformanceRecorder.Stage.CACHE_COMPOSITE, cacheStageStarted);
        performanceRecorder.endFrame(runtimeItems.size(), runtimeSellItems.size(), runtimeGui != null,
                npcRenderVisibleFromGui());
    }

    private boolean ensureScreenCache(RenderTarget mainTarget) {
        if (mainTarget == null) {
            return false;
        }
        // Both sizes are kept at least 1, even if the main target reports zero.
        int width = Math.max(1, mainTarget.viewWidth);
        int height = Math.max(1, mainTarget.viewHeight);
        // The target is reused only while the size is unchanged. After a resize it is recreated
        // and marked not ready, so the next frame rebuilds it.
        if (screenCacheTarget != null && screenCacheWidth == width && screenCacheHeight == height) {
            return true;
        }
        disposeScreenCache();
        try {
            screenCacheTarget = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            screenCacheTarget.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            screenCacheWidth = width;
            screenCacheHeight = height;
            screenCacheReady = false;
            return true;
        } catch (RuntimeException exception) {
            disposeScreenCache();
            return false;
        }
    }

    private boolean rebuildScreenCache(GuiGraphics graphics, RenderTarget mainTarget,
                                       int mouseX, int mouseY, float partialTick) {
        // Returning false makes the caller draw the screen directly instead.
        if (graphics == null || mainTarget == null || screenCacheTarget == null) {
            return false;
        }
        try {
            // This runs before the cache is bound and again after the screen is drawn, so queued
            // work for one target does not end up in the other.
            graphics.flush();
            RenderSystem.colorMask(true, true, true, true);
            screenCacheTarget.clear(Minecraft.ON_OSX);
            screenCacheTarget.bindWrite(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            renderFreshScreen(graphics, mouseX, mouseY, partialTick);
            graphics.flush();
            return true;
        } catch (RuntimeException exception) {
            // Render errors are swallowed, and the caller falls back to a direct draw.
            return false;
        } finally {
            // Blend and color mask are reset and the main target is rebound even if rendering
            // throws; otherwise later drawing would go into the cache target.
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            mainTarget.bindWrite(true);
        }
    }
}
