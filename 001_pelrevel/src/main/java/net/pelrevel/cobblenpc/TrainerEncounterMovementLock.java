/*
 * Freezes a player's movement during a trainer encounter by sending the client a locked state, and
 * unfreezes it later. A lock is recorded only if the client can receive the payload and the send
 * succeeded. tick checks every lock against the player, the trainer and encounter ownership, and
 * releases those that no longer hold. The map is not synchronised, so calls are expected from a
 * single thread.
 */
package net.pelrevel.cobblenpc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

final class TrainerEncounterMovementLock {
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();

    private TrainerEncounterMovementLock() {}

    static void acquire(ServerPlayer player, LivingEntity trainer) {
        UUID playerId = player.getUUID();
        // Each player holds at most one lock. A second acquire is ignored, even for a different
        // trainer.
        if (LOCKS.containsKey(playerId) || !send(player, true)) return;
        LOCKS.put(playerId, new Lock(player, trainer));
    }

    static boolean release(UUID playerId, UUID trainerId) {
        Lock lock = LOCKS.get(playerId);
        // Only the trainer that holds the lock can release it. Any other trainer gets false.
        if (lock == null || !trainerId.equals(lock.trainer().getUUID())) return false;
        LOCKS.remove(playerId);
        // The lock is dropped even if the unlock payload cannot be sent.
        send(lock.player(), false);
        return true;
    }

    private static boolean send(ServerPlayer player, boolean locked) {
        if (!ServerPlayNetworking.canSend(player, CobbleNpcNetworking.EncounterMovementPayload.ID)) {
            return false;
        }
        try {
            ServerPlayNetworking.send(player, new CobbleNpcNetworking.EncounterMovementPayload(locked));
            return true;
        } catch (RuntimeException error) {
            CobbleNpcMod.LOGGER.debug("Could not send encounter movement state to {}", player.getUUID(), error);
            return false;
        }
    }

    static boolean hasPendingEncounter(UUID playerId, UUID trainerId) {
        // Pending while either the encounter dialogue or the battle presentation is still owned by this pair.
        return CobbleTrainerEncounterDialogue.ownsPendingDialogue(playerId, trainerId)
                || CobbleNpcBattleStarter.ownsPendingPresentation(playerId, trainerId);
    }

    static void tick(MinecraftServer server) {
        // Iterates over a copy, because release removes entries from the map.
        for (Lock lock : List.copyOf(LOCKS.values())) {
            ServerPlayer player = lock.player();
            LivingEntity trainer = lock.trainer();
            UUID playerId = player.getUUID();
            UUID trainerId = trainer.getUUID();
            // A different player object for the same UUID means the player reconnected, so the old
            // lock is released.
            if (server.getPlayerList().getPlayer(playerId) != player || !player.isAlive()
                    || player.isRemoved() || player.isCreative() || player.isSpectator() || !trainer.isAlive()
                    || trainer.isRemoved() || player.level() != trainer.level()
                    || (!CobbleTrainerDetection.ownsDetection(playerId, trainerId)
                    && !hasPendingEncounter(playerId, trainerId))) {
                release(playerId, trainerId);
            }
        }
    }

    static void clear() {
        // Drops every lock without sending clients an unlock.
        LOCKS.clear();
    }

    private record Lock(ServerPlayer player, LivingEntity trainer) {}
}
