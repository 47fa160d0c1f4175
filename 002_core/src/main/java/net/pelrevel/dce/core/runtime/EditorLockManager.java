/*
 * Tracks which player holds the edit lock on each NPC, in one concurrent map keyed by NPC UUID and
 * shared by all callers. acquire grants or renews a lock, owns confirms and extends it, and
 * release and releaseAll drop it. ownerName reports the holder. acquire, owns and ownerName all
 * purge expired locks first, and a lock lapses five minutes after its last acquire or owns.
 */
package net.pelrevel.dce.core.runtime;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public final class EditorLockManager {
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long LOCK_TTL_MILLIS = 5L * 60L * 1000L;
    private static final Map<UUID, Lock> LOCKS = new ConcurrentHashMap<>();

    private EditorLockManager() {
    }

    /**
     * Example: player A acquires at time t, so the lock expires at t+300000. Player B calling at
     * t+100000 gets false. Once the lock has lapsed, purging clears it and B succeeds.
     */
    public static boolean acquire(LivingEntity npc, ServerPlayer player) {
        if (npc == null || player == null) {
            return false;
        }
        purgeExpired();
        UUID npcId = npc.getUUID();
        UUID playerId = player.getUUID();
        long now = System.currentTimeMillis();
        Lock existing = LOCKS.get(npcId);
        // If the same player acquires again, the lock is replaced with a fresh expiry.
        if (existing == null || existing.playerId.equals(playerId) || existing.expired(now)) {
            LOCKS.put(npcId, new Lock(playerId, player.getName().getString(), now + LOCK_TTL_MILLIS));
            return true;
        }
        return false;
    }

    public static boolean owns(LivingEntity npc, ServerPlayer player) {
        if (npc == null || player == null) {
            return false;
        }
        purgeExpired();
        Lock existing = LOCKS.get(npc.getUUID());
        if (existing == null) {
            return false;
        }
        if (!existing.playerId.equals(player.getUUID())) {
            return false;
        }
        // Each successful ownership check extends the lock by the full TTL.
        existing.expiresAt = System.currentTimeMillis() + LOCK_TTL_MILLIS;
        return true;
    }

    public static void release(LivingEntity npc, ServerPlayer player) {
        if (npc == null || player == null) {
            return;
        }
        UUID npcId = npc.getUUID();
        UUID playerId = player.getUUID();
        // computeIfPresent removes the entry only when the caller holds it. Returning null deletes
        // the entry, and returning existing keeps another player's lock.
        LOCKS.computeIfPresent(npcId, (id, existing) -> existing.playerId.equals(playerId) ? null : existing);
    }

    public static void releaseAll(ServerPlayer player) {
        if (player != null) {
            releaseAll(player.getUUID());
        }
    }

    public static void releaseAll(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Drops every lock the player holds, expired or not.
        Iterator<Map.Entry<UUID, Lock>> iterator = LOCKS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (playerId.equals(iterator.next().getValue().playerId)) {
                iterator.remove();
            }
        }
    }

    public static String ownerName(LivingEntity npc) {
        if (npc == null) {
            return "";
        }
        purgeExpired();
        Lock existing = LOCKS.get(npc.getUUID());
        // Returns an empty string when no live lock exists.
        return existing == null ? "" : existing.playerName;
    }

    private static void purgeExpired() {
        long now = System.currentTimeMillis();
        LOCKS.entrySet().removeIf(entry -> entry.getValue().expired(now));
    }

    private static final class Lock {
        final UUID playerId;
        final String playerName;
        /**
         * volatile, so the in-place extension done by owns is visible to threads calling expired.
         */
        volatile long expiresAt;

        Lock(UUID playerId, String playerName, long expiresAt) {
            this.playerId = playerId;
            // A null or blank name falls back to the UUID text, so a held lock never reports an
            // empty owner.
            this.playerName = playerName == null || playerName.isBlank() ? playerId.toString() : playerName;
            this.expiresAt = expiresAt;
        }

        boolean expired(long now) {
            // Strictly greater, so a lock is still valid at exactly expiresAt.
            return now > expiresAt;
        }
    }
}
