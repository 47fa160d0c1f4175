/*
 * Holds a Cobblemon battle at its start while a client-side presentation plays, then resumes it.
 * The first deferMessage or hold call for a battle runs begin. begin checks whether the battle is
 * an unstarted single-player wild or RCT encounter, or a one-on-one PvP duel. If so, it picks a
 * profile from EncounterPresentationSettings, stores a Pending entry in both maps and sends each
 * viewer a PlayPresentationPayload. Until that entry is released, deferMessage queues Showdown
 * messages, hold counts down the profile's duration and watches for cancellation, and result lets
 * viewers skip. When hold finishes the countdown it releases the entry, replays the queued
 * messages through ShowdownInterpreter and starts the battle music.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.ShowdownInterpreter;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class EncounterPresentationService {
    /**
     * Per-battle state. A key mapped to null marks a battle that was already examined and has no
     * active presentation, so ensureEncounter never runs begin for it again. Weak keys let the
     * entry go once the battle itself is no longer referenced.
     */
    private static final Map<PokemonBattle, Pending> ENCOUNTERS = new WeakHashMap<>();
    /**
     * The same Pending entries indexed by runId, so result can find a run from a client reply;
     * release and clear remove entries here.
     */
    private static final Map<UUID, Pending> RUNS = new HashMap<>();

    private EncounterPresentationService() {
    }

    /**
     * Returns true when the message was queued for replay after the presentation, and false when
     * the battle has no active presentation and nothing was stored.
     */
    public static boolean deferMessage(PokemonBattle battle, String message) {
        ensureEncounter(battle);
        final var encounter = ENCOUNTERS.get(battle);
        if (encounter == null) return false;
        encounter.messages.add(message);
        return true;
    }

    private static void ensureEncounter(PokemonBattle battle) {
        if (ENCOUNTERS.containsKey(battle)) return;
        // Marking the battle before begin runs means an early return or a failure inside begin
        // still leaves it recorded as examined, so it is never tried twice.
        ENCOUNTERS.put(battle, null);
        try {
            begin(battle);
        } catch (final RuntimeException | LinkageError e) {
            // begin may already have stored an entry and sent the start payload before failing;
            // release cancels that on the client and leaves the null marker.
            release(battle);
            CobbleNpcMod.LOGGER.warn("Encounter presentation unavailable; continuing original battle", e);
        }
    }

    /**
     * Each call counts down one unit of the profile's duration. Returns false when there is no
     * active presentation or once the queued messages have been replayed. Returns true while the
     * countdown runs, or after the battle was stopped because the encounter was cancelled or could
     * not resume.
     */
    public static boolean hold(PokemonBattle battle) {
        ensureEncounter(battle);
        final var encounter = ENCOUNTERS.get(battle);
        if (encounter == null) {
            return false;
        }
        // Cancels if the battle ended, any viewer died, disconnected or sits in another level than
        // the target, the target died or was removed, or the main player left the target's level;
        // in PvP the target is the second player.
        final var cancelled = battle.getEnded()
                || encounter.viewers.stream().anyMatch(p -> !p.isAlive() || p.hasDisconnected() || p.level() != encounter.target.level())
                || !encounter.target.isAlive()
                || encounter.target.isRemoved()
                || encounter.player.level() != encounter.target.level();
        if (cancelled) {
            release(battle);
            if (!battle.getEnded()) {
                battle.stop();
            }
            return true;
        }
        // Post-decrement: with durationTicks of 3, calls see 3, 2 and 1 and keep holding, and the
        // fourth sees 0 and resumes; with 0 the first call resumes.
        if (encounter.remaining-- > 0) {
            return true;
        }
        // Releasing before replay means any deferMessage call made while these messages are
        // interpreted finds the null marker and returns false instead of adding to this list.
        release(battle);
        try {
            for (final var message : encounter.messages) {
                // A replayed message may end the battle, so the rest are not fed once it has.
                if (battle.getEnded()) {
                    break;
                }
                ShowdownInterpreter.INSTANCE.interpret(battle, message);
            }
        } catch (final RuntimeException | LinkageError e) {
            CobbleNpcMod.LOGGER.warn("Could not resume encounter after presentation", e);
            if (!battle.getEnded()) {
                battle.stop();
            }
            return true;
        } finally {
            // Runs on success and on failure alike, emptying the released entry's queue.
            encounter.messages.clear();
        }
        final var cue = encounter.presentation.audio().battle();
        // tryParse gives null for an unparseable sound id, which, like a disabled cue, skips the
        // music.
        final var theme = cue.enabled() ? ResourceLocation.tryParse(cue.sound()) : null;
        if (theme != null) {
            // Music start is best effort: a send failure is logged at debug level and the battle
            // still counts as resumed.
            try {
                for (final var viewer : encounter.viewers) {
                    ServerPlayNetworking.send(viewer, new CobbleNpcNetworking.BattleSoundPayload(
                            battle.getBattleId(), 0, cue.sound(), cue.volume(), cue.pitch(), true, false));
                }
            } catch (final RuntimeException | LinkageError e) {
                CobbleNpcMod.LOGGER.debug("Could not start encounter battle music", e);
            }
        }
        return false;
    }

    /**
     * Reports for unknown runs or from players who are not viewers are ignored, and only "skipped"
     * on a skippable profile counts. skipped is a set, so repeats from one player count once; in
     * PvP both players must skip. Zeroing remaining makes the next hold call resume.
     */
    public static void result(ServerPlayer player, UUID runId, String result) {
        final var encounter = RUNS.get(runId);
        if (encounter == null || !encounter.viewers.contains(player)) return;
        if ("skipped".equals(result) && encounter.presentation.skippable()) {
            encounter.skipped.add(player.getUUID());
            if (encounter.skipped.size() == encounter.viewers.size()) {
                encounter.remaining = 0;
            }
        }
    }

    public static void release(PokemonBattle battle) {
        // Swapping in the null marker instead of removing the key keeps a later deferMessage or
        // hold from starting a second presentation; a second release finds null and returns.
        final var encounter = ENCOUNTERS.put(battle, null);
        if (encounter == null) {
            return;
        }
        RUNS.remove(encounter.runId);
        for (final var viewer : encounter.viewers) {
            // Each viewer is told to cancel separately, and a failed send is ignored so the other
            // viewers still get theirs.
            try {
                ServerPlayNetworking.send(viewer, new CobbleNpcNetworking.CancelPresentationPayload(
                        encounter.runId,
                        "starting"));
            } catch (final RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * Drops all state including the null markers, so battles met afterwards are examined anew, and
     * clears EncounterBattleOwnership alongside.
     */
    public static void clear() {
        ENCOUNTERS.clear();
        RUNS.clear();
        EncounterBattleOwnership.clear();
    }

    /**
     * Any early return leaves the null marker from ensureEncounter in place, so the battle runs
     * without a presentation.
     */
    private static void begin(PokemonBattle battle) {
        if (battle.getEnded() || battle.getStarted()) {
            return;
        }
        if (battle.isPvP()) {
            beginPvp(battle);
            return;
        }
        if (battle.getPlayers().size() != 1) {
            return;
        }
        LivingEntity target = null;
        String mappingKey = "";
        String mappingType = "";
        var opponentName = "";
        String mappedProfile = null;

        // The last matching actor sets target, key and type. A custom NPC trainer, a missing or
        // temporary-marked wild entity, an owned Pokémon, or a spawner wild with a blank
        // presentation aborts the whole encounter.
        for (var actor : battle.getActors()) {
            if (actor instanceof CustomNpcTrainerBattleActor) {
                return;
            }
            if (actor instanceof PokemonBattleActor wildActor) {
                final var entity = wildActor.getEntity();
                if (entity == null || CobbleNpcTemporaryBattlePokemon.isMarked(entity)) {
                    return;
                }
                if (entity.getPokemon().getOwnerUUID() != null) {
                    return;
                }
                // Spawner wilds carry their own profile; "@inherit" is kept here and later falls
                // back to the wild group's rules.
                if (CobbleSpawnerEncounters.isEncounterWild(entity)) {
                    final var spawnerPresentation = CobbleSpawnerEncounters.wildPresentation(entity);
                    if (spawnerPresentation.isBlank()) {
                        return;
                    }
                    mappedProfile = spawnerPresentation;
                }
                target = entity;
                // Wild rules are keyed by species resource id, trainer rules by entity UUID; these
                // are the keys Group.resolve looks up.
                mappingKey = entity.getPokemon().getSpecies().getResourceIdentifier().toString();
                mappingType = "pokemon";
                opponentName = actor.getName().getString();
            } else if (actor.getClass().getName().startsWith("com.gitlab.srcmc.rctapi.")
                    && actor instanceof EntityBackedBattleActor<?> npcActor) {
                target = npcActor.getEntity();
                mappingType = "trainer";
                if (target != null) {
                    mappingKey = target.getUUID().toString();
                }
                opponentName = actor.getName().getString();
            }
        }
        if (target == null || mappingType.isEmpty()) {
            return;
        }
        final var settings = EncounterPresentationRepository.load();
        // A spawner profile wins unless it is "@inherit"; otherwise the wild or rct group resolves
        // the key, and null means no presentation. Example: wild group enabled with "wild.json"
        // and a disabled rule for "cobblemon:eevee" gives null for Eevee and "wild.json" for
        // species without a rule.
        final var selectedProfile = mappedProfile != null && !"@inherit".equals(mappedProfile)
                ? mappedProfile
                : (mappingType.equals("pokemon") ? settings.wild : settings.rct).resolve(mappingKey);
        if (selectedProfile == null) {
            return;
        }
        var player = battle.getPlayers().getFirst();
        var data = BattlePresentationRepository.load(selectedProfile, mappingType);
        var encounter = new Pending(player, target, data);
        var leadPokeBall = "";
        var audio = data.audio().battle();
        var theme = audio.enabled() ? ResourceLocation.tryParse(audio.sound()) : null;
        // The player actor's battle theme is replaced only when the cue is enabled and parses; the
        // lead ball name stays empty for an empty team.
        for (var actor : battle.getActors()) {
            if (actor instanceof PlayerBattleActor playerActor) {
                if (theme != null) {
                    playerActor.setBattleTheme(theme);
                }
                if (!actor.getPokemonList().isEmpty()) {
                    leadPokeBall = actor.getPokemonList().getFirst().getEffectedPokemon()
                            .getCaughtBall().getName().toString();
                }
            }
        }
        // Entries are stored before sending, so if the send throws, ensureEncounter's release
        // finds the entry and cancels it.
        ENCOUNTERS.put(battle, encounter);
        RUNS.put(encounter.runId, encounter);
        ServerPlayNetworking.send(player, new CobbleNpcNetworking.PlayPresentationPayload(
                encounter.runId,
                target.getId(),
                BattlePresentationParty.forBattle(encounter.presentation, battle, player),
                opponentName,
                leadPokeBall,
                ""));
    }

    /**
     * Requires exactly two players, one actor per side, only player actors and an enabled pvp
     * policy; the policy's own profile is used directly, with no per-key rules.
     */
    private static void beginPvp(PokemonBattle battle) {
        if (battle.getPlayers().size() != 2
                || battle.getSide1().getActors().length != 1
                || battle.getSide2().getActors().length != 1) {
            return;
        }
        for (var actor : battle.getActors()) {
            if (!(actor instanceof PlayerBattleActor)) {
                return;
            }
        }
        var settings = EncounterPresentationRepository.load();
        var policy = settings.pvp;
        if (!policy.enabled) {
            return;
        }
        var players = List.copyOf(battle.getPlayers());
        var presentation = BattlePresentationRepository.load(policy.profile, "pvp");
        // The first player is stored as player and the second as target, and both are viewers, so
        // hold's liveness and level checks cover both.
        var encounter = new Pending(players.get(0), players.get(1), presentation, players);
        ENCOUNTERS.put(battle, encounter);
        RUNS.put(encounter.runId, encounter);
        // Each player gets a payload naming the other as opponent and carrying their own lead
        // ball; their actor's theme comes from the shared profile's cue.
        for (var player : players) {
            var opponent = players.get(0) == player ? players.get(1) : players.get(0);
            var pokeBall = "";
            for (var actor : battle.getActors()) {
                if (actor instanceof PlayerBattleActor playerActor && playerActor.getPlayerUUIDs().contains(player.getUUID())) {
                    if (!actor.getPokemonList().isEmpty()) {
                        pokeBall = actor.getPokemonList().getFirst().getEffectedPokemon()
                                .getCaughtBall().getName().toString();
                    }
                    var audio = presentation.audio().battle();
                    var theme = audio.enabled() ? ResourceLocation.tryParse(audio.sound()) : null;
                    if (theme != null) {
                        playerActor.setBattleTheme(theme);
                    }
                }
            }
            ServerPlayNetworking.send(player, new CobbleNpcNetworking.PlayPresentationPayload(
                    encounter.runId, opponent.getId(),
                    BattlePresentationParty.forBattle(presentation, battle, player), opponent.getName().getString(), pokeBall,
                    ""));
        }
    }

    /**
     * One running presentation, shared by ENCOUNTERS and RUNS; viewers is fixed at creation while
     * messages and remaining change as it runs.
     */
    private static final class Pending {
        private final UUID runId = UUID.randomUUID();
        private final ServerPlayer player;
        private final LivingEntity target;
        private final List<ServerPlayer> viewers;
        private final Set<UUID> skipped = new HashSet<>();
        private final BattlePresentationData presentation;
        private final List<String> messages = new ArrayList<>();
        /**
         * Starts at the profile's durationTicks and drops by one per hold call, reaching -1 on the
         * call that resumes.
         */
        private int remaining;

        private Pending(ServerPlayer player, LivingEntity target, BattlePresentationData presentation) {
            this(player, target, presentation, List.of(player));
        }

        private Pending(ServerPlayer player, LivingEntity target,
                BattlePresentationData presentation, List<ServerPlayer> viewers) {
            this.viewers = List.copyOf(viewers);
            this.player = player;
            this.target = target;
            this.presentation = presentation;
            this.remaining = presentation.durationTicks();
        }
    }
}
