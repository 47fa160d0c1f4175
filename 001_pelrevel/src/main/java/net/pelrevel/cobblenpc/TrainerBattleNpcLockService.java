/*
 * Holds a trainer NPC in place and unharmed for the length of a battle against one player. tryLock
 * stores one lock per NPC UUID in a shared concurrent map, recording the NPC's horizontal
 * position, health and invulnerability flag at that moment. Once register has hooked the events,
 * attacks and damage on a locked NPC are cancelled and its death is cancelled with health
 * restored. Each server tick re-applies every lock, or drops it once the NPC is removed. release,
 * and server shutdown through releaseAll, put back the recorded invulnerability and close any
 * actor lease.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.cobblenpc.platform.event.AttackEntityCallback;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerLivingEntityEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.dce.core.api.npc.NpcActorControl;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public final class TrainerBattleNpcLockService {
    /**
     * These are added on each side of the NPC's bounding box, so the search box is about 128
     * blocks wide and 64 tall plus the NPC's own size.
     */
    private static final double ATTACKER_QUERY_HORIZONTAL_RADIUS = 64.0D;
    private static final double ATTACKER_QUERY_VERTICAL_RADIUS = 32.0D;
    /**
     * Caps how many targeting mobs one tryLock call clears; the list starts with capacity min(16,
     * 128) = 16.
     */
    private static final int MAX_ATTACKERS_CLEARED = 128;
    /**
     * Keyed by NPC UUID with at most one lock per NPC, which putIfAbsent in tryLock keeps. The
     * concurrent map lets tick and releaseAll remove entries while they iterate.
     */
    private static final Map<UUID, TrainerNpcLock> LOCKS = new ConcurrentHashMap<>();
    /**
     * Guards against adding the listeners a second time when register is called more than once.
     */
    private static boolean registered;

    private TrainerBattleNpcLockService() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) ->
                isProtectedTarget(entity) ? InteractionResult.FAIL : InteractionResult.PASS
        );
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !isProtectedTarget(entity));
        // Death is cancelled only for the exact locked instance; health goes back to
        // protectedHealth, which is at least 1, so the NPC survives the hit.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            TrainerNpcLock lock = LOCKS.get(entity.getUUID());
            if (lock == null || lock.npc() != entity) {
                return true;
            }
            lock.restoreProtectedHealth();
            return false;
        });
        ServerTickEvents.END_SERVER_TICK.register(TrainerBattleNpcLockService::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> releaseAll());
    }

    public static boolean tryLock(LivingEntity npc, ServerPlayer opponent) {
        return tryLock(npc, opponent, false);
    }

    /**
     * Returns true if the NPC is now or already locked to this opponent. It returns false on null,
     * removed or dead entities, different levels, a failed lease, or a lock already held by
     * another opponent.
     */
    public static boolean tryLock(LivingEntity npc, ServerPlayer opponent, boolean allowPlacementMovement) {
        if (npc == null || opponent == null) {
            return false;
        }
        if (!(npc.level() instanceof ServerLevel world)
                || npc.isRemoved()
                || !npc.isAlive()
                || opponent.isRemoved()
                || !opponent.isAlive()
                || opponent.level() != npc.level()) {
            return false;
        }

        // Locking again for the same opponent changes nothing except optionally granting placement
        // movement on the existing lease.
        if (isLockedBy(npc.getUUID(), opponent.getUUID())) {
            TrainerNpcLock existing = LOCKS.get(npc.getUUID());
            if (allowPlacementMovement && existing != null) {
                TrainerMovementControl.allow(existing.lease());
            }
            return true;
        }

        // Mobs already chasing the NPC drop it as their target before the lock is captured.
        clearExistingAttackers(world, npc);
        // Only NPCs with an actor extension take a lease, using the same 200 that enforce later
        // passes to renew; for other NPCs the lease stays null.
        NpcActorControl.Lease lease = NpcActorRegistry.extension(npc).isPresent()
                ? NpcActorControl.acquire(npc, "cobble_npc:trainer_battle", 200)
                .orElse(null)
                : null;
        if (NpcActorRegistry.extension(npc).isPresent() && lease == null) {
            return false;
        }
        if (allowPlacementMovement) {
            TrainerMovementControl.allow(lease);
        }
        TrainerNpcLock created = TrainerNpcLock.capture(npc, opponent, lease);
        // A lock held by a different opponent reaches this point and makes putIfAbsent fail. The
        // lease just acquired is then closed so it is not left held.
        if (LOCKS.putIfAbsent(npc.getUUID(), created) != null) {
            if (lease != null) {
                lease.close();
            }
            return false;
        }
        // Applied at once so the NPC is pinned before the next tick runs.
        created.enforce(opponent);
        return true;
    }

    public static boolean isLocked(UUID npcUuid) {
        return npcUuid != null && LOCKS.containsKey(npcUuid);
    }

    public static boolean isLockedBy(UUID npcUuid, UUID playerUuid) {
        if (npcUuid == null || playerUuid == null) {
            return false;
        }
        TrainerNpcLock lock = LOCKS.get(npcUuid);
        return lock != null && playerUuid.equals(lock.opponentUuid());
    }

    public static boolean isProtectedTarget(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        TrainerNpcLock lock = LOCKS.get(entity.getUUID());
        return lock != null && lock.npc() == entity;
    }

    /**
     * The cast picks the Entity overload after the null check, so this does not call itself.
     */
    public static boolean isProtectedTarget(LivingEntity entity) {
        return entity != null && isProtectedTarget((Entity) entity);
    }

    public static void enforce(LivingEntity npc) {
        if (npc == null) {
            return;
        }
        TrainerNpcLock lock = LOCKS.get(npc.getUUID());
        if (lock == null || lock.npc() != npc) {
            return;
        }
        MinecraftServer server = npc.getServer();
        // If the opponent is offline, opponent is null and enforce still pins and heals the NPC
        // but skips turning it.
        ServerPlayer opponent = server == null ? null : server.getPlayerList().getPlayer(lock.opponentUuid());
        lock.enforce(opponent);
    }

    public static void release(UUID npcUuid) {
        if (npcUuid == null) {
            return;
        }
        TrainerNpcLock lock = LOCKS.remove(npcUuid);
        if (lock != null) {
            lock.restore();
        }
    }

    /**
     * The two-argument remove only drops the entry if it still maps to this lock, so a lock stored
     * in the meantime is kept.
     */
    private static void tick(MinecraftServer server) {
        for (Map.Entry<UUID, TrainerNpcLock> entry : LOCKS.entrySet()) {
            TrainerNpcLock lock = entry.getValue();
            Entity entity = lock.npc();
            if (entity.isRemoved() || !(entity.level() instanceof ServerLevel)) {
                LOCKS.remove(entry.getKey(), lock);
                lock.restore();
                continue;
            }
            ServerPlayer opponent = server.getPlayerList().getPlayer(lock.opponentUuid());
            lock.enforce(opponent);
        }
    }

    /**
     * clear also empties any entries added while the loop ran.
     */
    private static void releaseAll() {
        for (UUID npcUuid : LOCKS.keySet()) {
            release(npcUuid);
        }
        LOCKS.clear();
    }

    private static void clearExistingAttackers(ServerLevel world, LivingEntity npc) {
        AABB query = npc.getBoundingBox().inflate(ATTACKER_QUERY_HORIZONTAL_RADIUS, ATTACKER_QUERY_VERTICAL_RADIUS, ATTACKER_QUERY_HORIZONTAL_RADIUS);
        List<Mob> attackers = new ArrayList<>(Math.min(16, MAX_ATTACKERS_CLEARED));
        world.getEntities(EntityTypeTest.forClass(Mob.class), query, mob -> mob != npc && mob.getTarget() == npc, attackers, MAX_ATTACKERS_CLEARED);
        attackers.forEach(mob -> mob.setTarget(null));
    }

    /**
     * The anchor holds only X and Z, so Y stays free and the NPC can still fall or stand on
     * changing ground.
     */
    private record TrainerNpcLock(
            LivingEntity npc,
            UUID opponentUuid,
            double anchorX,
            double anchorZ,
            float protectedHealth,
            boolean wasInvulnerable,
            NpcActorControl.Lease lease
    ) {
        static TrainerNpcLock capture(LivingEntity npc, ServerPlayer opponent, NpcActorControl.Lease lease) {
            // Clamping keeps the protected value at least 1: an NPC at 0.4 of 20 health is
            // protected at 1.0.
            float health = Mth.clamp(npc.getHealth(), 1.0F, npc.getMaxHealth());
            return new TrainerNpcLock(
                    npc,
                    opponent.getUUID(),
                    npc.getX(),
                    npc.getZ(),
                    health,
                    npc.isInvulnerable(),
                    lease
            );
        }

        // Keeps the NPC pinned to its anchor, unharmed and facing the opponent.
        void enforce(ServerPlayer opponent) {
            // A removed NPC only gives up its lease here; the map entry stays until tick drops it.
            if (npc.isRemoved()) {
                if (lease != null) {
                    lease.close();
                }
                return;
            }
            // If the lease cannot be renewed, this call enforces nothing, but the lock stays in
            // the map.
            if (lease != null && !lease.renew(200)) {
                return;
            }
            npc.setInvulnerable(true);
            if (npc instanceof Mob mob) {
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
            npc.setLastHurtByMob(null);
            // Horizontal velocity is zeroed while vertical velocity is kept, so gravity still
            // acts.
            preserveVerticalVelocity(npc);
            restoreProtectedHealth();

            float yaw = npc.getYRot();
            float pitch = npc.getXRot();
            if (opponent != null
                    && !opponent.isRemoved()
                    && opponent.isAlive()
                    && opponent.level() == npc.level()) {
                // Direction is taken from the anchor, not the current position. With the opponent
                // at dx=0, dz=5, atan2 gives 90 and yaw is 0, facing +Z; at dx=5, dz=0 yaw is -90,
                // facing +X.
                double dx = opponent.getX() - anchorX;
                double dz = opponent.getZ() - anchorZ;
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                double dy = opponent.getEyeY() - npc.getEyeY();
                yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
                // Pitch is negative when the opponent's eyes are above the NPC's, which tilts the
                // head up.
                pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.0001D, horizontal)));
                yaw = Mth.wrapDegrees(yaw);
                pitch = Mth.clamp(pitch, -90.0F, 90.0F);
                if (npc instanceof Mob mob) {
                    mob.getLookControl().setLookAt(opponent, 360.0F, 360.0F);
                }
            }

            double offsetX = npc.getX() - anchorX;
            double offsetZ = npc.getZ() - anchorZ;
            // The NPC is moved back only when it has drifted more than 1e-4 blocks, which is a
            // squared distance of 1e-8.
            if (offsetX * offsetX + offsetZ * offsetZ > 1.0E-8D) {
                npc.setPos(anchorX, npc.getY(), anchorZ);
            }
            npc.setYRot(yaw);
            npc.setXRot(pitch);
            npc.setYBodyRot(yaw);
            npc.setYHeadRot(yaw);
            // Called again after the move so that no horizontal velocity is left at the end.
            preserveVerticalVelocity(npc);
        }

        private static void preserveVerticalVelocity(Entity entity) {
            entity.setDeltaMovement(0.0D, entity.getDeltaMovement().y, 0.0D);
        }

        /**
         * Only raises health and never lowers it, capped at the current max health in case that
         * has dropped below the protected value.
         */
        void restoreProtectedHealth() {
            if (!npc.isRemoved() && npc.getHealth() < protectedHealth) {
                npc.setHealth(Math.min(protectedHealth, npc.getMaxHealth()));
            }
        }

        /**
         * Undoes the lock: clears targeting, tops health up one last time, restores the recorded
         * invulnerability flag and closes the lease.
         */
        void restore() {
            if (npc.isRemoved()) {
                if (lease != null) {
                    lease.close();
                }
                return;
            }
            if (npc instanceof Mob mob) {
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
            npc.setLastHurtByMob(null);
            preserveVerticalVelocity(npc);
            restoreProtectedHealth();
            npc.setInvulnerable(wasInvulnerable);
            if (lease != null) {
                lease.close();
            }
        }
    }
}
