/*
 * Reads and writes the currency settings that shop JSON stores on a shop root and on each item.
 * parseRoot and parseItem map currencyType through Mode.fromWireName to a factory. Without a
 * recognised type, a root falls back to legacy fields, defaulting to an emerald item; an item
 * either overrides with legacy fields or inherits. resolve joins the two: the item's spec wins
 * unless it is INHERIT, in which case the root spec is returned marked inherited. writeItem and
 * writeRoot validate the sanitized ids before clearing any existing currency fields, then add only
 * the fields the mode uses. Ids are trimmed, lowercased and pattern-checked, and a failing id
 * becomes an empty string.
 */
package net.pelrevel.dce.core.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ShopCurrencySpec {
    public static final String TYPE_FIELD = "currencyType";
    public static final String ITEM_FIELD = "currencyItem";
    public static final String ITEM_NBT_FIELD = "currencyItemNbt";
    public static final String CURRENCY_ID_FIELD = "currencyId";
    public static final String LEGACY_ROOT_ITEM_FIELD = "currency";
    public static final String DEFAULT_LEGACY_ITEM_ID = "minecraft:emerald";
    public static final String COBBLEDOLLARS_BALANCE_ID = "balance";

    /**
     * Item ids need namespace:path made of lowercase letters, digits, '_', '.', '-', and the path
     * may also hold '/'. For example, " Minecraft:Emerald " becomes "minecraft:emerald" after
     * canonical() and matches.
     */
    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_/.-]+");
    /**
     * Currency ids are a single lowercase token with no colon.
     */
    private static final Pattern CURRENCY_ID = Pattern.compile("[a-z0-9_.-]+");

    private final Mode mode;
    private final Kind kind;
    private final String itemId;
    private final String itemNbt;
    private final String currencyId;
    /**
     * Set only by asInherited. writeItem turns it back into an INHERIT marker, and writeRoot
     * refuses such specs.
     */
    private final boolean inherited;
    private final boolean valid;

    /**
     * Only null handling and NBT trimming happen here. Ids arrive already sanitized by the
     * factories and legacy().
     */
    private ShopCurrencySpec(Mode mode, Kind kind, String itemId, String itemNbt,
                             String currencyId, boolean inherited, boolean valid) {
        this.mode = mode == null ? Mode.LEGACY : mode;
        this.kind = kind == null ? Kind.NONE : kind;
        this.itemId = itemId == null ? "" : itemId;
        this.itemNbt = sanitizeItemNbt(itemNbt);
        this.currencyId = currencyId == null ? "" : currencyId;
        this.inherited = inherited;
        this.valid = valid;
    }

    public static ShopCurrencySpec parseRoot(JsonObject root) {
        // fromWireName returns null for an absent, blank or unknown type, so all such roots reach
        // the legacy fallback below.
        Mode declared = Mode.fromWireName(string(root, TYPE_FIELD));
        if (declared == Mode.ITEM) {
            return explicitItem(
                    string(root, ITEM_FIELD),
                    string(root, ITEM_NBT_FIELD));
        }
        if (declared == Mode.CURRENCY) {
            return explicitCurrency(
                    string(root, CURRENCY_ID_FIELD),
                    string(root, ITEM_FIELD),
                    string(root, ITEM_NBT_FIELD));
        }
        if (declared == Mode.CURRENCY_SYSTEM) {
            return currencySystem(string(root, CURRENCY_ID_FIELD));
        }
        if (declared == Mode.NUMISMATICS) return numismatics();
        if (declared == Mode.COBBLEDOLLARS) return cobbleDollars();
        if (declared == Mode.INHERIT) {
            // A root has no parent source, so inherit is invalid here.
            return new ShopCurrencySpec(Mode.INHERIT, Kind.NONE, "", "", "", false, false);
        }
        // Roots read the extra "currency" field as a fallback item.
        return legacy(root, true);
    }

    /**
     * Differs from parseRoot in two ways: INHERIT is valid here, and an item with no type and no
     * legacy fields inherits rather than defaulting.
     */
    public static ShopCurrencySpec parseItem(JsonObject item) {
        String rawMode = string(item, TYPE_FIELD);
        Mode declared = Mode.fromWireName(rawMode);
        if (declared == Mode.INHERIT) return inherit();
        if (declared == Mode.ITEM) {
            return explicitItem(
                    string(item, ITEM_FIELD),
                    string(item, ITEM_NBT_FIELD));
        }
        if (declared == Mode.CURRENCY) {
            return explicitCurrency(
                    string(item, CURRENCY_ID_FIELD),
                    string(item, ITEM_FIELD),
                    string(item, ITEM_NBT_FIELD));
        }
        if (declared == Mode.CURRENCY_SYSTEM) {
            return currencySystem(string(item, CURRENCY_ID_FIELD));
        }
        if (declared == Mode.NUMISMATICS) return numismatics();
        if (declared == Mode.COBBLEDOLLARS) return cobbleDollars();

        // Without a declared type, currencyItem/currencyId fields still override the root.
        if (hasLegacyOverride(item)) return legacy(item, false);
        return inherit();
    }

    /**
     * Example: an item with no currency fields under a root with currencyType "numismatics" yields
     * a NUMISMATICS spec with inherited() true.
     */
    public static ShopCurrencySpec resolve(JsonObject root, JsonObject item) {
        ShopCurrencySpec itemSpec = parseItem(item);
        if (itemSpec.mode != Mode.INHERIT) return itemSpec;
        // A root declaring "inherit" yields an invalid INHERIT spec here, still marked inherited.
        return parseRoot(root).asInherited();
    }

    public static ShopCurrencySpec inherit() {
        return new ShopCurrencySpec(Mode.INHERIT, Kind.NONE, "", "", "", false, true);
    }

    /**
     * The id is sanitized, so the spec is valid only if the id matches ITEM_ID.
     */
    public static ShopCurrencySpec item(String itemId) {
        return explicitItem(itemId, "");
    }

    public static ShopCurrencySpec item(String itemId, String itemNbt) {
        return explicitItem(itemId, itemNbt);
    }

    public static ShopCurrencySpec currency(String currencyId) {
        return explicitCurrency(currencyId, "", "");
    }

    public static ShopCurrencySpec currency(String currencyId, String displayItemId) {
        return explicitCurrency(currencyId, displayItemId, "");
    }

    public static ShopCurrencySpec currency(String currencyId, String displayItemId, String displayItemNbt) {
        return explicitCurrency(currencyId, displayItemId, displayItemNbt);
    }

    /**
     * Currency-system pricing, serialized as its own mode.
     */
    public static ShopCurrencySpec currencySystem(String id) {
        // Valid only when the id survives sanitizing, so "" or "Bad Id!" give an invalid spec with
        // an empty currencyId.
        String clean = sanitizeCurrencyId(id);
        return new ShopCurrencySpec(Mode.CURRENCY_SYSTEM, Kind.CURRENCY, "", "", clean, false, !clean.isBlank());
    }

    public static ShopCurrencySpec numismatics() {
        return new ShopCurrencySpec(Mode.NUMISMATICS, Kind.NUMISMATICS, "", "", "", false, true);
    }

    public static ShopCurrencySpec cobbleDollars() {
        return new ShopCurrencySpec(Mode.COBBLEDOLLARS, Kind.COBBLEDOLLARS, "", "", "", false, true);
    }

    public Mode mode() {
        return mode;
    }

    public Kind kind() {
        return kind;
    }

    public String itemId() {
        return itemId;
    }

    public String itemNbt() {
        return itemNbt;
    }

    public String currencyId() {
        return currencyId;
    }

    public boolean inherited() {
        return inherited;
    }

    public boolean valid() {
        return valid;
    }

    /**
     * True for every declared mode except INHERIT and LEGACY.
     */
    public boolean explicit() {
        return mode == Mode.ITEM || mode == Mode.CURRENCY
                || mode == Mode.COBBLEDOLLARS || mode == Mode.NUMISMATICS
                || mode == Mode.CURRENCY_SYSTEM;
    }

    /**
     * COBBLEDOLLARS and NUMISMATICS share the fixed id "balance".
     */
    public String paymentId() {
        return switch (kind) {
            case NONE -> "";
            case ITEM -> itemId;
            case CURRENCY -> currencyId;
            case COBBLEDOLLARS -> COBBLEDOLLARS_BALANCE_ID;
            case NUMISMATICS -> "balance";
        };
    }

    /**
     * Returns an empty key for invalid specs so they never collide with real ones. Example: item
     * "minecraft:emerald" with NBT "{a:1}" gives "item:minecraft:emerald", a NUL character, then
     * "{a:1}". Currency "gold" gives "currency:gold", or "currency_system:gold" in CURRENCY_SYSTEM
     * mode.
     */
    public String logicalKey() {
        if (!valid) return "";
        return switch (kind) {
            case NONE -> "";
            case ITEM -> itemId.isBlank() ? "" : "item:" + itemId + (itemNbt.isBlank() ? "" : "\0" + itemNbt);
            case CURRENCY -> currencyId.isBlank() ? ""
                    : (mode == Mode.CURRENCY_SYSTEM ? "currency_system:" : "currency:") + currencyId;
            case COBBLEDOLLARS -> "cobbledollars:" + COBBLEDOLLARS_BALANCE_ID;
            case NUMISMATICS -> "numismatics:balance";
        };
    }

    public static boolean writeItem(JsonObject target, Mode mode, String itemId, String currencyId) {
        return writeItem(target, mode, itemId, "", currencyId);
    }

    /**
     * All checks run before clearCurrencyFields, so a rejected write leaves target untouched. NBT
     * is written only together with a valid item id.
     */
    public static boolean writeItem(JsonObject target, Mode mode, String itemId, String itemNbt,
                                    String currencyId) {
        if (target == null || mode == null) return false;
        String cleanItem = sanitizeItemId(itemId);
        String cleanItemNbt = sanitizeItemNbt(itemNbt);
        String cleanCurrency = sanitizeCurrencyId(currencyId);
        if (mode == Mode.ITEM && cleanItem.isBlank()) return false;
        if ((mode == Mode.CURRENCY || mode == Mode.CURRENCY_SYSTEM) && cleanCurrency.isBlank()) return false;
        if (mode == Mode.LEGACY && cleanItem.isBlank() && cleanCurrency.isBlank()) return false;

        // Item entries do not carry the root-only "currency" field, so it is left in place.
        clearCurrencyFields(target, false);
        if (mode == Mode.INHERIT) {
            target.addProperty(TYPE_FIELD, Mode.INHERIT.wireName());
            return true;
        }
        if (mode == Mode.NUMISMATICS || mode == Mode.CURRENCY_SYSTEM) {
            target.addProperty(TYPE_FIELD, mode.wireName());
            if (mode == Mode.CURRENCY_SYSTEM)
                target.addProperty(CURRENCY_ID_FIELD, cleanCurrency);
            return true;
        }
        if (mode == Mode.COBBLEDOLLARS) {
            target.addProperty(TYPE_FIELD, Mode.COBBLEDOLLARS.wireName());
            return true;
        }
        if (mode == Mode.ITEM) {
            target.addProperty(TYPE_FIELD, Mode.ITEM.wireName());
            target.addProperty(ITEM_FIELD, cleanItem);
            if (!cleanItemNbt.isBlank()) target.addProperty(ITEM_NBT_FIELD, cleanItemNbt);
            return true;
        }
        if (mode == Mode.CURRENCY) {
            target.addProperty(TYPE_FIELD, Mode.CURRENCY.wireName());
            target.addProperty(CURRENCY_ID_FIELD, cleanCurrency);
            if (!cleanItem.isBlank()) {
                target.addProperty(ITEM_FIELD, cleanItem);
                if (!cleanItemNbt.isBlank()) target.addProperty(ITEM_NBT_FIELD, cleanItemNbt);
            }
            return true;
        }

        // LEGACY writes no type field. parseItem reads such fields back through hasLegacyOverride
        // as a legacy override.
        if (!cleanItem.isBlank()) {
            target.addProperty(ITEM_FIELD, cleanItem);
            if (!cleanItemNbt.isBlank()) target.addProperty(ITEM_NBT_FIELD, cleanItemNbt);
        }
        if (!cleanCurrency.isBlank()) target.addProperty(CURRENCY_ID_FIELD, cleanCurrency);
        return true;
    }

    /**
     * An inherited spec is written as the INHERIT marker, so the item keeps following the root
     * instead of copying the root's values.
     */
    public static boolean writeItem(JsonObject target, ShopCurrencySpec spec) {
        if (spec == null) return false;
        Mode declaredMode = spec.inherited ? Mode.INHERIT : spec.mode;
        return writeItem(target, declaredMode, spec.itemId, spec.itemNbt, spec.currencyId);
    }

    public static boolean writeRoot(JsonObject target, Mode mode, String itemId, String currencyId) {
        return writeRoot(target, mode, itemId, "", currencyId);
    }

    /**
     * Same validation as writeItem, but INHERIT is refused and the item is written under both
     * currencyItem and the legacy "currency" field.
     */
    public static boolean writeRoot(JsonObject target, Mode mode, String itemId, String itemNbt,
                                    String currencyId) {
        if (target == null || mode == null || mode == Mode.INHERIT) return false;
        String cleanItem = sanitizeItemId(itemId);
        String cleanItemNbt = sanitizeItemNbt(itemNbt);
        String cleanCurrency = sanitizeCurrencyId(currencyId);
        if (mode == Mode.ITEM && cleanItem.isBlank()) return false;
        if ((mode == Mode.CURRENCY || mode == Mode.CURRENCY_SYSTEM) && cleanCurrency.isBlank()) return false;
        if (mode == Mode.LEGACY && cleanItem.isBlank() && cleanCurrency.isBlank()) return false;

        clearCurrencyFields(target, true);
        if (mode == Mode.NUMISMATICS || mode == Mode.CURRENCY_SYSTEM) {
            target.addProperty(TYPE_FIELD, mode.wireName());
            if (mode == Mode.CURRENCY_SYSTEM)
                target.addProperty(CURRENCY_ID_FIELD, cleanCurrency);
            return true;
        }
        // Unlike writeItem, ITEM, CURRENCY, COBBLEDOLLARS and LEGACY roots all fall through to the
        // shared item/currency writes below. A COBBLEDOLLARS root therefore also keeps any given
        // item or currency id.
        if (mode == Mode.ITEM) target.addProperty(TYPE_FIELD, Mode.ITEM.wireName());
        else if (mode == Mode.CURRENCY) target.addProperty(TYPE_FIELD, Mode.CURRENCY.wireName());
        else if (mode == Mode.COBBLEDOLLARS) target.addProperty(TYPE_FIELD, Mode.COBBLEDOLLARS.wireName());
        if (!cleanItem.isBlank()) {
            target.addProperty(ITEM_FIELD, cleanItem);
            target.addProperty(LEGACY_ROOT_ITEM_FIELD, cleanItem);
            if (!cleanItemNbt.isBlank()) target.addProperty(ITEM_NBT_FIELD, cleanItemNbt);
        }
        if (!cleanCurrency.isBlank()) target.addProperty(CURRENCY_ID_FIELD, cleanCurrency);
        return true;
    }

    /**
     * Inherited specs came from a root already and cannot be written back as a root.
     */
    public static boolean writeRoot(JsonObject target, ShopCurrencySpec spec) {
        if (spec == null || spec.inherited) return false;
        return writeRoot(target, spec.mode, spec.itemId, spec.itemNbt, spec.currencyId);
    }

    public static void clearItemOverride(JsonObject target) {
        clearCurrencyFields(target, false);
    }

    public static String sanitizeItemId(String value) {
        String clean = canonical(value);
        return ITEM_ID.matcher(clean).matches() ? clean : "";
    }

    public static String sanitizeCurrencyId(String value) {
        String clean = canonical(value);
        return CURRENCY_ID.matcher(clean).matches() ? clean : "";
    }

    public static String sanitizeItemNbt(String value) {
        return value == null ? "" : value.trim();
    }

    public static boolean isValidItemId(String value) {
        return !sanitizeItemId(value).isBlank();
    }

    public static boolean isValidCurrencyId(String value) {
        return !sanitizeCurrencyId(value).isBlank();
    }

    /**
     * Validity depends only on the id. The NBT is kept even when the id is rejected.
     */
    private static ShopCurrencySpec explicitItem(String rawItemId, String rawItemNbt) {
        String itemId = sanitizeItemId(rawItemId);
        return new ShopCurrencySpec(Mode.ITEM, Kind.ITEM, itemId,
                rawItemNbt, "", false, !itemId.isBlank());
    }

    /**
     * The display item is optional, and an invalid one becomes "". Validity depends only on the
     * currency id.
     */
    private static ShopCurrencySpec explicitCurrency(String rawCurrencyId, String rawDisplayItemId,
                                                     String rawDisplayItemNbt) {
        String currencyId = sanitizeCurrencyId(rawCurrencyId);
        String displayItemId = sanitizeItemId(rawDisplayItemId);
        return new ShopCurrencySpec(Mode.CURRENCY, Kind.CURRENCY,
                displayItemId, rawDisplayItemNbt, currencyId, false, !currencyId.isBlank());
    }

    /**
     * A root checks currencyItem before the older "currency" field. Example: a root with only
     * currency "minecraft:diamond" gives a LEGACY/ITEM spec for minecraft:diamond.
     */
    private static ShopCurrencySpec legacy(JsonObject source, boolean root) {
        String currencyId = sanitizeCurrencyId(string(source, CURRENCY_ID_FIELD));
        String rawItem = firstNonBlank(
                string(source, ITEM_FIELD),
                root ? string(source, LEGACY_ROOT_ITEM_FIELD) : ""
        );
        String itemId = sanitizeItemId(rawItem);
        String itemNbt = sanitizeItemNbt(string(source, ITEM_NBT_FIELD));

        // A currency id takes precedence; the item is kept alongside it.
        if (!currencyId.isBlank()) return new ShopCurrencySpec(Mode.LEGACY, Kind.CURRENCY,
                itemId, itemNbt, currencyId, false, true);
        if (!itemId.isBlank()) return new ShopCurrencySpec(Mode.LEGACY, Kind.ITEM, itemId, itemNbt, "", false, true);
        // With neither id present the spec is still valid, defaulting to an emerald with no NBT.
        return new ShopCurrencySpec(Mode.LEGACY, Kind.ITEM, DEFAULT_LEGACY_ITEM_ID, "", "", false, true);
    }

    private ShopCurrencySpec asInherited() {
        return new ShopCurrencySpec(mode, kind, itemId, itemNbt, currencyId, true, valid);
    }

    /**
     * Fields are compared after trimming, so whitespace-only values do not count as overrides.
     */
    private static boolean hasLegacyOverride(JsonObject item) {
        return !string(item, ITEM_FIELD).isBlank()
                || !string(item, ITEM_NBT_FIELD).isBlank()
                || !string(item, CURRENCY_ID_FIELD).isBlank();
    }

    /**
     * Removes every field the writers may add, so the fields of an old mode never linger after a
     * mode change.
     */
    private static void clearCurrencyFields(JsonObject target, boolean root) {
        if (target == null) return;
        target.remove(TYPE_FIELD);
        target.remove(ITEM_FIELD);
        target.remove(ITEM_NBT_FIELD);
        target.remove(CURRENCY_ID_FIELD);
        if (root) target.remove(LEGACY_ROOT_ITEM_FIELD);
    }

    /**
     * Missing, JSON null, or any element whose getAsString throws, such as a nested object, all
     * read as "".
     */
    private static String string(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return "";
        try {
            return element.getAsString().trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static String canonical(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    public enum Mode {
        INHERIT("inherit"),
        ITEM("item"),
        CURRENCY("currency"),
        COBBLEDOLLARS("cobbledollars"),
        NUMISMATICS("numismatics"),
        CURRENCY_SYSTEM("currency_system"),
        // Used for roots and items without a declared currency type.
        LEGACY("legacy");

        private final String wireName;

        Mode(String wireName) {
            this.wireName = wireName;
        }

        public String wireName() {
            return wireName;
        }

        /**
         * Matching is trimmed and case-insensitive, so " Item " gives ITEM. Unknown or blank input
         * gives null rather than a default.
         */
        public static Mode fromWireName(String value) {
            String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            for (Mode mode : values()) {
                if (mode.wireName.equals(clean)) return mode;
            }
            return null;
        }
    }

    public enum Kind {
        NONE, ITEM, CURRENCY, COBBLEDOLLARS, NUMISMATICS
    }
}
