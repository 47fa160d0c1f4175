package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.minecraft.world.item.ItemStack;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import com.mojang.blaze3d.pipeline.TextureTarget;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private final EditorHoverTextController moneyHover = new EditorHoverTextController();
    private final RuntimeShopGui runtimeGui;
    private JsonArray runtimeItems = new JsonArray();
    private final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    private final ShopDescriptionViewport rowLabelViewport = new ShopDescriptionViewport();
    private boolean rowLabelScrollable;
    private ShopCurrencyResolver.Resolved runtimeShopPayment = new ShopCurrencyResolver.Resolved(ShopCurrencySpec.Kind.NONE,
            null, "", "", "", "", "runtime catalog not compiled");
    private ItemStack runtimeShopCurrencyStack = ItemStack.EMPTY;
    private String runtimeShopCurrencyName = "currency";
    private String runtimeShopCurrencyUnit = "currency";
    private final Map<Integer, Integer> itemQuantities = new HashMap<>();
    private final Set<Integer> buyBasket = new LinkedHashSet<>();
    private final List<InventorySlotHit> inventorySlotHits = new ArrayList<>();
    private final List<SellOfferHit> sellableSlotHits = new ArrayList<>();
    private final List<BasketSlotHit> sellBasketHits = new ArrayList<>();
    private final List<BasketSlotHit> sellBasketRemoveHits = new ArrayList<>();
    private final List<SellRowActionHit> sellRowActionHits = new ArrayList<>();
    private final List<BuyRowActionHit> buyRowActionHits = new ArrayList<>();
    private final ShopPerformanceRecorder performanceRecorder = new ShopPerformanceRecorder();
    private TextureTarget screenCacheTarget;
    private int screenCacheWidth = -1;
    private int screenCacheHeight = -1;
    private long screenCacheBuiltNanos = Long.MIN_VALUE;
    private boolean screenCacheReady;
    private String mode;
    private int selectedItemIndex;
    private String restockTooltipText = "";
    private int cachedFlowRowHeight = -1;

    @Environment(EnvType.CLIENT)
    private record BuyRowActionHit(int x, int y, int width, int height, int itemIndex, String action, int delta,
            boolean disabled) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    // Blits the cached screen target over the main target with premultiplied alpha blending.
    private void compositeScreenCache(GuiGraphics graphics, RenderTarget mainTarget) {
        // Returns before any render state is touched, so the backup and restore below only ever
        // run as a pair.
        if (graphics == null || mainTarget == null || screenCacheTarget == null) {
            return;
        }
        graphics.flush();
        RenderSystem.backupProjectionMatrix();
        try {
            RenderSystem.enableBlend();
            RenderSystem.colorMask(true, true, true, true);
            // Source color is taken at full weight (ONE) and not multiplied by its alpha again,
            // which assumes the cached pixels already hold premultiplied color. Alpha uses the
            // same factors, so the cached alpha blends over the main target's alpha.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            // Math.max(1, ...) keeps the blit size at least 1x1 even when the main target reports
            // a zero width or height.
            screenCacheTarget.blitToScreen(
                    Math.max(1, mainTarget.viewWidth),
                    Math.max(1, mainTarget.viewHeight),
                    false
            );
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.restoreProjectionMatrix();
            mainTarget.bindWrite(true);
        }
    }

    /**
     * Releases the cached target and resets every field to its "no cache" value: -1 sizes,
     * Long.MIN_VALUE build time, not ready. A failing release is ignored so the fields are still
     * reset. Calling it with no target only resets the fields.
     */
    private void disposeScreenCache() {
        if (screenCacheTarget != null) {
            try {
                screenCacheTarget.destroyBuffers();
            } catch (RuntimeException ignored) {
            }
        }
        screenCacheTarget = null;
        screenCacheWidth = -1;
        screenCacheHeight = -1;
        screenCacheBuiltNanos = Long.MIN_VALUE;
        screenCacheReady = false;
    }

    /**
     * Draws one full frame and rebuilds the per-frame hover regions and click hit lists. Mouse
     * handling reads these lists, so they describe only what this frame drew.
     */
    private void renderFreshScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        runtimeLabels.beginFrame();
        moneyHover.clearRegions();
        rowLabelScrollable = false;
        long performanceStageStarted = System.nanoTime();
        ensureRuntimeCatalogCurrent();
        ensurePhysicalCurrencyCountCacheCurrent();
        rebuildFrameBuyCurrencyTotals();
        // The mode must be normalized before the "sell" check below reads it.
        normalizeRuntimeMode();
        restockTooltipText = "";
        inventorySlotHits.clear();
        sellableSlotHits.clear();
        sellBasketHits.clear();
        sellBasketRemoveHits.clear();
        sellRowActionHits.clear();
        // mark returns a fresh timestamp. Each stage is timed from the previous mark, so the timer
        // is reassigned after every stage.
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.PREPARE, performanceStageStarted);
        // Sell mode draws its own screen and returns, so nothing below runs for it.
        if ("sell".equals(mode)) {
            renderSellScreen(graphics, mouseX, mouseY, partialTick);
            performanceRecorder.mark(ShopPerformanceRecorder.Stage.SELL_SCREEN, performanceStageStarted);
            return;
        }

        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = panelLeft();
        int top = panelTop();
        // One local reference is used for the whole frame, so the filtered indices and the rows
        // drawn from them refer to the same array.
        JsonArray items = runtimeItems;
        List<Integer> itemIndices = filteredBuyItemIndices(items);
        normalizeBuyViewport(itemIndices);
        drawRuntimeBackdropAndPanel(graphics, left, top, panelWidth, panelHeight);
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.BACKDROP, performanceStageStarted);
        String title = shopTitle();
        JsonObject selectedData = selectedItemData();
        RuntimeBuyItem selectedRuntimeItem = selectedData == null ? null : runtimeBuyItem(selectedData);
        // With no selected item, the header falls back to the shop-wide payment, name, unit and
        // stack.
        ShopCurrencyResolver.Resolved selectedCurrency = selectedRuntimeItem == null
                ? runtimeShopPayment
                : selectedRuntimeItem.payment();
        long ownedCurrency = playerCurrencyAmount(selectedCurrency);
        String currencyName = selectedRuntimeItem == null ? runtimeShopCurrencyName : selectedRuntimeItem.paymentName();
        String currencyUnit = selectedRuntimeItem == null ? runtimeShopCurrencyUnit : selectedRuntimeItem.paymentUnit();
        ItemStack currencyHeader = selectedRuntimeItem == null
                ? runtimeShopCurrencyStack
                : selectedRuntimeItem.paymentStack();
        // Starts empty. Each hover check below may replace it, so the last hovered stack wins. It
        // is drawn last, on the top layer.
        ItemStack tooltipStack = ItemStack.EMPTY;
        // Without a runtime GUI, the header is drawn at fixed offsets from the panel's top-left
        // corner.
        if (runtimeGui == null) {
            drawCompleteShopLabel(graphics, "buy-title", title, new RuntimeRect(left + 18, top + 10, panelWidth - 36, 18), -5767312, 1.0f, false, false);
            graphics.drawString(font, shopText("currency", "Currency"), left + 18, top + 30, 11450309, false);
            if (!currencyHeader.isEmpty()) {
                if (numismaticsHeader()) {
                    NumismaticsMoneyUi.icon(graphics, left + 78, top + 24, 16);
                } else {
                    ItemRenderUtil.renderWithCount(graphics, font, currencyHeader, left + 78, top + 24);
                }
            } else if ("CB".equals(currencyUnit)) {
                graphics.drawString(font, "CB", left + 78, top + 30, -5767312, false);
            }
            // Math.max(1, ...) keeps the text width positive on panels narrower than 118 pixels.
            drawAutoFittedShopText(graphics, currencyName + " " + shopText("owned", "Owned") + " " + ownedAmountText(ownedCurrency, currencyUnit), left + 100, top + 30, Math.max(1, panelWidth - 118), 18, -5767312, 1.0f, false);
            if (numismaticsHeader()) {
                NumismaticsMoneyUi.hover(moneyHover, left + 78, top + 24, panelWidth - 96, 24);
            }
            graphics.drawString(font, shopText("shop_items", "Shop Items"), left + 18, top + 58, 9287679, false);
        } else {
            tooltipStack = drawCurrencyHeaderComponent(graphics, currencyHeader, ownedCurrency, currencyName, currencyUnit, mouseX, mouseY, tooltipStack);
        }
        if (searchBarEnabled()) {
            drawSearchBar(graphics, left, top, panelWidth, panelHeight);
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.HEADER_SEARCH, performanceStageStarted);

        if (npcRenderVisibleFromGui()) {
            drawNpcRender(graphics, mouseX, mouseY);
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.NPC_RENDER, performanceStageStarted);

        int visibleRows = visibleRows();
        pushComponentLayer(graphics, "item_slots");
        try {
            buyRowActionHits.clear();
            drawComponentBox(graphics, "item_slots", itemSlotsRect(), 1712462115, -12959926);
            int firstVisible = firstVisibleItemIndex(itemIndices.size());
            // Rows left after the scroll start, capped at the viewport. For example, 12 items,
            // first visible 10 and 5 rows give min(5, 2) = 2. Math.max keeps it from going
            // negative.
            int visible = Math.min(visibleRows, Math.max(0, itemIndices.size() - firstVisible));
            int rowWidth = buyRowWidth(itemIndices.size());
            int rowX = buyRowX();
            int firstRowY = listY();
            int checkboxX = rowX + 8;
            int itemIconX = rowX + 32;
            int textX = rowX + 56;
            RuntimeShopStyle itemRowStyle = runtimeStyle("item_slots");
            int normalRowFill = itemRowStyle == null ? -870308820 : itemRowStyle.rowFillArgb(204, 2106412);
            int activeRowFill = itemRowStyle == null ? -584826776 : itemRowStyle.rowSelectedArgb(221, 2375784);
            int stagedRowFill = itemRowStyle == null ? -870108862 : itemRowStyle.rowSelectedArgb(204, 2306370);
            int normalTextColor = itemRowStyle == null ? -920071 : itemRowStyle.rowTextArgb(15857145);
            int normalSubtextColor = itemRowStyle == null ? -5326907 : itemRowStyle.rowSubtextArgb(11450309);
            int normalPriceColor = itemRowStyle == null ? -5326907 : itemRowStyle.rowPriceArgb(11450309);
            int freePriceColor = itemRowStyle == null ? -5767312 : itemRowStyle.rowPriceArgb(11009904);
            int rowQuantityColor = itemRowStyle == null ? -2564632 : itemRowStyle.quantityTextArgb(14212584);
            String freeText = shopText("free", "free");
            // Row chrome has its own start time, and its mark result is discarded. The ITEM_ROWS
            // stage timer therefore still includes the chrome time.
            long rowChromeStarted = System.nanoTime();
            // All row backgrounds are drawn in one batch before any icon or text, so per-row
            // content lands on top of them.
            if (visible > 0) {
                drawBuyRowChromeBatch(graphics, itemIndices, firstVisible, visible, visibleRows, rowX, firstRowY, rowWidth,
                        textX, checkboxX, mouseX, mouseY, activeRowFill, stagedRowFill, normalRowFill);
            }
            performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_CHROME, rowChromeStarted);
            // Tells an empty catalog apart from a search filter that matches nothing.
            if (visible == 0) {
                String emptyText = items.size() == 0
                        ? shopText("no_shop_items", "No shop items.")
                        : shopText("no_matching_items", "No matching items.");
                graphics.drawString(font, emptyText, rowX + 4, firstRowY + 8, 11450309, false);
            }
            for (int i = 0; i < visible; i++) {
                int itemIndex = itemIndices.get(firstVisible + i);
                // A non-object entry still uses its row slot, because i advances anyway, so that
                // row stays blank.
                if (!items.get(itemIndex).isJsonObject()) {
                    continue;
                }
                JsonObject item = items.get(itemIndex).getAsJsonObject();
                RuntimeBuyItem runtimeItem = runtimeBuyItem(item);
                long rowPerformanceStarted = System.nanoTime();
                ShopCurrencyResolver.Resolved rowPayment = runtimeItem.payment();
                int rowY = firstRowY + i * rowStride();
                boolean active = itemIndex == selectedItemIndex;
                boolean staged = buyBasket.contains(itemIndex);
                long selectedTotal = selectedBuyTotal(rowPayment.logicalKey());
                // The layout is looked up by visible row position i, not by item index.
                ShopRowLayout layout = cachedBuyRowLayout(i, rowX, firstRowY, rowWidth, visibleRows);
                ItemStack renderStack = runtimeItem.stack();
                if (!renderStack.isEmpty()) {
                    int iconX = itemIconX;
                    int iconY = rowY + 7;
                    ItemRenderUtil.renderWithCount(graphics, font, renderStack, iconX, iconY);
                    if (buyProductTooltipHovered(mouseX, mouseY, iconX, iconY)) {
                        tooltipStack = renderStack;
                    }
                }
                rowPerformanceStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_PRODUCT_ICON, rowPerformanceStarted);
                int price = runtimeItem.price();
                RuntimeStockTimerStyle timerStyle = runtimeItem.timerStyle();
                int textWidth = flowTextWidth();
                // The active row shows the quantity box value. A staged row shows its stored
                // quantity, which defaults to 1. Any other row shows 1. The last two are clamped
                // per item.
                int rowQuantity = active
                        ? quantityFromBox(false)
                        : staged
                        ? clampedBuyQuantity(itemIndex, itemQuantities.getOrDefault(itemIndex, 1))
                        : clampedBuyQuantity(itemIndex, 1);
                int stockLineColor = staged ? -7489537 : normalSubtextColor;
                // Set per row, so after the loop it holds the value from the last row drawn.
                // Inside the branch it is narrowed to whether that viewport can actually scroll.
                rowLabelScrollable = cachedFlowRowHeight > listHeight();
                if (rowLabelScrollable) {
                    int labelHeight = Math.max(1, layout.info.h - 2);
                    rowLabelViewport.draw(graphics, font, "buy-label:" + itemIndex, new JsonObject(),
                            runtimeItem.name(), runtimeItem.stockLine(), textX - 8, rowY, textWidth + 16,
                            labelHeight + 10, normalTextColor, stockLineColor, runtimeRenderProfile(), mouseX, mouseY);
                    rowLabelScrollable = rowLabelViewport.maxScroll() > 0;
                } else {
                    int stockY = drawFlowText(graphics, runtimeItem.name(), textX, rowY + 5, textWidth, normalTextColor);
                    // Reserves the timer width plus a 4-pixel gap at the end of the stock line.
                    // The stock text width stays at least 1.
                    int timerWidth = timerStyle == null ? 0 : stockTimerWidth(timerStyle) + 4;
                    drawFlowText(graphics, runtimeItem.stockLine(), textX, stockY, Math.max(1, textWidth - timerWidth), stockLineColor);
                    if (timerStyle != null) {
                        drawStockRestockTimer(graphics, item, timerStyle, textX + textWidth - timerWidth, stockY,
                                textX + textWidth, mouseX, mouseY);
                    }
                }
                rowPerformanceStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_TEXT_TIMER, rowPerformanceStarted);
                // Called before quantityText and totalPrice are read, so both fields are read only
                // after this row's quantity is passed in.
                runtimeItem.updateRenderedQuantity(rowQuantity);
                String quantityText = runtimeItem.quantityText;
                if (active) {
                    RuntimeRect fieldRect = rowQuantityFieldRect(layout);
                    drawField(graphics, fieldRect.x, fieldRect.y, fieldRect.w, fieldRect.h, false, "item_slots_quantity_field");
                    drawCenteredFieldValue(graphics, fieldRect, activeQuantityBox(), rowQuantity, rowQuantityColor);
                } else {
                    drawCenteredRuntimeText(graphics, quantityText, layout.quantity, !staged && !active ? -5326907 : rowQuantityColor);
                }
                long rowTotalPrice = runtimeItem.totalPrice;
                long rowOwnedCurrency = playerCurrencyAmount(rowPayment);
                // A staged row is judged against the whole basket total in its currency. For
                // example, with 50 owned, a row total of 30 and a basket total of 80, the staged
                // row is marked insufficient.
                boolean basketInsufficient = price > 0 && selectedTotal > 0L && rowOwnedCurrency < selectedTotal;
                // Free rows (price <= 0) are never marked. A priced row with an invalid payment
                // always is.
                boolean rowInsufficient = price > 0
                        && (!rowPayment.valid()
                        || (staged ? basketInsufficient : rowOwnedCurrency < rowTotalPrice));
                int priceColor = rowInsufficient ? -38037 : normalPriceColor;
                // Barter pricing takes precedence over the free and currency displays. A staged
                // row checks affordability for the whole basket, while an unstaged row checks only
                // this item at its shown quantity.
                if (ShopBarterCosts.enabled(item)) {
                    boolean affordable = staged
                            ? barterBasketAffordable(new ArrayList<>(buyBasket), runtimeItems)
                            : barterAffordable(List.of(item), List.of(rowQuantity));
                    drawCenteredPriceText(graphics, layout.price, shopText("barter", "Item trade"),
                            ItemStack.EMPTY, affordable ? normalPriceColor : -38037);
                } else if (price <= 0) {
                    drawCenteredPriceText(graphics, layout.price, freeText, ItemStack.EMPTY, freePriceColor);
                } else {
                    ItemStack currencyStack = runtimeItem.paymentStack();
                    if (rowPayment.kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
                        drawNumismaticsAmount(graphics, runtimeItem.priceText, layout.price, priceColor, 0);
                    } else {
                        drawCenteredPriceText(graphics, layout.price, runtimeItem.priceText, currencyStack, priceColor);
                    }
                }
                rowPerformanceStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_QUANTITY_PRICE, rowPerformanceStarted);
                if (active || staged) {
                    RuntimeRect minusRect = rowQuantityMinusRect(layout);
                    RuntimeRect plusRect = rowQuantityPlusRect(layout);
                    int maxQuantity = buyQuantityMax(itemIndex);
                    // Minus is disabled at 1. Plus is disabled at the maximum, or whenever the
                    // maximum is 0 or less. Disabled buttons still get hit entries, each carrying
                    // its flag and a delta of -1 or +1.
                    boolean minusDisabled = rowQuantity <= 1;
                    boolean plusDisabled = maxQuantity <= 0 || rowQuantity >= maxQuantity;
                    drawRuntimeButton(graphics, minusRect, "-", minusDisabled, mouseX, mouseY, "item_slots_quantity_button");
                    drawRuntimeButton(graphics, plusRect, "+", plusDisabled, mouseX, mouseY, "item_slots_quantity_button");
                    buyRowActionHits.add(new BuyRowActionHit(minusRect.x, minusRect.y, minusRect.w, minusRect.h, itemIndex,
                            "delta", -1, minusDisabled));
                    buyRowActionHits.add(new BuyRowActionHit(plusRect.x, plusRect.y, plusRect.w, plusRect.h, itemIndex,
                            "delta", 1, plusDisabled));
                }
                performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_BUTTONS, rowPerformanceStarted);
            }
        } finally {
            // Pops the layer pushed for item_slots, even when drawing a row throws.
            popComponentLayer(graphics);
        }
        // Scroll mode gets a scrollbar, and page mode draws page selectors instead.
        if (!pageMode()) {
            pushComponentLayer(graphics, "item_slots");
            try {
                drawShopItemScrollbar(graphics, listLeft(), listY(), listWidth(), listHeight(),
                        itemIndices.size(), visibleRows, mouseX, mouseY);
            } finally {
                popComponentLayer(graphics);
            }
        } else {
            drawPageSelectorBackdrops(graphics, left, top, panelWidth, panelHeight, itemIndices.size());
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROWS, performanceStageStarted);

        if (quantitySelectorVisibleFromGui()) {
            drawQuantitySelectorBackdrops(graphics, left, top, panelWidth, panelHeight);
        }
        if (itemDescriptionEnabled()) {
            drawSelectedItemDescription(graphics, descriptionLeft(), top + descriptionTop(), descriptionWidth(), descriptionHeight(), mouseX, mouseY);
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.NAV_DESCRIPTION, performanceStageStarted);
        tooltipStack = drawTransactionViewer(graphics, mouseX, mouseY, tooltipStack);
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.TRANSACTION, performanceStageStarted);
        if (playerInventoryVisibleFromGui()) {
            RuntimeRect inventoryRect = playerInventoryRect();
            pushComponentLayer(graphics, "player_inventory");
            try {
                tooltipStack = drawPlayerInventory(graphics, inventoryRect, mouseX, mouseY, tooltipStack, true);
            } finally {
                popComponentLayer(graphics);
            }
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.INVENTORY, performanceStageStarted);

        drawRuntimeAddonComponents(graphics, left, top, panelWidth, panelHeight);

        // The base screen and styled buttons draw after every panel, then field overlays, then the
        // carried stack, and the tooltip comes last so it covers everything else.
        super.render(graphics, mouseX, mouseY, partialTick);
        drawStyledButtons(graphics, mouseX, mouseY, false);
        drawCenteredFieldOverlays(graphics);
        drawCarriedStack(graphics, mouseX, mouseY);
        drawTopLayerTooltip(graphics, tooltipStack, restockTooltipText, mouseX, mouseY);
        performanceRecorder.mark(ShopPerformanceRecorder.Stage.WIDGETS_TOOLTIP, performanceStageStarted);
    }

}
