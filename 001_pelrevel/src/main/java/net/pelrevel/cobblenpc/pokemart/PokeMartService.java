/*
 * Handles every Poké Mart request a player sends to an NPC: a fixed sale, a Pokémon swap, or an
 * auction house, depending on the document's role. handle() filters repeated request ids, checks
 * the player's open session with the NPC and the access policy, then sends the action to a private
 * method. Each action checks its inputs first, then moves stock, money and Pokémon in a set order,
 * undoing earlier steps when a later one fails. Persistent data lives in PokeMartState. Per-player
 * request history and refresh throttling live in static maps, guarded by synchronized methods.
 * register() must run once so that expired auctions are settled on server ticks and the state is
 * flushed on shutdown.
 */
package net.pelrevel.cobblenpc.pokemart;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Only static members; the private constructor blocks instances.
 */
public final class PokeMartService {

    /**
     * Limit on remembered request ids per player; past it, the oldest id is dropped.
     */
    private static final int MAX_RECENT_REQUESTS = 128;
    /**
     * Recent request ids per player; LinkedHashSet keeps insertion order, so its first element is
     * always the oldest id.
     */
    private static final Map<UUID, LinkedHashSet<UUID>> RECENT_REQUESTS = new HashMap<>();
    /**
     * Game tick from which each player's next refresh is accepted; a player with no entry may
     * refresh at once.
     */
    private static final Map<UUID, Long> NEXT_REFRESH_TICK = new HashMap<>();
    /**
     * Ticks counted since the last settlement pass; only tick() reads or writes it.
     */
    private static int settlementTicks;

    private PokeMartService() {
    }

    /**
     * On stop, state is flushed before the caches are cleared, so entries from one server run do
     * not carry into the next one in the same JVM.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(PokeMartService::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            PokeMartState.flush(server);
            PokeMartViewTracker.clear();
            RECENT_REQUESTS.clear();
            NEXT_REFRESH_TICK.clear();
        });
    }

    /**
     * Checks run in this order: null player, duplicate id, close, session, access. The result is
     * always a Result; an unknown or null action gives invalid_action and never an exception.
     */
    public static Result handle(ServerPlayer player,
                                int entityId,
                                UUID requestId,
                                String action,
                                JsonObject data) {
        if (player == null) {
            return Result.fail("message.cobble_npc.pokemart.invalid_session");
        }
        // refresh and close skip the duplicate check, so they may reuse or omit an id. Every other
        // action, including unknown ones, records its id, and a null id rejects it.
        if (!"refresh".equals(action)
                && !"close".equals(action)
                && duplicate(player.getUUID(), requestId)) {
            return Result.fail("message.cobble_npc.pokemart.duplicate_request");
        }
        // close runs before the session lookup, so a player can close the view even when the NPC
        // is no longer authorized.
        if ("close".equals(action)) {
            PokeMartViewTracker.close(player);
            return Result.ok("");
        }

        // A null result means the player has no valid view of the entity with this id. That is
        // reported as an invalid session, not a missing NPC.
        LivingEntity npc = PokeMartViewTracker.authorizedNpc(player, entityId);
        if (npc == null) {
            return Result.fail("message.cobble_npc.pokemart.invalid_session");
        }
        PokeMartDocument document = CobbleApplyBindingStore.resolvePokeMart(npc).document();
        if (!PokeMartAccessPolicy.allows(player, npc, document)) {
            return Result.fail("message.cobble_npc.pokemart.conditions_not_met");
        }
        // A null payload becomes an empty object, so each reader below falls back to its default
        // value.
        JsonObject safeData = data == null ? new JsonObject() : data;
        return switch (action == null ? "" : action) {
            // refresh is throttled only after the session and access checks pass.
            case "refresh" -> refresh(player);
            case "buy" -> buy(player, npc, document, PokeMartJsonCodec.string(safeData, "productId", ""));
            case "trade" -> trade(player, npc, document, safeData);
            case "list" -> list(player, document, safeData);
            case "bid" -> bid(player, document, safeData, false);
            case "buyout" -> bid(player, document, safeData, true);
            case "cancel" -> cancel(player, document, safeData);
            case "claim" -> claim(player, document);
            default -> Result.fail("message.cobble_npc.pokemart.invalid_action");
        };
    }

