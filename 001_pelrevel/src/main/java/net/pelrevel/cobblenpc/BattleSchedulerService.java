/*
 * Runs scripted battles between one player and a cloned NPC trainer or Pokémon actor, started by
 * command, by a spawner encounter, after a scene, or by walking into a configured area. The public
 * static methods only forward to the nested ActorRuntime, which keeps every live run in static
 * maps keyed by run id and actor UUID, plus reservation leases and per-room cooldowns. Each run
 * moves through SPAWNING, INTRO, STARTING, BATTLING, OUTRO, AFTER_ACTIONS and CLOSING, pushed by
 * battle callbacks from the battle starter and by a per-tick handler that also enforces deadlines.
 * Area triggers come from an asynchronous rescan of scheduler files every 100 ticks, rebuilt into
 * an index that is checked against player positions every 10 ticks.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.pelrevel.cobblenpc.platform.event.ServerEntityEvents;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneService;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounter;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounterPlacement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class BattleSchedulerService {
    /**
     * Key under the NPC's extra data whose compound holds the run id and the HidePrelude flag; a
     * marked NPC with no live run is discarded when it loads.
     */
    public static final String MARKER = ActorRuntime.MARKER;

    /**
     * Outcome of a scheduler call: message is a short reason code shown to players or used as a
     * translation key, and run is the run id string or empty.
     */
    public record Result(boolean success, String message, String run) {}

    /**
     * Safe to call repeatedly; the runtime registers its event hooks only once.
     */
    public static void register() {
        ActorRuntime.register();
    }

    /**
     * Queues the start instead of starting now; the tick handler starts it once the player's
     * current scene has ended.
     */
    public static void startAfterScene(ServerPlayer player, String path) {
        ActorRuntime.startAfterScene(player, path);
    }

    public static boolean ownsPlayer(UUID player) {
        return ActorRuntime.ownsPlayer(player);
    }
    public static boolean ownsNpc(UUID npc) {
        return ActorRuntime.ownsNpc(npc);
    }
    public static UUID progressIdentity(UUID npc) {
        return ActorRuntime.progressIdentity(npc);
    }
    /**
     * Delegates to the runtime, which limits scheduler NPCs to scheduler requests from their own
     * player while the run is STARTING.
     */
    static boolean permitsRequest(UUID player, UUID npc, CobbleNpcBattleRequestService.Source source) {
        return ActorRuntime.permitsRequest(player, npc, source);
    }
    /**
     * Delegates to the runtime, which checks that a leased player's battle holds exactly that
     * player and the run's own actor.
     */
    static boolean permitsBattle(UUID player, BattleSide first, BattleSide second) {
        return ActorRuntime.permitsBattle(player, first, second);
    }
    static BattlePresentationData presentation(UUID npc, CobbleTrainerData trainer) {
        return ActorRuntime.presentation(npc, trainer);
    }
    static boolean deferTerminalActions(UUID npc) {
        return ActorRuntime.deferTerminalActions(npc);
    }
    static boolean permitsAfterActions(UUID player, UUID npc) {
        return ActorRuntime.permitsAfterActions(player, npc);
    }
    public static Result validate(ServerPlayer viewer, String json) {
        return ActorRuntime.validate(viewer, json);
    }
    public static String preview(ServerPlayer viewer, String json) throws Exception {
        return ActorRuntime.preview(viewer, json);
    }
    public static Result start(ServerPlayer player, String path) {
        return ActorRuntime.start(player, path);
    }
    /**
     * A non-null origin switches the runtime into hidden-trainer mode, where the spawner picks the
     * actor's position and the prelude overrides parts of the file.
     */
    static Result startHiddenTrainer(ServerPlayer player, String path, BlockPos origin,
            NpcSpawnerEncounter.Prelude prelude, Runnable battleStarted) {
        return ActorRuntime.start(player, path, origin, prelude, battleStarted);
    }
    /**
     * Dry run for a spawner: applies the same prelude overrides as a start and prepares the
     * trainer, presentation and scenes without spawning anything, throwing on the first problem.
     */
    static void validateHiddenTrainer(ServerLevel world, String path,
            NpcSpawnerEncounter.Prelude prelude) throws Exception {
        BattleSchedulerData data = ActorRuntime.loadForStart(path, prelude);
        // The file's dimension string must equal the level's dimension id, otherwise the encounter
        // cannot run here.
        if (!data.dimension.equals(world.dimension().location().toString()))
            throw new IllegalArgumentException("wrong_dimension");
        ActorRuntime.prepare(data, world);
    }
    /**
     * True only for a tracked actor whose run came from a prelude with a blank presentation;
     * untracked NPCs and command starts keep their presentation.
     */
    static boolean skipEncounterPresentation(UUID npc) {
        ActorRuntime.Run run = ActorRuntime.NPCS.get(npc);
        return run != null && !run.playPresentation;
    }
    static void battleStarted(UUID npc, UUID battle) {
        ActorRuntime.battleStarted(npc, battle);
    }
    static void battleFinished(UUID npc, UUID battle, String outcome) {
        ActorRuntime.battleFinished(npc, battle, outcome);
    }
    static void battleStartFailed(UUID npc, String reason) {
        ActorRuntime.battleStartFailed(npc, reason);
    }
    public static Result cancel(MinecraftServer server, String id) {
        return ActorRuntime.cancel(server, id);
    }
    public static Result cancelPlayer(ServerPlayer player) {
        return ActorRuntime.cancelPlayer(player);
    }
    public static JsonArray status() {
        return ActorRuntime.status();
    }
    public static JsonObject areaOperation(
            MinecraftServer server, String path, Boolean enabled) throws Exception {
        return ActorRuntime.areaOperation(server, path, enabled);
    }
    static Map<String, BattleSchedulerAreaRepository.Cached> guideFiles() {
        return ActorRuntime.guideFiles();
    }
    static boolean guideEnabled(String path, BattleSchedulerData data) {
        return ActorRuntime.guideEnabled(path, data);
    }
    static boolean guideBusy(BattleSchedulerData data) {
        return ActorRuntime.guideBusy(data);
    }

    /**
     * Every scheduler message key shares this prefix, so a key such as "started" becomes
     * message.cobble_npc.scheduler.started.
     */
    public static Component message(String key, Object... args) {
        return Component.translatable("message.cobble_npc.scheduler." + key, args);
    }

    /**
     * Turns an exception into a one-line reason for chat and results: falls back to the class name
     * for an empty message, flattens CR, LF and tab to spaces and keeps at most 180 characters.
     */
    static String safe(Throwable error) {
        String value = error.getMessage();
        if (value == null || value.isBlank()) value = error.getClass().getSimpleName();
        value = value.replaceAll("[\\r\\n\\t]", " ");
        return value.substring(0, Math.min(value.length(), 180));
    }

    private static Result unavailable() {
        return new Result(false, "customnpcs_required", "");
    }

    private BattleSchedulerService() {}

    /**
     * Holds all scheduler state; every map here is touched only from server-thread code such as
     * tick, event hooks and entry points that demand the server thread.
     */
    private static final class ActorRuntime {
        public static final String MARKER = "CobbleBattleSchedulerRun";
        /**
         * Insertion order keeps status output and the per-tick loop in start order.
         */
        private static final Map<UUID, Run> RUNS = new LinkedHashMap<>();
        /**
         * Maps the UUID of each spawned actor to its run; an entry is added before the entity
         * joins the world so the load hook does not treat it as a leftover.
         */
        private static final Map<UUID, Run> NPCS = new HashMap<>();
        /**
         * Holds one lease per run tying together the run id, the player, the room key and the
         * area, so a player or room cannot take part in two runs.
         */
        private static final BattleSchedulerReservations LEASES = new BattleSchedulerReservations();
        /**
         * Room key to the overworld game time at which the room may start again; expired entries
         * are removed every tick.
         */
        private static final Map<String, Long> COOLDOWNS = new HashMap<>();
        private static final BattleSchedulerAreaIndex AREAS = new BattleSchedulerAreaIndex();
        /**
         * Last scan result, always swapped as a whole new map, so comparing references shows
         * whether it changed while a scan was in flight.
         */
        private static Map<String, BattleSchedulerAreaRepository.Cached> areaFiles = Map.of();
        private static BattleSchedulerAreaControl areaControl;
        /**
         * Snapshot used to skip area checks for players who have not moved; including areaRevision
         * makes every snapshot stale after the index is rebuilt.
         */
        private record Position(String dimension, double x, double y, double z,
            long revision, boolean creative) {}
        private static final Map<UUID, Position> POSITIONS = new HashMap<>();
        private static long areaRevision;
        /**
         * Bumped by clear so an asynchronous scan started before a restart or stop drops its
         * result.
         */
        private static long generation;
        /**
         * Stops a second scan from starting while one is still running.
         */
        private static boolean scanning;
        /**
         * Area paths each player was inside at their last check; a start happens only on the edge
         * from outside to inside.
         */
        private static final Map<UUID, Set<String>> INSIDE = new HashMap<>();
        /**
         * Overworld game time of the next rescan; setting it to 0 forces a rescan on the next
         * tick.
         */
        private static long reloadAt;
        private static boolean registered;

        private enum State { SPAWNING, INTRO, STARTING, BATTLING, OUTRO, AFTER_ACTIONS, CLOSING }
        /**
         * Mutable state of one scheduled battle; the fields not marked final change as the state
         * machine moves on.
         */
        private static final class Run {
            final UUID id = UUID.randomUUID();
            final ServerPlayer player;
            final ServerLevel world;
            final BattleSchedulerData data;
            final String path;
            final Prepared prepared;
            final long created;
            LivingEntity npc;
            State state = State.SPAWNING;
            UUID battle;
            long deadline;
            /**
             * True while a scene this run started is playing, so finish knows to stop it.
             */
            boolean ownsScene;
            /**
             * Outcome the run will finish with after its after-actions; finish compares it with
             * the finish reason to tell recovery whether the run ended normally.
             */
            String endingOutcome;
            /**
             * Set when a battle request was turned into after-actions; the tick handler then
             * starts the battle again once those actions have drained.
             */
            boolean resumeBattle;
            /**
             * Server tick count, not game time, before which after-actions are not considered
             * finished.
             */
            int afterActionsReadyTick;
            /**
             * Default reason when STARTING stalls; battleStartFailed overwrites it with the
             * engine's reason.
             */
            String startFailure = "battle_start_failed";
            /**
             * Player position and yaw at creation, used to send the player back if the start fails
             * after a teleport.
             */
            final BattleSchedulerData.Point original;
            boolean moved;
            /**
             * Callback from a spawner encounter; non-null only for hidden-trainer runs, which also
             * changes whether a cooldown is applied.
             */
            final Runnable encounterStarted;
            /**
             * False only when a prelude is given and its presentation is blank.
             */
            final boolean playPresentation;
            /**
             * Set once battleStarted has accepted a battle for this run.
             */
            boolean didStartBattle;

            Run(ServerPlayer player, ServerLevel world, String path,
                    BattleSchedulerData data, Prepared prepared, long now,
                    NpcSpawnerEncounter.Prelude prelude, Runnable encounterStarted) {
                this.player = player;
                this.world = world;
                this.path = path;
                this.data = data;
                this.prepared = prepared;
                this.created = now;
                this.encounterStarted = encounterStarted;
                // With no prelude the presentation plays; with prelude presentation "" it does
                // not; with "@inherit" or a profile path it does.
                this.playPresentation = prelude == null
                    || !prelude.presentation().isBlank();
                this.original = new BattleSchedulerData.Point(
                    player.getX(), player.getY(), player.getZ(), player.getYRot());
            }
        }
        /**
         * Everything resolved before spawning: the adjusted trainer, the actor NBT to clone, the
         * presentation and the parsed scenes keyed by path.
         */
        private record Prepared(CobbleTrainerData trainer, CompoundTag entityNbt,
            BattlePresentationData presentation, Map<String, SceneDocument> scenes) {}

        /**
         * Wires the tick handler, the leftover cleanup on entity load, startup and shutdown resets
         * and the rescan trigger on data pack reload.
         */
        public static void register() {
            if (registered) return;
            registered = true;
            ServerTickEvents.END_SERVER_TICK.register(ActorRuntime::tick);
            // A marked NPC loading while no run tracks its UUID is a leftover from an earlier run
            // or server session.
            ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
                if (entity instanceof LivingEntity npc
                    && CobbleNpcActorData.isNpc(npc) && hasMarker(npc)
                    && !NPCS.containsKey(entity.getUUID())) {
                    // Removal is deferred to a server task and checked again there, because a run
                    // may register the UUID before the task runs.
                    world.getServer().execute(() -> {
                        if (!NPCS.containsKey(entity.getUUID()) && hasMarker(npc)) entity.discard();
                    });
                }
            });
            // Every run from a previous session is gone, so state is reset, the area control file
            // is loaded and any marked NPC already in a loaded level is removed.
            ServerLifecycleEvents.SERVER_STARTED.register(server -> {
                clear();
                areaControl = new BattleSchedulerAreaControl(
                    DochiEditorPaths.editorRoot().resolve(
                        "cobblemon/battle_scheduler_area_state.json"));
                areaControl.load();
                // Automatic entry stays off while the control file is unreadable, since
                // rebuildAreas and guideEnabled both need areaControl.enabled.
                if (!areaControl.readable()) CobbleNpcMod.LOGGER.error(
                    "Battle Scheduler area controls could not be read; automatic entry is disabled until the control file is repaired.");
                for (ServerLevel world : server.getAllLevels()) {
                    for (var e : world.getAllEntities()) {
                        if (e instanceof LivingEntity npc
                            && CobbleNpcActorData.isNpc(npc) && hasMarker(npc)) e.discard();
                    }
                }
            });
            // Pending scene starts are dropped first so none starts during shutdown; runs are
            // finished from a copy because finish removes from RUNS, with exit false so nobody is
            // teleported.
            ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
                SCENE_STARTS.clear();
                for (Run run : List.copyOf(RUNS.values())) finish(run, "server_stopped", false);
                clear();
            });
            // Setting reloadAt to 0 makes the next tick rescan scheduler files after a reload.
            ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> reloadAt = 0L);
        }

        /**
         * Drops all runtime state; bumping generation discards scans in flight and bumping
         * areaRevision invalidates every stored position.
         */
        private static void clear() {
            RUNS.clear();
            NPCS.clear();
            LEASES.clear();
            COOLDOWNS.clear();
            INSIDE.clear();
            POSITIONS.clear();
            AREAS.clear();
            BattleSchedulerAreaGuide.clear();
            areaFiles = Map.of();
            areaControl = null;
            reloadAt = 0L;
            scanning = false;
            generation++;
            areaRevision++;
        }

        /**
         * True when the NPC's extra data carries the scheduler marker compound.
         */
        private static boolean hasMarker(LivingEntity npc) {
            return CobbleNpcActorData.extra(npc) != null
                && CobbleNpcActorData.extra(npc).contains(MARKER);
        }

        /**
         * A player belongs to the scheduler exactly while a lease names them.
         */
        public static boolean ownsPlayer(UUID player) {
            return LEASES.player(player) != null;
        }
        public static boolean ownsNpc(UUID npc) {
            return NPCS.containsKey(npc);
        }
        /**
         * Scheduler actors are fresh clones with random UUIDs, so progress is keyed by the file's
         * progress identity instead; any other NPC keeps its own UUID.
         */
        public static UUID progressIdentity(UUID npc) {
            Run run = NPCS.get(npc);
            return run == null ? npc : run.data.progressIdentity();
        }

        /**
         * Scheduler requests pass only for the run's own player while it is STARTING; other
         * sources pass only for non-scheduler NPCs and players with no lease.
         */
        static boolean permitsRequest(
                UUID player, UUID npc, CobbleNpcBattleRequestService.Source source) {
            Run run = NPCS.get(npc);
            if (source == CobbleNpcBattleRequestService.Source.SCHEDULER) {
                return run != null && run.player.getUUID().equals(player)
                    && run.state == State.STARTING;
            }
            return run == null && !ownsPlayer(player);
        }

        /**
         * Players without a lease are not restricted; a leased player's battle must have exactly
         * two actors, the player and the run's actor.
         */
        static boolean permitsBattle(
                UUID player, BattleSide first, BattleSide second) {
            BattleSchedulerReservations.Lease lease = LEASES.player(player);
            if (lease == null) return true;
            Run run = RUNS.get(lease.run());
            // Only a STARTING run with a spawned actor may open a battle; a missing run or any
            // other state rejects it.
            if (run == null || run.state != State.STARTING || run.npc == null) return false;
            int participants = 0;
            for (BattleSide side : List.of(first, second)) {
                for (BattleActor actor : side.getActors()) {
                    participants++;
                    // The player side must be this player and no one else.
                    if (actor instanceof PlayerBattleActor) {
                        if (!actor.getUuid().equals(player)) return false;
                        continue;
                    }
                    // A Pokémon actor counts only if it is a marked temporary opponent whose
                    // marker names this run's actor and this player, compared as UUID strings.
                    if (actor instanceof PokemonBattleActor wild) {
                        PokemonEntity entity = wild.getEntity();
                        if (entity == null
                            || !CobbleNpcTemporaryBattlePokemon.isMarked(entity)) return false;
                        var marker = entity.getPokemon().getPersistentData()
                            .getCompound("cobble_npc:temporary_battle_opponent");
                        if (!run.npc.getUUID().toString()
                            .equals(marker.getString("npc_uuid"))
                            || !player.toString().equals(marker.getString("player_uuid"))) {
                            return false;
                        }
                        continue;
                    }
                    // Any other actor must be backed by the run's own NPC entity.
                    if (!(actor instanceof EntityBackedBattleActor<?> backed)
                        || backed.getEntity() == null
                        || !backed.getEntity().getUUID().equals(run.npc.getUUID())) {
                        return false;
                    }
                }
            }
            // Example: player plus trainer gives 2 and passes; a second player or a second trainer
            // makes 3 and fails even if each actor passed its check.
            return participants == 2;
        }
        /**
         * Untracked NPCs load the presentation from their trainer profile; scheduler actors use
         * the one resolved in prepare, which the file or a prelude may have overridden.
         */
        static BattlePresentationData presentation(UUID npc, CobbleTrainerData trainer) {
            Run run = NPCS.get(npc);
            if (run == null) {
                return BattlePresentationRepository.load(
                    trainer.presentationProfile(), trainer.battleType());
            }
            return run.prepared.presentation();
        }
        /**
         * Terminal actions are deferred for every actor a run tracks.
         */
        static boolean deferTerminalActions(UUID npc) {
            return NPCS.containsKey(npc);
        }

        /**
         * Runs the full prepare against the viewer's level so clone, trainer, presentation and
         * scene errors surface; any exception or linkage error becomes a failed Result with its
         * reason.
         */
        public static Result validate(ServerPlayer viewer, String json) {
            try {
                BattleSchedulerData data = BattleSchedulerData.fromJson(json);
                data.validate(true);
                prepare(data, (ServerLevel) viewer.level());
                return new Result(true, "validated", "");
            } catch (Exception | LinkageError failure) {
                return new Result(false, safe(failure), "");
            }
        }

        /**
         * Builds a JSON bundle of actor visuals, name, party presentation and serialized scenes
         * for the editor; busy players are refused so the preview does not clash with a live run.
         */
        public static String preview(ServerPlayer viewer, String json) throws Exception {
            if (ownsPlayer(viewer.getUUID()) || SceneService.active(viewer)
                || BattleRegistry.getBattleByParticipatingPlayer(viewer) != null) {
                throw new IllegalArgumentException("player_busy");
            }
            BattleSchedulerData data = BattleSchedulerData.fromJson(json);
            // Forced on so a disabled file can still be previewed.
            data.enabled = true;
            Prepared prepared = prepare(data, (ServerLevel) viewer.level());
            // The throwaway clone lives only inside this method and is discarded in the finally
            // block even when building the bundle throws.
            Entity entity = CobbleNpcClones.create(prepared.entityNbt().copy(), viewer.serverLevel());
            if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)) {
                throw new IllegalArgumentException("clone_not_customnpc");
            }
            try {
                if (data.actorType.equals("pokemon")) {
                    prepared.trainer().toNpcAppearance().saveToNpc(npc);
                }
                var visual = CobbleNpcClones.visual(npc);
                String actor = visual.toString();
                // Caps the actor visual at 65536 characters and the whole bundle at 3 MiB (3 *
                // 1024 * 1024 = 3145728 characters).
                if (actor.length() > 65536) {
                    throw new IllegalArgumentException("preview_actor_too_large");
                }
                JsonObject result = new JsonObject();
                result.addProperty("actor", actor);
                result.addProperty("name", prepared.trainer().name());
                // The round shown matches what the viewer would face now, chosen from their clear
                // count under the file's progress identity.
                int round = prepared.trainer().roundIndex(
                    CobbleTrainerProgressStore.get(viewer, data.progressIdentity()).clearCount());
                result.addProperty("presentation", BattlePresentationParty.forTrainer(
                    prepared.presentation(), viewer, prepared.trainer().round(round)));
                JsonObject scenes = new JsonObject();
                prepared.scenes().forEach((path, scene) ->
                    scenes.addProperty(path, scene.serialize()));
                result.add("scenes", scenes);
                String bundle = result.toString();
                if (bundle.length() > 3 * 1024 * 1024) {
                    throw new IllegalArgumentException("preview_too_large");
                }
                return bundle;
            } finally {
                entity.discard();
            }
        }

        /**
         * Resolves the trainer either from a clone of the configured NPC ("existing") or from
         * stored trainer JSON chosen by actor type, then checks it, fixes its presentation and
         * loads the scenes.
         */
        private static Prepared prepare(BattleSchedulerData data, ServerLevel world) throws Exception {
            data.validate(true);
            CompoundTag clone = BattleSchedulerActorSource.load(data, world.getServer());
            CobbleTrainerData trainer;
            if (data.profileMode.equals("existing")) {
                // A temporary entity is built from a copy of the NBT so the clone tag stays
                // unchanged for later spawns; the finally block discards it.
                Entity template = CobbleNpcClones.create(clone.copy(), world);
                try {
                    if (!(template instanceof LivingEntity npc)
                        || !CobbleNpcActorData.isNpc(npc)) {
                        throw new IllegalArgumentException("clone_not_customnpc");
                    }
                    // The template gets a random UUID before its binding is read, and its resolved
                    // trainer is invalidated afterwards.
                    template.setUUID(UUID.randomUUID());
                    if (!CobbleApplyBindingStore.hasBattleProfile(npc)) {
                        throw new IllegalArgumentException("clone_profile_missing");
                    }
                    trainer = CobbleApplyBindingStore.resolveTrainer(npc);
                    CobbleApplyBindingStore.invalidateTrainer(npc);
                } finally {
                    if (template != null) template.discard();
                }
            } else {
                trainer = CobbleTrainerJsonCodec.decode(ServerJsonStorage.load(
                    data.actorType.equals("pokemon")
                        ? "cobble_npc:pokemon_itself" : "cobble_npc:trainer",
                    data.trainer));
            }
            // A disabled trainer, or a trainer whose battle type differs from the file's actor
            // type, is rejected.
            if (!trainer.enabled() || !trainer.battleType().equals(data.actorType)) {
                throw new IllegalArgumentException("trainer_type_mismatch");
            }
            String presentation = data.presentation.isBlank()
                ? trainer.presentationProfile() : data.presentation;
            // The chosen presentation path goes through the same path check as scheduler files
            // before it is loaded.
            BattleSchedulerData.path(presentation);
            BattlePresentationData visual = BattlePresentationData.fromJson(ServerJsonStorage.load(
                "cobble_npc:battle_presentation", presentation));
            // Rebuilds the trainer with positioning turned off and the chosen presentation;
            // beginBattle supplies the spawn point as the battle anchor instead.
            trainer = new CobbleTrainerData(trainer.enabled(), trainer.name(), trainer.aiSkill(),
                trainer.battleType(), trainer.format(), trainer.party(), trainer.pokemon(),
                trainer.appearance(), trainer.options().withPositioning(
                    trainer.options().positioning().withEnabled(false)),
                trainer.rounds(), presentation, trainer.trainerNameSource(),
                trainer.generalInventory(), trainer.trainerKey());
            Map<String, SceneDocument> scenes = new HashMap<>();
            // Blank scene slots are skipped and a path shared by several outcomes is loaded once;
            // each scene must have a playable anchor and gets conflict set to ignore.
            for (String path : List.of(data.introScene, data.winScene, data.lossScene, data.fleeScene)) {
                if (path.isBlank() || scenes.containsKey(path)) continue;
                SceneDocument scene = SceneService.load(path);
                scene.requirePlayableAnchor();
                var source = scene.json();
                source.addProperty("conflict", "ignore");
                scenes.put(path, new SceneDocument(source));
            }
            return new Prepared(trainer, clone, visual, Map.copyOf(scenes));
        }

        public static Result start(ServerPlayer player, String path) {
            return start(player, path, null, null, null);
        }

        /**
         * Loads and validates a scheduler file; a prelude is allowed only for command-triggered
         * trainer files and rewrites fields for a hidden spawner encounter.
         */
        private static BattleSchedulerData loadForStart(String path,
                NpcSpawnerEncounter.Prelude prelude) throws Exception {
            BattleSchedulerData.path(path);
            BattleSchedulerData data = BattleSchedulerData.fromJson(ServerJsonStorage.load(
                "cobble_npc:battle_scheduler", path));
            if (prelude != null) {
                if (!data.actorType.equals("trainer")
                    || !data.trigger.equals("command")) {
                    throw new IllegalArgumentException("invalid_hidden_trainer_source");
                }
                data.hideActorUntilBattle = true;
                // "@inherit" keeps the file's intro scene; any other value replaces it, and a
                // blank value removes the intro.
                if (!"@inherit".equals(prelude.introScene())) {
                    data.introScene = prelude.introScene();
                }
                // The presentation is replaced only by a non-blank value other than "@inherit".
                if (!prelude.presentation().isBlank()
                    && !"@inherit".equals(prelude.presentation())) {
                    data.presentation = prelude.presentation();
                }
                // Smooth transitions are turned off when the encounter has neither an intro scene
                // nor a presentation.
                if (data.introScene.isBlank() && prelude.presentation().isBlank()) {
                    data.smoothTransitions = false;
                }
                // Hidden encounters happen where the player stands: no teleport, no exit move, no
                // area trigger and admission that allows spectators.
                data.teleportPlayer = false;
                data.exitOnFinish = false;
                data.areaEnabled = false;
                data.admission = "spectators";
            }
            data.validate(true);
            return data;
        }

        /**
         * Checks every precondition, reserves the player and room, spawns the actor clone and, for
         * hidden trainers, starts the intro at once; any failure unwinds through finish.
         */
        private static Result start(ServerPlayer player, String path, BlockPos spawnerOrigin,
                NpcSpawnerEncounter.Prelude prelude, Runnable encounterStarted) {
            boolean hiddenTrainer = spawnerOrigin != null;
            Run run = null;
            try {
                // Runs only on the server thread for a living player who is not a spectator, since
                // all runtime maps assume that thread.
                if (player == null || player.getServer() == null
                    || !player.getServer().isSameThread()
                    || !player.isAlive() || player.isSpectator()) {
                    throw new IllegalArgumentException("invalid_player");
                }
                BattleSchedulerData data = loadForStart(path, prelude);
                if (hiddenTrainer) {
                    // Each spawner block gets its own room, named from its packed position printed
                    // as an unsigned number.
                    data.room = "dce_spawner_" + Long.toUnsignedString(spawnerOrigin.asLong());
                }
                if (!DialogueRuleRuntime.conditionsPass(
                    player, null, data.conditions)) throw new IllegalArgumentException("conditions_not_met");
                // No more than 64 runs may exist at once.
                if (RUNS.size() >= 64) throw new IllegalArgumentException("session_limit");
                if (ownsPlayer(player.getUUID())
                    || CobbleNpcBattleStarter.isPlayerReserved(player.getUUID())
                    || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                    || SceneService.active(player)) {
                    throw new IllegalArgumentException("player_busy");
                }
                MinecraftServer server = player.getServer();
                ServerLevel world = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, ResourceLocation.parse(data.dimension)));
                if (world == null || world != player.level()) {
                    throw new IllegalArgumentException("wrong_dimension");
                }
                // Overworld game time is the single clock for deadlines, cooldowns and the tick
                // handler.
                long now = server.overworld().getGameTime();
                if (now < COOLDOWNS.getOrDefault(data.roomKey(), 0L)) {
                    throw new IllegalArgumentException("room_cooldown");
                }
                // Unless teleporting or hidden, the player must be inside the area when it is
                // enabled, and within 15 blocks of spawn (225 is 15 squared); a player 16 blocks
                // away gives 256 and is rejected.
                if (!hiddenTrainer && !data.teleportPlayer
                    && (data.areaEnabled && !contains(data, player)
                    || distance(data.spawn, player) > 225.0)) {
                    throw new IllegalArgumentException("player_outside_area");
                }
                // Cheap availability check with a throwaway lease id before the costly prepare;
                // the real lease is acquired later with the run's id.
                if (!LEASES.available(new BattleSchedulerReservations.Lease(
                    UUID.randomUUID(), player.getUUID(), data.roomKey(), data.dimension,
                    data.areaEnabled ? data.area : null))) {
                    throw new IllegalArgumentException("room_or_player_busy");
                }
                if (!hiddenTrainer) checkLoaded(world, data);
                // Solo rooms reject the start while any other counted player is inside; "first"
                // rooms only while such a player is already busy.
                if (data.areaEnabled && data.admission.equals("solo")) {
                    for (ServerPlayer other : world.players()) {
                        // Spectators never count, and creative players are ignored when the file
                        // sets ignoreCreative.
                        if (other != player && !other.isSpectator()
                            && (!data.ignoreCreative || !other.isCreative())
                            && contains(data, other)) {
                            throw new IllegalArgumentException("room_occupied");
                        }
                    }
                }
                if (data.areaEnabled && data.admission.equals("first")) {
                    for (ServerPlayer other : world.players()) {
                        if (other != player && !other.isSpectator()
                            && (!data.ignoreCreative || !other.isCreative())
                            && contains(data, other) && busy(other)) {
                            throw new IllegalArgumentException("room_occupied");
                        }
                    }
                }
                Prepared prepared = prepare(data, world);
                // An exhausted rematch for a hidden trainer is reported as an ordinary failure
                // rather than an exception.
                if (hiddenTrainer && !prepared.trainer().canChallenge(
                    CobbleTrainerProgressStore.get(
                        player, data.progressIdentity()).clearCount())) {
                    return new Result(false, "rematch_exhausted", "");
                }
                run = new Run(player, world, path, data, prepared, now,
                    prelude, encounterStarted);
                // Acquiring can still fail, because leases may have changed while prepare ran.
                if (!LEASES.acquire(new BattleSchedulerReservations.Lease(
                    run.id, player.getUUID(), data.roomKey(), data.dimension,
                    data.areaEnabled ? data.area : null))) {
                    throw new IllegalArgumentException("room_or_player_busy");
                }
                // From here on the run is live, so the catch block has to finish it to free the
                // lease.
                RUNS.put(run.id, run);
                CompoundTag actorNbt = prepared.entityNbt().copy();
                BlockPos home = BlockPos.containing(
                    data.spawn.x(), data.spawn.y(), data.spawn.z());
                // Unless the NBT carries a provider snapshot, the actor's start position is set to
                // the spawn block.
                if (!actorNbt.contains("cobble_npc:provider_snapshot")) {
                    actorNbt.putIntArray("StartPosNew", new int[]{
                        home.getX(), home.getY(), home.getZ()});
                }
                Entity entity = CobbleNpcClones.create(actorNbt, world);
                if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)) {
                    if (entity != null) entity.discard();
                    throw new IllegalArgumentException("clone_not_customnpc");
                }
                run.npc = npc;
                // A fresh UUID keeps each clone apart from the source NBT and from actors of
                // earlier runs.
                entity.setUUID(UUID.randomUUID());
                CobbleApplyBindingStore.clearBattle(npc);
                prepared.trainer().saveToNpc(npc);
                if (data.actorType.equals("pokemon")) {
                    prepared.trainer().toNpcAppearance().saveToNpc(npc);
                }
                // The marker ties the entity to this run and records whether it starts hidden.
                CompoundTag marker = new CompoundTag();
                marker.putUUID("Run", run.id);
                marker.putBoolean("HidePrelude", data.hideActorUntilBattle);
                CobbleNpcActorData.extra(npc).put(MARKER, marker);
                if (hiddenTrainer) {
                    // The spawner placement picks the actor's position, and the spawn point is
                    // rewritten to it so later moves and the battle anchor use the real spot.
                    if (!NpcSpawnerEncounterPlacement.placeTrainer(
                        world, player, entity)) {
                        throw new IllegalArgumentException("position_unavailable");
                    }
                    data.spawn = new BattleSchedulerData.Point(entity.getX(),
                        entity.getY(), entity.getZ(), entity.getYRot());
                }
                entity.moveTo(data.spawn.x(), data.spawn.y(), data.spawn.z(), data.spawn.yaw(), 0f);
                entity.setDeltaMovement(Vec3.ZERO);
                npc.setHealth(npc.getMaxHealth());
                if (npc instanceof Mob mob) mob.setTarget(null);
                // The actor must fit without colliding and stay inside the world border, otherwise
                // the start fails before the entity joins the world.
                if (!world.noCollision(entity)
                    || !world.getWorldBorder().isWithinBounds(entity.getBoundingBox())) {
                    throw new IllegalArgumentException("spawn_blocked");
                }
                if (data.smoothTransitions) guideTransition(run, "arm");
                if (data.teleportPlayer) {
                    teleport(player, world, data.player);
                    run.moved = true;
                }
                // Registered before addFreshEntity so the entity load hook sees the UUID and keeps
                // the entity.
                NPCS.put(entity.getUUID(), run);
                // Hidden actors are marked hidden for the player before the entity appears.
                if (data.hideActorUntilBattle) {
                    CobbleNpcNetworking.syncBattleHidden(npc, true, player);
                }
                if (!world.addFreshEntity(entity)) {
                    throw new IllegalArgumentException("spawn_failed");
                }
                // Position and velocity are applied again after the entity joins the world.
                entity.moveTo(data.spawn.x(), data.spawn.y(), data.spawn.z(), data.spawn.yaw(), 0f);
                entity.setDeltaMovement(Vec3.ZERO);
                // The actor is locked to this player; if another holder has it the run fails as
                // actor_busy.
                if (!TrainerBattleNpcLockService.tryLock(npc, player)) {
                    throw new IllegalArgumentException("actor_busy");
                }
                enforceAdmission(run);
                // Two seconds of grace: a normal run stays SPAWNING until the tick handler calls
                // intro two game ticks after creation.
                run.deadline = now + 40;
                // Hidden trainers skip SPAWNING: the actor is shown at once when a presentation or
                // intro will play, and intro runs right away.
                if (hiddenTrainer) {
                    if (run.playPresentation
                        || !data.introScene.isBlank()) {
                        revealActor(run);
                    }
                    intro(run);
                }
                if (!hiddenTrainer) {
                    player.sendSystemMessage(message("started", data.name, run.id.toString()));
                }
                // intro may already have finished the run, for example when a scene was busy or
                // the battle request failed, so the result checks RUNS and reports startFailure if
                // the run is gone.
                return RUNS.get(run.id) == run
                    ? new Result(true, "started", run.id.toString())
                    : new Result(false, run.startFailure, "");
            } catch (Exception | LinkageError failure) {
                // Finishes a run that reached RUNS and sends a teleported player back to where
                // they stood before the start.
                if (run != null && RUNS.containsKey(run.id)) finish(run, "start_failed", false);
                if (run != null && run.moved && player.isAlive()
                    && !player.isRemoved() && player.level() == run.world) {
                    teleport(player, run.world, run.original);
                }
                return new Result(false, safe(failure), "");
            }
        }

        /**
         * Accepted only in STARTING; moves the run to BATTLING, shows a hidden trainer and calls
         * the spawner's callback.
         */
        static void battleStarted(UUID npc, UUID battle) {
            Run run = NPCS.get(npc);
            if (run == null || run.state != State.STARTING) return;
            run.battle = battle;
            run.state = State.BATTLING;
            run.didStartBattle = true;
            if (run.data.hideActorUntilBattle
                && run.data.actorType.equals("trainer")) revealActor(run);
            if (run.encounterStarted != null) run.encounterStarted.run();
        }

        /**
         * Ignored for untracked actors, closing runs, or a battle id that is not the run's current
         * battle.
         */
        static void battleFinished(UUID npc, UUID battle, String outcome) {
            Run run = NPCS.get(npc);
            if (run == null || run.state == State.CLOSING || !Objects.equals(run.battle, battle)) return;
            if (run.player.isRemoved() || !run.player.isAlive() || run.player.level() != run.world) {
                finish(run, "participant_gone", false);
                return;
            }
            // A player who left the area during the battle ends the run when cancelOnLeave is set.
            if (run.data.areaEnabled && run.data.cancelOnLeave
                && !contains(run.data, run.player)) {
                finish(run, "left_area", false);
                return;
            }
            run.battle = null;
            run.state = State.OUTRO;
            if (run.data.hideActorUntilBattle) revealActor(run);
            // The actor is locked to the player again after the battle; if that fails the run ends
            // as actor_removed.
            if (!TrainerBattleNpcLockService.tryLock(run.npc, run.player)) {
                finish(run, "actor_removed", true);
                return;
            }
            // Outcomes with a scene play it in OUTRO first; otherwise after-actions begin at once.
            String path = run.data.outcomeScene(outcome);
            if (path.isBlank()) afterBattle(run, outcome);
            else playScene(run, path, State.OUTRO, () -> afterBattle(run, outcome));
        }

        /**
         * Enters AFTER_ACTIONS, not ready for 3 server ticks, with a timeout of startTimeoutTicks
         * that the tick handler extends while dialogue or scenes run.
         */
        private static void afterBattle(Run run, String outcome) {
            if (RUNS.get(run.id) != run || run.state == State.CLOSING) return;
            run.state = State.AFTER_ACTIONS;
            run.endingOutcome = outcome;
            run.afterActionsReadyTick = run.world.getServer().getTickCount() + 3;
            run.deadline = run.world.getGameTime() + run.data.startTimeoutTicks;
        }
        /**
         * After-actions are permitted only for the run's own player in AFTER_ACTIONS or STARTING,
         * and only while the battle engine holds no reservation for the actor.
         */
        static boolean permitsAfterActions(UUID player, UUID npc) {
            Run run = NPCS.get(npc);
            return run != null && (run.state == State.AFTER_ACTIONS
                || run.state == State.STARTING)
                && run.player.getUUID().equals(player)
                && !CobbleNpcBattleStarter.hasEngineReservation(npc);
        }

        /**
         * Clears the stored hidden flag, syncs actor data and tells the player to show the actor.
         */
        private static void revealActor(Run run) {
            CobbleNpcActorData.extra(run.npc).getCompound(MARKER)
                .putBoolean("HidePrelude", false);
            CobbleNpcActorData.sync(run.npc);
            CobbleNpcNetworking.syncBattleHidden(run.npc, false, run.player);
        }

        /**
         * Without an intro scene the battle request goes out at once; otherwise it goes out when
         * the scene completes or is skipped.
         */
        private static void intro(Run run) {
            if (run.data.introScene.isBlank()) beginBattle(run);
            else playScene(run, run.data.introScene, State.INTRO, () -> beginBattle(run));
        }

        /**
         * Plays one prepared scene in the given state and continues with next; only results for
         * the same run and state are acted on.
         */
        private static void playScene(
                Run run, String path, State state, Runnable next) {
            if (run.data.smoothTransitions && state == State.OUTRO) {
                guideTransition(run, "outro");
            }
            run.state = state;
            SceneDocument scene = run.prepared.scenes().get(path);
            // Deadline is the scene duration rounded up plus 240; a duration of 100.2 gives a
            // deadline 341 ticks from now.
            run.deadline = run.world.getServer().overworld().getGameTime()
                + (long) Math.ceil(scene.duration()) + 240L;
            try {
                // A scene already playing for the player ends the run instead of being replaced.
                if (SceneService.active(run.player)) {
                    finish(run, "scene_busy", true);
                    return;
                }
                run.ownsScene = true;
                // The callback clears ownsScene; completed or skipped scenes continue, cancelled
                // ones end as scene_cancelled, anything else as scene_failed, and a throwing
                // continuation ends as runtime_error.
                if (!SceneService.play(run.player, run.npc, scene, result -> {
                    run.ownsScene = false;
                    if (RUNS.get(run.id) != run || run.state != state) return;
                    if (result == SceneService.Result.COMPLETED
                        || result == SceneService.Result.SKIPPED) {
                        try {
                            next.run();
                        } catch (RuntimeException | LinkageError failure) {
                            CobbleNpcMod.LOGGER.warn("Scheduler continuation failed {}", run.id, failure);
                            finish(run, "runtime_error", true);
                        }
                    } else {
                        finish(run, result == SceneService.Result.CANCELLED
                            ? "scene_cancelled" : "scene_failed", true);
                    }
                })) {
                    // play returned false, so no callback will come and the run is ended here.
                    run.ownsScene = false;
                    finish(run, "scene_failed", true);
                }
            } catch (RuntimeException | LinkageError failure) {
                finish(run, "scene_failed", true);
            }
        }

        /**
         * Sends the client a transition step ("arm", "outro", "closing" or "release") as a
         * response with id 0.
         */
        private static void guideTransition(Run run, String state) {
            ServerPlayNetworking.send(run.player, new BattleSchedulerNetworking.Response(
                0L, true, "scheduler_transition", state));
        }

        /**
         * Enters STARTING and asks the battle request service to start a scheduler battle anchored
         * at the spawn point, with a deadline covering startup and presentation.
         */
        private static void beginBattle(Run run) {
            run.state = State.STARTING;
            run.endingOutcome = null;
            run.resumeBattle = false;
            long now = run.world.getServer().overworld().getGameTime();
            // The round is chosen from the player's clear count for this actor.
            int round = run.prepared.trainer().roundIndex(CobbleTrainerProgressStore.get(
                run.player, run.npc.getUUID()).clearCount());
            // Deadline adds the start timeout, the presentation length and the round's start
            // delay; for example 200 + 60 + 20 is 280 ticks from now.
            run.deadline = now + run.data.startTimeoutTicks
                + run.prepared.presentation().durationTicks()
                + run.prepared.trainer().round(round).startDelayTicks();
            var result = CobbleNpcBattleRequestService.request(run.player, run.npc,
                CobbleNpcBattleRequestService.Source.SCHEDULER,
                new TrainerBattlePositioningService.Anchor(new Vec3(
                    run.data.spawn.x(), run.data.spawn.y(), run.data.spawn.z()),
                    run.data.spawn.yaw(), 0f));
            // An accepted request waits for battleStarted; an applied after-action defers the
            // battle until those actions are done; any other failure ends the run under its
            // lowercase enum name.
            if (result.accepted()) return;
            if (result.failure() == CobbleNpcBattleRequestService.Failure.AFTER_ACTION_APPLIED) {
                afterBattle(run, "after_action_applied");
                // Set after afterBattle has run so the tick handler knows to request the battle
                // again.
                run.resumeBattle = true;
            } else {
                finish(run, result.failure().name().toLowerCase(Locale.ROOT), true);
            }
        }

        /**
         * Only records the reason and logs it; the tick handler ends the run once the engine holds
         * no reservation for the actor.
         */
        static void battleStartFailed(UUID npcUuid, String reason) {
            Run run = NPCS.get(npcUuid);
            if (run == null || run.state != State.STARTING) return;
            run.startFailure = reason;
            CobbleNpcMod.LOGGER.warn(
                "Scheduler battle start stopped: file={}, reason={}, player={}, npc={}, distance={}",
                run.path, reason, run.player.position(), run.npc.position(),
                run.player.distanceToSqr(run.npc));
        }

        /**
         * An id that is not a UUID is reported as invalid_run; an unknown run as run_not_found.
         */
        public static Result cancel(MinecraftServer server, String id) {
            try {
                Run run = RUNS.get(UUID.fromString(id));
                if (run == null) return new Result(false, "run_not_found", "");
                finish(run, "cancelled", true);
                return new Result(true, "cancelled", id);
            } catch (RuntimeException failure) {
                return new Result(false, "invalid_run", "");
            }
        }

        /**
         * Cancels whichever run the player's lease points to.
         */
        public static Result cancelPlayer(ServerPlayer player) {
            BattleSchedulerReservations.Lease lease = LEASES.player(player.getUUID());
            return lease == null ? new Result(false, "run_not_found", "")
                : cancel(player.getServer(), lease.run().toString());
        }

        /**
         * One entry per live run with id, file path, player name, room key and state.
         */
        public static JsonArray status() {
            JsonArray result = new JsonArray();
            for (Run run : RUNS.values()) {
                JsonObject item = new JsonObject();
                item.addProperty("run", run.id.toString());
                item.addProperty("path", run.path);
                item.addProperty("player", run.player.getGameProfile().getName());
                item.addProperty("room", run.data.roomKey());
                item.addProperty("state", run.state.name());
                result.add(item);
            }
            return result;
        }

        /**
         * With enabled null this only reports state; otherwise it stores the control flag and
         * updates the area index for this file at once.
         */
        public static JsonObject areaOperation(
                MinecraftServer server, String path, Boolean enabled) throws Exception {
            if (!server.isSameThread()) throw new IllegalArgumentException("server_thread_required");
            BattleSchedulerData.path(path);
            BattleSchedulerData data = BattleSchedulerData.fromJson(ServerJsonStorage.load(
                "cobble_npc:battle_scheduler", path));
            if (areaControl == null) throw new IllegalArgumentException("area_control_unavailable");
            if (enabled != null) {
                // Enabling needs a valid file with bounds on and a trigger other than "command";
                // disabling has no such check.
                if (enabled) {
                    data.validate(true);
                    if (!data.areaEnabled || data.trigger.equals("command")) {
                        throw new IllegalArgumentException("area_trigger_required");
                    }
                }
                areaControl.set(path, enabled);
                // A new map replaces areaFiles, so a scan already in flight sees a different
                // reference and retries, and reloadAt 0 requests a fresh scan next tick.
                var changed = new LinkedHashMap<>(areaFiles);
                changed.put(path, new BattleSchedulerAreaRepository.Cached(
                    null, FileTime.fromMillis(-1L), -1L, data));
                areaFiles = Collections.unmodifiableMap(changed);
                rebuildAreas();
                reloadAt = 0L;
            }
            // The first failing condition names the state: unreadable controls, control off, file
            // disabled, bounds off, command trigger, else on.
            String state = !areaControl.readable() ? "unavailable"
                : !areaControl.enabled(path) ? "off" : !data.enabled ? "disabled"
                : !data.areaEnabled ? "bounds_off"
                : data.trigger.equals("command") ? "command" : "on";
            if (state.equals("on")) {
                try {
                    data.validate(true);
                } catch (IllegalArgumentException invalid) {
                    state = "invalid";
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("path", path);
            result.addProperty("state", state);
            result.addProperty("enabled", areaControl.enabled(path));
            result.addProperty("active", state.equals("on"));
            // canEnable repeats the checks the enable branch requires, including validation.
            boolean eligible = areaControl.readable() && data.enabled && data.areaEnabled
                && !data.trigger.equals("command");
            if (eligible) {
                try {
                    data.validate(true);
                } catch (IllegalArgumentException invalid) {
                    eligible = false;
                }
            }
            result.addProperty("canEnable", eligible);
            result.addProperty("runs", RUNS.values().stream()
                .filter(run -> run.path.equals(path)).count());
            // Remaining room cooldown in ticks, never below zero.
            result.addProperty("cooldownTicks", Math.max(0L, COOLDOWNS.getOrDefault(
                data.roomKey(), 0L) - server.overworld().getGameTime()));
            return result;
        }

        /**
         * Idempotent teardown: moving to CLOSING first makes later calls return early, and the
         * finally block frees the maps, the lease and the cooldown even if cleanup throws.
         */
        private static void finish(Run run, String reason, boolean exit) {
            if (RUNS.get(run.id) != run || run.state == State.CLOSING) return;
            run.state = State.CLOSING;
            if (run.data.smoothTransitions) guideTransition(run, "closing");
            try {
                if (run.ownsScene) {
                    run.ownsScene = false;
                    try {
                        SceneService.stop(run.player, SceneService.Result.CANCELLED);
                    } catch (RuntimeException | LinkageError failure) {
                        CobbleNpcMod.LOGGER.warn("Could not stop scheduler scene {}", run.id, failure);
                    }
                }
                if (run.npc != null) {
                    CobbleTrainerDialogueRuntime.cancelPendingAfterActions(
                        run.player, run.npc);
                    // The flag is true unless the run ends with the outcome recorded for its
                    // after-actions.
                    TrainerRecoveryService.schedulerFinished(
                        run.player, run.npc, !Objects.equals(run.endingOutcome, reason));
                    // The nested finally blocks make sure the lock is released, a hidden actor is
                    // shown again and the actor is discarded even if an earlier step throws.
                    try {
                        CobbleNpcBattleStarter.cancelSchedulerBattle(run.npc, reason);
                    } finally {
                        try {
                            TrainerBattleNpcLockService.release(run.npc.getUUID());
                        } finally {
                            if (run.data.hideActorUntilBattle) {
                                CobbleNpcNetworking.syncBattleHidden(
                                    run.npc, false, run.player);
                            }
                            run.npc.discard();
                        }
                    }
                }
            } catch (RuntimeException | LinkageError failure) {
                CobbleNpcMod.LOGGER.warn("Could not completely stop scheduler run {}", run.id, failure);
                // The failure path still discards the actor before the finally block runs.
                if (run.npc != null) run.npc.discard();
                return;
            } finally {
                if (run.npc != null) NPCS.remove(run.npc.getUUID(), run);
                RUNS.remove(run.id, run);
                LEASES.release(run.id, run.player.getUUID());
                // Every run sets the room cooldown except hidden-trainer runs whose battle never
                // started.
                if (run.encounterStarted == null || run.didStartBattle) {
                    COOLDOWNS.put(run.data.roomKey(), run.world.getServer().overworld().getGameTime()
                        + run.data.cooldownTicks);
                }
                // The exit teleport happens only when requested, with no recovery pending,
                // exitOnFinish set and the player alive in the run's level.
                if (exit && !TrainerRecoveryService.pending(run.player.getUUID())
                    && run.data.exitOnFinish
                    && run.player.isAlive() && !run.player.isRemoved() && run.player.level() == run.world) {
                    teleport(run.player, run.world, run.data.exit);
                }
                if (run.data.smoothTransitions && !run.player.isRemoved()) {
                    guideTransition(run, "release");
                }
                if (!run.player.isRemoved()) {
                    // Scene reasons are shown as translated text; other reasons appear as their
                    // raw code.
                    Object displayReason = switch (reason) {
                        case "scene_cancelled", "scene_failed" -> message(reason);
                        default -> reason;
                    };
                    run.player.sendSystemMessage(message("finished", run.data.name, displayReason));
                }
            }
        }

        /**
         * A player is busy with a scheduler lease, a battle-starter reservation, an active battle
         * or a playing scene.
         */
        private static boolean busy(ServerPlayer player) {
            return ownsPlayer(player.getUUID()) || CobbleNpcBattleStarter.isPlayerReserved(player.getUUID())
                || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                || SceneService.active(player);
        }

        /**
         * For exclusive area admission, teleports every other counted player inside the area to
         * the exit and clears their area memory so coming back counts as a fresh entry.
         */
        private static void enforceAdmission(Run run) {
            if (!run.data.areaEnabled || !run.data.exclusiveAdmission()) return;
            for (ServerPlayer other : List.copyOf(run.world.players())) {
                if (other == run.player || !other.isAlive() || other.isSpectator()
                    || run.data.ignoreCreative && other.isCreative()
                    || !contains(run.data, other) || busy(other)) continue;
                teleport(other, run.world, run.data.exit);
                other.displayClientMessage(message("room_busy", run.data.name), true);
                INSIDE.remove(other.getUUID());
                POSITIONS.remove(other.getUUID());
            }
        }

        /**
         * Per server tick: queued scene starts, each run's state step, then rescans, area checks
         * and map pruning.
         */
        private static void tick(MinecraftServer server) {
            tickSceneStarts(server);
            long now = server.overworld().getGameTime();
            for (Run run : List.copyOf(RUNS.values())) {
                try {
                    // A gone, dead or moved player, or a missing or dead actor, ends the run
                    // without an exit teleport.
                    if (run.player.isRemoved() || !run.player.isAlive()
                        || run.player.level() != run.world || run.npc == null
                        || run.npc.isRemoved() || !run.npc.isAlive()) {
                        finish(run, "participant_gone", false);
                        continue;
                    }
                    if (run.data.areaEnabled && run.data.cancelOnLeave
                        && !contains(run.data, run.player)) {
                        finish(run, "left_area", false);
                        continue;
                    }
                    // Admission is enforced every 5 game ticks.
                    if (now % 5 == 0) enforceAdmission(run);
                    // While after-action sequences, recovery dialogue or scenes run, the deadline
                    // keeps moving forward.
                    if (run.state == State.AFTER_ACTIONS
                        && (TrainerActionSequence.isActive(run.player)
                        || TrainerRecoveryService.dialogueActive(run.player.getUUID())
                        || SceneService.active(run.player))) {
                        run.deadline = now + run.data.startTimeoutTicks;
                        continue;
                    }
                    // BATTLING has no deadline; the battle itself decides when it ends.
                    if (run.state != State.BATTLING && now > run.deadline) {
                        finish(run, "timeout", true);
                        continue;
                    }
                    if (run.state == State.AFTER_ACTIONS) {
                        // After the ready tick, with no queued after-actions and no pending
                        // recall, the run either requests the battle again or finishes with the
                        // recorded outcome.
                        if (server.getTickCount() >= run.afterActionsReadyTick
                            && !CobbleTrainerDialogueRuntime.hasQueuedAfterActions(
                                run.player, run.npc)
                            && !CobbleNpcBattleStarter.hasPendingRecall(run.player.getUUID())) {
                            // The battle resumes only when it was deferred, no recovery is
                            // pending, the actor is not hidden and no rewards are still pending.
                            if (run.resumeBattle
                                && !TrainerRecoveryService.pending(run.player.getUUID())
                                && !CobbleNpcLifecycle.hidden(run.npc)
                                && CobbleTrainerProgressStore.get(
                                    run.player, run.npc.getUUID())
                                    .pendingRewards().isEmpty()) {
                                beginBattle(run);
                            } else {
                                finish(run, run.endingOutcome, true);
                            }
                        }
                        continue;
                    }
                    // Example: a run created at game time 1000 stays SPAWNING until 1002, when
                    // intro runs.
                    if (run.state == State.SPAWNING && now > run.created + 1) intro(run);
                    // From created+2 on, a STARTING run whose actor has no engine reservation is
                    // treated as a stalled start and ends with startFailure.
                    if (run.state == State.STARTING && now > run.created + 2
                        && !CobbleNpcBattleStarter.hasEngineReservation(run.npc.getUUID())) {
                        finish(run, run.startFailure, true);
                    }
                } catch (RuntimeException | LinkageError failure) {
                    CobbleNpcMod.LOGGER.warn("Battle scheduler run {} failed", run.id, failure);
                    finish(run, "runtime_error", true);
                }
            }
            // At most one scan runs at a time, spaced at least 100 ticks apart.
            if (now >= reloadAt && !scanning) {
                reloadAt = now + 100L;
                reloadAreas(server);
            }
            // Area entry is checked every 10 game ticks.
            if (now % 10 == 0) tickAreas(server);
            COOLDOWNS.entrySet().removeIf(e -> now >= e.getValue());
            // Area and position memory for players no longer online is dropped.
            INSIDE.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
            POSITIONS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        }

        /**
         * Keyed by the player object, so a respawned or reconnected player's new object does not
         * match an old entry.
         */
        private static final Map<ServerPlayer, String> SCENE_STARTS = new LinkedHashMap<>();

        /**
         * A player with a lease, or one who already has a queued start, gets the busy message and
         * nothing is queued.
         */
        private static void startAfterScene(ServerPlayer player, String path) {
            if (ownsPlayer(player.getUUID())
                || SCENE_STARTS.putIfAbsent(player, path) != null) {
                player.sendSystemMessage(BattleSchedulerService.message("error", "player_busy"));
            }
        }

        /**
         * Drops entries for players whose object is no longer current or who are dead, waits while
         * a scene plays, then removes the entry and starts the run.
         */
        private static void tickSceneStarts(MinecraftServer server) {
            for (var entry : List.copyOf(SCENE_STARTS.entrySet())) {
                ServerPlayer player = entry.getKey();
                if (server.getPlayerList().getPlayer(player.getUUID()) != player
                    || !player.isAlive()) {
                    SCENE_STARTS.remove(player);
                    continue;
                }
                if (SceneService.active(player)) continue;
                SCENE_STARTS.remove(player);
                Result result = start(player, entry.getValue());
                if (!result.success()) {
                    player.sendSystemMessage(BattleSchedulerService.message(
                        "error", result.message()));
                }
            }
        }

        /**
         * Scans files off the server thread and applies the result back on it, discarding results
         * from an old generation and retrying when areaFiles was replaced during the scan.
         */
        private static void reloadAreas(MinecraftServer server) {
            scanning = true;
            long token = generation;
            Map<String, BattleSchedulerAreaRepository.Cached> previous = areaFiles;
            CompletableFuture.supplyAsync(() -> BattleSchedulerAreaRepository.scan(previous))
                .whenComplete((files, error) -> {
                    try {
                        server.execute(() -> {
                            if (generation != token) return;
                            scanning = false;
                            if (error != null) {
                                CobbleNpcMod.LOGGER.warn("Could not refresh scheduler areas", error);
                                return;
                            }
                            if (areaFiles != previous) {
                                reloadAt = 0L;
                                return;
                            }
                            if (!files.equals(areaFiles)) {
                                areaFiles = files;
                                rebuildAreas();
                            }
                        });
                    } catch (RuntimeException ignored) {
                    }
                });
        }

        /**
         * Rebuilds the area index from enabled files with bounds on, a non-command trigger and
         * their control flag set; bumping areaRevision makes every stored position stale.
         */
        private static void rebuildAreas() {
            AREAS.clear();
            areaRevision++;
            BattleSchedulerAreaGuide.clear();
            if (areaControl == null) return;
            for (var entry : areaFiles.entrySet()) {
                BattleSchedulerData data = entry.getValue().data();
                if (data != null && data.enabled && data.areaEnabled
                    && !data.trigger.equals("command")
                    && areaControl.enabled(entry.getKey())) {
                    AREAS.add(entry.getKey(), data);
                }
            }
        }
        static Map<String, BattleSchedulerAreaRepository.Cached> guideFiles() {
            return areaFiles;
        }
        /**
         * Reports a file as enabled for the guide only when the file is enabled, not
         * command-triggered and its control flag is on.
         */
        static boolean guideEnabled(String path, BattleSchedulerData data) {
            return data.enabled && !data.trigger.equals("command")
                && areaControl != null && areaControl.enabled(path);
        }
        /**
         * A room is busy for the guide while any lease holds its room key.
         */
        static boolean guideBusy(BattleSchedulerData data) {
            return LEASES.room(data.roomKey()) != null;
        }

        /**
         * Starts area-triggered runs for players who have just entered an area, skipping players
         * whose position, creative mode and area revision are unchanged.
         */
        private static void tickAreas(MinecraftServer server) {
            if (AREAS.size() == 0) {
                INSIDE.clear();
                POSITIONS.clear();
                return;
            }
            var entrants = new ArrayList<>(server.getPlayerList().getPlayers());
            // Sorting by UUID gives a fixed order when several players enter the same room on the
            // same check.
            entrants.sort(Comparator.comparing(ServerPlayer::getUUID));
            for (ServerPlayer player : entrants) {
                String dimension = player.level().dimension().location().toString();
                Position position = new Position(dimension, player.getX(), player.getY(),
                    player.getZ(), areaRevision, player.isCreative());
                // put returns the previous snapshot; an equal one means nothing changed since the
                // last check.
                if (position.equals(POSITIONS.put(player.getUUID(), position))) continue;
                Set<String> previous = INSIDE.getOrDefault(player.getUUID(), Set.of());
                Set<String> next = new HashSet<>();
                for (BattleSchedulerAreaIndex.Entry entry : AREAS.candidates(
                    dimension, player.getX(), player.getZ())) {
                    BattleSchedulerData data = entry.data();
                    if (!contains(data, player)
                        || data.ignoreCreative && player.isCreative()) continue;
                    next.add(entry.path());
                    // Only a new entry starts a run, and never for a player who already has a
                    // lease or is a spectator.
                    if (previous.contains(entry.path())
                        || ownsPlayer(player.getUUID()) || player.isSpectator()) continue;
                    Result result = start(player, entry.path());
                    if (!result.success()) {
                        // Both room-busy failures show the room_busy text; other failures show the
                        // raw reason.
                        boolean occupied = result.message().equals("room_occupied")
                            || result.message().equals("room_or_player_busy");
                        player.displayClientMessage(occupied
                            ? message("room_busy", data.name)
                            : message("error", result.message()), true);
                    }
                    // After one successful start the remaining candidates are not checked, so they
                    // are left out of the new inside set.
                    if (result.success()) break;
                }
                INSIDE.put(player.getUUID(), next);
            }
        }

        /**
         * Requires spawn, player and exit points inside build height and the border, in loaded
         * chunks, with the block and the one above free of collision, and every chunk the area
         * covers loaded.
         */
        private static void checkLoaded(ServerLevel world, BattleSchedulerData data) {
            List<BattleSchedulerData.Point> points = List.of(
                data.spawn, data.player, data.exit);
            for (BattleSchedulerData.Point point : points) {
                BlockPos pos = BlockPos.containing(point.x(), point.y(), point.z());
                if (!world.isInWorldBounds(pos) || !world.getWorldBorder().isWithinBounds(pos)
                    || !world.hasChunkAt(pos)
                    || !world.getBlockState(pos).getCollisionShape(world, pos).isEmpty()
                    || !world.getBlockState(pos.above()).getCollisionShape(world, pos.above()).isEmpty()) {
                    throw new IllegalArgumentException("position_unavailable");
                }
            }
            if (!data.areaEnabled) return;
            // Chunk index is the floored coordinate shifted right by 4; nextDown keeps an edge
            // that sits exactly on a boundary out of the next chunk, so maxX 32.0 gives chunk 1
            // and minX -1.5 gives chunk -1.
            for (int x = (int) Math.floor(data.area.minX()) >> 4;
                    x <= (int) Math.floor(Math.nextDown(data.area.maxX())) >> 4; x++) {
                for (int z = (int) Math.floor(data.area.minZ()) >> 4;
                        z <= (int) Math.floor(Math.nextDown(data.area.maxZ())) >> 4; z++) {
                    if (!world.getChunkSource().hasChunk(x, z)) {
                        throw new IllegalArgumentException("area_unloaded");
                    }
                }
            }
        }

        /**
         * Returns the squared distance, which is why callers compare it with 225 for 15 blocks.
         */
        private static double distance(BattleSchedulerData.Point point, Entity entity) {
            return entity.distanceToSqr(point.x(), point.y(), point.z());
        }

        private static boolean contains(BattleSchedulerData data, Entity entity) {
            return data.area.contains(entity.getX(), entity.getY(), entity.getZ());
        }

        /**
         * Moves the player with pitch 0 and clears their velocity so no motion carries over.
         */
        private static void teleport(
                ServerPlayer player, ServerLevel world, BattleSchedulerData.Point point) {
            player.teleportTo(world, point.x(), point.y(), point.z(), point.yaw(), 0f);
            player.setDeltaMovement(Vec3.ZERO);
        }

        public static Component message(String key, Object... args) {
            return Component.translatable("message.cobble_npc.scheduler." + key, args);
        }

        /**
         * Same reason formatting as the outer class: class name for empty messages, control
         * characters flattened, 180 characters at most.
         */
        static String safe(Throwable error) {
            String value = error.getMessage();
            if (value == null || value.isBlank()) value = error.getClass().getSimpleName();
            return value.replaceAll("[\\r\\n\\t]", " ").substring(0, Math.min(value.length(), 180));
        }
    }
}
