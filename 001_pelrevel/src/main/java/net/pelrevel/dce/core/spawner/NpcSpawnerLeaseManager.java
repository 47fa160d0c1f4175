/*
 * Discards spawner-made entities once no registered retirement guard asks to defer them.
 * releaseLater flags the entity's persistent data and queues its UUID with its level. The flag is
 * saved with the entity, so the join listener queues flagged entities again when they load after
 * the queue was cleared at server stop. On every twentieth server tick the queue is walked, and
 * each entry is dropped when its entity is gone, or the entity is discarded and dropped when
 * nothing defers it. register must run to hook the three listeners.
 */
package net.pelrevel.dce.core.spawner;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.dce.core.api.SpawnerEntityRetirementGuard;
import net.pelrevel.dce.core.api.SpawnerEntityRetirementRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Releases retired spawner entities after protected gameplay states finish. */
public final class NpcSpawnerLeaseManager {
    private static final Map<UUID, ServerLevel> PENDING_RELEASE = new ConcurrentHashMap<>();
    /**
     * Read and set only inside the synchronized register, so a second call adds no duplicate
     * listeners.
     */
    private static boolean registered;

    private NpcSpawnerLeaseManager() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(NpcSpawnerLeaseManager::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(NpcSpawnerLeaseManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(NpcSpawnerLeaseManager::onServerStopping);
    }

    public static void releaseLater(ServerLevel level, Entity entity) {
        NpcSpawnerLeaseData.markReleaseWhenSafe(entity);
        PENDING_RELEASE.put(entity.getUUID(), level);
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && NpcSpawnerLeaseData.releaseWhenSafe(event.getEntity())) {
            PENDING_RELEASE.put(event.getEntity().getUUID(), level);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        tick(event.getServer());
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        PENDING_RELEASE.clear();
    }

    private static void tick(MinecraftServer server) {
        // Checks run only when the tick count is a multiple of 20, for example on ticks 20, 40 and
        // 60.
        if (server.getTickCount() % 20 != 0) return;
        for (var entry : PENDING_RELEASE.entrySet()) {
            UUID uuid = entry.getKey();
            ServerLevel level = entry.getValue();
            Entity entity = level.getEntity(uuid);
            if (entity == null || entity.isRemoved()) {
                // The two-argument remove deletes only if the entry still maps to this level, so a
                // newer queueing under another level is kept.
                PENDING_RELEASE.remove(uuid, level);
                continue;
            }
            if (SpawnerEntityRetirementRegistry.shouldDefer(
                    level,
                    entity,
                    SpawnerEntityRetirementGuard.Reason.BLOCK_REMOVED
            )) {
                continue;
            }
            entity.discard();
            PENDING_RELEASE.remove(uuid, level);
        }
    }
}
