/*
 * Grants short exclusive control claims on entities, stored in a WeakHashMap so that a claim goes
 * away with its entity. acquire, owner and allowsMovement hand off to LegacyDrmControl when it
 * reports availability for the entity and otherwise use the local map. A local claim requires the
 * entity's provider to advertise AI_CONTROL and no live claim to exist. The local paths call
 * server first, and current drops expired or dead claims when they are read. A Lease identifies
 * its claim by a random token, so renew, allowMovement and close affect only the claim that the
 * lease created.
 */
package net.pelrevel.dce.core.api.npc;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1309;

/** Bounded native/legacy actor-control claims. */
public final class NpcActorControl {
    /**
     * until is the expiry, compared against method_37908().method_8510(); movementAllowed starts
     * false and is set only by Lease.allowMovement.
     */
    private record Claim(String owner, UUID token, long until, boolean movementAllowed) {}

    /**
     * WeakHashMap is not synchronized; every access here happens after a server check.
     */
    private static final Map<class_1309, Claim> CLAIMS = new WeakHashMap<>();

    private NpcActorControl() {
    }

    /**
     * Throws npc_server_thread when the entity is null, method_5682 returns null, or method_18854
     * is false.
     */
    private static void server(class_1309 entity) {
        if (entity == null || entity.method_5682() == null || !entity.method_5682().method_18854()) {
            throw new IllegalStateException("npc_server_thread");
        }
    }

    private static Claim current(class_1309 entity) {
        var claim = CLAIMS.get(entity);
        if (claim == null) {
            return null;
        }
        // Example: a claim acquired at 100 with ticks 20 has until 120, is live through 119, and
        // is removed on the first read at 120. It is also dropped when method_5805 is false or
        // method_31481 is true.
        if (claim.until <= entity.method_37908().method_8510() || !entity.method_5805() || entity.method_31481()) {
            CLAIMS.remove(entity);
            return null;
        }
        return claim;
    }

    public static Optional<Lease> acquire(class_1309 entity, String owner, int ticks) {
        server(entity);
        // Validation runs before the legacy branch, so both paths reject a malformed owner or
        // ticks outside 1 to 200.
        bounds(owner, ticks);
        if (LegacyDrmControl.availableFor(entity)) {
            return LegacyDrmControl.acquire(entity, owner, ticks);
        }
        // Refused when there is no provider, when the provider lacks AI_CONTROL, or when any live
        // claim exists, including one held by the same owner.
        if (!NpcActorRegistry.find(entity).map(actor -> actor.supports(NpcActorAccess.Capability.AI_CONTROL)).orElse(false)
                || current(entity) != null) {
            return Optional.empty();
        }
        var token = UUID.randomUUID();
        // New claims never allow movement; the holder must call Lease.allowMovement.
        CLAIMS.put(entity, new Claim(owner, token, entity.method_37908().method_8510() + ticks, false));
        return Optional.of(new Lease(entity, owner, token));
    }

    public static boolean isControlled(class_1309 entity) {
        // Returns false instead of throwing for a null entity or a null method_5682, where server
        // would otherwise throw.
        return entity != null && entity.method_5682() != null && owner(entity).isPresent();
    }

    /** movement가 허용된 claim이 있을 때만 true를 반환한다. */
    public static boolean allowsMovement(class_1309 entity) {
        if (entity == null || entity.method_5682() == null) {
            return false;
        }
        server(entity);
        if (LegacyDrmControl.availableFor(entity)) {
            return LegacyDrmControl.allowsMovement(entity);
        }
        var claim = current(entity);
        return claim != null && claim.movementAllowed;
    }

    public static Optional<String> owner(class_1309 entity) {
        server(entity);
        if (LegacyDrmControl.availableFor(entity)) {
            return LegacyDrmControl.owner(entity);
        }
        var claim = current(entity);
        return claim == null ? Optional.empty() : Optional.of(claim.owner);
    }

    private static void bounds(String owner, int ticks) {
        // The owner must be lowercase namespace:path; for example mymod:ai/walk passes, while
        // MyMod:walk or a bare walk fails.
        if (owner == null || !owner.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || ticks < 1 || ticks > 200) {
            throw new IllegalArgumentException("npc_control_lease");
        }
    }

    public static final class Lease implements AutoCloseable {
        private final WeakReference<class_1309> entity;
        private final String owner;
        private final UUID token;
        /**
         * Set only for leases built from a RemoteLease; the other fields are then null and every
         * method delegates to it.
         */
        private final LegacyDrmControl.RemoteLease remote;

        private Lease(class_1309 entity, String owner, UUID token) {
            this.entity = new WeakReference<>(entity);
            this.owner = owner;
            this.token = token;
            this.remote = null;
        }

        Lease(LegacyDrmControl.RemoteLease remote) {
            this.remote = remote;
            this.entity = null;
            this.owner = null;
            this.token = null;
        }

        public boolean renew(int ticks) {
            if (remote != null) {
                return remote.renew(ticks);
            }
            bounds(owner, ticks);
            // The entity is held weakly, so a lease that outlives its entity reports false.
            var actor = entity.get();
            if (actor == null) {
                return false;
            }
            server(actor);
            var current = current(actor);
            // A token mismatch means this lease's claim has expired or been replaced by another
            // lease, whose claim must not be extended.
            if (current == null || !token.equals(current.token)) {
                return false;
            }
            // The new expiry is counted from now instead of added to the old until, and the
            // movement flag carries over.
            CLAIMS.put(actor, new Claim(owner, token, actor.method_37908().method_8510() + ticks,
                    current.movementAllowed));
            return true;
        }

        /** 이 lease가 보유한 claim에 movement를 허용한다. */
        public boolean allowMovement() {
            if (remote != null) {
                return remote.allowMovement();
            }
            var actor = entity.get();
            if (actor == null) {
                return false;
            }
            server(actor);
            var current = current(actor);
            if (current == null || !token.equals(current.token)) {
                return false;
            }
            // A claim that already allows movement is left as it is, and the expiry never changes
            // here.
            if (!current.movementAllowed) {
                CLAIMS.put(actor, new Claim(owner, token, current.until, true));
            }
            return true;
        }

        @Override
        public void close() {
            if (remote != null) {
                remote.close();
                return;
            }
            var actor = entity.get();
            if (actor == null) {
                return;
            }
            server(actor);
            var current = current(actor);
            // Only this lease's claim is removed, so closing an old lease leaves a newer claim in
            // place.
            if (current != null && token.equals(current.token)) {
                CLAIMS.remove(actor);
            }
        }
    }
}
