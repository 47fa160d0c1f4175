/*
 * Turns a CurrencyPaymentSpec into a Payment record that carries display item data and an error
 * string, then routes checks, balances, debits and credits for that payment. Callers resolve
 * first, because every operation returns false or zero for a payment whose valid() is false. A
 * payment that CurrencySystemInventory.handles accepts goes through its plan-then-commit receipts.
 * Otherwise DRM currencies use CurrencyBalanceStorage and send a balance sync after each change,
 * CobbleDollars uses its compat layer, and any other kind is treated as item currency through
 * ShopInventoryService. Runtime exceptions from these backends become false or zero instead of
 * reaching the caller.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * Resolves payment declarations and debits or credits them against the DRM wallet,
 * currency systems, compat currencies or item inventories.
 */
public final class CurrencyPaymentService {

    private CurrencyPaymentService() {
    }

    /**
     * A resolved payment: itemId and itemNbt give the item used for display or for inventory
     * matching, logicalKey is copied from the spec, and error is empty when resolution succeeded.
     */
    public record Payment(CurrencyPaymentSpec spec, CurrencyDefinition definition, String itemId, String itemNbt, String logicalKey, String error) {
        /**
         * The error must be non-null and blank, so any payment built by invalid() fails here
         * because it always carries a non-blank message.
         */
        public boolean valid() {
            return spec != null && spec.valid() && error != null && error.isBlank();
        }

        public CurrencyPaymentSpec.Kind kind() {
            return spec == null ? CurrencyPaymentSpec.Kind.INVALID : spec.kind();
        }

        public String currencyId() {
            // Only DRM_CURRENCY payments expose their id; every other kind yields "", so wallet
            // storage is only ever keyed by DRM ids.
            return kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY ? spec.id() : "";
        }
    }

    /**
     * Kinds are tested in a fixed order, and any valid spec that matches none of the named kinds
     * falls through to item payment at the end.
     */
    public static Payment resolve(CurrencyPaymentSpec spec) {
        if (spec == null || !spec.valid()) {
            return invalid(spec, "missing or invalid payment declaration");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.CURRENCY_SYSTEM) {
            CurrencyDefinition definition = CurrencyStorage.get(spec.id());
            // The payment is built before validation because CurrencySystemInventory.available
            // inspects the payment itself; the definition's icon becomes the item id.
            Payment payment = new Payment(spec, definition, definition == null ? "" : definition.itemIcon(), "", spec.logicalKey(), "");
            return definition != null && definition.enabled() && CurrencySystemInventory.available(payment)
                    ? payment : invalid(spec, "missing or invalid currency system");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.NUMISMATICS) {
            return NumismaticsCompat.isAvailable()
                    ? new Payment(spec, null, "numismatics:spur", "", spec.logicalKey(), "")
                    : invalid(spec, "Numismatics is not installed or its Coin API is unavailable");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
            CurrencyDefinition definition = CurrencyStorage.get(spec.id());
            // Ids that name a currency system definition are refused here, so system currencies
            // must be declared with the CURRENCY_SYSTEM kind.
            if (definition == null || CurrencySystemDefinition.isSystem(definition)) {
                return invalid(spec, "unknown DRM currency id " + spec.id());
            }
            // Example: a definition with a blank icon and null NBT resolves to item
            // "minecraft:emerald" with NBT "".
            String displayItemId = firstNonBlank(definition.itemIcon(), "minecraft:emerald");
            String displayItemNbt = definition.itemNbt() == null ? "" : definition.itemNbt().trim();
            return new Payment(spec, definition, displayItemId, displayItemNbt, spec.logicalKey(), "");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
            return CobbleDollarsCompat.isAvailable()
                    ? new Payment(spec, null, "", "", spec.logicalKey(), "")
                    : invalid(spec, "CobbleDollars is not installed or compatible");
        }
        // The item prototype is built from the spec's id and NBT, and is rejected when it fails
        // method_7960 or when the id is explicitly air.
        class_1799 prototype = ShopItemFactory.currencyStack(spec.id(), spec.itemNbt());
        if (prototype.method_7960() || "minecraft:air".equals(spec.id())) {
            return invalid(spec, "unknown item payment " + spec.id());
        }
        return new Payment(spec, null, spec.id(), spec.itemNbt(), spec.logicalKey(), "");
    }

