package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.ShopRowFlow;
import net.pelrevel.dce.core.layout.UiTextureOpacity;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private static final ResourceLocation INVENTORY_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft",
            "textures/gui/container/inventory.png");
    private final RuntimeShopGui runtimeGui;
    private JsonArray runtimeSellItems = new JsonArray();
    /**
     * Keyed by JsonObject identity rather than equality, so two equal offers parsed separately get
     * separate entries. A fresh array of new objects misses every cached entry. The shown code
     * only ever adds to this map.
     */
    private final Map<JsonObject, RuntimeSellItem> runtimeSellItemCache = new IdentityHashMap<>();

    private String mode;
    /**
     * -1 means no sell offer is selected.
     */
    private int selectedSellItemIndex = -1;
    private int selectedSellSlot = 0;
    private final List<InventorySlotHit> inventorySlotHits = new ArrayList<>();
    private final List<BasketSlotHit> sellBasketHits = new ArrayList<>();
    private final List<SellRowActionHit> sellRowActionHits = new ArrayList<>();
    /**
     * 36 basket slots. A null entry is an empty slot.
     */
    private final SellBasketEntry[] sellBasket = new SellBasketEntry[36];
    private EditBox sellRowQuantityBox;
    private int selectedBasketSlot = 0;
    /**
     * -1 means no drag is in progress. This applies to both drag fields.
     */
    private int inventoryDragSourceSlot = -1;
    private int basketDragSourceSlot = -1;

    @Environment(EnvType.CLIENT)
    private record RuntimeSellItem(ItemStack stack, String name, String searchText, int unit, int price) {
    }

    @Environment(EnvType.CLIENT)
    private record SellOfferRow(int sellItemIndex, JsonObject data, ItemStack displayStack, int sourceSlot,
                                int ownedCount, int unit, int price, String name) {
        boolean available() {
            // A row is sellable only with a real source slot, at least one full unit owned and a
            // non-empty display stack.
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellBasketEntry(int sellItemIndex, int sourceSlot, ItemStack stack, int count) {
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
    private record SellRowActionHit(int x, int y, int width, int height, int sellItemIndex, int sourceSlot,
                                    String action, int amount, boolean disabled) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRowMetrics(int sourceWidth,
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
                                     RuntimeStockTimerStyle stockTimerStyle) {
        RuntimeRowMetrics {
            // A null style is replaced with the defaults, so readers never need to check for null.
            stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
        }
    }

    private int quantityButtonTextColor(String role) {
        RuntimeShopStyle style = runtimeStyle(role);
        // Without a style, the default colour is used fully opaque.
        return style == null ? 0xffd8dde8 : style.quantityButtonTextArgb(0xd8dde8);
    }

    private ItemStack drawPlayerInventory(GuiGraphics graphics, RuntimeRect rect, int mouseX, int mouseY, ItemStack tooltipStack, boolean interactive) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client or player, nothing is drawn and the tooltip passed in is returned
        // unchanged.
        if (minecraft == null || minecraft.player == null) {
            return tooltipStack;
        }
        Inventory inventory = minecraft.player.getInventory();
        int cell = 18;
        int gridW = 9 * cell;
        int gridH = 4 * cell;
        // Centers the 162x72 grid in the rect. The offset is floored at 0, so a small rect aligns
        // the grid to its top-left instead of pushing it outside. A 200-wide rect gives an x
        // offset of 19.
        int slotStartX = rect.x + Math.max(0, (rect.w - gridW) / 2);
        int slotStartY = rect.y + Math.max(0, (rect.h - gridH) / 2);
        for (int visualIndex = 0; visualIndex < 36; visualIndex++) {
            int col = visualIndex % 9;
            int row = visualIndex / 9;
            int inventorySlot = vanillaInventorySlot(row, col);
            // Visual slots outside the inventory list are skipped, and no hit box is added for
            // them.
            if (inventorySlot < 0 || inventorySlot >= inventory.items.size()) {
                continue;
            }
            int slotX = slotStartX + col * cell;
            int drawY = slotStartY + row * cell;
            boolean hovered = inside(mouseX, mouseY, slotX, drawY, cell, cell);
            // The skin sprite is used when drawItemSlot returns true. Otherwise the slot is cut
            // from the vanilla inventory texture.
            if (!GuiSpriteComponentSkin.drawItemSlot(graphics, runtimeRenderProfile(), slotX, drawY, cell, cell)) {
                drawVanillaInventorySlot(graphics, slotX, drawY, row, col);
            }
            if (hovered) {
                graphics.fill(slotX + 1, drawY + 1, slotX + cell - 1, drawY + cell - 1, 0x80ffffff);
            }
            ItemStack stack = visualInventoryStack(inventorySlot, inventory.items.get(inventorySlot));
            if (stack != null && !stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, this.font, stack, slotX + 1, drawY + 1);
                // Currency stacks never set the tooltip.
                if (hovered && !isShopCurrencyStack(stack)) {
                    tooltipStack = stack;
                }
            }
            // Hit boxes are appended only when interactive, one per drawn slot, holding the real
            // inventory slot and not the visual index.
            if (interactive) {
                inventorySlotHits.add(new InventorySlotHit(slotX, drawY, cell, cell, inventorySlot));
            }
        }
        return tooltipStack;
    }

    // The bottom visual row is the hotbar (slots 0-8); rows above map to the main inventory (9-35).
    private int vanillaInventorySlot(int visualRow, int col) {
        // Row 0, column 0 maps to slot 9; row 3, column 4 maps to hotbar slot 4.
        return visualRow >= 3 ? col : 9 + visualRow * 9 + col;
    }

    private void drawVanillaInventorySlot(GuiGraphics graphics, int x, int y, int visualRow, int col) {
        int cell = 18;
        int textureX = 7 + col * cell;
        // Main rows are read from y = 83 + row * 18 (83, 101, 119). The hotbar is read from 141, 4
        // px below where a fourth main row would start (137).
        int textureY = visualRow >= 3 ? 141 : 83 + visualRow * cell;
        graphics.blit(INVENTORY_TEXTURE, x, y, cell, cell, textureX, textureY, cell, cell, 256, 256);
    }

    private int[] sellRowControlWidths(boolean compact, int rowWidth) {
        // Index order must match the labels, actions and amounts arrays in drawSellRowControls.
        // Compact has 6 controls (-, field, +, +10, All, X), and the full layout adds +64. Index 1
        // is always the quantity field.
        int[] fallback = compact
                ? new int[]{20, 46, 20, 34, 34, 22}
                : new int[]{24, 64, 24, 38, 42, 48, 26};
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        if (metrics == null) {
            return fallback;
        }
        // The upper bound is a fifth of the row, but never below 18. A 300-wide row allows at most
        // 60.
        int buttonW = clamp(scaledRowMetric(metrics.sellChoiceWidth(), metrics, rowWidth), compact ? 16 : 18, Math.max(18, rowWidth / 5));
        // A field width of 0 or less in the metrics keeps the fallback field width.
        int fieldW = metrics.sellChoiceFieldWidth() > 0
                ? clamp(scaledRowMetric(metrics.sellChoiceFieldWidth(), metrics, rowWidth), compact ? 34 : 42, Math.max(42, rowWidth / 3))
                : fallback[1];
        int stepW = clamp(scaledRowMetric(metrics.sellChoiceStepWidth(), metrics, rowWidth), compact ? 28 : 34, Math.max(34, rowWidth / 4));
        int allW = clamp(scaledRowMetric(metrics.sellChoiceAllWidth(), metrics, rowWidth), compact ? 28 : 38, Math.max(38, rowWidth / 4));
        int clearW = clamp(scaledRowMetric(metrics.sellChoiceClearWidth(), metrics, rowWidth), compact ? 20 : 22, Math.max(22, rowWidth / 5));
        if (compact) {
            return new int[]{buttonW, fieldW, buttonW, stepW, allW, clearW};
        }
        // The full layout uses stepW for both "+10" and "+64".
        return new int[]{buttonW, fieldW, buttonW, stepW, stepW, allW, clearW};
    }

    private int sellRowControlGap(boolean compact, int rowWidth) {
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        if (metrics == null) {
            return compact ? 3 : 4;
        }
        return clamp(scaledRowMetric(metrics.sellChoiceGapX(), metrics, rowWidth), 0, 16);
    }

    private int sellRowGroupGap(boolean compact, int rowWidth) {
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        if (metrics == null) {
            return compact ? 7 : 12;
        }
        return clamp(scaledRowMetric(metrics.sellChoiceGroupGapX(), metrics, rowWidth), 0, 32);
    }

    private int sellRowControlHeight(int rowWidth) {
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        if (metrics == null) {
            return 18;
        }
        return clamp(scaledRowMetric(metrics.sellChoiceHeight(), metrics, rowWidth), 14, 28);
    }

    private RuntimeRect sellRowQuantityFieldRect(int rowX, int rowY, int rowWidth) {
        ShopRowFlow.Controls flow = sellControlFlow(rowWidth);
        // Cell 1 is the quantity field in both the compact and the full layout.
        ShopRowFlow.Cell cell = flow.cells().get(1);
        return new RuntimeRect(rowControlsX(rowX, rowWidth, flow) + cell.x(), rowControlsY(rowY, flow) + cell.y(), cell.width(), cell.height());
    }

    private int drawSellRowControls(GuiGraphics graphics, int rowX, int rowY, int rowWidth, int sellItemIndex, int sourceSlot,
                                    ItemStack stack, int staged, int price, String currencyName, int mouseX, int mouseY) {
        // Rows narrower than 320 drop the "+64" control and use the smaller minimum widths.
        boolean compact = rowWidth < 320;
        String[] labels = compact
                ? new String[]{"-", fullAmount(staged), "+", "+10", "All", "X"}
                : new String[]{"-", fullAmount(staged), "+", "+10", "+64", "All", "X"};
        String[] actions = compact
                ? new String[]{"remove", "none", "add", "add", "all", "clear"}
                : new String[]{"remove", "none", "add", "add", "add", "all", "clear"};
        int unit = sellUnitCount(sellItemIndex, stack);
        // Steps are multiples of the offer's sell unit. With unit 4, "+10" adds 40 and "+64" adds
        // 256.
        int[] amounts = compact
                ? new int[]{unit, 0, unit, 10 * unit, 0, 0}
                : new int[]{unit, 0, unit, 10 * unit, 64 * unit, 0, 0};
        int[] widths = sellRowControlWidths(compact, rowWidth);
        sellRowControlGap(compact, rowWidth);
        int controlH = sellRowControlHeight(rowWidth);
        sellRowGroupGap(compact, rowWidth);
        ShopRowFlow.Controls flow = sellControlFlow(rowWidth);
        int baseY = rowControlsY(rowY, flow);
        // How much more can be staged from this inventory slot, floored at 0. For example, 64
        // sellable with 40 already staged leaves 24.
        int remaining = Math.max(0, maxSellableCount(sellItemIndex, stack) - stagedCountFromSource(sourceSlot));
        for (int i = 0; i < widths.length; i++) {
            ShopRowFlow.Cell cell = flow.cells().get(i);
            int cursor = rowControlsX(rowX, rowWidth, flow) + cell.x();
            int buttonY = baseY + cell.y();
            // "remove" is disabled at one unit or less, so minus never drops below a unit and
            // clearing is left to "X". An "add" step is disabled when fewer items remain than it
            // would add. Unknown actions are always disabled.
            boolean disabled = switch (actions[i]) {
                case "remove" -> staged <= unit;
                case "add" -> remaining < amounts[i];
                case "all" -> remaining <= 0;
                case "clear" -> staged <= 0;
                case "none" -> false;
                default -> true;
            };
            String label = labels[i];
            String styleRole = "clear".equals(actions[i]) ? "sell_button" : "item_slots_quantity_button";
            if ("none".equals(actions[i])) {
                RuntimeRect fieldRect = new RuntimeRect(cursor, buttonY, widths[i], controlH);
                drawField(graphics, fieldRect.x, fieldRect.y, fieldRect.w, fieldRect.h, false, "item_slots_quantity_field");
                // The live text box is shown only on the row whose item index and source slot both
                // match the selection. Other rows draw the plain staged count.
                EditBox activeBox = sellItemIndex == selectedSellItemIndex && sourceSlot == selectedSellSlot
                        ? sellRowQuantityBox : null;
                drawCenteredFieldValue(graphics, fieldRect, activeBox, staged, quantityTextColor("item_slots"));
            } else {
                drawSellRowButton(graphics, cursor, buttonY, widths[i], controlH, sellItemIndex, sourceSlot,
                        actions[i], amounts[i], label, disabled, mouseX, mouseY, styleRole);
            }
        }
        return rowX + 6;
    }

    private void drawSellRowButton(GuiGraphics graphics, int x, int y, int width, int height, int sellItemIndex, int sourceSlot,
                                   String action, int amount, String label, boolean disabled, int mouseX, int mouseY, String styleRole) {
        if (vanillaButtonStyle(styleRole)) {
            drawVanillaButton(graphics, new RuntimeRect(x, y, width, height), label, disabled, mouseX, mouseY);
            if (!"none".equals(action)) {
                sellRowActionHits.add(new SellRowActionHit(x, y, width, height, sellItemIndex, sourceSlot, action, amount, disabled));
            }
            return;
        }
        boolean hovered = !disabled && inside(mouseX, mouseY, x, y, width, height);
        RuntimeShopStyle style = componentButtonStyle(styleRole);
        int fill = disabled
                ? 0x5520252d
                : style == null ? (hovered ? 0xcc345072 : 0xaa20252d)
                : hovered ? style.hoverFillArgb() : style.fillArgb();
        // A skin texture is tried unless an enabled button's style sets fillNone. When the texture
        // draws, the flat glow, fill, image and border below are skipped.
        boolean textured = (disabled || style == null || !style.fillNone)
                && DrmUiSkinRenderer.drawButton(graphics, runtimeStyleRenderProfile(style), x, y, width, height,
                !disabled, hovered, UiTextureOpacity.colorAlpha(fill));
        int border = disabled ? 0xff343a43
                : style == null ? hovered ? 0xffa7ff70 : 0xff48515f
                : hovered ? style.hoverBorderArgb() : style.borderArgb();
        int text = disabled ? 0xff536070 : quantityButtonTextColor(styleRole);
        RuntimeRect rect = new RuntimeRect(x, y, width, height);
        if (!textured && !disabled && style != null) {
            drawGlow(graphics, rect, style);
        }
        // Fill and border are skipped when their alpha byte is zero. For example, 0x5520252d has
        // alpha 0x55 and is drawn.
        if (!textured && (fill >>> 24 & 0xff) > 0) {
            graphics.fill(x, y, x + width, y + height, fill);
        }
        if (!textured && style != null && !disabled) {
            drawStyleImage(graphics, rect, style);
        }
        if (!textured && (border >>> 24 & 0xff) > 0) {
            graphics.renderOutline(x, y, width, height, border);
        }
        // The label is inset 2 px on each side and is never narrower or shorter than 1 px. Its key
        // is built from the button position.
        drawCompleteShopLabel(graphics, "sell-action:" + x + ":" + y, label, new RuntimeRect(x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4)), text, 1.0f, true, false);
        if (!"none".equals(action)) {
            sellRowActionHits.add(new SellRowActionHit(x, y, width, height, sellItemIndex, sourceSlot, action, amount, disabled));
        }
    }

    private ItemStack drawSellBasket(GuiGraphics graphics, int x, int y, int mouseX, int mouseY, ItemStack tooltipStack) {
        int cell = 18;
        int slotY = y + 16;
        // The basket is a single row of 36 cells, 648 px wide, drawn 16 px below y.
        for (int i = 0; i < 36; i++) {
            int slotX = x + i * cell;
            boolean hovered = inside(mouseX, mouseY, slotX, slotY, cell, cell);
            boolean active = i == selectedBasketSlot;
            SellBasketEntry entry = sellBasket[i];
            // Entries priced at 0 or less get a red border. The border is only drawn when the skin
            // sprite is unavailable.
            boolean warning = entry != null && sellPriceEach(entry) <= 0;
            int border = warning ? 0xffff6b6b : active ? 0xffa7ff70 : hovered ? 0xff9dc5ff : 0xff3a3f4a;
            if (!GuiSpriteComponentSkin.drawItemSlot(graphics, runtimeRenderProfile(), slotX, slotY, cell, cell)) {
                graphics.fill(slotX, slotY, slotX + cell, slotY + cell, hovered ? 0xcc243650 : 0xaa121923);
                graphics.renderOutline(slotX, slotY, cell, cell, border);
            }
            if (entry != null) {
                // Drawn with the staged count, not the count stored on the entry's stack.
                ItemStack stack = copyWithCount(entry.stack(), entry.count());
                ItemRenderUtil.renderWithCount(graphics, this.font, stack, slotX + 1, slotY + 1);
                if (hovered) {
                    tooltipStack = stack;
                }
            }
            sellBasketHits.add(new BasketSlotHit(slotX, slotY, cell, cell, i));
        }
        return tooltipStack;
    }

    private void drawCarriedStack(GuiGraphics graphics, int mouseX, int mouseY) {
        ItemStack carried = ItemStack.EMPTY;
        // An inventory drag takes precedence over a basket drag.
        if (inventoryDragSourceSlot >= 0) {
            carried = inventoryStackAt(inventoryDragSourceSlot);
        } else if (basketDragSourceSlot >= 0 && basketDragSourceSlot < sellBasket.length) {
            SellBasketEntry entry = sellBasket[basketDragSourceSlot];
            if (entry != null) {
                carried = copyWithCount(entry.stack(), entry.count());
            }
        }
        if (carried == null || carried.isEmpty()) {
            return;
        }
        graphics.pose().pushPose();
        // The carried stack is lifted 350 units in z so it renders above other items. The push/pop
        // pair restores the matrix.
        graphics.pose().translate(0.0D, 0.0D, 350.0D);
        ItemRenderUtil.renderWithCount(graphics, this.font, carried, mouseX - 8, mouseY - 8);
        graphics.pose().popPose();
    }

    private ItemStack inventoryStackAt(int slotIndex) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        Inventory inventory = minecraft.player.getInventory();
        if (slotIndex < 0 || slotIndex >= inventory.items.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = inventory.items.get(slotIndex);
        // Always returns EMPTY instead of null, so callers can call isEmpty directly.
        return stack == null ? ItemStack.EMPTY : stack;
    }

    private int firstInventorySlotWithItem() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return 0;
        }
        Inventory inventory = minecraft.player.getInventory();
        // Scans at most the first 36 entries of the inventory list, stopping early if the list is
        // shorter.
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (stack != null && !stack.isEmpty()) {
                return i;
            }
        }
        // Returns 0 when nothing is found, even though slot 0 may be empty.
        return 0;
    }

    private int firstNonEmptySlotOrCurrent() {
        return inventoryStackAt(selectedSellSlot).isEmpty()
                ? firstInventorySlotWithItem()
                : selectedSellSlot;
    }

    private int firstSellableSlotOrCurrent() {
        // The current slot is kept only if it is non-empty, has a price above 0 and has a sellable
        // count above 0.
        if (!inventoryStackAt(selectedSellSlot).isEmpty()
                && sellPriceEach(inventoryStackAt(selectedSellSlot)) > 0
                && maxSellableCount(inventoryStackAt(selectedSellSlot)) > 0) {
            return selectedSellSlot;
        }
        List<Integer> slots = sellableInventorySlots();
        // With no sellable slot, this falls back to the first non-empty slot, which may not be
        // sellable.
        return slots.isEmpty() ? firstInventorySlotWithItem() : slots.get(0);
    }

    private List<Integer> sellableInventorySlots() {
        List<Integer> out = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return out;
        }
        Inventory inventory = minecraft.player.getInventory();
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (stack != null && !stack.isEmpty() && sellPriceEach(stack) > 0 && maxSellableCount(stack) > 0) {
                out.add(i);
            }
        }
        return out;
    }

    private List<SellOfferRow> cachedSellOfferRows = List.of();
    private String cachedSellOfferQuery;
    /**
     * Sentinel values that never match a real tick or fingerprint, so the first call builds the
     * rows. The null query also fails equals.
     */
    private long cachedSellInventoryFingerprint = Long.MIN_VALUE;
    private long cachedSellInventoryTick = Long.MIN_VALUE;

    private List<SellOfferRow> sellOfferRows() {
        JsonArray sellItems = runtimeSellItems;
        String query = normalizedSearchQuery();
        long inventoryTick = inventorySnapshotTick();
        // Cheapest check first. If the inventory tick and the search query are both unchanged, the
        // previous rows are returned without touching the inventory.
        if (inventoryTick == cachedSellInventoryTick && query.equals(cachedSellOfferQuery)) {
            return cachedSellOfferRows;
        }
        // The tick moved but the inventory contents may not have. If the fingerprint and query
        // still match, only the stored tick is refreshed and the old rows are reused.
        long inventoryFingerprint = sellInventoryFingerprint();
        if (inventoryFingerprint == cachedSellInventoryFingerprint && query.equals(cachedSellOfferQuery)) {
            cachedSellInventoryTick = inventoryTick;
            return cachedSellOfferRows;
        }
        List<SellOfferRow> rows = new ArrayList<>();
        // sellItemIndex is the position in runtimeSellItems, counting skipped non-object elements.
        // It lines up with the JSON array, not with the index in the returned list.
        for (int i = 0; i < sellItems.size(); i++) {
            JsonElement element = sellItems.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject data = element.getAsJsonObject();
            // Only per-offer data that does not depend on the inventory is cached here: stack,
            // name, search text, unit and price. Owned counts and source slots are recomputed on
            // every rebuild.
            RuntimeSellItem runtimeItem = runtimeSellItemCache.get(data);
            if (runtimeItem == null) {
                int unit = sellItemUnit(data);
                ItemStack stack = sellOfferStack(data, unit);
                runtimeItem = new RuntimeSellItem(
                        stack,
                        displayName(stack, data),
                        normalizeSearchText(ShopDocument.string(data, "item", "")),
                        unit,
                        sellItemPrice(data)
                );
                runtimeSellItemCache.put(data, runtimeItem);
            }
            // A blank query keeps every offer. Otherwise the normalized query must appear in the
            // normalized "item" string.
            if (!query.isBlank() && !runtimeItem.searchText().contains(query)) {
                continue;
            }
            int unit = runtimeItem.unit();
            int price = runtimeItem.price();
            ItemStack displayStack = runtimeItem.stack();
            int owned = countMatchingSellItem(data);
            // The slot lookup runs only when at least one full unit is owned. Otherwise -1 makes
            // available() return false.
            int sourceSlot = owned >= unit ? firstMatchingSellSourceSlot(data, unit) : -1;
            rows.add(new SellOfferRow(i, data, displayStack, sourceSlot, owned, unit, price, runtimeItem.name()));
        }
        cachedSellOfferRows = List.copyOf(rows);
        cachedSellOfferQuery = query;
        cachedSellInventoryFingerprint = inventoryFingerprint;
        cachedSellInventoryTick = inventoryTick;
        return cachedSellOfferRows;
    }

}
