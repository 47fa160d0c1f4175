package net.pelrevel.dce.core.shop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * Static helpers that move currency and sold stacks through a player's inventory. Write paths
 * return false and leave the inventory as it was, rather than applying part of a change.
 */
public final class ShopInventoryService {
    private ShopInventoryService() {
    }

    public static boolean canFit(class_1661 inventory, class_1799 stack) {
        return stack != null && canFit(inventory, stack, stack.method_7947());
    }

    /**
     * Capacity counts only field_7547, the same list crediting writes to. An amount of zero or
     * less never fits.
     */
    public static boolean canFit(class_1661 inventory, class_1799 prototype, long amount) {
        return amount > 0L && itemCurrencyCapacity(inventory, prototype) >= amount;
    }

    public static boolean insertStack(class_3222 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) {
            return false;
        }
        return insertStack(player, stack, stack.method_7947());
    }

    public static boolean insertStack(class_3222 player, class_1799 prototype, long amount) {
        return creditItemCurrency(player, prototype, amount);
    }

    public static class_1799 mainSlot(class_1661 inventory, int slotIndex) {
        // Only the first 36 entries of field_7547 are addressable, even if the list is longer.
        // Out-of-range indices give null instead of throwing.
        if (inventory == null || slotIndex < 0 || slotIndex >= 36 || slotIndex >= inventory.field_7547.size()) {
            return null;
        }
        return inventory.field_7547.get(slotIndex);
    }

    public static boolean takeItemCurrency(class_3222 player, class_1792 item, long amount) {
        return takeItemCurrency(player, currencyPrototype(item), false, amount);
    }

    /**
     * The total is checked before anything is removed, so a shortfall removes nothing. Removal
     * drains field_7547 first, then field_7544.
     */
    public static boolean takeItemCurrency(class_3222 player, class_1799 prototype, boolean matchNbt, long amount) {
        if (player == null || prototype == null || prototype.method_7960() || amount <= 0L) {
            return false;
        }
        class_1661 inv = player.method_31548();
        if (countItem(inv, prototype, matchNbt) < amount) {
            return false;
        }
        long remaining = amount;
        remaining = takeFromList(inv.field_7547, prototype, matchNbt, remaining);
        remaining = takeFromList(inv.field_7544, prototype, matchNbt, remaining);
        if (remaining <= 0L) {
            syncPlayerInventory(player);
            return true;
        }
        return false;
    }

    public static boolean hasItemCurrency(class_3222 player, class_1792 item, long amount) {
        return hasItemCurrency(player, currencyPrototype(item), false, amount);
    }

    /**
     * An amount of zero is always satisfied once player and prototype are valid.
     */
    public static boolean hasItemCurrency(class_3222 player, class_1799 prototype, boolean matchNbt, long amount) {
        return player != null && prototype != null && !prototype.method_7960()
                && amount >= 0L && countItem(player.method_31548(), prototype, matchNbt) >= amount;
    }

    public static long itemCurrencyCount(class_3222 player, class_1799 prototype, boolean matchNbt) {
        return player == null || prototype == null || prototype.method_7960() ? 0L
                : countItem(player.method_31548(), prototype, matchNbt);
    }

    public static long itemCurrencyCapacity(class_1661 inventory, class_1792 item) {
        return itemCurrencyCapacity(inventory, currencyPrototype(item));
    }

    /**
     * An empty slot counts as one full stack. A tag-matching partial stack counts as its free
     * room. For example, with a max of 64, one matching slot holding 40 and two empty slots give
     * 24 + 64 + 64 = 152. The sum saturates at Long.MAX_VALUE instead of wrapping.
     */
    public static long itemCurrencyCapacity(class_1661 inventory, class_1799 currencyStack) {
        class_1799 prototype = currencyPrototype(currencyStack);
        if (inventory == null || prototype == null) {
            return 0L;
        }
        int itemMaxStackSize = prototype.method_7914();
        long capacity = 0L;
        for (class_1799 slot : inventory.field_7547) {
            int available = availableCurrencySpace(slot, prototype, itemMaxStackSize);
            if (available > 0) {
                capacity = saturatedAdd(capacity, available);
            }
        }
        return capacity;
    }

    public static boolean canCreditItemCurrency(class_3222 player, class_1792 item, long amount) {
        return canCreditItemCurrency(player, currencyPrototype(item), amount);
    }

    public static boolean canCreditItemCurrency(class_3222 player, class_1799 prototype, long amount) {
        return player != null
                && amount > 0L
                && itemCurrencyCapacity(player.method_31548(), prototype) >= amount;
    }

    public static boolean canGiveItemCurrency(class_3222 player, class_1792 item, long amount) {
        return canCreditItemCurrency(player, item, amount);
    }

    public static boolean canGiveItemCurrency(class_3222 player, class_1799 prototype, long amount) {
        return canCreditItemCurrency(player, prototype, amount);
    }

    public static boolean creditItemCurrency(class_3222 player, class_1792 item, long amount) {
        return creditItemCurrency(player, currencyPrototype(item), amount);
    }

    public static boolean creditItemCurrency(class_3222 player, class_1799 currencyStack, long amount) {
        if (player == null || amount <= 0L) {
            return false;
        }
        class_1661 inventory = player.method_31548();
        class_1799 prototype = currencyPrototype(currencyStack);
        if (prototype == null || itemCurrencyCapacity(inventory, prototype) < amount) {
            return false;
        }
        // Planning only builds copies, so the inventory is untouched until the loop below.
        List<SlotCredit> credits = planCurrencyCredit(inventory, prototype, amount);
        if (credits == null || credits.isEmpty()) {
            return false;
        }
        int applied = 0;
        // If any set throws, the slots already written are restored in reverse order to their
        // original stacks. The inventory then ends as it began, and no sync is sent.
        try {
            for (SlotCredit credit : credits) {
                inventory.field_7547.set(credit.slotIndex(), credit.replacement());
                applied++;
            }
        } catch (RuntimeException exception) {
            for (int i = applied - 1; i >= 0; i--) {
                SlotCredit credit = credits.get(i);
                inventory.field_7547.set(credit.slotIndex(), credit.original());
            }
            return false;
        }
        // Sync happens only after every planned slot has been written.
        syncPlayerInventory(player);
        return true;
    }

    public static boolean exchangeStackForItemCurrency(
            class_3222 player,
            class_1799 soldStack,
            int slotIndex,
            int soldCount,
            class_1792 currencyItem,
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

    public static boolean exchangeStackForItemCurrency(
            class_3222 player,
            class_1799 soldStack,
            int slotIndex,
            int soldCount,
            class_1799 currencyPrototype,
            long payout
    ) {
        if (player == null || soldStack == null || soldStack.method_7960() || soldCount <= 0
                || soldStack.method_7947() < soldCount || currencyPrototype == null
                || currencyPrototype.method_7960() || payout <= 0L) {
            return false;
        }
        // This is an identity check, so the stack must be the very object in that main slot. An
        // equal stack that was moved or replaced is rejected.
        class_1799 current = mainSlot(player.method_31548(), slotIndex);
        if (current != soldStack) {
            return false;
        }
        // Shrinking before crediting lets a fully sold stack free its slot for the payout, since
        // an empty slot counts as full capacity. If the credit fails, the sold count is added
        // back.
        soldStack.method_7934(soldCount);
        if (creditItemCurrency(player, currencyPrototype, payout)) {
            return true;
        }
        soldStack.method_7933(soldCount);
        return false;
    }

    /**
     * The credit result is discarded, so a payout that does not fit is silently dropped, with the
     * inventory unchanged.
     */
    public static void giveItemCurrency(class_3222 player, class_1792 item, long amount) {
        creditItemCurrency(player, item, amount);
    }

    public static void giveItemCurrency(class_3222 player, class_1799 prototype, long amount) {
        creditItemCurrency(player, prototype, amount);
    }

    public static void shrinkStack(class_3222 player, class_1799 stack, int count) {
        if (player == null || stack == null || stack.method_7960() || count <= 0) {
            return;
        }
        stack.method_7934(count);
        syncPlayerInventory(player);
    }

    /**
     * Marks the inventory changed, then syncs the player's own handler. The open handler is synced
     * too only when it is a different object, so the same one is never synced twice.
     */
    public static void syncPlayerInventory(class_3222 player) {
        if (player == null) {
            return;
        }
        player.method_31548().method_5431();
        if (player.field_7498 != null) {
            player.field_7498.method_7623();
        }
        if (player.field_7512 != null && player.field_7512 != player.field_7498) {
            player.field_7512.method_7623();
        }
    }

    /**
     * Counting spans field_7547 and field_7544, while crediting only ever writes field_7547.
     */
    private static long countItem(class_1661 inv, class_1799 prototype, boolean matchNbt) {
        long count = 0L;
        count += countInList(inv.field_7547, prototype, matchNbt);
        count += countInList(inv.field_7544, prototype, matchNbt);
        return count;
    }

    private static long countInList(Iterable<class_1799> stacks, class_1799 prototype, boolean matchNbt) {
        long count = 0L;
        for (class_1799 stack : stacks) {
            if (matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private static long takeFromList(Iterable<class_1799> stacks, class_1799 prototype, boolean matchNbt, long amount) {
        long remaining = amount;
        for (class_1799 stack : stacks) {
            if (remaining <= 0L) {
                return 0L;
            }
            if (!matchesItemCurrency(stack, prototype, matchNbt)) {
                continue;
            }
            // The cast cannot overflow, because the min is bounded by an int stack count.
            int take = (int) Math.min(stack.method_7947(), remaining);
            stack.method_7934(take);
            remaining -= take;
        }
        return remaining;
    }

    private static class_1799 currencyPrototype(class_1792 item) {
        if (item == null) {
            return null;
        }
        class_1799 prototype = new class_1799(item);
        return prototype.method_7960() || prototype.method_7914() <= 0 ? null : prototype;
    }

    /**
     * The copy is reset to a count of 1, so derived stacks keep the item and tag but never the
     * caller's count. Null is returned when the max stack size is not positive.
     */
    private static class_1799 currencyPrototype(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        class_1799 prototype = stack.method_7972();
        prototype.method_7939(1);
        return prototype.method_7960() || prototype.method_7914() <= 0 ? null : prototype;
    }

    /**
     * The item must be the same instance. With matchNbt false, tag differences are ignored.
     * Crediting always uses the strict method_31577 comparison, though, so payouts only merge into
     * fully matching stacks.
     */
    public static boolean matchesItemCurrency(class_1799 stack, class_1799 prototype, boolean matchNbt) {
        if (stack == null
                || stack.method_7960()
                || prototype == null
                || prototype.method_7960()
                || stack.method_7909() != prototype.method_7909()) {
            return false;
        }
        return !matchNbt || class_1799.method_31577(stack, prototype);
    }

    private static int availableCurrencySpace(
            class_1799 slot,
            class_1799 prototype,
            int itemMaxStackSize
    ) {
        if (slot == null || slot.method_7960()) {
            return itemMaxStackSize;
        }
        if (!class_1799.method_31577(slot, prototype)) {
            return 0;
        }
        // Uses the smaller of the prototype's and the slot's limit. Math.max keeps an over-full
        // slot at 0 instead of going negative.
        int slotMaxStackSize = Math.min(itemMaxStackSize, slot.method_7914());
        return Math.max(0, slotMaxStackSize - slot.method_7947());
    }

    /**
     * First tops up existing matching stacks, then fills empty slots, each pass in index order.
     * For example, 100 with a max of 64 and one slot holding 50 gives 14 to that slot, then 64 and
     * 22 to the first two empty slots. Null means the amount could not be fully placed.
     */
    private static List<SlotCredit> planCurrencyCredit(
            class_1661 inventory,
            class_1799 prototype,
            long amount
    ) {
        int itemMaxStackSize = prototype.method_7914();
        long remaining = amount;
        List<SlotCredit> credits = new ArrayList<>();

        for (int slot = 0; slot < inventory.field_7547.size() && remaining > 0L; slot++) {
            class_1799 current = inventory.field_7547.get(slot);
            if (current == null || current.method_7960()) {
                continue;
            }
            int available = availableCurrencySpace(current, prototype, itemMaxStackSize);
            if (available <= 0) {
                continue;
            }
            int amountForSlot = (int) Math.min(available, remaining);
            class_1799 replacement = current.method_7972();
            replacement.method_7933(amountForSlot);
            credits.add(new SlotCredit(slot, current, replacement));
            remaining -= amountForSlot;
        }

        for (int slot = 0; slot < inventory.field_7547.size() && remaining > 0L; slot++) {
            class_1799 current = inventory.field_7547.get(slot);
            if (current != null && !current.method_7960()) {
                continue;
            }
            int amountForSlot = (int) Math.min(itemMaxStackSize, remaining);
            class_1799 replacement = prototype.method_7972();
            replacement.method_7939(amountForSlot);
            // Rejects a plan whose stack count did not take the requested value, so placed totals
            // always equal the planned amount.
            if (replacement.method_7960() || replacement.method_7947() != amountForSlot) {
                return null;
            }
            credits.add(new SlotCredit(slot, current, replacement));
            remaining -= amountForSlot;
        }

        return remaining == 0L ? credits : null;
    }

    /**
     * Assumes right is non-negative; callers only pass positive values.
     */
    private static long saturatedAdd(long left, int right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * original is kept so a failed write can be rolled back.
     */
    private record SlotCredit(int slotIndex, class_1799 original, class_1799 replacement) {
    }
}
