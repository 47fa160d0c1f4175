/*
 * Keeps one saved-data object on the overworld that holds shop stock counts, auction listings, and
 * pending money and Pokémon payouts for players. Stock records are created when a product or trade
 * is first read, keyed by NPC and id, and refilled from the game time whenever they are read.
 * Listings live in an id map plus derived structures (a per-house index sorted by end tick,
 * per-seller counts and a settlement schedule), which indexListing and unindexListing keep in
 * step. settleExpired takes due keys from the schedule and either returns the Pokémon to the
 * seller or splits a winning bid into claims for buyer and seller, retrying blocked ones later.
 */
package net.pelrevel.cobblenpc.pokemart;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.util.BoundedPage;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent stock and auction state for all PokéMarts.  */
public final class PokeMartState extends SavedData {
    /**
     * Hard caps enforced both on live mutation and on load; MAX_SETTLEMENT_BATCH also caps page
     * sizes and the attempts made per settlement call.
     */
    public static final int MAX_STOCKS = 16_384, MAX_LISTINGS = 1024, MAX_LISTINGS_PER_PLAYER = 128,
            MAX_MONEY_CLAIMS = 2048, MAX_MONEY_CLAIMS_PER_PLAYER = 128, MAX_POKEMON_CLAIMS = 1024,
            MAX_POKEMON_CLAIMS_PER_PLAYER = 128, MAX_SETTLEMENT_BATCH = 20;
    /**
     * A listing whose settlement could not complete, because a claim cap was full, is pushed this
     * many ticks into the future so it stops blocking the front of the schedule.
     */
    private static final long BLOCKED_SETTLEMENT_RETRY_TICKS = 1_200L;
    private static final String ID = "cobble_npc_pokemart";
    /**
     * Fresh worlds get the no-argument constructor, while saved data goes through fromNbt, which
     * re-applies every cap.
     */
    private static final Factory<PokeMartState> TYPE = new Factory<>(PokeMartState::new, PokeMartState::fromNbt, null);

    /**
     * Keys come from stockKey or tradeStockKey, so product and trade stock share one table and one
     * MAX_STOCKS budget.
     */
    private final Map<String, StockRecord> stocks = new HashMap<>();
    /**
     * Insertion order is kept so save writes listings in the order they were added or loaded.
     */
    private final Map<UUID, AuctionListing> listings = new LinkedHashMap<>();
    /**
     * One claim per player per currency key; repeated payouts in the same currency are summed into
     * that single claim rather than added as new entries.
     */
    private final Map<UUID, Map<String, MoneyClaim>> moneyClaims = new HashMap<>();
    private final Map<UUID, List<CompoundTag>> pokemonClaims = new HashMap<>();
    /**
     * Derived index from house id to listing keys ordered by end tick then id; it is not saved and
     * must be updated on every listing add, replace or remove.
     */
    private final Map<String, NavigableSet<ListingKey>> listingsByHouse = new TreeMap<>();
    /**
     * Keys sorted by due tick, so the first element is always the next listing to settle.
     */
    private final NavigableSet<ListingKey> settlementSchedule = new TreeSet<>();
    /**
     * Remembers each listing's current schedule key, which can differ from its end tick after a
     * retry, so the exact key can be removed from the sorted set.
     */
    private final Map<UUID, ListingKey> scheduledListings = new HashMap<>();
    /**
     * Counts every listing per seller across all houses, including expired but unsettled ones;
     * entries are removed when they drop to zero.
     */
    private final Map<UUID, Integer> listingCountsByPlayer = new HashMap<>();
    /**
     * Running totals across all players, adjusted on each add and remove so the global caps can be
     * checked without summing every map.
     */
    private int moneyClaimEntries, pokemonClaimEntries;

    /**
     * Throws instead of returning null when no overworld exists; otherwise every caller shares the
     * same instance held by the data storage.
     */
    public static PokeMartState get(MinecraftServer server) {
        if (server == null || server.overworld() == null) throw new IllegalStateException("Server world is unavailable");
        return server.overworld().getDataStorage().computeIfAbsent(TYPE, ID);
    }

    /**
     * Forces an immediate write of all dirty saved data, and does nothing if the server or
     * overworld is unavailable.
     */
    public static void flush(MinecraftServer server) {
        if (server != null && server.overworld() != null) server.overworld().getDataStorage().save();
    }

    /**
     * Returns 0 for a null product, -1 for unlimited stock, otherwise the refreshed count.
     */
    public int stock(UUID npcUuid, PokeMartDocument.Product product, long gameTime) {
        return product == null ? 0 : stock(stockKey(npcUuid, product.productId()), product, gameTime);
    }

    /**
     * Creates the record on first read, trims it if maxStock was lowered since, then applies any
     * restock that has come due; setDirty runs only when something changed.
     */
    private int stock(String key, PokeMartDocument.Product product, long gameTime) {
        if (product == null || product.unlimitedStock()) return -1;
        StockRecord record = stocks.get(key);
        if (record == null) {
            // When the table is full, unknown keys report 0 (sold out) and nothing is stored.
            if (stocks.size() >= MAX_STOCKS) return 0;
            record = new StockRecord(product.initialStock(), nextRestock(product, gameTime));
            stocks.put(key, record);
            setDirty();
        }
        boolean changed = false;
        if (record.current > product.maxStock()) {
            record.current = product.maxStock();
            changed = true;
        }
        if (applyRestock(record, product, gameTime)) changed = true;
        if (changed) setDirty();
        return record.current;
    }

