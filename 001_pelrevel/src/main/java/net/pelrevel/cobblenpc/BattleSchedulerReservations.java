/*
 * Keeps active battle leases keyed by run id in insertion order. A candidate is admitted only when
 * its run is new, no lease holds its player or room, and its bounds do not overlap a lease in the
 * same dimension; acquire performs that check and then inserts. The lookups scan every lease, and
 * release removes a run only for the player who holds it.
 */
package net.pelrevel.cobblenpc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Run, player and room leases for scheduled battles. */
final class BattleSchedulerReservations {
    record Lease(UUID run, UUID player, String room, String dimension, BattleSchedulerData.Bounds bounds) {}

    private final Map<UUID, Lease> leases = new LinkedHashMap<>();

    boolean available(Lease candidate) {
        if (leases.containsKey(candidate.run())) return false;
        for (Lease owner : leases.values()) {
            if (owner.player().equals(candidate.player()) || owner.room().equals(candidate.room())) return false;
            // Overlap applies only within one dimension, and a lease without bounds never
            // conflicts by area.
            if (owner.dimension().equals(candidate.dimension()) && owner.bounds() != null
                    && candidate.bounds() != null && owner.bounds().overlaps(candidate.bounds())) return false;
        }
        return true;
    }

    boolean acquire(Lease candidate) {
        if (!available(candidate)) return false;
        leases.put(candidate.run(), candidate);
        return true;
    }

    Lease player(UUID player) {
        return leases.values().stream().filter(l -> l.player().equals(player)).findFirst().orElse(null);
    }

    UUID room(String key) {
        return leases.values().stream().filter(l -> l.room().equals(key)).map(Lease::run).findFirst().orElse(null);
    }

    boolean release(UUID run, UUID player) {
        // A run id held by another player is left in place and reported as false.
        Lease lease = leases.get(run); return lease != null && lease.player().equals(player) && leases.remove(run, lease);
    }

    int size() { return leases.size(); }
    void clear() { leases.clear(); }
}
