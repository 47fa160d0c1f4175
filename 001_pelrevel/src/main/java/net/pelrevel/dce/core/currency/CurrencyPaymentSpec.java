package net.pelrevel.dce.core.currency;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Typed payment declaration.
 *
 * <p>{@link Kind#DRM_CURRENCY} stores only a currency id. Item payments may
 * optionally carry NBT, which is kept only for {@link Kind#ITEM}.</p>
 */
public record CurrencyPaymentSpec(Kind kind, String id, String itemNbt) {
    public static final String DRM_PROVIDER = "drm";
    public static final String ITEM_PROVIDER = "item";
    public static final String COBBLEDOLLARS_PROVIDER = "cobbledollars";
    public static final String COBBLEDOLLARS_BALANCE_ID = "balance";

    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_/.-]+");
    private static final Pattern CURRENCY_ID = Pattern.compile("[a-z0-9_.-]+");

    public enum Kind {
        DRM_CURRENCY,
        ITEM,
        CURRENCY_SYSTEM,
        NUMISMATICS,
        COBBLEDOLLARS,
        INVALID
    }

    public CurrencyPaymentSpec {
        kind = kind == null ? Kind.INVALID : kind;
        id = canonical(id);
        itemNbt = itemNbt == null ? "" : itemNbt.trim();
        if (kind == Kind.COBBLEDOLLARS || kind == Kind.NUMISMATICS) {
            id = COBBLEDOLLARS_BALANCE_ID;
        } else if ((kind == Kind.DRM_CURRENCY
                || kind == Kind.CURRENCY_SYSTEM)
                && !CURRENCY_ID.matcher(id).matches()) {
            kind = Kind.INVALID;
        } else if (kind == Kind.ITEM && !ITEM_ID.matcher(id).matches()) {
            kind = Kind.INVALID;
        }
        if (kind != Kind.ITEM) {
            itemNbt = "";
        }
    }

    public static CurrencyPaymentSpec drmCurrency(String currencyId) {
        return new CurrencyPaymentSpec(Kind.DRM_CURRENCY, currencyId, "");
    }

    public static CurrencyPaymentSpec item(String itemId, String itemNbt) {
        return new CurrencyPaymentSpec(Kind.ITEM, itemId, itemNbt);
    }

    public static CurrencyPaymentSpec currencySystem(String id) {
        return new CurrencyPaymentSpec(Kind.CURRENCY_SYSTEM, id, "");
    }

    public static CurrencyPaymentSpec numismatics() {
        return new CurrencyPaymentSpec(Kind.NUMISMATICS,
                COBBLEDOLLARS_BALANCE_ID, "");
    }

    public static CurrencyPaymentSpec cobbleDollars() {
        return new CurrencyPaymentSpec(Kind.COBBLEDOLLARS,
                COBBLEDOLLARS_BALANCE_ID, "");
    }

    public static CurrencyPaymentSpec fromProvider(
            String provider,
            String id,
            String itemNbt) {
        String cleanProvider = canonical(provider);
        return switch (cleanProvider) {
            case DRM_PROVIDER -> drmCurrency(id);
            case "currency_system" -> currencySystem(id);
            case "numismatics" -> numismatics();
            case ITEM_PROVIDER -> item(id, itemNbt);
            case COBBLEDOLLARS_PROVIDER -> cobbleDollars();
            default -> invalid();
        };
    }

    public static CurrencyPaymentSpec invalid() {
        return new CurrencyPaymentSpec(Kind.INVALID, "", "");
    }

    public boolean valid() {
        return kind != Kind.INVALID && !id.isBlank();
    }

    public String provider() {
        return switch (kind) {
            case DRM_CURRENCY -> DRM_PROVIDER;
            case ITEM -> ITEM_PROVIDER;
            case CURRENCY_SYSTEM -> "currency_system";
            case NUMISMATICS -> "numismatics";
            case COBBLEDOLLARS -> COBBLEDOLLARS_PROVIDER;
            case INVALID -> "";
        };
    }

    /** Stable identity key; item payments with different NBT get distinct keys. */
    public String logicalKey() {
        if (!valid()) {
            return "";
        }
        return switch (kind) {
            case DRM_CURRENCY -> "currency:" + id;
            case ITEM -> "item:" + id + (itemNbt.isBlank() ? "" : "\u0000" + itemNbt);
            case CURRENCY_SYSTEM ->
                    "currency_system:" + id;
            case NUMISMATICS ->
                    "numismatics:" + COBBLEDOLLARS_BALANCE_ID;
            case COBBLEDOLLARS ->
                    COBBLEDOLLARS_PROVIDER + ":" + COBBLEDOLLARS_BALANCE_ID;
            case INVALID -> "";
        };
    }

    private static String canonical(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
