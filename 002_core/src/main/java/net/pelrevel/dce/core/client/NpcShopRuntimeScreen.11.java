package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.layout.ShopRowFlow;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-only screen that lists buy offers and sell offers, sharing one row-height measurement and
 * scrollbar geometry between both modes.
 */
@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    @Environment(EnvType.CLIENT)
    private record SellOfferRow(int sellItemIndex, JsonObject data, ItemStack displayStack, int sourceSlot, int ownedCount,
                                int unit, int price, String name) {
        /**
         * A row can be sold only if it has a source slot, the player owns at least one full unit,
         * and the stack is non-empty.
         */
        boolean available() {
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRowMetrics(int sourceWidth, int choiceStartX, int choiceStartY, int choiceGapX,
                                     int choiceGapY, int choiceInfoGapX, int choiceStockPriceGapX, int choiceStockWidth,
                                     int choicePriceWidth, int choiceWidth, int choiceHeight, int choiceFieldWidth,
                                     int sellChoiceWidth, int sellChoiceHeight, int sellChoiceFieldWidth,
                                     int sellChoiceGapX, int sellChoiceGroupGapX, int sellChoiceStepWidth,
                                     int sellChoiceAllWidth, int sellChoiceClearWidth,
                                     RuntimeStockTimerStyle stockTimerStyle) {
        /**
         * A null timer style is replaced with the defaults, so readers of stockTimerStyle never
         * need a null check.
         */
        RuntimeRowMetrics {
            stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
        }
    }

    private final EditorHoverTextController moneyHover = new EditorHoverTextController();
    private final RuntimeShopGui runtimeGui;
    private JsonArray runtimeItems = new JsonArray();
    private final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    private boolean runtimeItemDescriptionEnabled;
    private boolean runtimeSearchBarEnabled;
    private String runtimeItemListMode = "scroll";
    /**
     * Starts as kind NONE, so the numismatics checks stay false until a real payment is assigned.
     */
    private ShopCurrencyResolver.Resolved runtimeShopPayment = new ShopCurrencyResolver.Resolved(
            ShopCurrencySpec.Kind.NONE, null, "", "", "", "", "runtime catalog not compiled");
    private String runtimeShopCurrencyName = "currency";

    private RuntimeRect rowQuantityMinusRect(ShopRowLayout layout) {
        return layout.quantityMinus;
    }

    private RuntimeRect rowQuantityPlusRect(ShopRowLayout layout) {
        return layout.quantityPlus;
    }

    private RuntimeRect rowQuantityFieldRect(ShopRowLayout layout) {
        return layout.quantityField;
    }

    /**
     * The key names the label's viewport state. Callers build it from the rect position, so two
     * labels drawn at the same spot share that state.
     */
    private void drawCompleteShopLabel(GuiGraphics graphics, Object key, String text, RuntimeRect rect,
                                       int color, float scale, boolean centered, boolean rightAligned) {
        ShopTextLayout.Flow flow = ShopTextLayout.flow(
                text,
                Math.max(1, rect.w - 10),
                scale,
                font::width);
        // The label is never taller than its rect or than its wrapped text, and it is at least 1
        // px tall. Any spare height is split to centre the label vertically.
        int height = Math.min(Math.max(1, rect.h), Math.max(1, flow.height()));
        int y = rect.y + Math.max(0, (rect.h - height) / 2);
        runtimeLabels.drawAligned(graphics, font, key,
                List.of(DochiGameEditorText.literal(LegacyTextFormatting.render(text))),
                rect.x, y, rect.w, height, color, centered, rightAligned, runtimeRenderProfile(), scale);
    }

    /**
     * A barter item selected in buy mode never gets the numismatics header. Otherwise the selected
     * item's payment decides, and with no selection the shop-wide payment decides.
     */
    private boolean numismaticsHeader() {
        JsonObject selected = "buy".equals(mode) ? selectedItemData() : null;
        if (selected != null && ShopBarterCosts.enabled(selected)) {
            return false;
        }
        ShopCurrencyResolver.Resolved payment = selected == null
                ? runtimeShopPayment
                : runtimeBuyItem(selected).payment();
        return payment != null && payment.kind() == ShopCurrencySpec.Kind.NUMISMATICS;
    }

    private void drawNumismaticsAmount(GuiGraphics graphics, String text, RuntimeRect rect, int color, int alignment) {
        NumismaticsMoneyUi.draw(graphics, font, text,
                rect.x + 4, rect.y + 2, Math.max(1, rect.w - 8), Math.max(1, rect.h - 4), color, alignment);
        NumismaticsMoneyUi.hover(moneyHover, rect.x, rect.y, rect.w, rect.h);
    }

    private void drawCenteredPriceText(GuiGraphics graphics, RuntimeRect priceRect, String text,
                                       ItemStack currencyStack, int color) {
        // When there is a currency icon, 22 px on the right is kept free for it. The 16 px item is
        // drawn 20 px in from the right edge and centred vertically.
        boolean hasIcon = currencyStack != null && !currencyStack.isEmpty();
        int iconWidth = hasIcon ? 22 : 0;
        RuntimeRect label = new RuntimeRect(
                priceRect.x + 4, priceRect.y + 3, Math.max(1, priceRect.w - 8 - iconWidth),
                Math.max(1, priceRect.h - 6));
        drawCompleteShopLabel(graphics, "price:" + priceRect.x + ":" + priceRect.y,
                text, label, color, 1.0f, true, false);
        if (hasIcon) {
            ItemRenderUtil.renderWithCount(graphics, font, currencyStack,
                    priceRect.x + priceRect.w - 20, priceRect.y + Math.max(0, (priceRect.h - 16) / 2));
        }
    }

    private void drawCenteredRuntimeText(GuiGraphics graphics, String text, RuntimeRect rect, int color) {
        drawCompleteShopLabel(graphics, "control:" + rect.x + ":" + rect.y, text,
                new RuntimeRect(rect.x + 3, rect.y + 3, Math.max(1, rect.w - 6), Math.max(1, rect.h - 6)),
                color, 1.0f, true, false);
    }

    /**
     * An existing edit box draws its own value, so the text fallback is drawn only when there is
     * no box. The fallback never shows less than 1.
     */
    private void drawCenteredFieldValue(GuiGraphics graphics, RuntimeRect rect, EditBox box, int fallback, int color) {
        if (box != null) {
            return;
        }
        drawCenteredRuntimeText(graphics, Integer.toString(Math.max(1, fallback)), rect, color);
    }

    private String mode;
    private int scrollOffset;
    private int sellScrollOffset;
    private int selectedItemIndex;
    private int selectedSellSlot;
    /**
     * -1 means not measured yet. rowHeight() fills this and cachedProductRow together.
     */
    private int cachedFlowRowHeight = -1;
    private ShopRowFlow.ProductRow cachedProductRow;
    private int flowRowWidth() { return Math.max(36, listWidth() - 32); }
    private int flowTextWidth() {
        // rowHeight() is called only for its side effect of filling cachedProductRow.
        if (cachedProductRow == null) rowHeight();
        return cachedProductRow.infoWidth();
    }
    private int rowControlsX(int rowX, int width, ShopRowFlow.Controls flow) {
        if (cachedProductRow == null) rowHeight();
        // Inline rows put the controls against the right edge with an 8 px margin. Stacked rows
        // indent them 8 px from the left.
        return rowX + (cachedProductRow.inline() ? width - flow.width() - 8 : 8);
    }
    private int rowControlsY(int rowY, ShopRowFlow.Controls flow) {
        // rowHeight() must run before cachedProductRow is read here.
        int pitch = rowHeight();
        return rowY + cachedProductRow.controlsY(pitch, flow.height());
    }
    private ShopRowFlow.Controls buyControlFlow(int width) {
        RuntimeRowMetrics m = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        // With no metrics these fall back to fixed sizes. Otherwise each metric is scaled to the
        // row width and clamped, for example a button height of 18–28 px.
        int h = m == null ? 20 : clamp(scaledRowMetric(m.choiceHeight(), m, width), 18, 28);
        int gap = m == null ? 6 : clamp(scaledRowMetric(m.choiceStockPriceGapX(), m, width), 4, 16);
        int stockWidth = m == null ? 96 : Math.max(96, scaledRowMetric(m.choiceStockWidth(), m, width));
        if (m != null && m.choiceFieldWidth() > 0) {
            int button = clamp(scaledRowMetric(m.choiceWidth(), m, width), 18, 24);
            int field = Math.max(24, scaledRowMetric(m.choiceFieldWidth(), m, width));
            int innerGap = clamp(scaledRowMetric(m.choiceGapX(), m, width), 0, 16);
            // The stock column must fit minus, field and plus with their gaps. For example, button
            // 20, field 40 and gap 4 give 20*2+40+4*2 = 88, so the 96 px floor still wins.
            stockWidth = Math.max(stockWidth, button * 2 + field + innerGap * 2);
        }
        int priceWidth = m == null ? 72 : Math.max(60, scaledRowMetric(m.choicePriceWidth(), m, width));
        int priceHeight = h;
        for (JsonElement value : runtimeItems) {
            if (!value.isJsonObject()) continue;
            // The product uses long arithmetic so that a large price times 999999 cannot overflow
            // int.
            RuntimeBuyItem item = runtimeBuyItem(value.getAsJsonObject());
            // Measure a large total so the price column fits any purchased quantity.
            String amount = item.price() <= 0 ? shopText("free", "Free")
                    : Long.toString(item.price() * 999999L);
            priceHeight = Math.max(priceHeight, ShopTextLayout.flow(amount,
                    Math.max(1, priceWidth - 40), 1f, font::width).height() + 6);
        }
        return ShopRowFlow.controls(Math.max(1, width - 16), gap,
                new int[] { stockWidth, priceWidth }, new int[] { h, priceHeight });
    }
    private ShopRowFlow.Controls sellControlFlow(int width) {
        // Widths under 320 px use the narrow control set, and the gap between controls is never
        // below 3 px.
        return ShopRowFlow.controls(Math.max(1, width - 12), sellRowControlHeight(width),
                Math.max(3, sellRowControlGap(width < 320, width)),
                sellRowControlWidths(width < 320, width));
    }
    /**
     * The measured height is cached, but the returned value is always capped at the list height so
     * a single row can never overflow the list.
     */
    private int rowHeight() {
        if (cachedFlowRowHeight >= 0) {
            return Math.min(cachedFlowRowHeight, listHeight());
        }
        boolean sell = "sell".equals(mode);
        // Names are measured with a floor of 80 px, so short catalogs still get a usable name
        // column.
        int preferredNameWidth = 80;
        if (sell) {
            for (SellOfferRow row : sellOfferRows()) {
                preferredNameWidth = Math.max(preferredNameWidth,
                        font.width(row.name()));
            }
        } else {
            for (JsonElement value : runtimeItems) {
                if (!value.isJsonObject()) continue;
                preferredNameWidth = Math.max(preferredNameWidth, font.width(
                        runtimeBuyItem(value.getAsJsonObject()).name()));
            }
        }
        ShopRowFlow.Controls flow = sell
                ? sellControlFlow(flowRowWidth())
                : buyControlFlow(flowRowWidth());
        cachedProductRow = ShopRowFlow.product(flowRowWidth(),
                sell ? 32 : 56, preferredNameWidth, flow);
        int textHeight = 20;
        int width = cachedProductRow.infoWidth();
        if (sell) {
            for (SellOfferRow row : sellOfferRows()) {
                // Available rows are measured with a staged count of 999999, which reserves room
                // for the widest " / x<count>" suffix. Unavailable rows are measured with 0, which
                // adds no suffix.
                String detail = sellRowDetail(row, row.available() ? 999999 : 0);
                int detailHeight = runtimeShopPayment.kind() == ShopCurrencySpec.Kind.NUMISMATICS
                        && row.available() && row.price() > 0
                        ? NumismaticsMoneyUi.height(font, detail, width)
                        : ShopRowFlow.textHeight(detail, width, font::width);
                textHeight = Math.max(textHeight,
                        ShopRowFlow.textHeight(row.name(), width, font::width)
                                + detailHeight);
            }
        } else {
            for (JsonElement value : runtimeItems) {
                if (!value.isJsonObject()) continue;
                RuntimeBuyItem item = runtimeBuyItem(value.getAsJsonObject());
                // When a stock timer is shown, the stock line wraps in the width left beside it,
                // which is the timer width plus 4 px less than the info width.
                int timerGap = item.timerStyle() == null
                        ? 0 : stockTimerWidth(item.timerStyle()) + 4;
                textHeight = Math.max(textHeight,
                        ShopRowFlow.textHeight(item.name(), width, font::width)
                                + ShopRowFlow.textHeight(item.stockLine(), Math.max(1, width - timerGap), font::width));
            }
        }
        cachedFlowRowHeight = cachedProductRow.height(textHeight, flow.height());
        return Math.min(cachedFlowRowHeight, listHeight());
    }
    /**
     * Adds a 4 px gap between rows.
     */
    private int rowStride() { return rowHeight() + 4; }
    /**
     * Example with price 5, unit 2 and staged 3: the money text, then " / x2", then " / x3". With
     * staged 0 there is no trailing part.
     */
    private String sellRowDetail(SellOfferRow row, int staged) {
        String value = !row.available()
                ? shopText("not_in_inventory", "not in inventory")
                : row.price() <= 0 ? shopText("no_price", "no price")
                : runtimeMoneyText(row.price(), runtimeShopCurrencyName) + " / x" + row.unit();
        return value + (staged > 0 ? " / x" + staged : "");
    }
    /**
     * Returns the y just below the drawn detail, so the caller can stack further text under it.
     */
    private int drawSellMoneyDetail(GuiGraphics graphics, SellOfferRow row, int staged,
                                    int x, int y, int width, int color) {
        if (runtimeShopPayment.kind() == ShopCurrencySpec.Kind.NUMISMATICS
                && row.available() && row.price() > 0) {
            String text = sellRowDetail(row, staged);
            int height = NumismaticsMoneyUi.height(font, text, width);
            NumismaticsMoneyUi.draw(graphics, font, text, x, y, width, height, color, -1);
            NumismaticsMoneyUi.hover(moneyHover, x, y, width, height);
            return y + height;
        }
        return drawFlowText(graphics, sellRowDetail(row, staged), x, y, width, color);
    }
    /**
     * Each wrapped line advances y by 10 px, and the returned y is just below the last line.
     */
    private int drawFlowText(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        for (String line : ShopRowFlow.wrap(text, width, font::width)) {
            graphics.drawString(font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }
    /**
     * The +4 accounts for the last row having no trailing gap. For example, list height 116 and
     * row height 20 give stride 24, and 120/24 = 5 rows. The result is clamped to 1..32.
     */
    private int visibleRows() {
        return Math.max(1, Math.min(32, Math.max(1, (listHeight() + 4) / rowStride())));
    }
    /**
     * Returns 0 when every item fits, so the offset can only be 0.
     */
    private int maxScroll(int size) {
        return Math.max(0, size - visibleRows());
    }
    private int listTop() { return listY() - panelTop(); }
    private int listLeft() { return itemSlotsContentRect().x; }
    private int listY() { return itemSlotsContentRect().y; }
    private int listWidth() { return itemSlotsContentRect().w; }
    private int listHeight() { return itemSlotsContentRect().h; }
    private int inventoryTop() { return playerInventoryRect().y - panelTop(); }
    private int descriptionTop() { return itemDescriptionRect().y - panelTop(); }
    private int descriptionHeight() { return itemDescriptionRect().h; }
    private int descriptionLeft() { return itemDescriptionRect().x; }
    private int descriptionWidth() { return itemDescriptionRect().w; }
    /**
     * Width is kept for the scrollbar only when one is shown, meaning list mode with more items
     * than rows. Rows never get narrower than 36 px.
     */
    private int buyRowWidth(int totalItems) {
        RuntimeScrollbarStyle style = itemScrollbarStyle();
        int scrollbarInset = !pageMode() && totalItems > visibleRows()
                ? style.width() + style.rightInset() + 6 : 0;
        return Math.max(36, listWidth() - scrollbarInset - itemSlotsRowInset() * 2);
    }
    private int sellRowWidth(int totalItems) {
        RuntimeScrollbarStyle style = itemScrollbarStyle();
        // Sell rows always keep at least 8 px on the right, even when there is no scrollbar.
        int reserved = totalItems > visibleRows() && !pageMode()
                ? style.width() + style.rightInset() + 6 : 8;
        return Math.max(36, sellInventoryListWidth() - reserved);
    }
    private int sellInventoryListX() { return listLeft(); }
    private int sellInventoryListY() { return listY(); }
    private int sellInventoryListWidth() {
        if (runtimeGui != null) return listWidth();
        return Math.max(150, panelWidth() - 36);
    }
    private int sellSelectionListX() { return sellBasketRect().x; }
    private int sellSelectionListWidth() { return sellBasketRect().w; }
    private int sellInventoryListHeight() {
        if (runtimeGui != null) return listHeight();
        // Without a runtime GUI, the height is exactly the visible rows minus the last row's
        // trailing gap.
        return visibleRows() * rowStride() - 4;
    }
    private int sellSelectionListHeight() { return sellBasketRect().h; }
    /**
     * The result is cached in cachedSellBasketRect. A custom rect from the runtime GUI replaces
     * the default placement.
     */
    private RuntimeRect sellBasketRect() {
        ensureLayoutCacheCurrent();
        if (cachedSellBasketRect != null) return cachedSellBasketRect;
        RuntimeRect panel = panelRect();
        RuntimeRect custom = runtimeGui == null ? null
                : runtimeGui.sellBasketRect(mode, width, height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            cachedSellBasketRect = cleanRect(custom, 120, 30);
            return cachedSellBasketRect;
        }
        // Without a custom layout the basket sits to the right of the inventory list.
        int x = sellInventoryListX() + sellInventoryListWidth() + 12;
        cachedSellBasketRect = new RuntimeRect(x, sellInventoryListY(),
                Math.max(150, panelWidth() - 36 - sellInventoryListWidth() - 12), sellInventoryListHeight());
        return cachedSellBasketRect;
    }
    private int maxSellScroll(int size) { return maxScroll(size); }
    /**
     * Returns the item's index in runtimeItems, not its position in the filtered list. Returns -1
     * for an empty or filtered-out catalog or a miss. Only rows that are currently visible are
     * tested.
     */
    private int rowIndexAt(double mouseX, double mouseY) {
        JsonArray items = runtimeItems;
        if (items.size() == 0) return -1;
        List<Integer> itemIndices = filteredBuyItemIndices(items);
        if (itemIndices.isEmpty()) return -1;
        int visible = visibleRows();
        int x = buyRowX();
        int y = listY();
        int w = buyRowWidth(itemIndices.size());
        int firstVisible = firstVisibleItemIndex(itemIndices.size());
        int visibleCount = Math.min(visible, Math.max(0, itemIndices.size() - firstVisible));
        for (int i = 0; i < visibleCount; i++) {
            int rowY = y + i * rowStride();
            if (inside(mouseX, mouseY, x, rowY, w, rowHeight())) {
                return itemIndices.get(firstVisible + i);
            }
        }
        return -1;
    }
    /**
     * Page mode has no scrollbar. Hits get 4 px of slop around the bar, which is wider than the 3
     * px hover slop used when drawing.
     */
    private boolean shopItemScrollbarContains(double mouseX, double mouseY) {
        int total = "sell".equals(mode) ? sellOfferRows().size() : filteredBuyItemIndices().size();
        int visible = visibleRows();
        if ("sell".equals(mode)) {
            if (pageMode()) return false;
            return shopItemScrollbarGeometry(sellInventoryListX(), sellInventoryListY(), sellInventoryListWidth(),
                    sellInventoryListHeight(), total, visible)
                    .contains(mouseX, mouseY, 4);
        }
        if (pageMode()) return false;
        return shopItemScrollbarGeometry(listLeft(), listY(), listWidth(), listHeight(), total, visible)
                .contains(mouseX, mouseY, 4);
    }
    private void updateShopItemScrollFromMouse(double mouseY) {
        int total = "sell".equals(mode) ? sellOfferRows().size() : filteredBuyItemIndices().size();
        int visible = visibleRows();
        int maxScroll = Math.max(0, total - visible);
        // When everything fits, the offset is reset and nothing is saved or rebuilt.
        if (maxScroll <= 0) {
            if ("sell".equals(mode)) sellScrollOffset = 0;
            else scrollOffset = 0;
            return;
        }
        int listX = "sell".equals(mode) ? sellInventoryListX() : listLeft();
        int listY = "sell".equals(mode) ? sellInventoryListY() : listY();
        int listW = "sell".equals(mode) ? sellInventoryListWidth() : listWidth();
        int listH = "sell".equals(mode) ? sellInventoryListHeight() : listHeight();
        int nextOffset = ShopScrollbarGeometry.offsetForMouse(
                shopItemScrollbarGeometry(listX, listY, listW, listH, total, visible),
                mouseY);
        if ("sell".equals(mode)) sellScrollOffset = clamp(nextOffset, 0, maxScroll);
        else scrollOffset = clamp(nextOffset, 0, maxScroll);
        // State is saved and buttons are rebuilt after every change, because button positions
        // follow the scroll offset.
        saveSessionState();
        rebuildShopButtons();
    }
    private RuntimeScrollbarStyle itemScrollbarStyle() {
        return runtimeGui == null
                ? RuntimeScrollbarStyle.defaults(false)
                : runtimeGui.scrollbar(mode, "item_slots", false);
    }
    private ShopScrollbarGeometry.Geometry shopItemScrollbarGeometry(int listX, int listY, int listWidth,
                                                                     int listHeight, int total, int visible) {
        RuntimeScrollbarStyle style = itemScrollbarStyle();
        int currentScroll = "sell".equals(mode) ? sellScrollOffset : scrollOffset;
        return ShopScrollbarGeometry.of(
                listX, listY, listWidth, listHeight, style.width(), style.rightInset(),
                style.minimumThumbHeight(), total, visible, currentScroll);
    }
    private void drawShopItemScrollbar(GuiGraphics graphics, int listX, int listY, int listWidth, int listHeight,
                                       int total, int visible, int mouseX, int mouseY) {
        RuntimeScrollbarStyle style = itemScrollbarStyle();
        ShopScrollbarGeometry.Geometry geometry = shopItemScrollbarGeometry(
                listX, listY, listWidth, listHeight, total, visible);
        if (!geometry.visible()) return;
        boolean hovered = geometry.contains(mouseX, mouseY, 3);
        int thumb = itemScrollbarDragging ? style.dragThumbArgb() : (hovered ? style.hoverThumbArgb() : style.thumbArgb());
        // A true result means the skin drew the scrollbar itself, so the plain fill fallback is
        // skipped.
        if (DrmUiSkinRenderer.drawScrollbar(graphics, runtimeRenderProfile(),
                geometry.trackX(), geometry.trackY(), geometry.trackW(), geometry.trackH(),
                geometry.thumbY(), geometry.thumbH(), true, itemScrollbarDragging || hovered)) return;
        graphics.fill(geometry.trackX(), geometry.trackY(), geometry.trackX() + geometry.trackW(),
                geometry.trackY() + geometry.trackH(), style.trackArgb());
        graphics.fill(geometry.trackX(), geometry.thumbY(), geometry.trackX() + geometry.trackW(),
                geometry.thumbY() + geometry.thumbH(), thumb);
    }
    private boolean itemDescriptionEnabled() {
        return runtimeItemDescriptionEnabled;
    }
    private boolean searchBarEnabled() {
        // With no runtime GUI, the flag alone decides. Otherwise the GUI must also offer a search
        // bar for the current mode.
        return runtimeSearchBarEnabled && (runtimeGui == null || runtimeGui.hasSearchBar(mode));
    }
    private boolean pageMode() { return "page".equals(runtimeItemListMode); }
    private int selectedBuyRowY() {
        List<Integer> itemIndices = filteredBuyItemIndices();
        int selectedFilteredIndex = itemIndices.indexOf(selectedItemIndex);
        int firstVisible = firstVisibleItemIndex(itemIndices.size());
        // Also covers a selection hidden by the filter: indexOf gives -1, which is below any first
        // visible index.
        if (selectedFilteredIndex < firstVisible || selectedFilteredIndex >= firstVisible + visibleRows()) {
            return -1;
        }
        return listY() + (selectedFilteredIndex - firstVisible) * rowStride();
    }
    private List<Integer> filteredBuyItemIndices() {
        return filteredBuyItemIndices(runtimeItems);
    }
    private int sellSelectedRowY(List<Integer> sellSlots) {
        int index = sellSlots.indexOf(selectedSellSlot);
        // Sell rows use sellScrollOffset directly as the first visible index.
        if (index < sellScrollOffset || index >= sellScrollOffset + visibleRows()) {
            return -1;
        }
        return listY() + (index - sellScrollOffset) * rowStride();
    }

    private boolean itemScrollbarDragging;
    private RuntimeRect cachedSellBasketRect;

}
