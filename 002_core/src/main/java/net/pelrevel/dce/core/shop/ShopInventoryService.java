/*
 * Moves item currency and sold stacks into and out of a server player's inventory for shop trades.
 * takeItemCurrency counts matching stacks across the main item list and offhand, and removes
 * nothing unless the full amount is there. creditItemCurrency sizes its room from the main item
 * list only, plans a replacement stack per slot, then writes them with rollback if a write throws.
 * exchangeStackForItemCurrency shrinks a sold stack, credits the payout, and regrows the stack if
 * the credit fails. Successful mutations end in syncPlayerInventory, which flags the inventory and
 * broadcasts open menus.
 */
package net.pelrevel.dce.core.shop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerPlayer;

public final class ShopInventoryService {
    private ShopInventoryService() {
    }

    /**
     * A null stack gives false without reaching the capacity check; otherwise the stack's own
     * count is the amount.
     */
    public static boolean canFit(Inventory inventory, ItemStack stack) {
        return stack != null && canFit(inventory, stack, stack.getCount());
    }

    /**
     * Capacity counts only items, the same list crediting writes to. An amount of zero or
     * less never fits.
     */
    public static boolean canFit(Inventory inventory, ItemStack prototype, long amount) {
        return amount > 0L && itemCurrencyCapacity(inventory, prototype) >= amount;
    }

