/*
 * Builds the JSON text sent to one player for a PokéMart screen. The private encode first replaces
 * the requested view with the role's default if the role does not allow it. It can then write a
 * static header with mart identity, GUI layout, currency and auction policy. Next it fills the
 * arrays for the chosen view and paginates them through BoundedPage. Stock and auction data come
 * from the server-wide PokeMartState, keyed by the NPC's UUID and the current game tick. The
 * public encode includes the header; encodeDelta leaves it out.
 */
package net.pelrevel.cobblenpc.pokemart;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.util.BoundedPage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Builds one player's PokéMart state as JSON. Runtime stock is computed against the resolved NPC.
 */
public final class PokeMartSnapshot {

    /**
     * Cap on owned entries gathered from party and PC together. When it is reached, further
     * Pokémon are skipped and the PC loop stops, so trade and sell pages and eligible counts only
     * reflect the first 180 collected.
     */
    private static final int MAX_OWNED_POKEMON = 180;

    private PokeMartSnapshot() {
    }

    /**
     * Full snapshot using the role's default view, for when no view has been requested yet.
     */
    public static String encode(ServerPlayer player, LivingEntity npc, PokeMartDocument document,
                                String messageKey) {
        return encode(player, npc, document, messageKey, PokeMartViewQuery.defaultFor(document.role()));
    }

