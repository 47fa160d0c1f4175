package net.pelrevel.dce.core.shop;

import java.util.function.BiPredicate;

import net.pelrevel.dce.core.currency.CurrencyDefinition;

/**
 * Turns a shop's payment spec into what is actually paid with, on the server (against the stored
 * currency definitions) and on the client (against the synced ones), so both sides agree on the
 * currency, its display item and its logical key. The definition lookup and the check that an
 * item can be paid with are passed in because they differ between the two sides.
 */
public final class ShopCurrencyResolver {
    private ShopCurrencyResolver() {
    }

    /** Where currency definitions come from on the calling side. */
    public interface DefinitionLookup {
        CurrencyDefinition byId(String currencyId);

        CurrencyDefinition byItemIcon(String itemId, String itemNbt);
    }

    /**
     * The resolved payment. The error is blank exactly when the payment can be used; a NONE kind
     * is never usable.
     */
    public record Resolved(
            ShopCurrencySpec.Kind kind,
            CurrencyDefinition definition,
            String itemId,
            String itemNbt,
            String currencyId,
            String logicalKey,
            String error) {
        public Resolved {
            kind = kind == null ? ShopCurrencySpec.Kind.NONE : kind;
            itemId = itemId == null ? "" : itemId;
            itemNbt = itemNbt == null ? "" : itemNbt;
            currencyId = currencyId == null ? "" : currencyId;
            logicalKey = logicalKey == null ? "" : logicalKey;
        }

        public boolean valid() {
            return kind != ShopCurrencySpec.Kind.NONE && error != null && error.isBlank();
        }
    }

    /**
     * A legacy item payment (a shop written before currencies had ids) is paid in the currency
     * whose icon is that item, when one exists and is enabled; otherwise in the item itself. A
     * currency payment needs an enabled definition, and a currency-system payment one that is a
     * currency system. An item payment needs an item the validator accepts.
     */
    public static Resolved resolve(ShopCurrencySpec spec, DefinitionLookup lookup, BiPredicate<String, String> itemValidator) {
        if (spec == null || !spec.valid() || spec.kind() == ShopCurrencySpec.Kind.NONE) {
            return invalid("no valid currency");
        }
        switch (spec.kind()) {
            case ITEM -> {
                if (spec.mode() == ShopCurrencySpec.Mode.LEGACY && lookup != null) {
                    CurrencyDefinition inferred = lookup.byItemIcon(spec.itemId(), spec.itemNbt());
                    if (inferred != null && inferred.enabled()) return currency(inferred, inferred.id());
                }
                if (spec.itemId().isBlank()) return invalid("no currency item");
                if (itemValidator != null && !itemValidator.test(spec.itemId(), spec.itemNbt())) {
                    return invalid("unknown item " + spec.itemId());
                }
                return new Resolved(ShopCurrencySpec.Kind.ITEM, null, spec.itemId(), spec.itemNbt(), "", spec.logicalKey(), "");
            }
            case CURRENCY -> {
                CurrencyDefinition definition = lookup == null ? null : lookup.byId(spec.currencyId());
                if (definition == null) return invalid("unknown currency " + spec.currencyId());
                if (!definition.enabled()) return invalid("currency " + spec.currencyId() + " is disabled");
                if (spec.mode() == ShopCurrencySpec.Mode.CURRENCY_SYSTEM && !definition.isCurrencySystem()) {
                    return invalid("currency " + spec.currencyId() + " is not a currency system");
                }
                return currency(definition, spec.currencyId());
            }
            case COBBLEDOLLARS, NUMISMATICS -> {
                return new Resolved(spec.kind(), null, "", "", "", spec.logicalKey(), "");
            }
            default -> {
                return invalid("no valid currency");
            }
        }
    }

    /** The key follows the definition, so a system currency never shares a key with a plain one. */
    private static Resolved currency(CurrencyDefinition definition, String currencyId) {
        String key = (definition.isCurrencySystem() ? "currency_system:" : "currency:") + currencyId;
        return new Resolved(ShopCurrencySpec.Kind.CURRENCY, definition, definition.itemIcon(), definition.itemNbt(),
                currencyId, key, "");
    }

    private static Resolved invalid(String error) {
        return new Resolved(ShopCurrencySpec.Kind.NONE, null, "", "", "", "", error);
    }
}
