package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.layout.ShopRowFlow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private final int entityId;
    private final String shopTarget;
    private final boolean editorPreview;
    private final RuntimeShopGui runtimeGui;
    private JsonArray runtimeItems = new JsonArray();
    private boolean runtimeBuyEnabled;
    private boolean runtimeSellEnabled;
    private boolean rowLabelScrollable;
    private final Map<String, Long> frameBuyCurrencyTotals = new HashMap<>();
    private final Map<Integer, Integer> itemQuantities = new HashMap<>();
    private final Set<Integer> buyBasket = new LinkedHashSet<>();
    private final List<CachedVanillaButton> renderVanillaButtonCache = new ArrayList<>();
    private boolean screenCacheReady;
    private String mode;
    private int selectedItemIndex;
    private boolean transactionViewerScrollbarDragging;
    private boolean playerInventoryRenderEnabled = true;
    private int cachedLayoutScreenWidth = Integer.MIN_VALUE;
    private int cachedLayoutScreenHeight = Integer.MIN_VALUE;
    private String cachedLayoutMode = "";
    private RuntimeRect cachedPanelRect;
    private RuntimeRect cachedItemSlotsRect;
    private RuntimeRect cachedItemSlotsContentRect;
    private RuntimeRect cachedItemDescriptionRect;
    private RuntimeRect cachedPlayerInventoryRect;
    private RuntimeRect cachedTransactionViewerRect;
    private RuntimeRect cachedNpcRenderRect;
    private RuntimeRect cachedCurrencyIconRect;
    private RuntimeRect cachedCurrencyDisplayRect;
    private RuntimeRect cachedSellBasketRect;
    private RuntimeRect cachedPageSelectorRect;
    private RuntimeRect cachedQuantitySelectorRect;
    private RuntimeRect cachedSearchBarRect;
    private int cachedFlowRowHeight = -1;
    private ShopRowFlow.ProductRow cachedProductRow;
    private ShopRowLayout[] cachedBuyRowLayouts = new ShopRowLayout[0];
    private int cachedBuyRowX = Integer.MIN_VALUE;
    private int cachedBuyRowY = Integer.MIN_VALUE;
    private int cachedBuyRowWidth = Integer.MIN_VALUE;
    private long cachedTransactionFingerprint = Long.MIN_VALUE;
    private String cachedTransactionMode = "";
    private TransactionSnapshot cachedTransactionSnapshot;

    @Environment(EnvType.CLIENT)
    private record TransactionLine(ItemStack stack, String name, String detail, String amountText, String currencyKey, String currencyName, long amount, boolean warning) {
    }

    @Environment(EnvType.CLIENT)
    private record TransactionTotal(String label, String amountText, boolean warning) {
    }

    @Environment(EnvType.CLIENT)
    private record TransactionSnapshot(List<TransactionLine> lines, TransactionTotal total) {
    }

    @Environment(EnvType.CLIENT)
    private record BuyRowActionHit(int x, int y, int width, int height, int itemIndex, String action, int delta, boolean disabled) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    private void changeBuyItemQuantity(int itemIndex, int delta) {
        JsonArray items = runtimeItems;
        if (itemIndex < 0 || itemIndex >= items.size()) {
            return;
        }
        // The selected row reads its quantity through quantityFromBox(true); other rows use the
        // stored value, and a row with no stored value counts as 1.
        int current = itemIndex == this.selectedItemIndex ? this.quantityFromBox(true) : this.itemQuantities.getOrDefault(itemIndex, 1);
        int next = clampedBuyQuantity(itemIndex, current + delta);
        // An unchanged value after clamping skips both the session save and the button rebuild.
        if (next == current) {
            return;
        }
        this.itemQuantities.put(itemIndex, next);
        this.saveSessionState();
        this.rebuildShopButtons();
    }

    private void handleBuyRowAction(BuyRowActionHit action) {
        if (action == null || action.disabled()) {
            return;
        }
        // Selection moves to the clicked row first, so the delta path below reads that row's
        // quantity through quantityFromBox(true) rather than from itemQuantities.
        this.selectedItemIndex = action.itemIndex();
        if ("delta".equals(action.action())) {
            this.changeBuyItemQuantity(action.itemIndex(), action.delta());
            return;
        }
        // Action names other than "delta" and "buy" are ignored, but the selection change above
        // still applies.
        if ("buy".equals(action.action())) {
            this.buyShopItem(action.itemIndex(), this.quantityFromBox(true));
            this.rebuildShopButtons();
        }
    }

    private void toggleSelectedBuyItem() {
        this.toggleBuyItem(this.selectedItemIndex);
    }

    private void toggleBuyItem(int itemIndex) {
        JsonArray items = runtimeItems;
        if (itemIndex < 0 || itemIndex >= items.size()) {
            return;
        }
        // For the selected row, quantityFromBox(true) runs before the basket changes; its return
        // value is not used here.
        if (itemIndex == this.selectedItemIndex) {
            this.quantityFromBox(true);
        }
        // A row whose maximum buy quantity is zero or less is only ever removed, never added, and
        // the state is still saved and the buttons rebuilt.
        if (this.buyQuantityMax(itemIndex) <= 0) {
            this.buyBasket.remove(itemIndex);
            this.saveSessionState();
            this.rebuildShopButtons();
            return;
        }
        // Set.remove returns false when the index was absent, so this pair toggles membership.
        if (!this.buyBasket.remove(itemIndex)) {
            this.buyBasket.add(itemIndex);
        }
        this.saveSessionState();
        this.rebuildShopButtons();
    }

    private void buySelectedItems() {
        // In preview or with buying off, the basket is left as it is.
        if (this.editorPreview || !this.runtimeBuyEnabled) {
            return;
        }
        JsonArray items = runtimeItems;
        if (items.size() == 0) {
            return;
        }
        // quantityFromBox(true) runs before the basket is normalized and read; its return value is
        // not used here.
        this.quantityFromBox(true);
        if (this.buyBasket.isEmpty()) {
            return;
        }
        this.normalizeBuyBasket();
        // Iterating a copy keeps the loop valid even if the basket changes during a purchase call.
        // The LinkedHashSet order means requests go out in the order items were added.
        for (int itemIndex : List.copyOf(this.buyBasket)) {
            if (itemIndex < 0 || itemIndex >= items.size() || !items.get(itemIndex).isJsonObject()) {
                continue;
            }
            // Clamped again at send time; normalizeBuyBasket already stored a clamped value, and a
            // missing entry falls back to 1.
            int quantity = clampedBuyQuantity(itemIndex, this.itemQuantities.getOrDefault(itemIndex, 1));
            this.buyShopItem(itemIndex, quantity);
        }
        // The basket is cleared once all requests are sent, including entries skipped above.
        this.buyBasket.clear();
        this.rebuildShopButtons();
    }

    /**
     * A non-empty basket takes precedence over the selected row.
     */
    private void buyPrimaryAction() {
        if (!this.buyBasket.isEmpty()) {
            this.buySelectedItems();
            return;
        }
        this.buyShopItem(this.selectedItemIndex, this.quantityFromBox(true));
    }

    private void buyShopItem(int itemIndex, int quantity) {
        if (this.editorPreview || !this.runtimeBuyEnabled) {
            return;
        }
        quantity = clampedBuyQuantity(itemIndex, quantity);
        // A quantity that clamps to zero or less sends no request.
        if (quantity <= 0) {
            return;
        }
        // Session state is saved before the request goes out.
        this.saveSessionState();
        DochiGameEditorNetwork.buyShopItem(this.entityId, itemIndex, quantity, this.shopTarget);
    }

    private void sellShopItem(int sellItemIndex, int slotIndex, int quantity) {
        if (this.editorPreview || !this.runtimeSellEnabled) {
            return;
        }
        // Selling is refused when the shop currency does not resolve; the buy path has no such
        // check.
        ShopCurrencyResolver.Resolved currency = this.resolvedShopCurrency();
        if (!currency.valid()) {
            return;
        }
        this.saveSessionState();
        DochiGameEditorNetwork.sellShopItem(this.entityId, sellItemIndex, slotIndex, quantity, this.shopTarget);
    }

    private void normalizeBuyBasket() {
        int size = runtimeItems.size();
        // Drops null, out-of-range and sold-out indices, then clamps each remaining quantity, with
        // 1 for missing entries.
        this.buyBasket.removeIf(index -> index == null || index < 0 || index >= size || this.buyQuantityMax(index) <= 0);
        for (int itemIndex : this.buyBasket) {
            this.itemQuantities.put(itemIndex, this.clampedBuyQuantity(itemIndex, this.itemQuantities.getOrDefault(itemIndex, 1)));
        }
    }

    private long selectedBuyTotal(String logicalKey) {
        // Null or blank keys total 0 rather than being looked up.
        if (logicalKey == null || logicalKey.isBlank()) {
            return 0L;
        }
        return this.frameBuyCurrencyTotals.getOrDefault(logicalKey, 0L);
    }

    private int panelWidth() {
        return this.panelRect().w;
    }

    private int panelHeight() {
        return this.panelRect().h;
    }

    private int panelLeft() {
        return this.panelRect().x;
    }

    private int panelTop() {
        return this.panelRect().y;
    }

    /**
     * Layout rects are cached per screen width, height and mode, with a null mode treated as "".
     * The MIN_VALUE sentinels force a rebuild on first use.
     */
    private void ensureLayoutCacheCurrent() {
        String currentMode = this.mode == null ? "" : this.mode;
        if (this.cachedLayoutScreenWidth == this.width && this.cachedLayoutScreenHeight == this.height && this.cachedLayoutMode.equals(currentMode)) {
            return;
        }
        // Clears every cached rect, row layout and button cache before the new key is recorded.
        this.invalidateLayoutCache();
        this.cachedLayoutScreenWidth = this.width;
        this.cachedLayoutScreenHeight = this.height;
        this.cachedLayoutMode = currentMode;
    }

    private void invalidateLayoutCache() {
        this.cachedLayoutScreenWidth = Integer.MIN_VALUE;
        this.cachedLayoutScreenHeight = Integer.MIN_VALUE;
        this.cachedLayoutMode = "";
        this.cachedPanelRect = null;
        this.cachedItemSlotsRect = null;
        this.cachedItemSlotsContentRect = null;
        this.cachedItemDescriptionRect = null;
        this.cachedPlayerInventoryRect = null;
        this.cachedTransactionViewerRect = null;
        this.cachedNpcRenderRect = null;
        this.cachedCurrencyIconRect = null;
        this.cachedCurrencyDisplayRect = null;
        this.cachedSellBasketRect = null;
        this.cachedPageSelectorRect = null;
        this.cachedQuantitySelectorRect = null;
        this.cachedSearchBarRect = null;
        this.rowLabelScrollable = false;
        this.cachedFlowRowHeight = -1;
        this.cachedProductRow = null;
        this.cachedBuyRowLayouts = new ShopRowLayout[0];
        this.cachedBuyRowX = Integer.MIN_VALUE;
        this.cachedBuyRowY = Integer.MIN_VALUE;
        this.cachedBuyRowWidth = Integer.MIN_VALUE;
        this.renderVanillaButtonCache.clear();
    }

    /**
     * A custom rect from runtimeGui wins; its size is raised to at least 160x120.
     */
    private RuntimeRect panelRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedPanelRect != null) {
            return this.cachedPanelRect;
        }
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.panelRect(this.mode, this.width, this.height);
        if (custom != null) {
            this.cachedPanelRect = this.cleanRect(custom, 160, 120);
            return this.cachedPanelRect;
        }
        int width = this.fallbackPanelWidth();
        int height = this.fallbackPanelHeight();
        // The fallback is centered horizontally and sits at least 24 px from the top. For an
        // 854x480 screen: width 714, height 390, x 70, y 45.
        this.cachedPanelRect = new RuntimeRect((this.width - width) / 2, Math.max(24, (this.height - height) / 2), width, height);
        return this.cachedPanelRect;
    }

    private int fallbackPanelWidth() {
        // Width is the screen width minus 140, held within 360..768.
        return Math.min(768, Math.max(360, this.width - 140));
    }

    private int fallbackPanelHeight() {
        // Height is the screen height minus 90, held within 300..480.
        return Math.min(480, Math.max(300, this.height - 90));
    }

    /**
     * Only raises width and height to the minimums; x and y are kept, and null passes through.
     */
    private RuntimeRect cleanRect(RuntimeRect rect, int minWidth, int minHeight) {
        if (rect == null) {
            return null;
        }
        return new RuntimeRect(rect.x, rect.y, Math.max(minWidth, rect.w), Math.max(minHeight, rect.h));
    }

    private RuntimeRect itemSlotsRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedItemSlotsRect != null) {
            return this.cachedItemSlotsRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.itemSlotsRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            this.cachedItemSlotsRect = this.cleanRect(custom, 96, 30);
            return this.cachedItemSlotsRect;
        }
        int top = panel.y + 78;
        // Sell mode, or no description box, reserves 8 px below the slots instead of 60.
        int reserved = !"sell".equals(this.mode) && this.itemDescriptionEnabled() ? 60 : 8;
        // The 104 px at the panel bottom matches the fallback inventory and transaction viewer
        // top. With a panel at y 45 and height 390 this gives a top of 123, a bottom of 271 and a
        // height of 148.
        int bottom = panel.y + panel.h - 104 - reserved;
        this.cachedItemSlotsRect = new RuntimeRect(panel.x + 18, top, Math.max(96, panel.w - 36), Math.max(30, bottom - top));
        return this.cachedItemSlotsRect;
    }

    private RuntimeRect itemSlotsContentRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedItemSlotsContentRect != null) {
            return this.cachedItemSlotsContentRect;
        }
        RuntimeRect outer = this.itemSlotsRect();
        int topInset = this.itemSlotsContentTopInset(outer);
        int bottomInset = this.itemSlotsContentBottomInset(outer, topInset);
        // Content height never drops below 1.
        this.cachedItemSlotsContentRect = new RuntimeRect(outer.x, outer.y + topInset, outer.w, Math.max(1, outer.h - topInset - bottomInset));
        return this.cachedItemSlotsContentRect;
    }

    private int itemSlotsContentTopInset(RuntimeRect outer) {
        RuntimeRowMetrics metrics = this.runtimeGui == null ? null : this.runtimeGui.itemSlotsMetrics(this.mode);
        if (outer == null) {
            return 0;
        }
        // The inset is at least 6, scaled from choiceStartY when metrics exist, and capped so 30
        // px of the outer height remain.
        int inset = metrics == null ? 6 : Math.max(6, this.scaledRowMetric(metrics.choiceStartY(), metrics, outer.w));
        return clamp(inset, 0, Math.max(0, outer.h - 30));
    }

    private int itemSlotsContentBottomInset(RuntimeRect outer, int topInset) {
        if (outer == null) {
            return 0;
        }
        // The bottom inset mirrors the top one, capped so at least 30 px stay between the two
        // insets.
        return clamp(topInset, 0, Math.max(0, outer.h - topInset - 30));
    }

    private RuntimeRect itemDescriptionRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedItemDescriptionRect != null) {
            return this.cachedItemDescriptionRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.itemDescriptionRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            this.cachedItemDescriptionRect = this.cleanRect(custom, 80, 24);
            return this.cachedItemDescriptionRect;
        }
        RuntimeRect slots = this.itemSlotsContentRect();
        // Placed 4 px below the last visible row. Height aims to stop 112 px above the panel
        // bottom, kept within 24..48, with 24 winning when space runs out.
        this.cachedItemDescriptionRect = new RuntimeRect(slots.x, slots.y + this.visibleRows() * this.rowStride() + 4, slots.w, Math.max(24, Math.min(48, panel.y + panel.h - 112 - (slots.y + this.visibleRows() * this.rowStride() + 4))));
        return this.cachedItemDescriptionRect;
    }

    private RuntimeRect playerInventoryRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedPlayerInventoryRect != null) {
            return this.cachedPlayerInventoryRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.playerInventoryRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            this.cachedPlayerInventoryRect = this.cleanRect(custom, 162, 86);
            return this.cachedPlayerInventoryRect;
        }
        // Fallback box is a fixed 184x92 at the same top as the fallback transaction viewer.
        this.cachedPlayerInventoryRect = new RuntimeRect(panel.x + 18, panel.y + panel.h - 104, 184, 92);
        return this.cachedPlayerInventoryRect;
    }

    private boolean playerInventoryVisibleFromGui() {
        // Without a runtimeGui the inventory shows whenever rendering is enabled.
        return this.playerInventoryRenderEnabled && (this.runtimeGui == null || this.runtimeGui.hasPlayerInventory(this.mode));
    }

    private RuntimeRect transactionViewerRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedTransactionViewerRect != null) {
            return this.cachedTransactionViewerRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.transactionViewerRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            this.cachedTransactionViewerRect = this.cleanRect(custom, 160, 44);
            return this.cachedTransactionViewerRect;
        }
        // Fallback width is the panel width minus 278, at least 220, and it shares its top-left
        // with the fallback inventory box.
        this.cachedTransactionViewerRect = new RuntimeRect(panel.x + 18, panel.y + panel.h - 104, Math.max(220, panel.w - 278), 92);
        return this.cachedTransactionViewerRect;
    }

    private boolean transactionViewerVisibleFromGui() {
        return this.runtimeGui == null || this.runtimeGui.hasTransactionViewer(this.mode);
    }

    private String transactionViewerListMode() {
        return this.runtimeGui == null ? "scroll" : this.runtimeGui.transactionViewerListMode(this.mode);
    }

    /**
     * The listed aliases map to "page"; anything else, null included, maps to "scroll".
     */
    private static String normalizeTransactionListMode(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "page", "pages", "paged", "pagination" -> "page";
            default -> "scroll";
        };
    }

    private boolean transactionViewerPageMode() {
        return "page".equals(this.transactionViewerListMode());
    }

    private boolean handleTransactionViewerMouseClicked(double mouseX, double mouseY) {
        if (!this.transactionViewerVisibleFromGui()) {
            return false;
        }
        RuntimeRect rect = this.transactionViewerRect();
        if (rect == null || rect.w <= 0 || rect.h <= 0) {
            return false;
        }
        List<TransactionLine> lines = this.currentTransactionLines();
        int viewportHeight = this.transactionViewerViewportHeight(rect);
        // The viewport is normalized before deciding; a click is not consumed when everything
        // fits.
        this.normalizeTransactionViewerViewport(this.transactionContentHeight(lines), viewportHeight);
        if (this.transactionContentHeight(lines) <= viewportHeight || viewportHeight <= 0) {
            return false;
        }
        if (this.transactionViewerPageMode()) {
            RuntimeRect left = this.transactionViewerPageLeftRect(rect);
            RuntimeRect right = this.transactionViewerPageRightRect(rect);
            if (inside(mouseX, mouseY, left.x, left.y, left.w, left.h)) {
                this.changeTransactionViewerPage(-1, this.transactionContentHeight(lines), viewportHeight);
                return true;
            }
            if (inside(mouseX, mouseY, right.x, right.y, right.w, right.h)) {
                this.changeTransactionViewerPage(1, this.transactionContentHeight(lines), viewportHeight);
                return true;
            }
            return false;
        }
        ShopScrollbarGeometry.Geometry geometry = this.transactionViewerScrollbarGeometry(rect, this.transactionContentHeight(lines), viewportHeight, this.transactionViewerScrollOffset());
        // A hit on the scrollbar starts a drag and moves the offset to the pointer straight away.
        if (geometry.contains(mouseX, mouseY, 4)) {
            this.transactionViewerScrollbarDragging = true;
            this.updateTransactionViewerScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    private boolean handleTransactionViewerMouseScrolled(double mouseX, double mouseY, double delta) {
        if (!this.transactionViewerVisibleFromGui()) {
            return false;
        }
        RuntimeRect rect = this.transactionViewerRect();
        if (rect == null || !inside(mouseX, mouseY, rect.x, rect.y, rect.w, rect.h)) {
            return false;
        }
        List<TransactionLine> lines = this.currentTransactionLines();
        int viewportHeight = this.transactionViewerViewportHeight(rect);
        int max = this.maxTransactionViewerScroll(this.transactionContentHeight(lines), viewportHeight);
        // Scrolling over the viewer is consumed even when nothing can scroll, so it does not reach
        // other handlers.
        if (max <= 0) {
            return true;
        }
        if (this.transactionViewerPageMode()) {
            // transactionViewerPageIndex() runs before the page change; its return value is not
            // used here.
            this.transactionViewerPageIndex();
            // Wheel down, a negative delta, goes to the next page.
            this.changeTransactionViewerPage(delta < 0.0 ? 1 : -1, this.transactionContentHeight(lines), viewportHeight);
            this.screenCacheReady = false;
            return true;
        }
        // Each wheel step moves 20 px, held within 0..max.
        int next = clamp(this.transactionViewerScrollOffset() + (delta < 0.0 ? 20 : -20), 0, max);
        if (next != this.transactionViewerScrollOffset()) {
            this.setTransactionViewerScrollOffset(next);
            this.screenCacheReady = false;
            return true;
        }
        // Consumed even when the offset is already at a limit.
        return true;
    }

    private void updateTransactionViewerScrollFromMouse(double mouseY) {
        RuntimeRect rect = this.transactionViewerRect();
        if (rect == null) {
            return;
        }
        List<TransactionLine> lines = this.currentTransactionLines();
        int viewportHeight = this.transactionViewerViewportHeight(rect);
        int maxScroll = this.maxTransactionViewerScroll(this.transactionContentHeight(lines), viewportHeight);
        ShopScrollbarGeometry.Geometry geometry = this.transactionViewerScrollbarGeometry(rect, this.transactionContentHeight(lines), viewportHeight, this.transactionViewerScrollOffset());
        if (maxScroll > 0 && geometry.visible()) {
            this.setTransactionViewerScrollOffset(clamp(ShopScrollbarGeometry.offsetForMouse(geometry, mouseY), 0, maxScroll));
        } else {
            // With nothing to scroll, or no visible bar, the offset resets to 0.
            this.setTransactionViewerScrollOffset(0);
        }
    }

    private List<TransactionLine> currentTransactionLines() {
        return this.currentTransactionSnapshot().lines();
    }

    private TransactionSnapshot currentTransactionSnapshot() {
        // The snapshot is rebuilt only when the state fingerprint or mode changes, with a null
        // mode treated as "".
        long fingerprint = this.transactionStateFingerprint();
        String currentMode = this.mode == null ? "" : this.mode;
        if (this.cachedTransactionSnapshot != null && this.cachedTransactionFingerprint == fingerprint && this.cachedTransactionMode.equals(currentMode)) {
            return this.cachedTransactionSnapshot;
        }
        // Any mode other than "sell", null included, builds buy lines.
        List<TransactionLine> lines = "sell".equals(this.mode) ? this.sellTransactionLines() : this.buyTransactionLines();
        TransactionTotal total = "sell".equals(this.mode) ? this.sellTransactionTotal(lines) : this.buyTransactionTotal(lines);
        this.cachedTransactionFingerprint = fingerprint;
        this.cachedTransactionMode = currentMode;
        this.cachedTransactionSnapshot = new TransactionSnapshot(lines, total);
        return this.cachedTransactionSnapshot;
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRowMetrics(
            int sourceWidth,
            int choiceStartX,
            int choiceStartY,
            int choiceGapX,
            int choiceGapY,
            int choiceInfoGapX,
            int choiceStockPriceGapX,
            int choiceStockWidth,
            int choicePriceWidth,
            int choiceWidth,
            int choiceHeight,
            int choiceFieldWidth,
            int sellChoiceWidth,
            int sellChoiceHeight,
            int sellChoiceFieldWidth,
            int sellChoiceGapX,
            int sellChoiceGroupGapX,
            int sellChoiceStepWidth,
            int sellChoiceAllWidth,
            int sellChoiceClearWidth,
            RuntimeStockTimerStyle stockTimerStyle
    ) {
        /**
         * A null timer style is replaced with the defaults, so the field is never null.
         */
        RuntimeRowMetrics {
            stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
        }
    }
}