    /**
     * Steps run in this order: check funds, reserve stock, create Pokémon, take payment, deliver.
     * Each failure undoes only the earlier steps, so stock is never lost to a failed sale.
     */
    private static Result buy(ServerPlayer player,
                              LivingEntity npc,
                              PokeMartDocument document,
                              String productId) {
        if (document.role() != PokeMartRole.SALES) {
            return Result.fail("message.cobble_npc.pokemart.mart_disabled");
        }
        PokeMartDocument.Product product = document.product(productId);
        if (product == null) {
            return Result.fail("message.cobble_npc.pokemart.product_missing");
        }
        PokeMartDocument.Currency currency = document.currency();
        if (!PokeMartCurrencyService.available(currency)) {
            return Result.fail("message.cobble_npc.pokemart.currency_unavailable");
        }
        // This is only a pre-check that avoids reserving stock for a buyer who cannot pay. The
        // real payment at take() can still fail and is handled there.
        if (!PokeMartCurrencyService.canTake(player, currency, product.price())) {
            return Result.fail("message.cobble_npc.pokemart.insufficient_funds");
        }
        MinecraftServer server = player.getServer();
        PokeMartState state = PokeMartState.get(server);
        long gameTime = player.level().getGameTime();
        // Stock is reserved per NPC UUID and product, so two NPCs that share a document still keep
        // separate stock.
        if (!state.reserveStock(npc.getUUID(), product, gameTime)) {
            return Result.fail("message.cobble_npc.pokemart.out_of_stock");
        }
        Pokemon pokemon = PokeMartPokemonService.create(product.pokemon(), player);
        if (pokemon == null) {
            state.restoreStock(npc.getUUID(), product, gameTime);
            return Result.fail("message.cobble_npc.pokemart.invalid_pokemon");
        }
        if (!PokeMartCurrencyService.take(player, currency, product.price())) {
            state.restoreStock(npc.getUUID(), product, gameTime);
            return Result.fail("message.cobble_npc.pokemart.payment_failed");
        }
        // When delivery fails, the price is credited back and the stock is restored. The message
        // says whether the refund worked.
        if (!PokeMartPokemonService.give(player, pokemon)) {
            boolean refunded = PokeMartCurrencyService.credit(player, currency, product.price());
            state.restoreStock(npc.getUUID(), product, gameTime);
            return Result.fail(refunded
                    ? "message.cobble_npc.pokemart.delivery_failed"
                    : "message.cobble_npc.pokemart.recovery_failed");
        }
        return Result.ok("message.cobble_npc.pokemart.purchase_success");
    }

    /**
     * The offered Pokémon must pass canTrade and match the offer's request summary before anything
     * is reserved or removed.
     */
    private static Result trade(ServerPlayer player,
                                LivingEntity npc,
                                PokeMartDocument document,
                                JsonObject data) {
        if (document.role() != PokeMartRole.TRADE) {
            return Result.fail("message.cobble_npc.pokemart.trade_disabled");
        }
        PokeMartDocument.TradeOffer offer = document.trade(PokeMartJsonCodec.string(data, "tradeId", ""));
        if (offer == null) {
            return Result.fail("message.cobble_npc.pokemart.trade_missing");
        }
        // A malformed id becomes null. findOwned and canTrade then decide the outcome, giving
        // pokemon_unavailable.
        UUID pokemonUuid = uuid(PokeMartJsonCodec.string(data, "pokemonUuid", ""));
        PokeMartPokemonService.OwnedPokemon owned = PokeMartPokemonService.findOwned(player, pokemonUuid);
        Pokemon requested = owned == null ? null : owned.pokemon();
        if (!PokeMartPokemonService.canTrade(player, requested)) {
            return Result.fail("message.cobble_npc.pokemart.pokemon_unavailable");
        }
        CobbleTrainerData.PokemonSlot requestedSummary = PokeMartPokemonService.summary(requested);
        if (!offer.request().matches(requestedSummary)) {
            return Result.fail("message.cobble_npc.pokemart.trade_mismatch");
        }
        // The replacement is built before stock is reserved, so a failed creation needs no
        // rollback.
        Pokemon replacement = PokeMartPokemonService.create(offer.pokemon(), player);
        if (replacement == null) {
            return Result.fail("message.cobble_npc.pokemart.invalid_pokemon");
        }
        MinecraftServer server = player.getServer();
        PokeMartState state = PokeMartState.get(server);
        long gameTime = player.level().getGameTime();
        UUID npcUuid = npc.getUUID();
        if (!state.reserveTradeStock(npcUuid, offer, gameTime)) {
            return Result.fail("message.cobble_npc.pokemart.out_of_stock");
        }
        // The player's Pokémon is saved to NBT before removal, so it can still be queued as a
        // claim if putting it back fails. An empty tag counts as a failed save.
        CompoundTag originalNbt = PokeMartPokemonService.save(server, requested);
        if (originalNbt.isEmpty() || !PokeMartPokemonService.remove(owned)) {
            state.restoreTradeStock(npcUuid, offer, gameTime);
            return Result.fail("message.cobble_npc.pokemart.trade_remove_failed");
        }
        if (!PokeMartPokemonService.give(player, replacement)) {
            // Recovery short-circuits: first the original slot is restored, then the NBT is queued
            // as a pending claim, then the Pokémon goes to party or PC. The trade stock is
            // restored whatever the outcome.
            boolean recovered = PokeMartPokemonService.restore(owned)
                    || state.addPokemonClaim(player.getUUID(), originalNbt)
                    || PokeMartPokemonService.giveToPartyOrPc(player, requested);
            state.restoreTradeStock(npcUuid, offer, gameTime);
            return Result.fail(recovered
                    ? "message.cobble_npc.pokemart.trade_delivery_failed"
                    : "message.cobble_npc.pokemart.recovery_failed");
        }
        return Result.ok("message.cobble_npc.pokemart.trade_success");
    }

