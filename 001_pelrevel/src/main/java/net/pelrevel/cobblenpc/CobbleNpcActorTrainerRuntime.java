/*
 * Keeps a static UUID map of loaded NPC actors on the server and runs trainer detection on each of
 * them every tick. Load events add actors and create their profile container. Leave events,
 * removed entities and server shutdown drop them. When a player starts tracking an entity, only
 * that player is sent its profiles.
 */
package net.pelrevel.cobblenpc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.platform.event.ServerEntityEvents;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Server hooks that track loaded NPC actors for trainer detection. */
public final class CobbleNpcActorTrainerRuntime {
    private static final Map<UUID, LivingEntity> LOADED = new HashMap<>();

    private CobbleNpcActorTrainerRuntime() {}

    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof LivingEntity living
                    && NpcActorRegistry.extension(living).isPresent()) {
                // Called for its effect, which creates the profile container and migrates it if
                // needed.
                CobbleNpcActorData.extra(living);
                LOADED.put(living.getUUID(), living);
            }
        });
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            if (!event.getLevel().isClientSide()) {
                // The two-argument remove leaves a newer entity under the same UUID in place.
                LOADED.remove(event.getEntity().getUUID(), event.getEntity());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking event) -> {
            Entity target = event.getTarget();
            if (target instanceof LivingEntity living
                    && event.getEntity() instanceof ServerPlayer player) {
                CobbleNpcActorSync.send(living, player);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The map is static, so entities belonging to another server instance are pruned here
            // as well.
            LOADED.values().removeIf(entity -> entity.isRemoved()
                    || entity.getServer() != server);
            // Iterating a copy lets detection change the map without a concurrent modification
            // failure.
            for (LivingEntity entity : List.copyOf(LOADED.values())) {
                CobbleTrainerDetection.tick(entity);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> LOADED.clear());
    }
}
