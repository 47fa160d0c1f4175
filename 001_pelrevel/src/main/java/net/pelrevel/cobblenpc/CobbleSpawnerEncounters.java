/*
 * Runs the spawner's wild-Pokemon and hidden-trainer encounters: it validates encounter
 * definitions, spawns a tagged wild Pokemon near the player, can play an intro scene with the
 * Pokemon frozen, and then starts a PvE battle. Each player has at most one tracked wild
 * encounter, held in a concurrent map keyed by player UUID. The end-of-tick sweep drops entries
 * whose player left, whose Pokemon was caught or removed, or whose battle ended. The static
 * helpers read the instance set by register and return empty or false until then. Hidden-trainer
 * mode goes to BattleSchedulerService and never enters the map.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.cobblenpc.platform.event.ServerEntityEvents;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.SpawnerEntityRetirementRegistry;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneService;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounter;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounterPlacement;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounterRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class CobbleSpawnerEncounters implements NpcSpawnerEncounterRuntime.Handler {
    /**
     * The tag stays on the entity after the map is cleared, which is how leftover spawns are
     * recognised when they load again.
     */
    private static final String WILD_TAG = "dochi_dce_spawner_wild";
    // Ticks a busy wild Pokemon is kept after its battle ends (e.g. while being captured)
    private static final int CAPTURE_GRACE_TICKS = 200;
    private static CobbleSpawnerEncounters instance;
    /**
     * start refuses a player who already has an entry, so a key is only written by the start call
     * that created it.
     */
    private final Map<UUID, WildEncounter> wildByPlayer = new ConcurrentHashMap<>();

    /**
     * Checks the tag only, so it also matches leftovers that are not in the map.
     */
    static boolean isEncounterWild(final PokemonEntity pokemon) {
        return pokemon.getTags().contains(WILD_TAG);
    }

    static String wildPresentation(final PokemonEntity entity) {
        if (instance == null) return "";
        for (final WildEncounter run : instance.wildByPlayer.values())
            if (run.entity == entity) return run.presentation;
        return "";
    }

    /**
     * True only during an intro-scene phase, when the id is either the encounter's player or its
     * wild Pokemon, so battles are held off until the scene ends.
     */
    static boolean blocksBattle(final UUID id) {
        if (instance == null || id == null) return false;
        for (final Map.Entry<UUID, WildEncounter> entry : instance.wildByPlayer.entrySet()) {
            final WildEncounter run = entry.getValue();
            if (run.waitingForScene && (entry.getKey().equals(id) || run.entity.getUUID().equals(id)))
                return true;
        }
        return false;
    }

    static void register() {
        final CobbleSpawnerEncounters encounters = new CobbleSpawnerEncounters();
        // The instance is set before any handler is registered, so callbacks never see it as null.
        instance = encounters;
        NpcSpawnerEncounterRuntime.register(encounters);
        SpawnerEntityRetirementRegistry.register("cobble_npc:spawner_pokemon_battle", 1000,
                (level, entity, reason) -> isPokemonInBattle(entity));
        ServerTickEvents.END_SERVER_TICK.register(encounters::tick);
        // Tagged wild Pokemon loaded without a tracked encounter are leftovers and get removed
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof final PokemonEntity pokemon && pokemon.getTags().contains(WILD_TAG)) {
                // Deferred to a server task so the check runs after loading finishes; an owned
                // Pokemon is kept, because capture gives it an owner.
                world.getServer().execute(() -> {
                    if (pokemon.getPokemon().getOwnerUUID() == null && encounters.wildByPlayer.values().stream().noneMatch(active -> active.entity == pokemon))
                        pokemon.discard();
                });
            }
        });
        // Only the tracking is cleared; the tagged entities are discarded as leftovers the next
        // time they load.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> encounters.wildByPlayer.clear());
    }

    @Override
    public String validate(final ServerLevel level, final NpcSpawnerEncounter encounter) {
        if (encounter.mode().usesPokemonSpecies()) {
            if (encounter.wild().isEmpty()) return "dochi.npc_spawner.encounter.invalid_wild";
            for (final NpcSpawnerEncounter.WildEntry entry : encounter.wild()) {
                final Species species = PokemonSpecies.getByIdentifier(entry.species());
                if (species == null || !species.getImplemented())
                    return "dochi.npc_spawner.encounter.invalid_species";
            }
            // Species modes that are not encounters have no prelude to check.
            if (!encounter.mode().isEncounter()) return "";
            try {
                if (!encounter.prelude().introScene().isBlank())
                    loadScene(encounter.prelude().introScene());
                final String presentation = encounter.prelude().presentation();
                // A blank value or "@inherit" needs no presentation file.
                if (!presentation.isBlank() && !"@inherit".equals(presentation))
                    BattlePresentationData.fromJson(ServerJsonStorage.load("cobble_npc:battle_presentation", presentation));
                return "";
            } catch (final Exception | LinkageError invalid) {
                return "dochi.npc_spawner.encounter.invalid_prelude";
            }
        }
        try {
            BattleSchedulerService.validateHiddenTrainer(level, encounter.scheduler(), encounter.prelude());
            return "";
        } catch (final Exception | LinkageError invalid) {
            return "dochi.npc_spawner.encounter.invalid_trainer";
        }
    }

    @Override
    public PokemonEntity createPokemon(final ServerLevel level, final NpcSpawnerEncounter.WildEntry entry) {
        final Species species = PokemonSpecies.getByIdentifier(entry.species());
        // Returns null for an unknown or unimplemented species, which start treats as a failed
        // spawn.
        if (species == null || !species.getImplemented()) return null;
        final PokemonProperties properties = new PokemonProperties();
        properties.setSpecies(entry.species().toString());
        // Uniform level in [minLevel, maxLevel]: min 5 and max 8 give nextInt(4), which is 0 to 3,
        // so levels 5 to 8. nextInt needs a positive bound, so maxLevel must be at least minLevel.
        properties.setLevel(entry.minLevel() + level.getRandom().nextInt(entry.maxLevel() - entry.minLevel() + 1));
        return properties.createEntity(level);
    }

    private static boolean isPokemonInBattle(final Object entity) {
        if (!(entity instanceof final PokemonEntity pokemon)) return false;
        final UUID battleId = pokemon.getBattleId();
        final PokemonBattle battle = battleId == null ? null : BattleRegistry.getBattle(battleId);
        return battle != null && !battle.getEnded();
    }

    @Override
    public List<String> trainerSources() {
        return ServerJsonStorage.list("cobble_npc:battle_scheduler");
    }

    @Override
    public List<String> presentations() {
        return ServerJsonStorage.list("cobble_npc:battle_presentation");
    }

    @Override
    public List<String> introScenes() {
        return ServerJsonStorage.list("scene");
    }

    /**
     * Marks the scene JSON with conflict "ignore" and wraps it in a new SceneDocument; validate
     * and start both load scenes this way.
     */
    private static SceneDocument loadScene(final String path) {
        final SceneDocument scene = SceneService.load(path);
        scene.requirePlayableAnchor();
        final JsonObject source = scene.json();
        source.addProperty("conflict", "ignore");
        return new SceneDocument(source);
    }

    @Override
    public boolean start(final ServerPlayer player, final BlockPos origin, final NpcSpawnerEncounter encounter,
            final int maxActive, final Runnable battleStarted) {
        final UUID playerId = player.getUUID();
        // Refuses a player who is already busy with another encounter, a scheduler battle, a
        // reservation, a scene or a battle, or who has no Pokemon able to fight.
        if (wildByPlayer.containsKey(playerId)
                || BattleSchedulerService.ownsPlayer(playerId)
                || CobbleNpcBattleStarter.isPlayerReserved(playerId)
                || SceneService.active(player)
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || !CobbleNpcBattleStarter.hasAvailablePlayerPokemon(player))
            return false;
        if (encounter.mode() == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER)
            return BattleSchedulerService.startHiddenTrainer(player, encounter.scheduler(), origin,
                    encounter.prelude(), battleStarted).success();
        final ServerLevel level = player.serverLevel();
        // Caps live wild spawns per spawner origin in this level: with maxActive 2 and two
        // non-removed tracked entities, the call returns false.
        if (wildByPlayer.values().stream().filter(candidate -> candidate.level == level && candidate.origin.equals(origin)
                && !candidate.entity.isRemoved()).count() >= maxActive) return false;
        final NpcSpawnerEncounter.WildEntry entry = encounter.choose(level.getRandom());
        if (entry == null) return false;
        PokemonEntity entity = null;
        // The finally block reads this flag, so every path that returns false once an entity
        // exists, including exceptions, drops the entry and discards the entity.
        boolean started = false;
        try {
            entity = createPokemon(level, entry);
            if (entity == null || !NpcSpawnerEncounterPlacement.placeWild(level, player, entity,
                    encounter.area(origin))) return false;
            entity.addTag(WILD_TAG);
            final var run = new WildEncounter(level, origin.immutable(), entity, encounter.prelude().presentation());
            // Put before addFreshEntity so the deferred ENTITY_LOAD check finds the Pokemon
            // tracked and does not discard it.
            wildByPlayer.put(playerId, run);
            if (!level.addFreshEntity(entity)) return false;
            entity.getPokemon().setState(new SentOutState(entity));
            NpcSpawnerEncounterPlacement.grassBurst(level, entity.blockPosition());
            if (encounter.prelude().introScene().isBlank()) {
                started = startBattle(player, run, battleStarted);
            } else {
                // Set before the scene starts so blocksBattle holds off other battles; the
                // previous AI flag is restored in finishPrelude.
                run.waitingForScene = true;
                final boolean previousAi = entity.isNoAi();
                entity.setNoAi(true);
                // The result of play becomes started; the callback may run on a later tick.
                started = SceneService.play(player, entity, loadScene(encounter.prelude().introScene()),
                        result -> finishPrelude(player, run, battleStarted, previousAi, result));
            }
            return started;
        } catch (final RuntimeException | LinkageError error) {
            CobbleNpcMod.LOGGER.warn("Could not start DCE wild encounter at {}", origin, error);
            return false;
        } finally {
            if (!started && entity != null) {
                wildByPlayer.remove(playerId);
                entity.discard();
            }
        }
    }

    private static boolean startBattle(final ServerPlayer player, final WildEncounter run, final Runnable battleStarted) {
        // Only a SuccessfulBattleStart counts. The battle is recorded for the tick sweep before
        // the caller is notified.
        if (BattleBuilder.INSTANCE.pve(player, run.entity) instanceof final SuccessfulBattleStart success) {
            run.battle = success.getBattle();
            battleStarted.run();
            return true;
        }
        return false;
    }

    private void finishPrelude(final ServerPlayer player, final WildEncounter run, final Runnable battleStarted,
            final boolean previousAi, final SceneService.Result result) {
        // The tick sweep clears this flag before it cancels a scene, so the callback that
        // cancellation triggers returns here without acting.
        if (!run.waitingForScene) return;
        run.waitingForScene = false;
        run.entity.setNoAi(previousAi);
        // A battle starts only after a completed or skipped scene, with the player still alive in
        // the same level, the Pokemon present and unowned, and the player free to fight.
        if ((result == SceneService.Result.COMPLETED || result == SceneService.Result.SKIPPED)
                && player.isAlive() && !player.isRemoved() && player.level() == run.level
                && !run.entity.isRemoved() && run.entity.getPokemon().getOwnerUUID() == null
                && CobbleNpcBattleStarter.hasAvailablePlayerPokemon(player)
                && BattleRegistry.getBattleByParticipatingPlayer(player) == null) {
            try {
                if (startBattle(player, run, battleStarted)) return;
            } catch (final RuntimeException | LinkageError error) {
                CobbleNpcMod.LOGGER.warn("Could not start DCE wild encounter after its scene at {}",
                        run.origin, error);
            }
        }
        // The entry stays in the map; the next tick sees the removed entity and drops it.
        run.entity.discard();
    }

    private void tick(final MinecraftServer server) {
        final Iterator<Map.Entry<UUID, WildEncounter>> iterator = wildByPlayer.entrySet().iterator();
        while (iterator.hasNext()) {
            final var entry = iterator.next();
            final var run = entry.getValue();
            final var entity = run.entity;
            final var player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who is offline, dead or in another level counts as absent.
            final boolean absent = player == null || !player.isAlive() || player.level() != run.level;
            if (run.waitingForScene) {
                // The scene phase ends when the player is absent, the Pokemon is gone or owned, or
                // the scene is no longer playing. A scene still running is stopped as CANCELLED.
                if (absent || entity.isRemoved() || entity.getPokemon().getOwnerUUID() != null
                        || !SceneService.active(player)) {
                    run.waitingForScene = false;
                    if (player != null && SceneService.active(player))
                        SceneService.stop(player, SceneService.Result.CANCELLED);
                    if (entity.getPokemon().getOwnerUUID() == null) entity.discard();
                    iterator.remove();
                }
                continue;
            }
            if (entity.isRemoved() || entity.getPokemon().getOwnerUUID() != null) {
                iterator.remove();
                continue;
            }
            // A live battle is stopped once its player is absent.
            if (run.battle != null && !run.battle.getEnded() && absent) run.battle.stop();
            final UUID battleId = entity.getBattleId();
            final var battle = battleId == null ? null : BattleRegistry.getBattle(battleId);
            // Both the recorded battle and any battle the entity now reports must be over before
            // retirement starts.
            if ((run.battle == null || run.battle.getEnded()) && (battle == null || battle.getEnded())) {
                final long now = run.level.getGameTime();
                // Zero means no deadline yet, so it is set once: at game time 1000 the deadline is
                // 1200. A Pokemon that is not busy is discarded at once, and a busy one, such as
                // one being captured, is discarded at the deadline.
                if (run.retireAt == 0L) run.retireAt = now + CAPTURE_GRACE_TICKS;
                if (!entity.isBusy() || now >= run.retireAt) {
                    entity.discard();
                    iterator.remove();
                }
            }
        }
    }

    private static final class WildEncounter {
        final ServerLevel level;
        final BlockPos origin;
        final PokemonEntity entity;
        final String presentation;
        /**
         * Volatile because start, the scene callback, the tick sweep and blocksBattle all read or
         * write it.
         */
        volatile boolean waitingForScene;
        PokemonBattle battle;
        /**
         * Game time at which a busy Pokemon is discarded; 0 means no deadline is set.
         */
        long retireAt;

        WildEncounter(final ServerLevel level, final BlockPos origin, final PokemonEntity entity,
                final String presentation) {
            this.level = level;
            this.origin = origin;
            this.entity = entity;
            this.presentation = presentation;
        }
    }
}
