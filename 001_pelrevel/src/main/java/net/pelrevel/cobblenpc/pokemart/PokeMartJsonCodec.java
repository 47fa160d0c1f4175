/*
 * Converts PokeMart documents to and from JSON using Gson's tree model. parse rejects input only
 * when it is blank, larger than the size cap, not a JSON object, or carries a wrong "type"; every
 * other missing or mistyped field falls back to a default through the
 * object/array/string/integer/bool helpers. decode wraps parse and returns the default document on
 * any runtime failure. toJson writes only the sections the document's role needs, so encoding and
 * re-parsing drops data that belongs to other roles. Product and trade ids are made unique while
 * parsing, and the lists are capped in size.
 */
package net.pelrevel.cobblenpc.pokemart;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.EditorStyledText;

public final class PokeMartJsonCodec {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * 512 * 1024 = 524288, compared against the UTF-8 byte length rather than the character count.
     */
    private static final int MAX_JSON_BYTES = 512 * 1024;

    private PokeMartJsonCodec() {
    }

    /**
     * A null document is written as the defaults rather than failing.
     */
    public static String encode(PokeMartDocument document) {
        return GSON.toJson(toJson(document == null ? PokeMartDocument.defaults() : document));
    }

    /**
     * Swallows every RuntimeException from parse, including Gson syntax errors and the
     * IllegalArgumentExceptions below, so callers cannot tell bad input from defaults; use parse
     * when the error matters.
     */
    public static PokeMartDocument decode(String json) {
        try {
            return parse(json);
        } catch (RuntimeException ignored) {
            return PokeMartDocument.defaults();
        }
    }

