/*
 * Runs a player's pending sequential rewards for one NPC claim in stored order, applying each
 * reward and pausing at a dialogue reward. A pause is recorded as a Waiting entry in the shared
 * static ACTIVE map keyed by player. The dialogue's close callback, finishDialogue, removes that
 * reward, checkpoints the progress and calls resume again, so a round continues across dialogues.
 * checkpoint writes the remaining rewards and the rewarded rounds back to
 * CobbleTrainerProgressStore. Terminal NPC actions are collected and applied once, after the loop.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Runs the sequential pending reward actions of a trainer NPC for a player,
 * waiting on at most one dialogue per player at a time.
 */
public final class TrainerActionSequence {
    /**
     * At most one open dialogue per player UUID; while an entry exists, resume does nothing.
     */
    private static final Map<UUID, Waiting> ACTIVE = new HashMap<>();

    private TrainerActionSequence() {
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.getUUID());
    }

    /**
     * Returns false only when no sequential reward is pending; the round is every sequential
     * reward sharing the first one's claimId. A blocked or invalid state still returns true and
     * leaves everything pending.
     */
    static boolean resume(ServerPlayer player, LivingEntity npc) {
        if (isActive(player)) return true;
        CobbleTrainerProgressStore.Progress progress = CobbleTrainerProgressStore.get(player, npc.getUUID());
        CobbleTrainerProgressStore.PendingReward first = progress.pendingRewards().stream()
                .filter(CobbleTrainerProgressStore.PendingReward::sequential).findFirst().orElse(null);
        if (first == null) return false;
        if (!valid(player, npc)) return true;
        List<CobbleTrainerProgressStore.PendingReward> round = progress.pendingRewards().stream()
                .filter(value -> value.sequential() && value.claimId().equals(first.claimId())).toList();
        // A round with more than 32 actions or more than one dialogue is left untouched.
        if (round.size() > 32
                || round.stream().filter(value -> "dialogue".equals(value.reward().type())).count() > 1) {
            return true;
        }
        List<CobbleTrainerProgressStore.PendingReward> remaining = new ArrayList<>(progress.pendingRewards());
        boolean progressed = false;
        List<CobbleTrainerRound.Reward> terminalActions = new java.util.ArrayList<>();
        List<CobbleTrainerProgressStore.PendingReward> terminalPending = new ArrayList<>();
        for (CobbleTrainerProgressStore.PendingReward action : round) {
            if ("dialogue".equals(action.reward().type())) {
                // Saves rewards already applied before the dialogue opens, so they are not applied
                // again when the sequence resumes.
                if (progressed) checkpoint(player, npc, progress, remaining, first);
                // The fresh token makes each Waiting unequal to any other with the same ids, so a
                // stale callback's conditional remove fails.
                Waiting waiting = new Waiting(npc.getUUID(), action.claimId(), action.rewardId(), new Object());
                ACTIVE.put(player.getUUID(), waiting);
                boolean opened;
                try {
                    opened = CobbleTrainerDialogueRuntime.openAfterBattle(player, npc, action.reward().key(),
                            reason -> finishDialogue(player, npc, waiting, reason));
                } catch (RuntimeException exception) {
                    // Conditional remove: only this Waiting is cleared, never a newer one.
                    ACTIVE.remove(player.getUUID(), waiting);
                    throw exception;
                }
                // If the dialogue did not open, the waiting state is cleared and the dialogue
                // reward stays pending.
                if (!opened) ACTIVE.remove(player.getUUID(), waiting);
                return true;
            }
            // A reward that fails to apply stays pending and stops the sequence.
            // Terminal actions stay pending until they are applied after the loop.
            if (action.reward().terminalNpcAction()) {
                terminalActions.add(action.reward());
                terminalPending.add(action);
                continue;
            }
            // A failed reward breaks the loop but terminal actions collected before it are still
            // removed and applied below.
            if (!CobbleTrainerRuleEngine.applyReward(player, npc, action.reward(), uuid(action.claimId()), action.rewardId())) break;
            remaining.remove(action);
            progressed = true;
        }
        // Terminal rewards leave the pending list here even when the scheduler defers them and
        // applyTerminalActions is not called.
        if (remaining.removeAll(terminalPending)) progressed = true;
        if (progressed) checkpoint(player, npc, progress, remaining, first);
        if (!BattleSchedulerService.deferTerminalActions(npc.getUUID())) {
            CobbleTrainerRuleEngine.applyTerminalActions(npc, terminalActions);
        }
        return true;
    }

    /**
     * Acts only if expected is still the active entry; any reason other than "completed", or an
     * invalid state, just clears the waiting state and leaves the dialogue reward pending.
     */
    private static void finishDialogue(ServerPlayer player, LivingEntity npc, Waiting expected, String reason) {
        if (!ACTIVE.remove(player.getUUID(), expected)) return;
        if (!"completed".equals(reason) || !valid(player, npc)) return;
        CobbleTrainerProgressStore.Progress progress = CobbleTrainerProgressStore.get(player, npc.getUUID());
        // Null if that reward was already removed, in which case nothing is saved.
        CobbleTrainerProgressStore.PendingReward head = progress.pendingRewards().stream()
                .filter(value -> value.sequential() && value.claimId().equals(expected.claimId())
                        && value.rewardId().equals(expected.rewardId())).findFirst().orElse(null);
        if (head == null) return;
        List<CobbleTrainerProgressStore.PendingReward> remaining = new ArrayList<>(progress.pendingRewards());
        remaining.remove(head);
        checkpoint(player, npc, progress, remaining, head);
        resume(player, npc);
    }

    /**
     * The round is marked rewarded only when its grant policy is not "every_clear" and no reward
     * of that claim remains; a checkpoint before a mid-round dialogue therefore never marks it.
     */
    private static void checkpoint(ServerPlayer player, LivingEntity npc, CobbleTrainerProgressStore.Progress progress,
            List<CobbleTrainerProgressStore.PendingReward> remaining, CobbleTrainerProgressStore.PendingReward completed) {
        LinkedHashSet<Integer> rewarded = new LinkedHashSet<>(progress.rewardedRounds());
        if (!"every_clear".equals(completed.grantPolicy())
                && remaining.stream().noneMatch(value -> value.claimId().equals(completed.claimId()))) {
            rewarded.add(completed.round());
        }
        CobbleTrainerProgressStore.replaceRewardState(player, npc.getUUID(), remaining, rewarded);
    }

    /**
     * 144.0 is the squared distance, 12 blocks; a reserved NPC needs the scheduler's permission
     * for after-battle actions.
     */
    private static boolean valid(ServerPlayer player, LivingEntity npc) {
        return player != null
                && player.getServer() != null
                && player.isAlive()
                && !player.isRemoved()
                && npc != null
                && npc.isAlive()
                && !npc.isRemoved()
                && !CobbleNpcLifecycle.hidden(npc)
                && player.level() == npc.level()
                && player.distanceToSqr(npc) <= 144.0D
                && (!CobbleNpcBattleStarter.isNpcReserved(npc.getUUID())
                    || BattleSchedulerService.permitsAfterActions(player.getUUID(), npc.getUUID()))
                && BattleRegistry.getBattleByParticipatingPlayer(player) == null;
    }

    static boolean isActiveFor(ServerPlayer player, LivingEntity npc) {
        Waiting waiting = ACTIVE.get(player.getUUID());
        return waiting != null && waiting.npcId().equals(npc.getUUID());
    }

    /**
     * Drops waiting entries without releasing dialogues; their later callbacks find no entry and
     * return.
     */
    public static void cancelNpc(LivingEntity npc) {
        ACTIVE.entrySet().removeIf(entry -> entry.getValue().npcId().equals(npc.getUUID()));
    }

    /**
     * The dialogue runtime is released only when the player had a waiting entry.
     */
    public static void cancelPlayer(ServerPlayer player) {
        if (player != null && ACTIVE.remove(player.getUUID()) != null) {
            DialogueRuntimeManager.releaseAll(player);
        }
    }

    static void clear() {
        ACTIVE.clear();
    }

    static int activeCount() {
        return ACTIVE.size();
    }

    /**
     * A malformed claim id becomes null and is passed on to applyReward.
     */
    private static UUID uuid(String value) {
        try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) { return null; }
    }

    private record Waiting(UUID npcId, String claimId, String rewardId, Object token) {
    }
}