    /**
     * Precedence: null gives "currency", then the Numismatics label, then the currency system unit
     * name, then the definition's name or id, then the CobbleDollars label, and finally the
     * display name of the item stack.
     */
    public static String displayName(Payment payment) {
        if (payment == null) return "currency";
        if (payment.kind() == CurrencyPaymentSpec.Kind.NUMISMATICS) return "Create: Numismatics";
        if (payment.kind() == CurrencyPaymentSpec.Kind.CURRENCY_SYSTEM) {
            return CurrencySystemDefinition.unitName(payment.definition());
        }
        if (payment.definition() != null) return firstNonBlank(payment.definition().name(), payment.definition().id(), "currency");
        if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) return "CobbleDollars";
        return ShopItemFactory.displayName(ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt()), "currency");
    }

    /**
     * A zero amount only reports whether the payment is valid and needs no player; a negative
     * amount is always refused.
     */
    public static boolean canTake(class_3222 player, Payment payment, long amount) {
        if (amount == 0L) return payment != null && payment.valid();
        if (player == null || payment == null || amount < 0L || !payment.valid()) return false;
        if (CurrencySystemInventory.handles(payment)) {
            // This is a dry-run plan: a non-null receipt means the debit could be covered, and
            // nothing is committed.
            return CurrencySystemInventory.planDebit(player, payment, amount, class_1799.field_8037, 0L) != null;
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                return CurrencyBalanceStorage.has(player, payment.currencyId(), amount);
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) return CobbleDollarsCompat.canTake(player, amount);
            class_1799 prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            // The third argument is true only when the payment has non-blank NBT.
            return ShopInventoryService.hasItemCurrency(player, prototype, !payment.itemNbt().isBlank(), amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The DRM and item paths clamp results at zero; the CobbleDollars value is returned unchanged,
     * and any failure yields 0.
     */
    public static long balance(class_3222 player, Payment payment) {
        if (player == null || payment == null || !payment.valid()) return 0L;
        if (CurrencySystemInventory.handles(payment)) return CurrencySystemInventory.balance(player, payment);
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                return Math.max(0L, CurrencyBalanceStorage.getBalance(player, payment.currencyId()));
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) return CobbleDollarsCompat.balance(player);
            class_1799 prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            return Math.max(0L, ShopInventoryService.itemCurrencyCount(player, prototype, !payment.itemNbt().isBlank()));
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Unlike canTake, a zero amount is refused, so take never succeeds without moving currency.
     */
    public static boolean take(class_3222 player, Payment payment, long amount) {
        if (player == null || payment == null || amount <= 0L || !payment.valid()) return false;
        if (CurrencySystemInventory.handles(payment)) {
            CurrencySystemInventory.Receipt plan = CurrencySystemInventory.planDebit(
                    player,
                    payment,
                    amount,
                    class_1799.field_8037,
                    0L
            );
            // The plan is committed only when it is non-null, and the commit result is what take
            // returns.
            return plan != null && plan.commit();
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                boolean removed = CurrencyBalanceStorage.remove(player, payment.currencyId(), amount);
                // Clients get a balance sync only after a removal that succeeded.
                if (removed) CurrencySyncService.sendBalanceSync(player);
                return removed;
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) return CobbleDollarsCompat.take(player, amount);
            class_1799 prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            return ShopInventoryService.takeItemCurrency(player, prototype, !payment.itemNbt().isBlank(), amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }


    public static boolean canCredit(class_3222 player, Payment payment, long amount) {
        if (player == null || payment == null || amount <= 0L || !payment.valid()) return false;
        if (CurrencySystemInventory.handles(payment)) {
            return CurrencySystemInventory.planCredit(
                    player, payment, amount, -1, 0
            ) != null;
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                long balance = CurrencyBalanceStorage.getBalance(player, payment.currencyId());
                // Guards the later addition against long overflow; the check is written as a
                // subtraction so that it cannot overflow itself, given amount > 0. Example: a
                // balance of Long.MAX_VALUE - 5 with an amount of 6 returns false.
                return balance <= Long.MAX_VALUE - amount;
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.canCredit(player, amount);
            }
            class_1799 prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            return ShopInventoryService.canCreditItemCurrency(player, prototype, amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * canCredit runs first, so a currency-system credit is planned twice: once as a check and once
     * to commit.
     */
    public static boolean credit(class_3222 player, Payment payment, long amount) {
        if (!canCredit(player, payment, amount)) return false;
        if (CurrencySystemInventory.handles(payment)) {
            CurrencySystemInventory.Receipt plan = CurrencySystemInventory.planCredit(
                    player, payment, amount, -1, 0
            );
            return plan != null && plan.commit();
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                // The add runs only after the overflow check in canCredit has passed, and a sync
                // is always sent afterwards.
                CurrencyBalanceStorage.add(player, payment.currencyId(), amount);
                CurrencySyncService.sendBalanceSync(player);
                return true;
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) return CobbleDollarsCompat.credit(player, amount);
            class_1799 prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            return ShopInventoryService.creditItemCurrency(player, prototype, amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A refund applies exactly the same checks and backends as a credit.
     */
    public static boolean refund(class_3222 player, Payment payment, long amount) {
        return credit(player, payment, amount);
    }

    /**
     * A null spec is replaced with CurrencyPaymentSpec.invalid() and a null error with a default
     * message, so the result always fails valid().
     */
    private static Payment invalid(CurrencyPaymentSpec spec, String error) {
        return new Payment(spec == null ? CurrencyPaymentSpec.invalid() : spec, null, "", "", "",
                error == null ? "invalid payment declaration" : error);
    }

    /**
     * Returns the first value that is non-null and non-blank, trimmed; returns "" when there is
     * none or when the array itself is null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }
}
