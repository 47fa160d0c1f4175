/*
 * Pays out and takes in amounts of a denomination-based currency as physical coin items in a
 * player's inventory. Units come from the currency definition, or from NumismaticsCompat for the
 * NUMISMATICS kind, and become Coin prototypes sorted by descending value. planDebit and
 * planCredit work only on copies of the first 36 main entries plus the offhand, removing coins and
 * issuing change into those copies, and return a Receipt holding the before and after snapshots.
 * The live inventory is written only by Receipt.commit, which first checks that every slot it
 * would change still matches the snapshot; refund reverses a commit the same way.
 */
package net.pelrevel.dce.core.currency;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class CurrencySystemInventory {
    private CurrencySystemInventory() {}

    /**
     * Pairs a unit with the stack built from its id and nbt; the prototype is used both to
     * recognise held coins and as the template for issued ones.
     */
    private record Coin(CurrencySystemDefinition.Unit unit, ItemStack prototype) {}
    /**
     * Live handle on one entry of an inventory list; set stores a copy, so later edits to the
     * replacement list never reach the inventory.
     */
    private record Slot(List<ItemStack> owner, int index) {
        ItemStack get() { return owner.get(index); }
        void set(ItemStack stack) { owner.set(index, stack.copy()); }
    }

    /**
     * Only the two item-based payment kinds are handled; any other kind gets a zero balance and
     * null plans.
     */
    public static boolean handles(CurrencyPaymentService.Payment payment) {
        return payment != null && (payment.kind() == CurrencyPaymentSpec.Kind.CURRENCY_SYSTEM
                || payment.kind() == CurrencyPaymentSpec.Kind.NUMISMATICS);
    }

    private static List<Coin> coins(CurrencyPaymentService.Payment payment) {
        List<CurrencySystemDefinition.Unit> source = payment.kind() == CurrencyPaymentSpec.Kind.NUMISMATICS
                ? NumismaticsCompat.units()
                : CurrencySystemDefinition.units(payment.definition());
        return coins(source);
    }

    /**
     * Rejects the whole list if any prototype is empty, unstackable or has invalid nbt, or if two
     * units share an item where either has blank nbt or both have the same components, since
     * counts credits each held stack to the first coin it matches.
     */
    private static List<Coin> coins(List<CurrencySystemDefinition.Unit> source) {
        List<Coin> coins = new ArrayList<>();
        for (CurrencySystemDefinition.Unit unit : source) {
            ItemStack prototype = ShopItemFactory.currencyStack(unit.itemId(), unit.nbt());
            if (prototype.isEmpty() || prototype.getMaxStackSize() <= 0
                    || !ShopItemFactory.isValidNbt(unit.nbt())) return List.of();
            for (Coin previous : coins) {
                if (previous.prototype().getItem() == prototype.getItem() && (previous.unit().nbt().isBlank()
                        || unit.nbt().isBlank()
                        || ItemStack.isSameItemSameComponents(previous.prototype(), prototype))) return List.of();
            }
            coins.add(new Coin(unit, prototype));
        }
        // Highest value first, ties ordered by id then nbt, so the exact search in
        // DenominationMath tries larger coins before smaller ones; for example units 1, 100 and 10
        // end up as 100, 10, 1.
        coins.sort(Comparator.comparingLong((Coin coin) -> coin.unit().value()).reversed()
                .thenComparing(coin -> coin.unit().itemId())
                .thenComparing(coin -> coin.unit().nbt()));
        return coins;
    }

    public static boolean available(CurrencyPaymentService.Payment payment) {
        try {
            return !coins(payment).isEmpty();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    public static boolean validDefinition(CurrencyDefinition definition) {
        try {
            // Reads the root directly, skipping the enabled check that units(definition) applies,
            // so a disabled but well-formed system still counts as valid.
            return definition != null && !coins(CurrencySystemDefinition.units(definition.root())).isEmpty();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    private static List<Slot> slots(ServerPlayer player) {
        return slots(player.getInventory());
    }

    private static List<Slot> slots(Inventory inventory) {
        List<Slot> slots = new ArrayList<>();
        List<ItemStack> main = inventory.items;
        // Every snapshot uses this same order, main entries then offhand, so position i in before
        // and after always refers to slots.get(i).
        for (int index = 0; index < Math.min(36, main.size()); index++) slots.add(new Slot(main, index));
        List<ItemStack> offhand = inventory.offhand;
        for (int index = 0; index < offhand.size(); index++) slots.add(new Slot(offhand, index));
        return slots;
    }

    private static List<ItemStack> snapshot(List<Slot> slots) {
        List<ItemStack> result = new ArrayList<>();
        for (Slot slot : slots) result.add(slot.get().copy());
        return result;
    }

    private static List<ItemStack> copies(List<ItemStack> source) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : source) result.add(stack.copy());
        return result;
    }

    private static boolean matches(ItemStack stack, Coin coin) {
        return ShopInventoryService.matchesItemCurrency(stack, coin.prototype(), !coin.unit().nbt().isBlank());
    }

    private static long[] values(List<Coin> coins) {
        return coins.stream().mapToLong(coin -> coin.unit().value()).toArray();
    }

    private static long[] counts(List<ItemStack> items, List<Coin> coins) {
        long[] counts = new long[coins.size()];
        for (ItemStack stack : items) {
            for (int index = 0; index < coins.size(); index++) {
                if (matches(stack, coins.get(index))) {
                    // Each stack counts toward the first matching coin only; addExact throws on
                    // overflow, which balance turns into 0 and the planners into null.
                    counts[index] = Math.addExact(counts[index], stack.getCount());
                    break;
                }
            }
        }
        return counts;
    }

    public static long balance(ServerPlayer player, CurrencyPaymentService.Payment payment) {
        if (player == null || !handles(payment) || !payment.valid()) return 0L;
        try {
            List<Coin> coins = coins(payment);
            return DenominationMath.total(values(coins), counts(snapshot(slots(player)), coins));
        } catch (RuntimeException exception) { return 0L; }
    }

    /**
     * Values any inventory against a given unit list without payment or enabled checks; invalid
     * units give no coins and so a value of 0.
     */
    public static long inventoryValue(Inventory inventory, List<CurrencySystemDefinition.Unit> units) {
        if (inventory == null) return 0L;
        try {
            List<Coin> coins = coins(units);
            return DenominationMath.total(values(coins), counts(snapshot(slots(inventory)), coins));
        } catch (RuntimeException exception) { return 0L; }
    }

    /**
     * Adds count copies of prototype to items in place, capping each stack at 64 or the item's own
     * maximum. It returns false when room runs out and leaves items partly filled, so callers use
     * trial copies. Example: count 70 with one stack of 60 tops it to 64, then fills empty slots
     * with 64 and 2.
     */
    private static boolean insert(List<ItemStack> items, ItemStack prototype, long count) {
        if (count == 0L) return true;
        if (count < 0L || prototype == null || prototype.isEmpty()) return false;
        // First pass tops up matching stacks, second pass fills empty slots.
        for (int pass = 0; pass < 2; pass++) {
            // Only list positions below 36 receive items.
            for (int index = 0; index < Math.min(36, items.size()) && count > 0L; index++) {
                ItemStack slot = items.get(index);
                if ((pass == 0 && (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, prototype)))
                        || (pass == 1 && !slot.isEmpty())) continue;
                int max = Math.min(prototype.getMaxStackSize(), 64);
                int current = slot.isEmpty() ? 0 : slot.getCount();
                int put = (int) Math.min(count, Math.max(0, max - current));
                if (put <= 0) continue;
                // Empty slots take a copy of the prototype, so issued coins carry its components.
                ItemStack next = slot.isEmpty() ? prototype.copy() : slot.copy();
                next.setCount(current + put);
                items.set(index, next);
                count -= put;
            }
        }
        return count == 0L;
    }

    private static boolean issue(List<ItemStack> items, List<Coin> coins, long amount) {
        return issue(items, coins, amount, ItemStack.EMPTY, 0L);
    }

    /**
     * Finds coin counts worth exactly amount and places them and the product into items. capacity
     * adds a full stack of room per empty slot for every coin, so capacities overlap and the first
     * pick may not fit once coins share slots; fits tries each candidate on a copy, and
     * exactFitting searches further candidates if the first fails. items is replaced only on
     * success.
     */
    private static boolean issue(List<ItemStack> items, List<Coin> coins, long amount, ItemStack product, long productCount) {
        // With nothing to pay out only the product is inserted; an empty product with count 0
        // returns true at once.
        if (amount == 0L) return insert(items, product, productCount);
        long[] capacity = new long[coins.size()];
        for (int index = 0; index < coins.size(); index++) {
            ItemStack prototype = coins.get(index).prototype();
            int max = Math.min(64, prototype.getMaxStackSize());
            for (int slot = 0; slot < Math.min(36, items.size()); slot++) {
                ItemStack current = items.get(slot);
                if (current.isEmpty()) capacity[index] += max;
                else if (ItemStack.isSameItemSameComponents(current, prototype)) {
                    capacity[index] += Math.max(0, max - current.getCount());
                }
            }
        }
        // Example: values 100, 10, 1 with ample capacity and amount 23 gives 0, 2, 3.
        long[] selected = DenominationMath.exact(values(coins), capacity, amount);
        if (selected == null) return false;
        List<List<ItemStack>> results = new ArrayList<>();
        Predicate<long[]> fits = candidate -> {
            List<ItemStack> trial = copies(items);
            for (int index = 0; index < coins.size(); index++)
                if (!insert(trial, coins.get(index).prototype(), candidate[index])) return false;
            if (!insert(trial, product, productCount)) return false;
            // Only trials that fit are recorded, so results.get(0) is the first accepted layout.
            results.add(trial);
            return true;
        };
        if (!fits.test(selected) && DenominationMath.exactFitting(values(coins), capacity, amount, fits) == null) return false;
        // The contents are replaced in place because the caller keeps this same list as its after
        // snapshot.
        items.clear();
        items.addAll(results.get(0));
        return true;
    }

    /**
     * Takes selected[i] of coin i from matching stacks in list order, shrinking them in place; if
     * they hold fewer than planned it throws, which the planners catch and turn into null.
     */
    private static void remove(List<ItemStack> items, List<Coin> coins, long[] selected) {
        for (int coinIndex = 0; coinIndex < coins.size(); coinIndex++) {
            long remaining = selected[coinIndex];
            for (ItemStack stack : items) {
                if (remaining <= 0L || !matches(stack, coins.get(coinIndex))) continue;
                int take = (int) Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
            if (remaining != 0L) throw new IllegalStateException("stale denominations");
        }
    }

    /**
     * Plans a debit of amount together with delivering productCount copies of product. It pays
     * with DenominationMath.payment, which may overpay, then issues the overpayment as change
     * alongside the product. If that does not fit, it removes every held coin and reissues the
     * whole remaining balance, which can merge coins into fewer slots. Returns null on bad input,
     * a shortfall, lack of room or any exception.
     */
    public static Receipt planDebit(ServerPlayer player, CurrencyPaymentService.Payment payment,
                                    long amount, ItemStack product, long productCount) {
        if (player == null || !handles(payment) || !payment.valid() || amount < 0L || productCount < 0L) return null;
        try {
            List<Coin> coins = coins(payment);
            if (coins.isEmpty()) return null;
            List<Slot> slots = slots(player);
            List<ItemStack> before = snapshot(slots);
            List<ItemStack> after = copies(before);
            long[] counts = counts(before, coins);
            long total = DenominationMath.total(values(coins), counts);
            if (total < amount) return null;
            // A zero amount pays nothing but still goes through issue, so the product is still
            // placed.
            long[] paid = amount == 0L ? new long[coins.size()] : DenominationMath.payment(values(coins), counts, amount);
            if (paid == null) return null;
            remove(after, coins, paid);
            // Example: holding only one 100 coin and paying 30 gives paid 100 and change 70; with
            // units 100, 10 and 1 the change is issued as seven 10 coins.
            long change = DenominationMath.total(values(coins), paid) - amount;
            if (issue(after, coins, change, product, productCount)) return new Receipt(player, slots, before, after);
            // Fall back to exchanging all held coins for the remaining balance.
            after = copies(before);
            remove(after, coins, counts);
            if (!issue(after, coins, total - amount, product, productCount)) return null;
            return new Receipt(player, slots, before, after);
        } catch (RuntimeException exception) { return null; }
    }

    /**
     * Plans paying amount to the player after first removing offeredCount items from entry
     * offeredSlot, which must lie among the first 36 entries. If the new coins do not fit, it
     * removes the coins already held and reissues their value plus amount, which can merge them
     * into fewer slots.
     */
    public static Receipt planCredit(ServerPlayer player, CurrencyPaymentService.Payment payment,
                                     long amount, int offeredSlot, int offeredCount) {
        if (player == null || !handles(payment) || !payment.valid() || amount <= 0L || offeredCount < 0) return null;
        try {
            List<Coin> coins = coins(payment);
            if (coins.isEmpty()) return null;
            List<Slot> slots = slots(player);
            List<ItemStack> before = snapshot(slots);
            List<ItemStack> after = copies(before);
            if (offeredCount > 0) {
                if (offeredSlot < 0 || offeredSlot >= 36 || offeredSlot >= after.size()
                        || after.get(offeredSlot).getCount() < offeredCount) return null;
                after.get(offeredSlot).shrink(offeredCount);
            }
            // sale keeps the state after the offered items are taken but before any coins are
            // added, as the starting point for the fallback.
            List<ItemStack> sale = copies(after);
            if (issue(after, coins, amount)) return new Receipt(player, slots, before, after);
            after = sale;
            long[] existing = counts(after, coins);
            // addExact throws on overflow, which yields null.
            long total = Math.addExact(DenominationMath.total(values(coins), existing), amount);
            remove(after, coins, existing);
            if (!issue(after, coins, total)) return null;
            return new Receipt(player, slots, before, after);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Holds a planned inventory change. commit writes after over the live slots, refund writes
     * before back only after a successful commit, and each succeeds at most once.
     */
    public static final class Receipt {
        private final ServerPlayer player;
        private final List<Slot> slots;
        private final List<ItemStack> before;
        private final List<ItemStack> after;
        private boolean committed;
        private boolean refunded;

        private Receipt(ServerPlayer player, List<Slot> slots, List<ItemStack> before, List<ItemStack> after) {
            this.player = player;
            this.slots = slots;
            this.before = before;
            this.after = after;
        }

        private boolean same(ItemStack expected, ItemStack current) {
            return expected.isEmpty() && current.isEmpty()
                    || !expected.isEmpty() && !current.isEmpty()
                    && expected.getCount() == current.getCount()
                    && ItemStack.isSameItemSameComponents(expected, current);
        }

        /**
         * Slots that stay the same between expected and replacement are skipped; every slot that
         * changes must still equal expected in the live inventory, or nothing is written and false
         * is returned. Checking all slots before writing any means a player's changes after
         * planning cause a refusal instead of a partial write.
         */
        private boolean apply(List<ItemStack> expected, List<ItemStack> replacement) {
            for (int index = 0; index < slots.size(); index++) {
                if (!same(expected.get(index), replacement.get(index))
                        && !same(slots.get(index).get(), expected.get(index))) return false;
            }
            for (int index = 0; index < slots.size(); index++) {
                if (!same(expected.get(index), replacement.get(index))) slots.get(index).set(replacement.get(index));
            }
            ShopInventoryService.syncPlayerInventory(player);
            return true;
        }

        public boolean commit() {
            if (committed || refunded || !apply(before, after)) return false;
            committed = true;
            return true;
        }

        public boolean refund() {
            // Refund compares against after, so it fails if any changed slot was altered after the
            // commit.
            if (!committed || refunded || !apply(after, before)) return false;
            refunded = true;
            return true;
        }

        public JsonObject description() {
            JsonObject value = new JsonObject();
            value.add("before", describe(before));
            value.add("after", describe(after));
            return value;
        }

        /**
         * Lists every snapshot position, empty ones with only their index; slot numbers are
         * positions in the snapshot, main entries then offhand, not inventory slot ids.
         */
        private JsonArray describe(List<ItemStack> source) {
            JsonArray result = new JsonArray();
            for (int index = 0; index < source.size(); index++) {
                ItemStack stack = source.get(index);
                JsonObject item = new JsonObject();
                item.addProperty("slot", index);
                if (!stack.isEmpty()) {
                    item.addProperty("itemId", DochiRegistryUtil.itemId(stack.getItem()).toString());
                    item.addProperty("nbt", ShopItemFactory.nbtString(stack));
                    item.addProperty("count", stack.getCount());
                }
                result.add(item);
            }
            return result;
        }
    }
}
