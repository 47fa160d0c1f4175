/*
 * Throttles requests per player and action using two independent in-memory schemes. The first is a
 * cooldown that allows one request and then refuses until a deadline. The second is a fixed window
 * that counts up to a maximum. Both maps are keyed by player UUID and action and capped at
 * MAX_ENTRIES. When a new key arrives at the cap, entries stale for over five minutes are pruned,
 * and if the map is still full the entry with the earliest deadline is evicted. The synchronized
 * public methods lock the class, which guards both maps.
 */
package net.pelrevel.dce.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ServerRequestLimiter {
    private static final int MAX_ENTRIES = 4096;
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long STALE_AFTER_MS = 5L * 60L * 1000L;
    private static final Map<Key, Long> NEXT_ALLOWED_AT = new HashMap<>();
    private static final Map<Key, BurstWindow> BURST_WINDOWS =
            new HashMap<>();

    private ServerRequestLimiter() {}

    /**
     * Returns false for a null player, a null or blank action, or a running cooldown. Otherwise it
     * records now plus the cooldown, at least 1 ms. With a cooldown of 500 at now=1000 the
     * deadline is 1500, so a call at 1499 is refused and one at 1500 is allowed. Refused calls do
     * not extend the deadline.
     */
    public static synchronized boolean allow(
            ServerPlayer player, String action, long cooldownMillis) {
        if (player == null || action == null || action.isBlank()) {
            return false;
        }
        long now = System.currentTimeMillis();
        Key key = new Key(player.getUUID(), action);
        long allowedAt = NEXT_ALLOWED_AT.getOrDefault(key, 0L);
        if (now < allowedAt) {
            return false;
        }
        // Only a key not yet present can grow the map; an existing key is overwritten in place.
        if (!NEXT_ALLOWED_AT.containsKey(key)
                && NEXT_ALLOWED_AT.size() >= MAX_ENTRIES) {
            prune(now);
            if (NEXT_ALLOWED_AT.size() >= MAX_ENTRIES) {
                evictOldest();
            }
        }
        NEXT_ALLOWED_AT.put(key, now + Math.max(1L, cooldownMillis));
        return true;
    }

    /**
     * With maxRequests 3 and a window of 1000 opened at t=0, calls at 0, 10 and 20 pass (count
     * reaches 3) and a call at 30 is refused. A call at 1000 opens a new window with count 1. A
     * maxRequests of zero or less is treated as 1.
     */
    public static synchronized boolean allowBurst(
            ServerPlayer player, String action, int maxRequests, long windowMillis) {
        if (player == null || action == null || action.isBlank()) {
            return false;
        }
        long now = System.currentTimeMillis();
        Key key = new Key(player.getUUID(), action);
        BurstWindow window = BURST_WINDOWS.get(key);
        if (window != null && now < window.resetAt) {
            if (window.count >= Math.max(1, maxRequests)) {
                return false;
            }
            window.count++;
            return true;
        }
        // An expired window for an existing key is simply replaced, with no pruning.
        if (window == null && BURST_WINDOWS.size() >= MAX_ENTRIES) {
            pruneBurst(now);
            if (BURST_WINDOWS.size() >= MAX_ENTRIES) {
                evictOldestBurst();
            }
        }
        BURST_WINDOWS.put(key, new BurstWindow(1, now + Math.max(1L, windowMillis)));
        return true;
    }

    /**
     * Removes cooldowns whose deadline passed more than five minutes ago.
     */
    private static void prune(long now) {
        Iterator<Long> values = NEXT_ALLOWED_AT.values().iterator();
        while (values.hasNext()) {
            if (values.next() + STALE_AFTER_MS < now) {
                values.remove();
            }
        }
    }

    /**
     * Linear scan over at most MAX_ENTRIES entries. On ties the first entry found in hash order is
     * removed.
     */
    private static void evictOldest() {
        Key oldest = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<Key, Long> entry : NEXT_ALLOWED_AT.entrySet()) {
            if (entry.getValue() < oldestTime) {
                oldestTime = entry.getValue();
                oldest = entry.getKey();
            }
        }
        if (oldest != null) {
            NEXT_ALLOWED_AT.remove(oldest);
        }
    }

    private static void pruneBurst(long now) {
        Iterator<BurstWindow> windows = BURST_WINDOWS.values().iterator();
        while (windows.hasNext()) {
            if (windows.next().resetAt + STALE_AFTER_MS < now) {
                windows.remove();
            }
        }
    }

    private static void evictOldestBurst() {
        Key oldest = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<Key, BurstWindow> entry : BURST_WINDOWS.entrySet()) {
            if (entry.getValue().resetAt < oldestTime) {
                oldestTime = entry.getValue().resetAt;
                oldest = entry.getKey();
            }
        }
        if (oldest != null) {
            BURST_WINDOWS.remove(oldest);
        }
    }

    private record Key(UUID playerId, String action) {}

    /**
     * count is mutable and changed only under the class lock; resetAt is fixed when the window
     * opens.
     */
    private static final class BurstWindow {
        private int count;
        private final long resetAt;

        private BurstWindow(int count, long resetAt) {
            this.count = count;
            this.resetAt = resetAt;
        }
    }
}