    public static String encode(ServerPlayer player, LivingEntity npc, PokeMartDocument document,
                                String messageKey, PokeMartViewQuery requestedView) {
        return encode(player, npc, document, messageKey, requestedView, true);
    }
    /**
     * Writes the same dynamic fields, arrays and page info as encode, but omits entityId, martId,
     * displayName, the GUI layout, the currency descriptor and auctionPolicy.
     */
    public static String encodeDelta(ServerPlayer player, LivingEntity npc, PokeMartDocument document,
                                     String messageKey, PokeMartViewQuery requestedView) {
        return encode(player, npc, document, messageKey, requestedView, false);
    }
    private static String encode(ServerPlayer player, LivingEntity npc, PokeMartDocument document,
                                 String messageKey, PokeMartViewQuery requestedView, boolean includeStatic) {
        PokeMartState state = PokeMartState.get(player.getServer());
        long gameTime = player.level().getGameTime();
        // A view not permitted for the role falls back to the role default, so a SALES mart asked
        // for "auction" renders "mart".
        PokeMartViewQuery view = allowedView(document.role(), requestedView);

        JsonObject root = new JsonObject();
        if (includeStatic) {
            root.addProperty("entityId", ((Entity) npc).getId());
            root.addProperty("martId", document.id());
            root.addProperty("displayName", document.displayName());
            root.addProperty("guiJsonPath", document.guiJsonPath());
            root.addProperty("guiJson", PokeMartGuiDefinition.loadServerLayout(
                    document.guiJsonPath(), document.role()).toString());
            root.addProperty("role", document.role().id());
            root.addProperty("currencyProvider", document.currency().provider());
            root.addProperty("currencyId", document.currency().id());
            root.addProperty("currencyItemNbt", document.currency().itemNbt());
        }
        boolean usesCurrency = document.role().usesCurrency();
        root.addProperty("currencyAvailable", usesCurrency && PokeMartCurrencyService.available(document.currency()));
        // The balance is sent as the amount's string form; roles without currency get "0" and
        // never query the currency service.
        root.addProperty("balance", usesCurrency
                ? PokeMartCurrencyService.balance(player, document.currency()).toString() : "0");
        root.addProperty("messageKey", messageKey == null ? "" : messageKey);
        root.addProperty("serverTick", gameTime);
        if (includeStatic) {
            JsonObject policy = new JsonObject();
            policy.addProperty("houseId", document.auction().houseId());
            policy.addProperty("maxListingsPerPlayer", document.auction().maxListingsPerPlayer());
            policy.addProperty("durationMinutes", document.auction().durationMinutes());
            policy.addProperty("listingFee", document.auction().listingFee().toString());
            policy.addProperty("saleTaxPercent", document.auction().saleTaxPercent());
            policy.addProperty("minimumBidIncrement", document.auction().minimumBidIncrement().toString());
            policy.addProperty("allowBuyout", document.auction().allowBuyout());
            root.add("auctionPolicy", policy);
        }

        JsonArray products = new JsonArray();
        JsonArray trades = new JsonArray();
        JsonArray listings = new JsonArray();
        JsonArray owned = new JsonArray();
        // Starts as an empty page with the requested limit so the page fields stay valid when no
        // branch fills it, as in the "claims" view or a trade_owned request for an unknown trade
        // id.
        Page<?> page = Page.empty(view.limit());
        if ("mart".equals(view.view())) {
            // The query is matched case-insensitively as a substring of this joined id, species
            // and description text.
            Page<PokeMartDocument.Product> productPage = page(document.products(), view,
                    product -> product.productId() + " " + product.pokemon().species() + " " + product.description());
            page = productPage;
            for (PokeMartDocument.Product product : productPage.values()) {
                JsonObject out = PokeMartJsonCodec.productToJson(product);
                // Stock is looked up per NPC UUID at the current tick, so two NPCs running the
                // same mart document keep separate counts.
                out.addProperty("runtimeStock", state.stock(((Entity) npc).getUUID(), product, gameTime));
                products.add(out);
            }
        } else if ("trade".equals(view.view())) {
            // Owned Pokémon are collected once and reused to count eligible Pokémon for every
            // offer on the page.
            List<OwnedEntry> allOwned = ownedEntries(player);
            Page<PokeMartDocument.TradeOffer> tradePage = page(document.trades(), view,
                    trade -> trade.tradeId() + " " + trade.pokemon().species() + " "
                            + trade.request().species() + " " + trade.description());
            page = tradePage;
            for (PokeMartDocument.TradeOffer trade : tradePage.values()) {
                JsonObject out = PokeMartJsonCodec.tradeToJson(trade);
                out.addProperty("runtimeStock", state.tradeStock(((Entity) npc).getUUID(), trade, gameTime));
                out.addProperty("eligiblePokemonCount", eligibleTradeCount(trade, allOwned));
                trades.add(out);
            }
        } else if ("trade_owned".equals(view.view())) {
            // If the trade id is unknown, the trades and owned arrays stay empty and the empty
            // default page is reported.
            PokeMartDocument.TradeOffer offer = document.trade(view.tradeId());
            List<OwnedEntry> allOwned = ownedEntries(player);
            if (offer != null) {
                JsonObject offerJson = PokeMartJsonCodec.tradeToJson(offer);
                offerJson.addProperty("runtimeStock", state.tradeStock(((Entity) npc).getUUID(), offer, gameTime));
                offerJson.addProperty("eligiblePokemonCount", eligibleTradeCount(offer, allOwned));
                trades.add(offerJson);
                // Only entries that are trade-allowed and match the offer's request are paged, so
                // pageTotal agrees with eligiblePokemonCount when the query is blank.
                Page<OwnedEntry> ownedPage = page(allOwned, view, OwnedEntry::searchable,
                        entry -> entry.tradeAllowed() && offer.request().matches(entry.summary()));
                page = ownedPage;
                ownedPage.values().forEach(entry -> owned.add(ownedJson(entry)));
            }
        } else if ("auction".equals(view.view())) {
            // Auction paging, including the search query, is done by PokeMartState itself rather
            // than by the local page helper.
            PokeMartState.Page<PokeMartState.AuctionListing> listingPage =
                    state.listingPage(document.auction().houseId(), gameTime,
                            view.query(), view.offset(), view.limit());
            page = new Page<>(listingPage.values(), listingPage.offset(),
                    listingPage.total(), listingPage.limit());
            for (PokeMartState.AuctionListing listing : listingPage.values()) {
                listings.add(listingJson(listing, player, gameTime));
            }
        } else if ("sell".equals(view.view())) {
            // Owned Pokémon come first and the player's own active listings after them. Each entry
            // carries exactly one of the two, and it lands in listings or ownedPokemon
            // accordingly.
            Iterable<SellEntry> combined = sellEntries(player, state,
                    document.auction().houseId(), gameTime);
            Page<SellEntry> sellPage = page(combined, view, SellEntry::searchable);
            page = sellPage;
            for (SellEntry value : sellPage.values()) {
                if (value.listing() != null) {
                    listings.add(listingJson(value.listing(), player, gameTime));
                } else {
                    owned.add(ownedJson(value.owned()));
                }
            }
        }
        root.add("products", products);
        root.add("trades", trades);
        root.add("listings", listings);
        root.add("ownedPokemon", owned);
        root.addProperty("view", view.view());
        root.addProperty("pageOffset", page.offset());
        root.addProperty("pageTotal", page.total());
        root.addProperty("pageLimit", page.limit());

        JsonArray moneyClaims = new JsonArray();
        // allowedView only lets "claims" through for AUCTION, and no branch above handles it. This
        // block therefore overwrites the empty page fields written just before with the claim
        // page's values.
        if (document.role() == PokeMartRole.AUCTION && "claims".equals(view.view())) {
            PokeMartState.Page<PokeMartState.MoneyClaim> claimPage =
                    state.moneyClaimPage(player.getUUID(), view.query(), view.offset(), view.limit());
            page = new Page<>(claimPage.values(), claimPage.offset(),
                    claimPage.total(), claimPage.limit());
            root.addProperty("pageOffset", page.offset());
            root.addProperty("pageTotal", page.total());
            root.addProperty("pageLimit", page.limit());
            for (PokeMartState.MoneyClaim claim : claimPage.values()) {
                JsonObject out = new JsonObject();
                out.addProperty("provider", claim.provider());
                out.addProperty("currencyId", claim.currencyId());
                out.addProperty("amount", claim.amount().toString());
                moneyClaims.add(out);
            }
        }
        root.add("moneyClaims", moneyClaims);
        // Pending Pokémon claims are only counted for auction NPCs; other roles always report 0.
        root.addProperty("pokemonClaimCount", document.role() == PokeMartRole.AUCTION
                ? state.pokemonClaimCount(player.getUUID()) : 0);
        return root.toString();
    }

