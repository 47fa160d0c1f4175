/*
 * Delays removing spawner-owned entities until the retirement registry stops deferring them.
 * releaseLater persists the release flag and queues the entity with its level. Once register has
 * run, entity loads re-queue anything still flagged, so pending releases survive unloads and
 * restarts. On every 20th server tick, tick drops entities that are gone, keeps deferred ones, and
 * passes the rest to method_31472.
 */
package net.pelrevel.dce.core.spawner;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.pelrevel.dce.core.api.SpawnerEntityRetirementGuard;
import net.pelrevel.dce.core.api.SpawnerEntityRetirementRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class NpcSpawnerLeaseManager {
    /**
     * Maps each entity UUID to the level it is looked up in. The map is concurrent so tick can
     * remove entries while iterating, and event callbacks can still add them.
     */
    private static final Map<UUID, class_3218> PENDING_RELEASE = new ConcurrentHashMap<>();
    private static boolean registered;

    private NpcSpawnerLeaseManager() {
    }

    /**
     * Synchronized together with the registered flag so the listeners attach only once. The stop
     * hook clears the queued level references, but the persisted flags remain for the next load.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (NpcSpawnerLeaseData.releaseWhenSafe(entity)) {
                PENDING_RELEASE.put(entity.method_5667(), world);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(NpcSpawnerLeaseManager::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> PENDING_RELEASE.clear());
    }

    public static void releaseLater(final class_3218 level, final class_1297 entity) {
        NpcSpawnerLeaseData.markReleaseWhenSafe(entity);
        PENDING_RELEASE.put(entity.method_5667(), level);
    }

    private static void tick(final MinecraftServer server) {
        // With the tick counter at 40 the scan runs; at 41 it returns at once.
        if (server.method_3780() % 20 != 0) {
            return;
        }
        for (final Map.Entry<UUID, class_3218> entry : PENDING_RELEASE.entrySet()) {
            final UUID uuid = entry.getKey();
            final class_3218 level = entry.getValue();
            final class_1297 entity = level.method_14190(uuid);
            if (entity == null || entity.method_31481()) {
                // The two-argument remove keeps the entry if releaseLater has since mapped the
                // UUID to another level.
                PENDING_RELEASE.remove(uuid, level);
                continue;
            }
            if (SpawnerEntityRetirementRegistry.shouldDefer(
                    level,
                    entity,
                    SpawnerEntityRetirementGuard.Reason.BLOCK_REMOVED)) {
                continue;
            }
            entity.method_31472();
            PENDING_RELEASE.remove(uuid, level);
        }
    }
}