    /**
     * Creating a listing takes the fee, moves the Pokémon into escrow as NBT, and stores an
     * AuctionListing; each later failure refunds the fee.
     */
    private static Result list(ServerPlayer player,
                               PokeMartDocument document,
                               JsonObject data) {
        if (document.role() != PokeMartRole.AUCTION) {
            return Result.fail("message.cobble_npc.pokemart.sell_disabled");
        }
        UUID pokemonUuid = uuid(PokeMartJsonCodec.string(data, "pokemonUuid", ""));
        if (pokemonUuid == null) {
            return Result.fail("message.cobble_npc.pokemart.pokemon_missing");
        }
        // Starting bid must be positive. A buyout of zero means no buyout; any other buyout must
        // be at least the starting bid. Example: start 100 with buyout 50 is rejected, while start
        // 100 with buyout 0 is accepted.
        BigInteger startingBid = PokeMartDocument.amount(PokeMartJsonCodec.string(data, "startingBid", "0"));
        BigInteger buyout = PokeMartDocument.amount(PokeMartJsonCodec.string(data, "buyout", "0"));
        if (startingBid.signum() <= 0
                || (buyout.signum() > 0 && buyout.compareTo(startingBid) < 0)) {
            return Result.fail("message.cobble_npc.pokemart.invalid_price");
        }
        PokeMartDocument.AuctionPolicy policy = document.auction();
        MinecraftServer server = player.getServer();
        PokeMartState state = PokeMartState.get(server);
        long gameTime = player.level().getGameTime();
        // Two limits apply: canAddListing for the seller as a whole, and a per-player count within
        // this house at the current game time.
        if (!state.canAddListing(player.getUUID())
                || state.listingCount(player.getUUID(), policy.houseId(), gameTime) >= policy.maxListingsPerPlayer()) {
            return Result.fail("message.cobble_npc.pokemart.listing_limit");
        }
        PokeMartPokemonService.OwnedPokemon owned = PokeMartPokemonService.findOwned(player, pokemonUuid);
        Pokemon pokemon = owned == null ? null : owned.pokemon();
        if (!PokeMartPokemonService.canList(player, pokemon)) {
            return Result.fail("message.cobble_npc.pokemart.pokemon_unavailable");
        }
        // Shiny and legendary filters come from the house policy and run before any fee is taken.
        if (!policy.allowShiny() && pokemon.getShiny()) {
            return Result.fail("message.cobble_npc.pokemart.shiny_blocked");
        }
        if (!policy.allowLegendary() && pokemon.isLegendary()) {
            return Result.fail("message.cobble_npc.pokemart.legendary_blocked");
        }
        PokeMartDocument.Currency currency = document.currency();
        // The fee is taken before escrow. On the escrow failure below it is credited back, and the
        // result of that credit is not checked.
        if (!PokeMartCurrencyService.take(player, currency, policy.listingFee())) {
            return Result.fail("message.cobble_npc.pokemart.listing_fee_failed");
        }
        CompoundTag pokemonNbt = PokeMartPokemonService.save(server, pokemon);
        if (pokemonNbt.isEmpty() || !PokeMartPokemonService.remove(owned)) {
            PokeMartCurrencyService.credit(player, currency, policy.listingFee());
            return Result.fail("message.cobble_npc.pokemart.escrow_failed");
        }
        CobbleTrainerData.PokemonSlot summary = PokeMartPokemonService.summary(pokemon);
        String pokemonJson = PokeMartJsonCodec.pokemonToJson(summary).toString();
        int requestedDuration = PokeMartJsonCodec.integer(data, "durationMinutes", policy.durationMinutes());
        // The requested duration is capped at the policy's maximum and raised to at least 5
        // minutes. With a policy of 60, a request of 600 gives 60 and a request of 1 gives 5; a
        // policy below 5 still gives 5. The end tick adds minutes times 1,200, so 30 minutes ends
        // 36,000 ticks later. The buyout is stored as zero when the policy forbids buyouts.
        int durationMinutes = Math.max(5, Math.min(policy.durationMinutes(), requestedDuration));
        // 1200 ticks per minute
        PokeMartState.AuctionListing listing = new PokeMartState.AuctionListing(
                UUID.randomUUID(),
                policy.houseId(),
                player.getUUID(),
                player.getName().getString(),
                currency.provider(),
                currency.id(),
                currency.itemNbt(),
                pokemonNbt,
                pokemonJson,
                startingBid,
                policy.allowBuyout() ? buyout : BigInteger.ZERO,
                BigInteger.ZERO,
                null,
                gameTime + durationMinutes * 1_200L,
                policy.minimumBidIncrement(),
                policy.saleTaxPercent(),
                0);
        if (!state.addListing(listing)) {
            boolean recovered = PokeMartPokemonService.restore(owned)
                    || state.addPokemonClaim(player.getUUID(), pokemonNbt)
                    || PokeMartPokemonService.giveToPartyOrPc(player, pokemon);
            PokeMartCurrencyService.credit(player, currency, policy.listingFee());
            return Result.fail(recovered
                    ? "message.cobble_npc.pokemart.listing_limit"
                    : "message.cobble_npc.pokemart.recovery_failed");
        }
        // A broadcast result, so every open auction view can update to show the new listing.
        return Result.broadcast("message.cobble_npc.pokemart.listing_created");
    }