    /**
     * The caller's stack is never placed itself: it is reduced to a count-one copy and credited
     * getCount() times, so the passed object stays untouched.
     */
    public static boolean insertStack(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return false;
        }
        return insertStack(player, stack, stack.getCount());
    }

    /**
     * Goes through creditItemCurrency, so the insert is all or nothing: either every unit lands in
     * the main item list or the inventory is left as it was.
     */
    public static boolean insertStack(ServerPlayer player, ItemStack prototype, long amount) {
        return creditItemCurrency(player, prototype, amount);
    }

    public static ItemStack mainSlot(Inventory inventory, int slotIndex) {
        // Only the first 36 entries of items are addressable, even if the list is longer.
        // Out-of-range indices give null instead of throwing.
        if (inventory == null || slotIndex < 0 || slotIndex >= 36 || slotIndex >= inventory.items.size()) {
            return null;
        }
        return inventory.items.get(slotIndex);
    }

    /**
     * Matching ignores components here, so any stack of the item counts. A null item gives a null
     * prototype, which the overload rejects.
     */
    public static boolean takeItemCurrency(ServerPlayer player, Item item, long amount) {
        return takeItemCurrency(player, currencyPrototype(item), false, amount);
    }

    /**
     * The total is checked before anything is removed, so a shortfall removes nothing. Removal
     * drains items first, then offhand.
     */
    public static boolean takeItemCurrency(ServerPlayer player, ItemStack prototype, boolean matchNbt, long amount) {
        if (player == null || prototype == null || prototype.isEmpty() || amount <= 0L) {
            return false;
        }
        Inventory inv = player.getInventory();
        if (countItem(inv, prototype, matchNbt) < amount) {
            return false;
        }
        // Offhand is only drained for what the item list could not cover. Example: amount 70, item
        // list holds 64 then 10, offhand 5: take 64, then 6, remaining 0, offhand untouched.
        long remaining = amount;
        remaining = takeFromList(inv.items, prototype, matchNbt, remaining);
        remaining = takeFromList(inv.offhand, prototype, matchNbt, remaining);
        if (remaining <= 0L) {
            syncPlayerInventory(player);
            return true;
        }
        return false;
    }

    public static boolean hasItemCurrency(ServerPlayer player, Item item, long amount) {
        return hasItemCurrency(player, currencyPrototype(item), false, amount);
    }

    /**
     * Unlike take and credit, an amount of zero is accepted here and returns true for any valid
     * player and prototype.
     */
    public static boolean hasItemCurrency(ServerPlayer player, ItemStack prototype, boolean matchNbt, long amount) {
        return player != null && prototype != null && !prototype.isEmpty()
                && amount >= 0L && countItem(player.getInventory(), prototype, matchNbt) >= amount;
    }

    public static long itemCurrencyCount(ServerPlayer player, ItemStack prototype, boolean matchNbt) {
        return player == null || prototype == null || prototype.isEmpty() ? 0L
                : countItem(player.getInventory(), prototype, matchNbt);
    }

    public static long itemCurrencyCapacity(Inventory inventory, Item item) {
        return itemCurrencyCapacity(inventory, currencyPrototype(item));
    }

    /**
     * Each empty slot adds a full max stack, each stack with the same item and components adds its
     * free space, and any other stack adds nothing. Example with max 64: one matching stack of 60
     * plus one empty slot gives 4 + 64 = 68. saturatedAdd caps the sum at Long.MAX_VALUE.
     */
    public static long itemCurrencyCapacity(Inventory inventory, ItemStack currencyStack) {
        ItemStack prototype = currencyPrototype(currencyStack);
        if (inventory == null || prototype == null) {
            return 0L;
        }
        int itemMaxStackSize = prototype.getMaxStackSize();
        long capacity = 0L;
        for (ItemStack slot : inventory.items) {
            int available = availableCurrencySpace(slot, prototype, itemMaxStackSize);
            if (available > 0) {
                capacity = saturatedAdd(capacity, available);
            }
        }
        return capacity;
    }

    public static boolean canCreditItemCurrency(ServerPlayer player, Item item, long amount) {
        return canCreditItemCurrency(player, currencyPrototype(item), amount);
    }

    public static boolean canCreditItemCurrency(ServerPlayer player, ItemStack prototype, long amount) {
        return player != null
                && amount > 0L
                && itemCurrencyCapacity(player.getInventory(), prototype) >= amount;
    }

    /**
     * The canGive and give overloads are aliases for the credit methods.
     */
    public static boolean canGiveItemCurrency(ServerPlayer player, Item item, long amount) {
        return canCreditItemCurrency(player, item, amount);
    }

    public static boolean canGiveItemCurrency(ServerPlayer player, ItemStack prototype, long amount) {
        return canCreditItemCurrency(player, prototype, amount);
    }

    public static boolean creditItemCurrency(ServerPlayer player, Item item, long amount) {
        return creditItemCurrency(player, currencyPrototype(item), amount);
    }

    public static boolean creditItemCurrency(ServerPlayer player, ItemStack currencyStack, long amount) {
        if (player == null || amount <= 0L) {
            return false;
        }
        Inventory inventory = player.getInventory();
        ItemStack prototype = currencyPrototype(currencyStack);
        // The capacity check runs first, so planCurrencyCredit is only reached when the items can
        // fit.
        if (prototype == null || itemCurrencyCapacity(inventory, prototype) < amount) {
            return false;
        }
        List<SlotCredit> credits = planCurrencyCredit(inventory, prototype, amount);
        if (credits == null || credits.isEmpty()) {
            return false;
        }
        // applied counts the completed writes, so on a RuntimeException only those slots are
        // restored, newest first, from the originals kept in each SlotCredit.
        int applied = 0;
        try {
            for (SlotCredit credit : credits) {
                inventory.items.set(credit.slotIndex(), credit.replacement());
                applied++;
            }
        } catch (RuntimeException exception) {
            for (int i = applied - 1; i >= 0; i--) {
                SlotCredit credit = credits.get(i);
                inventory.items.set(credit.slotIndex(), credit.original());
            }
            return false;
        }
        syncPlayerInventory(player);
        return true;
    }

    public static boolean exchangeStackForItemCurrency(
            ServerPlayer player,
            ItemStack soldStack,
            int slotIndex,
            int soldCount,
            Item currencyItem,
            long payout
    ) {
        return exchangeStackForItemCurrency(
                player,
                soldStack,
                slotIndex,
                soldCount,
                currencyPrototype(currencyItem),
                payout);
    }

    /**
     * Arguments are checked before anything changes, so a bad call leaves the inventory as it was.
     */
    public static boolean exchangeStackForItemCurrency(
            ServerPlayer player,
            ItemStack soldStack,
            int slotIndex,
            int soldCount,
            ItemStack currencyPrototype,
            long payout
    ) {
        if (player == null || soldStack == null || soldStack.isEmpty() || soldCount <= 0
                || soldStack.getCount() < soldCount || currencyPrototype == null
                || currencyPrototype.isEmpty() || payout <= 0L) {
            return false;
        }
        // Identity check: the given stack must be the very object in main slot slotIndex, which
        // must be 0 to 35. A copy, or a stack that has moved, is rejected.
        ItemStack current = mainSlot(player.getInventory(), slotIndex);
        if (current != soldStack) {
            return false;
        }
        // The shrink comes before the credit, so a slot emptied by the sale counts as free room
        // for the payout. If the credit fails, grow restores the sold count.
        soldStack.shrink(soldCount);
        if (creditItemCurrency(player, currencyPrototype, payout)) {
            return true;
        }
        soldStack.grow(soldCount);
        return false;
    }

    /**
     * The credit result is discarded; callers needing to know whether it worked should use
     * creditItemCurrency.
     */
    public static void giveItemCurrency(ServerPlayer player, Item item, long amount) {
        creditItemCurrency(player, item, amount);
    }

    public static void giveItemCurrency(ServerPlayer player, ItemStack prototype, long amount) {
        creditItemCurrency(player, prototype, amount);
    }

    public static void shrinkStack(ServerPlayer player, ItemStack stack, int count) {
        if (player == null || stack == null || stack.isEmpty() || count <= 0) {
            return;
        }
        stack.shrink(count);
        syncPlayerInventory(player);
    }

    /**
     * setChanged flags the inventory. broadcastChanges then runs on the inventory menu and, when
     * it is a different object, on the open container menu, so each is broadcast at most once.
     */
    public static void syncPlayerInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getInventory().setChanged();
        if (player.inventoryMenu != null) {
            player.inventoryMenu.broadcastChanges();
        }
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Counting spans items and offhand, while crediting only ever writes items.
     */
    private static long countItem(Inventory inv, ItemStack prototype, boolean matchNbt) {
        long count = 0L;
        count += countInList(inv.items, prototype, matchNbt);
        count += countInList(inv.offhand, prototype, matchNbt);
        return count;
    }

    private static long countInList(Iterable<ItemStack> stacks, ItemStack prototype, boolean matchNbt) {
        long count = 0L;
        for (ItemStack stack : stacks) {
            if (matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Returns the amount still owed, stopping once it reaches zero. The int cast is safe because
     * take never exceeds the stack's count.
     */
    private static long takeFromList(Iterable<ItemStack> stacks, ItemStack prototype, boolean matchNbt, long amount) {
        long remaining = amount;
        for (ItemStack stack : stacks) {
            if (remaining <= 0L) {
                return 0L;
            }
            if (!matchesItemCurrency(stack, prototype, matchNbt)) {
                continue;
            }
            int take = (int) Math.min(stack.getCount(), remaining);
            stack.shrink(take);
            remaining -= take;
        }
        return remaining;
    }

    /**
     * Returns a count-one stack, or null for a null item, an item that makes an empty stack, or a
     * max stack size of zero or less.
     */
    private static ItemStack currencyPrototype(Item item) {
        if (item == null) {
            return null;
        }
        ItemStack prototype = new ItemStack(item);
        return prototype.isEmpty() || prototype.getMaxStackSize() <= 0 ? null : prototype;
    }

    /**
     * The copy keeps the stack's components but drops its count to one, so the prototype never
     * aliases the caller's stack.
     */
    private static ItemStack currencyPrototype(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        ItemStack prototype = stack.copy();
        prototype.setCount(1);
        return prototype.isEmpty() || prototype.getMaxStackSize() <= 0 ? null : prototype;
    }

    /**
     * The item must be the same instance. With matchNbt false, tag differences are ignored.
     * Crediting always uses the strict isSameItemSameComponents comparison, though, so payouts only merge into
     * fully matching stacks.
     */
    public static boolean matchesItemCurrency(ItemStack stack, ItemStack prototype, boolean matchNbt) {
        if (stack == null
                || stack.isEmpty()
                || prototype == null
                || prototype.isEmpty()
                || stack.getItem() != prototype.getItem()) {
            return false;
        }
        return !matchNbt || ItemStack.isSameItemSameComponents(stack, prototype);
    }

    /**
     * Uses the smaller of the prototype's and the slot stack's max sizes. Never negative, even if
     * a slot is already over its limit.
     */
    private static int availableCurrencySpace(
            ItemStack slot,
            ItemStack prototype,
            int itemMaxStackSize
    ) {
        if (slot == null || slot.isEmpty()) {
            return itemMaxStackSize;
        }
        if (!ItemStack.isSameItemSameComponents(slot, prototype)) {
            return 0;
        }
        int slotMaxStackSize = Math.min(itemMaxStackSize, slot.getMaxStackSize());
        return Math.max(0, slotMaxStackSize - slot.getCount());
    }

    /**
     * Two passes over the main item list in slot order. The first tops up matching stacks; the
     * second fills empty slots, so payouts merge before new slots are opened. Example: amount 100,
     * max 64, slot 0 holds 50 matching, slots 3 and 5 empty: slot 0 gets 14, slot 3 gets 64, slot
     * 5 gets 22. Returns null if the amount cannot be fully placed.
     */
    private static List<SlotCredit> planCurrencyCredit(
            Inventory inventory,
            ItemStack prototype,
            long amount
    ) {
        int itemMaxStackSize = prototype.getMaxStackSize();
        long remaining = amount;
        List<SlotCredit> credits = new ArrayList<>();

        for (int slot = 0; slot < inventory.items.size() && remaining > 0L; slot++) {
            ItemStack current = inventory.items.get(slot);
            if (current == null || current.isEmpty()) {
                continue;
            }
            int available = availableCurrencySpace(current, prototype, itemMaxStackSize);
            if (available <= 0) {
                continue;
            }
            int amountForSlot = (int) Math.min(available, remaining);
            ItemStack replacement = current.copy();
            replacement.grow(amountForSlot);
            credits.add(new SlotCredit(slot, current, replacement));
            remaining -= amountForSlot;
        }

        for (int slot = 0; slot < inventory.items.size() && remaining > 0L; slot++) {
            ItemStack current = inventory.items.get(slot);
            if (current != null && !current.isEmpty()) {
                continue;
            }
            int amountForSlot = (int) Math.min(itemMaxStackSize, remaining);
            ItemStack replacement = prototype.copy();
            replacement.setCount(amountForSlot);
            // If setCount did not keep the exact count, the whole plan is dropped rather than
            // paying out short.
            if (replacement.isEmpty() || replacement.getCount() != amountForSlot) {
                return null;
            }
            credits.add(new SlotCredit(slot, current, replacement));
            remaining -= amountForSlot;
        }

        return remaining == 0L ? credits : null;
    }

    /**
     * right is always positive here. Example: left Long.MAX_VALUE - 10 with right 64 returns
     * Long.MAX_VALUE instead of wrapping negative.
     */
    private static long saturatedAdd(long left, int right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * original holds the slot's previous stack for rollback; replacement is a fresh copy, written
     * only when the plan is applied.
     */
    private record SlotCredit(int slotIndex, ItemStack original, ItemStack replacement) {
    }
}
