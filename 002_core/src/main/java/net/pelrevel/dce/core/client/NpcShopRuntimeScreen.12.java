package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.layout.ShopQuantityLayout;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {

    private static final int MIN_BUTTON_WIDTH = 40;
    private static final int MIN_BUTTON_HEIGHT = 20;

    private final EditorHoverTextController moneyHover = new EditorHoverTextController();
    private final RuntimeShopGui runtimeGui;

    private JsonArray runtimeItems = new JsonArray();
    private final LabelViewportGroup runtimeLabels = new LabelViewportGroup();

    private List<Integer> cachedFilteredBuyIndices = List.of();
    private String cachedFilteredBuyQuery;

    private String mode;
    private int scrollOffset;
    private int pageIndex;
    private int sellScrollOffset;
    private int selectedItemIndex;

    private EditBox pageBox;
    private EditBox searchBox;
    private String searchQuery = "";

    private RuntimeRect cachedPageSelectorRect;
    private RuntimeRect cachedQuantitySelectorRect;

    private RuntimeRect cachedSearchBarRect;

    private List<Integer> filteredBuyItemIndices(JsonArray items) {
        if (items == null) {
            return List.of();
        }
        String query = normalizedSearchQuery();
        // Results for the screen's own item list are cached per query.
        if (items == runtimeItems && query.equals(cachedFilteredBuyQuery)) {
            return cachedFilteredBuyIndices;
        }

        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // A blank query keeps every index, including elements that are not JSON objects. A
            // non-blank query skips those elements.
            if (query.isBlank()) {
                out.add(i);
                continue;
            }
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            if (itemMatchesSearch(element.getAsJsonObject(), query)) {
                out.add(i);
            }
        }
        // The cached copy is immutable, so callers cannot change what later lookups with the same
        // query return.
        if (items == runtimeItems) {
            cachedFilteredBuyQuery = query;
            cachedFilteredBuyIndices = List.copyOf(out);
            return cachedFilteredBuyIndices;
        }
        return out;
    }

    private String normalizedSearchQuery() {
        // When the search bar is disabled the query is always empty, so leftover text in
        // searchQuery never filters the list.
        return searchBarEnabled() ? normalizeSearchText(searchQuery) : "";
    }

    private boolean itemMatchesSearch(JsonObject item, String query) {
        if (item == null || query == null || query.isBlank()) {
            return true;
        }
        return runtimeBuyItem(item).searchText().contains(query);
    }

    private static String normalizeSearchText(String value) {
        // Lowercasing with Locale.ROOT keeps matching independent of the player's locale, for
        // example the Turkish dotted and dotless i.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The two positions are derived from each other. Page mode sets scroll from the page: with 5
     * visible rows, page 2 gives scrollOffset 10. Scroll mode sets the page from the scroll:
     * offset 7 gives page 1.
     */
    private void normalizeBuyViewport(List<Integer> itemIndices) {
        int itemCount = itemIndices == null ? 0 : itemIndices.size();
        int visible = visibleRows();
        if (pageMode()) {
            pageIndex = clamp(pageIndex, 0, maxPageIndex(itemCount));
            scrollOffset = pageIndex * visible;
        } else {
            scrollOffset = clamp(scrollOffset, 0, maxScroll(itemCount));
            pageIndex = visible <= 0 ? 0 : scrollOffset / Math.max(1, visible);
        }
        // selectedItemIndex holds an index into the raw item array, not a position in the filtered
        // list. It is kept if it still passes the filter, otherwise it moves to the first visible
        // item, and it is -1 when nothing matches.
        if (itemCount <= 0) {
            selectedItemIndex = -1;
        } else {
            int firstVisible = firstVisibleItemIndex(itemCount);
            int selectedFilteredIndex = itemIndices.indexOf(selectedItemIndex);
            if (selectedFilteredIndex < 0) {
                selectedItemIndex = itemIndices.get(clamp(firstVisible, 0, itemCount - 1));
            }
        }
    }

    /**
     * This only realigns the sell page and scroll. The sell selection is left as it is.
     */
    private void normalizeSellViewport(List<SellOfferRow> rows) {
        int rowCount = rows == null ? 0 : rows.size();
        int visible = visibleRows();
        if (pageMode()) {
            pageIndex = clamp(pageIndex, 0, maxPageIndex(rowCount));
            sellScrollOffset = pageIndex * visible;
        } else {
            sellScrollOffset = clamp(sellScrollOffset, 0, maxSellScroll(rowCount));
            pageIndex = visible <= 0 ? 0 : sellScrollOffset / Math.max(1, visible);
        }
    }

    /**
     * Scroll mode clamps so the last screen is full: with 12 items and 5 rows the first visible
     * item is at most 7. Page mode does not, so page 2 starts at item 10.
     */
    private int firstVisibleItemIndex(int itemCount) {
        if (!pageMode()) {
            return clamp(scrollOffset, 0, Math.max(0, itemCount - visibleRows()));
        }
        return clamp(pageIndex, 0, maxPageIndex(itemCount)) * visibleRows();
    }

    private int firstVisibleSellRowIndex(int rowCount) {
        if (!pageMode()) {
            return clamp(sellScrollOffset, 0, Math.max(0, rowCount - visibleRows()));
        }
        return clamp(pageIndex, 0, maxPageIndex(rowCount)) * visibleRows();
    }

    /**
     * Pages are counted from zero. With 12 items and 5 rows, (12 - 1) / 5 = 2, giving pages 0 to
     * 2. An empty list still has page 0, and visible rows are floored at 1 to avoid dividing by
     * zero.
     */
    private int maxPageIndex(int itemCount) {
        int visible = Math.max(1, visibleRows());
        if (itemCount <= 0) {
            return 0;
        }
        return Math.max(0, (itemCount - 1) / visible);
    }

    /**
     * If the clamped target equals the current page, nothing is saved or rebuilt.
     */
    private void changePage(int delta) {
        if ("sell".equals(mode)) {
            List<SellOfferRow> rows = sellOfferRows();
            int next = clamp(pageIndex + delta, 0, maxPageIndex(rows.size()));
            if (next == pageIndex) {
                return;
            }
            pageIndex = next;
            sellScrollOffset = firstVisibleSellRowIndex(rows.size());
            normalizeSelectedSellOffer(rows);
            saveSessionState();
            this.rebuildShopButtons();
            return;
        }
        List<Integer> itemIndices = filteredBuyItemIndices();
        int next = clamp(pageIndex + delta, 0, maxPageIndex(itemIndices.size()));
        if (next == pageIndex) {
            return;
        }
        pageIndex = next;
        scrollOffset = firstVisibleItemIndex(itemIndices.size());
        // The page's first item becomes the selection. The clamp only matters for an empty list,
        // because maxPageIndex keeps the first index of the last page below the item count.
        selectedItemIndex = itemIndices.isEmpty() ? -1 : itemIndices.get(clamp(scrollOffset, 0, itemIndices.size() - 1));
        saveSessionState();
        this.rebuildShopButtons();
    }

    /**
     * The box shows a one-based page number and pageIndex is zero-based. The current page,
     * one-based, is the fallback for unparsable input. Unlike changePage, this always saves and
     * rebuilds, even when the page does not change.
     */
    private void commitPageBox() {
        if (pageBox == null) {
            return;
        }
        int parsed = parseInt(getBoxValue(pageBox), pageIndex + 1);
        if ("sell".equals(mode)) {
            List<SellOfferRow> rows = sellOfferRows();
            pageIndex = clamp(parsed - 1, 0, maxPageIndex(rows.size()));
            sellScrollOffset = firstVisibleSellRowIndex(rows.size());
            normalizeSelectedSellOffer(rows);
            saveSessionState();
            this.rebuildShopButtons();
            return;
        }
        List<Integer> itemIndices = filteredBuyItemIndices();
        pageIndex = clamp(parsed - 1, 0, maxPageIndex(itemIndices.size()));
        scrollOffset = firstVisibleItemIndex(itemIndices.size());
        selectedItemIndex = itemIndices.isEmpty() ? -1 : itemIndices.get(clamp(scrollOffset, 0, itemIndices.size() - 1));
        saveSessionState();
        this.rebuildShopButtons();
    }

    private void drawPageSelectorBackdrops(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight, int itemCount) {
        pushComponentLayer(graphics, "page_selector");
        try {
            RuntimeRect rect = pageSelectorRect(left, top, panelWidth, panelHeight);
            RuntimePagerParts parts = pageSelectorParts(rect);
            drawField(graphics, parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), false, "page_selector");
        } finally {
            popComponentLayer(graphics);
        }
    }

    private void drawQuantitySelectorBackdrops(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        pushComponentLayer(graphics, "quantity_selector");
        try {
            RuntimeRect rect = quantitySelectorRect(left, top, panelWidth, panelHeight);
            RuntimePagerParts parts = quantitySelectorParts(rect);
            drawField(graphics, parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), false, "quantity_selector");
        } finally {
            popComponentLayer(graphics);
        }
    }

    private RuntimePagerParts pageSelectorParts(RuntimeRect rect) {
        RuntimePagerMetrics metrics = runtimeGui == null ? null : runtimeGui.pageSelectorMetrics(mode);
        return pagerParts(rect, metrics);
    }

    private RuntimePagerParts quantitySelectorParts(RuntimeRect rect) {
        RuntimePagerMetrics metrics = runtimeGui == null ? null : runtimeGui.quantitySelectorMetrics(mode);
        return pagerParts(rect, metrics);
    }

    /**
     * The pager's height is at least 20. Metric widths are scaled by height / choiceHeight: with
     * the defaults and h = 20, the button is round(32 * 20 / 28) = 23, the gap is round(4 * 20 /
     * 28) = 3, and the field is 0.
     */
    private RuntimePagerParts pagerParts(RuntimeRect rect, RuntimePagerMetrics metrics) {
        int h = Math.max(20, rect.h);
        int metricW = metrics == null ? 32 : Math.max(1, metrics.choiceWidth());
        // The metric height is floored at 1 so the scale ratio never divides by zero.
        int metricH = metrics == null ? 28 : Math.max(1, metrics.choiceHeight());
        int gap = metrics == null ? 4 : Math.max(0, metrics.choiceGapX());
        int field = metrics == null ? 0 : Math.max(0, metrics.choiceFieldWidth());
        // Metrics are scaled by the ratio of the actual height to the metric height.
        ShopQuantityLayout.Parts parts = ShopQuantityLayout.fit(
                rect.w,
                (int) Math.round(metricW * ((double) h / metricH)),
                (int) Math.round(gap * ((double) h / metricH)),
                (int) Math.round(field * ((double) h / metricH))
        );
        return new RuntimePagerParts(
                rect.x, rect.y, parts.buttonWidth(), h,
                rect.x + parts.fieldOffset(), parts.fieldWidth(),
                rect.x + parts.plusOffset()
        );
    }

    /**
     * Once computed, the rect is returned for every later call and the arguments are ignored until
     * the cached value is cleared.
     */
    private RuntimeRect pageSelectorRect(int left, int top, int panelWidth, int panelHeight) {
        ensureLayoutCacheCurrent();
        if (cachedPageSelectorRect != null) {
            return cachedPageSelectorRect;
        }
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.pageSelectorRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            // A custom rect is widened to at least 92 by 20 and then moved so it lies entirely on
            // screen.
            int w = Math.max(92, custom.w);
            int h = Math.max(20, custom.h);
            cachedPageSelectorRect = new RuntimeRect(
                    clamp(custom.x, 0, Math.max(0, this.width - w)),
                    clamp(custom.y, 0, Math.max(0, this.height - h)),
                    w,
                    h
            );
            return cachedPageSelectorRect;
        }
        // The default sits 58 pixels above the panel bottom, at least 18 pixels in from the
        // panel's left edge.
        cachedPageSelectorRect = new RuntimeRect(left + Math.max(18, panelWidth - 252), top + panelHeight - 58, 136, 20);
        return cachedPageSelectorRect;
    }

    private RuntimeRect quantitySelectorRect(int left, int top, int panelWidth, int panelHeight) {
        ensureLayoutCacheCurrent();
        if (cachedQuantitySelectorRect != null) {
            return cachedQuantitySelectorRect;
        }
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.quantitySelectorRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            int w = Math.max(92, custom.w);
            int h = Math.max(20, custom.h);
            // A custom quantity rect gets the same minimum size but keeps its given position, with
            // no screen clamp.
            cachedQuantitySelectorRect = new RuntimeRect(custom.x, custom.y, w, h);
            return cachedQuantitySelectorRect;
        }
        cachedQuantitySelectorRect = new RuntimeRect(left + Math.max(18, panelWidth - 400), top + panelHeight - 58, 118, 20);
        return cachedQuantitySelectorRect;
    }

    private boolean quantitySelectorVisibleFromGui() {
        return runtimeGui != null && runtimeGui.hasQuantitySelector(mode);
    }

    /**
     * A rect exists only when the GUI defines one; without it this returns null.
     */
    private RuntimeRect buyButtonRect(int left, int top, int panelWidth, int panelHeight) {
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.buyButtonRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            return cleanRect(custom, MIN_BUTTON_WIDTH, MIN_BUTTON_HEIGHT);
        }
        return null;
    }

    private RuntimeRect sellButtonRect(int left, int top, int panelWidth, int panelHeight) {
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.sellButtonRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            return cleanRect(custom, MIN_BUTTON_WIDTH, MIN_BUTTON_HEIGHT);
        }
        return null;
    }

    private RuntimeRect closeButtonRect(int left, int top, int panelWidth, int panelHeight) {
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.closeButtonRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            return cleanRect(custom, MIN_BUTTON_WIDTH, MIN_BUTTON_HEIGHT);
        }
        return null;
    }

    private RuntimeRect searchBarRect(int left, int top, int panelWidth, int panelHeight) {
        ensureLayoutCacheCurrent();
        if (cachedSearchBarRect != null) {
            return cachedSearchBarRect;
        }
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.searchBarRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        // A custom search bar is at least 96 by 18 and is clamped to the screen.
        if (custom != null) {
            int w = Math.max(96, custom.w);
            int h = Math.max(18, custom.h);
            cachedSearchBarRect = new RuntimeRect(
                    clamp(custom.x, 0, Math.max(0, this.width - w)),
                    clamp(custom.y, 0, Math.max(0, this.height - h)),
                    w,
                    h
            );
            return cachedSearchBarRect;
        }
        cachedSearchBarRect = new RuntimeRect(left + Math.max(180, panelWidth - 226), top + 52, 180, 20);
        return cachedSearchBarRect;
    }

    private void drawSearchBar(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        pushComponentLayer(graphics, "search_bar");
        try {
            RuntimeRect rect = searchBarRect(left, top, panelWidth, panelHeight);
            drawField(graphics, rect.x, rect.y, rect.w, rect.h, false, "search_bar");
            // Placeholder text while the box is empty and not focused.
            if ((searchBox == null || !searchBoxFocused()) && searchQuery.isBlank()) {
                graphics.drawString(this.font, componentText("search_bar", "search", "Search"), rect.x + 8, rect.y + 6, 0xFF7F8A9A, false);
            }
        } finally {
            popComponentLayer(graphics);
        }
    }

    private ItemStack drawCurrencyHeaderComponent(GuiGraphics graphics, ItemStack currencyStack, long ownedCurrency, String currencyName, String currencyUnit, int mouseX, int mouseY, ItemStack tooltipStack) {
        RuntimeRect displayRect = currencyDisplayRect();
        if (displayRect != null) {
            return drawCurrencyDisplayComponent(graphics, displayRect, currencyStack, ownedCurrency, currencyName, currencyUnit, mouseX, mouseY, tooltipStack);
        }
        return drawCurrencyIconComponent(graphics, currencyStack, currencyUnit, mouseX, mouseY, tooltipStack);
    }

    private ItemStack drawCurrencyDisplayComponent(GuiGraphics graphics, RuntimeRect rect, ItemStack currencyStack, long ownedCurrency, String currencyName, String currencyUnit, int mouseX, int mouseY, ItemStack tooltipStack) {
        if (rect == null) {
            return tooltipStack;
        }
        // A buy-mode barter item replaces the currency header with its first cost item and the
        // number of material types.
        boolean barterHeader = "buy".equals(mode) && ShopBarterCosts.enabled(selectedItemData());
        int materialTypes = 0;
        if (barterHeader) {
            try {
                List<ShopBarterCosts.Cost> costs = ShopBarterCosts.read(selectedItemData());
                materialTypes = costs.size();
                // An empty cost list throws here after materialTypes has been set to 0. The catch
                // keeps the original stack and shows the invalid-payment name.
                currencyStack = ShopItemFactory.currencyStack(costs.get(0).item(), costs.get(0).nbt());
                currencyName = shopText("barter", "Item trade");
            } catch (RuntimeException invalid) {
                currencyName = shopText("invalid_currency", "Invalid payment");
            }
        }
        pushComponentLayer(graphics, "currency_display");
        try {
            drawField(graphics, rect.x, rect.y, rect.w, rect.h, false, "currency_display");
            RuntimeCurrencyDisplayStyle style = runtimeGui == null ? RuntimeCurrencyDisplayStyle.defaults() : runtimeGui.currencyDisplayStyle(mode);
            // The Numismatics presentation is used only when the header is not a barter header.
            boolean numismatics = !barterHeader && numismaticsHeader();

            // The icon is at least 8 pixels and at most the rect's smaller side minus 4. For a 100
            // by 24 rect with style size 16, the result is 16.
            int iconSize = clamp(style.iconSize(), 8, Math.max(8, Math.min(rect.w - 4, rect.h - 4)));
            // The icon offsets are clamped so the icon stays inside the rect horizontally and
            // vertically.
            int itemX = clamp(rect.x + 6 + style.iconOffsetX(), rect.x, Math.max(rect.x, rect.x + rect.w - iconSize));
            int itemY = clamp(rect.y + Math.max(2, (rect.h - iconSize) / 2) + style.iconOffsetY(), rect.y, Math.max(rect.y, rect.y + rect.h - iconSize));
            if (style.showIcon() && currencyStack != null && !currencyStack.isEmpty()) {
                if (numismatics) {
                    NumismaticsMoneyUi.icon(graphics, itemX, itemY, iconSize);
                } else {
                    ItemRenderUtil.renderScaled(graphics, currencyStack, itemX, itemY, iconSize);
                }
            } else if (style.showIcon() && "CB".equals(currencyUnit)) {
                int symbolX = itemX + Math.max(0, (iconSize - this.font.width("CB")) / 2);
                int symbolY = itemY + Math.max(0, (iconSize - 8) / 2);
                graphics.drawString(this.font, "CB", symbolX, symbolY, style.amountArgb(), false);
            }

            int textX = style.showIcon() ? itemX + iconSize + style.textGap() : rect.x + 6;
            int textRight = rect.x + rect.w - 6;
            int textW = Math.max(8, textRight - textX);
            String name = firstNonBlank(currencyName, componentText("currency_display", "currency", "Currency"));
            String amount = barterHeader ? shopText("barter_materials", "Materials") + " " + materialTypes : ownedAmountText(ownedCurrency, currencyUnit);
            List<Component> paragraphs = new ArrayList<>();
            // Numismatics headers drop the name line and draw only the amount, through the
            // complete shop label path.
            if (style.showName() && !numismatics) {
                paragraphs.add(DochiGameEditorText.color(DochiGameEditorText.literal(LegacyTextFormatting.render(name)), style.nameArgb()));
            }
            if (style.showAmount()) {
                paragraphs.add(DochiGameEditorText.color(DochiGameEditorText.literal(LegacyTextFormatting.render(amount)), style.amountArgb()));
            }
            if (numismatics) {
                if (style.showAmount()) {
                    drawCompleteShopLabel(graphics, "currency-display", amount,
                            new RuntimeRect(textX, rect.y + 4, textW, Math.max(1, rect.h - 8)),
                            style.amountArgb(), style.textScale(), false, false);
                }
            } else {
                runtimeLabels.drawAligned(graphics, this.font, "currency-display", paragraphs,
                        textX, rect.y + 4, textW, Math.max(1, rect.h - 8), style.amountArgb(),
                        false, false, runtimeRenderProfile(), style.textScale());
            }

        } finally {
            popComponentLayer(graphics);
        }
        if (numismaticsHeader()) {
            NumismaticsMoneyUi.hover(moneyHover, rect.x, rect.y, rect.w, rect.h);
        }
        return tooltipStack;
    }

    /**
     * The label key includes the position, so labels drawn at different positions have separate
     * keys.
     */
    private void drawAutoFittedShopText(GuiGraphics graphics, String text, int x, int y, int availableWidth, int availableHeight,
                                        int color, float preferredScale, boolean rightAligned) {
        drawCompleteShopLabel(graphics, "money:" + x + ":" + y, text,
                new RuntimeRect(x, y, availableWidth, availableHeight), color, preferredScale, false, rightAligned);
    }

    private ItemStack drawCurrencyIconComponent(GuiGraphics graphics, ItemStack currencyStack, String currencyUnit, int mouseX, int mouseY, ItemStack tooltipStack) {
        RuntimeRect rect = currencyIconRect();
        if (rect == null) {
            return tooltipStack;
        }
        boolean hasStack = currencyStack != null && !currencyStack.isEmpty();
        boolean cobbleDollars = "CB".equals(currencyUnit);
        // Nothing is drawn, not even the backdrop, when there is no stack and the unit is not
        // "CB".
        if (!hasStack && !cobbleDollars) {
            return tooltipStack;
        }
        pushComponentLayer(graphics, "currency_icon");
        try {
            drawField(graphics, rect.x, rect.y, rect.w, rect.h, false, "currency_icon");
            if (hasStack) {
                // The stack is drawn at least 16 pixels and centered with at least 2 pixels of
                // margin. The Numismatics icon is capped at 16.
                int size = Math.max(16, Math.min(rect.w - 8, rect.h - 8));
                int itemX = rect.x + Math.max(2, (rect.w - size) / 2);
                int itemY = rect.y + Math.max(2, (rect.h - size) / 2);
                if (numismaticsHeader()) {
                    NumismaticsMoneyUi.icon(graphics, itemX, itemY, Math.min(16, size));
                } else {
                    ItemRenderUtil.renderWithCount(graphics, this.font, currencyStack, itemX, itemY);
                }
            } else {
                int textX = rect.x + Math.max(2, (rect.w - this.font.width("CB")) / 2);
                int textY = rect.y + Math.max(5, (rect.h - 8) / 2);
                graphics.drawString(this.font, "CB", textX, textY, 0xFFA7FF70, false);
            }
        } finally {
            popComponentLayer(graphics);
        }
        if (numismaticsHeader()) {
            NumismaticsMoneyUi.hover(moneyHover, rect.x, rect.y, rect.w, rect.h);
        }
        return tooltipStack;
    }

    @Environment(EnvType.CLIENT)
    private record SellOfferRow(int sellItemIndex, JsonObject data, ItemStack displayStack,
                                int sourceSlot, int ownedCount, int unit, int price, String name) {
        /**
         * A row can be sold only from a real slot, holding at least one full unit, with a
         * non-empty display stack.
         */
        boolean available() {
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimePagerParts(int leftX, int y, int buttonW, int h,
                                     int fieldX, int fieldW, int rightX) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimePagerMetrics(int choiceWidth, int choiceHeight, int choiceGapX, int choiceFieldWidth) {
    }
}