    /**
     * A bid or buyout only applies against the listing's current revision. All capacity checks run
     * before money moves, and the outbid player is refunded through a money claim, not a direct
     * credit.
     */
    private static Result bid(ServerPlayer player,
                              PokeMartDocument document,
                              JsonObject data,
                              boolean buyout) {
        if (document.role() != PokeMartRole.AUCTION) {
            return Result.fail("message.cobble_npc.pokemart.auction_disabled");
        }
        UUID listingId = uuid(PokeMartJsonCodec.string(data, "listingId", ""));
        PokeMartState state = PokeMartState.get(player.getServer());
        PokeMartState.AuctionListing listing = state.listing(listingId);
        // A listing whose end tick has passed counts as missing even before tick() settles it, and
        // so does a listing from another house.
        if (listing == null
                || listing.endTick() <= player.level().getGameTime()
                || !listing.houseId().equals(document.auction().houseId())) {
            return Result.fail("message.cobble_npc.pokemart.listing_missing");
        }
        if (listing.seller().equals(player.getUUID())) {
            return Result.fail("message.cobble_npc.pokemart.self_bid");
        }
        // Optimistic check: the client must send back the listing's revision. A missing value
        // becomes -1 and fails unless the revision is -1.
        int expectedRevision = PokeMartJsonCodec.integer(data, "revision", -1);
        if (expectedRevision != listing.revision()) {
            return Result.fail("message.cobble_npc.pokemart.listing_changed");
        }
        if (buyout && !listing.hasBuyout()) {
            return Result.fail("message.cobble_npc.pokemart.buyout_unavailable");
        }
        BigInteger requested = buyout
                ? listing.buyout()
                : PokeMartDocument.amount(PokeMartJsonCodec.string(data, "amount", "0"));
        // A sale settles on an explicit buyout, or when a normal bid reaches the buyout price. The
        // amount is then capped at that price. Example: buyout 500 and bid 700 settle at 500.
        boolean settleNow = buyout || (listing.hasBuyout() && requested.compareTo(listing.buyout()) >= 0);
        BigInteger amount = settleNow ? listing.buyout() : requested;
        if (!settleNow && amount.compareTo(listing.minimumBid()) < 0) {
            return Result.fail("message.cobble_npc.pokemart.bid_too_low");
        }
        PokeMartDocument.Currency currency = listing.currency();
        boolean sameBidder = player.getUUID().equals(listing.highestBidder());
        // The current leader pays only the increase: leading at 200 and bidding 300 debits 100.
        // Anyone else pays the full amount, and the previous leader's bid is returned as a claim.
        BigInteger debit = sameBidder ? amount.subtract(listing.currentBid()) : amount;
        boolean refundPrevious = !sameBidder
                && listing.highestBidder() != null
                && listing.currentBid().signum() > 0;
        // The sale capacity is checked before any money moves, so a refusal here leaves funds and
        // listing untouched.
        if (settleNow && !state.canFinishSale(listing, player.getUUID(), amount)) {
            return Result.fail("message.cobble_npc.pokemart.recovery_failed");
        }
        if (refundPrevious) {
            // A settlement needs room for two claims, the refund and the seller's payment; a plain
            // bid needs room only for the refund.
            boolean capacity = settleNow
                    ? state.canAddMoneyClaims(listing.highestBidder(),
                            currency,
                            listing.seller(),
                            currency)
                    : state.canAddMoneyClaim(listing.highestBidder(), currency);
            if (!capacity) {
                return Result.fail("message.cobble_npc.pokemart.recovery_failed");
            }
        }
        // A zero or negative debit, such as the leader bidding their own current amount, is
        // reported as insufficient funds.
        if (debit.signum() <= 0 || !PokeMartCurrencyService.take(player, currency, debit)) {
            return Result.fail("message.cobble_npc.pokemart.insufficient_funds");
        }
        // If the refund claim cannot be recorded, the new bidder's debit is credited back and the
        // listing stays unchanged.
        if (refundPrevious && !state.addMoneyClaim(listing.highestBidder(), currency, listing.currentBid())) {
            PokeMartCurrencyService.credit(player, currency, debit);
            return Result.fail("message.cobble_npc.pokemart.recovery_failed");
        }
        // The listing is stored with the new leader and amount before settlement is tried.
        PokeMartState.AuctionListing updated = listing.withBid(player.getUUID(), amount);
        state.replaceListing(updated);
        if (settleNow && !state.finishSale(updated, player.getUUID(), amount)) {
            return Result.fail("message.cobble_npc.pokemart.recovery_failed");
        }
        return Result.broadcast(settleNow
                ? "message.cobble_npc.pokemart.buyout_success"
                : "message.cobble_npc.pokemart.bid_success");
    }

