/*
 * Tracks Pokemon that an NPC battle spawned as temporary opponents and removes them once they are
 * no longer needed. mark writes a marker compound into the Pokemon's persistent data and queues
 * the entity, and entity loads and server start queue any loaded entity that carries the marker or
 * the older revert flag. Every server tick re-checks each queued entity and passes its battle,
 * session and age facts to TemporaryPokemonCleanupGate, which decides whether it is discarded. An
 * owner on the Pokemon strips the marker and takes it out of the queue, and server shutdown
 * discards every remaining candidate.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.pelrevel.cobblenpc.platform.event.ServerEntityEvents;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.cobblenpc.quest.PokemonCaptureQuestBridge;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

final class CobbleNpcTemporaryBattlePokemon {
    /**
     * Key of the marker compound in the Pokemon's persistent data; onEntityLoad and
     * scanLoadedEntities look for it when entities load.
     */
    static final String MARKER_KEY = "cobble_npc:temporary_battle_opponent";
    /**
     * Read at the top level of persistent data, not inside the marker, to recognise opponents that
     * carry no marker.
     */
    private static final String LEGACY_REVERT_KEY = "battle_end_revert";
    private static final String BATTLE_ID_KEY = "battle_uuid";
    private static final String NPC_ID_KEY = "npc_uuid";
    private static final String PLAYER_ID_KEY = "player_uuid";
    private static final String SUPPRESS_DROPS_KEY = "suppress_drops";
    private static final String SCHEMA_KEY = "schema";
    private static final int SCHEMA = 2;
    /**
     * Entities awaiting a cleanup decision, keyed by entity UUID. The concurrent map lets tick and
     * releaseCaptured remove entries while iterating over it.
     */
    private static final ConcurrentMap<UUID, PendingCheck> PENDING_CHECKS = new ConcurrentHashMap<>();
    /**
     * Guarded by the synchronized register, so the listeners are attached only once even if
     * register is called again.
     */
    private static boolean registered;

    private CobbleNpcTemporaryBattlePokemon() { }

    static synchronized void register() {
        if (registered) return;
        registered = true;
        // The marker is removed in finally, so a captured Pokemon stops being a cleanup target
        // even when the quest bridge throws.
        CobblemonEvents.POKEMON_CAPTURED.subscribe(event -> {
            try {
                PokemonCaptureQuestBridge.captured(event);
            } finally {
                releaseCaptured(event.getPokemon());
            }
        });
        ServerEntityEvents.ENTITY_LOAD.register(CobbleNpcTemporaryBattlePokemon::onEntityLoad);
        ServerLifecycleEvents.SERVER_STARTED.register(CobbleNpcTemporaryBattlePokemon::scanLoadedEntities);
        ServerTickEvents.END_SERVER_TICK.register(CobbleNpcTemporaryBattlePokemon::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(CobbleNpcTemporaryBattlePokemon::discardAllLoaded);
    }

    static void mark(Pokemon pokemon, UUID npcUuid, UUID playerUuid, UUID battleId) {
        mark(pokemon, npcUuid, playerUuid, battleId, true);
    }

    static void mark(
            Pokemon pokemon, UUID npcUuid, UUID playerUuid, UUID battleId, boolean suppressDrops) {
        if (pokemon == null) return;
        // An owned Pokemon is released instead of marked, so a Pokemon that already belongs to
        // someone is never queued for discard.
        if (pokemon.getOwnerUUID() != null) {
            releaseCaptured(pokemon);
            return;
        }
        CompoundTag persistent = pokemon.getPersistentData();
        // An existing marker is updated in place; because putUuid skips nulls, a null UUID leaves
        // any value the marker already held.
        CompoundTag marker = persistent.contains(MARKER_KEY)
                ? persistent.getCompound(MARKER_KEY)
                : new CompoundTag();
        marker.putInt(SCHEMA_KEY, SCHEMA);
        marker.putBoolean(SUPPRESS_DROPS_KEY, suppressDrops);
        putUuid(marker, NPC_ID_KEY, npcUuid);
        putUuid(marker, PLAYER_ID_KEY, playerUuid);
        putUuid(marker, BATTLE_ID_KEY, battleId);
        persistent.put(MARKER_KEY, marker);
    }

    static void mark(PokemonEntity entity, UUID npcUuid, UUID playerUuid, UUID battleId) {
        mark(entity, npcUuid, playerUuid, battleId, true);
    }

    static void mark(
            PokemonEntity entity,
            UUID npcUuid,
            UUID playerUuid,
            UUID battleId,
            boolean suppressDrops) {
        if (entity == null) return;
        mark(entity.getPokemon(), npcUuid, playerUuid, battleId, suppressDrops);
        // Queued only on the server side, with the current tick as the start of its observation
        // time; putIfAbsent keeps the earlier start if the entity is already queued.
        if (entity.level() instanceof ServerLevel world) {
            PENDING_CHECKS.putIfAbsent(
                    entity.getUUID(), new PendingCheck(entity, world.getServer().getTickCount()));
        }
    }

    static void releaseCaptured(Pokemon pokemon) {
        if (pokemon == null) return;
        pokemon.getPersistentData().remove(MARKER_KEY);
        // Matching uses the Pokemon's UUID, not the entity's, because the caller holds only the
        // Pokemon. Each queued entity for it is released from drop handling and dequeued.
        for (Map.Entry<UUID, PendingCheck> entry : PENDING_CHECKS.entrySet()) {
            PokemonEntity entity = entry.getValue().entity();
            if (entity.getPokemon().getUuid().equals(pokemon.getUuid())) {
                CobbleNpcOwnedPokemonDrops.release(entity);
                // The two-argument remove drops the entry only if it still holds this
                // PendingCheck.
                PENDING_CHECKS.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    // An owned Pokemon is never a temporary opponent: strip its marker and
    // release it from drop handling so it is never discarded.
    static boolean protectOwned(PokemonEntity entity) {
        if (entity == null || entity.getPokemon().getOwnerUUID() == null) return false;
        releaseCaptured(entity.getPokemon());
        CobbleNpcOwnedPokemonDrops.release(entity);
        return true;
    }

    /**
     * Calling this on an owned Pokemon strips its marker as a side effect and returns false.
     */
    static boolean isMarked(PokemonEntity entity) {
        return entity != null
                && !protectOwned(entity)
                && entity.getPokemon().getPersistentData().contains(MARKER_KEY);
    }

    static boolean suppressesDrops(PokemonEntity entity) {
        if (!isMarked(entity)) return false;
        CompoundTag marker = entity.getPokemon().getPersistentData().getCompound(MARKER_KEY);
        // A marker without suppress_drops suppresses drops, one with suppress_drops false does
        // not, and one with true does.
        return shouldSuppressDrops(
                true,
                marker.contains(SUPPRESS_DROPS_KEY),
                marker.getBoolean(SUPPRESS_DROPS_KEY));
    }

    static boolean shouldSuppressDrops(
            boolean marked, boolean hasExplicitSetting, boolean explicitSetting) {
        // Markers written without an explicit drop setting still suppress drops.
        return marked && (!hasExplicitSetting || explicitSetting);
    }

    private static void onEntityLoad(Entity entity, ServerLevel world) {
        if (!(entity instanceof PokemonEntity pokemonEntity) || !isCleanupCandidate(pokemonEntity)) return;
        PENDING_CHECKS.putIfAbsent(
                pokemonEntity.getUUID(), new PendingCheck(pokemonEntity, world.getServer().getTickCount()));
    }

    private static void scanLoadedEntities(MinecraftServer server) {
        for (PokemonEntity entity : loadedCandidates(server)) {
            PENDING_CHECKS.putIfAbsent(entity.getUUID(), new PendingCheck(entity, server.getTickCount()));
        }
    }

    private static void tick(MinecraftServer server) {
        for (Map.Entry<UUID, PendingCheck> entry : PENDING_CHECKS.entrySet()) {
            PendingCheck pending = entry.getValue();
            PokemonEntity entity = pending.entity();
            boolean candidate = !entity.isRemoved() && isCleanupCandidate(entity);
            // Legacy orphans have no marker, so their battle id is null and battleActive stays
            // false.
            UUID battleId = candidate ? markedBattleId(entity.getPokemon()) : null;
            PokemonBattle battle = battleId == null ? null : BattleRegistry.getBattle(battleId);
            boolean battleActive = battle != null && !battle.getEnded();
            boolean sessionOwned =
                    candidate && CobbleNpcBattleStarter.ownsTemporaryOpponent(entity.getUUID());
            boolean entityBattling = candidate && entity.isBattling();
            // Ticks since the entity was first queued, clamped at zero: first seen at 100 and now
            // 160 gives 60.
            long observedTicks = Math.max(0, server.getTickCount() - pending.firstSeenTick());
            if (TemporaryPokemonCleanupGate.shouldDiscard(
                    candidate,
                    entity.isRemoved(),
                    sessionOwned,
                    entityBattling,
                    battleActive,
                    observedTicks)) {
                // The reason only labels the log line: marked entities report persisted_marker,
                // others legacy_battle_revert.
                discard(entity, isMarked(entity) ? "persisted_marker" : "legacy_battle_revert");
                PENDING_CHECKS.remove(entry.getKey(), pending);
                continue;
            }
            // Only a live candidate stays queued for the next tick; removed or released entities
            // leave the queue without being discarded.
            if (candidate && !entity.isRemoved()) continue;
            PENDING_CHECKS.remove(entry.getKey(), pending);
        }
    }

    private static void discardAllLoaded(MinecraftServer server) {
        int removed = 0;
        // Shutdown bypasses the gate, so every loaded unowned candidate is discarded whatever its
        // battle state.
        for (PokemonEntity entity : loadedCandidates(server)) {
            if (entity.isRemoved() || protectOwned(entity)) continue;
            CobbleNpcOwnedPokemonDrops.release(entity);
            entity.discard();
            removed++;
        }
        PENDING_CHECKS.clear();
        if (removed > 0) {
            CobbleNpcMod.LOGGER.info(
                    "Removed {} temporary Cobble NPC battle Pokemon while stopping the server", removed);
        }
    }

    private static List<PokemonEntity> loadedCandidates(MinecraftServer server) {
        // Candidates are collected into a list first, so callers discard them only after the walk
        // over each level's entities is finished.
        List<PokemonEntity> result = new ArrayList<>();
        for (ServerLevel world : server.getAllLevels()) {
            for (net.minecraft.world.entity.Entity entity : world.getAllEntities()) {
                if (entity instanceof PokemonEntity pokemonEntity && isCleanupCandidate(pokemonEntity)) {
                    result.add(pokemonEntity);
                }
            }
        }
        return result;
    }

    private static boolean isCleanupCandidate(PokemonEntity entity) {
        // protectOwned runs first and strips the marker from owned Pokemon, so they fail both
        // tests.
        return !protectOwned(entity)
                && (isMarked(entity) || isLegacyOrphanCandidate(entity));
    }

    private static boolean isLegacyOrphanCandidate(PokemonEntity entity) {
        if (entity == null || entity.getPokemon().getOwnerUUID() != null) return false;
        // Unmarked legacy opponents are recognised by being uncatchable and
        // carrying the battle-end revert flag.
        Pokemon pokemon = entity.getPokemon();
        // Both conditions are required: being uncatchable alone or having the revert flag alone
        // does not qualify.
        return !UncatchableProperty.INSTANCE.isCatchable(entity)
                && pokemon.getPersistentData().contains(LEGACY_REVERT_KEY);
    }

    private static UUID markedBattleId(Pokemon pokemon) {
        // A missing, blank or malformed battle_uuid yields null, which tick treats as no active
        // battle.
        if (pokemon == null || !pokemon.getPersistentData().contains(MARKER_KEY)) return null;
        return uuid(pokemon.getPersistentData().getCompound(MARKER_KEY).getString(BATTLE_ID_KEY));
    }

    private static void discard(PokemonEntity entity, String reason) {
        // Ownership is checked again right before discarding, so an owned entity that reaches this
        // point is released instead.
        if (protectOwned(entity)) return;
        CobbleNpcOwnedPokemonDrops.release(entity);
        if (!entity.isRemoved()) entity.discard();
        CobbleNpcMod.LOGGER.info(
                "Removed orphaned temporary battle Pokemon {} ({})", entity.getUUID(), reason);
    }

    private static void putUuid(CompoundTag target, String key, UUID value) {
        if (value != null) target.putString(key, value.toString());
    }

    /**
     * Returns null for null, blank or unparseable text instead of throwing.
     */
    private static UUID uuid(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private record PendingCheck(PokemonEntity entity, long firstSeenTick) {
    }
}
