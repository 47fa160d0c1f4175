package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    /**
     * Shared by all instances of this screen and keyed by sessionKey, so baskets and scroll
     * positions survive closing and reopening the shop.
     */
    private static final Map<String, ShopSessionState> SHOP_SESSION_STATES = new HashMap<>();
    private final int entityId;
    private ShopDocument document;
    private final String shopTarget;
    private final boolean editorPreview;
    private boolean runtimeBuyEnabled;
    private boolean runtimeSellEnabled;
    private final Map<Integer, Integer> itemQuantities = new HashMap<>();
    private final Set<Integer> buyBasket = new LinkedHashSet<>();
    /**
     * Fixed 36-slot basket; a null element is an empty basket slot.
     */
    private final SellBasketEntry[] sellBasket = new SellBasketEntry[36];
    private String mode;
    private int scrollOffset;
    private int pageIndex;
    private int sellScrollOffset;
    private int selectedItemIndex;
    /**
     * -1 means no sell offer is selected.
     */
    private int selectedSellItemIndex = -1;
    private int selectedSellSlot;
    private int selectedBasketSlot;
    /**
     * Pending-move fields use -1 and EMPTY while no move is pending.
     */
    private int inventoryDragSourceSlot = -1;
    private int pendingInventoryMoveFrom = -1;
    private int pendingInventoryMoveTo = -1;
    private ItemStack pendingInventoryMoveStack = ItemStack.EMPTY;
    private ItemStack pendingInventoryMoveTargetStack = ItemStack.EMPTY;
    private long pendingInventoryMoveUntilMs;
    private int sellQuantitySellItemIndex = -1;
    private int sellQuantitySourceSlot = -1;
    private int sellQuantityBasketSlot = -1;
    private int sellQuantityValue = 1;
    private EditBox quantityBox;
    private String searchQuery = "";

    @Environment(EnvType.CLIENT)
    private record SellSummary(String text, boolean warning, long receive) {
    }

    @Environment(EnvType.CLIENT)
    private record SellBasketEntry(int sellItemIndex, int sourceSlot, ItemStack stack, int count) {
    }

    @Environment(EnvType.CLIENT)
    private record ShopSessionState(String mode, int scrollOffset, int pageIndex, int sellScrollOffset,
            int selectedItemIndex, int selectedSellItemIndex, int selectedSellSlot, int selectedBasketSlot,
            String searchQuery, Map<Integer, Integer> itemQuantities, Set<Integer> buyBasket,
            List<SellBasketSnapshot> sellBasket) {
        private ShopSessionState {
            // Collections are copied and nulls become empty, so later changes to the screen's own
            // maps and sets do not reach the stored state.
            itemQuantities = itemQuantities == null ? new HashMap<>() : new HashMap<>(itemQuantities);
            buyBasket = buyBasket == null ? new LinkedHashSet<>() : new LinkedHashSet<>(buyBasket);
            sellBasket = sellBasket == null ? new ArrayList<>() : new ArrayList<>(sellBasket);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellBasketSnapshot(int basketSlot, int sellItemIndex, int sourceSlot, ItemStack stack, int count) {
    }

    private int sellQuantityFromBox() {
        int fallback = Math.max(1, sellQuantityValue);
        String raw = quantityBox == null ? "" : getBoxValue(quantityBox).trim();
        int value = fallback;
        if (!raw.isBlank()) {
            try {
                value = Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
                value = fallback;
            }
        }
        // The value is clamped to 1..max before normalizeSellCount adjusts it to the offer's unit.
        // A blank or unparsable box falls back to the last value, never below 1.
        value = normalizeSellCount(sellQuantitySellItemIndex, sellQuantityTargetStack(), clamp(value, 1, sellQuantityMaxForFlyout()));
        sellQuantityValue = value;
        // The box is only rewritten when it has text, so a field the user cleared stays empty
        // while they type.
        if (quantityBox != null && !raw.isBlank()) {
            setBoxValue(quantityBox, Integer.toString(value));
        }
        return value;
    }

    private void syncSellQuantityFlyoutDuringEdit() {
        String raw = quantityBox == null ? "" : getBoxValue(quantityBox).trim();
        // A blank box is left alone during editing so the user can delete and retype the number.
        if (!raw.isBlank()) {
            sellQuantityFromBox();
        }
    }

    private void setSellQuantityToAll() {
        int max = sellQuantityMaxForFlyout();
        sellQuantityValue = max;
        if (quantityBox != null) {
            setBoxValue(quantityBox, Integer.toString(max));
        }
    }

    private void changeSellQuantity(int delta) {
        int current = sellQuantityFromBox();
        ItemStack target = sellQuantityTargetStack();
        // Each step moves by whole sell units. For example, with a unit of 16, a delta of -1 from
        // 48 gives 32 before normalization.
        int next = normalizeSellCount(sellQuantitySellItemIndex, target, current + (delta * sellUnitCount(sellQuantitySellItemIndex, target)));
        sellQuantityValue = next;
        if (quantityBox != null) {
            setBoxValue(quantityBox, Integer.toString(next));
        }
        rebuildShopButtons();
    }

    private int sellQuantityMaxForFlyout() {
        ItemStack target = sellQuantityTargetStack();
        if (target.isEmpty()) {
            return 1;
        }
        // Floored at 1 so clamp(value, 1, max) always has a valid range even when nothing matches.
        return Math.max(1, totalMatchingSellableCount(sellQuantitySellItemIndex, target));
    }

    private int sellQuantityMaxForBasket(int basketSlot) {
        if (basketSlot < 0 || basketSlot >= sellBasket.length || sellBasket[basketSlot] == null) {
            return 1;
        }
        SellBasketEntry entry = sellBasket[basketSlot];
        // Same floor of 1 as the flyout maximum, so callers can clamp against it directly.
        return Math.max(1, totalMatchingSellableCount(entry.sellItemIndex(), entry.stack()));
    }

    private int sellQuantityFlyoutWidth() {
        // Width stays between 360 and 420. For example, a panel of 600 gives 420, and a panel of
        // 400 gives 360 because 320 is raised to the minimum.
        return Math.min(420, Math.max(360, panelWidth() - 80));
    }

    private int sellQuantityFlyoutX() {
        return (width - sellQuantityFlyoutWidth()) / 2;
    }

    private int sellQuantityFlyoutY() {
        // Kept at least 48 from the top on short screens.
        return Math.max(48, (height - sellQuantityFlyoutHeight()) / 2);
    }

    private int sellQuantityFlyoutHeight() {
        return 154;
    }

    private void normalizeSellBasket() {
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry == null) {
                continue;
            }
            ItemStack source = inventoryStackAt(entry.sourceSlot());
            // Entries are dropped when their source slot is now empty, no longer fits the sell
            // offer, or no longer matches the stack captured at staging.
            if (source.isEmpty() || !matchesSellOffer(source, entry.sellItemIndex()) || !ItemStack.isSameItemSameComponents(source, entry.stack())) {
                sellBasket[i] = null;
                continue;
            }
            // Counts already staged from the same source slot by other basket entries are
            // subtracted, so all entries on one slot together never exceed what the slot can sell.
            // For example, if maxSellableCount gives 64 and other entries hold 40, this entry is
            // capped at 24.
            int other = stagedCountFromSource(entry.sourceSlot(), i);
            int max = Math.max(0, maxSellableCount(entry.sellItemIndex(), source) - other);
            if (max <= 0) {
                sellBasket[i] = null;
                continue;
            }
            int normalized = normalizeSellCount(entry.sellItemIndex(), source, Math.min(entry.count(), max));
            if (normalized <= 0) {
                sellBasket[i] = null;
            } else if (entry.count() != normalized || entry.count() > max) {
                sellBasket[i] = new SellBasketEntry(entry.sellItemIndex(), entry.sourceSlot(), source.copy(), normalized);
            }
        }
    }

    private int stagedCountFromSource(int sourceSlot) {
        return stagedCountFromSource(sourceSlot, -1);
    }

    private int stagedCountFromSource(int sourceSlot, int exceptBasketSlot) {
        int count = 0;
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (i == exceptBasketSlot || entry == null || entry.sourceSlot() != sourceSlot) {
                continue;
            }
            count += Math.max(0, entry.count());
        }
        return count;
    }

    private int stagedCountForOfferSource(int sellItemIndex, int sourceSlot) {
        int count = 0;
        for (SellBasketEntry entry : sellBasket) {
            if (entry == null || entry.sellItemIndex() != sellItemIndex || entry.sourceSlot() != sourceSlot) {
                continue;
            }
            count += Math.max(0, entry.count());
        }
        return count;
    }

    private int stagedCountFromSourceExceptOffer(int sourceSlot, int sellItemIndex) {
        int count = 0;
        for (SellBasketEntry entry : sellBasket) {
            if (entry == null || entry.sourceSlot() != sourceSlot || entry.sellItemIndex() == sellItemIndex) {
                continue;
            }
            count += Math.max(0, entry.count());
        }
        return count;
    }

    private ItemStack sellQuantityTargetStack() {
        if (sellQuantityBasketSlot >= 0 && sellQuantityBasketSlot < sellBasket.length && sellBasket[sellQuantityBasketSlot] != null) {
            return sellBasket[sellQuantityBasketSlot].stack();
        }
        return inventoryStackAt(sellQuantitySourceSlot);
    }

    private int totalMatchingInventoryCount(ItemStack target) {
        if (target == null || target.isEmpty()) {
            return 0;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return 0;
        }
        Inventory inventory = minecraft.player.getInventory();
        int total = 0;
        // Only the 36 main inventory slots (hotbar included) are counted.
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (stack != null && !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                total += Math.max(0, stack.getCount());
            }
        }
        return total;
    }

    private int totalMatchingSellableCount(int sellItemIndex, ItemStack target) {
        if (target == null || target.isEmpty()) {
            return 0;
        }
        int unit = sellUnitCount(sellItemIndex, target);
        // Sellable total is rounded down to a whole number of sell units. For example, 23 matching
        // items with a unit of 4 give 20.
        return (totalMatchingInventoryCount(target) / unit) * unit;
    }

    /**
     * Restaging replaces earlier entries for the same offer and stack rather than adding to them.
     * The priority slot is filled first, then the other slots in index order, until the request is
     * met or the basket is full.
     */
    private void stageMatchingInventoryStacks(int sellItemIndex, ItemStack target, int requestedCount, int prioritySlot) {
        if (target == null || target.isEmpty()) {
            rebuildShopButtons();
            return;
        }
        int total = totalMatchingSellableCount(sellItemIndex, target);
        // The request is clamped to 1..total, with total floored at 1, then adjusted to whole
        // units.
        int remaining = normalizeSellCount(sellItemIndex, target, clamp(requestedCount, 1, Math.max(1, total)));
        if (remaining <= 0) {
            rebuildShopButtons();
            return;
        }

        // Old matching entries are removed before staging, so their slots count as free and their
        // items are not subtracted twice.
        removeMatchingBasketEntries(sellItemIndex, target);
        int firstBasketSlot = -1;
        int firstSourceSlot = -1;
        if (prioritySlot >= 0) {
            int added = stageMatchingSourceSlot(sellItemIndex, prioritySlot, target, remaining);
            if (added > 0) {
                // stageMatchingSourceSlot moves the selection on every call, so the first staged
                // position is captured here and restored at the end.
                firstBasketSlot = selectedBasketSlot;
                firstSourceSlot = prioritySlot;
                remaining -= added;
            }
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null && remaining > 0) {
            Inventory inventory = minecraft.player.getInventory();
            for (int i = 0; i < 36 && i < inventory.items.size() && remaining > 0; i++) {
                if (i == prioritySlot) {
                    continue;
                }
                int added = stageMatchingSourceSlot(sellItemIndex, i, target, remaining);
                if (added <= 0) {
                    continue;
                }
                if (firstBasketSlot < 0) {
                    firstBasketSlot = selectedBasketSlot;
                }
                if (firstSourceSlot < 0) {
                    firstSourceSlot = i;
                }
                remaining -= added;
            }
        }

        if (firstSourceSlot >= 0) {
            selectedSellItemIndex = sellItemIndex;
            selectedSellSlot = firstSourceSlot;
        }
        if (firstBasketSlot >= 0) {
            selectedBasketSlot = firstBasketSlot;
        }
        saveSessionState();
        rebuildShopButtons();
    }

    private int stageMatchingSourceSlot(int sellItemIndex, int sourceSlot, ItemStack target, int maxCount) {
        if (maxCount <= 0) {
            return 0;
        }
        ItemStack source = inventoryStackAt(sourceSlot);
        if (source.isEmpty() || !ItemStack.isSameItemSameComponents(source, target) || !matchesSellOffer(source, sellItemIndex)) {
            return 0;
        }
        // With all 36 basket slots in use nothing more can be staged, and the remaining count is
        // left unmet.
        int basketSlot = firstEmptyBasketSlot();
        if (basketSlot < 0) {
            return 0;
        }
        // One entry per source slot, limited by both the slot's count and what is still requested.
        int count = normalizeSellCount(sellItemIndex, source, Math.min(source.getCount(), maxCount));
        if (count <= 0) {
            return 0;
        }
        sellBasket[basketSlot] = new SellBasketEntry(sellItemIndex, sourceSlot, source.copy(), count);
        selectedSellItemIndex = sellItemIndex;
        selectedSellSlot = sourceSlot;
        selectedBasketSlot = basketSlot;
        return count;
    }

    private void removeMatchingBasketEntries(int sellItemIndex, ItemStack target) {
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry != null && entry.sellItemIndex() == sellItemIndex && ItemStack.isSameItemSameComponents(entry.stack(), target)) {
                sellBasket[i] = null;
            }
        }
    }

    private int firstEmptyBasketSlot() {
        for (int i = 0; i < sellBasket.length; i++) {
            if (sellBasket[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private void beginPendingInventoryMove(int fromSlot, int toSlot, ItemStack movedStack, ItemStack targetStack) {
        clearPendingInventoryMove();
        // Any earlier pending move is cleared first, so a rejected request leaves no prediction on
        // screen.
        if (fromSlot < 0 || toSlot < 0 || fromSlot == toSlot || movedStack == null || movedStack.isEmpty()) {
            return;
        }
        pendingInventoryMoveFrom = fromSlot;
        pendingInventoryMoveTo = toSlot;
        pendingInventoryMoveStack = movedStack.copy();
        pendingInventoryMoveTargetStack = targetStack == null ? ItemStack.EMPTY : targetStack.copy();
        // The predicted move is shown until the server confirms it or this timeout passes.
        pendingInventoryMoveUntilMs = System.currentTimeMillis() + 900L;
    }

    private void clearPendingInventoryMove() {
        pendingInventoryMoveFrom = -1;
        pendingInventoryMoveTo = -1;
        pendingInventoryMoveStack = ItemStack.EMPTY;
        pendingInventoryMoveTargetStack = ItemStack.EMPTY;
        pendingInventoryMoveUntilMs = 0L;
    }

    private void refreshPendingInventoryMove() {
        if (pendingInventoryMoveFrom < 0 || pendingInventoryMoveTo < 0 || pendingInventoryMoveStack.isEmpty()) {
            return;
        }
        ItemStack from = inventoryStackAt(pendingInventoryMoveFrom);
        ItemStack to = inventoryStackAt(pendingInventoryMoveTo);
        // The move counts as applied when the source lost the stack and the target now holds a
        // matching one. Otherwise the prediction lasts until the timeout.
        boolean sourceChanged = from.isEmpty()
                || !ItemStack.isSameItemSameComponents(from, pendingInventoryMoveStack)
                || from.getCount() < pendingInventoryMoveStack.getCount();
        boolean targetHasMovedStack = !to.isEmpty() && ItemStack.isSameItemSameComponents(to, pendingInventoryMoveStack);
        if (System.currentTimeMillis() > pendingInventoryMoveUntilMs || (sourceChanged && targetHasMovedStack)) {
            clearPendingInventoryMove();
        }
    }

    private ItemStack pendingTargetDisplayStack(ItemStack source) {
        if (pendingInventoryMoveStack.isEmpty()) {
            return source == null ? ItemStack.EMPTY : source;
        }
        if (source == null || source.isEmpty() || !ItemStack.isSameItemSameComponents(source, pendingInventoryMoveStack)) {
            return pendingInventoryMoveStack.copy();
        }
        ItemStack combined = source.copy();
        // The predicted target is capped at getMaxStackSize of the stack. For example, 50 already
        // there plus 20 moved shows 64 when that cap is 64.
        combined.setCount(Math.min(combined.getMaxStackSize(), source.getCount() + pendingInventoryMoveStack.getCount()));
        return combined;
    }

    private ItemStack visualInventoryStack(int slotIndex, ItemStack source) {
        refreshPendingInventoryMove();
        // The slot being dragged from is drawn empty.
        if (slotIndex == inventoryDragSourceSlot) {
            return ItemStack.EMPTY;
        }
        if (slotIndex == pendingInventoryMoveFrom) {
            // On a swap with a different stack, the source slot shows the target's previous stack;
            // otherwise it shows empty.
            if (!pendingInventoryMoveTargetStack.isEmpty() && !ItemStack.isSameItemSameComponents(pendingInventoryMoveTargetStack, pendingInventoryMoveStack)) {
                return pendingInventoryMoveTargetStack.copy();
            }
            return ItemStack.EMPTY;
        }
        if (slotIndex == pendingInventoryMoveTo) {
            return pendingTargetDisplayStack(source);
        }
        if (!"sell".equals(mode) || source == null || source.isEmpty()) {
            return source == null ? ItemStack.EMPTY : source;
        }
        // In sell mode a slot shows what is left after staging. For example, 64 with 40 staged
        // shows 24, and 64 with 64 staged shows empty.
        int remaining = source.getCount() - stagedCountFromSource(slotIndex);
        return remaining <= 0 ? ItemStack.EMPTY : copyWithCount(source, remaining);
    }

    private SellSummary sellSummary() {
        // Stale entries are dropped before totals are computed, so the summary matches what
        // sellBasketContents would send.
        normalizeSellBasket();
        if (!resolvedShopCurrency().valid()) {
            return new SellSummary(shopText("invalid_currency", "invalid currency"), true, 0L);
        }
        int itemCount = 0;
        long total = 0L;
        boolean warning = false;
        for (SellBasketEntry entry : sellBasket) {
            if (entry == null) {
                continue;
            }
            itemCount += Math.max(0, entry.count());
            int price = sellPriceEach(entry);
            if (price <= 0) {
                warning = true;
            } else {
                // The running total is kept at zero or above.
                total = Math.max(0L, total + sellReceiveFor(entry));
            }
        }
        // The order of checks decides which message wins: invalid currency, then empty basket,
        // then missing price. All three report receive 0.
        if (itemCount <= 0) {
            return new SellSummary(shopText("no_sale_items", "No sale items."), true, 0L);
        }
        if (warning) {
            return new SellSummary(shopText("contains_no_sell_price", "contains item with no sell price"), true, 0L);
        }
        return new SellSummary(shopText("items", "items") + " x" + fullAmount(itemCount) + " / " + shopText("receive", "receive") + " " + fullAmount(total), false, total);
    }

    private void sellBasketContents() {
        if (editorPreview || !runtimeSellEnabled || !resolvedShopCurrency().valid()) {
            return;
        }
        normalizeSellBasket();
        boolean sent = false;
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            // Entries without a sell price are skipped and stay in the basket. Every entry that is
            // sent is removed.
            if (entry == null || entry.count() <= 0 || sellPriceEach(entry) <= 0) {
                continue;
            }
            sellShopItem(entry.sellItemIndex(), entry.sourceSlot(), entry.count());
            sellBasket[i] = null;
            sent = true;
        }
        // State is saved and buttons rebuilt only if at least one sale was sent.
        if (!sent) {
            return;
        }
        saveSessionState();
        rebuildShopButtons();
    }

    /**
     * Unlike clearSellBasketWithoutSaving, this also stores the emptied basket.
     */
    private void clearSellBasket() {
        for (int i = 0; i < sellBasket.length; i++) {
            sellBasket[i] = null;
        }
        saveSessionState();
    }

    private String defaultMode() {
        return runtimeBuyEnabled ? "buy" : "sell";
    }

    /**
     * Sell is kept only while selling is enabled. Any other mode becomes buy unless only selling
     * is enabled. With both disabled, a sell mode stays sell and other modes become buy.
     */
    private void normalizeRuntimeMode() {
        if ("sell".equals(mode)) {
            if (!runtimeSellEnabled) {
                mode = runtimeBuyEnabled ? "buy" : "sell";
            }
            return;
        }
        if (!runtimeBuyEnabled && runtimeSellEnabled) {
            mode = "sell";
        } else {
            mode = "buy";
        }
    }

    private void restoreSessionState() {
        ShopSessionState state = SHOP_SESSION_STATES.get(sessionKey());
        if (state == null) {
            return;
        }

        // Negative stored offsets and selections are raised to 0. selectedSellItemIndex is copied
        // as is because -1 means no selection.
        mode = firstNonBlank(state.mode(), defaultMode());
        normalizeRuntimeMode();
        scrollOffset = Math.max(0, state.scrollOffset());
        pageIndex = Math.max(0, state.pageIndex());
        sellScrollOffset = Math.max(0, state.sellScrollOffset());
        selectedItemIndex = Math.max(0, state.selectedItemIndex());
        selectedSellItemIndex = state.selectedSellItemIndex();
        selectedSellSlot = Math.max(0, state.selectedSellSlot());
        selectedBasketSlot = Math.max(0, state.selectedBasketSlot());
        searchQuery = state.searchQuery() == null ? "" : state.searchQuery();

        itemQuantities.clear();
        itemQuantities.putAll(state.itemQuantities());
        buyBasket.clear();
        buyBasket.addAll(state.buyBasket());

        // Snapshots return to their original basket slots. Out-of-range slots and non-positive
        // counts are skipped, and stacks are only rechecked later by normalizeSellBasket.
        clearSellBasketWithoutSaving();
        for (SellBasketSnapshot snapshot : state.sellBasket()) {
            if (snapshot == null || snapshot.basketSlot() < 0 || snapshot.basketSlot() >= sellBasket.length || snapshot.count() <= 0) {
                continue;
            }
            ItemStack stack = snapshot.stack() == null ? ItemStack.EMPTY : snapshot.stack().copy();
            sellBasket[snapshot.basketSlot()] = new SellBasketEntry(snapshot.sellItemIndex(), snapshot.sourceSlot(), stack, snapshot.count());
        }
    }

    private void saveSessionState() {
        SHOP_SESSION_STATES.put(sessionKey(), new ShopSessionState(
                mode,
                scrollOffset,
                pageIndex,
                sellScrollOffset,
                selectedItemIndex,
                selectedSellItemIndex,
                selectedSellSlot,
                selectedBasketSlot,
                searchQuery,
                new HashMap<>(itemQuantities),
                new LinkedHashSet<>(buyBasket),
                sellBasketSnapshots()
        ));
    }

    /**
     * Drops the stored session and the in-memory baskets and quantities. Mode, scroll and
     * selection fields are left as they are.
     */
    private void clearStoredSessionState() {
        SHOP_SESSION_STATES.remove(sessionKey());
        clearSellBasketWithoutSaving();
        buyBasket.clear();
        itemQuantities.clear();
    }

    private void clearSellBasketWithoutSaving() {
        for (int i = 0; i < sellBasket.length; i++) {
            sellBasket[i] = null;
        }
    }

    private List<SellBasketSnapshot> sellBasketSnapshots() {
        List<SellBasketSnapshot> out = new ArrayList<>();
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry == null || entry.count() <= 0) {
                continue;
            }
            ItemStack stack = entry.stack() == null ? ItemStack.EMPTY : entry.stack().copy();
            out.add(new SellBasketSnapshot(i, entry.sellItemIndex(), entry.sourceSlot(), stack, entry.count()));
        }
        return out;
    }

    private String sessionKey() {
        String shopId = ShopDocument.string(document.root(), "id", "npc_shop");
        String target = firstNonBlank(shopTarget, "bound");
        // Key combines entity, target and shop id, with "bound" and "npc_shop" as defaults. For
        // example, entity 42 with no target and no id gives "42|bound|npc_shop".
        return entityId + "|" + target + "|" + shopId;
    }

    private RuntimeShopGui loadRuntimeShopGui() {
        JsonObject gui = ShopDocument.object(document.root(), "shopDefaultGui");
        // Server-provided GUI first, then the GUI file, then the bundled default.
        JsonObject source = loadServerGuiJson(gui);
        if (source == null) {
            source = loadGuiJsonFile(gui);
        }
        if (source == null) {
            source = loadBundledShopGui();
        }
        return RuntimeShopGui.fromJson(source);
    }

}