    public static PokeMartDocument parse(String json) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("PokéMart JSON is empty");
        }
        // Checked before parsing so oversized text is never handed to the JSON parser; multi-byte
        // characters such as é count twice.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("PokéMart JSON is too large");
        }
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("PokéMart JSON root must be an object");
        }
        JsonObject root = parsed.getAsJsonObject();
        // A missing or non-primitive "type" falls back to the expected value and passes; only a
        // present primitive with another value is rejected.
        String type = string(root, "type", "cobble_npc:pokemart");
        if (!"cobble_npc:pokemart".equals(type)) {
            throw new IllegalArgumentException("Invalid PokéMart type: " + type);
        }
        // Read here but used only by legacyRole, when the root has no "role" key.
        JsonObject modes = object(root, "modes");
        JsonObject currencyJson = object(root, "currency");
        // Currency and auction settings are read for every role. A missing section becomes an
        // empty object, so each field takes its fallback.
        PokeMartDocument.Currency currency = new PokeMartDocument.Currency(string(currencyJson, "provider", "cobbledollars"), string(currencyJson, "id", "balance"), string(currencyJson, "itemNbt", ""));
        JsonObject auctionJson = object(root, "auction");
        PokeMartDocument.AuctionPolicy auction = new PokeMartDocument.AuctionPolicy(string(auctionJson, "houseId", "default"), integer(auctionJson, "maxListingsPerPlayer", 5), integer(auctionJson, "durationMinutes", 1440), PokeMartDocument.amount(string(auctionJson, "listingFee", "500")), integer(auctionJson, "saleTaxPercent", 5), PokeMartDocument.amount(string(auctionJson, "minimumBidIncrement", "100")), bool(auctionJson, "allowBuyout", true), bool(auctionJson, "allowShiny", true), bool(auctionJson, "allowLegendary", true));
        List<PokeMartDocument.Product> products = new ArrayList<>();
        Set<String> productIds = new HashSet<>();
        JsonArray productArray = array(root, "products");
        // At most 256 products are kept. Non-object entries are skipped without counting toward
        // the cap, but index still advances, so an entry at position 3 without an id becomes
        // pokemon_4.
        for (int index = 0; index < productArray.size() && products.size() < 256; index++) {
            JsonElement element = productArray.get(index);
            if (!element.isJsonObject()) continue;
            PokeMartDocument.Product product = productFromJson(element.getAsJsonObject(), index);
            // Duplicate ids get a numeric suffix (_2, _3, ...)
            String uniqueId = product.productId();
            // The set holds final ids, so suffixes also avoid ids taken explicitly: for ids a_2,
            // a, a the results are a_2, a, a_3, because a_2 is already used.
            for (int suffix = 2; !productIds.add(uniqueId); suffix++) uniqueId = product.productId() + "_" + suffix;
            // The record is rebuilt only when a suffix was applied, keeping all other fields.
            if (!uniqueId.equals(product.productId())) product = new PokeMartDocument.Product(uniqueId, product.pokemon(), product.description(), product.price(), product.initialStock(), product.maxStock(), product.restockAmount(), product.restockIntervalTicks(), product.descriptionStyles());
            products.add(product);
        }
        List<PokeMartDocument.TradeOffer> trades = new ArrayList<>();
        Set<String> tradeIds = new HashSet<>();
        JsonArray tradeArray = array(root, "trades");
        // Trades use the same skip, default-id and dedupe rules with a cap of 128.
        for (int index = 0; index < tradeArray.size() && trades.size() < 128; index++) {
            JsonElement element = tradeArray.get(index);
            if (!element.isJsonObject()) continue;
            PokeMartDocument.TradeOffer trade = tradeFromJson(element.getAsJsonObject(), index);
            String uniqueId = trade.tradeId();
            for (int suffix = 2; !tradeIds.add(uniqueId); suffix++) uniqueId = trade.tradeId() + "_" + suffix;
            if (!uniqueId.equals(trade.tradeId())) trade = new PokeMartDocument.TradeOffer(uniqueId, trade.pokemon(), trade.request(), trade.description(), trade.initialStock(), trade.maxStock(), trade.restockAmount(), trade.restockIntervalTicks(), trade.descriptionStyles());
            trades.add(trade);
        }
        // Presence of the key decides: a "role" key holding a non-primitive value still takes this
        // branch and resolves the SALES id, and modes is ignored.
        PokeMartRole role = root.has("role")
                ? PokeMartRole.fromId(string(root, "role", PokeMartRole.SALES.id()))
                : legacyRole(modes);
        JsonObject gui = object(root, "gui");
        // Lookup order is gui.guiJsonPath, then a root-level guiJsonPath, then the role's default
        // path. The inner fallback is evaluated even when the gui value exists.
        String guiJsonPath = string(gui, "guiJsonPath", string(root, "guiJsonPath", PokeMartGuiDefinition.defaultGuiPath(role)));
        // The bare name pokemart_gui.json, in any letter case, is replaced with the role-specific
        // default.
        if ("pokemart_gui.json".equalsIgnoreCase(guiJsonPath)) guiJsonPath = PokeMartGuiDefinition.defaultGuiPath(role);
        // A missing or non-object value gets the default condition group instead of an empty
        // object.
        JsonObject interactionConditions = root.has("interactionConditions") && root.get("interactionConditions").isJsonObject()
                ? root.getAsJsonObject("interactionConditions")
                : DialogueConditionGroup.defaults();
        // Schema is always 7; the input's "schema" field is never read.
        return new PokeMartDocument(7, string(root, "id", "pokemart"), string(root, "displayName", "PokéMart"), guiJsonPath, role, interactionConditions, currency, auction, products, trades);
    }

    /**
     * Expects a non-null document, since it calls accessors directly; encode is the entry point
     * that substitutes defaults for null.
     */
    public static JsonObject toJson(PokeMartDocument document) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 7);
        root.addProperty("type", "cobble_npc:pokemart");
        root.addProperty("id", document.id());
        root.addProperty("displayName", document.displayName());
        root.addProperty("role", document.role().id());
        root.add("interactionConditions", document.interactionConditions());
        JsonObject gui = new JsonObject();
        gui.addProperty("guiType", "cobble_npc:pokemart");
        gui.addProperty("guiJsonPath", document.guiJsonPath());
        root.add("gui", gui);
        // Omitted sections parse back through their fallbacks, so a role without currency reloads
        // with the cobbledollars/balance defaults.
        if (document.role().usesCurrency()) {
            JsonObject currency = new JsonObject();
            currency.addProperty("provider", document.currency().provider());
            currency.addProperty("id", document.currency().id());
            // A blank itemNbt is left out; parse restores it as "", so the value survives a round
            // trip.
            if (!document.currency().itemNbt().isBlank()) currency.addProperty("itemNbt", document.currency().itemNbt());
            root.add("currency", currency);
        }
        // Amounts are written as strings through toString, and parse reads them back with
        // PokeMartDocument.amount.
        if (document.role() == PokeMartRole.AUCTION) {
            JsonObject auction = new JsonObject();
            auction.addProperty("houseId", document.auction().houseId());
            auction.addProperty("maxListingsPerPlayer", document.auction().maxListingsPerPlayer());
            auction.addProperty("durationMinutes", document.auction().durationMinutes());
            auction.addProperty("listingFee", document.auction().listingFee().toString());
            auction.addProperty("saleTaxPercent", document.auction().saleTaxPercent());
            auction.addProperty("minimumBidIncrement", document.auction().minimumBidIncrement().toString());
            auction.addProperty("allowBuyout", document.auction().allowBuyout());
            auction.addProperty("allowShiny", document.auction().allowShiny());
            auction.addProperty("allowLegendary", document.auction().allowLegendary());
            root.add("auction", auction);
        }
        // Only SALES documents keep products and only TRADE documents keep trades, so switching
        // role and saving discards the other list.
        if (document.role() == PokeMartRole.SALES) {
            JsonArray products = new JsonArray();
            document.products().forEach(product -> products.add(productToJson(product)));
            root.add("products", products);
        }
        if (document.role() == PokeMartRole.TRADE) {
            JsonArray trades = new JsonArray();
            document.trades().forEach(trade -> trades.add(tradeToJson(trade)));
            root.add("trades", trades);
        }
        return root;
    }

    // Derives a role from the older "modes" flag object when no explicit role is stored
    private static PokeMartRole legacyRole(JsonObject modes) {
        // sell defaults to the auction flag. With no flags at all, mart and auction are true,
        // trade is false, and the result is SALES.
        boolean mart = bool(modes, "mart", true);
        boolean auction = bool(modes, "auction", true);
        boolean sell = bool(modes, "sell", auction);
        boolean trade = bool(modes, "trade", false);
        // Examples: {mart:false, trade:true} leaves auction and sell true, so this and the next
        // check fail and the trade branch returns TRADE. {mart:false} returns AUCTION on the next
        // line. {mart:false, auction:false, sell:false} reaches the final line and returns SALES.
        if (trade && !mart && !auction && !sell) return PokeMartRole.TRADE;
        if ((auction || sell) && !mart && !trade) return PokeMartRole.AUCTION;
        if (mart) return PokeMartRole.SALES;
        if (trade) return PokeMartRole.TRADE;
        return auction || sell ? PokeMartRole.AUCTION : PokeMartRole.SALES;
    }

    /**
     * Price is stored as a string, and the four stock numbers are nested under "stock" to match
     * productFromJson.
     */
    public static JsonObject productToJson(PokeMartDocument.Product product) {
        JsonObject out = new JsonObject();
        out.addProperty("productId", product.productId());
        out.add("pokemon", pokemonToJson(product.pokemon()));
        out.addProperty("description", product.description());
        out.add("descriptionStyles", product.descriptionStyles());
        out.addProperty("price", product.price().toString());
        JsonObject stock = new JsonObject();
        stock.addProperty("initial", product.initialStock());
        stock.addProperty("maximum", product.maxStock());
        stock.addProperty("restockAmount", product.restockAmount());
        stock.addProperty("restockIntervalTicks", product.restockIntervalTicks());
        out.add("stock", stock);
        return out;
    }

    /**
     * index is the array position used for the default id pokemon_{index+1}.
     */
    public static PokeMartDocument.Product productFromJson(JsonObject object, int index) {
        JsonObject stock = object(object, "stock");
        return new PokeMartDocument.Product(
                string(object, "productId", "pokemon_" + (index + 1)),
                pokemonFromJson(object(object, "pokemon")),
                string(object, "description", ""),
                PokeMartDocument.amount(string(object, "price", "0")),
                integer(stock, "initial", -1),
                integer(stock, "maximum", integer(stock, "initial", -1)),
                integer(stock, "restockAmount", 0),
                integer(stock, "restockIntervalTicks", 0),
                EditorStyledText.read(object, "descriptionStyles"));
    }

    /**
     * Same layout as productToJson, with a "request" object in place of price.
     */
    public static JsonObject tradeToJson(PokeMartDocument.TradeOffer trade) {
        JsonObject out = new JsonObject();
        out.addProperty("tradeId", trade.tradeId());
        out.add("pokemon", pokemonToJson(trade.pokemon()));
        out.add("request", requestToJson(trade.request()));
        out.addProperty("description", trade.description());
        out.add("descriptionStyles", trade.descriptionStyles());
        JsonObject stock = new JsonObject();
        stock.addProperty("initial", trade.initialStock());
        stock.addProperty("maximum", trade.maxStock());
        stock.addProperty("restockAmount", trade.restockAmount());
        stock.addProperty("restockIntervalTicks", trade.restockIntervalTicks());
        out.add("stock", stock);
        return out;
    }

    /**
     * Default id is trade_{index+1}; stock fields follow the product rules.
     */
    public static PokeMartDocument.TradeOffer tradeFromJson(JsonObject object, int index) {
        JsonObject stock = object(object, "stock");
        return new PokeMartDocument.TradeOffer(
                string(object, "tradeId", "trade_" + (index + 1)),
                pokemonFromJson(object(object, "pokemon")),
                requestFromJson(object(object, "request")),
                string(object, "description", ""),
                integer(stock, "initial", -1),
                integer(stock, "maximum", integer(stock, "initial", -1)),
                integer(stock, "restockAmount", 0),
                integer(stock, "restockIntervalTicks", 0),
                EditorStyledText.read(object, "descriptionStyles"));
    }

    /**
     * A null request is written as the default request.
     */
    public static JsonObject requestToJson(PokeMartDocument.PokemonRequest request) {
        PokeMartDocument.PokemonRequest value = request == null ? PokeMartDocument.PokemonRequest.defaults()
                : request;
        JsonObject out = new JsonObject();
        out.addProperty("species", value.species());
        out.addProperty("form", value.form());
        out.addProperty("aspects", value.aspects());
        out.addProperty("shinyPolicy", value.shinyPolicy());
        out.addProperty("minLevel", value.minLevel());
        out.addProperty("maxLevel", value.maxLevel());
        return out;
    }

    /**
     * Every field has a fallback, so an empty object yields a rattata request with levels 1 to
     * 100.
     */
    public static PokeMartDocument.PokemonRequest requestFromJson(JsonObject object) {
        return new PokeMartDocument.PokemonRequest(
                string(object, "species", "cobblemon:rattata"),
                string(object, "form", ""),
                string(object, "aspects", ""),
                string(object, "shinyPolicy", string(object, "shiny", "any")),
                integer(object, "minLevel", 1),
                integer(object, "maxLevel", 100));
    }

    /**
     * A null slot is written as the default slot.
     */
    public static JsonObject pokemonToJson(CobbleTrainerData.PokemonSlot slot) {
        CobbleTrainerData.PokemonSlot pokemon = slot == null ? CobbleTrainerData.PokemonSlot.defaults() : slot;
        JsonObject out = new JsonObject();
        out.addProperty("species", pokemon.species());
        out.addProperty("form", pokemon.form());
        out.addProperty("aspects", pokemon.aspects());
        out.addProperty("gender", pokemon.gender());
        out.addProperty("shiny", pokemon.shiny());
        out.addProperty("level", pokemon.level());
        out.addProperty("nature", pokemon.nature());
        out.addProperty("ability", pokemon.ability());
        JsonArray moves = new JsonArray();
        pokemon.moves().forEach(moves::add);
        out.add("moves", moves);
        out.addProperty("pokeball", pokemon.pokeball());
        out.addProperty("heldItem", pokemon.heldItem());
        return out;
    }

    public static CobbleTrainerData.PokemonSlot pokemonFromJson(JsonObject object) {
        List<String> moves = new ArrayList<>();
        // Non-primitive move entries are dropped, and numeric or boolean entries are kept as their
        // string form.
        for (JsonElement element : array(object, "moves")) if (element.isJsonPrimitive()) moves.add(element.getAsString());
        return new CobbleTrainerData.PokemonSlot(
                string(object, "species", "cobblemon:bulbasaur"),
                string(object, "form", ""),
                string(object, "aspects", ""),
                string(object, "gender", "random"),
                bool(object, "shiny", false),
                integer(object, "level", 5),
                string(object, "nature", ""),
                string(object, "ability", ""),
                moves,
                string(object, "pokeball", "cobblemon:poke_ball"),
                string(object, "heldItem", ""));
    }

    /**
     * Never returns null. A missing or non-object value yields a new empty object that is not
     * added to the parent, so writes to it do not reach the parent.
     */
    public static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Never returns null; a missing or non-array value yields an empty, detached array.
     */
    public static JsonArray array(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * JSON null is not a primitive, so an explicit null also gets the fallback.
     */
    public static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            // String primitives are parsed as numbers, so "12" yields 12, while "abc" throws
            // NumberFormatException inside Gson and returns the fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            // Non-boolean primitives go through Boolean.parseBoolean on their string form, so
            // "TRUE" yields true, but "yes" or 1 yield false rather than the fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