    public boolean reserveStock(UUID npcUuid, PokeMartDocument.Product product, long gameTime) {
        return product != null && reserveStock(stockKey(npcUuid, product.productId()), product, gameTime);
    }

    /**
     * Refreshes the count through stock first, so a restock that is due is applied before the
     * decrement; returns false when nothing is left.
     */
    private boolean reserveStock(String key, PokeMartDocument.Product product, long gameTime) {
        if (product == null) return false;
        if (product.unlimitedStock()) return true;
        int current = stock(key, product, gameTime);
        if (current <= 0) return false;
        // The record exists here because stock only returns a positive count after storing one.
        StockRecord record = stocks.get(key);
        record.current--;
        // Starts the restock timer if it was idle; e.g. maxStock 10, current 10, nextRestock 0:
        // after one reservation current is 9 and nextRestock becomes gameTime plus the interval.
        if (record.current < product.maxStock() && product.restockAmount() > 0 && product.restockIntervalTicks() > 0
                && record.nextRestock <= 0L) record.nextRestock = gameTime + product.restockIntervalTicks();
        setDirty();
        return true;
    }

    public void restoreStock(UUID npcUuid, PokeMartDocument.Product product, long gameTime) {
        if (product != null) restoreStock(stockKey(npcUuid, product.productId()), product, gameTime);
    }

    /**
     * Undoes a reservation by adding one unit back after a refresh, never going above maxStock.
     */
    private void restoreStock(String key, PokeMartDocument.Product product, long gameTime) {
        if (product == null || product.unlimitedStock()) return;
        stock(key, product, gameTime);
        StockRecord record = stocks.get(key);
        record.current = Math.min(product.maxStock(), record.current + 1);
        setDirty();
    }

    /**
     * Trade offers use the same stock logic through a synthetic Product and a key namespace
     * separate from products.
     */
    public int tradeStock(UUID npcUuid, PokeMartDocument.TradeOffer trade, long gameTime) {
        return trade == null ? 0 : stock(tradeStockKey(npcUuid, trade.tradeId()), stockProduct(trade), gameTime);
    }

    public boolean reserveTradeStock(UUID npcUuid, PokeMartDocument.TradeOffer trade, long gameTime) {
        return trade != null && reserveStock(tradeStockKey(npcUuid, trade.tradeId()), stockProduct(trade), gameTime);
    }

    public void restoreTradeStock(UUID npcUuid, PokeMartDocument.TradeOffer trade, long gameTime) {
        if (trade != null) restoreStock(tradeStockKey(npcUuid, trade.tradeId()), stockProduct(trade), gameTime);
    }

    /**
     * Matches the lowercased, stripped query against the seller name plus Pokémon JSON, and keeps
     * only listings whose end tick is still ahead of gameTime, in end-tick order within the house.
     */
    public Page<AuctionListing> listingPage(String houseId, long gameTime, String query, int offset, int limit) {
        String safeHouse = PokeMartDocument.token(houseId, "default", 64);
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        Iterable<AuctionListing> indexed = indexedListings(safeHouse);
        // The batch constant is passed as the page-size cap, matching the clamp that Page applies
        // again.
        BoundedPage.Result<AuctionListing> page = BoundedPage.collect(indexed, offset, limit, MAX_SETTLEMENT_BATCH,
                listing -> listing.endTick() > gameTime && (needle.isBlank() || (listing.sellerName() + " "
                        + listing.pokemonJson()).toLowerCase(Locale.ROOT).contains(needle)));
        return new Page<>(page.values(), page.offset(), page.total(), page.limit());
    }

    /**
     * Lazy view: each iteration re-reads the house index, so it reflects later changes; a listing
     * ending exactly at gameTime is already excluded.
     */
    public Iterable<AuctionListing> activeListings(String houseId, long gameTime) {
        String safeHouse = PokeMartDocument.token(houseId, "default", 64);
        return () -> StreamSupport.stream(indexedListings(safeHouse).spliterator(), false)
                .filter(listing -> listing.endTick() > gameTime).iterator();
    }

    public AuctionListing listing(UUID id) {
        return id == null ? null : listings.get(id);
    }

    /**
     * Counts only active listings in one house by scanning them, unlike listingCountsByPlayer,
     * which covers all houses and expired ones.
     */
    public long listingCount(UUID seller, String houseId, long gameTime) {
        if (seller == null) return 0L;
        long count = 0L;
        for (AuctionListing listing : activeListings(houseId, gameTime)) if (listing.seller().equals(seller)) count++;
        return count;
    }

    /**
     * Both checks are global across houses: total listings and this seller's listings, expired but
     * unsettled ones included.
     */
    public boolean canAddListing(UUID seller) {
        return seller != null && listings.size() < MAX_LISTINGS
                && listingCountsByPlayer.getOrDefault(seller, 0) < MAX_LISTINGS_PER_PLAYER;
    }

    public boolean addListing(AuctionListing listing) {
        // Rejects a listing whose id is already present, so add cannot silently overwrite and
        // double-count the seller.
        if (listing == null || listings.containsKey(listing.id()) || !canAddListing(listing.seller())) return false;
        listings.put(listing.id(), listing);
        indexListing(listing);
        setDirty();
        return true;
    }

