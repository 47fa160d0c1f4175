package net.pelrevel.dce.core.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

/**
 * An NPC shop: the JSON the shop editor writes, the runtime screen shows and the trade service
 * changes (stock and restock timers). Like the dialogue document it is kept as its JSON tree, so
 * keys one reader does not know survive a load and save. Shape of the root:
 * <pre>
 * { "type": "npc_shop", "schemaVersion": 2, "id", "title", "titleTranslationKey",
 *   "currency", "currencyItem", "currencyItemNbt", "currencyType", "currencyId",
 *   "tradeMode": "buy_only"|"sell_only"|"buy_sell", "buyEnabled", "sellEnabled",
 *   "restockTimeMode": see {@link ShopRestockClock},
 *   "display": {"itemDescription", "itemSearchBar", "itemListMode": "scroll"|"page"},
 *   "shopDefaultGui": {"guiSource", "guiJsonFileName", "guiJsonPath"}, "shopGuis": {"buy", "sell"},
 *   "items": [ {"productId", "item", "count", "nbt", "price", "stock", "maxStock",
 *               "restock": {"enabled", "amount", "intervalTicks", "nextGameTime"},
 *               "requiredItems": [...], per-item currency fields, "name", "description"} ],
 *   "sellItems": [ {"productId", "item", "count", "nbt", "price"} ] }
 * </pre>
 * A stock below zero means unlimited.
 */
public final class ShopDocument {
    public static final String TYPE = "npc_shop";
    public static final String TRADE_BUY_ONLY = "buy_only";
    public static final String TRADE_SELL_ONLY = "sell_only";
    public static final String TRADE_BUY_SELL = "buy_sell";
    private static final int MAX_NETWORK_JSON = 2_097_152;
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject root;
    /**
     * Set by {@link ShopRestockClock#prepareJsonRuntime} when the timers were converted from
     * another clock in this load; not saved.
     */
    boolean restockClockChanged;

    private ShopDocument(JsonObject root) {
        this.root = root == null ? new JsonObject() : root;
    }

