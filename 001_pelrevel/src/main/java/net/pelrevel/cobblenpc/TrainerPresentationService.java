/*
 * Plays a client-side sendout presentation when a custom NPC trainer sends a Pokémon into battle,
 * and holds the battle's dispatch queue until it ends. enqueue queues begin on the battle; begin
 * picks a presentation rule, loads its data and sends a play payload to the first player actor. It
 * then records a Pending in RUNS and returns an UntilDispatch that polls ready. The battle resumes
 * when ready returns true, either after release removes the run or once the deadline tick passes.
 * RUNS is static and shared by every battle.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.dispatch.DispatchResult;
import com.cobblemon.mod.common.battles.dispatch.DispatchResultKt;
import com.cobblemon.mod.common.battles.dispatch.UntilDispatch;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;

import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class TrainerPresentationService {
    /**
     * Keyed by a random run id. While an entry is present its battle keeps waiting; removing the
     * entry is what lets ready return true.
     */
    private static final Map<UUID, Pending> RUNS = new HashMap<>();

    private TrainerPresentationService() {}

    public static void enqueue(PokemonBattle battle, BattleActor actor, BattleMessage message) {
        // Only custom NPC trainers with at least one rule get a presentation; anything else adds
        // nothing to the dispatch queue.
        if (!(actor instanceof CustomNpcTrainerBattleActor trainer) || trainer.presentations.rules().isEmpty()) return;
        battle.dispatch(() -> begin(battle, trainer, message));
    }

    private static DispatchResult begin(PokemonBattle battle, CustomNpcTrainerBattleActor trainer, BattleMessage message) {
        try {
            if (battle.getEnded()) return DispatchResultKt.getGO();
            BattlePokemon incoming = message.battlePokemon(0, battle);
            if (incoming == null || incoming.getHealth() <= 0 || incoming.getGone()) return DispatchResultKt.getGO();
            Pair<String, String> pnx = message.pnxAndUuid(0);
            if (pnx == null) return DispatchResultKt.getGO();
            ActiveBattlePokemon active = battle.getActorAndActiveSlotFromPNX(pnx.getFirst()).getSecond();
            // If the slot already holds this exact Pokémon, the message is not a new sendout, so
            // no presentation plays.
            if (active.getBattlePokemon() == incoming) return DispatchResultKt.getGO();
            // Pokémon with no recorded slot are treated as slot 0.
            int slot = trainer.presentationSlots.getOrDefault(incoming.getUuid(), 0);
            // remaining counts the trainer's Pokémon that are not fainted or gone, including the
            // incoming one.
            int remaining = (int) trainer.getPokemonList().stream().filter(p -> p.getHealth() > 0 && !p.getGone()).count();
            int index = trainer.presentations.select(trainer.presentationRound, slot, remaining, trainer.usedPresentations);
            if (index < 0) return DispatchResultKt.getGO();
            // Every rule matching the current round, slot and remaining count is added to
            // usedPresentations, not only the selected index, and select receives that set on
            // later calls.
            for (int i = 0; i < trainer.presentations.rules().size(); i++) {
                TrainerPresentationConfig.Rule rule = trainer.presentations.rules().get(i);
                if (rule.matches(trainer.presentationRound, slot, remaining)) trainer.usedPresentations.add(i);
            }
            BattlePresentationData data = BattlePresentationRepository.loadDuringBattle(trainer.presentations.rules().get(index).profile());
            if (data == null) return DispatchResultKt.getGO();
            ServerPlayer viewer = null;
            // The viewer is the first player actor in actor order; no other player receives the
            // presentation.
            for (BattleActor other : battle.getActors()) {
                if (other instanceof PlayerBattleActor player) { viewer = player.getEntity(); break; }
            }
            if (viewer == null || viewer.isRemoved() || !viewer.isAlive()) return DispatchResultKt.getGO();
            String json = BattlePresentationParty.forSendout(data, battle, viewer, incoming, slot, remaining);
            // The deadline is in level game time, e.g. started at tick 1000 with durationTicks 60,
            // ready releases the run from tick 1060 on.
            Pending pending = new Pending(UUID.randomUUID(), battle, viewer, trainer, data,
                    viewer.serverLevel().getGameTime() + data.durationTicks());
            RUNS.put(pending.id, pending);
            try {
                ServerPlayNetworking.send(viewer, new CobbleNpcNetworking.PlayPresentationPayload(
                        pending.id, trainer.getEntity().getId(), json, trainer.getName().getString(), "",
                        incoming.getEffectedPokemon().getCaughtBall().getName().toString()));
            } catch (RuntimeException | LinkageError failure) {
                // The run is removed before rethrowing, so the outer catch logs and returns GO
                // without leaving a stale entry in RUNS.
                release(pending);
                throw failure;
            }
            return new UntilDispatch(() -> ready(pending));
        } catch (RuntimeException | LinkageError failure) {
            // Any failure is logged and answered with GO so the battle is never stalled by a
            // presentation.
            CobbleNpcMod.LOGGER.warn("Could not play trainer sendout presentation", failure);
            return DispatchResultKt.getGO();
        }
    }

    private static boolean ready(Pending p) {
        // A missing entry means release already ran, so dispatch continues.
        if (!RUNS.containsKey(p.id)) return true;
        // The run ends early, with no resume sound, when the battle ended, either entity is
        // removed or dead, or they are in different levels.
        if (p.battle.getEnded() || p.player.isRemoved() || !p.player.isAlive()
                || p.trainer.getEntity().isRemoved() || !p.trainer.getEntity().isAlive()
                || p.player.level() != p.trainer.getEntity().level()) {
            release(p);
            return true;
        }
        // Timing out releases with resume set, which may play the battle sound cue.
        if (p.player.serverLevel().getGameTime() >= p.deadline) {
            release(p, true);
            return true;
        }
        return false;
    }

    public static void result(ServerPlayer player, UUID id, String result) {
        Pending p = RUNS.get(id);
        // Unknown ids and reports from anyone but the viewer are ignored.
        if (p == null || !p.player.getUUID().equals(player.getUUID())) return;
        // A skip is honoured only when the data is skippable. Any other result string leaves the
        // run waiting for its deadline.
        if ("skipped".equals(result) && p.data.skippable()) release(p, true);
        else if ("interrupted".equals(result) || "missing_target".equals(result) || "missing_player".equals(result))
            release(p);
    }

    public static void release(PokemonBattle battle) {
        // The values are copied because release removes entries from RUNS during the loop.
        for (Pending p : List.copyOf(RUNS.values())) if (p.battle == battle) release(p);
    }

    private static void release(Pending p) { release(p, false); }

    private static void release(Pending p, boolean resume) {
        // Removing first makes release idempotent: a second call for the same run returns here
        // without sending anything.
        if (RUNS.remove(p.id) == null) return;
        try {
            // A cancel is sent on every release, including when the client reported the end
            // itself.
            ServerPlayNetworking.send(p.player, new CobbleNpcNetworking.CancelPresentationPayload(p.id, "resume"));
            BattlePresentationData.AudioCue cue = p.data.audio().battle();
            // The battle cue is sent only on a resuming release of a battle still running, with
            // the cue enabled and its sound not blank.
            if (resume && !p.battle.getEnded() && cue.enabled() && !cue.sound().isBlank()) {
                ServerPlayNetworking.send(p.player, new CobbleNpcNetworking.BattleSoundPayload(
                        p.battle.getBattleId(), 0, cue.sound(), cue.volume(), cue.pitch(), true, false));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private record Pending(UUID id, PokemonBattle battle, ServerPlayer player, CustomNpcTrainerBattleActor trainer,
            BattlePresentationData data, long deadline) {}
}