    /**
     * The previous version is unindexed first because its house and end tick form the index keys;
     * the new one is then indexed, which also reschedules settlement to its end tick.
     */
    public void replaceListing(AuctionListing listing) {
        if (listing == null || !listings.containsKey(listing.id())) return;
        AuctionListing previous = listings.get(listing.id());
        unindexListing(previous);
        listings.put(listing.id(), listing);
        indexListing(listing);
        setDirty();
    }

    /**
     * Removing also clears the house index entry, the seller count and any pending settlement key.
     */
    public AuctionListing removeListing(UUID id) {
        AuctionListing removed = id == null ? null : listings.remove(id);
        if (removed != null) {
            unindexListing(removed);
            setDirty();
        }
        return removed;
    }

    /**
     * A claim in a currency the player already holds is always allowed, since it only grows an
     * existing entry.
     */
    public boolean canAddMoneyClaim(UUID player, PokeMartDocument.Currency currency) {
        if (player == null || currency == null) return false;
        Map<String, MoneyClaim> claims = moneyClaims.get(player);
        if (claims != null && claims.containsKey(currency.key())) return true;
        return moneyClaimEntries < MAX_MONEY_CLAIMS && (claims == null ? 0 : claims.size()) < MAX_MONEY_CLAIMS_PER_PLAYER;
    }

    /**
     * Checks whether two claims fit at once. The same player and same currency count as at most
     * one new entry; e.g. one player, two different new currencies, needs room for 2 in both the
     * global and the per-player cap.
     */
    public boolean canAddMoneyClaims(UUID firstPlayer, PokeMartDocument.Currency firstCurrency, UUID secondPlayer,
                                     PokeMartDocument.Currency secondCurrency) {
        if (firstPlayer == null || firstCurrency == null || secondPlayer == null || secondCurrency == null) return false;
        Map<String, MoneyClaim> firstClaims = moneyClaims.get(firstPlayer);
        Map<String, MoneyClaim> secondClaims = moneyClaims.get(secondPlayer);
        boolean firstNew = firstClaims == null || !firstClaims.containsKey(firstCurrency.key());
        boolean sameClaim = firstPlayer.equals(secondPlayer) && firstCurrency.key().equals(secondCurrency.key());
        boolean secondNew = !sameClaim && (secondClaims == null || !secondClaims.containsKey(secondCurrency.key()));
        int globalAddition = (firstNew ? 1 : 0) + (secondNew ? 1 : 0);
        if (moneyClaimEntries + globalAddition > MAX_MONEY_CLAIMS) return false;
        int firstSize = firstClaims == null ? 0 : firstClaims.size();
        int firstAddition = (firstNew ? 1 : 0) + (firstPlayer.equals(secondPlayer) && secondNew ? 1 : 0);
        if (firstSize + firstAddition > MAX_MONEY_CLAIMS_PER_PLAYER) return false;
        if (!firstPlayer.equals(secondPlayer)) {
            int secondSize = secondClaims == null ? 0 : secondClaims.size();
            if (secondSize + (secondNew ? 1 : 0) > MAX_MONEY_CLAIMS_PER_PLAYER) return false;
        }
        return true;
    }

    public boolean addMoneyClaim(UUID player, PokeMartDocument.Currency currency, BigInteger amount) {
        BigInteger safe = PokeMartDocument.money(amount);
        // The amount is normalised before the positivity check, so zero or negative payouts add
        // nothing and return false.
        if (player == null || currency == null || safe.signum() <= 0 || !canAddMoneyClaim(player, currency)) return false;
        Map<String, MoneyClaim> claims = moneyClaims.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
        MoneyClaim previous = claims.get(currency.key());
        BigInteger total = previous == null ? safe : previous.amount().add(safe);
        // The stored record is rebuilt from the given currency, so its provider, id and item data
        // replace those of the earlier claim while the amounts are summed.
        claims.put(currency.key(), new MoneyClaim(currency.provider(), currency.id(), currency.itemNbt(), total));
        if (previous == null) moneyClaimEntries++;
        setDirty();
        return true;
    }

    public BigInteger moneyClaim(UUID player, PokeMartDocument.Currency currency) {
        if (player == null || currency == null) return BigInteger.ZERO;
        // The empty-map default avoids creating entries for players with no claims.
        MoneyClaim claim = moneyClaims.getOrDefault(player, Map.of()).get(currency.key());
        return claim == null ? BigInteger.ZERO : claim.amount();
    }

    /**
     * Returns a snapshot, so later claim changes do not show through it.
     */
    public List<MoneyClaim> moneyClaims(UUID player) {
        return List.copyOf(moneyClaims.getOrDefault(player, Map.of()).values());
    }

    public Page<MoneyClaim> moneyClaimPage(UUID player, String query, int offset, int limit) {
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        BoundedPage.Result<MoneyClaim> page = BoundedPage.collect(moneyClaims.getOrDefault(player, Map.of()).values(),
                offset, limit, MAX_SETTLEMENT_BATCH, claim -> needle.isBlank() || (claim.provider() + " "
                        + claim.currencyId()).toLowerCase(Locale.ROOT).contains(needle));
        return new Page<>(page.values(), page.offset(), page.total(), page.limit());
    }

