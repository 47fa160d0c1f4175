/*
 * Turns the currency settings in shop JSON into a resolved Payment and forwards each balance
 * operation to CurrencyPaymentService. buyCurrency resolves an item entry against its shop root,
 * so the item's own setting wins and otherwise the root's is used. saleCurrency reads only the
 * root. Both go through resolvePayment, which hands the spec to ShopCurrencyResolver together with
 * CurrencyStorage lookups and an item-stack check, then copies the result into a Payment record.
 * Every player operation and displayName first converts that record with corePayment.
 */
package net.pelrevel.dce.core.shop;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyPaymentService;
import net.pelrevel.dce.core.currency.CurrencyPaymentSpec;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.minecraft.server.level.ServerPlayer;

public final class ShopCurrencyService {
    /**
     * Lookup handed to the resolver: ids and item icons are resolved against CurrencyStorage.
     */
    private static final ShopCurrencyResolver.DefinitionLookup SERVER_DEFINITIONS =
            new ShopCurrencyResolver.DefinitionLookup() {
                @Override
                public CurrencyDefinition byId(String currencyId) {
                    return CurrencyStorage.get(currencyId);
                }

                @Override
                public CurrencyDefinition byItemIcon(String itemId, String itemNbt) {
                    return CurrencyStorage.firstByItemIcon(itemId, itemNbt);
                }
            };

    private ShopCurrencyService() {
    }

    public static Payment buyCurrency(JsonObject root, JsonObject itemData) {
        ShopCurrencySpec spec = ShopCurrencySpec.resolve(root, itemData);
        // The flag is true only for a LEGACY-mode ITEM spec, such as a root with no currencyType
        // and only a "currency" item field. In that case resolvePayment passes the spec on
        // unchanged.
        boolean inferLegacyDefinition = spec.mode() == ShopCurrencySpec.Mode.LEGACY
                && spec.kind() == ShopCurrencySpec.Kind.ITEM;
        return resolvePayment(spec, inferLegacyDefinition);
    }

    public static Payment saleCurrency(JsonObject root) {
        ShopCurrencySpec spec = ShopCurrencySpec.parseRoot(root);
        return resolvePayment(spec, spec.mode() == ShopCurrencySpec.Mode.LEGACY
                && spec.kind() == ShopCurrencySpec.Kind.ITEM);
    }

    public static String displayName(Payment payment) {
        return CurrencyPaymentService.displayName(corePayment(payment));
    }

    public static boolean take(ServerPlayer player, Payment payment, long amount) {
        return CurrencyPaymentService.take(player, corePayment(payment), amount);
    }

    public static boolean canTake(ServerPlayer player, Payment payment, long amount) {
        return CurrencyPaymentService.canTake(player, corePayment(payment), amount);
    }

    public static boolean canCredit(ServerPlayer player, Payment payment, long amount) {
        return CurrencyPaymentService.canCredit(player, corePayment(payment), amount);
    }

    public static boolean credit(ServerPlayer player, Payment payment, long amount) {
        return CurrencyPaymentService.credit(player, corePayment(payment), amount);
    }

    public static void refund(ServerPlayer player, Payment payment, long amount) {
        CurrencyPaymentService.refund(player, corePayment(payment), amount);
    }

    /**
     * Same as credit, but the success result is dropped, so callers cannot tell whether the credit
     * happened.
     */
    public static void give(ServerPlayer player, Payment payment, long amount) {
        credit(player, payment, amount);
    }

    /**
     * When the flag is false and the spec is LEGACY/ITEM, the spec is rebuilt as an explicit ITEM
     * spec from the item id alone. The rebuilt spec has no NBT, and the resolver then sees mode
     * ITEM instead of LEGACY.
     */
    private static Payment resolvePayment(ShopCurrencySpec spec, boolean inferLegacyItemDefinition) {
        ShopCurrencySpec effective = spec;
        if (!inferLegacyItemDefinition && spec != null
                && spec.mode() == ShopCurrencySpec.Mode.LEGACY
                && spec.kind() == ShopCurrencySpec.Kind.ITEM) {
            effective = ShopCurrencySpec.item(spec.itemId());
        }
        // The predicate rejects "minecraft:air" and any item id/NBT pair for which ShopItemFactory
        // cannot build a non-empty currency stack.
        ShopCurrencyResolver.Resolved resolved = ShopCurrencyResolver.resolve(
                effective,
                SERVER_DEFINITIONS,
                (itemId, itemNbt) -> !"minecraft:air".equals(itemId)
                        && !ShopItemFactory.currencyStack(itemId, itemNbt).isEmpty()
        );
        // Resolver fields are copied one to one. Payment.valid() later depends on error being
        // non-null and blank.
        return new Payment(
                resolved.kind(),
                resolved.definition(),
                resolved.itemId(),
                resolved.itemNbt(),
                resolved.currencyId(),
                resolved.logicalKey(),
                resolved.error()
        );
    }

    /**
     * A null or invalid Payment still resolves, to an invalid core payment, so callers never need
     * a null check. For CURRENCY, the definition decides between a currency-system spec and a
     * plain currency spec, both keyed by currencyId.
     */
    public static CurrencyPaymentService.Payment corePayment(Payment payment) {
        if (payment == null || !payment.valid()) return CurrencyPaymentService.resolve(CurrencyPaymentSpec.invalid());
        CurrencyPaymentSpec spec = switch (payment.kind()) {
            case NONE -> CurrencyPaymentSpec.invalid();
            case ITEM -> CurrencyPaymentSpec.item(payment.itemId(), payment.itemNbt());
            case CURRENCY -> CurrencySystemDefinition.isSystem(payment.definition())
                    ? CurrencyPaymentSpec.currencySystem(payment.currencyId())
                    : CurrencyPaymentSpec.drmCurrency(payment.currencyId());
            case COBBLEDOLLARS -> CurrencyPaymentSpec.cobbleDollars();
            case NUMISMATICS -> CurrencyPaymentSpec.numismatics();
        };
        return CurrencyPaymentService.resolve(spec);
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }

    public record Payment(
            ShopCurrencySpec.Kind kind,
            CurrencyDefinition definition,
            String itemId,
            String itemNbt,
            String currencyId,
            String logicalKey,
            String error
    ) {
        /**
         * A null error counts as invalid, as does a missing kind or NONE. Only an empty or blank
         * error string passes.
         */
        public boolean valid() {
            return kind != null && kind != ShopCurrencySpec.Kind.NONE
                    && error != null && error.isBlank();
        }
    }
}