    /**
     * Only the seller may cancel, and only while there is no bid. No expiry check is made here.
     * The Pokémon is delivered before the listing is removed, so a failed delivery leaves the
     * listing in place.
     */
    private static Result cancel(ServerPlayer player,
                                 PokeMartDocument document,
                                 JsonObject data) {
        if (document.role() != PokeMartRole.AUCTION) {
            return Result.fail("message.cobble_npc.pokemart.auction_disabled");
        }
        UUID listingId = uuid(PokeMartJsonCodec.string(data, "listingId", ""));
        PokeMartState state = PokeMartState.get(player.getServer());
        PokeMartState.AuctionListing listing = state.listing(listingId);
        if (listing == null || !listing.houseId().equals(document.auction().houseId())) {
            return Result.fail("message.cobble_npc.pokemart.listing_missing");
        }
        if (!listing.seller().equals(player.getUUID())) {
            return Result.fail("message.cobble_npc.pokemart.not_seller");
        }
        if (listing.highestBidder() != null) {
            return Result.fail("message.cobble_npc.pokemart.cannot_cancel_bid");
        }
        Pokemon pokemon = PokeMartPokemonService.load(player.getServer(), listing.pokemonNbt());
        if (pokemon == null || !PokeMartPokemonService.giveToPartyOrPc(player, pokemon)) {
            return Result.fail("message.cobble_npc.pokemart.listing_cancel_delivery_failed");
        }
        state.removeListing(listing.id());
        return Result.broadcast("message.cobble_npc.pokemart.listing_cancelled");
    }

