package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private static final int MAX_SELL_BASKET_SIZE = 36;
    private static final int MAX_SELL_COUNT = 999999;
    private static final int NO_SELECTION = -1;
    private final boolean editorPreview;
    private boolean runtimeSellEnabled;
    /**
     * Fixed size; a null element is an empty basket slot.
     */
    private final SellBasketEntry[] sellBasket = new SellBasketEntry[MAX_SELL_BASKET_SIZE];
    private int sellScrollOffset;

    private int selectedSellItemIndex = -1;
    private int selectedSellSlot;
    private int selectedBasketSlot;
    private boolean sellQuantityFlyoutOpen;
    private int sellQuantitySellItemIndex = NO_SELECTION;
    private int sellQuantitySourceSlot = NO_SELECTION;
    private int sellQuantityBasketSlot = NO_SELECTION;
    private int sellQuantityValue = 1;
    private EditBox quantityBox;
    private EditBox sellRowQuantityBox;

    @Environment(EnvType.CLIENT)
    private record SellBasketEntry(int sellItemIndex, int sourceSlot, ItemStack stack, int count) {
    }

    /**
     * Which offer and source slot the row quantity box is editing; NO_SELECTION when none.
     */
    private int sellRowQuantitySellItemIndex = NO_SELECTION;
    private int sellRowQuantitySourceSlot = NO_SELECTION;

    @Environment(EnvType.CLIENT)
    private record SellOfferRow(int sellItemIndex, JsonObject data, ItemStack displayStack, int sourceSlot,
            int ownedCount, int unit, int price, String name) {
        boolean available() {
            // An offer is usable only with a real source slot, at least one full unit owned and a
            // non-empty display stack.
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellRowActionHit(int x, int y, int width, int height, int sellItemIndex, int sourceSlot, String action, int amount, boolean disabled) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private long inventorySnapshotTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            return minecraft.level.getGameTime();
        }
        // Fallback when no world is loaded: 50 ms per step gives roughly the 20 ticks per second
        // of the game clock.
        return System.currentTimeMillis() / 50L;
    }

    private long sellInventoryFingerprint() {
        Minecraft minecraft = Minecraft.getInstance();
        // No player gives 0, the same value every time.
        if (minecraft == null || minecraft.player == null) return 0L;
        Inventory inventory = minecraft.player.getInventory();
        // Fingerprint of the first 36 slots. Empty slots add their index, so moving stacks between
        // slots changes the hash. Item identity uses identityHashCode, which only holds within one
        // run.
        long hash = 1125899906842597L;
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (stack == null || stack.isEmpty()) {
                hash = hash * 31L + i;
                continue;
            }
            hash = hash * 31L + System.identityHashCode(stack.getItem());
            hash = hash * 31L + stack.getCount();
            hash = hash * 31L + stack.getComponentsPatch().hashCode();
        }
        return hash;
    }

    private void normalizeSelectedSellOffer(List<SellOfferRow> rows) {
        // Keeps the current selection while it still names an available row. Otherwise it picks
        // the first available row, or clears both indices if none is left.
        if (selectedSellOfferRow(rows) != null) return;
        SellOfferRow first = firstEnabledSellOffer(rows);
        if (first == null) {
            selectedSellItemIndex = NO_SELECTION;
            selectedSellSlot = NO_SELECTION;
            return;
        }
        selectedSellItemIndex = first.sellItemIndex();
        selectedSellSlot = first.sourceSlot();
    }

    private boolean selectedSellOfferMatches(SellOfferRow row) {
        return row != null && row.sellItemIndex() == selectedSellItemIndex && row.sourceSlot() == selectedSellSlot;
    }

    private SellOfferRow selectedSellOfferRow(List<SellOfferRow> rows) {
        int index = sellOfferRowIndex(rows, selectedSellItemIndex, selectedSellSlot);
        return index < 0 ? null : rows.get(index);
    }

    private int sellOfferRowIndex(List<SellOfferRow> rows, int sellItemIndex, int sourceSlot) {
        if (rows == null || sellItemIndex < 0 || sourceSlot < 0) return NO_SELECTION;
        for (int i = 0; i < rows.size(); i++) {
            SellOfferRow row = rows.get(i);
            // Only available rows match, so an offer whose stack fell below one unit stops being
            // selectable.
            if (row != null && row.sellItemIndex() == sellItemIndex && row.sourceSlot() == sourceSlot && row.available()) return i;
        }
        return NO_SELECTION;
    }

    private SellOfferRow firstEnabledSellOffer(List<SellOfferRow> rows) {
        if (rows == null) return null;
        for (SellOfferRow row : rows) {
            if (row != null && row.available()) return row;
        }
        return null;
    }

    private SellOfferRow firstSellOfferForSource(List<SellOfferRow> rows, int sourceSlot) {
        if (rows == null || sourceSlot < 0) return null;
        for (SellOfferRow row : rows) {
            if (row != null && row.available() && row.sourceSlot() == sourceSlot) return row;
        }
        return null;
    }

    private ItemStack sellOfferStack(JsonObject data, int unit) {
        // Display falls back to stone, but matchesSellItem defaults the id to "", so an offer
        // without "item" shows stone and matches no inventory stack.
        String itemId = ShopDocument.string(data, "item", "minecraft:stone");
        ItemStack stack = stackFromItemId(itemId);
        if (stack.isEmpty()) return stack;
        stack = stackWithNbt(stack, ShopDocument.string(data, "nbt", ""));
        // The display stack shows one unit, at least 1.
        stack.setCount(Math.max(1, unit));
        return stack;
    }

    private int firstMatchingSellSourceSlot(JsonObject data, int unit) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) return NO_SELECTION;
        Inventory inventory = minecraft.player.getInventory();
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            // Only a single slot holding a whole unit qualifies. Smaller stacks are skipped even
            // if together they would make a unit.
            if (stack == null || stack.isEmpty() || stack.getCount() < unit) continue;
            if (matchesSellItem(stack, data)) return i;
        }
        return NO_SELECTION;
    }

    private int countMatchingSellItem(JsonObject data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) return 0;
        Inventory inventory = minecraft.player.getInventory();
        int total = 0;
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            // Sums every matching stack regardless of the unit size.
            if (stack != null && !stack.isEmpty() && matchesSellItem(stack, data)) total += Math.max(0, stack.getCount());
        }
        return total;
    }

    private boolean matchesSellItem(ItemStack stack, JsonObject data) {
        if (stack == null || stack.isEmpty() || data == null) return false;
        ResourceLocation key = DochiRegistryUtil.itemId(stack.getItem());
        // The registry id string must equal the offer's "item" exactly before the data comparison
        // runs.
        if (key == null || !key.toString().equals(ShopDocument.string(data, "item", ""))) return false;
        return DochiItemStackCompat.matchesStackData(stack, ShopDocument.string(data, "nbt", ""));
    }

    private int sellItemPrice(JsonObject data) {
        // Negative prices become 0.
        return Math.max(0, ShopDocument.intValue(data, "price", 0));
    }

    private int sellItemUnit(JsonObject data) {
        // Unit is clamped to 1..64. A count of 100 gives 64, and 0 gives 1.
        return clamp(ShopDocument.intValue(data, "count", 1), 1, 64);
    }

    private List<Integer> stagedSellSourceSlots() {
        normalizeSellBasket();
        List<Integer> out = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        for (SellBasketEntry entry : sellBasket) {
            // Distinct source slots with a positive staged count, in first-seen order. Slots that
            // are now empty are left out.
            if (entry == null || entry.count() <= 0 || !seen.add(entry.sourceSlot())) continue;
            if (!inventoryStackAt(entry.sourceSlot()).isEmpty()) out.add(entry.sourceSlot());
        }
        return out;
    }

    private void ensureSellOfferVisible(int sellItemIndex, int sourceSlot) {
        List<SellOfferRow> rows = sellOfferRows();
        int index = sellOfferRowIndex(rows, sellItemIndex, sourceSlot);
        if (index < 0) return;
        int visible = visibleRows();
        // Scrolls just far enough to show the row. With 5 visible rows, offset 0 and index 7, the
        // offset becomes 3.
        if (index < sellScrollOffset) sellScrollOffset = index;
        else if (index >= sellScrollOffset + visible) sellScrollOffset = Math.max(0, index - visible + 1);
    }

    private void sellSelectedItem() {
        if (!resolvedShopCurrency().valid()) return;
        ItemStack stack = inventoryStackAt(selectedSellSlot);
        // The same guards as the summary, checked again before sending.
        if (stack.isEmpty() || sellPriceEach(selectedSellItemIndex, stack) <= 0 || maxSellableCount(selectedSellItemIndex, stack) <= 0) return;
        sellShopItem(selectedSellItemIndex, selectedSellSlot, quantityFromBox(true));
        rebuildShopButtons();
    }

    @Environment(EnvType.CLIENT)
    private record SellSummary(String text, boolean warning, long receive) {
    }

    private SellSummary selectedSellSummary() {
        if (!resolvedShopCurrency().valid()) return new SellSummary(shopText("invalid_currency", "invalid currency"), true, 0L);
        ItemStack stack = inventoryStackAt(selectedSellSlot);
        if (stack.isEmpty()) return new SellSummary(shopText("no_sale_item", "No sale item."), true, 0L);
        int price = sellPriceEach(selectedSellItemIndex, stack);
        if (price <= 0) return new SellSummary(shopText("no_sell_price", "no sell price"), true, 0L);
        int quantity = normalizeSellCount(selectedSellItemIndex, stack, quantityFromBox(false));
        long receive = sellReceiveFor(selectedSellItemIndex, stack, quantity);
        return new SellSummary(shopText("receive", "receive") + " " + amountForWidth(receive, 10), false, receive);
    }

    private void handleSellRowAction(SellRowActionHit action) {
        if (action.disabled()) return;
        selectedSellItemIndex = action.sellItemIndex();
        selectedSellSlot = action.sourceSlot();
        ItemStack source = inventoryStackAt(action.sourceSlot());
        int unit = sellUnitCount(action.sellItemIndex(), source);
        switch (action.action()) {
            case "add" -> changeStagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot(), Math.max(1, action.amount()));
            // Subtracts at least one unit but never goes below one unit, so "remove" never empties
            // an entry; "clear" does. With unit 16 and 48 staged it leaves 32, and with 16 staged
            // it leaves 16.
            case "remove" -> setStagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot(), Math.max(unit, stagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot()) - Math.max(unit, action.amount())));
            case "all" -> setStagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot(), maxSellableCount(action.sellItemIndex(), source));
            case "clear" -> setStagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot(), 0);
            case "sell" -> sellSourceSlot(action.sellItemIndex(), action.sourceSlot());
            default -> rebuildShopButtons();
        }
    }

    private void changeStagedCountForOfferSource(int sellItemIndex, int sourceSlot, int delta) {
        int current = stagedCountForOfferSource(sellItemIndex, sourceSlot);
        setStagedCountForOfferSource(sellItemIndex, sourceSlot, current + delta);
    }

    private void setStagedCountForOfferSource(int sellItemIndex, int sourceSlot, int requestedCount) {
        setStagedCountForOfferSource(sellItemIndex, sourceSlot, requestedCount, true);
    }

    /**
     * Drops every basket entry for this offer and slot, then stages the capped count as one entry
     * in the first empty basket slot, so the entry can move. Counts that normalize to zero leave
     * the pair unstaged.
     */
    private void setStagedCountForOfferSource(int sellItemIndex, int sourceSlot, int requestedCount, boolean rebuild) {
        ItemStack source = inventoryStackAt(sourceSlot);
        removeOfferSourceBasketEntries(sellItemIndex, sourceSlot);
        selectedSellItemIndex = sellItemIndex;
        selectedSellSlot = sourceSlot;
        if (source.isEmpty() || sellPriceEach(sellItemIndex, source) <= 0) {
            if (rebuild) rebuildShopButtons();
            return;
        }
        // Other offers may already stage items from the same slot. With 64 sellable and 16 staged
        // by another offer, this offer gets at most 48.
        int maxForOffer = Math.max(0, maxSellableCount(sellItemIndex, source) - stagedCountFromSourceExceptOffer(sourceSlot, sellItemIndex));
        int count = normalizeSellCount(sellItemIndex, source, Math.min(requestedCount, maxForOffer));
        if (count > 0) {
            int basketSlot = firstEmptyBasketSlot();
            if (basketSlot >= 0) {
                sellBasket[basketSlot] = new SellBasketEntry(sellItemIndex, sourceSlot, source.copy(), count);
                selectedBasketSlot = basketSlot;
            }
        }
        // Without a rebuild the row quantity box would keep its old text, so it is refreshed here,
        // showing at least 1 even when nothing is staged.
        if (!rebuild && sellRowQuantityBox != null && sellRowQuantitySellItemIndex == sellItemIndex && sellRowQuantitySourceSlot == sourceSlot) {
            setBoxValue(sellRowQuantityBox, Integer.toString(Math.max(1, count)));
        }
        saveSessionState();
        if (rebuild) rebuildShopButtons();
    }

    private void removeOfferSourceBasketEntries(int sellItemIndex, int sourceSlot) {
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry != null && entry.sellItemIndex() == sellItemIndex && entry.sourceSlot() == sourceSlot) sellBasket[i] = null;
        }
    }

    private void sellSourceSlot(int sellItemIndex, int sourceSlot) {
        // Nothing is ever sent from the editor preview or while runtime selling is off.
        if (editorPreview || !runtimeSellEnabled) return;
        normalizeSellBasket();
        boolean sent = false;
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            // Each matching entry is sent as a separate sale with its own count and then cleared.
            // Entries without a positive price stay in the basket.
            if (entry == null || entry.sellItemIndex() != sellItemIndex || entry.sourceSlot() != sourceSlot || entry.count() <= 0 || sellPriceEach(entry) <= 0) continue;
            sellShopItem(entry.sellItemIndex(), entry.sourceSlot(), entry.count());
            sellBasket[i] = null;
            sent = true;
        }
        // Only rebuilds when at least one sale was sent.
        if (sent) rebuildShopButtons();
    }

    private void stageInventorySlotToBasket(int sourceSlot, int basketSlot) {
        // MAX_SELL_COUNT asks for as much as possible. The real limit comes from maxSellableCount.
        stageInventorySlotToBasket(selectedSellItemIndex, sourceSlot, basketSlot, MAX_SELL_COUNT);
    }

    private void stageInventorySlotToBasket(int sourceSlot, int basketSlot, int requestedCount) {
        stageInventorySlotToBasket(selectedSellItemIndex, sourceSlot, basketSlot, requestedCount);
    }

    private void stageInventorySlotToBasket(int sellItemIndex, int sourceSlot, int basketSlot, int requestedCount) {
        if (basketSlot < 0 || basketSlot >= sellBasket.length) return;
        ItemStack source = inventoryStackAt(sourceSlot);
        if (source.isEmpty()) return;
        // An unset or unpriced offer index falls back to the first available offer for this slot.
        if (sellItemIndex < 0 || sellPriceEach(sellItemIndex, source) <= 0) {
            SellOfferRow offer = firstSellOfferForSource(sellOfferRows(), sourceSlot);
            if (offer == null) return;
            sellItemIndex = offer.sellItemIndex();
        }
        // Counts what every offer already staged from this slot, so one slot is never oversold
        // across offers. The request is raised to at least 1 before normalizing.
        int available = Math.max(0, maxSellableCount(sellItemIndex, source) - stagedCountFromSource(sourceSlot));
        available = Math.min(available, Math.max(1, requestedCount));
        available = normalizeSellCount(sellItemIndex, source, available);
        if (available <= 0) return;
        SellBasketEntry current = sellBasket[basketSlot];
        // Merges into the entry only when offer, slot and stack all match. Otherwise any other
        // entry in this basket slot is replaced.
        if (current != null && current.sellItemIndex() == sellItemIndex && current.sourceSlot() == sourceSlot && ItemStack.isSameItemSameComponents(current.stack(), source)) {
            sellBasket[basketSlot] = new SellBasketEntry(sellItemIndex, sourceSlot, source.copy(), normalizeSellCount(sellItemIndex, source, current.count() + available));
        } else {
            sellBasket[basketSlot] = new SellBasketEntry(sellItemIndex, sourceSlot, source.copy(), available);
        }
        selectedSellItemIndex = sellItemIndex;
        selectedSellSlot = sourceSlot;
        selectedBasketSlot = basketSlot;
        saveSessionState();
        rebuildShopButtons();
    }

    private void addSelectedSellItemToBasket() {
        ItemStack selected = inventoryStackAt(selectedSellSlot);
        if (selected.isEmpty()) return;
        int basketSlot = preferredBasketSlotFor(selectedSellSlot);
        if (basketSlot < 0) return;
        stageInventorySlotToBasket(selectedSellItemIndex, selectedSellSlot, basketSlot, quantityFromBox(true));
    }

    private int preferredBasketSlotFor(int sourceSlot) {
        return preferredBasketSlotFor(selectedSellItemIndex, sourceSlot);
    }

    /**
     * Order of preference: an existing entry for the same offer, slot and stack, then the selected
     * basket slot if empty, then the first empty slot. Returns NO_SELECTION when the basket is
     * full.
     */
    private int preferredBasketSlotFor(int sellItemIndex, int sourceSlot) {
        ItemStack source = inventoryStackAt(sourceSlot);
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry != null && entry.sellItemIndex() == sellItemIndex && entry.sourceSlot() == sourceSlot && ItemStack.isSameItemSameComponents(entry.stack(), source)) return i;
        }
        // selectedBasketSlot is used unchecked, so it must always stay within
        // 0..MAX_SELL_BASKET_SIZE-1. Every assignment takes an index already checked against the
        // basket.
        if (sellBasket[selectedBasketSlot] == null) return selectedBasketSlot;
        for (int i = 0; i < sellBasket.length; i++) {
            if (sellBasket[i] == null) return i;
        }
        return NO_SELECTION;
    }

    /**
     * Swaps entries, so moving onto an occupied slot exchanges the two.
     */
    private void moveBasketSlot(int from, int to) {
        if (from < 0 || from >= sellBasket.length || to < 0 || to >= sellBasket.length || from == to) return;
        SellBasketEntry entry = sellBasket[from];
        sellBasket[from] = sellBasket[to];
        sellBasket[to] = entry;
        selectedBasketSlot = to;
        saveSessionState();
        rebuildShopButtons();
    }

    /**
     * Takes off one unit per call and removes the entry at or below one unit. With unit 16: 40,
     * then 24, then 8, then removed.
     */
    private void reduceBasketSlot(int index) {
        if (index < 0 || index >= sellBasket.length || sellBasket[index] == null) return;
        SellBasketEntry entry = sellBasket[index];
        int unit = sellUnitCount(entry.sellItemIndex(), entry.stack());
        if (entry.count() <= unit) {
            sellBasket[index] = null;
        } else {
            sellBasket[index] = new SellBasketEntry(entry.sellItemIndex(), entry.sourceSlot(), entry.stack(), entry.count() - unit);
        }
        selectedBasketSlot = index;
        saveSessionState();
        rebuildShopButtons();
    }

    private void returnBasketSlot(int index) {
        if (index < 0 || index >= sellBasket.length || sellBasket[index] == null) return;
        sellBasket[index] = null;
        selectedBasketSlot = index;
        saveSessionState();
        rebuildShopButtons();
    }

    private void openSellQuantityFlyoutForInventory(int sourceSlot) {
        openSellQuantityFlyoutForInventory(selectedSellItemIndex, sourceSlot);
    }

    private void openSellQuantityFlyoutForInventory(int sellItemIndex, int sourceSlot) {
        ItemStack source = inventoryStackAt(sourceSlot);
        if (source.isEmpty()) return;
        if (sellItemIndex < 0 || sellPriceEach(sellItemIndex, source) <= 0) {
            SellOfferRow offer = firstSellOfferForSource(sellOfferRows(), sourceSlot);
            if (offer == null) return;
            sellItemIndex = offer.sellItemIndex();
        }
        int available = Math.max(0, maxSellableCount(sellItemIndex, source) - stagedCountFromSource(sourceSlot));
        if (available <= 0) return;
        int basketSlot = preferredBasketSlotFor(sellItemIndex, sourceSlot);
        if (basketSlot < 0) return;
        // Opening a flyout is pointless when exactly one unit is free and the whole inventory
        // holds no more than one unit, so that unit is staged directly.
        if (available == sellUnitCount(sellItemIndex, source) && totalMatchingSellableCount(sellItemIndex, source) <= sellUnitCount(sellItemIndex, source)) {
            stageInventorySlotToBasket(sellItemIndex, sourceSlot, basketSlot, sellUnitCount(sellItemIndex, source));
            return;
        }
        sellQuantityFlyoutOpen = true;
        sellQuantitySellItemIndex = sellItemIndex;
        sellQuantitySourceSlot = sourceSlot;
        // NO_SELECTION here marks a flyout opened from the inventory rather than from a basket
        // slot.
        sellQuantityBasketSlot = NO_SELECTION;
        // Starts at everything still available from this slot.
        sellQuantityValue = available;
        selectedSellItemIndex = sellItemIndex;
        selectedSellSlot = sourceSlot;
        selectedBasketSlot = basketSlot;
        rebuildShopButtons();
    }

    private void openSellQuantityFlyoutForBasket(int basketSlot) {
        if (basketSlot < 0 || basketSlot >= sellBasket.length || sellBasket[basketSlot] == null) return;
        SellBasketEntry entry = sellBasket[basketSlot];
        sellQuantityFlyoutOpen = true;
        sellQuantitySellItemIndex = entry.sellItemIndex();
        sellQuantitySourceSlot = entry.sourceSlot();
        sellQuantityBasketSlot = basketSlot;
        // Starts at the entry count clamped to 1..the basket maximum, then normalized to the
        // offer.
        sellQuantityValue = normalizeSellCount(entry.sellItemIndex(), entry.stack(), clamp(entry.count(), 1, sellQuantityMaxForBasket(basketSlot)));
        selectedSellItemIndex = entry.sellItemIndex();
        selectedSellSlot = entry.sourceSlot();
        selectedBasketSlot = basketSlot;
        rebuildShopButtons();
    }

    /**
     * Reads the box value, target stack, offer and slot before closing, because closing resets
     * every sellQuantity field and drops quantityBox.
     */
    private void applySellQuantityFlyout() {
        int count = sellQuantityFromBox();
        ItemStack target = sellQuantityTargetStack();
        int sellItemIndex = sellQuantitySellItemIndex;
        int sourceSlot = sellQuantitySourceSlot;
        closeSellQuantityFlyout(false);
        stageMatchingInventoryStacks(sellItemIndex, target, count, sourceSlot);
    }

    private void closeSellQuantityFlyout(boolean rebuild) {
        sellQuantityFlyoutOpen = false;
        sellQuantitySellItemIndex = NO_SELECTION;
        sellQuantitySourceSlot = NO_SELECTION;
        sellQuantityBasketSlot = NO_SELECTION;
        sellQuantityValue = 1;
        quantityBox = null;
        if (rebuild) rebuildShopButtons();
    }

}
