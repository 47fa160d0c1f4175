package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.layout.ShopRowFlow;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-only screen for the NPC shop's sell page. Sell rows come from sellOfferRows(); the player
 * stages stacks into sellBasket and picks counts in a quantity flyout.
 */
@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {

    private final EditorHoverTextController moneyHover = new EditorHoverTextController();
    private final RuntimeShopGui runtimeGui;
    private JsonArray runtimeSellItems = new JsonArray();
    private final ShopDescriptionViewport rowLabelViewport = new ShopDescriptionViewport();
    private boolean rowLabelScrollable;
    private ItemStack runtimeShopCurrencyStack = ItemStack.EMPTY;
    private String runtimeShopCurrencyName = "currency";
    private String runtimeShopCurrencyUnit = "currency";
    private final List<SellOfferHit> sellableSlotHits = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<CenteredFieldOverlay> centeredFieldOverlays = new ArrayList<>();
    private final List<EditBox> quantityBoxes = new ArrayList<>();
    /**
     * Fixed at 36 entries. Readers check the index against sellBasket.length and skip null entries
     * before using one.
     */
    private final SellBasketEntry[] sellBasket = new SellBasketEntry[36];
    private boolean sellQuantityFlyoutOpen;
    /**
     * -1 means no inventory slot is chosen for the flyout; the basket slot below uses the same
     * rule.
     */
    private int sellQuantitySourceSlot = -1;
    private int sellQuantityBasketSlot = -1;
    private int sellQuantityValue = 1;
    /**
     * -1 means no flow row height has been measured yet.
     */
    private int cachedFlowRowHeight = -1;
    private ShopRowFlow.ProductRow cachedProductRow;

    private void renderSellScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Reset every frame so a scrollable label from the last frame does not carry over when no
        // row is drawn.
        rowLabelScrollable = false;
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = panelLeft();
        int top = panelTop();
        List<SellOfferRow> sellRows = sellOfferRows();
        // Selection and viewport are fitted to the current rows before the visible range is worked
        // out below.
        normalizeSelectedSellOffer(sellRows);
        normalizeSellViewport(sellRows);
        drawRuntimeBackdropAndPanel(graphics, left, top, panelWidth, panelHeight);
        String title = shopTitle();
        ShopCurrencyResolver.Resolved shopPayment = resolvedShopCurrency();
        long ownedCurrency = playerCurrencyAmount(shopPayment);
        String currencyName = runtimeShopCurrencyName;
        String currencyUnit = runtimeShopCurrencyUnit;
        ItemStack currencyHeader = runtimeShopCurrencyStack;
        ItemStack tooltipStack = ItemStack.EMPTY;
        // With no runtime GUI, a fixed default header is drawn at hard-coded offsets; otherwise
        // the header comes from the component layout.
        if (runtimeGui == null) {
            drawCompleteShopLabel(graphics, "sell-title", title + " - " + shopText("sell", "Sell"),
                    new RuntimeRect(left + 18, top + 10, panelWidth - 36, 18), -5767312, 1.0F, false, false);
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
            // Width has a floor of 1 for narrow panels; a panel 100 wide gives max(1, -18) = 1.
            drawAutoFittedShopText(graphics, currencyName + " " + shopText("owned", "Owned") + " "
                            + ownedAmountText(ownedCurrency, currencyUnit), left + 100, top + 30,
                    Math.max(1, panelWidth - 118), 18, -5767312, 1.0F, false);
            if (numismaticsHeader()) {
                NumismaticsMoneyUi.hover(moneyHover, left + 78, top + 24, panelWidth - 96, 24);
            }
        } else {
            tooltipStack = drawCurrencyHeaderComponent(graphics, currencyHeader, ownedCurrency, currencyName, currencyUnit, mouseX, mouseY, tooltipStack);
            if (npcRenderVisibleFromGui()) {
                drawNpcRender(graphics, mouseX, mouseY);
            }
        }
        if (searchBarEnabled()) {
            drawSearchBar(graphics, left, top, panelWidth, panelHeight);
        }
        // The basket is normalized before the row loop reads staged counts from it.
        normalizeSellBasket();
        int listX = sellInventoryListX();
        int listY = sellInventoryListY();
        int listW = sellInventoryListWidth();
        int listH = sellInventoryListHeight();
        if (runtimeGui == null) {
            graphics.drawString(font, shopText("item_slots", "Item Slots"), listX, top + 58, 9287679, false);
        }
        int visibleRows = visibleRows();
        int firstVisible = firstVisibleSellRowIndex(sellRows.size());
        // Clamps to the rows left after firstVisible. With 12 rows, firstVisible 10 and 5 visible
        // rows this gives min(5, 2) = 2; past the end it is 0.
        int visible = Math.min(visibleRows, Math.max(0, sellRows.size() - firstVisible));
        int rowWidth = sellRowWidth(sellRows.size());
        pushComponentLayer(graphics, "item_slots");
        // Pushes and pops of the component layer must pair, so the pop sits in finally and runs
        // even if row drawing throws.
        try {
        drawComponentBox(graphics, "item_slots", new RuntimeRect(listX, listY, listW, listH), 1712462115, -12959926);
        if (visible == 0) {
            // Tells "nothing configured" apart from "items configured but no rows to show".
            String empty = runtimeSellItems.size() == 0
                    ? shopText("no_registered_sale_items", "No registered sale items.")
                    : shopText("no_sale_rows", "No sale rows.");
            graphics.drawString(font, empty, listX + 8, listY + 10, 11450309, false);
        }
        for (int i = 0; i < visible; i++) {
            SellOfferRow row = sellRows.get(firstVisible + i);
            int slotIndex = row.sourceSlot();
            boolean available = row.available();
            // An unavailable row may have no source slot (-1), so it shows its configured display
            // stack instead of an inventory stack.
            ItemStack stack = available ? inventoryStackAt(slotIndex) : row.displayStack();
            int rowY = listY + i * rowStride();
            boolean active = available && selectedSellOfferMatches(row);
            int price = row.price();
            row.unit();
            int staged = available ? stagedCountForOfferSource(row.sellItemIndex(), slotIndex) : 0;
            int totalStaged = available ? stagedCountFromSource(slotIndex) : 0;
            // Fully staged means the total staged from this slot, across all offers, has reached
            // the most this offer can sell.
            boolean fullyStaged = available && totalStaged >= maxSellableCount(row.sellItemIndex(), stack);
            // Fill precedence: unavailable, then fully staged, then selected, then partly staged,
            // then the default.
            int fill = !available ? rowFillColor("item_slots", 102, 1514274)
                    : fullyStaged ? rowFillColor("item_slots", 170, 1515572)
                    : active ? rowSelectedColor("item_slots", 221, 2375784)
                    : staged > 0 ? rowSelectedColor("item_slots", 204, 1978698)
                    : rowFillColor("item_slots", 204, 2106412);
            int border = !available ? -13354429
                    : fullyStaged ? -11313040
                    : active ? -5767312
                    : staged > 0 ? -7489537 : -12959926;
            boolean hovered = inside(mouseX, mouseY, listX + 4, rowY, rowWidth, rowHeight());
            // Falls back to a flat fill and outline when the sprite skin does not draw the card.
            if (!GuiSpriteComponentSkin.drawListCard(graphics, runtimeStyleRenderProfile(componentStyle("item_slots")),
                    listX + 4, rowY, rowWidth, rowHeight(), active || staged > 0, hovered)) {
                graphics.fill(listX + 4, rowY, listX + 4 + rowWidth, rowY + rowHeight(), fill);
                graphics.renderOutline(listX + 4, rowY, rowWidth, rowHeight(), border);
            }
            ItemStack renderStack = available ? stack : row.displayStack();
            ItemRenderUtil.renderWithCount(graphics, font, renderStack, listX + 10, rowY + 7);
            if (inside(mouseX, mouseY, listX + 10, rowY + 7, 16, 16)) {
                tooltipStack = stack;
            }
            int textX = listX + 32;
            if (available) {
                drawSellRowControls(graphics, listX + 4, rowY, rowWidth, row.sellItemIndex(), slotIndex, stack,
                        staged, price, currencyName, mouseX, mouseY);
            }
            // The label switches to a scrolling viewport only when the measured flow row is taller
            // than the list.
            rowLabelScrollable = cachedFlowRowHeight > listHeight();
            if (rowLabelScrollable) {
                ShopRowFlow.Controls controls = sellControlFlow(rowWidth);
                // Inline rows reserve 10 px; stacked rows also subtract the controls' height plus
                // 12. The floor of 1 keeps the height positive.
                int labelHeight = Math.max(1, cachedProductRow.inline()
                        ? rowHeight() - 10 : rowHeight() - controls.height() - 12);
                rowLabelViewport.draw(graphics, font, "sell-label:" + row.sellItemIndex(), new JsonObject(),
                        row.name(), sellRowDetail(row, staged), textX - 8, rowY, flowTextWidth() + 16,
                        labelHeight + 10, rowTextColor("item_slots", 15857145),
                        rowSubtextColor("item_slots", 11450309), runtimeRenderProfile(), mouseX, mouseY);
                // Stays scrollable only if the viewport really overflows.
                rowLabelScrollable = rowLabelViewport.maxScroll() > 0;
            } else {
                int detailY = drawFlowText(graphics, row.name(), textX, rowY + 5, flowTextWidth(),
                        !available ? -8419178 : fullyStaged ? -7102286 : rowTextColor("item_slots", 15857145));
                drawSellMoneyDetail(graphics, row, staged, textX, detailY, flowTextWidth(),
                        !available ? -9800832 : price <= 0 ? -38037 : rowSubtextColor("item_slots", 11450309));
            }
            if (available) {
                // Only available rows get a hit box, so clicks on unavailable rows find no target.
                sellableSlotHits.add(new SellOfferHit(listX + 4, rowY, rowWidth, rowHeight(), row.sellItemIndex(), slotIndex));
            }
        }
        } finally {
            popComponentLayer(graphics);
        }
        // Scroll mode draws a scrollbar; page mode draws page selectors instead.
        if (!pageMode()) {
            pushComponentLayer(graphics, "item_slots");
            try {
                drawShopItemScrollbar(graphics, listX, listY, listW, listH, sellRows.size(), visibleRows, mouseX, mouseY);
            } finally {
                popComponentLayer(graphics);
            }
        } else {
            drawPageSelectorBackdrops(graphics, left, top, panelWidth, panelHeight, sellRows.size());
        }
        if (itemDescriptionEnabled()) {
            drawSelectedSellItemDescription(graphics, descriptionLeft(), top + descriptionTop(),
                    descriptionWidth(), descriptionHeight(), sellRows, mouseX, mouseY);
        }
        tooltipStack = drawTransactionViewer(graphics, mouseX, mouseY, tooltipStack);
        if (playerInventoryVisibleFromGui()) {
            RuntimeRect inventoryRect = playerInventoryRect();
            pushComponentLayer(graphics, "player_inventory");
            try {
                tooltipStack = drawPlayerInventory(graphics, inventoryRect, mouseX, mouseY, tooltipStack, true);
            } finally {
                popComponentLayer(graphics);
            }
        }
        drawRuntimeAddonComponents(graphics, left, top, panelWidth, panelHeight);
        // While the flyout is open, item tooltips are cleared and widgets are drawn inside the
        // raised flyout layer, so nothing underneath shows above the modal.
        if (sellQuantityFlyoutOpen) {
            drawStyledButtons(graphics, mouseX, mouseY, false);
            tooltipStack = ItemStack.EMPTY;
            renderSellQuantityFlyoutLayer(graphics, mouseX, mouseY, partialTick);
        } else {
            super.render(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY, false);
            drawCenteredFieldOverlays(graphics);
            drawCarriedStack(graphics, mouseX, mouseY);
        }
        // Drawn last so the tooltip sits above every other layer.
        drawTopLayerTooltip(graphics, tooltipStack, "", mouseX, mouseY);
    }

    private void renderSellQuantityFlyoutLayer(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushPose();
        try {
            // Lifts the whole flyout 700 units along z so it covers the list, the inventory and
            // item renders drawn earlier.
            graphics.pose().translate(0.0, 0.0, 700.0);
            drawSellQuantityFlyout(graphics);
            super.render(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY, true);
            drawCenteredFieldOverlays(graphics);
        } finally {
            graphics.pose().popPose();
        }
    }

    private void drawSellQuantityFlyout(GuiGraphics graphics) {
        int x = sellQuantityFlyoutX();
        int y = sellQuantityFlyoutY();
        int w = sellQuantityFlyoutWidth();
        int h = sellQuantityFlyoutHeight();
        // Dims the full screen behind the flyout.
        graphics.fill(0, 0, width, height, -1728053248);
        graphics.fill(x, y, x + w, y + h, -15196892);
        graphics.renderOutline(x, y, w, h, -7489537);
        // Prefers the staged basket entry when the index is in range and the entry is not null;
        // otherwise shows the stack in the source inventory slot.
        ItemStack stack = sellQuantityBasketSlot >= 0
                && sellQuantityBasketSlot < sellBasket.length
                && sellBasket[sellQuantityBasketSlot] != null
                ? sellBasket[sellQuantityBasketSlot].stack() : inventoryStackAt(sellQuantitySourceSlot);
        graphics.drawString(font, shopText("sell_quantity", "Sell Quantity"), x + 18, y + 14, -5767312, false);
        if (!stack.isEmpty()) {
            ItemRenderUtil.renderWithCount(graphics, font, stack, x + 18, y + 38);
        }
        drawCompleteShopLabel(graphics, "quantity-name", displayName(stack, ""),
                new RuntimeRect(x + 42, y + 36, sellQuantityFlyoutWidth() - 54, 16), -920071,
                1.0F, false, false);
        graphics.drawString(font, shopText("max", "Max") + " x" + sellQuantityMaxForFlyout(), x + 42, y + 54, -5326907, false);
        graphics.drawString(font, shopText("count", "Count"), x + 42, y + 66, -7489537, false);
        // Draws only the frame; the count itself is an edit box widget drawn in the widget pass.
        drawField(graphics, x + 126, y + 70, 64, 20, false);
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        return addButton(x, y, width, label, press, false);
    }

    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress press) {
        return addButton(x, y, width, height, label, press, false);
    }

    private Button addCheckboxButton(int x, int y, Button.OnPress press) {
        return addRenderableWidget(new InvisibleButton(x, y, 16, 16, press));
    }

    /**
     * A positive step larger than 1 is disabled when it exceeds the max (max 5, delta 10). A
     * negative step is disabled once the count is 1 or less. A step of +1 is never disabled here.
     */
    private void addSellQuantityDeltaButton(int x, int y, int width, String label, int delta) {
        int max = sellQuantityMaxForFlyout();
        boolean disabled = delta > 1 && max < delta;
        if (!disabled && delta < 0) {
            disabled = sellQuantityValue <= 1;
        }
        if (disabled) {
            addDisabledButton(x, y, width, 20, label);
            return;
        }
        addButton(x, y, width, label, button -> changeSellQuantity(delta));
    }

    private void addDisabledButton(int x, int y, int width, int height, String label) {
        addDisabledButton(x, y, width, height, label, "");
    }

    private void addDisabledButton(int x, int y, int width, int height, String label, String componentId) {
        // Disabled buttons have the same 24x16 minimum as active ones but register no widget, so
        // they take no clicks.
        int safeWidth = Math.max(24, width);
        int safeHeight = Math.max(16, height);
        styledButtons.add(new StyledButton(x, y, safeWidth, safeHeight, label == null ? "" : label,
                isFlyoutButton(x, y, safeWidth, safeHeight), false, true,
                componentId == null ? "" : componentId));
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean active) {
        return addButton(x, y, width, 20, label, press, active);
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean active, String componentId) {
        return addButton(x, y, width, 20, label, press, active, componentId);
    }

    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress press, boolean active) {
        return addButton(x, y, width, height, label, press, active, "");
    }

    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress press, boolean active, String componentId) {
        int safeWidth = Math.max(24, width);
        int safeHeight = Math.max(16, height);
        // Vanilla-styled buttons draw themselves at their component layer. Otherwise an invisible
        // button takes the input and a StyledButton entry is painted separately.
        if (vanillaButtonStyle(componentId)) {
            return addRenderableWidget(new LayeredRuntimeVanillaButton(x, y, safeWidth, safeHeight, label, press,
                    componentLayer(componentId)));
        }
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, safeHeight, press));
        styledButtons.add(new StyledButton(x, y, safeWidth, safeHeight, label == null ? "" : label,
                isFlyoutButton(x, y, safeWidth, safeHeight), active, false,
                componentId == null ? "" : componentId));
        return button;
    }

    private EditBox addBox(int x, int y, int width, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        // The text area is inset 6 px left and 5 px top, 10 px high and 12 px narrower than the
        // frame, with a minimum width of 12.
        EditBox box = new EditBox(font, x + 6, y + 5, Math.max(12, safeWidth - 12), 10,
                DochiGameEditorText.literal("quantity"));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        return addRenderableWidget(box);
    }

    private EditBox addSearchBox(int x, int y, int width, int height, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        EditBox box = new LayeredRuntimeEditBox(font, x + 6, y + 5, Math.max(12, safeWidth - 12),
                Math.max(10, height - 10), DochiGameEditorText.literal("search"), componentLayer("search_bar"));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        return addRenderableWidget(box);
    }

    private EditBox addCenteredBox(int x, int y, int width, String value, int maxLength) {
        return addCenteredBox(x, y, width, 18, value, maxLength, "");
    }

    private EditBox addCenteredBox(int x, int y, int width, String value, int maxLength, String componentId) {
        return addCenteredBox(x, y, width, 18, value, maxLength, componentId);
    }

    private EditBox addCenteredBox(int x, int y, int width, int height, String value, int maxLength) {
        return addCenteredBox(x, y, width, height, value, maxLength, "");
    }

    private EditBox addCenteredBox(int x, int y, int width, int height, String value, int maxLength, String componentId) {
        // Size floors of 1. The y offset centres the 10 px text line: a height of 18 gives y + 4.
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        String cleanValue = value == null ? "" : value;
        EditBox box = new DeferredQuantityEditBox(font, x + 4,
                y + Math.max(0, (safeHeight - 10) / 2),
                Math.max(1, safeWidth - 8), 10, DochiGameEditorText.literal("quantity"));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxTextColor(box, quantityTextColor(componentId));
        setBoxTextColorUneditable(box, quantityTextColor(componentId));
        setBoxValue(box, cleanValue);
        // The overlay entry keeps the frame bounds and style role so drawCenteredFieldOverlays can
        // paint the box later in its own pass.
        centeredFieldOverlays.add(new CenteredFieldOverlay(box, x, y, safeWidth, safeHeight,
                componentId == null ? "" : componentId));
        return addRenderableWidget(box);
    }

    private EditBox addQuantityBox(int x, int y, int width, int height, String value, int maxLength, String componentId) {
        EditBox box = addCenteredBox(x, y, width, height, value, maxLength, componentId);
        quantityBoxes.add(box);
        return box;
    }

    /**
     * Normal widget rendering is suppressed so the text appears only when drawText is called, at
     * the layer the caller has set.
     */
    @Environment(EnvType.CLIENT)
    private static final class DeferredQuantityEditBox extends EditBox {
        DeferredQuantityEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Normal rendering is skipped; the text is drawn through drawText.
        }

        void drawText(GuiGraphics graphics) {
            // Passes -1, -1 as the mouse so the box is never drawn in a hovered state.
            super.renderWidget(graphics, -1, -1, 0.0F);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellOfferRow(int sellItemIndex, JsonObject data, ItemStack displayStack,
                                int sourceSlot, int ownedCount, int unit, int price, String name) {
        /**
         * Available only with a real source slot, at least one unit owned and a non-empty display
         * stack.
         */
        boolean available() {
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellOfferHit(int x, int y, int width, int height, int sellItemIndex, int sourceSlot) {
        boolean contains(double mouseX, double mouseY) {
            // Shares the screen's inside test, so row hits match the hover area used while
            // drawing.
            return NpcShopRuntimeScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record CenteredFieldOverlay(EditBox box, int x, int y, int width, int height, String styleRole) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private static final class LayeredRuntimeVanillaButton extends RuntimeVanillaButton {
        private final double layerZ;

        private LayeredRuntimeVanillaButton(int x, int y, int width, int height, String label,
                                            Button.OnPress press, int componentLayer) {
            super(x, y, width, height, label, press);
            // Each component layer is 100 z units higher; layer 3 draws at z 300.
            this.layerZ = componentLayer * 100.0;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The pose push and pop are paired in finally so a failed draw cannot leave the
            // translation applied to later widgets.
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(0.0, 0.0, layerZ);
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class LayeredRuntimeEditBox extends EditBox {
        private final double layerZ;

        private LayeredRuntimeEditBox(Font font, int x, int y, int width, int height,
                                      Component message, int componentLayer) {
            super(font, x, y, width, height, message);
            // Same 100-units-per-layer rule as the layered button, so the search box sorts with
            // the other components.
            this.layerZ = componentLayer * 100.0;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(0.0, 0.0, layerZ);
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    /**
     * The flyout flag is worked out from the button's bounds when it is added; disabled entries
     * have no backing widget.
     */
    @Environment(EnvType.CLIENT)
    private record StyledButton(int x, int y, int width, int height, String label,
                                boolean flyout, boolean active, boolean disabled, String styleRole) {
    }
}
