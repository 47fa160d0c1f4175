/*
 * Publishes every trainer registry entry to Cobblemon Quests Reloaded by reflection. Each entry
 * becomes a "dnpc_trainer:" ID in that mod's static trainer ID list, and the list is pushed to
 * connected clients that have its sync channel. register hooks server start, successful data pack
 * reloads, the end of each tick and server stopping. start fills integration, and every other path
 * returns early while it is null. exposeVictory puts the quest ID on a defeated NPC as an entity
 * tag, and clearVictoryTags strips it at tick end. addedIds records which IDs this class
 * contributed, so mergeCatalog can replace them without touching IDs from other sources.
 */
package net.pelrevel.cobblenpc.quest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Bridges the trainer registry into Cobblemon Quests Reloaded.
 *
 * <p>Each registry entry is published to Reloaded as a {@code dnpc_trainer:*} trainer ID, and
 * the defeated entry is exposed on the NPC as an entity tag until the end of the server tick.
 */
public final class ReloadedTrainerQuestCompat {
    private static final String PACKAGE = "winterwolfsv.cobblemon_quests.";
    private static final String ID_PREFIX = "dnpc_trainer:";
    /**
     * Keyed by entity identity rather than equals; entries live only until the end of the current
     * server tick.
     */
    private static final Map<LivingEntity, String> victoryTags = new IdentityHashMap<>();
    /**
     * Null until start succeeds and again after stop, and every public path checks it before doing
     * reflective work.
     */
    private static Integration integration;
    /**
     * IDs that the last merge added itself; the next merge drops exactly these before adding the
     * new set.
     */
    private static Set<String> addedIds = Set.of();

    private ReloadedTrainerQuestCompat() {}

    public static void register() {
        // With the mod absent nothing is registered, so reflection never runs against classes that
        // do not exist.
        if (!DochiPlatform.isModLoaded("cobblemon_quests")) return;
        ServerLifecycleEvents.SERVER_STARTED.register(ReloadedTrainerQuestCompat::start);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            // A failed reload leaves the published catalogue as it was.
            if (success) refreshCatalog(server);
        });
        // A victory tag therefore survives at most until the end of the tick in which it was
        // added.
        ServerTickEvents.END_SERVER_TICK.register(server -> clearVictoryTags());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> stop());
    }

    private static void start(MinecraftServer server) {
        try {
            // Any discovery failure is caught below and leaves integration null, which disables
            // the whole bridge for this server run.
            integration = Integration.discover();
            refreshCatalog(server);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            CobbleNpcMod.LOGGER.warn("Cobblemon Quests Reloaded trainer integration is unavailable", exception);
        }
    }

    public static void refreshCatalog(MinecraftServer server) {
        if (integration == null) return;
        try {
            List<String> ids = TrainerRegistryNetworking.registry().snapshot().entries().stream()
                .map(ReloadedTrainerQuestCompat::questId)
                .toList();
            // Clients are contacted only when the shared list actually changed.
            if (!mergeCatalog(ids)) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Only clients that registered the sync payload channel are sent the list.
                if (player.connection != null && player.connection.hasChannel(integration.channel())) {
                    // sendToPlayer is static, hence the null receiver.
                    integration.sendToPlayer().invoke(null, player);
                }
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError exception) {
            CobbleNpcMod.LOGGER.warn("Could not synchronize Cobblemon Quests Reloaded trainer IDs", exception);
        }
    }

    public static void exposeVictory(LivingEntity npc, String trainerKey) {
        // Only one tag per NPC is exposed per tick; a second victory on the same NPC before tick
        // end is ignored.
        if (integration == null || !TrainerRegistry.validKey(trainerKey) || victoryTags.containsKey(npc)) return;
        try {
            TrainerRegistry.Entry trainer = TrainerRegistryNetworking.registry().snapshot().find(trainerKey);
            if (trainer == null) return;
            String id = questId(trainer);
            // addTag returns false when the tag is not added, for example when the NPC already
            // carries it. Such tags are not recorded, so clearing never removes a tag this class
            // did not add.
            if (npc.addTag(id)) victoryTags.put(npc, id);
        } catch (IOException | RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Could not expose a trainer ID to Cobblemon Quests Reloaded", exception);
        }
    }

    private static void clearVictoryTags() {
        victoryTags.forEach(Entity::removeTag);
        victoryTags.clear();
    }

    private static void stop() {
        clearVictoryTags();
        if (integration == null) return;
        try {
            // Merging an empty list removes only the IDs this class added and keeps all foreign
            // ones.
            mergeCatalog(List.of());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            CobbleNpcMod.LOGGER.warn("Could not clear Cobblemon Quests Reloaded trainer IDs", exception);
        } finally {
            // Reset in finally so the bridge is disabled even when clearing the list fails.
            integration = null;
            addedIds = Set.of();
        }
    }

    /**
     * Keeps foreign IDs in their order, drops this class's previous IDs and appends the new ones.
     * Example: current [a, dnpc_trainer:x], addedIds {dnpc_trainer:x}, ids [dnpc_trainer:y] gives
     * [a, dnpc_trainer:y] and changed true. An incoming ID already present as a foreign entry is
     * not counted as added, so a later clear keeps it.
     */
    private static boolean mergeCatalog(List<String> ids) throws IllegalAccessException {
        Field field = integration.trainerIds();
        List<?> current = (List<?>) field.get(null);
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        if (current != null) {
            for (Object value : current) {
                if (value instanceof String id && !addedIds.contains(id)) merged.add(id);
            }
        }
        LinkedHashSet<String> added = new LinkedHashSet<>();
        for (String id : ids) if (merged.add(id)) added.add(id);
        List<String> result = List.copyOf(merged);
        // A null current list always counts as changed.
        boolean changed = !result.equals(current);
        if (changed) field.set(null, new ArrayList<>(result));
        // Updated even when the list is unchanged, so ownership follows the latest ids argument.
        addedIds = Set.copyOf(added);
        return changed;
    }

    private static String questId(TrainerRegistry.Entry entry) {
        return ID_PREFIX + entry.trainerId();
    }

    private record Integration(
        Field trainerIds,
        CustomPacketPayload.Type<?> channel,
        Method sendToPlayer
    ) {
        /**
         * Throws if any of the three classes, the field or the method cannot be found, and start
         * then logs and leaves the bridge off.
         */
        static Integration discover() throws ReflectiveOperationException {
            Field trainerIds = Class.forName(PACKAGE + "config.TrainerConfig").getField("trainerIds");
            @SuppressWarnings("unchecked")
            CustomPacketPayload.Type<?> channel = (CustomPacketPayload.Type<?>) Class.forName(
                PACKAGE + "network.TrainerSyncPayload"
            ).getField("TYPE").get(null);
            Method send = Class.forName(PACKAGE + "network.NetworkHandler").getMethod("sendToPlayer", ServerPlayer.class);
            return new Integration(trainerIds, channel, send);
        }
    }
}