    /**
     * Removes the whole balance for the claim's currency key, not by identity; the player's map is
     * dropped when empty so empty maps are never kept.
     */
    public void removeMoneyClaim(UUID player, MoneyClaim claim) {
        if (player == null || claim == null) return;
        Map<String, MoneyClaim> claims = moneyClaims.get(player);
        if (claims == null) return;
        MoneyClaim removed = claims.remove(claim.currency().key());
        if (removed != null) moneyClaimEntries = Math.max(0, moneyClaimEntries - 1);
        if (claims.isEmpty()) moneyClaims.remove(player);
        if (removed != null) setDirty();
    }

    public boolean canAddPokemonClaim(UUID player) {
        List<CompoundTag> claims = player == null ? null : pokemonClaims.get(player);
        return player != null && pokemonClaimEntries < MAX_POKEMON_CLAIMS && (claims == null ? 0 : claims.size())
                < MAX_POKEMON_CLAIMS_PER_PLAYER;
    }

    /**
     * Empty tags are refused and a copy is stored, so later edits by the caller do not alter the
     * saved claim.
     */
    public boolean addPokemonClaim(UUID player, CompoundTag pokemon) {
        if (player == null || pokemon == null || pokemon.isEmpty() || !canAddPokemonClaim(player)) return false;
        pokemonClaims.computeIfAbsent(player, ignored -> new ArrayList<>()).add(pokemon.copy());
        pokemonClaimEntries++;
        setDirty();
        return true;
    }

    /**
     * Each tag is copied, so callers can modify the result freely.
     */
    public List<CompoundTag> pokemonClaims(UUID player) {
        List<CompoundTag> values = pokemonClaims.get(player);
        return values == null ? List.of() : values.stream().map(CompoundTag::copy).toList();
    }

    public int pokemonClaimCount(UUID player) {
        List<CompoundTag> values = pokemonClaims.get(player);
        return values == null ? 0 : values.size();
    }

    /**
     * Replaces a player's whole list: the old size is subtracted first, then the new non-empty
     * tags are kept up to the per-player cap and the global room left; e.g. global 1000 with 10
     * held by this player leaves room for 34 after subtraction.
     */
    public void replacePokemonClaims(UUID player, List<CompoundTag> remaining) {
        if (player == null) return;
        List<CompoundTag> previous = pokemonClaims.get(player);
        pokemonClaimEntries = Math.max(0, pokemonClaimEntries - (previous == null ? 0 : previous.size()));
        if (remaining == null || remaining.isEmpty()) pokemonClaims.remove(player);
        else {
            List<CompoundTag> bounded = remaining.stream()
                    .filter(value -> value != null && !value.isEmpty())
                    .limit(Math.min(MAX_POKEMON_CLAIMS_PER_PLAYER, MAX_POKEMON_CLAIMS - pokemonClaimEntries))
                    .map(CompoundTag::copy)
                    .collect(Collectors.toCollection(ArrayList::new));
            if (bounded.isEmpty()) pokemonClaims.remove(player);
            else {
                pokemonClaims.put(player, bounded);
                pokemonClaimEntries += bounded.size();
            }
        }
        setDirty();
    }

    /**
     * Tax is rounded down by integer division: paid 1000 at 5% gives tax 50 and payout 950; paid
     * 19 at 10% gives tax 1 and payout 18.
     */
    public boolean finishSale(AuctionListing listing, UUID buyer, BigInteger paidAmount) {
        if (listing == null) return false;
        BigInteger gross = PokeMartDocument.money(paidAmount);
        BigInteger tax = gross.multiply(BigInteger.valueOf(listing.saleTaxPercent())).divide(BigInteger.valueOf(100L));
        BigInteger payout = gross.subtract(tax);
        if (!canFinishSale(listing, buyer, paidAmount)) return false;
        // The buyer's Pokémon claim is added before the seller's money, so a money failure must
        // undo it below.
        if (!addPokemonClaim(buyer, listing.pokemonNbt())) return false;
        // A zero payout, such as at 100% tax, skips the money claim entirely.
        if (payout.signum() > 0 && !addMoneyClaim(listing.seller(), listing.currency(), payout)) {
            // addPokemonClaim appends, so the last entry is the one just added; removing it and
            // lowering the counter restores the state from before the call.
            List<CompoundTag> claims = pokemonClaims.get(buyer);
            if (claims != null && !claims.isEmpty()) {
                claims.remove(claims.size() - 1);
                pokemonClaimEntries = Math.max(0, pokemonClaimEntries - 1);
                if (claims.isEmpty()) pokemonClaims.remove(buyer);
            }
            return false;
        }
        // The listing is removed only after both claims succeed, so a failed sale leaves it in
        // place for a retry.
        removeListing(listing.id());
        return true;
    }

    /**
     * Both claim caps are checked up front; when the payout is zero or less, no money slot is
     * needed.
     */
    public boolean canFinishSale(AuctionListing listing, UUID buyer, BigInteger paidAmount) {
        if (listing == null || buyer == null || !listings.containsKey(listing.id()) || !canAddPokemonClaim(buyer)) return false;
        BigInteger gross = PokeMartDocument.money(paidAmount);
        BigInteger tax = gross.multiply(BigInteger.valueOf(listing.saleTaxPercent())).divide(BigInteger.valueOf(100L));
        return gross.subtract(tax).signum() <= 0 || canAddMoneyClaim(listing.seller(), listing.currency());
    }

