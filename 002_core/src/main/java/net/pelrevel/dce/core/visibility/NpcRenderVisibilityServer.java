/*
 * Keeps each player's client informed of the visibility state of the custom NPCs that player
 * tracks. Entity join and start-tracking events migrate native settings into managed profiles.
 * Start tracking records a `TrackedNpc` under player UUID and entity id and sends its state at
 * once, while stop tracking and vanished entities produce removal entries. Every
 * `REFRESH_INTERVAL_TICKS` ticks, `tick` recomputes each tracked pair's state, including
 * per-player condition checks, and sends one batch per player holding only entries whose state
 * differs from the last one sent. A failed send clears `lastState` so the next refresh resends
 * everything.
 */
package net.pelrevel.dce.core.visibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.api.CustomNpcVisibilityService;
import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class NpcRenderVisibilityServer {
    /**
     * At the standard 20 ticks per second this means one refresh per second.
     */
    private static final int REFRESH_INTERVAL_TICKS = 20;
    /**
     * Maps player UUID to entity id to tracking record. The NPC UUID stored in each record is
     * compared before use, because an entity id can later belong to another entity.
     */
    private static final Map<UUID, Map<Integer, TrackedNpc>> TRACKED = new HashMap<>();
    private static boolean registered;

    private NpcRenderVisibilityServer() {
    }

    public synchronized static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Registers the channel here, so message id 0 exists before any send from this class.
        NpcRenderVisibilityNetwork.register();

        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            if (event.getLevel() instanceof ServerLevel) migrateLegacy(event.getEntity());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer player) startTracking(event.getTarget(), player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StopTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer player) stopTracking(event.getTarget(), player);
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        // Logout drops the player's whole map without sending removals, and server stop clears
        // everything.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                TRACKED.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> TRACKED.clear());
    }

    /**
     * Forces a resend of this NPC's state to every player tracking it, even when the recomputed
     * state matches the last one sent. Returns without doing anything when the NPC's level has no
     * server.
     */
    public static void invalidate(LivingEntity npc) {
        MinecraftServer server = npc == null ? null : npc.level().getServer();
        if (server == null) {
            return;
        }
        for (Map.Entry<UUID, Map<Integer, TrackedNpc>> playerEntry : TRACKED.entrySet()) {
            TrackedNpc tracked = playerEntry.getValue().get(npc.getId());
            // A matching id alone could point to a different entity that reuses the id, so the
            // UUID must match too.
            if (tracked == null || !tracked.uuid.equals(npc.getUUID())) {
                continue;
            }
            tracked.lastState = null;
            ServerPlayer player = server.getPlayerList().getPlayer(playerEntry.getKey());
            if (player != null) {
                // Players not found in the player list are skipped here; the next refresh removes
                // their map.
                sendIfChanged(player, npc, tracked, true);
            }
        }
    }

    private static void migrateLegacy(Entity entity) {
        if (entity instanceof LivingEntity living && CustomNpcVisibilityService.isCustomNpc(entity)) {
            NpcRenderVisibilityProfile.migrateLegacyIfRequired(living);
        }
    }

    private static void startTracking(Entity entity, ServerPlayer player) {
        if (!(entity instanceof LivingEntity living) || !CustomNpcVisibilityService.isCustomNpc(entity)) {
            return;
        }
        // Migrating first lets the initial entry already reflect the converted profile.
        NpcRenderVisibilityProfile.migrateLegacyIfRequired(living);
        // A new record replaces any earlier one for the same id with `lastState` null, and
        // force=true sends the current state regardless.
        TrackedNpc tracked = new TrackedNpc(entity.getUUID());
        TRACKED.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
                .put(entity.getId(), tracked);
        sendIfChanged(player, living, tracked, true);
    }

    private static void stopTracking(Entity entity, ServerPlayer player) {
        Map<Integer, TrackedNpc> entries = TRACKED.get(player.getUUID());
        if (entries == null) {
            return;
        }
        // An emptied per-player map is removed. A removal entry is sent only when a record
        // existed, using that record's UUID.
        TrackedNpc removed = entries.remove(entity.getId());
        if (entries.isEmpty()) {
            TRACKED.remove(player.getUUID());
        }
        if (removed != null) {
            NpcRenderVisibilityNetwork.send(player, List.of(
                    NpcRenderVisibilityNetwork.Entry.removed(entity.getId(), removed.uuid)));
        }
    }

    private static void tick(MinecraftServer server) {
        // Runs only on ticks divisible by 20; for example tick 40 refreshes and tick 41 returns.
        if (server.getTickCount() % REFRESH_INTERVAL_TICKS != 0) {
            return;
        }
        Iterator<Map.Entry<UUID, Map<Integer, TrackedNpc>>> playerIterator =
                TRACKED.entrySet().iterator();
        while (playerIterator.hasNext()) {
            Map.Entry<UUID, Map<Integer, TrackedNpc>> playerEntry = playerIterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(playerEntry.getKey());
            // A player missing from the player list loses the whole map, and no removal entries
            // are sent.
            if (player == null) {
                playerIterator.remove();
                continue;
            }
            List<NpcRenderVisibilityNetwork.Entry> changed = new ArrayList<>();
            Iterator<Map.Entry<Integer, TrackedNpc>> npcIterator =
                    playerEntry.getValue().entrySet().iterator();
            while (npcIterator.hasNext()) {
                Map.Entry<Integer, TrackedNpc> npcEntry = npcIterator.next();
                Entity entity = player.serverLevel().getEntity(npcEntry.getKey());
                TrackedNpc tracked = npcEntry.getValue();
                // An entity that is gone, now has a different UUID under the same id, or is no
                // longer a custom NPC gets a removal entry and stops being tracked.
                if (!(entity instanceof LivingEntity living)
                        || !entity.getUUID().equals(tracked.uuid)
                        || !CustomNpcVisibilityService.isCustomNpc(entity)) {
                    changed.add(NpcRenderVisibilityNetwork.Entry.removed(npcEntry.getKey(), tracked.uuid));
                    npcIterator.remove();
                    continue;
                }
                // force=false yields an entry only when the state changed. `changedEntry` stores
                // the new `lastState` before anything is sent.
                NpcRenderVisibilityNetwork.Entry entry = changedEntry(player, living, tracked, false);
                if (entry != null) {
                    changed.add(entry);
                }
            }
            // An empty batch counts as delivered. On failure every remaining record forgets its
            // state so the next refresh resends all of them; entries already removed from the map
            // are not resent.
            if (!NpcRenderVisibilityNetwork.send(player, changed)) {
                for (TrackedNpc tracked : playerEntry.getValue().values()) {
                    tracked.lastState = null;
                }
            }
            if (playerEntry.getValue().isEmpty()) {
                playerIterator.remove();
            }
        }
    }

    private static void sendIfChanged(ServerPlayer player,
                                      LivingEntity npc,
                                      TrackedNpc tracked,
                                      boolean force) {
        // `lastState` was updated before the send, so it is reset on failure to make a later
        // refresh resend.
        NpcRenderVisibilityNetwork.Entry entry = changedEntry(player, npc, tracked, force);
        if (entry != null
                && !NpcRenderVisibilityNetwork.send(player, List.of(entry))) {
            tracked.lastState = null;
        }
    }

    /**
     * Computes the current state for one player and NPC pair. Conditions are evaluated, per
     * player, only for managed profiles in `MODE_CONDITIONS`; every other case leaves
     * `conditionVisible` true. An evaluation exception is logged and counts as not visible.
     * Returns null when the state is unchanged and not forced.
     */
    private static NpcRenderVisibilityNetwork.Entry changedEntry(ServerPlayer player,
                                                                 LivingEntity npc,
                                                                 TrackedNpc tracked,
                                                                 boolean force) {
        NpcRenderVisibilityProfile profile = NpcRenderVisibilityProfile.read(npc);
        boolean conditionVisible = true;
        if (profile.managed() && profile.mode()
                == NpcRenderVisibilityProfile.MODE_CONDITIONS) {
            try {
                conditionVisible = DialogueRuleRuntime.conditionsPass(
                        player, npc, profile.conditionGroup());
            } catch (RuntimeException exception) {
                DochiGameEditorMod.log("NPC render visibility evaluation failed for "
                        + npc.getUUID() + " / " + player.getUUID()
                        + ": " + exception.getMessage());
                conditionVisible = false;
            }
        }
        // Including the revision means every editor save, which always bumps the revision,
        // registers as a change even when the other fields are equal.
        SentState state = new SentState(profile.managed(), profile.mode(),
                profile.inverted(), conditionVisible, profile.revision());
        if (!force && state.equals(tracked.lastState)) {
            return null;
        }
        tracked.lastState = state;
        return new NpcRenderVisibilityNetwork.Entry(npc.getId(), npc.getUUID(),
                state.managed, state.mode, state.inverted, state.conditionVisible,
                state.revision);
    }

    /**
     * `uuid` is fixed when tracking starts. A null `lastState` never equals a computed state, so
     * the next check always produces an entry.
     */
    private static final class TrackedNpc {
        private final UUID uuid;
        private SentState lastState;

        private TrackedNpc(UUID uuid) {
            this.uuid = uuid;
        }
    }

    /**
     * Record equality over all five fields is the change test `changedEntry` uses. Id and UUID are
     * left out because the tracking map already keys on them.
     */
    private record SentState(boolean managed,
                             int mode,
                             boolean inverted,
                             boolean conditionVisible,
                             long revision) {
    }
}
