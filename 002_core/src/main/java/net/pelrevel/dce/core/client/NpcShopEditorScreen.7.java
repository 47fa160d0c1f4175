package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencySystemInventory;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();

    /**
     * Keyed by label id; nudgeShopPreview reads the "preview-products" entry.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();

    private final List<ShopItem> items = new ArrayList<>();
    /**
     * This is rebuilt on every draw of the rows and holds only the visible, clipped parts.
     */
    private final List<PreviewItemRow> previewItemRows = new ArrayList<>();
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private boolean titleTranslationKey;
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String itemEditMode = "buy";
    private String itemListMode = "scroll";
    private int selectedIndex;
    private int shopPreviewPage;
    private int shopPreviewScroll;
    private int shopPreviewSelectedIndex;
    private int shopPreviewVisibleRows = 4;
    private boolean shopPreviewScrollbarDragging;
    private int shopPreviewScrollbarX;
    private int shopPreviewScrollbarY;
    private int shopPreviewScrollbarW;
    private int shopPreviewScrollbarH;
    private int shopPreviewScrollbarTotal;
    private int shopPreviewScrollbarVisible;
    private net.minecraft.world.item.ItemStack shopPreviewTooltipStack = net.minecraft.world.item.ItemStack.EMPTY;

    @Environment(EnvType.CLIENT)
    private record PreviewItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive, so a point on a shared border lies in both neighbouring
            // rows.
            return mouseX >= x() && mouseX <= x() + width() && mouseY >= y() && mouseY <= y() + height();
        }
    }

    private void drawShopPreviewRows(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean pageMode,
            boolean withHeader,
            int mouseX,
            int mouseY
    ) {
        int headerHeight = withHeader ? 24 : 0;
        // Rows are 34 px tall, capped to 1..8. For example, a height of 200 with a header gives
        // (200 - 24 - 8) / 34 = 4 rows.
        shopPreviewVisibleRows = Math.max(1, Math.min(8, (height - headerHeight - 8) / 34));
        // This clamps page, scroll and selection before the first index is read, so the range
        // below stays inside items.
        normalizeShopPreviewViewport(items.size(), shopPreviewVisibleRows, pageMode);
        int first = pageMode ? shopPreviewFirstIndex(true, shopPreviewVisibleRows) : 0;
        int end = pageMode
                ? Math.min(items.size(), first + shopPreviewVisibleRows)
                : items.size();
        // In page mode source holds only the current page; in scroll mode it holds every item and
        // the list scrolls itself.
        List<Integer> source = IntStream.range(first, end).boxed().toList();
        if (withHeader) {
            completeText(graphics, "preview-items-header", DochiGameEditorText.translate(
                    "dochi_rpg_maker.runtime.shop.shop_items"
            ), x + 8, y + 4, width - 16, 18, 0xff8db7ff, false);
        }
        int listY = y + headerHeight;
        int listHeight = Math.max(1, height - headerHeight);
        EditorLabelList list = completeList(graphics, "preview-products", source.stream().map(index -> {
            ShopItem item = items.get(index);
            List<net.minecraft.network.chat.Component> text = new ArrayList<>(completeParagraphs(
                    shopItemDisplayName(shopPreviewStack(item), item),
                    "x" + item.count + "  stock " + stockText(item.stock),
                    previewFullPrice(item)
            ));
            // The two blank paragraphs make the selected row taller, leaving room for the quantity
            // and buy controls drawn lower down. Both places test width >= 430, so the two
            // conditions must stay in step.
            if (index == shopPreviewSelectedIndex && width >= 430) text.addAll(completeParagraphs(" ", " "));
            return List.copyOf(text);
        }).toList(), x, listY, width, listHeight, source.indexOf(shopPreviewSelectedIndex), mouseX, mouseY, 46);
        previewItemRows.clear();
        GuiPoseScissor.push(graphics, x, listY, width, listHeight);
        try {
            for (LabelFlowLayout.Cell row : list.visibleRows()) {
                // row.index() is a position in source, not an item index, so it is mapped back
                // through source before indexing items.
                int index = source.get(row.index());
                ShopItem item = items.get(index);
                boolean selected = index == shopPreviewSelectedIndex;
                drawPreviewCheckbox(graphics, row.x() + 6, row.y() + 8, selected);
                net.minecraft.world.item.ItemStack stack = shopPreviewStack(item);
                if (!stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 26, row.y() + 7);
                    // The extra list.contains check keeps icons of rows clipped outside the
                    // viewport from setting the tooltip.
                    if (inside(mouseX, mouseY, row.x() + 26, row.y() + 7, 16, 16) && list.contains(mouseX, mouseY)) {
                        shopPreviewTooltipStack = stack;
                    }
                }
                // Click rectangles are clipped to the list viewport so a partly scrolled-out row
                // only reacts where it is visible.
                int clippedTop = Math.max(listY, row.y());
                int clippedBottom = Math.min(listY + listHeight, row.y() + row.height());
                if (clippedBottom > clippedTop) {
                    previewItemRows.add(new PreviewItemRow(row.x(), clippedTop, row.width(), clippedBottom - clippedTop, index));
                }
                if (selected && width >= 430) {
                    // Controls sit 24 px above the row's bottom edge, inside the space reserved by
                    // the blank paragraphs.
                    int controlY = row.y() + row.height() - 24;
                    drawPreviewButton(graphics, row.x() + 50, controlY, 26, 18, "-", false);
                    drawPreviewButton(graphics, row.x() + 82, controlY, 40, 18, "1", false);
                    drawPreviewButton(graphics, row.x() + 128, controlY, 26, 18, "+", false);
                    drawPreviewButton(graphics, row.x() + 160, controlY, 64, 18, DochiGameEditorText.translate(
                            "dochi.editor.labels.buy_7ceca5"
                    ), true);
                }
            }
        } finally {
            // This runs in finally so the state set up by GuiPoseScissor.push is released even if
            // a row throws.
            graphics.flush();
            graphics.disableScissor();
        }
        // A zero height makes beginShopPreviewScrollbarDrag refuse drags, since this view draws no
        // scrollbar of its own.
        shopPreviewScrollbarH = 0;
    }

    private void drawShopPreviewDescription(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xcc121923);
        graphics.renderOutline(x, y, width, height, 0xff4b5f78);
        ShopItem selected = previewSelectedItem();
        List<net.minecraft.network.chat.Component> text = selected == null
                ? completeParagraphs(DochiGameEditorText.translate("dochi.editor.ui.no_item_selected_bc2fea"))
                : completeParagraphs(shopItemDisplayName(shopPreviewStack(selected), selected),
                firstNonBlank(previewDescription(selected), previewFullPrice(selected)));
        completeLabels.drawAligned(
                graphics,
                font,
                "preview-description",
                text,
                x + 8,
                y + 6,
                width - 16,
                height - 12,
                DrmUiTextColors.primary(),
                false,
                false,
                null,
                1.0F
        );
    }

    private void drawShopPreviewPageSelector(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        int safeHeight = Math.max(18, height);
        // Example: a width of 120 gives 24 px arrow buttons. Narrow or wide widths stay within
        // 22..28.
        int navWidth = Math.min(28, Math.max(22, width / 5));
        int gap = 2;
        int pageFieldX = x + navWidth + 6;
        int pageFieldWidth = Math.max(28, width - navWidth * 2 - 12);
        addOverlayButtonRect(x + gap, y + Math.max(0, (safeHeight - 20) / 2), navWidth - gap, 20,
                "<", () -> nudgeShopPreview(-1));
        addOverlayButtonRect(x + width - navWidth, y + Math.max(0, (safeHeight - 20) / 2), navWidth - gap, 20,
                ">", () -> nudgeShopPreview(1));
        graphics.fill(pageFieldX, y + Math.max(2, (safeHeight - 20) / 2), pageFieldX + pageFieldWidth,
                y + Math.max(2, (safeHeight - 20) / 2) + 20, 0xcc111820);
        graphics.renderOutline(pageFieldX, y + Math.max(2, (safeHeight - 20) / 2), pageFieldWidth, 20, 0xff9dc5ff);
        // The page is stored 0-based and shown 1-based.
        String page = String.valueOf(shopPreviewPage + 1);
        graphics.drawString(font, page,
                pageFieldX + Math.max(4, (pageFieldWidth - font.width(page)) / 2),
                y + Math.max(7, safeHeight / 2 - 3), 0xffa7ff70, false);
        // Example: 10 items at 4 rows shows "/3".
        String max = "/" + (maxShopPreviewPage(items.size(), Math.max(1, shopPreviewVisibleRows)) + 1);
        // Math.min keeps the page total from running past the right edge.
        graphics.drawString(font, max, Math.min(x + width - 34, pageFieldX + pageFieldWidth + 4),
                y + Math.max(7, safeHeight / 2 - 3), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
    }

    private void drawShopPreviewSearchBar(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        int safeHeight = Math.max(18, height);
        graphics.fill(x, y, x + width, y + safeHeight, 0xcc111820);
        graphics.renderOutline(x, y, width, safeHeight, 0xff9dc5ff);
        completeText(graphics, "preview-search", DochiGameEditorText.translate("dochi.editor.select.search"),
                x + 8, y + 4, width - 16, safeHeight - 8, DrmUiTextColors.secondary(), false);
    }

    private void drawShopPreviewQuantitySelector(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        int navWidth = Math.min(28, Math.max(18, width / 5));
        int valueX = x + navWidth + 6;
        int valueWidth = Math.max(28, width - navWidth * 2 - 12);
        drawPreviewButton(graphics, x + 2, y + 4, navWidth - 2, Math.max(14, height - 8), "<", false);
        drawPreviewButton(graphics, valueX, y + 4, valueWidth, Math.max(14, height - 8), "1", false);
        drawPreviewButton(graphics, x + width - navWidth, y + 4, navWidth - 2, Math.max(14, height - 8), ">", false);
    }

    private void drawShopPreviewCurrency(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            ShopDocument preview
    ) {
        ShopItem selected = previewSelectedItem();
        ShopCurrencySpec selectedSpec = selected == null ? null : effectiveItemCurrencySpec(selected);
        boolean selectedCurrency = selectedSpec != null && selectedSpec.valid();
        // A valid per-item currency spec overrides the shop-wide currency; otherwise the shop
        // settings apply.
        net.minecraft.world.item.ItemStack currencyStack = selectedCurrency ? previewCurrencyStack(selected) : previewCurrencyStack();
        boolean numismatics = selectedCurrency
                ? selectedSpec.kind() == ShopCurrencySpec.Kind.NUMISMATICS
                : "numismatics".equals(currencyMode);
        int iconX = x + 8;
        int iconY = y + Math.max(4, (height - 16) / 2);
        if (!currencyStack.isEmpty()) {
            if (numismatics) {
                NumismaticsMoneyUi.icon(graphics, iconX, iconY, 16);
            } else {
                ItemRenderUtil.renderWithCount(graphics, font, currencyStack, iconX, iconY);
            }
        }
        // A definition is looked up only for the CURRENCY kind; other item-level kinds leave it
        // null.
        CurrencyDefinition definition = selectedCurrency
                ? selectedSpec.kind() == ShopCurrencySpec.Kind.CURRENCY ? editorCurrencyDefinitionById(selectedSpec.currencyId()) : null
                : selectedCurrencyDefinition();
        // The fallback chain always ends in minecraft:emerald, so itemId is never blank.
        String itemId = selectedCurrency
                ? firstNonBlank(definition == null ? "" : definition.itemIcon(), selectedSpec.itemId(), currency, "minecraft:emerald")
                : firstNonBlank(ShopDocument.string(preview.root(), "currencyItem", ""), currency, "minecraft:emerald");
        String itemNbt = selectedCurrency
                ? firstNonBlank(definition == null ? "" : definition.itemNbt(), selectedSpec.itemNbt())
                : definition == null ? currencyItemNbt : definition.itemNbt();
        boolean cobblePreview = selectedCurrency
                ? selectedSpec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS
                : "cobbledollars".equals(currencyMode);
        // When CobbleDollars has no icon stack, the text "CB" is drawn in its place.
        if (cobblePreview && currencyStack.isEmpty()) {
            graphics.drawString(font, "CB", iconX, iconY + 4, 0xffa7ff70, false);
        }
        String name = cobblePreview ? "CobbleDollars"
                : selectedCurrency ? previewCurrencyUnit(selected)
                : previewCurrencyName(definition, itemId);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        long owned = cobblePreview
                ? CobbleDollarsCompat.balance(minecraft == null ? null : minecraft.player)
                : previewOwnedCurrency(definition, itemId, itemNbt);
        // Numismatics replaces both the name and the owned amount computed above with the
        // inventory value over NumismaticsCompat.units(). A missing player passes a null
        // inventory.
        if (selectedCurrency
                ? selectedSpec.kind() == ShopCurrencySpec.Kind.NUMISMATICS
                : "numismatics".equals(currencyMode)) {
            name = "";
            owned = CurrencySystemInventory.inventoryValue(
                    minecraft == null
                            || minecraft.player == null
                            ? null
                            : minecraft.player.getInventory(),
                    NumismaticsCompat.units()
            );
        }
        // Only CobbleDollars amounts get the " CB" suffix.
        String amount = fullAmount(owned) + (cobblePreview ? " CB" : "");
        completeText(graphics, "preview-currency", name + " "
                        + DochiGameEditorText.translate(
                "dochi_rpg_maker.runtime.shop.owned"
        ) + " " + amount,
                x + 30, y + 4, Math.max(1, width - 34), Math.max(1, height - 8), 0xffa7ff70, false);
    }

    private void drawShopPreviewInventory(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.player_inventory_92352b"), x + 10,
                y + 8, 0xff8db7ff, false);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Inventory inventory = minecraft == null || minecraft.player == null ? null : minecraft.player.getInventory();
        // Slots are 18 px apart, with up to 9 columns and 4 rows. A width of 182 gives (182 - 20)
        // / 18 = 9 columns.
        int columns = Math.min(9, Math.max(1, (width - 20) / 18));
        int rows = Math.min(4, Math.max(1, (height - 28) / 18));
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Slots are filled in sequence, so with fewer than 9 columns the rows wrap
                // differently from the player's grid.
                int index = row * columns + column;
                int slotX = x + 10 + column * 18;
                int slotY = y + 26 + row * 18;
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xcc0b1220);
                graphics.renderOutline(slotX, slotY, 16, 16, 0xff566173);
                // Slots past the list's size, or with no inventory, are drawn empty.
                if (inventory == null || index >= inventory.items.size()) {
                    continue;
                }
                net.minecraft.world.item.ItemStack stack = inventory.items.get(index);
                if (stack != null && !stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, slotX, slotY);
                }
            }
        }
    }

    private void drawShopPreviewTransactionViewer(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height
    ) {
        String header = DochiGameEditorText.translate("dochi.editor.hover.component.shop_transaction_viewer");
        // The header gets its flowed text height plus 8, at least 18 px and at most a third of the
        // panel, also never below 18.
        int headerHeight = Math.min(
                Math.max(18, ShopTextLayout.flow(header, width - 20, 1.0F, font::width).height() + 8),
                Math.max(18, height / 3)
        );
        completeText(
                graphics,
                "preview-transaction-header",
                header,
                x + 8,
                y + 4,
                width - 16,
                headerHeight - 4,
                0xff8db7ff,
                false
        );
        ShopItem selected = previewSelectedItem();
        // Only the first row follows the selected item; the second row is constant.
        completeList(
                graphics,
                "preview-transaction",
                List.of(
                        completeParagraphs(selected == null ? "Stone x8" : shopItemDisplayName(shopPreviewStack(selected), selected), selected == null ? "80" : previewFullPrice(selected)),
                        completeParagraphs("Bread x3", "Receive 12")
                ),
                x + 4,
                y + headerHeight,
                width - 8,
                Math.max(1, height - headerHeight - 4),
                -1,
                -1,
                -1,
                0
        );
    }

    private void drawPreviewCheckbox(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, boolean checked) {
        DrmUiSkinRenderer.drawClientCheck(graphics, x, y, 14, checked);
    }

    private void drawPreviewButton(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            String label,
            boolean primary
    ) {
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, true, primary);
        completeText(
                graphics,
                "preview-button:" + x + ":" + y,
                label,
                x + 3,
                y + 3,
                Math.max(1, width - 6),
                Math.max(1, height - 6),
                primary ? 0xffffffff : DrmUiTextColors.primary(),
                true
        );
    }

    private void drawCenteredPreviewText(
            net.minecraft.client.gui.GuiGraphics graphics,
            String text,
            int x,
            int y,
            int width,
            int height,
            int color
    ) {
        completeText(graphics, "preview-centered:" + x + ":" + y, text, x + 4, y + 4,
                Math.max(1, width - 8), Math.max(1, height - 8), color, true);
    }

    private void drawShopPreviewScrollbar(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            int total,
            int visibleRows
    ) {
        shopPreviewScrollbarX = x;
        shopPreviewScrollbarY = y;
        shopPreviewScrollbarW = width;
        shopPreviewScrollbarH = height;
        shopPreviewScrollbarTotal = total;
        shopPreviewScrollbarVisible = visibleRows;
        // maxScroll is at least 1 so the division below cannot be by zero. Example: total 10,
        // visible 4, height 100 gives a 40 px thumb, 60 px of travel, and scroll 3 puts the thumb
        // at y + 30.
        int maxScroll = Math.max(1, total - visibleRows);
        int thumbHeight = Math.max(18, (height * visibleRows) / Math.max(1, total));
        int thumbTravel = Math.max(1, height - thumbHeight);
        int thumbY = y + (thumbTravel * clamp(shopPreviewScroll, 0, maxScroll) / maxScroll);
        // A true result means the skin drew the scrollbar; otherwise the flat fallback below is
        // used.
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, width, height, thumbY, thumbHeight, true, shopPreviewScrollbarDragging)) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 0x66202a36);
        graphics.fill(x, thumbY, x + width, thumbY + thumbHeight,
                shopPreviewScrollbarDragging ? 0xffa7ff70 : 0xff6fa8ff);
    }

    private boolean beginShopPreviewScrollbarDrag(double mouseX, double mouseY) {
        // Dragging is refused when no scrollbar was laid out or when every row already fits.
        if (shopPreviewScrollbarH <= 0 || shopPreviewScrollbarTotal <= shopPreviewScrollbarVisible) return false;
        // The hit area is 3 px wider on each side than the drawn bar.
        if (!inside(mouseX, mouseY, shopPreviewScrollbarX - 3, shopPreviewScrollbarY, shopPreviewScrollbarW + 6, shopPreviewScrollbarH)) return false;
        shopPreviewScrollbarDragging = true;
        updateShopPreviewScrollFromMouse(mouseY);
        return true;
    }

    private void updateShopPreviewScrollFromMouse(double mouseY) {
        int maxScroll = Math.max(0, shopPreviewScrollbarTotal - shopPreviewScrollbarVisible);
        if (maxScroll <= 0 || shopPreviewScrollbarH <= 0) { shopPreviewScroll = 0; return; }
        int thumbHeight = Math.max(18, (shopPreviewScrollbarH * shopPreviewScrollbarVisible) / Math.max(1, shopPreviewScrollbarTotal));
        int thumbTravel = Math.max(1, shopPreviewScrollbarH - thumbHeight);
        // The pointer grabs the middle of the thumb, clamped to the track.
        int thumbY = clamp((int) Math.round(mouseY) - shopPreviewScrollbarY - thumbHeight / 2, 0, thumbTravel);
        float ratio = (float) thumbY / thumbTravel;
        // Example: travel 60, thumb at 30, maxScroll 6 gives ratio 0.5 and scroll 3.
        shopPreviewScroll = clamp(Math.round(ratio * maxScroll), 0, maxScroll);
        // The page is kept consistent with the dragged scroll position.
        shopPreviewPage = shopPreviewScroll / Math.max(1, shopPreviewScrollbarVisible);
        init();
    }

    private int previewRowsPerPage(PreviewShopGui gui) {
        if (gui != null) {
            for (PreviewGuiElement element : gui.elements) {
                if (element.itemSlots()) {
                    // This uses the same formula as drawShopPreviewRows with a header (24 + 8 =
                    // 32), so paging here matches what the list shows.
                    return Math.max(1, Math.min(8, (element.h - 32) / 34));
                }
            }
        }
        return Math.max(1, shopPreviewVisibleRows);
    }

    private void nudgeShopPreview(int delta) {
        // Any mode that does not normalize to "page" is treated as scroll mode.
        boolean pageMode = "page".equals(ShopDocument.normalizeItemListMode(itemListMode));
        int rows = Math.max(1, shopPreviewVisibleRows);
        if (pageMode) {
            shopPreviewPage = clamp(shopPreviewPage + delta, 0, maxShopPreviewPage(items.size(), rows));
            // In page mode the scroll always equals the first index of the page.
            shopPreviewScroll = shopPreviewPage * rows;
            EditorLabelList complete = completeLists.get("preview-products");
            // The list is reset so its own scroll does not carry over into the new page.
            if (complete != null) complete.reset();
            int first = shopPreviewFirstIndex(pageMode, rows);
            if (!items.isEmpty()) {
                // A page change moves the selection to the first item of the new page and mirrors
                // it into selectedIndex.
                shopPreviewSelectedIndex = clamp(first, 0, items.size() - 1);
                selectedIndex = shopPreviewSelectedIndex;
            }
            init();
            return;
        }
        EditorLabelList list = completeLists.get("preview-products");
        // In scroll mode the arrows page the list widget instead of changing shopPreviewPage.
        if (list != null) list.page(delta);
    }

    private void normalizeShopPreviewViewport(int itemCount, int rows, boolean pageMode) {
        int safeRows = Math.max(1, rows);
        // An empty list forces the selection to 0.
        shopPreviewSelectedIndex = itemCount <= 0 ? 0 : clamp(shopPreviewSelectedIndex, 0, itemCount - 1);
        if (pageMode) {
            shopPreviewPage = clamp(shopPreviewPage, 0, maxShopPreviewPage(itemCount, safeRows));
            shopPreviewScroll = shopPreviewPage * safeRows;
        } else {
            // The scroll stops where the last window is full. 10 items at 4 rows allows scroll
            // 0..6.
            shopPreviewScroll = clamp(shopPreviewScroll, 0, Math.max(0, itemCount - safeRows));
            shopPreviewPage = shopPreviewScroll / safeRows;
        }
    }

    private int shopPreviewFirstIndex(boolean pageMode, int rows) {
        int safeRows = Math.max(1, rows);
        return pageMode ? shopPreviewPage * safeRows : shopPreviewScroll;
    }

    private int maxShopPreviewPage(int itemCount, int rows) {
        int safeRows = Math.max(1, rows);
        // This is ceiling division minus one, giving a 0-based last page. 10 items at 4 rows gives
        // (10 + 3) / 4 - 1 = 2. No items gives 0.
        return Math.max(0, (Math.max(0, itemCount) + safeRows - 1) / safeRows - 1);
    }

    private ShopItem previewSelectedItem() {
        if (items.isEmpty()) return null;
        // This has a side effect: it clamps the stored selection to the current item count.
        shopPreviewSelectedIndex = clamp(shopPreviewSelectedIndex, 0, items.size() - 1);
        return items.get(shopPreviewSelectedIndex);
    }

    private String previewTitle() {
        // Blank titles fall back to shopId, then to "NPC Shop".
        return firstNonBlank(DochiGameEditorText.translateIfKey(title, titleTranslationKey), shopId, "NPC Shop");
    }

    private String previewDescription(ShopItem item) {
        if (item == null) return "";
        String description = firstNonBlank(item.description, item.descriptionKey);
        // Text is translated when it is flagged as a key or merely looks like one.
        return DochiGameEditorText.translateIfKey(description, item.descriptionTranslationKey
                || DochiGameEditorText.looksLikeTranslationKey(description));
    }

    private static String previewElementText(PreviewGuiElement element, String fallback) {
        // With no element, a null fallback becomes an empty string.
        if (element == null) return fallback == null ? "" : fallback.trim();
        return firstNonBlank(DochiGameEditorText.translateIfKey(element.text, element.textTranslationKey), fallback);
    }

    private PreviewShopGui loadPreviewShopGui(ShopDocument preview) {
        JsonObject gui = ShopDocument.object(preview.root(), "shopDefaultGui");
        JsonObject json = loadPreviewGuiJsonFile(gui);
        // The bundled GUI is used whenever the file lookup yields null.
        if (json == null) json = loadBundledShopGui();
        return PreviewShopGui.fromJson(json, itemEditMode);
    }

}
