/*
 * Turns a CurrencyPaymentSpec into a resolved Payment, then reads, checks, debits and credits
 * player funds for it by dispatching on the payment kind. Callers resolve once and pass the
 * Payment to canTake, balance, take, canCredit, credit or refund; each of these rejects a null or
 * invalid Payment before touching a backend. Payments that CurrencySystemInventory handles use its
 * plan-then-commit receipts. DRM currencies use CurrencyBalanceStorage plus a balance sync packet,
 * CobbleDollars uses its compat layer, and everything else is counted as matching item stacks.
 * Backend RuntimeExceptions are swallowed and reported as false or zero.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Resolves and mutates every currency family through one payment declaration. */
public final class CurrencyPaymentService {
    private CurrencyPaymentService() {
    }

    /**
     * Result of resolve. A usable Payment has a blank error. A failed one keeps its spec, or an
     * INVALID one, and carries a message, so callers can show why resolution failed. itemId and
     * itemNbt name the item used for display or for stack payments.
     */
    public record Payment(
            CurrencyPaymentSpec spec,
            CurrencyDefinition definition,
            String itemId,
            String itemNbt,
            String logicalKey,
            String error) {
        public boolean valid() {
            // A Payment built by invalid() fails here even when its spec is well formed, for
            // example a currency_system id whose definition is disabled.
            return spec != null && spec.valid() && error != null && error.isBlank();
        }

        public CurrencyPaymentSpec.Kind kind() {
            return spec == null ? CurrencyPaymentSpec.Kind.INVALID : spec.kind();
        }

        /**
         * Empty for every other kind, so the balance-storage calls below see a real id only on the
         * DRM branch.
         */
        public String currencyId() {
            return kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY ? spec.id() : "";
        }
    }

    /**
     * Checks run in kind order. A missing or invalid spec fails first, and each special kind then
     * has its own availability test. Since valid() excludes INVALID, any spec that reaches the end
     * is an ITEM payment.
     */
    public static Payment resolve(CurrencyPaymentSpec spec) {
        if (spec == null || !spec.valid()) {
            return invalid(spec, "missing or invalid payment declaration");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.CURRENCY_SYSTEM) {
            CurrencyDefinition definition = CurrencyStorage.get(spec.id());
            // The candidate Payment is built first because CurrencySystemInventory.available needs
            // one. It is returned only when the definition exists, is enabled and is available.
            Payment payment = new Payment(spec, definition,
                    definition == null ? "" : definition.itemIcon(), "",
                    spec.logicalKey(), "");
            return definition != null
                    && definition.enabled()
                    && CurrencySystemInventory.available(payment)
                    ? payment
                    : invalid(spec, "missing or invalid currency system");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.NUMISMATICS) {
            return NumismaticsCompat.isAvailable()
                    ? new Payment(spec, null, "numismatics:spur", "",
                    spec.logicalKey(), "")
                    : invalid(spec, "Numismatics is not installed or its Coin API is unavailable");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
            CurrencyDefinition definition = CurrencyStorage.get(spec.id());
            // An id that CurrencySystemDefinition classifies as a system resolves only through the
            // CURRENCY_SYSTEM kind, not as a DRM currency.
            if (definition == null
                    || CurrencySystemDefinition.isSystem(definition)) {
                return invalid(spec, "unknown DRM currency id " + spec.id());
            }
            // A blank icon falls back to minecraft:emerald. The definition's NBT is trimmed, and
            // null is read as empty.
            String displayItemId = firstNonBlank(definition.itemIcon(),
                    "minecraft:emerald");
            String displayItemNbt = definition.itemNbt() == null
                    ? "" : definition.itemNbt().trim();
            return new Payment(spec, definition, displayItemId, displayItemNbt,
                    spec.logicalKey(), "");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
            return CobbleDollarsCompat.isAvailable()
                    ? new Payment(spec, null, "", "", spec.logicalKey(), "")
                    : invalid(spec, "CobbleDollars is not installed or compatible");
        }
        // An item id is checked by building the stack; an empty prototype or the air id is
        // rejected.
        ItemStack prototype = ShopItemFactory.currencyStack(spec.id(), spec.itemNbt());
        if (prototype.isEmpty() || "minecraft:air".equals(spec.id())) {
            return invalid(spec, "unknown item payment " + spec.id());
        }
        return new Payment(spec, null, spec.id(), spec.itemNbt(),
                spec.logicalKey(), "");
    }

