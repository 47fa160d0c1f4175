/*
 * Turns a shop's JSON currency settings into a Payment and sends each balance operation through
 * the core payment service. buyCurrency and saleCurrency parse a ShopCurrencySpec, and
 * resolvePayment resolves it against the server currency definitions and an item check.
 * corePayment then maps the Payment onto a CurrencyPaymentSpec. Every wrapper repeats that
 * conversion on each call, so a Payment holds no live state.
 */
package net.pelrevel.dce.core.shop;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyPaymentService;
import net.pelrevel.dce.core.currency.CurrencyPaymentSpec;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.minecraft.class_3222;

/** 상점 JSON 의 통화 설정을 결제 표현으로 해석하고 결제 처리를 위임한다. */
public final class ShopCurrencyService {
    /**
     * Lookup handed to the resolver: ids and item icons (item id plus NBT) are both answered from
     * CurrencyStorage, which gives the first matching definition for an icon.
     */
    private static final ShopCurrencyResolver.DefinitionLookup SERVER_DEFINITIONS =
            new ShopCurrencyResolver.DefinitionLookup() {
                @Override
                public CurrencyDefinition byId(String id) {
                    return CurrencyStorage.get(id);
                }

                @Override
                public CurrencyDefinition byItemIcon(String itemId, String itemNbt) {
                    return CurrencyStorage.firstByItemIcon(itemId, itemNbt);
                }
            };

    private ShopCurrencyService() {}

    public record Payment(
            ShopCurrencySpec.Kind kind,
            CurrencyDefinition definition,
            String itemId,
            String itemNbt,
            String currencyId,
            String logicalKey,
            String error
    ) {
        public boolean valid() {
            // A Payment is valid only with a real kind and an error that is non-null and blank, so
            // a null error counts as invalid just as a message does.
            return kind != null && kind != ShopCurrencySpec.Kind.NONE && error != null && error.isBlank();
        }
    }

    /** 구매 통화를 해석한다. legacy item 통화일 때만 item 에 맞는 통화 정의를 추론한다. */
    public static Payment buyCurrency(JsonObject root, JsonObject product) {
        // Resolution takes the root and the product together, so a product's own settings can take
        // part; saleCurrency reads the root alone.
        ShopCurrencySpec spec = ShopCurrencySpec.resolve(root, product);
        // Inference is requested only when the spec is a legacy-mode item currency.
        boolean inferLegacyItem = spec.mode() == ShopCurrencySpec.Mode.LEGACY
                && spec.kind() == ShopCurrencySpec.Kind.ITEM;
        return resolvePayment(spec, inferLegacyItem);
    }

    /** 판매 통화는 루트 설정만으로 해석한다. */
    public static Payment saleCurrency(JsonObject root) {
        ShopCurrencySpec spec = ShopCurrencySpec.parseRoot(root);
        return resolvePayment(spec, spec.mode() == ShopCurrencySpec.Mode.LEGACY
                && spec.kind() == ShopCurrencySpec.Kind.ITEM);
    }

    private static Payment resolvePayment(ShopCurrencySpec spec, boolean inferLegacyItem) {
        ShopCurrencySpec effective = spec;
        // Without inference, a legacy item spec is rebuilt from its item id alone through
        // ShopCurrencySpec.item before resolving.
        if (!inferLegacyItem
                && spec != null
                && spec.mode() == ShopCurrencySpec.Mode.LEGACY
                && spec.kind() == ShopCurrencySpec.Kind.ITEM) {
            effective = ShopCurrencySpec.item(spec.itemId());
        }
        ShopCurrencyResolver.Resolved resolved = ShopCurrencyResolver.resolve(
                effective,
                SERVER_DEFINITIONS,
                (itemId, itemNbt) -> !"minecraft:air".equals(itemId)
                        && !ShopItemFactory.currencyStack(itemId, itemNbt).method_7960()
        );
        return new Payment(
                resolved.kind(), resolved.definition(), resolved.itemId(), resolved.itemNbt(),
                resolved.currencyId(), resolved.logicalKey(), resolved.error()
        );
    }

    public static CurrencyPaymentService.Payment corePayment(Payment payment) {
        if (payment == null || !payment.valid()) {
            // 유효하지 않은 결제는 invalid 스펙으로 해석한다.
            return CurrencyPaymentService.resolve(CurrencyPaymentSpec.invalid());
        }
        // Custom currencies split on CurrencySystemDefinition.isSystem: system definitions pay
        // through currencySystem and others through drmCurrency, both keyed by currencyId. ITEM
        // keeps both the item id and the NBT.
        CurrencyPaymentSpec spec = switch (payment.kind()) {
            case NONE -> CurrencyPaymentSpec.invalid();
            case CURRENCY -> CurrencySystemDefinition.isSystem(payment.definition())
                    ? CurrencyPaymentSpec.currencySystem(payment.currencyId())
                    : CurrencyPaymentSpec.drmCurrency(payment.currencyId());
            case NUMISMATICS -> CurrencyPaymentSpec.numismatics();
            case COBBLEDOLLARS -> CurrencyPaymentSpec.cobbleDollars();
            case ITEM -> CurrencyPaymentSpec.item(payment.itemId(), payment.itemNbt());
        };
        return CurrencyPaymentService.resolve(spec);
    }

    public static String displayName(Payment payment) { return CurrencyPaymentService.displayName(corePayment(payment)); }

    /**
     * Each wrapper converts the Payment again and passes player and amount through unchanged,
     * leaving the amount rules to CurrencyPaymentService.
     */
    public static boolean take(class_3222 player, Payment payment, long amount) {
        return CurrencyPaymentService.take(player, corePayment(payment), amount);
    }

    public static boolean canTake(class_3222 player, Payment payment, long amount) {
        return CurrencyPaymentService.canTake(player, corePayment(payment), amount);
    }

    public static boolean canCredit(class_3222 player, Payment payment, long amount) {
        return CurrencyPaymentService.canCredit(player, corePayment(payment), amount);
    }

    public static boolean credit(class_3222 player, Payment payment, long amount) {
        return CurrencyPaymentService.credit(player, corePayment(payment), amount);
    }

    public static void refund(class_3222 player, Payment payment, long amount) {
        CurrencyPaymentService.refund(player, corePayment(payment), amount);
    }

    /**
     * Runs credit and discards its boolean result.
     */
    public static void give(class_3222 player, Payment payment, long amount) { credit(player, payment, amount); }

    private static String firstNonBlank(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }
}
