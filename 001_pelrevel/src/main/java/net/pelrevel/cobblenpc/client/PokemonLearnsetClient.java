/*
 * Caches learnset move lists per species, form and aspects, fetching them from the server on
 * demand. moves() sends a numbered request when an entry is missing or older than five seconds,
 * and returns the last known list while waiting. receive() matches responses by request id and
 * bumps revision so callers can see that new data arrived.
 */
package net.pelrevel.cobblenpc.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.PokemonLearnsetNetworking;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;

/**
 * Bounded request cache for learnset entries fetched from the server.
 */
final class PokemonLearnsetClient {
    /**
     * Insertion order makes the first key the oldest inserted, which is the one evicted at 32
     * entries.
     */
    private static final Map<Key, Entry> CACHE = new LinkedHashMap<>();
    /**
     * Request id counter; it is pre-incremented, so the first id is 1.
     */
    private static int sequence;
    private static int revision;

    private record Key(String species, String form, String aspects) {}
    private record Entry(int request, long sentAt, List<String> moves) {}

    /**
     * Calls moves first so that asking for the revision also starts any due fetch.
     */
    static int revision(CobbleTrainerData.PokemonSlot slot) { moves(slot); return revision; }

    static List<String> moves(CobbleTrainerData.PokemonSlot slot) {
        Key key = new Key(slot.species(), slot.form(), slot.aspects());
        Entry entry = CACHE.get(key); long now = System.nanoTime();
        // System.nanoTime gives nanoseconds, so 5_000_000_000L is five seconds. Nothing is sent,
        // or cached, while the request channel is unavailable.
        if ((entry == null || now - entry.sentAt() > 5_000_000_000L)
                && ClientPlayNetworking.canSend(PokemonLearnsetNetworking.Request.ID)) {
            // Eviction happens only when a new key is added; refreshing an existing key never
            // removes another entry.
            if (entry == null && CACHE.size() >= 32) CACHE.remove(CACHE.keySet().iterator().next());
            // A refresh keeps the old moves, so the list doesn't go empty while the request is in
            // flight.
            entry = new Entry(++sequence, now, entry == null ? List.of() : entry.moves());
            CACHE.put(key, entry);
            ClientPlayNetworking.send(new PokemonLearnsetNetworking.Request(
                    entry.request(), key.species(), key.form(), key.aspects()));
        }
        return entry == null ? List.of() : entry.moves();
    }

    static void receive(PokemonLearnsetNetworking.Response response) {
        for (Map.Entry<Key, Entry> cached : CACHE.entrySet()) {
            Entry entry = cached.getValue();
            // Only the latest request id per key is stored, so a reply to a superseded request
            // matches nothing and is ignored.
            if (entry.request() == response.requestId()) {
                cached.setValue(new Entry(entry.request(), System.nanoTime(), List.copyOf(response.moves())));
                revision++;
                return;
            }
        }
    }

    static void clear() { CACHE.clear(); revision++; }
}
