/*
 * Grants time-limited control of an NPC to one owner at a time, used only on the server thread.
 * When the mod bridge covers the entity, each operation is forwarded to LegacyDrmControl.
 * Otherwise, claims live in CLAIMS, a weak map keyed by entity, and current compares each claim's
 * expiry with the game time on every read and drops stale claims. A Lease holds a random token, so
 * only the holder that took a claim can renew it, allow movement on it, or release it.
 */
package net.pelrevel.dce.core.api.npc;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/** Time-limited control leases over NPC actors, used on the server thread. */
public final class NpcActorControl {
    /**
     * until is an absolute game time in ticks; movementAllowed starts false and is set only
     * through Lease.allowMovement.
     */
    private record Claim(String owner, UUID token, long until, boolean movementAllowed) { }

    /**
     * Weak keys let entities that are no longer referenced be collected; the map is not
     * synchronised, and every path that touches it runs the server-thread check first.
     */
    private static final Map<LivingEntity, Claim> CLAIMS = new WeakHashMap<>();

    private NpcActorControl() {
    }

    /**
     * Rejects null entities, entities without a server, and calls from any thread other than the
     * server's.
     */
    private static void server(LivingEntity entity) {
        if (entity == null || entity.getServer() == null || !entity.getServer().isSameThread()) {
            throw new IllegalStateException("npc_server_thread");
        }
    }

    private static Claim current(LivingEntity entity) {
        Claim claim = CLAIMS.get(entity);
        // A claim is stale once game time reaches until (taken at tick 100 for 20 ticks, it
        // expires at tick 120) or once the entity has died or been removed; stale claims are
        // removed so later reads find none.
        if (claim != null && (claim.until <= entity.level().getGameTime())
                || claim != null && (!entity.isAlive() || entity.isRemoved())) {
            CLAIMS.remove(entity);
            return null;
        }
        return claim;
    }

    public static Optional<Lease> acquire(LivingEntity entity, String owner, int ticks) {
        server(entity);
        bounds(owner, ticks);
        if (LegacyDrmControl.availableFor(entity)) {
            return LegacyDrmControl.acquire(entity, owner, ticks);
        }
        // A local lease needs a provider actor that advertises AI_CONTROL and no live claim; an
        // existing holder is not displaced, so a second acquire returns empty.
        if (NpcActorRegistry.find(entity)
                .map(actor -> actor.supports(NpcActorAccess.Capability.AI_CONTROL))
                .orElse(false) && current(entity) == null) {
            UUID token = UUID.randomUUID();
            CLAIMS.put(entity, new Claim(owner, token, entity.level().getGameTime() + ticks, false));
            return Optional.of(new Lease(entity, owner, token));
        }
        return Optional.empty();
    }

    public static boolean isControlled(LivingEntity entity) {
        // Returns false off the server instead of throwing; on the server it still goes through
        // owner, which enforces the thread check.
        if (entity == null || entity.getServer() == null) return false;
        return owner(entity).isPresent();
    }

    public static boolean allowsMovement(LivingEntity entity) {
        if (entity == null || entity.getServer() == null) return false;
        server(entity);
        if (LegacyDrmControl.availableFor(entity)) {
            return LegacyDrmControl.allowsMovement(entity);
        }
        Claim claim = current(entity);
        return claim != null && claim.movementAllowed;
    }

    public static Optional<String> owner(LivingEntity entity) {
        server(entity);
        if (LegacyDrmControl.availableFor(entity)) {
            return LegacyDrmControl.owner(entity);
        }
        Claim claim = current(entity);
        return claim == null ? Optional.empty() : Optional.of(claim.owner);
    }

    private static void bounds(String owner, int ticks) {
        // The owner must be lowercase namespace:path, for example mymod:quest/guard, and the lease
        // length must be 1 to 200 ticks.
        if (owner == null || !owner.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || ticks < 1 || ticks > 200) {
            throw new IllegalArgumentException("npc_control_lease");
        }
    }

    /** An expiring control lease on one NPC, checked against the current claim. */
    public static final class Lease implements AutoCloseable {
        private final WeakReference<LivingEntity> entity;
        private final String owner;
        private final UUID token;
        private final LegacyDrmControl.RemoteLease remote;

        private Lease(LivingEntity entity, String owner, UUID token) {
            this.entity = new WeakReference<>(entity);
            this.owner = owner;
            this.token = token;
            this.remote = null;
        }

        /**
         * Remote leases leave the local fields null, and every method checks remote first.
         */
        Lease(LegacyDrmControl.RemoteLease remote) {
            this.remote = remote;
            this.entity = null;
            this.owner = null;
            this.token = null;
        }

        /**
         * Extends the claim from the current game time, not from the old expiry, and keeps the
         * movement flag. Returns false if the entity was collected, the claim expired, or another
         * token now holds it.
         */
        public boolean renew(int ticks) {
            if (remote != null) {
                return remote.renew(ticks);
            }
            // Ticks outside 1 to 200 throw IllegalArgumentException rather than returning false.
            bounds(owner, ticks);
            LivingEntity npc = entity.get();
            if (npc == null) return false;
            server(npc);
            Claim claim = current(npc);
            if (claim == null || !token.equals(claim.token)) return false;
            CLAIMS.put(npc, new Claim(owner, token, npc.level().getGameTime() + ticks,
                    claim.movementAllowed));
            return true;
        }

        /** Marks the leased NPC as allowed to move. */
        public boolean allowMovement() {
            if (remote != null) {
                return remote.allowMovement();
            }
            LivingEntity npc = entity.get();
            if (npc == null) return false;
            server(npc);
            Claim claim = current(npc);
            if (claim == null || !token.equals(claim.token)) return false;
            if (!claim.movementAllowed) {
                // Writes only when the flag changes, and leaves the expiry unchanged.
                CLAIMS.put(npc, new Claim(owner, token, claim.until, true));
            }
            return true;
        }

        @Override
        public void close() {
            if (remote != null) {
                remote.close();
                return;
            }
            LivingEntity npc = entity.get();
            if (npc == null) return;
            server(npc);
            Claim claim = current(npc);
            // Only the matching token removes the claim, so closing an old lease after another
            // owner has acquired the NPC does nothing.
            if (claim != null && token.equals(claim.token)) CLAIMS.remove(npc);
        }
    }
}