    /**
     * Pays out pending money claims, then pending Pokémon claims. Anything that cannot be
     * delivered stays queued for a later claim.
     */
    private static Result claim(ServerPlayer player, PokeMartDocument document) {
        if (document.role() != PokeMartRole.AUCTION) {
            return Result.fail("message.cobble_npc.pokemart.auction_disabled");
        }
        PokeMartState state = PokeMartState.get(player.getServer());
        int moneyCount = 0;
        // Loops over a copy, because removeMoneyClaim changes the stored list. A claim whose
        // credit fails stays stored.
        for (PokeMartState.MoneyClaim claim : new ArrayList<>(state.moneyClaims(player.getUUID()))) {
            if (PokeMartCurrencyService.credit(player, claim.currency(), claim.amount())) {
                state.removeMoneyClaim(player.getUUID(), claim);
                moneyCount++;
            }
        }
        // Pokémon claims are rebuilt as the list of undelivered ones and written back in one
        // replacePokemonClaims call.
        List<CompoundTag> remaining = new ArrayList<>();
        int pokemonCount = 0;
        for (CompoundTag saved : state.pokemonClaims(player.getUUID())) {
            Pokemon pokemon = PokeMartPokemonService.load(player.getServer(), saved);
            if (pokemon != null && PokeMartPokemonService.give(player, pokemon)) {
                pokemonCount++;
            } else {
                remaining.add(saved);
            }
        }
        state.replacePokemonClaims(player.getUUID(), remaining);
        // Fails when nothing was delivered, either because no claims existed or because every
        // delivery failed.
        if (moneyCount == 0 && pokemonCount == 0) {
            return Result.fail("message.cobble_npc.pokemart.no_claims");
        }
        return Result.ok("message.cobble_npc.pokemart.claim_success");
    }

    // Settles expired auctions once per second (every 20 ticks).
    private static void tick(MinecraftServer server) {
        // Pre-increment: the 20th call passes, then the counter resets.
        if (++settlementTicks < 20) {
            return;
        }
        settlementTicks = 0;
        // Listing end ticks are compared with overworld game time here, while the request paths
        // read the player's own level time.
        long gameTime = server.overworld().getGameTime();
        PokeMartState state = PokeMartState.get(server);
        int settled = state.settleExpired(gameTime);
        // Viewers are notified only when at least one listing was settled.
        if (settled > 0) {
            PokeMartViewTracker.broadcast(server, "message.cobble_npc.pokemart.auction_updated");
        }
    }

    // Treats a missing or already seen request id as a duplicate; keeps a bounded history per player.
    private static synchronized boolean duplicate(UUID player, UUID request) {
        if (request == null) {
            return true;
        }
        LinkedHashSet<UUID> requests = RECENT_REQUESTS.computeIfAbsent(player, ignored -> new LinkedHashSet<>());
        // add returns false when the id is already stored, which marks a repeat.
        if (!requests.add(request)) {
            return true;
        }
        // Trims from the oldest end: adding a 129th id drops the first one stored.
        while (requests.size() > MAX_RECENT_REQUESTS) {
            requests.remove(requests.getFirst());
        }
        return false;
    }

    // Throttles refreshes to one every 5 ticks per player.
    private static synchronized Result refresh(ServerPlayer player) {
        long now = player.level().getGameTime();
        // Long.MIN_VALUE as the default means a player's first refresh is always accepted.
        long allowedAt = NEXT_REFRESH_TICK.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        if (now < allowedAt) {
            // Silent: counted as success, but no response is sent.
            return Result.silent();
        }
        // A refresh at tick 100 sets the next allowed tick to 105; tick 103 is then silent and
        // tick 105 is accepted.
        NEXT_REFRESH_TICK.put(player.getUUID(), now + 5L);
        return Result.ok("");
    }

    /**
     * Drops one player's request history and refresh throttle; a null id is ignored. It is
     * synchronized with the other users of both maps.
     */
    public static synchronized void forget(UUID playerId) {
        if (playerId == null) {
            return;
        }
        RECENT_REQUESTS.remove(playerId);
        NEXT_REFRESH_TICK.remove(playerId);
    }

    /**
     * Malformed or empty input gives null, because UUID.fromString throws an unchecked exception
     * that is caught here.
     */
    private static UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * messageKey is a translation key, empty when there is no message. respond is false only for
     * silent(), and broadcast is true only for broadcast(), which the auction changes use.
     */
    public record Result(boolean success, boolean broadcast, boolean respond, String messageKey) {
        static Result ok(String message) {
            return new Result(true, false, true, message);
        }

        static Result broadcast(String message) {
            return new Result(true, true, true, message);
        }

        static Result fail(String message) {
            return new Result(false, false, true, message);
        }

        static Result silent() {
            return new Result(true, false, false, "");
        }
    }
}