    /** A new shop selling one emerald-priced stone, buy only, scrolling list. */
    public static ShopDocument defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("type", TYPE);
        root.addProperty("schemaVersion", 2);
        root.addProperty("id", "npc_shop");
        root.addProperty("title", "NPC Shop");
        root.addProperty("titleTranslationKey", false);
        root.addProperty("currency", ShopCurrencySpec.DEFAULT_LEGACY_ITEM_ID);
        root.addProperty("currencyItem", ShopCurrencySpec.DEFAULT_LEGACY_ITEM_ID);
        root.addProperty("tradeMode", TRADE_BUY_ONLY);
        root.addProperty("buyEnabled", true);
        root.addProperty("sellEnabled", false);
        root.addProperty("restockTimeMode", ShopRestockClock.REAL_TICKS.id());
        JsonObject display = new JsonObject();
        display.addProperty("itemDescription", true);
        display.addProperty("itemSearchBar", true);
        display.addProperty("itemListMode", "scroll");
        root.add("display", display);
        JsonObject gui = new JsonObject();
        gui.addProperty("guiSource", "default");
        gui.addProperty("guiJsonFileName", "default_shop_gui.json");
        gui.addProperty("guiJsonPath", "default_shop_gui.json");
        root.add("shopDefaultGui", gui);
        JsonArray items = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("productId", "item_1");
        item.addProperty("item", "minecraft:stone");
        item.addProperty("count", 1);
        item.addProperty("price", 1);
        item.addProperty("stock", -1);
        item.addProperty("maxStock", -1);
        items.add(item);
        root.add("items", items);
        root.add("sellItems", new JsonArray());
        return new ShopDocument(root);
    }

    /** The defaults without any item, for "create new shop". */
    public static ShopDocument empty() {
        ShopDocument document = defaults();
        document.root.add("items", new JsonArray());
        return document;
    }

    /** Parses a stored shop; blank or unreadable text gives the defaults. */
    public static ShopDocument fromJson(String json) {
        JsonObject parsed = parse(json);
        ShopDocument document = parsed == null ? defaults() : new ShopDocument(parsed);
        document.clamp();
        return document;
    }

    /**
     * The trade path's reader: the stored payload exactly as it is, so a save after a trade
     * writes back only what the trade changed. Blank or unreadable text gives null, which the
     * callers treat as "no usable shop" instead of trading on a default one.
     */
    public static ShopDocument fromRuntimeJson(String json) {
        JsonObject parsed = parse(json);
        return parsed == null ? null : new ShopDocument(parsed);
    }

    public static ShopDocument read(FriendlyByteBuf buffer) {
        return fromJson(buffer.readUtf(MAX_NETWORK_JSON));
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(COMPACT.toJson(root), MAX_NETWORK_JSON);
    }

    public JsonObject root() {
        return root;
    }

    /** The buy list, created when missing. */
    public JsonArray items() {
        return array(root, "items");
    }

    /** The sell offers, created when missing. */
    public JsonArray sellItems() {
        return array(root, "sellItems");
    }

    public ShopDocument copy() {
        return new ShopDocument(root.deepCopy());
    }

    public String toJson() {
        return PRETTY.toJson(root);
    }

    /** An explicit trade mode wins; without one the old buyEnabled/sellEnabled flags decide. */
    public boolean buyEnabled() {
        return tradeModeBuyEnabled(tradeMode());
    }

    public boolean sellEnabled() {
        return tradeModeSellEnabled(tradeMode());
    }

    public boolean itemDescriptionEnabled() {
        return boolValue(displayObject(), "itemDescription", true);
    }

    public boolean itemSearchBarEnabled() {
        return boolValue(displayObject(), "itemSearchBar", true);
    }

    public String itemListMode() {
        return normalizeItemListMode(string(displayObject(), "itemListMode", "scroll"));
    }

    /**
     * The price one sale unit of this item fetches: the offer with the same NBT first, else an
     * offer without NBT. No offer gives 0 (the shop does not buy it).
     */
    public int sellItemPrice(String itemId, String itemNbt) {
        JsonObject offer = sellOffer(itemId, itemNbt);
        return offer == null ? 0 : Math.max(0, intValue(offer, "price", 0));
    }

    /** How many items make one sale unit of this item (1 to 64); 1 without an offer. */
    public int sellItemCount(String itemId, String itemNbt) {
        JsonObject offer = sellOffer(itemId, itemNbt);
        return offer == null ? 1 : Math.max(1, Math.min(64, intValue(offer, "count", 1)));
    }

    public boolean restockClockChanged() {
        return restockClockChanged;
    }

    /**
     * Brings the tree back into shape after edits or a load: the type and the item lists exist,
     * non-object entries are dropped and the trade mode is one of the three known modes with the booleans agreeing with it.
     */
    public void clamp() {
        if (string(root, "type", "").isBlank()) root.addProperty("type", TYPE);
        clampObjects(items());
        clampObjects(sellItems());
        String mode = tradeMode();
        root.addProperty("tradeMode", mode);
        root.addProperty("buyEnabled", tradeModeBuyEnabled(mode));
        root.addProperty("sellEnabled", tradeModeSellEnabled(mode));
        JsonObject display = object(root, "display");
        display.addProperty("itemListMode", normalizeItemListMode(string(display, "itemListMode", "scroll")));
    }

    public static String normalizeTradeMode(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case TRADE_SELL_ONLY -> TRADE_SELL_ONLY;
            case TRADE_BUY_SELL -> TRADE_BUY_SELL;
            default -> TRADE_BUY_ONLY;
        };
    }

    public static boolean tradeModeBuyEnabled(String mode) {
        return !TRADE_SELL_ONLY.equals(normalizeTradeMode(mode));
    }

    public static boolean tradeModeSellEnabled(String mode) {
        return !TRADE_BUY_ONLY.equals(normalizeTradeMode(mode));
    }

    /** A shop with neither side on is not a mode, so it falls back to buying. */
    public static String tradeModeFromBooleans(boolean buy, boolean sell) {
        if (buy && sell) return TRADE_BUY_SELL;
        if (sell) return TRADE_SELL_ONLY;
        return TRADE_BUY_ONLY;
    }

    /** "page" stays; anything else is the scrolling list. */
    public static String normalizeItemListMode(String value) {
        return value != null && "page".equals(value.trim().toLowerCase(Locale.ROOT)) ? "page" : "scroll";
    }

    /** The text of a primitive value (numbers and booleans as written), else the fallback. */
    public static String string(JsonObject owner, String key, String fallback) {
        return DialogueDocument.string(owner, key, fallback);
    }

    /** Numbers, and numeric strings (the editor's text boxes store some counts as text). */
    public static int intValue(JsonObject owner, String key, int fallback) {
        long value = longValue(owner, key, fallback);
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    public static long longValue(JsonObject owner, String key, long fallback) {
        if (owner == null || key == null) return fallback;
        JsonElement value = owner.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        try {
            if (primitive.isNumber()) return primitive.getAsLong();
            if (primitive.isString()) {
                String text = primitive.getAsString().trim();
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException notWhole) {
                    return (long) Double.parseDouble(text);
                }
            }
        } catch (RuntimeException invalid) {
            return fallback;
        }
        return fallback;
    }

    /** Booleans, and the strings "true"/"false" in any case; anything else is the fallback. */
    public static boolean boolValue(JsonObject owner, String key, boolean fallback) {
        return DialogueDocument.bool(owner, key, fallback);
    }

    /** The array under key, attached new when missing or not an array. A null owner gives a detached array. */
    public static JsonArray array(JsonObject owner, String key) {
        return DialogueDocument.array(owner, key);
    }

    /** The object under key, attached new when missing or not an object. A null owner gives a detached object. */
    public static JsonObject object(JsonObject owner, String key) {
        return DialogueDocument.object(owner, key);
    }

    private String tradeMode() {
        String explicit = string(root, "tradeMode", "");
        return explicit.isBlank()
                ? tradeModeFromBooleans(boolValue(root, "buyEnabled", true), boolValue(root, "sellEnabled", false))
                : normalizeTradeMode(explicit);
    }

    /** Read without attaching, so asking a runtime document never changes its JSON. */
    private JsonObject displayObject() {
        JsonElement display = root.get("display");
        return display != null && display.isJsonObject() ? display.getAsJsonObject() : new JsonObject();
    }

    private JsonObject sellOffer(String itemId, String itemNbt) {
        String cleanId = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (cleanId.isBlank()) return null;
        JsonElement offers = root.get("sellItems");
        if (offers == null || !offers.isJsonArray()) return null;
        JsonObject idOnly = null;
        for (JsonElement element : offers.getAsJsonArray()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject offer = element.getAsJsonObject();
            if (!cleanId.equals(string(offer, "item", "").trim())) continue;
            String offerNbt = string(offer, "nbt", "").trim();
            if (offerNbt.equals(cleanNbt)) return offer;
            if (offerNbt.isBlank() && idOnly == null) idOnly = offer;
        }
        return idOnly;
    }

    private static void clampObjects(JsonArray array) {
        for (int i = array.size() - 1; i >= 0; i--) {
            JsonElement element = array.get(i);
            if (element == null || !element.isJsonObject()) array.remove(i);
        }
    }

    private static JsonObject parse(String json) {
        try {
            JsonElement element = json == null || json.isBlank() ? null : JsonParser.parseString(json);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