    /**
     * An unsold listing is closed by giving its Pokémon back to the seller as a claim; if the
     * seller's claim caps are full, the listing stays.
     */
    public boolean returnListing(AuctionListing listing) {
        if (listing == null || !listings.containsKey(listing.id()) || !addPokemonClaim(listing.seller(), listing.pokemonNbt()))
            return false;
        removeListing(listing.id());
        return true;
    }

    public int settleExpired(long gameTime) {
        return settleExpired(gameTime, MAX_SETTLEMENT_BATCH);
    }

    /**
     * The attempt limit is clamped to 1..MAX_SETTLEMENT_BATCH. Schedule keys whose listing is
     * already gone are dropped without using an attempt.
     */
    public int settleExpired(long gameTime, int maximumAttempts) {
        int attempts = 0;
        int settled = 0;
        int limit = Math.max(1, Math.min(MAX_SETTLEMENT_BATCH, maximumAttempts));
        while (attempts < limit && !settlementSchedule.isEmpty()) {
            ListingKey due = settlementSchedule.first();
            // The schedule is sorted by tick, so the first key not being due means no later key is
            // due either.
            if (due.tick() > gameTime) break;
            settlementSchedule.pollFirst();
            // The two-argument remove only clears the mapping if it still points to this key.
            scheduledListings.remove(due.id(), due);
            AuctionListing listing = listings.get(due.id());
            if (listing == null) continue;
            attempts++;
            // With no bidder the Pokémon goes back to the seller; otherwise the sale settles at
            // the current bid.
            boolean complete = listing.highestBidder() == null ? returnListing(listing)
                    : finishSale(listing, listing.highestBidder(), listing.currentBid());
            // Failed settlements are pushed back by the retry delay, so the loop does not meet the
            // same listing again in this call.
            if (complete) settled++;
            else scheduleSettlement(listing.id(), gameTime + BLOCKED_SETTLEMENT_RETRY_TICKS);
        }
        return settled;
    }

