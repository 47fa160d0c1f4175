/*
 * Plans and applies payments made in physical coin items held in a player's inventory. A payment's
 * units become a list of Coin prototypes ordered highest value first. Inventory slots are read
 * into copies and counted per coin, and each debit or credit is worked out on those copies with
 * DenominationMath, so the live inventory is not touched while planning. planDebit and planCredit
 * return a Receipt that holds before and after copies plus live Slot references. Only
 * Receipt.commit writes the after state, and refund restores the before state; each first checks
 * that the slots it changes still hold what the plan expected. A RuntimeException during planning
 * yields null or 0 instead of propagating.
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
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class CurrencySystemInventory {
    private CurrencySystemInventory() {
    }

    /**
     * Pairs a unit with the stack built from its item id and nbt. The prototype is what inventory
     * stacks are matched against and what new coin stacks are copied from.
     */
    private record Coin(CurrencySystemDefinition.Unit unit, class_1799 prototype) {
    }

    /**
     * Live reference to one position in an inventory list. set stores a method_7972 copy of the
     * given stack, so the Receipt's after list never shares stack objects with the inventory.
     */
    private record Slot(List<class_1799> owner, int index) {
        class_1799 get() {
            return owner.get(index);
        }

        void set(class_1799 stack) {
            owner.set(index, stack.method_7972());
        }
    }

    /**
     * Only the two coin-backed payment kinds are handled, and a null payment is rejected.
     */
    public static boolean handles(CurrencyPaymentService.Payment payment) {
        return payment != null
                && (payment.kind() == CurrencyPaymentSpec.Kind.CURRENCY_SYSTEM
                || payment.kind() == CurrencyPaymentSpec.Kind.NUMISMATICS);
    }

    private static List<Coin> coins(CurrencyPaymentService.Payment payment) {
        List<CurrencySystemDefinition.Unit> units = payment.kind() == CurrencyPaymentSpec.Kind.NUMISMATICS
                ? NumismaticsCompat.units()
                : CurrencySystemDefinition.units(payment.definition());

        return coins(units);
    }

    /**
     * Any unusable unit empties the whole result, so callers treat an empty list as an unusable
     * system. Example: units worth 1, 10 and 100 come back ordered 100, 10, 1, with ties broken by
     * item id and then nbt.
     */
    private static List<Coin> coins(List<CurrencySystemDefinition.Unit> units) {
        List<Coin> result = new ArrayList<>();
        for (CurrencySystemDefinition.Unit unit : units) {
            class_1799 stack = ShopItemFactory.currencyStack(unit.itemId(), unit.nbt());

            // One unit that yields an empty stack, a method_7914 of zero or less, or invalid nbt
            // invalidates every unit, not just itself.
            if (stack.method_7960() || stack.method_7914() <= 0 || !ShopItemFactory.isValidNbt(unit.nbt())) {
                return List.of();
            }

            // Ambiguous denominations (same item that cannot be told apart) make the whole system invalid
            for (Coin existing : result) {
                // Two units on the same item clash when either has blank nbt, or when method_31577
                // finds their prototypes equal.
                if (existing.prototype().method_7909() == stack.method_7909()
                        && (existing.unit().nbt().isBlank() || unit.nbt().isBlank()
                        || class_1799.method_31577(existing.prototype(), stack))) {
                    return List.of();
                }
            }

            result.add(new Coin(unit, stack));
        }

        // counts credits each stack to the first coin it matches in this order.
        result.sort(Comparator
                .comparingLong((Coin coin) -> coin.unit().value())
                .reversed()
                .thenComparing(coin -> coin.unit().itemId())
                .thenComparing(coin -> coin.unit().nbt()));

        return result;
    }

    /**
     * Usable only when coins resolve to a non-empty list. A RuntimeException or LinkageError while
     * resolving units is reported as false.
     */
    public static boolean available(CurrencyPaymentService.Payment payment) {
        try {
            return !coins(payment).isEmpty();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Checks a definition's root units the same way, without needing a Payment.
     */
    public static boolean validDefinition(CurrencyDefinition definition) {
        try {
            return definition != null
                    && !coins(CurrencySystemDefinition.units(definition.root())).isEmpty();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static List<Slot> slots(class_3222 player) {
        return slots(player.method_31548());
    }

    /**
     * Takes at most the first 36 entries of field_7547, followed by every entry of field_7544.
     * Indices 0 to 35 are the only positions that insert and issue may fill. Later indices are
     * only counted and drawn from.
     */
    private static List<Slot> slots(class_1661 inv) {
        List<Slot> result = new ArrayList<>();

        List<class_1799> main = inv.field_7547;
        for (int i = 0; i < Math.min(36, main.size()); i++) {
            result.add(new Slot(main, i));
        }

        List<class_1799> offhand = inv.field_7544;
        for (int i = 0; i < offhand.size(); i++) {
            result.add(new Slot(offhand, i));
        }

        return result;
    }

    /**
     * Copies each live stack, so planning works on objects that do not alias the inventory.
     */
    private static List<class_1799> snapshot(List<Slot> slots) {
        List<class_1799> result = new ArrayList<>();
        for (Slot slot : slots) {
            result.add(slot.get().method_7972());
        }
        return result;
    }

    private static List<class_1799> copies(List<class_1799> source) {
        List<class_1799> result = new ArrayList<>();
        for (class_1799 stack : source) {
            result.add(stack.method_7972());
        }
        return result;
    }

    /**
     * A coin whose unit nbt is non-blank passes true as the third argument to matchesItemCurrency.
     */
    private static boolean matches(class_1799 stack, Coin coin) {
        return ShopInventoryService.matchesItemCurrency(
                stack,
                coin.prototype(),
                !coin.unit().nbt().isBlank()
        );
    }

    private static long[] values(List<Coin> coins) {
        return coins.stream().mapToLong(coin -> coin.unit().value()).toArray();
    }

    /**
     * Each stack is credited to the first matching coin in list order, so no stack is counted
     * twice. Math.addExact throws on overflow, and callers turn that into 0 or null.
     */
    private static long[] counts(List<class_1799> slots, List<Coin> coins) {
        long[] result = new long[coins.size()];

        for (class_1799 stack : slots) {
            for (int i = 0; i < coins.size(); i++) {
                if (matches(stack, coins.get(i))) {
                    result[i] = Math.addExact(result[i], stack.method_7947());
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns 0 for a null player, an unhandled or invalid payment, or any RuntimeException. An
     * unusable system gives empty coins, and so empty value and count arrays for
     * DenominationMath.total.
     */
    public static long balance(class_3222 player, CurrencyPaymentService.Payment payment) {
        if (player == null || !handles(payment) || !payment.valid()) {
            return 0;
        }

        try {
            List<Coin> coins = coins(payment);

            return DenominationMath.total(
                    values(coins),
                    counts(snapshot(slots(player)), coins)
            );
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Values an arbitrary inventory against a raw unit list in the same way as balance, without
     * the payment checks.
     */
    public static long inventoryValue(class_1661 inv, List<CurrencySystemDefinition.Unit> units) {
        if (inv == null) {
            return 0;
        }

        try {
            List<Coin> coins = coins(units);

            return DenominationMath.total(
                    values(coins),
                    counts(snapshot(slots(inv)), coins)
            );
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Places amount items of prototype into the first 36 entries, putting new stacks into the list
     * rather than changing existing ones. A zero amount succeeds even for an empty prototype,
     * which lets an absent product pass. A partial placement leaves the list partly filled and
     * returns false, so callers either use a trial copy or discard the list.
     */
    private static boolean insert(
            List<class_1799> slots,
            class_1799 prototype,
            long amount
    ) {
        if (amount == 0) {
            return true;
        }

        if (amount < 0 || prototype == null || prototype.method_7960()) {
            return false;
        }

        // First pass tops up matching stacks, second pass fills empty slots
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < Math.min(36, slots.size()) && amount > 0; i++) {
                class_1799 target = slots.get(i);

                boolean matches =
                        pass == 0
                                && !target.method_7960()
                                && class_1799.method_31577(target, prototype);

                boolean empty = pass == 1 && target.method_7960();

                if (!matches && !empty) {
                    continue;
                }

                // Example: with a max of 64, a matching stack of 50 and amount 100, the first pass
                // moves 14. The second pass then puts 64 and 22 into two empty slots.
                int max = Math.min(prototype.method_7914(), 64);
                int current = target.method_7960() ? 0 : target.method_7947();
                int move = (int) Math.min(amount, Math.max(0, max - current));

                if (move <= 0) {
                    continue;
                }

                class_1799 result =
                        target.method_7960()
                                ? prototype.method_7972()
                                : target.method_7972();

                result.method_7939(current + move);
                slots.set(i, result);
                amount -= move;
            }
        }

        return amount == 0;
    }

    /**
     * Issues coins only. The empty field_8037 product with amount 0 always fits, because insert
     * returns true for a zero amount.
     */
    private static boolean issue(List<class_1799> slots, List<Coin> coins, long amount) {
        return issue(slots, coins, amount, class_1799.field_8037, 0);
    }

    /**
     * Adds coins worth amount plus productAmount of product to slots, changing the list only on
     * success. A zero amount reduces to inserting the product alone, directly into slots.
     */
    private static boolean issue(
            List<class_1799> slots,
            List<Coin> coins,
            long amount,
            class_1799 product,
            long productAmount
    ) {
        if (amount == 0) {
            return insert(slots, product, productAmount);
        }

        long[] capacity = new long[coins.size()];

        // Capacity is estimated for each coin on its own, so every empty slot counts as a full
        // stack for every coin. The estimate can exceed what fits once several denominations
        // compete for the same empty slots, which is why each split is still tried. Example: with
        // 34 empty slots and one stack of 60 of a coin limited to 64, that coin's capacity is 34 ×
        // 64 + 4 = 2180.
        for (int i = 0; i < coins.size(); i++) {
            class_1799 prototype = coins.get(i).prototype();
            int limit = Math.min(64, prototype.method_7914());

            for (int slot = 0; slot < Math.min(36, slots.size()); slot++) {
                class_1799 stack = slots.get(slot);

                if (stack.method_7960()) {
                    capacity[i] += limit;
                } else if (class_1799.method_31577(stack, prototype)) {
                    capacity[i] += Math.max(0, limit - stack.method_7947());
                }
            }
        }

        long[] solution = DenominationMath.exact(
                values(coins),
                capacity,
                amount
        );

        // A null split from DenominationMath.exact ends issuing at once.
        if (solution == null) {
            return false;
        }

        List<List<class_1799>> accepted = new ArrayList<>();

        // Tries a candidate split on a copy of the slots and keeps the result if everything fits
        Predicate<long[]> apply = candidate -> {
            List<class_1799> trial = copies(slots);

            for (int i = 0; i < coins.size(); i++) {
                if (!insert(trial, coins.get(i).prototype(), candidate[i])) {
                    return false;
                }
            }

            if (!insert(trial, product, productAmount)) {
                return false;
            }

            accepted.add(trial);

            return true;
        };

        // If the first split does not fit after all, DenominationMath.exactFitting is handed the
        // same predicate. A non-null result counts as success.
        boolean applied = apply.test(solution) || DenominationMath.exactFitting(
                values(coins),
                capacity,
                amount,
                apply
        ) != null;

        if (!applied) {
            return false;
        }

        // Replaces the contents in place, so the caller's list reference sees the first accepted
        // trial.
        slots.clear();
        slots.addAll(accepted.get(0));

        return true;
    }

    /**
     * Removes the requested count of each coin from matching stacks in list order, shrinking the
     * stack objects themselves, so it must only be given copies. If the stacks hold fewer than
     * requested it throws IllegalStateException, which the planners catch and turn into null.
     */
    private static void remove(
            List<class_1799> slots,
            List<Coin> coins,
            long[] quantities
    ) {
        for (int i = 0; i < coins.size(); i++) {
            long remaining = quantities[i];

            for (class_1799 stack : slots) {
                if (remaining <= 0 || !matches(stack, coins.get(i))) {
                    continue;
                }

                int remove = (int) Math.min(
                        remaining,
                        stack.method_7947()
                );

                stack.method_7934(remove);
                remaining -= remove;
            }

            if (remaining != 0) {
                throw new IllegalStateException("stale denominations");
            }
        }
    }

    /**
     * Plans taking amount in value from the player's coins and adding productAmount of product.
     * Returns null when the payment is unhandled, an argument is negative, the player holds too
     * little or the result does not fit.
     */
    public static Receipt planDebit(
            class_3222 player,
            CurrencyPaymentService.Payment payment,
            long amount,
            class_1799 product,
            long productAmount
    ) {
        if (player == null || !handles(payment) || !payment.valid()
                || amount < 0 || productAmount < 0) {
            return null;
        }

        try {
            List<Coin> coins = coins(payment);

            if (coins.isEmpty()) {
                return null;
            }

            List<Slot> slots = slots(player);
            List<class_1799> before = snapshot(slots);
            List<class_1799> after = copies(before);

            long[] available = counts(before, coins);
            long[] values = values(coins);

            long availableTotal = DenominationMath.total(
                    values,
                    available
            );

            if (availableTotal < amount) {
                return null;
            }

            // A zero amount pays with no coins, so only the product is inserted. Otherwise
            // DenominationMath.payment picks counts from what is held.
            long[] payAmounts = amount == 0
                    ? new long[coins.size()]
                    : DenominationMath.payment(
                    values,
                    available,
                    amount
            );

            if (payAmounts == null) {
                return null;
            }

            remove(after, coins, payAmounts);

            long paidValue =
                    DenominationMath.total(values, payAmounts);

            // Any overpayment comes back as change. Example: paying 7 with only a 10 coin leaves
            // change 3.
            long change = paidValue - amount;

            if (!issue(
                    after,
                    coins,
                    change,
                    product,
                    productAmount
            )) {
                // Change does not fit: take all coins and reissue the whole remainder
                after = copies(before);

                // Example: holding coins worth 10, 5 and 1 (16 in all) and paying 7, all three are
                // removed and 9 is reissued in whatever split fits the freed slots.
                remove(after, coins, available);

                if (!issue(
                        after,
                        coins,
                        availableTotal - amount,
                        product,
                        productAmount
                )) {
                    return null;
                }
            }

            // The Receipt carries the live slots, so nothing changes until commit.
            return new Receipt(
                    player,
                    slots,
                    before,
                    after
            );
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Plans paying the player amount in coins, optionally after removing itemAmount items from
     * slot itemSlot. amount must be positive.
     */
    public static Receipt planCredit(
            class_3222 player,
            CurrencyPaymentService.Payment payment,
            long amount,
            int itemSlot,
            int itemAmount
    ) {
        if (player == null || !handles(payment) || !payment.valid()
                || amount <= 0 || itemAmount < 0) {
            return null;
        }

        try {
            List<Coin> coins = coins(payment);

            if (coins.isEmpty()) {
                return null;
            }

            List<Slot> slots = slots(player);
            List<class_1799> before = snapshot(slots);
            List<class_1799> after = copies(before);

            // The item slot must lie in 0 to 35 and hold at least itemAmount. The items are
            // removed from the after copy only.
            if (itemAmount > 0) {
                if (itemSlot < 0
                        || itemSlot >= 36
                        || itemSlot >= after.size()
                        || after.get(itemSlot).method_7947()
                        < itemAmount) {
                    return null;
                }

                after.get(itemSlot).method_7934(itemAmount);
            }

            // Copy of the layout after the item removal, used as the starting point if the payout
            // needs consolidating.
            List<class_1799> afterItems = copies(after);

            if (!issue(after, coins, amount)) {
                // Payout does not fit: consolidate existing coins together with the payout
                after = afterItems;

                long[] existing = counts(after, coins);

                // Consolidation removes every coin already held and reissues their value plus
                // amount, and Math.addExact makes an overflowing total throw and yield null.
                // Example: holding 90 in coins and receiving 15 removes the 90 and reissues 105.
                long total = Math.addExact(
                        DenominationMath.total(
                                values(coins),
                                existing
                        ),
                        amount
                );

                remove(after, coins, existing);

                if (!issue(after, coins, total)) {
                    return null;
                }
            }

            return new Receipt(
                    player,
                    slots,
                    before,
                    after
            );
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * One planned inventory change. slots are live references, and before and after are copies
     * indexed like slots. It can be committed once and then refunded once, and after a refund
     * neither can run again.
     */
    public static final class Receipt {
        private final class_3222 player;
        private final List<Slot> slots;
        private final List<class_1799> before;
        private final List<class_1799> after;
        private boolean committed;
        private boolean refunded;

        private Receipt(
                class_3222 player,
                List<Slot> slots,
                List<class_1799> before,
                List<class_1799> after
        ) {
            this.player = player;
            this.slots = slots;
            this.before = before;
            this.after = after;
        }

        /**
         * Two stacks count as the same when both are empty, or when both are non-empty, have equal
         * counts and are equal under method_31577.
         */
        private boolean same(class_1799 a, class_1799 b) {
            return a.method_7960() && b.method_7960()
                    || !a.method_7960()
                    && !b.method_7960()
                    && a.method_7947()
                    == b.method_7947()
                    && class_1799.method_31577(a, b);
        }

        /**
         * All checks run before any write, so a refusal leaves the inventory as it was. Slots the
         * plan does not change are skipped in both loops, so other edits made since planning
         * survive.
         */
        private boolean apply(
                List<class_1799> expected,
                List<class_1799> replacement
        ) {
            // Refuse to apply if any slot that would change no longer holds the expected stack
            for (int i = 0; i < slots.size(); i++) {
                if (!same(expected.get(i), replacement.get(i))
                        && !same(
                        slots.get(i).get(),
                        expected.get(i)
                )) {
                    return false;
                }
            }

            for (int i = 0; i < slots.size(); i++) {
                if (!same(
                        expected.get(i),
                        replacement.get(i)
                )) {
                    slots.get(i).set(replacement.get(i));
                }
            }

            ShopInventoryService.syncPlayerInventory(player);

            return true;
        }

        /**
         * Writes the after copies over the before state. Fails without changing anything if
         * already committed, if refunded, or if the inventory no longer matches.
         */
        public boolean commit() {
            if (committed || refunded
                    || !apply(before, after)) {
                return false;
            }

            committed = true;

            return true;
        }

        /**
         * Only a committed receipt that has not been refunded can be reversed, by applying the
         * before copies against the after state.
         */
        public boolean refund() {
            if (!committed || refunded
                    || !apply(after, before)) {
                return false;
            }

            refunded = true;

            return true;
        }

        /**
         * Serialises both layouts. Slot numbers are positions in the Slot list, so entries 36 and
         * above come from field_7544, and empty stacks carry only their slot number.
         */
        public JsonObject description() {
            JsonObject result = new JsonObject();
            result.add("before", describe(before));
            result.add("after", describe(after));

            return result;
        }

        private JsonArray describe(List<class_1799> stacks) {
            JsonArray result = new JsonArray();

            for (int i = 0; i < stacks.size(); i++) {
                class_1799 stack = stacks.get(i);

                JsonObject value = new JsonObject();
                value.addProperty("slot", i);

                if (!stack.method_7960()) {
                    value.addProperty(
                            "itemId",
                            DochiRegistryUtil.itemId(
                                    stack.method_7909()
                            ).toString()
                    );
                    value.addProperty(
                            "nbt",
                            ShopItemFactory.nbtString(stack)
                    );
                    value.addProperty(
                            "count",
                            stack.method_7947()
                    );
                }

                result.add(value);
            }

            return result;
        }
    }
}
