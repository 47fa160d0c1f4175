package net.pelrevel.dce.core.currency;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One currency as read from its definition JSON (the shape {@link CurrencyDefinitionService#rootFromDraft}
 * writes). Parsing is lenient: every field falls back to a default, so an old or hand-edited file
 * still loads; only text that is not a JSON object or has no id yields no definition. The parsed
 * root is kept as well because currency systems read further fields (denominations, base unit
 * name) from it through {@link CurrencySystemDefinition}.
 */
public final class CurrencyDefinition {
    private final JsonObject root;
    private final String id;
    private final String name;
    private final boolean nameTranslationKey;
    private final boolean enabled;
    private final String itemIcon;
    private final String itemNbt;
    private final boolean itemBacked;
    private final boolean autoConvertOnPickup;
    private final String displayFormat;
    private final String deathRule;
    private final int deathLossPercent;
    private final boolean physicalItemEnabled;
    private final String physicalItemName;
    private final boolean physicalItemNameTranslationKey;
    private final String physicalItemId;
    private final long physicalItemValue;
    private final List<ItemConversion> conversionItems;

    private CurrencyDefinition(JsonObject root) {
        this.root = root;
        this.id = string(root, "id", "");
        this.name = string(root, "name", id).isBlank() ? id : string(root, "name", id);
        this.nameTranslationKey = bool(root, "nameTranslationKey", false);
        this.enabled = bool(root, "enabled", true);
        this.itemIcon = string(root, "itemIcon", "");
        this.itemNbt = string(root, "itemNbt", "");
        // Every definition the editor writes is item-backed; the flag only matters for old files
        // that explicitly turned it off.
        this.itemBacked = bool(root, "itemBacked", true);
        this.autoConvertOnPickup = bool(root, "autoConvertOnPickup", true);
        String format = string(root, "displayFormat", "");
        this.displayFormat = format.isBlank() ? "%s" : format;
        this.deathRule = normalizeDeathRule(string(root, "deathRule", "KEEP"));
        this.deathLossPercent = normalizeDeathLossPercent(intValue(root, "deathLossPercent", "LOSE".equals(deathRule) ? 100 : 0));
        JsonObject physical = object(root, "physicalItem");
        this.physicalItemEnabled = bool(physical, "enabled", false);
        String physicalName = string(physical, "name", "");
        this.physicalItemName = physicalName.isBlank() ? (name.isBlank() ? "Physical Currency" : name) : physicalName;
        this.physicalItemNameTranslationKey = bool(physical, "nameTranslationKey", false);
        this.physicalItemId = string(physical, "id", id.isBlank() ? "" : id + "_item");
        this.physicalItemValue = normalizePhysicalItemValue(longValue(physical, "unitValue", 1L));
        this.conversionItems = List.copyOf(conversions(root));
    }

    /**
     * Returns null for null, blank or malformed text, for anything but a JSON object and for a
     * definition without an id, so callers can skip bad entries with one null check.
     */
    public static CurrencyDefinition fromJson(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) return null;
            CurrencyDefinition definition = new CurrencyDefinition(element.getAsJsonObject());
            return definition.id.isBlank() ? null : definition;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only "LOSE" (in any case) loses anything on death; every other value, blank and null
     * included, keeps the balance.
     */
    public static String normalizeDeathRule(String value) {
        return value != null && "LOSE".equals(value.trim().toUpperCase(Locale.ROOT)) ? "LOSE" : "KEEP";
    }

    /** Clamps a death loss to a percentage between 0 and 100. */
    public static int normalizeDeathLossPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /** A physical coin is worth at least one unit, so converting it always credits something. */
    public static long normalizePhysicalItemValue(long value) {
        return Math.max(1L, value);
    }

    /**
     * The key that identifies one item (id plus NBT) among priced or converted items. The id and
     * NBT are trimmed and joined with a NUL character, which can appear in neither, so "a" + "bc"
     * and "ab" + "c" never collide.
     */
    public static String itemPriceKey(String itemId, String nbt) {
        return (itemId == null ? "" : itemId.trim()) + '\u0000' + (nbt == null ? "" : nbt.trim());
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public boolean nameTranslationKey() {
        return nameTranslationKey;
    }

    public boolean enabled() {
        return enabled;
    }

    public String itemIcon() {
        return itemIcon;
    }

    public String itemNbt() {
        return itemNbt;
    }

    public boolean itemBacked() {
        return itemBacked;
    }

    public boolean autoConvertOnPickup() {
        return autoConvertOnPickup;
    }

    public String displayFormat() {
        return displayFormat;
    }

    public String deathRule() {
        return deathRule;
    }

    public int deathLossPercent() {
        return deathLossPercent;
    }

    public boolean physicalItemEnabled() {
        return physicalItemEnabled;
    }

    public String physicalItemName() {
        return physicalItemName;
    }

    public boolean physicalItemNameTranslationKey() {
        return physicalItemNameTranslationKey;
    }

    public String physicalItemId() {
        return physicalItemId;
    }

    public long physicalItemValue() {
        return physicalItemValue;
    }

    /** The loose items converted into this currency on pickup, in file order. */
    public List<ItemConversion> conversionItems() {
        return conversionItems;
    }

    public boolean isCurrencySystem() {
        return CurrencySystemDefinition.isSystem(root);
    }

    /**
     * The parsed definition JSON. Callers read it only; it is shared rather than copied because
     * currency-system lookups read it on every inventory valuation.
     */
    public JsonObject root() {
        return root;
    }

    /** The JSON text of this definition, as sent in snapshots and written to disk. */
    public String toJson() {
        return root.toString();
    }

    /** One item that converts into the currency: each counts as {@code unitValue} units. */
    public record ItemConversion(String itemId, String nbt, long unitValue) {
        public ItemConversion {
            itemId = itemId == null ? "" : itemId.trim();
            nbt = nbt == null ? "" : nbt.trim();
        }
    }

    /**
     * Entries without an item id are dropped; the unit value is kept as written so a save check
     * can still reject a zero or negative value.
     */
    private static List<ItemConversion> conversions(JsonObject root) {
        List<ItemConversion> out = new ArrayList<>();
        JsonElement element = root.get("conversionItems");
        if (element == null || !element.isJsonArray()) return out;
        for (JsonElement entry : (JsonArray) element) {
            if (entry == null || !entry.isJsonObject()) continue;
            JsonObject object = entry.getAsJsonObject();
            String itemId = string(object, "itemId", "");
            if (itemId.isBlank()) continue;
            out.add(new ItemConversion(itemId, string(object, "nbt", ""), longValue(object, "unitValue", 1L)));
        }
        return out;
    }

    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject root, String key, String fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString().trim();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject root, String key, boolean fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int intValue(JsonObject root, String key, int fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject root, String key, long fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