    /**
     * A null request is treated like a disallowed one and yields the role default. The switch
     * covers every role, so any view outside a role's list is replaced.
     */
    private static PokeMartViewQuery allowedView(PokeMartRole role, PokeMartViewQuery requested) {
        PokeMartViewQuery value = requested == null ? PokeMartViewQuery.defaultFor(role) : requested;
        boolean allowed = switch (role) {
            case SALES -> "mart".equals(value.view());
            case TRADE -> "trade".equals(value.view()) || "trade_owned".equals(value.view());
            case AUCTION -> "auction".equals(value.view()) || "sell".equals(value.view())
                    || "claims".equals(value.view());
        };
        return allowed ? value : PokeMartViewQuery.defaultFor(role);
    }

    /**
     * Party members are added first, so a Pokémon that appears in both places is reported as
     * "party". The PC is then scanned until the cap is hit. The returned list is unmodifiable.
     */
    private static List<OwnedEntry> ownedEntries(ServerPlayer player) {
        List<OwnedEntry> owned = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
            addOwned(owned, seen, player, pokemon, "party");
        }
        for (Pokemon pokemon : PlayerExtensionsKt.pc(player)) {
            if (owned.size() >= MAX_OWNED_POKEMON) {
                break;
            }
            addOwned(owned, seen, player, pokemon, "pc");
        }
        return List.copyOf(owned);
    }

    private static JsonObject listingJson(PokeMartState.AuctionListing listing, ServerPlayer player,
                                          long gameTime) {
        JsonObject out = new JsonObject();
        out.addProperty("listingId", listing.id().toString());
        out.addProperty("seller", listing.sellerName());
        // highestBidder can be absent, so the comparison is made from the player's UUID side.
        out.addProperty("sellerOwn", listing.seller().equals(player.getUUID()));
        out.addProperty("highestBidderOwn", player.getUUID().equals(listing.highestBidder()));
        out.addProperty("startingBid", listing.startingBid().toString());
        out.addProperty("currentBid", listing.currentBid().toString());
        out.addProperty("minimumBid", listing.minimumBid().toString());
        out.addProperty("buyout", listing.buyout().toString());
        // Clamped at zero, so a listing with endTick 1000 seen at tick 1200 reports 0 rather than
        // -200.
        out.addProperty("remainingTicks", Math.max(0L, listing.endTick() - gameTime));
        out.addProperty("revision", listing.revision());
        // Stored Pokémon JSON that fails to parse, or is not an object, is replaced by a default
        // slot so one bad listing cannot break the whole snapshot.
        try {
            out.add("pokemon", JsonParser.parseString(listing.pokemonJson()).getAsJsonObject());
        } catch (RuntimeException ignored) {
            out.add("pokemon", PokeMartJsonCodec.pokemonToJson(CobbleTrainerData.PokemonSlot.defaults()));
        }
        return out;
    }

    /**
     * The owned list is gathered once here, but the returned Iterable builds a new stream on every
     * iterator() call. The active listings are therefore filtered to this seller each time the
     * pager walks it.
     */
    private static Iterable<SellEntry> sellEntries(ServerPlayer player, PokeMartState state,
                                                   String houseId, long gameTime) {
        List<OwnedEntry> owned = ownedEntries(player);
        Iterable<PokeMartState.AuctionListing> active = state.activeListings(houseId, gameTime);
        return () -> Stream.concat(owned.stream().map(SellEntry::owned),
                        StreamSupport.stream(active.spliterator(), false)
                                .filter(listing -> listing.seller().equals(player.getUUID()))
                                .map(SellEntry::listing))
                .iterator();
    }

    /**
     * The cast selects the Iterable overload; without it the call would resolve back to this
     * method and recurse.
     */
    private static <T> Page<T> page(List<T> source, PokeMartViewQuery view,
                                    Function<T, String> searchable) {
        return page((Iterable<T>) source, view, searchable);
    }

    private static <T> Page<T> page(Iterable<T> source, PokeMartViewQuery view,
                                    Function<T, String> searchable) {
        return page(source, view, searchable, ignored -> true);
    }

    /**
     * A blank query accepts everything that passes extraFilter. Offset, total and limit are taken
     * from BoundedPage's result rather than echoed from the request.
     */
    private static <T> Page<T> page(Iterable<T> source, PokeMartViewQuery view,
                                    Function<T, String> searchable,
                                    Predicate<T> extraFilter) {
        String needle = view.query().toLowerCase(Locale.ROOT);
        BoundedPage.Result<T> result = BoundedPage.collect(source, view.offset(),
                view.limit(), 20, value -> extraFilter.test(value)
                        && (needle.isBlank() || searchable.apply(value)
                        .toLowerCase(Locale.ROOT).contains(needle)));
        return new Page<>(result.values(), result.offset(), result.total(), result.limit());
    }

    /**
     * Page info for any view; empty() gives zero offset and total with the caller's limit.
     */
    private record Page<T>(List<T> values, int offset, int total, int limit) {
        private static Page<?> empty(int limit) {
            return new Page<>(List.of(), 0, 0, limit);
        }
    }

    private static void addOwned(List<OwnedEntry> out, Set<UUID> seen, ServerPlayer player, Pokemon pokemon,
                                 String location) {
        // Nulls, entries past the cap and UUIDs already seen are skipped; seen.add returns false
        // for a repeat, so each Pokémon is listed once.
        if (pokemon == null || out.size() >= MAX_OWNED_POKEMON || !seen.add(pokemon.getUuid())) {
            return;
        }
        CobbleTrainerData.PokemonSlot summary = PokeMartPokemonService.summary(pokemon);
        // Records the Pokémon's own tradeable flag separately from whether this player may list it
        // at auction or trade it to the NPC.
        out.add(new OwnedEntry(pokemon.getUuid(), location, pokemon.getTradeable(),
                PokeMartPokemonService.canList(player, pokemon),
                PokeMartPokemonService.canTrade(player, pokemon), summary));
    }

    private static JsonObject ownedJson(OwnedEntry entry) {
        JsonObject value = new JsonObject();
        value.addProperty("pokemonUuid", entry.pokemonUuid().toString());
        value.addProperty("location", entry.location());
        value.addProperty("tradeable", entry.tradeable());
        value.addProperty("listedAllowed", entry.listedAllowed());
        value.addProperty("tradeAllowed", entry.tradeAllowed());
        value.add("pokemon", PokeMartJsonCodec.pokemonToJson(entry.summary()));
        return value;
    }

    /**
     * Uses the same test as the trade_owned filter, trade-allowed and matching the request, so the
     * count matches what that view can page.
     */
    private static int eligibleTradeCount(PokeMartDocument.TradeOffer offer, List<OwnedEntry> owned) {
        if (offer == null || owned == null) {
            return 0;
        }
        int count = 0;
        for (OwnedEntry entry : owned) {
            if (entry.tradeAllowed() && offer.request().matches(entry.summary())) {
                count++;
            }
        }
        return count;
    }

    /**
     * One owned Pokémon with its location ("party" or "pc"), permission flags and the summary slot
     * used for matching and JSON output.
     */
    private record OwnedEntry(UUID pokemonUuid, String location, boolean tradeable, boolean listedAllowed,
                              boolean tradeAllowed, CobbleTrainerData.PokemonSlot summary) {
        /**
         * Includes the whole summary JSON, so a query can match any field written there, not only
         * species.
         */
        private String searchable() {
            return (pokemonUuid + " " + location + " " + PokeMartJsonCodec.pokemonToJson(summary))
                    .toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Exactly one component is non-null, as set by the two factories; encode checks listing to
     * decide which array receives it.
     */
    private record SellEntry(OwnedEntry owned, PokeMartState.AuctionListing listing) {
        private static SellEntry owned(OwnedEntry owned) {
            return new SellEntry(owned, null);
        }

        private static SellEntry listing(PokeMartState.AuctionListing listing) {
            return new SellEntry(null, listing);
        }

        /**
         * Listings are searched by seller name and the stored Pokémon JSON; the pager lowercases
         * both sides before comparing.
         */
        private String searchable() {
            return owned != null ? owned.searchable()
                    : listing.sellerName() + " " + listing.pokemonJson();
        }
    }
}