    /**
     * NUMISMATICS and CURRENCY_SYSTEM are named before the definition check. A DRM payment then
     * uses its definition's name, then its id, then "currency", and item payments use the stack's
     * own display name.
     */
    public static String displayName(Payment payment) {
        if (payment == null) {
            return "currency";
        }
        if (payment.kind() == CurrencyPaymentSpec.Kind.NUMISMATICS) {
            return "Create: Numismatics";
        }
        if (payment.kind() == CurrencyPaymentSpec.Kind.CURRENCY_SYSTEM) {
            return CurrencySystemDefinition.unitName(payment.definition());
        }
        if (payment.definition() != null) {
            return firstNonBlank(payment.definition().name(),
                    payment.definition().id(), "currency");
        }
        if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
            return "CobbleDollars";
        }
        return ShopItemFactory.displayName(
                ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt()),
                "currency");
    }

    public static boolean canTake(
            ServerPlayer player,
            Payment payment,
            long amount) {
        // A zero amount passes for any valid payment, even with a null player, so a free price
        // needs no backend.
        if (amount == 0L) {
            return payment != null && payment.valid();
        }
        if (player == null || payment == null || amount < 0L || !payment.valid()) {
            return false;
        }
        // This is a dry run: a debit plan is built but never committed, and null means the amount
        // cannot be covered.
        if (CurrencySystemInventory.handles(payment)) {
            return CurrencySystemInventory.planDebit(
                            player, payment, amount, ItemStack.EMPTY, 0L)
                    != null;
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                return CurrencyBalanceStorage.has(player, payment.currencyId(), amount);
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.canTake(player, amount);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(
                    payment.itemId(), payment.itemNbt());
            return ShopInventoryService.hasItemCurrency(
                    player, prototype, !payment.itemNbt().isBlank(), amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static long balance(
            ServerPlayer player,
            Payment payment) {
        if (player == null || payment == null || !payment.valid()) {
            return 0L;
        }
        if (CurrencySystemInventory.handles(payment)) {
            return CurrencySystemInventory.balance(player, payment);
        }
        // Negative DRM and item counts are clamped to zero, and any backend exception also reads
        // as zero.
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                return Math.max(0L,
                        CurrencyBalanceStorage.getBalance(player, payment.currencyId()));
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.balance(player);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(
                    payment.itemId(), payment.itemNbt());
            return Math.max(0L,
                    ShopInventoryService.itemCurrencyCount(
                            player, prototype, !payment.itemNbt().isBlank()));
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    public static boolean take(
            ServerPlayer player,
            Payment payment,
            long amount) {
        // Unlike canTake, a zero amount returns false, so a free price passes canTake but fails
        // take.
        if (player == null || payment == null || amount <= 0L || !payment.valid()) {
            return false;
        }
        if (CurrencySystemInventory.handles(payment)) {
            CurrencySystemInventory.Receipt plan =
                    CurrencySystemInventory.planDebit(
                            player, payment, amount, ItemStack.EMPTY, 0L);
            // Funds move only on commit. A null plan and a failed commit both report false.
            return plan != null && plan.commit();
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                boolean removed = CurrencyBalanceStorage.remove(
                        player, payment.currencyId(), amount);
                if (removed) {
                    CurrencySyncService.sendBalanceSync(player);
                }
                return removed;
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.take(player, amount);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(
                    payment.itemId(), payment.itemNbt());
            return ShopInventoryService.takeItemCurrency(
                    player, prototype, !payment.itemNbt().isBlank(), amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean canCredit(
            ServerPlayer player,
            Payment payment,
            long amount) {
        if (player == null
                || payment == null
                || amount <= 0L
                || !payment.valid()) {
            return false;
        }
        if (CurrencySystemInventory.handles(payment)) {
            return CurrencySystemInventory.planCredit(
                    player, payment, amount, -1, 0) != null;
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                long balance = CurrencyBalanceStorage.getBalance(player, payment.currencyId());
                // The amount is positive here, so Long.MAX_VALUE - amount cannot overflow. With
                // amount 10, for example, the credit is allowed only while the balance is at most
                // Long.MAX_VALUE - 10.
                return balance <= Long.MAX_VALUE - amount;
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.canCredit(player, amount);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(
                    payment.itemId(), payment.itemNbt());
            return ShopInventoryService.canCreditItemCurrency(player, prototype, amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean credit(
            ServerPlayer player,
            Payment payment,
            long amount) {
        // All null, range and capacity checks happen in canCredit. For system currencies this
        // means a credit plan is built there and built again below before it is committed.
        if (!canCredit(player, payment, amount)) {
            return false;
        }
        if (CurrencySystemInventory.handles(payment)) {
            CurrencySystemInventory.Receipt plan =
                    CurrencySystemInventory.planCredit(
                            player, payment, amount, -1, 0);
            return plan != null && plan.commit();
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                // Once add returns, this branch reports true; the overflow test in canCredit is
                // its only guard.
                CurrencyBalanceStorage.add(player, payment.currencyId(), amount);
                CurrencySyncService.sendBalanceSync(player);
                return true;
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.credit(player, amount);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(
                    payment.itemId(), payment.itemNbt());
            return ShopInventoryService.creditItemCurrency(player, prototype, amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A refund takes exactly the credit path, with the same positive-amount and capacity rules.
     */
    public static boolean refund(
            ServerPlayer player,
            Payment payment,
            long amount) {
        return credit(player, payment, amount);
    }

    /**
     * A null spec becomes CurrencyPaymentSpec.invalid(), so kind() and valid() stay null-safe, and
     * a null error gets a default message so valid() still fails.
     */
    private static Payment invalid(
            CurrencyPaymentSpec spec,
            String error) {
        return new Payment(spec == null ? CurrencyPaymentSpec.invalid() : spec,
                null, "", "", "", error == null ? "invalid payment declaration" : error);
    }

    /**
     * Returns the first non-null, non-blank value trimmed, or "" if there is none; for example
     * (null, "  ", " Gold ") yields "Gold".
     */
    private static String firstNonBlank(String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value.trim();
                }
            }
        }
        return "";
    }
}
