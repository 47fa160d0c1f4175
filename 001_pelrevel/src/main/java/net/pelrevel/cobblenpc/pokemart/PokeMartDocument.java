package net.pelrevel.cobblenpc.pokemart;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleTrainerData.PokemonSlot;
import net.pelrevel.cobblenpc.EditorStyledText;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;

public record PokeMartDocument(
        int schema,
        String id,
        String displayName,
        String guiJsonPath,
        PokeMartRole role,
        JsonObject interactionConditions,
        PokeMartDocument.Currency currency,
        PokeMartDocument.AuctionPolicy auction,
        List<PokeMartDocument.Product> products,
        List<PokeMartDocument.TradeOffer> trades) {
    public static final int CURRENT_SCHEMA = 7;
    public static final int MAX_PRODUCTS = 256;
    public static final int MAX_TRADES = 128;

    public PokeMartDocument {
        schema = CURRENT_SCHEMA;
        id = token(id, "pokemart", 64);
        displayName = clean(displayName, "PokéMart", 96);
        role = role == null ? PokeMartRole.SALES : role;
        guiJsonPath = PokeMartGuiDefinition.normalizeGuiPath(guiJsonPath, role);
        interactionConditions = interactionConditions == null ? DialogueConditionGroup.defaults()
                : DialogueConditionGroup.normalizeCopy(interactionConditions);
        currency = currency == null ? Currency.defaults() : currency;
        auction = auction == null ? AuctionPolicy.defaults() : auction;
        List<Product> normalized = new ArrayList<>();
        if (products != null) {
            for (Product product : products) {
                if (product != null && normalized.size() < MAX_PRODUCTS) {
                    normalized.add(product);
                }
            }
        }
        products = List.copyOf(normalized);
        List<TradeOffer> normalizedTrades = new ArrayList<>();
        if (trades != null) {
            for (TradeOffer trade : trades) {
                if (trade != null && normalizedTrades.size() < MAX_TRADES) {
                    normalizedTrades.add(trade);
                }
            }
        }
        trades = List.copyOf(normalizedTrades);
    }

    public PokeMartDocument(int schema, String id, String displayName, String guiJsonPath, PokeMartRole role,
            Currency currency, AuctionPolicy auction, List<Product> products, List<TradeOffer> trades) {
        this(schema, id, displayName, guiJsonPath, role, DialogueConditionGroup.defaults(), currency, auction, products,
                trades);
    }

    public PokeMartDocument(int schema, String id, String displayName, String guiJsonPath, boolean martEnabled,
            boolean auctionEnabled, boolean sellEnabled, boolean tradeEnabled, Currency currency, AuctionPolicy auction,
            List<Product> products, List<TradeOffer> trades) {
        this(schema, id, displayName, guiJsonPath, legacyRole(martEnabled, auctionEnabled, sellEnabled, tradeEnabled),
                currency, auction, products, trades);
    }

    public static PokeMartDocument defaults() {
        return new PokeMartDocument(CURRENT_SCHEMA, "pokemart", "PokéMart",
                PokeMartGuiDefinition.defaultGuiPath(PokeMartRole.SALES), PokeMartRole.SALES,
                DialogueConditionGroup.defaults(), Currency.defaults(), AuctionPolicy.defaults(),
                List.of(Product.sample("bulbasaur_5", "cobblemon:bulbasaur", 5, "5000"),
                        Product.sample("charmander_5", "cobblemon:charmander", 5, "5000"),
                        Product.sample("squirtle_5", "cobblemon:squirtle", 5, "5000")), List.of());
    }

    public static PokeMartDocument empty() {
        return new PokeMartDocument(CURRENT_SCHEMA, "new_pokemart", "New PokéMart",
                PokeMartGuiDefinition.defaultGuiPath(PokeMartRole.SALES), PokeMartRole.SALES,
                DialogueConditionGroup.defaults(), Currency.defaults(), AuctionPolicy.defaults(), List.of(), List.of());
    }

    @Override
    public JsonObject interactionConditions() {
        return interactionConditions.deepCopy();
    }

    public Product product(String productId) {
        String key = token(productId, "", 64);
        return products.stream().filter(product -> product.productId().equals(key)).findFirst().orElse(null);
    }

    public TradeOffer trade(String tradeId) {
        String key = token(tradeId, "", 64);
        return trades.stream().filter(trade -> trade.tradeId().equals(key)).findFirst().orElse(null);
    }

    public PokeMartDocument withGeneral(String valueId, String valueName, PokeMartRole valueRole,
            Currency valueCurrency) {
        return new PokeMartDocument(schema, valueId, valueName, guiJsonPath, valueRole, interactionConditions,
                valueCurrency, auction, products, trades);
    }

    public PokeMartDocument withRole(PokeMartRole value) {
        PokeMartRole next = value == null ? PokeMartRole.SALES : value;
        String nextPath = PokeMartGuiDefinition.isDefaultGuiPath(guiJsonPath)
                ? PokeMartGuiDefinition.defaultGuiPath(next) : guiJsonPath;
        return new PokeMartDocument(schema, id, displayName, nextPath, next, interactionConditions, currency, auction,
                products, trades);
    }

    public PokeMartDocument withGuiJsonPath(String value) {
        return new PokeMartDocument(schema, id, displayName, value, role, interactionConditions, currency, auction,
                products, trades);
    }

    public PokeMartDocument withInteractionConditions(JsonObject value) {
        return new PokeMartDocument(schema, id, displayName, guiJsonPath, role, value, currency, auction, products,
                trades);
    }

    public PokeMartDocument withAuction(AuctionPolicy value) {
        return new PokeMartDocument(schema, id, displayName, guiJsonPath, role, interactionConditions, currency, value,
                products, trades);
    }

    public PokeMartDocument withProducts(List<Product> value) {
        return new PokeMartDocument(schema, id, displayName, guiJsonPath, role, interactionConditions, currency,
                auction, value, trades);
    }

    public PokeMartDocument withTrades(List<TradeOffer> value) {
        return new PokeMartDocument(schema, id, displayName, guiJsonPath, role, interactionConditions, currency,
                auction, products, value);
    }

    public boolean martEnabled() {
        return role == PokeMartRole.SALES;
    }

    public boolean tradeEnabled() {
        return role == PokeMartRole.TRADE;
    }

    public boolean auctionEnabled() {
        return role == PokeMartRole.AUCTION;
    }

    public boolean sellEnabled() {
        return role == PokeMartRole.AUCTION;
    }

    private static PokeMartRole legacyRole(boolean mart, boolean auction, boolean sell, boolean trade) {
        // Maps the legacy per-module flags onto a single role.
        if (trade && !mart && !auction && !sell) {
            return PokeMartRole.TRADE;
        }
        if ((auction || sell) && !mart && !trade) {
            return PokeMartRole.AUCTION;
        }
        if (mart) {
            return PokeMartRole.SALES;
        }
        if (trade) {
            return PokeMartRole.TRADE;
        }
        if (auction || sell) {
            return PokeMartRole.AUCTION;
        }
        return PokeMartRole.SALES;
    }

    public record AuctionPolicy(String houseId, int maxListingsPerPlayer, int durationMinutes,
            BigInteger listingFee, int saleTaxPercent, BigInteger minimumBidIncrement,
            boolean allowBuyout, boolean allowShiny, boolean allowLegendary) {
        public AuctionPolicy {
            houseId = token(houseId, "default", 64);
            maxListingsPerPlayer = clamp(maxListingsPerPlayer, 1, 64);
            durationMinutes = clamp(durationMinutes, 5, 10080);
            listingFee = money(listingFee);
            saleTaxPercent = clamp(saleTaxPercent, 0, 100);
            minimumBidIncrement = money(minimumBidIncrement).max(BigInteger.ONE);
        }

        public static AuctionPolicy defaults() {
            return new AuctionPolicy("default", 5, 1440, BigInteger.valueOf(500), 5, BigInteger.valueOf(100), true, true,
                    true);
        }
    }

    public record Currency(String provider, String id, String itemNbt) {
        public Currency(String provider, String id) {
            this(provider, id, "");
        }

        public Currency {
            provider = switch (token(provider, "cobbledollars", 32)) {
            case "item" -> "item";
            case "drm" -> "drm";
            default -> "cobbledollars";
            };
            id = token(id, "item".equals(provider) ? "minecraft:emerald" : "balance", 128);
            itemNbt = "item".equals(provider) ? clean(itemNbt, "", 32768) : "";
        }

        public static Currency defaults() {
            return new Currency("cobbledollars", "balance", "");
        }

        public String key() {
            return provider + ":" + id + (itemNbt.isBlank() ? "" : "\u0000" + itemNbt);
        }
    }

    public record Product(String productId, PokemonSlot pokemon, String description, BigInteger price,
            int initialStock, int maxStock, int restockAmount, int restockIntervalTicks,
            JsonArray descriptionStyles) {
        public Product(String productId, PokemonSlot pokemon, String description, BigInteger price, int initialStock,
                int maxStock, int restockAmount, int restockIntervalTicks) {
            this(productId, pokemon, description, price, initialStock, maxStock, restockAmount, restockIntervalTicks,
                    new JsonArray());
        }

        public Product {
            productId = token(productId, "pokemon", 64);
            pokemon = pokemon == null ? PokemonSlot.defaults() : pokemon;
            String original = description;
            description = clean(description, "", 512);
            descriptionStyles = EditorStyledText.edit(descriptionStyles, original, description);
            price = money(price);
            initialStock = Math.max(-1, initialStock);
            maxStock = initialStock < 0 ? -1 : Math.max(initialStock, maxStock);
            restockAmount = initialStock < 0 ? 0 : Math.max(0, restockAmount);
            restockIntervalTicks = restockAmount <= 0 ? 0
                    : clamp(restockIntervalTicks, 20, 51840000);
        }

        @Override
        public JsonArray descriptionStyles() {
            return descriptionStyles.deepCopy();
        }

        public static Product sample(String id, String species, int level, String price) {
            PokemonSlot slot = new PokemonSlot(species, "", "", false, level, "", "", List.of(), "cobblemon:poke_ball",
                    "");
            return new Product(id, slot, "", amount(price), 3, 3, 1, 72000);
        }

        public static Product defaults(int index) {
            return sample("pokemon_" + Math.max(1, index + 1), "cobblemon:bulbasaur", 5, "5000");
        }

        public boolean unlimitedStock() {
            return initialStock < 0;
        }
    }

    public record TradeOffer(String tradeId, PokemonSlot pokemon, PokemonRequest request, String description,
            int initialStock, int maxStock, int restockAmount, int restockIntervalTicks,
            JsonArray descriptionStyles) {
        public TradeOffer(String tradeId, PokemonSlot pokemon, PokemonRequest request, String description,
                int initialStock, int maxStock, int restockAmount, int restockIntervalTicks) {
            this(tradeId, pokemon, request, description, initialStock, maxStock, restockAmount, restockIntervalTicks,
                    new JsonArray());
        }

        public TradeOffer {
            tradeId = token(tradeId, "trade", 64);
            pokemon = pokemon == null ? PokemonSlot.defaults() : pokemon;
            request = request == null ? PokemonRequest.defaults() : request;
            String original = description;
            description = clean(description, "", 512);
            descriptionStyles = EditorStyledText.edit(descriptionStyles, original, description);
            initialStock = Math.max(-1, initialStock);
            maxStock = initialStock < 0 ? -1 : Math.max(initialStock, maxStock);
            restockAmount = initialStock < 0 ? 0 : Math.max(0, restockAmount);
            restockIntervalTicks = restockAmount <= 0 ? 0
                    : clamp(restockIntervalTicks, 20, 51840000);
        }

        @Override
        public JsonArray descriptionStyles() {
            return descriptionStyles.deepCopy();
        }

        public static TradeOffer sample(String id, String offeredSpecies, String requestedSpecies) {
            PokemonSlot offered = new PokemonSlot(offeredSpecies, "", "", false, 5, "", "", List.of(),
                    "cobblemon:poke_ball", "");
            PokemonRequest wanted = new PokemonRequest(requestedSpecies, "", "", "any", 1, 100);
            return new TradeOffer(id, offered, wanted, "", 1, 1, 1, 72000);
        }

        public static TradeOffer defaults(int index) {
            return sample("trade_" + Math.max(1, index + 1), "cobblemon:bulbasaur", "cobblemon:rattata");
        }

        public boolean unlimitedStock() {
            return initialStock < 0;
        }
    }

    public record PokemonRequest(String species, String form, String aspects, String shinyPolicy, int minLevel,
            int maxLevel) {
        public PokemonRequest {
            species = token(species, "cobblemon:bulbasaur", 128);
            form = token(form, "", 64);
            aspects = clean(aspects, "", 256).toLowerCase(Locale.ROOT);
            shinyPolicy = switch (token(shinyPolicy, "any", 16)) {
            case "required" -> "required";
            case "forbidden" -> "forbidden";
            default -> "any";
            };
            minLevel = clamp(minLevel, 1, 100);
            maxLevel = clamp(maxLevel, minLevel, 100);
        }

        public static PokemonRequest defaults() {
            return new PokemonRequest("cobblemon:rattata", "", "", "any", 1, 100);
        }

        public static PokemonRequest exact(PokemonSlot slot) {
            PokemonSlot value = slot == null ? PokemonSlot.defaults() : slot;
            return new PokemonRequest(value.species(), value.form(), value.aspects(),
                    value.shiny() ? "required" : "any", value.level(), value.level());
        }

        public PokemonSlot editorTemplate() {
            return new PokemonSlot(species, form, aspects, "required".equals(shinyPolicy), minLevel, "",
                    "", List.of(), "cobblemon:poke_ball", "");
        }

        public boolean matches(PokemonSlot slot) {
            if (slot == null || !species.equalsIgnoreCase(slot.species())) {
                return false;
            }
            if (!form.isBlank() && !form.equalsIgnoreCase(slot.form())) {
                return false;
            }
            if (slot.level() < minLevel || slot.level() > maxLevel) {
                return false;
            }
            if ("required".equals(shinyPolicy) && !slot.shiny()) {
                return false;
            }
            if ("forbidden".equals(shinyPolicy) && slot.shiny()) {
                return false;
            }
            if (aspects.isBlank()) {
                return true;
            }
            Set<String> actual = new LinkedHashSet<>();
            Arrays.stream(slot.aspects().split(",")).map(String::trim).map(value -> value.toLowerCase(Locale.ROOT))
                    .filter(value -> !value.isBlank()).forEach(actual::add);
            return Arrays.stream(aspects.split(",")).map(String::trim).map(value -> value.toLowerCase(Locale.ROOT))
                    .filter(value -> !value.isBlank()).allMatch(actual::contains);
        }
    }

    public static BigInteger amount(String value) {
        try {
            return money(new BigInteger(value == null || value.isBlank() ? "0" : value.trim()));
        } catch (NumberFormatException ignored) {
            return BigInteger.ZERO;
        }
    }

    public static BigInteger money(BigInteger value) {
        if (value == null || value.signum() < 0) {
            return BigInteger.ZERO;
        }
        BigInteger maximum = BigInteger.TEN.pow(30);
        return value.min(maximum);
    }

    static String clean(String value, String fallback, int maxLength) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            clean = fallback;
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    static String token(String value, String fallback, int maxLength) {
        String clean = clean(value, fallback, maxLength).toLowerCase(Locale.ROOT).replace(' ', '_')
                .replaceAll("[^a-z0-9_./:-]", "");
        if (clean.isBlank()) {
            clean = fallback;
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
