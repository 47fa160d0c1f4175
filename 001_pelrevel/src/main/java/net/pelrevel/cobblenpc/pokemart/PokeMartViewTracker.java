/*
 * Remembers, per player UUID, the NPC entity id and UUID the player opened a PokéMart on, and
 * checks incoming requests against it. register records or replaces that view, and authorizedNpc
 * rechecks it and drops stale entries. close and clear forget views, and broadcast resends
 * snapshots to each player whose view still passes. All of this lives in one static HashMap with
 * no locking.
 */
package net.pelrevel.cobblenpc.pokemart;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Authorizes PokéMart packets against the exact NPC the player opened, not just entity id. */
public final class PokeMartViewTracker {

    /**
     * Squared distance, so the limit is 8 blocks.
     */
    private static final double MAX_DISTANCE_SQUARED = 64.0D;
    private static final Map<UUID, View> VIEWS = new HashMap<>();

    private PokeMartViewTracker() {
    }

    public static void register(ServerPlayer player, LivingEntity npc) {
        if (player == null || npc == null) {
            return;
        }
        VIEWS.put(player.getUUID(), new View(npc.getId(), npc.getUUID()));
    }

    public static LivingEntity authorizedNpc(ServerPlayer player, int entityId) {
        if (player == null) {
            return null;
        }
        View view = VIEWS.get(player.getUUID());
        // A mismatched entity id is refused but leaves the stored view intact.
        if (view == null || view.entityId != entityId) {
            return null;
        }
        Entity entity = player.level().getEntity(entityId);
        // Any failed check removes the view: wrong or dead entity, no longer an NPC, UUID changed,
        // over 8 blocks away, or PokéMart disabled. Later calls then fail until register runs
        // again.
        if (!(entity instanceof LivingEntity npc)
                || !CobbleNpcActorData.isNpc(npc)
                || !entity.getUUID().equals(view.npcUuid)
                || !entity.isAlive()
                || player.distanceToSqr(entity) > MAX_DISTANCE_SQUARED
                || !CobbleApplyBindingStore.resolvePokeMart(npc).enabled()) {
            VIEWS.remove(player.getUUID());
            return null;
        }
        return npc;
    }

    public static void close(ServerPlayer player) {
        if (player != null) {
            VIEWS.remove(player.getUUID());
        }
    }

    public static void close(UUID playerId) {
        if (playerId != null) {
            VIEWS.remove(playerId);
        }
    }

    public static void clear() {
        VIEWS.clear();
    }

    public static void broadcast(MinecraftServer server, String messageKey) {
        if (server == null) {
            return;
        }
        // Goes through authorizedNpc, so stale views are purged during a broadcast and no snapshot
        // is sent for them.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            View view = VIEWS.get(player.getUUID());
            if (view == null) {
                continue;
            }
            LivingEntity npc = authorizedNpc(player, view.entityId);
            if (npc != null) {
                PokeMartNetworking.sendSnapshot(player, npc, messageKey);
            }
        }
    }

    private record View(int entityId, UUID npcUuid) {
    }
}
