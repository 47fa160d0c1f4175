/*
 * Discards leased NPCs once no battle reserves them. Entries in a shared UUID-to-level map come
 * from releaseAfterBattle, which also persists a flag on the entity, or from a flagged NPC
 * loading, so the request survives unloads. Every 20 ticks the map is swept.
 */
package net.pelrevel.cobblenpc.spawner;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcBattleStarter;
import net.pelrevel.cobblenpc.platform.event.ServerEntityEvents;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleSpawnerLeaseManager {
    private static final Map<UUID, ServerLevel> PENDING_RELEASE = new ConcurrentHashMap<>();

    private static boolean registered;

    private CobbleSpawnerLeaseManager() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        // The flag is set before the hooks are added, so a second call returns without registering
        // them twice.
        registered = true;

        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof LivingEntity npc
                    && CobbleNpcActorData.isNpc(npc)
                    && CobbleSpawnerLeaseData.releaseWhenSafe(npc)) {
                // This re-queues a flagged NPC after its chunk reloads or the server restarts,
                // because the map is cleared on stop and is not saved.
                PENDING_RELEASE.put(entity.getUUID(), world);
            }
        });

        ServerTickEvents.END_SERVER_TICK.register(CobbleSpawnerLeaseManager::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> PENDING_RELEASE.clear());
    }

    public static void releaseAfterBattle(ServerLevel world, LivingEntity npc) {
        CobbleSpawnerLeaseData.markReleaseWhenSafe(npc);
        PENDING_RELEASE.put(npc.getUUID(), world);
    }

    private static void tick(MinecraftServer server) {
        // The sweep runs only on ticks whose count is a multiple of 20, such as 0, 20 and 40.
        if (server.getTickCount() % 20 != 0) {
            return;
        }

        // Iterating a ConcurrentHashMap tolerates the removals below and entries that load events
        // add during the loop.
        for (Map.Entry<UUID, ServerLevel> entry : PENDING_RELEASE.entrySet()) {
            UUID uuid = entry.getKey();
            ServerLevel world = entry.getValue();
            net.minecraft.world.entity.Entity entity = world.getEntity(uuid);
            if (entity == null || entity.isRemoved()) {
                // The two-argument remove drops the entry only if it still maps to this level, so
                // a newer entry with another level is kept.
                PENDING_RELEASE.remove(uuid, world);
                continue;
            }
            if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)) {
                PENDING_RELEASE.remove(uuid, world);
                continue;
            }
            // Reserved NPCs stay queued and are checked again on a later sweep.
            if (CobbleNpcBattleStarter.isNpcReserved(uuid)) {
                continue;
            }
            entity.discard();
            PENDING_RELEASE.remove(uuid, world);
        }
    }
}
