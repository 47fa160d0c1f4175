package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.ShopRowFlow;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    /**
     * Sentinel for "asked the runtime GUI and it had no rectangle", so the lookup is not repeated
     * each frame. It is compared by identity (==), never by record equality, so a real all-zero
     * rectangle is not mistaken for it; null in a cache field means "not computed yet".
     */
    private static final RuntimeRect MISSING_RECT = new RuntimeRect(0, 0, 0, 0);

    private final RuntimeShopGui runtimeGui;
    private JsonArray runtimeItems = new JsonArray();
    private long runtimeCurrencyRevision = Long.MIN_VALUE;
    private final Set<Integer> buyBasket = new LinkedHashSet();
    private final SellBasketEntry[] sellBasket = new SellBasketEntry[36];
    private String mode;
    private int selectedItemIndex;
    private boolean transactionViewerScrollbarDragging;
    private int buyTransactionScrollOffset;
    private int sellTransactionScrollOffset;
    private int buyTransactionPageIndex;
    private int sellTransactionPageIndex;
    private RuntimeRect cachedNpcRenderRect;
    private RuntimeRect cachedCurrencyIconRect;
    private RuntimeRect cachedCurrencyDisplayRect;
    private ShopRowFlow.ProductRow cachedProductRow;
    private ShopRowLayout[] cachedBuyRowLayouts = new ShopRowLayout[0];
    private int cachedBuyRowX = Integer.MIN_VALUE;
    private int cachedBuyRowY = Integer.MIN_VALUE;
    private int cachedBuyRowWidth = Integer.MIN_VALUE;

    @Environment(EnvType.CLIENT)
    private record TransactionLine(ItemStack stack, String name, String detail, String amountText,
                                   String currencyKey, String currencyName, long amount, boolean warning) {
    }

    @Environment(EnvType.CLIENT)
    private record TransactionTotal(String label, String amountText, boolean warning) {
    }

    @Environment(EnvType.CLIENT)
    private record SellBasketEntry(int sellItemIndex, int sourceSlot, ItemStack stack, int count) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRowMetrics(int sourceWidth, int choiceStartX, int choiceStartY, int choiceGapX,
                                     int choiceGapY, int choiceInfoGapX, int choiceStockPriceGapX,
                                     int choiceStockWidth, int choicePriceWidth, int choiceWidth, int choiceHeight,
                                     int choiceFieldWidth, int sellChoiceWidth, int sellChoiceHeight,
                                     int sellChoiceFieldWidth, int sellChoiceGapX, int sellChoiceGroupGapX,
                                     int sellChoiceStepWidth, int sellChoiceAllWidth, int sellChoiceClearWidth,
                                     RuntimeStockTimerStyle stockTimerStyle) {
        RuntimeRowMetrics {
            stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
        }
    }

    // Hash the state the transaction preview depends on (FNV-style mixing),
    // including item, currency and barter fields.
    private long transactionStateFingerprint() {
        // FNV-1a 64-bit offset basis as a signed long. The prime in mixFingerprint pairs with it,
        // and multiplication overflow simply wraps, which the mixing relies on.
        long hash = -3750763034362895579L;
        hash = mixFingerprint(hash, this.runtimeCurrencyRevision);
        // The mode bit is mixed before branching, so a buy state and a sell state that otherwise
        // hash alike still get different fingerprints.
        hash = mixFingerprint(hash, "sell".equals(this.mode) ? 1L : 0L);
        if ("sell".equals(this.mode)) {
            ShopCurrencyResolver.Resolved payment = this.resolvedShopCurrency();
            hash = mixFingerprint(hash, payment.valid() ? 1L : 0L);
            hash = mixFingerprint(hash, payment.logicalKey().hashCode());
            for (SellBasketEntry entry : this.sellBasket) {
                if (entry == null) {
                    // Empty slots still mix a 0, so the same entries in different slots give a
                    // different fingerprint.
                    hash = mixFingerprint(hash, 0L);
                    continue;
                }
                ItemStack stack = entry.stack();
                hash = mixFingerprint(hash, entry.sellItemIndex());
                hash = mixFingerprint(hash, entry.sourceSlot());
                hash = mixFingerprint(hash, entry.count());
                // Empty or null stacks count as 0. Otherwise the item's identity hash is used,
                // which is stable only within one run, so fingerprints must not be persisted.
                hash = mixFingerprint(hash, stack == null || stack.isEmpty()
                        ? 0L : System.identityHashCode(stack.getItem()));
                hash = mixFingerprint(hash, stack == null ? 0L : stack.getComponentsPatch().hashCode());
            }
            return hash;
        }
        // With nothing ticked in the basket, the preview follows the currently selected item.
        if (this.buyBasket.isEmpty()) {
            return this.mixBuyTransactionFingerprint(hash, this.selectedItemIndex);
        }
        // LinkedHashSet keeps insertion order, so the same items ticked in a different order give
        // a different hash.
        for (int itemIndex : this.buyBasket) {
            hash = this.mixBuyTransactionFingerprint(hash, itemIndex);
        }
        return hash;
    }

    // Fold one buy item's quantity, price, currency, and barter data into the
    // current fingerprint, using -1 markers for missing or malformed entries.
    private long mixBuyTransactionFingerprint(long hash, int itemIndex) {
        hash = mixFingerprint(hash, itemIndex);
        // An index out of range or a non-object entry still changes the hash (itemIndex then -1)
        // instead of throwing.
        if (itemIndex < 0 || itemIndex >= this.runtimeItems.size() || !this.runtimeItems.get(itemIndex).isJsonObject()) {
            return mixFingerprint(hash, -1L);
        }
        JsonObject item = this.runtimeItems.get(itemIndex).getAsJsonObject();
        RuntimeBuyItem runtimeItem = this.runtimeBuyItem(item);
        int quantity = this.buyTransactionQuantity(itemIndex);
        hash = mixFingerprint(hash, quantity);
        hash = mixFingerprint(hash, ShopDocument.intValue(item, "count", 1));
        hash = mixFingerprint(hash, ShopDocument.intValue(item, "price", 0));
        hash = mixFingerprint(hash, runtimeItem.payment().logicalKey().hashCode());
        hash = mixFingerprint(hash, runtimeItem.payment().valid() ? 1L : 0L);
        if (ShopBarterCosts.enabled(item)) {
            try {
                for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(item)) {
                    hash = mixFingerprint(hash, cost.key().hashCode());
                    hash = mixFingerprint(hash, cost.count());
                    hash = mixFingerprint(hash, this.barterOwned(cost));
                }
            } catch (RuntimeException invalid) {
                hash = mixFingerprint(hash, -1L);
            }
        }
        // The player's balance is part of the state, so earning or spending currency invalidates
        // the preview even if the basket is unchanged.
        return mixFingerprint(hash, this.playerCurrencyAmount(runtimeItem.payment()));
    }

    private static long mixFingerprint(long hash, long value) {
        return (hash ^ value) * 1099511628211L;
    }

    private int transactionViewerViewportHeight(RuntimeRect rect) {
        // Header, a 2 px gap and footer come off the viewer height. The result is at least 1 for a
        // real rect, so callers can divide by it, and 0 when there is no rect.
        return rect == null ? 0 : Math.max(1, rect.h - this.transactionHeaderHeight(rect) - 2 - this.transactionViewerFooterHeight());
    }

    private int transactionContentHeight(List<TransactionLine> lines) {
        // All rows share one height (the tallest line), so content height is a plain product.
        return lines.size() * this.transactionViewerRowHeight();
    }

    // Every row gets the height of the tallest measured line, at least 24.
    private int transactionViewerRowHeight() {
        RuntimeRect rect = this.transactionViewerRect();
        int width = Math.max(1, rect.w - 54);
        // The floor is 24 even for an empty list. For example, name 9 + detail 9 + amount 9 + 8
        // padding gives 35.
        int height = 24;
        for (TransactionLine line : this.currentTransactionLines()) {
            height = Math.max(height,
                    ShopRowFlow.textHeight(line.name(), width, this.font::width)
                    + ShopRowFlow.textHeight(line.detail(), width, this.font::width)
                    + (NumismaticsMoneyUi.currencyKey(line.currencyKey())
                    ? NumismaticsMoneyUi.height(this.font, line.amountText(), width)
                    : ShopRowFlow.textHeight(line.amountText(), width, this.font::width)) + 8);
        }
        return height;
    }

    // Footer height fits the measured total label and amount, capped at a third of the viewer.
    private int transactionViewerFooterHeight() {
        RuntimeRect rect = this.transactionViewerRect();
        if (rect == null) {
            return 18;
        }
        TransactionTotal total = this.currentTransactionSnapshot().total();
        // After a 24 px inset the label takes a third and the amount the rest. For example, w=300
        // gives label 92 and amount 184.
        int labelWidth = Math.max(1, (rect.w - 24) / 3);
        int amountWidth = Math.max(1, rect.w - 24 - labelWidth);
        int measured = Math.max(
                ShopTextLayout.flow(total.label(), labelWidth - 10, 1.0f, this.font::width).height(),
                ShopTextLayout.flow(total.amountText(), amountWidth - 10, 1.0f, this.font::width).height()
        ) + 8;
        boolean coins = this.currentTransactionLines().stream()
                .anyMatch(line -> NumismaticsMoneyUi.currencyKey(line.currencyKey()));
        // Coin-style amounts from Numismatics need a taller minimum footer.
        int minimum = coins ? 24 : 18;
        // If a third of the viewer is below the minimum, the minimum wins. For example, h=45 gives
        // a cap of 15, so the footer is 18 (or 24 with coins).
        return Math.min(Math.max(minimum, measured), Math.max(minimum, rect.h / 3));
    }

    // Header height fits the measured mode title, capped at a third of the viewer.
    private int transactionHeaderHeight(RuntimeRect rect) {
        String title = "sell".equals(this.mode)
                ? this.componentText("transaction_viewer", "transaction_sell", "Sell Preview")
                : this.componentText("transaction_viewer", "transaction_buy", "Buy Preview");
        // In page mode, width is reserved on the right for the page buttons and field (86 px plus
        // an 8 px margin).
        int width = Math.max(1, rect.w - 16 - (this.transactionViewerPageMode() ? 96 : 0));
        return Math.min(Math.max(22,
                ShopTextLayout.flow(title, width - 10, 1.0f, this.font::width).height() + 12),
                Math.max(22, rect.h / 3));
    }

    // Place the first scrolling row immediately below the variable-height header.
    private int transactionViewerRowTop(RuntimeRect rect) {
        return rect.y + this.transactionHeaderHeight(rect);
    }

    private int maxTransactionViewerScroll(int total, int viewportHeight) {
        return Math.max(0, total - Math.max(0, viewportHeight));
    }

    /**
     * Zero-based last page. For example, total 100 and visible 40 give 2, that is three pages. A
     * total of 0 gives page 0.
     */
    private int maxTransactionViewerPage(int total, int viewportHeight) {
        int visible = Math.max(1, viewportHeight);
        return Math.max(0, (Math.max(0, total) - 1) / visible);
    }

    /**
     * Keeps the per-mode scroll offset and page index consistent. In page mode the offset snaps to
     * page*visible; in scroll mode the page is derived from the offset.
     */
    private void normalizeTransactionViewerViewport(int total, int viewportHeight) {
        int visible = Math.max(0, viewportHeight);
        if (visible <= 0 || total <= 0) {
            this.setTransactionViewerScrollOffset(0);
            this.setTransactionViewerPageIndex(0);
            return;
        }
        if (this.transactionViewerPageMode()) {
            int page = clamp(this.transactionViewerPageIndex(), 0, this.maxTransactionViewerPage(total, visible));
            this.setTransactionViewerPageIndex(page);
            this.setTransactionViewerScrollOffset(page * visible);
        } else {
            int scroll = clamp(this.transactionViewerScrollOffset(), 0, this.maxTransactionViewerScroll(total, visible));
            this.setTransactionViewerScrollOffset(scroll);
            this.setTransactionViewerPageIndex(scroll / Math.max(1, visible));
        }
    }

    /**
     * Normalizing writes the clamped values back into the mode's fields, so this getter also
     * mutates state.
     */
    private int transactionViewerPixelOffset(int total, int viewportHeight) {
        this.normalizeTransactionViewerViewport(total, viewportHeight);
        if (this.transactionViewerPageMode()) {
            return clamp(this.transactionViewerPageIndex(), 0,
                    this.maxTransactionViewerPage(total, viewportHeight)) * Math.max(1, viewportHeight);
        }
        return clamp(this.transactionViewerScrollOffset(), 0, this.maxTransactionViewerScroll(total, viewportHeight));
    }

    private int transactionViewerScrollOffset() {
        return "sell".equals(this.mode) ? this.sellTransactionScrollOffset : this.buyTransactionScrollOffset;
    }

    /**
     * Buy and sell keep separate positions, so switching modes restores each one. Negative values
     * are stored as 0.
     */
    private void setTransactionViewerScrollOffset(int value) {
        if ("sell".equals(this.mode)) {
            this.sellTransactionScrollOffset = Math.max(0, value);
        } else {
            this.buyTransactionScrollOffset = Math.max(0, value);
        }
    }

    private int transactionViewerPageIndex() {
        return "sell".equals(this.mode) ? this.sellTransactionPageIndex : this.buyTransactionPageIndex;
    }

    private void setTransactionViewerPageIndex(int value) {
        if ("sell".equals(this.mode)) {
            this.sellTransactionPageIndex = Math.max(0, value);
        } else {
            this.buyTransactionPageIndex = Math.max(0, value);
        }
    }

    private void changeTransactionViewerPage(int delta, int total, int viewportHeight) {
        int next = clamp(this.transactionViewerPageIndex() + delta, 0, this.maxTransactionViewerPage(total, viewportHeight));
        this.setTransactionViewerPageIndex(next);
        this.setTransactionViewerScrollOffset(next * Math.max(1, viewportHeight));
    }

    private RuntimeScrollbarStyle transactionViewerScrollbarStyle() {
        return this.runtimeGui == null
                ? RuntimeScrollbarStyle.defaults(true)
                : this.runtimeGui.scrollbar(this.mode, "transaction_viewer", true);
    }

    private ShopScrollbarGeometry.Geometry transactionViewerScrollbarGeometry(
            RuntimeRect rect,
            int total,
            int viewportHeight,
            int scrollOffset
    ) {
        if (rect == null) {
            // Without a rect, a degenerate geometry at the origin is returned so callers need no
            // null check.
            return ShopScrollbarGeometry.of(0, 0, 1, 0, 4, 0, 14, total, viewportHeight, scrollOffset);
        }
        int rowTop = this.transactionViewerRowTop(rect);
        // Same formula as the viewport height, but allowed to reach 0, so the track can collapse.
        int rowAreaH = Math.max(0, rect.h - this.transactionHeaderHeight(rect) - 2 - this.transactionViewerFooterHeight());
        RuntimeScrollbarStyle style = this.transactionViewerScrollbarStyle();
        return ShopScrollbarGeometry.of(
                rect.x,
                rowTop,
                rect.w,
                rowAreaH,
                style.width(),
                style.rightInset(),
                style.minimumThumbHeight(),
                total,
                viewportHeight,
                scrollOffset
        );
    }

    /**
     * The page controls are anchored to the top-right: 18+3+44+3+18 = 86 px wide, 8 px from the
     * right edge and 4 px down. For example, x=10, w=300 puts the left button at 216.
     */
    private RuntimeRect transactionViewerPageLeftRect(RuntimeRect rect) {
        int buttonW = 18;
        int fieldW = 44;
        int gap = 3;
        int totalW = buttonW * 2 + fieldW + gap * 2;
        int x = rect.x + rect.w - totalW - 8;
        int y = rect.y + 4;
        return new RuntimeRect(x, y, buttonW, 16);
    }

    private RuntimeRect transactionViewerPageFieldRect(RuntimeRect rect) {
        RuntimeRect left = this.transactionViewerPageLeftRect(rect);
        return new RuntimeRect(left.x + left.w + 3, left.y, 44, left.h);
    }

    private RuntimeRect transactionViewerPageRightRect(RuntimeRect rect) {
        RuntimeRect field = this.transactionViewerPageFieldRect(rect);
        return new RuntimeRect(field.x + field.w + 3,
                field.y, 18, field.h);
    }

    // Draw the transaction scrollbar, preferring the skin renderer and falling back to plain fills.
    private void drawTransactionViewerScrollbar(
            GuiGraphics graphics,
            RuntimeRect rect,
            int total,
            int viewportHeight,
            int mouseX,
            int mouseY
    ) {
        RuntimeScrollbarStyle style = this.transactionViewerScrollbarStyle();
        ShopScrollbarGeometry.Geometry geometry = this.transactionViewerScrollbarGeometry(
                rect, total, viewportHeight, this.transactionViewerScrollOffset());
        if (!geometry.visible()) {
            return;
        }
        boolean hovered = geometry.contains(mouseX, mouseY, 3);
        int thumb = this.transactionViewerScrollbarDragging
                ? style.dragThumbArgb()
                : hovered ? style.hoverThumbArgb() : style.thumbArgb();
        // The skin renderer returns true when it drew the scrollbar itself. Only otherwise are the
        // plain track and thumb filled, track first so the thumb lies on top.
        if (DrmUiSkinRenderer.drawScrollbar(graphics, this.runtimeRenderProfile(), geometry.trackX(), geometry.trackY(),
                geometry.trackW(), geometry.trackH(), geometry.thumbY(), geometry.thumbH(), true,
                this.transactionViewerScrollbarDragging || hovered)) {
            return;
        }
        graphics.fill(geometry.trackX(), geometry.trackY(),
                geometry.trackX() + geometry.trackW(), geometry.trackY() + geometry.trackH(), style.trackArgb());
        graphics.fill(geometry.trackX(), geometry.thumbY(),
                geometry.trackX() + geometry.trackW(), geometry.thumbY() + geometry.thumbH(), thumb);
    }

    private void drawTransactionViewerPageControls(
            GuiGraphics graphics,
            RuntimeRect rect,
            int total,
            int viewportHeight,
            int mouseX,
            int mouseY
    ) {
        // Page controls appear only when content overflows one viewport.
        if (total <= viewportHeight || viewportHeight <= 0) {
            return;
        }
        int maxPage = this.maxTransactionViewerPage(total, viewportHeight);
        int page = clamp(this.transactionViewerPageIndex(), 0, maxPage);
        RuntimeRect left = this.transactionViewerPageLeftRect(rect);
        RuntimeRect field = this.transactionViewerPageFieldRect(rect);
        this.transactionViewerPageRightRect(rect);
        this.drawRuntimeButton(graphics, left, "<", page <= 0, mouseX, mouseY, "transaction_viewer");
        this.drawField(graphics, field.x, field.y, field.w, field.h, false, "transaction_viewer");
        // The page number is shown 1-based.
        this.drawCenteredRuntimeText(graphics, page + 1 + "/" + (maxPage + 1), field, -920071);
    }

    // Ask the runtime GUI for an NPC preview rectangle; a missing one is cached as MISSING_RECT.
    private RuntimeRect npcRenderRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedNpcRenderRect != null) {
            // A cached MISSING_RECT becomes null for callers.
            return this.cachedNpcRenderRect == MISSING_RECT ? null : this.cachedNpcRenderRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.npcRenderRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        this.cachedNpcRenderRect = custom == null ? MISSING_RECT : this.cleanRect(custom, 32, 48);
        return this.cachedNpcRenderRect == MISSING_RECT ? null : this.cachedNpcRenderRect;
    }

    // Ask the runtime GUI where the current currency icon should be drawn.
    private RuntimeRect currencyIconRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedCurrencyIconRect != null) {
            return this.cachedCurrencyIconRect == MISSING_RECT ? null : this.cachedCurrencyIconRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.currencyIconRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        this.cachedCurrencyIconRect = custom == null ? MISSING_RECT : this.cleanRect(custom, 16, 16);
        return this.cachedCurrencyIconRect == MISSING_RECT ? null : this.cachedCurrencyIconRect;
    }

    // Ask the runtime GUI where the current currency amount should be drawn.
    private RuntimeRect currencyDisplayRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedCurrencyDisplayRect != null) {
            return this.cachedCurrencyDisplayRect == MISSING_RECT ? null : this.cachedCurrencyDisplayRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.currencyDisplayRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        // Stores the sentinel so a missing display rect is not requested again until the layout
        // cache resets.
        if (custom == null) {
            this.cachedCurrencyDisplayRect = MISSING_RECT;
            return null;
        }
        this.cachedCurrencyDisplayRect = this.cleanRect(custom, 96, 24);
        return this.cachedCurrencyDisplayRect;
    }

    private boolean npcRenderVisibleFromGui() {
        return this.runtimeGui != null && this.runtimeGui.hasNpcRender(this.mode);
    }

    private int buyControlsX(int left, int rowWidth) {
        int controlsW = 58 + 22 + 24;
        int actionX = this.buyActionButtonX(rowWidth);
        // The preferred x sits left of the price area. max is never below min, so the clamp range
        // is always valid and the text column keeps at least 132 px.
        int priceLeft = actionX - 8 - 104;
        int preferred = priceLeft - controlsW - 18;
        int min = this.buyTextX(left) + 132;
        int max = Math.max(min, actionX - controlsW - 100 - 26);
        return clamp(preferred, min, max);
    }

    private int itemSlotsRowInset() {
        return 4;
    }

    private int buyRowX() {
        return this.listLeft() + this.itemSlotsRowInset();
    }

    private int buyCheckboxX(int left) {
        return this.buyRowX() + 8;
    }

    private int buyItemIconX(int left) {
        return this.buyRowX() + 32;
    }

    private int buyTextX(int left) {
        return this.buyRowX() + 56;
    }

    private int buyPriceIconX(int left, int rowWidth) {
        // The price icon stays at least 220 px right of the text start, even if that pushes it
        // past the action button.
        return Math.max(this.buyTextX(left) + 220, this.buyActionButtonX(rowWidth) - 32 - 12);
    }

    private int buyActionButtonWidth(int rowWidth) {
        // Rows narrower than 420 get the smaller action button.
        return rowWidth < 420 ? 52 : 56;
    }

    private int buyActionButtonX(int rowWidth) {
        return this.buyRowX() + rowWidth - this.buyActionButtonWidth(rowWidth) - 6;
    }

    // Convert row-local product+control flow cells into absolute runtime rectangles.
    private ShopRowLayout shopRowLayout(int rowX, int rowY, int rowWidth, boolean reserveAction) {
        ShopRowFlow.Controls flow = this.buyControlFlow(rowWidth);
        int controlsY = this.rowControlsY(rowY, flow);
        int controlsX = this.rowControlsX(rowX, rowWidth, flow);
        ShopRowFlow.Cell q = flow.cells().get(0);
        ShopRowFlow.Cell p = flow.cells().get(1);
        // cachedProductRow must already be set. Inline rows give the info box the full row height;
        // otherwise it ends 6 px above the controls.
        RuntimeRect info = new RuntimeRect(rowX + 56, rowY + 4, this.flowTextWidth(), this.cachedProductRow.inline() ? this.rowHeight() - 8 : controlsY - rowY - 6);
        RuntimeRect quantity = new RuntimeRect(controlsX + q.x(), controlsY + q.y(), q.width(), q.height());
        RuntimeRect price = new RuntimeRect(controlsX + p.x(), controlsY + p.y(), p.width(), p.height());
        RuntimeRowMetrics metrics = this.runtimeGui == null ? null : this.runtimeGui.itemSlotsMetrics(this.mode);
        // Scaled metrics are bounded: buttons 18–24 px, a field of 0 when none is configured or at
        // least 24 px, and gaps 0–16 px. Without metrics the defaults are 20, 0 and 4.
        int buttonW = metrics == null ? 20 : Math.max(18, Math.min(24, this.scaledRowMetric(metrics.choiceWidth(), metrics, rowWidth)));
        int fieldW = metrics == null || metrics.choiceFieldWidth() <= 0
                ? 0 : Math.max(24, this.scaledRowMetric(metrics.choiceFieldWidth(), metrics, rowWidth));
        int gap = metrics == null ? 4 : clamp(this.scaledRowMetric(metrics.choiceGapX(), metrics, rowWidth), 0, 16);
        // The action rect has zero width at the row's right edge.
        return new ShopRowLayout(info, quantity, price, new RuntimeRect(rowX + rowWidth, controlsY, 0, 20), buttonW, fieldW, gap);
    }

    // Reuse row layouts between frames until the row origin, width or visible row count changes.
    private ShopRowLayout cachedBuyRowLayout(int visibleIndex, int rowX, int firstRowY, int rowWidth, int visibleRows) {
        int safeRows = Math.max(0, visibleRows);
        // Any change of origin, width or row count discards every cached layout.
        if (this.cachedBuyRowX != rowX || this.cachedBuyRowY != firstRowY
                || this.cachedBuyRowWidth != rowWidth || this.cachedBuyRowLayouts.length != safeRows) {
            this.cachedBuyRowX = rowX;
            this.cachedBuyRowY = firstRowY;
            this.cachedBuyRowWidth = rowWidth;
            this.cachedBuyRowLayouts = new ShopRowLayout[safeRows];
        }
        // An index past the end reuses the last slot.
        int index = clamp(visibleIndex, 0, Math.max(0, safeRows - 1));
        // With no visible rows, a layout is built each call and not cached.
        if (safeRows == 0) {
            return this.shopRowLayout(rowX, firstRowY, rowWidth, false);
        }
        ShopRowLayout cached = this.cachedBuyRowLayouts[index];
        if (cached == null) {
            cached = this.shopRowLayout(rowX, firstRowY + index * this.rowStride(), rowWidth, false);
            this.cachedBuyRowLayouts[index] = cached;
        }
        return cached;
    }

    // Only the 16x16 item icon is the product tooltip hover target.
    private boolean buyProductTooltipHovered(int mouseX, int mouseY, int iconX, int iconY) {
        return this.inside(mouseX, mouseY, iconX, iconY, 16, 16);
    }

    private int scaledRowMetric(int value, RuntimeRowMetrics metrics, int rowWidth) {
        if (metrics == null || metrics.sourceWidth() <= 0) {
            return value;
        }
        // Scales a metric by rowWidth/sourceWidth. For example, 20 at source 400 and row 300 gives
        // 15. Results never drop below 0, and a source width of 0 or less leaves the value
        // unscaled.
        return Math.max(0, (int) Math.round(value * ((double) rowWidth / (double) metrics.sourceWidth())));
    }

}