    /**
     * Only the primary data is written (stocks, listings, money and Pokémon claims); the house
     * index, counts and schedule are rebuilt from the listings when loading.
     */
    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag stockList = new ListTag();
        for (Map.Entry<String, StockRecord> entry : stocks.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.putString("Key", entry.getKey());
            value.putInt("Current", entry.getValue().current);
            value.putLong("NextRestock", entry.getValue().nextRestock);
            stockList.add(value);
        }
        nbt.put("Stocks", stockList);
        ListTag listingList = new ListTag();
        listings.values().forEach(listing -> listingList.add(listing.toNbt()));
        nbt.put("Listings", listingList);
        ListTag moneyPlayers = new ListTag();
        for (Map.Entry<UUID, Map<String, MoneyClaim>> entry : moneyClaims.entrySet()) {
            CompoundTag player = new CompoundTag();
            player.putUUID("Player", entry.getKey());
            ListTag claims = new ListTag();
            entry.getValue().values().forEach(claim -> claims.add(claim.toNbt()));
            player.put("Claims", claims);
            moneyPlayers.add(player);
        }
        nbt.put("MoneyClaims", moneyPlayers);
        ListTag pokemonPlayers = new ListTag();
        for (Map.Entry<UUID, List<CompoundTag>> entry : pokemonClaims.entrySet()) {
            CompoundTag player = new CompoundTag();
            player.putUUID("Player", entry.getKey());
            ListTag claims = new ListTag();
            entry.getValue().forEach(claim -> claims.add(claim.copy()));
            player.put("Claims", claims);
            pokemonPlayers.add(player);
        }
        nbt.put("PokemonClaims", pokemonPlayers);
        return nbt;
    }

    /**
     * Rebuilds the state section by section under the same caps used at runtime. Anything dropped
     * for a cap or a bad key sets truncated, which marks the state dirty so the trimmed form is
     * rewritten, and logs a warning.
     */
    private static PokeMartState fromNbt(CompoundTag nbt, HolderLookup.Provider registries) {
        PokeMartState state = new PokeMartState();
        boolean truncated = false;
        ListTag stocks = nbt.getList("Stocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < stocks.size(); i++) {
            if (state.stocks.size() >= MAX_STOCKS) { truncated = true; break; }
            CompoundTag value = stocks.getCompound(i);
            String key = value.getString("Key");
            // Blank keys or keys over 256 characters are dropped.
            if (key.isBlank() || key.length() > 256) { truncated = true; continue; }
            state.stocks.put(key, new StockRecord(value.getInt("Current"), value.getLong("NextRestock")));
        }
        ListTag listings = nbt.getList("Listings", Tag.TAG_COMPOUND);
        for (int i = 0; i < listings.size(); i++) {
            if (state.listings.size() >= MAX_LISTINGS) { truncated = true; break; }
            AuctionListing listing = AuctionListing.fromNbt(listings.getCompound(i));
            // Null results from malformed listings, or sellers already at their cap in the counts
            // built so far, are skipped and flagged.
            if (listing == null || !state.canAddListing(listing.seller())) { truncated = true; continue; }
            state.listings.put(listing.id(), listing);
            // Indexing rebuilds the house index, seller count and schedule; listings whose end has
            // already passed are settled by the next settleExpired call.
            state.indexListing(listing);
        }
        ListTag moneyPlayers = nbt.getList("MoneyClaims", Tag.TAG_COMPOUND);
        for (int i = 0; i < moneyPlayers.size(); i++) {
            if (state.moneyClaimEntries >= MAX_MONEY_CLAIMS) { truncated = true; break; }
            CompoundTag player = moneyPlayers.getCompound(i);
            if (!player.hasUUID("Player")) continue;
            UUID playerId = player.getUUID("Player");
            ListTag savedClaims = player.getList("Claims", Tag.TAG_COMPOUND);
            for (int j = 0; j < savedClaims.size(); j++) {
                Map<String, MoneyClaim> existing = state.moneyClaims.get(playerId);
                // Caps are checked before each claim, so a player with too many claims stops at
                // the per-player limit and loading moves to the next player.
                if (state.moneyClaimEntries >= MAX_MONEY_CLAIMS || existing != null
                        && existing.size() >= MAX_MONEY_CLAIMS_PER_PLAYER) { truncated = true; break; }
                MoneyClaim claim = MoneyClaim.fromNbt(savedClaims.getCompound(j));
                // Non-positive amounts are skipped without setting the truncated flag.
                if (claim.amount().signum() <= 0) continue;
                state.putLoadedMoneyClaim(playerId, claim);
            }
        }
        ListTag pokemonPlayers = nbt.getList("PokemonClaims", Tag.TAG_COMPOUND);
        for (int i = 0; i < pokemonPlayers.size(); i++) {
            if (state.pokemonClaimEntries >= MAX_POKEMON_CLAIMS) { truncated = true; break; }
            CompoundTag player = pokemonPlayers.getCompound(i);
            if (!player.hasUUID("Player")) continue;
            UUID playerId = player.getUUID("Player");
            ListTag savedClaims = player.getList("Claims", Tag.TAG_COMPOUND);
            for (int j = 0; j < savedClaims.size(); j++) {
                List<CompoundTag> existing = state.pokemonClaims.get(playerId);
                if (state.pokemonClaimEntries >= MAX_POKEMON_CLAIMS || existing != null
                        && existing.size() >= MAX_POKEMON_CLAIMS_PER_PLAYER) { truncated = true; break; }
                CompoundTag claim = savedClaims.getCompound(j);
                // Empty Pokémon tags are skipped without setting the truncated flag.
                if (claim.isEmpty()) continue;
                state.pokemonClaims.computeIfAbsent(playerId, ignored -> new ArrayList<>()).add(claim.copy());
                state.pokemonClaimEntries++;
            }
        }
        if (truncated) {
            state.setDirty();
            CobbleNpcMod.LOGGER.warn("PokeMart persistent data exceeded safety bounds; oversized entries were ignored");
        }
        return state;
    }

    /**
     * A repeated currency key within saved data replaces the earlier claim instead of summing, and
     * only a new key raises the entry count.
     */
    private void putLoadedMoneyClaim(UUID player, MoneyClaim claim) {
        Map<String, MoneyClaim> claims = moneyClaims.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
        MoneyClaim previous = claims.put(claim.currency().key(), claim);
        if (previous == null) moneyClaimEntries++;
    }

    /**
     * Lazy iteration over one house's keys in end-tick order, mapped back to listings; the null
     * filter drops keys whose listing is no longer in the map.
     */
    private Iterable<AuctionListing> indexedListings(String houseId) {
        NavigableSet<ListingKey> index = listingsByHouse.get(houseId);
        if (index == null || index.isEmpty()) return List.of();
        return () -> index.stream().map(key -> listings.get(key.id())).filter(Objects::nonNull).iterator();
    }

    /**
     * Every call must be matched by unindexListing on the same listing, since removal rebuilds the
     * key from its end tick, house and seller.
     */
    private void indexListing(AuctionListing listing) {
        ListingKey key = new ListingKey(listing.endTick(), listing.id());
        listingsByHouse.computeIfAbsent(listing.houseId(), ignored -> new TreeSet<>()).add(key);
        listingCountsByPlayer.merge(listing.seller(), 1, Integer::sum);
        scheduleSettlement(listing.id(), listing.endTick());
    }

    private void unindexListing(AuctionListing listing) {
        if (listing == null) return;
        NavigableSet<ListingKey> house = listingsByHouse.get(listing.houseId());
        if (house != null) {
            // Removal works by value because record equality compares tick and id, and the house
            // set is dropped when it becomes empty.
            house.remove(new ListingKey(listing.endTick(), listing.id()));
            if (house.isEmpty()) listingsByHouse.remove(listing.houseId());
        }
        decrement(listingCountsByPlayer, listing.seller());
        unscheduleSettlement(listing.id());
    }

    /**
     * Entries are removed at zero or below, so the map only ever holds positive counts.
     */
    private static void decrement(Map<UUID, Integer> counts, UUID key) {
        if (counts == null || key == null) return;
        int next = counts.getOrDefault(key, 0) - 1;
        if (next <= 0) counts.remove(key);
        else counts.put(key, next);
    }

    /**
     * Any earlier key is removed first, so each listing has at most one schedule entry, and ticks
     * are raised to at least 1.
     */
    private void scheduleSettlement(UUID listingId, long tick) {
        unscheduleSettlement(listingId);
        ListingKey key = new ListingKey(Math.max(1L, tick), listingId);
        settlementSchedule.add(key);
        scheduledListings.put(listingId, key);
    }

    private void unscheduleSettlement(UUID listingId) {
        ListingKey previous = listingId == null ? null : scheduledListings.remove(listingId);
        if (previous != null) settlementSchedule.remove(previous);
    }

    /**
     * Normalises pages: values are copied, total is never below the number of values, and limit is
     * clamped to 1..MAX_SETTLEMENT_BATCH.
     */
    public record Page<T>(List<T> values, int offset, int total, int limit) {
        public Page { values = values == null ? List.of() : List.copyOf(values); offset = Math.max(0, offset);
            total = Math.max(values.size(), total); limit = Math.max(1, Math.min(MAX_SETTLEMENT_BATCH, limit)); }
    }

    /**
     * Ordering by tick then UUID makes listings that end on the same tick distinct in the sorted
     * sets, and equality matches that order.
     */
    private record ListingKey(long tick, UUID id) implements Comparable<ListingKey> {
        private ListingKey { tick = Math.max(1L, tick); id = id == null ? new UUID(0L, 0L) : id; }
        @Override public int compareTo(ListingKey other) {
            int byTick = Long.compare(tick, other.tick);
            return byTick != 0 ? byTick : id.compareTo(other.id);
        }
    }

    /**
     * Marks a full stock as idle (nextRestock 0). When refilling is configured and stock is below
     * max, an idle timer starts, a timer not yet due does nothing, and a due timer credits every
     * elapsed interval. E.g. nextRestock 1000, interval 200, amount 2, gameTime 1450 gives
     * 450/200+1 = 3 intervals, +6 stock, next at 1600 unless full.
     */
    private static boolean applyRestock(StockRecord record, PokeMartDocument.Product product, long gameTime) {
        if (record.current >= product.maxStock() || product.restockAmount() <= 0 || product.restockIntervalTicks() <= 0) {
            if (record.current >= product.maxStock()) record.nextRestock = 0L;
            return false;
        }
        if (record.nextRestock <= 0L) {
            record.nextRestock = gameTime + product.restockIntervalTicks();
            return true;
        }
        if (gameTime < record.nextRestock) return false;
        long intervals = Math.max(1L, ((gameTime - record.nextRestock) / product.restockIntervalTicks()) + 1L);
        long restored = intervals * product.restockAmount();
        // The sum is done in long and capped at maxStock before narrowing to int.
        record.current = (int) Math.min((long) product.maxStock(), record.current + restored);
        record.nextRestock = record.current >= product.maxStock() ? 0L
                : record.nextRestock + intervals * product.restockIntervalTicks();
        return true;
    }

    /**
     * A timer is set at creation only when initial stock is below max and refilling is configured;
     * otherwise 0 leaves it idle.
     */
    private static long nextRestock(PokeMartDocument.Product product, long gameTime) {
        return product.initialStock() >= 0 && product.initialStock() < product.maxStock()
                && product.restockAmount() > 0 && product.restockIntervalTicks() > 0
                ? gameTime + product.restockIntervalTicks() : 0L;
    }

    private static String stockKey(UUID npcUuid, String productId) {
        return (npcUuid == null ? "missing" : npcUuid.toString()) + "|" + productId;
    }

    private static String tradeStockKey(UUID npcUuid, String tradeId) {
        return (npcUuid == null ? "missing" : npcUuid.toString()) + "|@trade:" + tradeId;
    }

    /**
     * Only the stock settings of the built Product are read by the stock methods.
     */
    private static PokeMartDocument.Product stockProduct(PokeMartDocument.TradeOffer trade) {
        return new PokeMartDocument.Product(trade.tradeId(), trade.pokemon(), "", BigInteger.ZERO,
                trade.initialStock(), trade.maxStock(), trade.restockAmount(), trade.restockIntervalTicks());
    }

    /**
     * Mutable counter updated in place by the stock methods; the constructor clamps negative saved
     * values to 0, and nextRestock 0 means no timer is running.
     */
    private static final class StockRecord {
        private int current;
        private long nextRestock;
        private StockRecord(int current, long nextRestock) {
            this.current = Math.max(0, current);
            this.nextRestock = Math.max(0L, nextRestock);
        }
    }

    /**
     * The constructor normalises every field, and item data is kept only when the provider is
     * "item".
     */
    public record MoneyClaim(String provider, String currencyId, String currencyItemNbt, BigInteger amount) {
        public MoneyClaim {
            provider = PokeMartDocument.token(provider, "cobbledollars", 32);
            currencyId = PokeMartDocument.token(currencyId, "balance", 128);
            currencyItemNbt = "item".equals(provider) ? PokeMartDocument.clean(currencyItemNbt, "", 32_768) : "";
            amount = PokeMartDocument.money(amount);
        }
        public PokeMartDocument.Currency currency() {
            return new PokeMartDocument.Currency(provider, currencyId, currencyItemNbt);
        }
        /**
         * The amount is written as a decimal string so arbitrary BigInteger values round-trip
         * through NBT, and item data is omitted when blank.
         */
        CompoundTag toNbt() {
            CompoundTag out = new CompoundTag();
            out.putString("Provider", provider);
            out.putString("CurrencyId", currencyId);
            if (!currencyItemNbt.isBlank()) out.putString("CurrencyItemNbt", currencyItemNbt);
            out.putString("Amount", amount.toString());
            return out;
        }
        static MoneyClaim fromNbt(CompoundTag nbt) {
            return new MoneyClaim(nbt.getString("Provider"), nbt.getString("CurrencyId"),
                    nbt.getString("CurrencyItemNbt"), PokeMartDocument.amount(nbt.getString("Amount")));
        }
    }

    /**
     * Immutable listing whose constructor normalises all fields: a null id gets a random UUID,
     * starting bid and increment are at least 1, tax is clamped to 0..100 and end tick is at least
     * 1.
     */
    public record AuctionListing(UUID id, String houseId, UUID seller, String sellerName, String currencyProvider,
                                 String currencyId, String currencyItemNbt, CompoundTag pokemonNbt,
                                 String pokemonJson, BigInteger startingBid, BigInteger buyout,
                                 BigInteger currentBid, UUID highestBidder, long endTick,
                                 BigInteger minimumIncrement, int saleTaxPercent, int revision) {
        public AuctionListing {
            id = id == null ? UUID.randomUUID() : id;
            houseId = PokeMartDocument.token(houseId, "default", 64);
            sellerName = PokeMartDocument.clean(sellerName, "Player", 64);
            currencyProvider = PokeMartDocument.token(currencyProvider, "cobbledollars", 32);
            currencyId = PokeMartDocument.token(currencyId, "balance", 128);
            currencyItemNbt = "item".equals(currencyProvider) ? PokeMartDocument.clean(currencyItemNbt, "", 32_768) : "";
            // The Pokémon tag is copied on construction, so the caller's tag and the listing's are
            // separate.
            pokemonNbt = pokemonNbt == null ? new CompoundTag() : pokemonNbt.copy();
            pokemonJson = PokeMartDocument.clean(pokemonJson, "{}", 8_192);
            startingBid = PokeMartDocument.money(startingBid).max(BigInteger.ONE);
            buyout = PokeMartDocument.money(buyout);
            currentBid = PokeMartDocument.money(currentBid);
            endTick = Math.max(1L, endTick);
            minimumIncrement = PokeMartDocument.money(minimumIncrement).max(BigInteger.ONE);
            saleTaxPercent = PokeMartDocument.clamp(saleTaxPercent, 0, 100);
            revision = Math.max(0, revision);
        }
        public PokeMartDocument.Currency currency() {
            return new PokeMartDocument.Currency(currencyProvider, currencyId, currencyItemNbt);
        }
        /**
         * Before any bid the starting bid applies; afterwards the next bid must reach the current
         * bid plus the increment, e.g. 500 + 25 = 525.
         */
        public BigInteger minimumBid() {
            return highestBidder == null ? startingBid : currentBid.add(minimumIncrement);
        }
        public boolean hasBuyout() { return buyout.signum() > 0; }
        /**
         * Returns a copy with the new bid and bidder and the revision raised by one; the end tick
         * is unchanged, so replaceListing keeps the same index and schedule position.
         */
        public AuctionListing withBid(UUID bidder, BigInteger amount) {
            return new AuctionListing(id, houseId, seller, sellerName, currencyProvider, currencyId, currencyItemNbt,
                    pokemonNbt, pokemonJson, startingBid, buyout, amount, bidder, endTick,
                    minimumIncrement, saleTaxPercent, revision + 1);
        }
        CompoundTag toNbt() {
            CompoundTag out = new CompoundTag();
            out.putUUID("Id", id); out.putString("HouseId", houseId); out.putUUID("Seller", seller);
            out.putString("SellerName", sellerName); out.putString("CurrencyProvider", currencyProvider);
            out.putString("CurrencyId", currencyId); if (!currencyItemNbt.isBlank()) out.putString("CurrencyItemNbt", currencyItemNbt);
            out.put("Pokemon", pokemonNbt.copy());
            out.putString("PokemonJson", pokemonJson); out.putString("StartingBid", startingBid.toString());
            out.putString("Buyout", buyout.toString()); out.putString("CurrentBid", currentBid.toString());
            // HighestBidder is written only when present, and fromNbt reads its absence as no
            // bidder.
            if (highestBidder != null) out.putUUID("HighestBidder", highestBidder); out.putLong("EndTick", endTick);
            out.putString("MinimumIncrement", minimumIncrement.toString()); out.putInt("SaleTaxPercent", saleTaxPercent);
            out.putInt("Revision", revision); return out;
        }
        /**
         * Returns null when the id, seller or Pokémon compound is missing; fromNbt then counts the
         * entry as truncated.
         */
        static AuctionListing fromNbt(CompoundTag nbt) {
            if (!nbt.hasUUID("Id") || !nbt.hasUUID("Seller") || !nbt.contains("Pokemon", Tag.TAG_COMPOUND)) return null;
            return new AuctionListing(nbt.getUUID("Id"), nbt.getString("HouseId"), nbt.getUUID("Seller"),
                    nbt.getString("SellerName"), nbt.getString("CurrencyProvider"), nbt.getString("CurrencyId"),
                    nbt.getString("CurrencyItemNbt"), nbt.getCompound("Pokemon"), nbt.getString("PokemonJson"),
                    PokeMartDocument.amount(nbt.getString("StartingBid")), PokeMartDocument.amount(nbt.getString("Buyout")),
                    PokeMartDocument.amount(nbt.getString("CurrentBid")),
                    nbt.hasUUID("HighestBidder") ? nbt.getUUID("HighestBidder") : null,
                    nbt.getLong("EndTick"), PokeMartDocument.amount(nbt.getString("MinimumIncrement")),
                    nbt.getInt("SaleTaxPercent"), nbt.getInt("Revision"));
        }
    }
}
