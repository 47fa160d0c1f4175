/*
 * Keeps each player's quest progress as JSON in QuestProgressSavedData, with one entry per full
 * quest id under the player's "quests" object, and moves those entries between the QuestState
 * values. The public commands (start, turnIn, fail, abandon, reset, signal, setObjective and the
 * force variants) follow the same pattern: resolve the quest, read or create the entry, change it,
 * mark the saved data changed and call the notifier. processEvent first auto-starts eligible
 * quests. It then passes the event down each active quest's objective tree to the registered
 * runtime handlers. Once a tree counts as complete, the quest becomes ready to turn in. An
 * automatic quest then takes its delivery items, grants its rewards and finishes at once. state()
 * does not simply return the stored string: it derives availability from prerequisites and repeat
 * cooldowns. External events carry tickets from QuestExternalEventLedger and must run on the
 * server thread.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only static members: all progress lives in the saved data, and the sole mutable field here is
 * the notifier.
 */
public final class QuestProgressService {

    /**
     * Caps how many alternative delivery plans are built. "all" groups multiply their children's
     * alternatives and "required_count" groups enumerate subsets, so the number of plans can grow
     * quickly; once a list reaches this size, no further plans are added to it.
     */
    private static final int MAX_DELIVERY_PLANS = 4096;
    /**
     * Volatile so that a notifier installed by setNotifier is seen by later calls. The default
     * does nothing, so notifyChanged never needs a null check.
     */
    private static volatile ProgressNotifier notifier = player -> { };

    private QuestProgressService() {
    }

    /**
     * start, setObjective, turnIn and processEvent all call this first, so it runs on every call
     * to those paths.
     */
    public static void bootstrap() {
        QuestBootstrap.bootstrap();
        QuestObjectiveHandlers.register();
    }

    public static void setNotifier(ProgressNotifier next) {
        // A null argument restores the no-op listener instead of storing null.
        notifier = next == null ? player -> { } : next;
    }

    /**
     * The id is trimmed and lower-cased, and null becomes an empty string. An id containing a
     * colon is looked up as a full id. Otherwise every registered quest is scanned for a matching
     * local id, and the lookup fails when more than one matches. For example, "herbs" returns
     * empty if both "a:herbs" and "b:herbs" exist, so callers must then use a full id.
     */
    public static Optional<QuestDefinition> resolveQuest(String questId) {
        String clean = questId == null ? "" : questId.trim().toLowerCase();
        if (clean.contains(":")) return QuestRegistry.find(clean);
        QuestDefinition found = null;
        for (QuestDefinition quest : QuestRegistry.all()) {
            if (!quest.id().equals(clean)) continue;
            if (found != null) return Optional.empty();
            found = quest;
        }
        return Optional.ofNullable(found);
    }

    /**
     * An unknown or ambiguous quest id reports LOCKED rather than failing.
     */
    public static QuestState state(ServerPlayer player, String questId) {
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        return resolved.map(quest -> state(player, quest)).orElse(QuestState.LOCKED);
    }

    public static QuestState state(ServerPlayer player, QuestDefinition quest) {
        // A null player or quest is reported as LOCKED, never as an error.
        if (player == null || quest == null) return QuestState.LOCKED;
        JsonObject entry = entry(playerRoot(player), quest.fullId(), false);
        // With no entry, or an entry written by reset(), the stored state is ignored and
        // availability depends only on prerequisites. Context is null here, so prerequisite
        // conditions are evaluated without an entity.
        if (entry == null || QuestJson.bool(entry, "manualReset", false)) {
            return prerequisitesPass(player, null, quest) ? QuestState.AVAILABLE : QuestState.LOCKED;
        }

        // A missing state string reads as active, and an unparseable one falls back to ACTIVE.
        QuestState stored = QuestState.parse(QuestJson.string(entry, "state", "active"), QuestState.ACTIVE);
        // Only finished quests can become available again; every other stored state is returned
        // unchanged at the end.
        if (stored == QuestState.COMPLETED || stored == QuestState.FAILED) {
            String repeatMode = repeatMode(quest);
            // An "always" quest is AVAILABLE as soon as it has finished. Prerequisites are not
            // rechecked at this point.
            if ("always".equals(repeatMode)) return QuestState.AVAILABLE;
            if ("daily".equals(repeatMode) || "cooldown".equals(repeatMode)) {
                // Takes the later of the completion and failure ticks, so the cooldown counts from
                // whichever outcome happened last.
                long finished = Math.max(
                    QuestJson.longValue(entry, "completedTick", 0L),
                    QuestJson.longValue(entry, "failedTick", 0L));
                // "daily" waits 24000 ticks. "cooldown" reads repeat.cooldownTicks from the quest
                // source, defaulting to 1200 and raised to at least 1. For example, a daily quest
                // completed at tick 10000 shows COOLDOWN until tick 34000 and AVAILABLE from then
                // on.
                long cooldown = "daily".equals(repeatMode)
                    ? 24_000L
                    : Math.max(1L, QuestJson.longValue(QuestJson.object(quest.source(), "repeat"), "cooldownTicks", 1_200L));
                return currentTick(player) >= finished + cooldown ? QuestState.AVAILABLE : QuestState.COOLDOWN;
            }
        }
        return stored;
    }

    public static boolean canStart(ServerPlayer player, String questId) {
        return state(player, questId) == QuestState.AVAILABLE;
    }

    /**
     * Checks whether the quest's start policy accepts the journal, in addition to the state and
     * prerequisite checks.
     */
    public static boolean canStartFromJournal(ServerPlayer player, String questId) {
        return canStartWith(player, questId, StartTrigger.JOURNAL);
    }

    public static boolean canStartFromDialogue(ServerPlayer player, String questId) {
        return canStartWith(player, questId, StartTrigger.DIALOGUE);
    }

    /**
     * The prerequisite check repeats what state() already does for quests with no entry. It still
     * matters for repeatable quests, because state() returns AVAILABLE for a finished "always",
     * daily or cooldown quest without consulting prerequisites.
     */
    private static boolean canStartWith(ServerPlayer player, String questId, StartTrigger trigger) {
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        if (player == null || resolved.isEmpty()) return false;
        QuestDefinition quest = resolved.get();
        return allowsStart(quest, trigger)
            && state(player, quest) == QuestState.AVAILABLE
            && prerequisitesPass(player, null, quest);
    }

    /**
     * Only a stored READY_TO_TURN_IN counts; state() never derives that state.
     */
    public static boolean canTurnIn(ServerPlayer player, String questId) {
        return state(player, questId) == QuestState.READY_TO_TURN_IN;
    }

    /**
     * Starts the quest as if accepted through an NPC conversation, so the quest's dialogue
     * acceptance flag applies.
     */
    public static Result start(ServerPlayer player, LivingEntity context, String questId) {
        return start(player, context, questId, StartTrigger.DIALOGUE);
    }

    public static Result startFromJournal(ServerPlayer player, String questId) {
        return start(player, null, questId, StartTrigger.JOURNAL);
    }

    /**
     * Skips the policy, availability and prerequisite checks. It refuses only when the quest is
     * already active, ready or completed.
     */
    public static Result forceStart(ServerPlayer player, LivingEntity context, String questId) {
        return start(player, context, questId, StartTrigger.FORCE);
    }

    /**
     * Replaces the entry rather than deleting it, and drops any previous objectives, rewards and
     * repeat count. The manualReset flag makes state() fall back to prerequisites, makes start()
     * restart repeatCount at 0, stops auto-start and first-progress starts, and makes setObjective
     * refuse. A tracked quest that is reset stops being tracked.
     */
    public static Result reset(ServerPlayer player, String questId) {
        QuestDefinition quest = resolveQuest(questId).orElse(null);
        if (player == null || quest == null) return Result.failed("missing", QuestState.LOCKED);
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        JsonObject cleared = new JsonObject();
        cleared.addProperty("state", QuestState.AVAILABLE.serialized());
        cleared.addProperty("manualReset", true);
        entries(root).add(quest.fullId(), cleared);
        if (quest.fullId().equals(QuestJson.string(root, "trackedQuest", ""))) root.addProperty("trackedQuest", "");
        data.changed();
        notifyChanged(player);
        return Result.success(state(player, quest));
    }

    /**
     * Sets or clears a single objective by hand through QuestObjectiveControl. This works on
     * active, ready and completed quests alike. Clearing an objective can reopen a ready or
     * completed quest as ACTIVE.
     */
    public static Result setObjective(
        ServerPlayer player, LivingEntity context, String questId,
        String objectiveId, boolean complete
    ) {
        bootstrap();
        QuestDefinition quest = resolveQuest(questId).orElse(null);
        if (player == null || quest == null) return Result.failed("missing", QuestState.LOCKED);
        QuestDefinition.Objective objective =
            QuestObjectiveControl.find(quest.objectives(), objectiveId);
        // An unknown objective id fails with the quest's current derived state.
        if (objective == null) return Result.failed("missing_objective", state(player, quest));

        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject progress = entry(data.player(player.getUUID()), quest.fullId(), false);
        // An entry left by reset() has no real progress, so it is treated as not started.
        if (progress == null || QuestJson.bool(progress, "manualReset", false)) {
            return Result.failed("not_active", state(player, quest));
        }
        // A missing state parses as LOCKED here, which the next check rejects.
        QuestState stored = QuestState.parse(
            QuestJson.string(progress, "state", ""), QuestState.LOCKED);
        if (stored != QuestState.ACTIVE && stored != QuestState.READY_TO_TURN_IN
            && stored != QuestState.COMPLETED) {
            return Result.failed("not_active", stored);
        }

        // Migrates progress to the current quest revision first, so the change is applied to
        // values that still match the definition.
        ensureRevision(quest, progress);
        QuestObjectiveControl.set(progress, objective, complete);
        // If the tree is no longer complete, the quest returns to ACTIVE and its ready and
        // completion ticks are removed, even if it was COMPLETED. The afterCompleteExecuted flag
        // is kept, so a later completion goes through completeReady's shortcut.
        if (!objectivesComplete(quest.objectives(), objectiveValues(progress))) {
            progress.addProperty("state", QuestState.ACTIVE.serialized());
            progress.remove("completedTick");
            progress.remove("readyTick");
        } else if (stored != QuestState.COMPLETED) {
            completeReady(player, context, quest, progress);
        }
        data.changed();
        notifyChanged(player);
        return Result.success(QuestState.parse(
            QuestJson.string(progress, "state", "active"), QuestState.ACTIVE));
    }

    /**
     * Prepares a one-shot submission for an available objective of an active quest.
     * Returns null when the quest is not active or the objective does not match.
     */
    public static ObjectiveSubmission prepareObjectiveSubmission(
        ServerPlayer player, String questId, String objectiveId,
        String type
    ) {
        // Throws unless called on the server thread. It also rejects a null player before the
        // player is used below.
        requireExternalEventThread(player);
        QuestDefinition quest = resolveQuest(questId).orElse(null);
        if (quest == null) return null;
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject progress = entry(data.player(player.getUUID()), quest.fullId(), false);
        // Compares the raw stored string; only "active" allows a submission.
        if (progress == null || !"active".equals(QuestJson.string(progress, "state", ""))) {
            return null;
        }
        // A revision migration is saved even when no submission is returned.
        if (ensureRevision(quest, progress)) data.changed();

        QuestDefinition.Objective objective =
            availableSubmission(
                quest.objectives(), objectiveValues(progress), objectiveId);
        // The caller's objective type must match the leaf exactly, so a submission built for one
        // kind of objective cannot advance another.
        if (objective == null || !objective.type().equals(type)) return null;
        return new ObjectiveSubmission(player, quest, objective, progress);
    }

    /**
     * Finds the leaf with the given id if a submission could advance it now. Completed subtrees
     * are skipped. In a "sequence" group the search stops at the first incomplete required child.
     * For example, in sequence [A, B] with A incomplete, asking for B returns null. Incomplete
     * optional children before that point are still searched. Other group modes search every
     * incomplete child.
     */
    private static QuestDefinition.Objective availableSubmission(
        QuestDefinition.Objective node,
        JsonObject values,
        String objectiveId
    ) {
        if (objectivesComplete(node, values)) return null;
        if (!node.group()) return node.id().equals(objectiveId) ? node : null;
        for (QuestDefinition.Objective child : node.children()) {
            if (objectivesComplete(child, values)) continue;
            QuestDefinition.Objective found =
                availableSubmission(child, values, objectiveId);
            // In a sequence, the first incomplete required child ends the search whether or not it
            // held the target; in other modes the loop goes on until the target is found.
            if (found != null || ("sequence".equals(node.mode()) && !child.optional())) {
                return found;
            }
        }
        return null;
    }

    /**
     * Single-use handle from prepareObjectiveSubmission. It keeps the exact entry object it was
     * checked against, so commit can tell whether that entry was replaced in the meantime.
     */
    public static final class ObjectiveSubmission {
        private final ServerPlayer player;
        private final QuestDefinition quest;
        private final QuestDefinition.Objective objective;
        private final JsonObject progress;
        /**
         * Set before the take callback runs, so the handle is spent even when taking fails.
         */
        private boolean used;

        private ObjectiveSubmission(
            ServerPlayer player, QuestDefinition quest,
            QuestDefinition.Objective objective, JsonObject progress
        ) {
            this.player = player;
            this.quest = quest;
            this.objective = objective;
            this.progress = progress;
        }

        public QuestDefinition.Objective objective() {
            return objective;
        }

        /**
         * The checks are by reference. A reloaded definition (a different instance) or an entry
         * replaced by start, reset or abandon (a different JsonObject) cancels the commit. The
         * quest must also still be "active", the objective must not be flagged complete by hand,
         * and the objective must still be reachable in the tree. Only then does take run. If take
         * succeeds, one unit is added to the objective.
         */
        public boolean commit(
            LivingEntity context,
            BooleanSupplier take
        ) {
            requireExternalEventThread(player);
            QuestProgressSavedData data = QuestProgressSavedData.get(player);
            if (used
                || QuestRegistry.find(quest.fullId()).orElse(null) != quest
                || entry(data.player(player.getUUID()), quest.fullId(), false) != progress
                || !"active".equals(QuestJson.string(progress, "state", ""))
                || QuestJson.bool(QuestJson.object(progress, "completedObjectives"),
                    objective.id(), false)) {
                return false;
            }
            JsonObject values = objectiveValues(progress);
            // Rechecks reachability against the current values, since other progress may have
            // completed this leaf or moved a sequence on since the handle was made.
            if (availableSubmission(quest.objectives(), values, objective.id())
                != objective) {
                return false;
            }
            used = true;
            // If take reports failure, nothing is written and the handle cannot be retried.
            if (!take.getAsBoolean()) return false;
            // Adds exactly one to the stored count for this leaf.
            values.addProperty(objective.id(),
                QuestJson.longValue(values, objective.id(), 0L) + 1L);
            progress.add("objectives", values);
            data.changed();
            // Reaching completion records readyTick here. completeReady then finishes the quest if
            // it is automatic.
            if (objectivesComplete(quest.objectives(), values)) {
                progress.addProperty("state", QuestState.READY_TO_TURN_IN.serialized());
                progress.addProperty("readyTick", currentTick(player));
                completeReady(player, context, quest, progress);
            }
            notifyChanged(player);
            return true;
        }
    }

    private static Result start(ServerPlayer player, LivingEntity context, String questId, StartTrigger trigger) {
        return start(player, context, questId, trigger, null);
    }

    /**
     * Shared start routine. initialEvent is the event that caused a first-progress start, or null
     * for every other trigger.
     */
    private static Result start(
        ServerPlayer player, LivingEntity context, String questId, StartTrigger trigger,
        QuestProgressEvent initialEvent
    ) {
        bootstrap();
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        if (player == null || resolved.isEmpty()) return Result.failed("missing", QuestState.LOCKED);
        QuestDefinition quest = resolved.get();
        JsonObject existing = entry(playerRoot(player), quest.fullId(), false);
        // A forced start is refused only for a live or completed entry. Entries that are failed,
        // reset or missing are overwritten.
        if (trigger == StartTrigger.FORCE && existing != null
            && !QuestJson.bool(existing, "manualReset", false)
            && Set.of("active", "ready_to_turn_in", "completed")
            .contains(QuestJson.string(existing, "state", ""))) {
            return Result.failed("already_started", state(player, quest));
        }
        // A normal start needs a start policy that accepts this trigger, an AVAILABLE state and
        // passing prerequisites with the given context.
        if (trigger != StartTrigger.FORCE
            && (!allowsStart(quest, trigger)
            || state(player, quest) != QuestState.AVAILABLE
            || !prerequisitesPass(player, context, quest))) {
            return Result.failed("cannot_start", state(player, quest));
        }

        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        JsonObject previous = entry(root, quest.fullId(), false);
        // Each restart of an entry that was not reset adds one to repeatCount, and the first start
        // is 0. For example, restarting a completed entry with repeatCount 2 stores 3.
        int repeatCount = previous != null && !QuestJson.bool(previous, "manualReset", false)
            ? QuestJson.integer(previous, "repeatCount", 0) + 1
            : 0;

        // Builds a completely new entry. Completion flags, claimed rewards, deliveryConsumed and
        // afterCompleteExecuted from earlier runs are all dropped, so rewards and onTurnIn actions
        // can apply again on a repeat.
        JsonObject progress = new JsonObject();
        progress.addProperty("state", QuestState.ACTIVE.serialized());
        // Records the revision and objective fingerprints so that ensureRevision can later detect
        // definition changes.
        progress.addProperty("revision", QuestRegistry.revisionFor(quest));
        progress.addProperty("startedTick", currentTick(player));
        progress.addProperty("repeatCount", repeatCount);
        progress.add("objectives", new JsonObject());
        progress.add("objectiveFingerprints", fingerprints(quest.objectives()));
        progress.add("claimedRewards", new JsonArray());
        entries(root).add(quest.fullId(), progress);
        data.changed();
        QuestRuntimeEvents.beginInventoryTracking(player);
        // A first-progress start replays its triggering event so that the progress which started
        // the quest also counts. Other starts process a fresh poll event, giving the objectives an
        // immediate update.
        QuestProgressEvent firstEvent = initialEvent != null
            ? initialEvent
            : QuestProgressEvent.poll();
        processQuestEvent(player, quest, progress, firstEvent, context, data);
        notifyChanged(player);
        return Result.success(state(player, quest));
    }

    /**
     * Turning in requires a stored READY state. The migration and the refresh of inventory-based
     * values must run before the completion check, so items lost since the quest became ready are
     * detected. Delivery is taken at most once per run, and reward failures are reported as
     * "reward_failed:" followed by the reward id.
     */
    public static Result turnIn(ServerPlayer player, LivingEntity context, String questId) {
        bootstrap();
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        if (player == null || resolved.isEmpty()) return Result.failed("missing", QuestState.LOCKED);
        QuestDefinition quest = resolved.get();
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject progress = entry(data.player(player.getUUID()), quest.fullId(), false);
        if (progress == null) return Result.failed("not_active", state(player, quest));
        QuestState storedState = QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED);
        if (storedState != QuestState.READY_TO_TURN_IN) return Result.failed("not_ready", storedState);
        ensureRevision(quest, progress);
        // Refreshes possession, delivery and faction-score values from their handlers; cumulative
        // "acquire" counts are left unchanged.
        refreshDynamicObjectives(player, quest, progress);
        QuestState refreshedState =
            QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED);
        // Only the revision migration above can change the stored state here, by moving a quest
        // that is no longer complete back to ACTIVE.
        if (refreshedState != QuestState.READY_TO_TURN_IN) {
            data.changed();
            notifyChanged(player);
            return Result.failed("not_ready", refreshedState);
        }
        // Refreshed values can fall short. The quest then drops to ACTIVE and keeps collecting
        // progress.
        if (!objectivesComplete(quest.objectives(), objectiveValues(progress))) {
            progress.addProperty("state", QuestState.ACTIVE.serialized());
            data.changed();
            notifyChanged(player);
            return Result.failed("objectives_incomplete", QuestState.ACTIVE);
        }
        progress.addProperty("state", QuestState.READY_TO_TURN_IN.serialized());
        // The deliveryConsumed flag stops a retry after a reward failure from taking the items a
        // second time.
        if (!QuestJson.bool(progress, "deliveryConsumed", false)
            && !consumeDeliveryObjectives(
                player, quest,
                objectiveValues(progress),
                QuestJson.object(progress, "completedObjectives"))) {
            data.changed();
            notifyChanged(player);
            return Result.failed("delivery_missing", QuestState.READY_TO_TURN_IN);
        }
        // Set before rewards are granted, so a failed grant leaves the items already counted as
        // delivered.
        progress.addProperty("deliveryConsumed", true);
        QuestRewardService.Result rewardResult =
            QuestRewardService.grantPending(player, context, quest, progress);
        if (!rewardResult.success()) {
            data.changed();
            notifyChanged(player);
            return Result.failed(
                "reward_failed:" + rewardResult.failedRewardId(),
                QuestState.READY_TO_TURN_IN);
        }
        finishCompleted(player, context, quest, progress);
        data.changed();
        notifyChanged(player);
        return Result.success(QuestState.COMPLETED);
    }

    /**
     * Without a quest id, the signal goes through processEvent to every active quest and can also
     * auto-start quests. Success then reports ACTIVE generically. With a quest id, only that quest
     * is updated, it must be stored as ACTIVE, and nothing is auto-started.
     */
    public static Result signal(
        ServerPlayer player, LivingEntity context, String questId,
        String signal, long amount
    ) {
        if (player == null || signal == null || signal.isBlank()) {
            return Result.failed("invalid_signal", QuestState.LOCKED);
        }
        QuestProgressEvent event = QuestProgressEvent.signal(signal, amount);
        if (questId == null || questId.isBlank()) {
            boolean changed = processEvent(player, event, context);
            return changed ? Result.success(QuestState.ACTIVE)
                : Result.failed("no_matching_objective", QuestState.LOCKED);
        }
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        if (resolved.isEmpty()) return Result.failed("missing", QuestState.LOCKED);
        // Fails with "not_active" both when the quest isn't active and when no objective moved.
        boolean changed = processSingle(player, resolved.get(), event, context);
        return changed
            ? Result.success(state(player, resolved.get()))
            : Result.failed("not_active", state(player, resolved.get()));
    }

    /**
     * Only a quest whose derived state is ACTIVE can fail. The recorded failedTick then drives any
     * daily or cooldown repeat in state().
     */
    public static Result fail(ServerPlayer player, LivingEntity context, String questId) {
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        if (player == null || resolved.isEmpty()) return Result.failed("missing", QuestState.LOCKED);
        QuestDefinition quest = resolved.get();
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject progress = entry(data.player(player.getUUID()), quest.fullId(), false);
        if (progress == null || state(player, quest) != QuestState.ACTIVE) {
            return Result.failed("not_active", state(player, quest));
        }
        progress.addProperty("state", QuestState.FAILED.serialized());
        progress.addProperty("failedTick", currentTick(player));
        data.changed();
        notifyChanged(player);
        return Result.success(QuestState.FAILED);
    }

    /**
     * Deletes the entry instead of marking it as reset. Availability then comes from prerequisites
     * again, with no manualReset flag, and the next start counts repeatCount from 0.
     */
    public static Result abandon(ServerPlayer player, LivingEntity context, String questId) {
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        if (player == null || resolved.isEmpty()) return Result.failed("missing", QuestState.LOCKED);
        QuestDefinition quest = resolved.get();
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        JsonObject progress = entry(root, quest.fullId(), false);
        QuestState current = state(player, quest);
        if (progress == null
            || (current != QuestState.ACTIVE && current != QuestState.READY_TO_TURN_IN)) {
            return Result.failed("not_active", current);
        }
        entries(root).remove(quest.fullId());
        if (quest.fullId().equals(QuestJson.string(root, "trackedQuest", ""))) {
            root.addProperty("trackedQuest", "");
        }
        data.changed();
        notifyChanged(player);
        return Result.success(state(player, quest));
    }

    /**
     * Creates the entry if needed, and returns success at once if it is already stored as
     * completed. Every leaf is then set to its required value and flagged complete.
     * deliveryConsumed is set so no items are taken, and pending rewards are granted. A reward
     * failure leaves the quest READY so that turnIn can retry.
     */
    public static Result forceComplete(ServerPlayer player, LivingEntity context, String questId) {
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        if (player == null || resolved.isEmpty()) return Result.failed("missing", QuestState.LOCKED);
        QuestDefinition quest = resolved.get();
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        JsonObject progress = entry(root, quest.fullId(), true);
        if ("completed".equals(QuestJson.string(progress, "state", ""))) {
            return Result.success(QuestState.COMPLETED);
        }
        progress.remove("manualReset");
        progress.addProperty("revision", QuestRegistry.revisionFor(quest));
        // The revision and fingerprints are refreshed together with the values, so a later
        // ensureRevision does not discard the filled-in progress.
        progress.add("objectiveFingerprints", fingerprints(quest.objectives()));
        progress.add("objectives", completeObjectiveValues(quest.objectives()));
        for (QuestDefinition.Objective objective :
            QuestObjectiveControl.leaves(quest.objectives())) {
            QuestObjectiveControl.set(progress, objective, true);
        }
        progress.addProperty("deliveryConsumed", true);
        if (!progress.has("claimedRewards")) {
            progress.add("claimedRewards", new JsonArray());
        }
        QuestRewardService.Result rewardResult =
            QuestRewardService.grantPending(player, context, quest, progress);
        if (!rewardResult.success()) {
            progress.addProperty("state", QuestState.READY_TO_TURN_IN.serialized());
            data.changed();
            notifyChanged(player);
            return Result.failed(
                "reward_failed:" + rewardResult.failedRewardId(),
                QuestState.READY_TO_TURN_IN);
        }
        finishCompleted(player, context, quest, progress);
        data.changed();
        notifyChanged(player);
        return Result.success(QuestState.COMPLETED);
    }

    /**
     * Issues a ticket for the stream from the ledger stored in the player's data, and saves it so
     * the ticket survives a save. processExternalEvent later claims it.
     */
    public static long reserveExternalEvent(ServerPlayer player, String stream) {
        requireExternalEventThread(player);
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        long ticket = QuestExternalEventLedger.issue(
            data.player(player.getUUID()), stream);
        data.changed();
        return ticket;
    }

    /**
     * The target is joined to the stream as "stream|target", so a target must not contain the
     * separator. Otherwise "a" with "b|c" and "a|b" with "c" would produce the same key. A ticket
     * the ledger refuses returns false without processing anything. A claimed ticket is saved even
     * when no objective progresses.
     */
    public static boolean processExternalEvent(
        ServerPlayer player,
        String stream,
        long ticket,
        String target,
        LivingEntity context
    ) {
        requireExternalEventThread(player);
        if (target == null || target.isBlank() || target.indexOf('|') >= 0) {
            throw new IllegalArgumentException("Invalid external event target");
        }
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        if (!QuestExternalEventLedger.claim(
            data.player(player.getUUID()), stream, ticket)) {
            return false;
        }
        data.changed();
        return processEvent(player,
            new QuestProgressEvent(
                QuestProgressEvent.Kind.EXTERNAL,
                stream + "|" + target,
                1L, null),
            context);
    }

    /**
     * Throws IllegalStateException for a null player, a player with no server, or any call made
     * off that server's thread.
     */
    private static void requireExternalEventThread(ServerPlayer player) {
        if (player == null || player.getServer() == null
            || !player.getServer().isSameThread()) {
            throw new IllegalStateException("External quest events require the server thread");
        }
    }

    /**
     * Auto-starts run before the event is dispatched. Quests started by this event are skipped,
     * because start() already applied the event or an initial poll to them. The data is saved and
     * the notifier called once, at the end, if anything changed.
     */
    public static boolean processEvent(ServerPlayer player, QuestProgressEvent event, LivingEntity context) {
        if (player == null || event == null) return false;
        bootstrap();
        Set<String> justStarted = startEligibleQuests(player, event, context);
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject root = data.player(player.getUUID());
        boolean changed = false;
        // Loops over a copy of the keys so the quest map can change during the loop without
        // breaking the iteration.
        for (String questId : List.copyOf(entries(root).keySet())) {
            if (justStarted.contains(questId)) continue;
            QuestDefinition quest = QuestRegistry.find(questId).orElse(null);
            JsonObject progress = entry(root, questId, false);
            if (quest == null || progress == null) continue;
            QuestState stored = QuestState.parse(
                QuestJson.string(progress, "state", ""), QuestState.LOCKED);
            // On each poll, an automatic quest left READY (for example after a failed reward
            // grant) tries to finish again. This counts as a change even if completeReady still
            // cannot finish.
            if (stored == QuestState.READY_TO_TURN_IN
                && quest.automatic() && event.kind() == QuestProgressEvent.Kind.POLL) {
                completeReady(player, context, quest, progress);
                changed = true;
                continue;
            }
            // A non-active quest, or one with no leaf interested in this kind of event, is skipped
            // without running a revision migration.
            if (stored != QuestState.ACTIVE
                || !objectiveInterested(quest.objectives(), event.kind())) {
                continue;
            }
            changed |= processQuestEvent(player, quest, progress, event, context, data);
        }
        if (changed) {
            data.changed();
            notifyChanged(player);
        }
        return changed;
    }

    /**
     * "first_progress" quests are candidates for every event, and "auto_when_available" quests
     * only for polls. Entries left by reset() are never auto-started. Returns the ids of the
     * quests that actually started.
     */
    private static Set<String> startEligibleQuests(
        ServerPlayer player, QuestProgressEvent event, LivingEntity context
    ) {
        Set<String> started = new HashSet<>();
        List<QuestDefinition> candidates = new ArrayList<>(
            QuestRegistry.withStartPolicy("first_progress"));
        if (event.kind() == QuestProgressEvent.Kind.POLL) {
            candidates.addAll(QuestRegistry.withStartPolicy("auto_when_available"));
        }
        for (QuestDefinition quest : candidates) {
            JsonObject previous = entry(playerRoot(player), quest.fullId(), false);
            if (previous != null && QuestJson.bool(previous, "manualReset", false)) {
                continue;
            }
            // Each trigger must correspond to the quest's policy. A first-progress quest starts
            // only when the event would move one of its leaves.
            StartTrigger trigger = switch (quest.startPolicy()) {
                case "auto_when_available" ->
                    event.kind() == QuestProgressEvent.Kind.POLL ? StartTrigger.AUTO : null;
                case "first_progress" ->
                    eventWouldProgress(player, quest.objectives(), event)
                        ? StartTrigger.FIRST_PROGRESS : null;
                default -> null;
            };
            if (trigger == null
                || state(player, quest) != QuestState.AVAILABLE
                || !prerequisitesPass(player, context, quest)) continue;
            // Only a first-progress start passes the event on for replay; an auto start polls
            // instead.
            Result result = start(player, context, quest.fullId(), trigger,
                trigger == StartTrigger.FIRST_PROGRESS ? event : null);
            if (result.success()) {
                started.add(quest.fullId());
            }
        }
        return Set.copyOf(started);
    }

    /**
     * Dry run that writes nothing. Each candidate leaf's handler is asked to update from a current
     * value of 0, and any positive result counts. In a sequence only the first child is consulted,
     * even when that child is optional. In other group modes, any child is enough.
     */
    private static boolean eventWouldProgress(
        ServerPlayer player,
        QuestDefinition.Objective objective,
        QuestProgressEvent event
    ) {
        if (objective.group()) {
            if ("sequence".equals(objective.mode())) {
                return !objective.children().isEmpty()
                    && eventWouldProgress(player, objective.children().get(0), event);
            }
            for (QuestDefinition.Objective child : objective.children()) {
                if (eventWouldProgress(player, child, event)) return true;
            }
            return false;
        }
        QuestObjectiveRuntimeHandler handler = QuestObjectiveRuntimeRegistry
            .find(objective.type())
            .orElse(null);
        return handler != null && handler.update(player, objective, 0L, event) > 0L;
    }

    /**
     * The three accept-style policies allow dialogue starts only if the quest accepts NPC
     * interaction, and journal starts only if it accepts the journal. The AUTO and FIRST_PROGRESS
     * policies accept only their own trigger. FORCE never passes here, and start() bypasses this
     * check for forced starts.
     */
    private static boolean allowsStart(QuestDefinition quest, StartTrigger trigger) {
        if (quest == null || trigger == null) return false;
        return switch (quest.startPolicy()) {
            case "manual_accept", "dialogue", "journal_accept" ->
                trigger == StartTrigger.DIALOGUE
                    ? quest.acceptsNpcInteraction()
                    : trigger == StartTrigger.JOURNAL && quest.acceptsJournal();
            case "auto_when_available" -> trigger == StartTrigger.AUTO;
            case "first_progress" -> trigger == StartTrigger.FIRST_PROGRESS;
            default -> false;
        };
    }

    private static boolean processSingle(ServerPlayer player, QuestDefinition quest, QuestProgressEvent event, LivingEntity context) {
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        JsonObject progress = entry(data.player(player.getUUID()), quest.fullId(), false);
        // Only a stored ACTIVE state accepts a targeted event.
        if (progress == null || QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED) != QuestState.ACTIVE) {
            return false;
        }
        boolean changed = processQuestEvent(player, quest, progress, event, context, data);
        if (changed) {
            data.changed();
            notifyChanged(player);
        }
        return changed;
    }

    /**
     * Migrates the entry, then updates the values. If the tree is complete, it moves ACTIVE to
     * READY with a readyTick and calls completeReady. A complete tree always counts as a change.
     * This method saves the data itself, and a migration alone also reports true.
     */
    private static boolean processQuestEvent(
        ServerPlayer player, QuestDefinition quest, JsonObject progress,
        QuestProgressEvent event, LivingEntity context, QuestProgressSavedData data
    ) {
        boolean migrated = ensureRevision(quest, progress);
        JsonObject values = objectiveValues(progress);
        boolean changed = updateObjective(
            player, quest.objectives(), values, event,
            QuestJson.object(progress, "completedObjectives"));
        progress.add("objectives", values);
        if (objectivesComplete(quest.objectives(), values)) {
            QuestState previous =
                QuestState.parse(QuestJson.string(progress, "state", "active"), QuestState.ACTIVE);
            if (previous == QuestState.ACTIVE) {
                progress.addProperty("state", QuestState.READY_TO_TURN_IN.serialized());
                progress.addProperty("readyTick", currentTick(player));
                changed = true;
            }
            completeReady(player, context, quest, progress);
            changed = true;
        }
        if (changed || migrated) data.changed();
        return changed || migrated;
    }

    /**
     * Writes READY first, so every early return below leaves the quest ready. Non-automatic quests
     * stop there and wait for turnIn. Automatic quests take their delivery once, grant their
     * rewards and finish. A failed delivery or grant keeps them ready for processEvent to retry on
     * the next poll.
     */
    private static void completeReady(
        ServerPlayer player, LivingEntity context, QuestDefinition quest, JsonObject progress
    ) {
        progress.addProperty("state", QuestState.READY_TO_TURN_IN.serialized());
        if (!quest.automatic()) return;
        // An entry that already ran its completion actions, such as a completed quest reopened by
        // setObjective, finishes directly without a new delivery or reward grant.
        if (QuestJson.bool(progress, "afterCompleteExecuted", false)) {
            finishCompleted(player, context, quest, progress);
            return;
        }
        if (!QuestJson.bool(progress, "deliveryConsumed", false)) {
            if (!consumeDeliveryObjectives(
                player, quest,
                objectiveValues(progress),
                QuestJson.object(progress, "completedObjectives"))) return;
            progress.addProperty("deliveryConsumed", true);
        }
        QuestRewardService.Result reward =
            QuestRewardService.grantPending(player, context, quest, progress);
        if (!reward.success()) return;
        finishCompleted(player, context, quest, progress);
    }

    /**
     * Sequence groups walk their incomplete children in order. The first required child receives
     * the event and its result is returned, so later children don't see the event. Optional
     * children before it are updated too. Other group modes update every incomplete child. A leaf
     * is skipped if it is flagged complete by hand, if its type ignores this kind of event, if it
     * has no handler, or if its id is blank.
     */
    private static boolean updateObjective(
        ServerPlayer player, QuestDefinition.Objective objective, JsonObject values,
        QuestProgressEvent event, JsonObject completed
    ) {
        if (objective.group()) {
            boolean changed = false;
            if ("sequence".equals(objective.mode())) {
                for (QuestDefinition.Objective child : objective.children()) {
                    if (objectivesComplete(child, values)) continue;
                    boolean childChanged = updateObjective(player, child, values, event, completed);
                    if (!child.optional()) return childChanged;
                    changed |= childChanged;
                }
                return changed;
            }
            for (QuestDefinition.Objective child : objective.children()) {
                if (objectivesComplete(child, values)) continue;
                changed |= updateObjective(player, child, values, event, completed);
            }
            return changed;
        }

        if (QuestJson.bool(completed, objective.id(), false)
            || !QuestObjectiveRuntimeRegistry.interested(objective.type(), event.kind())) {
            return false;
        }
        QuestObjectiveRuntimeHandler handler =
            QuestObjectiveRuntimeRegistry.find(objective.type()).orElse(null);
        if (handler == null || objective.id().isBlank()) return false;
        long current = QuestJson.longValue(values, objective.id(), 0L);
        // The handler's result is clamped to the range 0 to required. For example, with a required
        // value of 10 and a current value of 8, a result of 13 stores 10 and a result of -2 stores
        // 0.
        long next = Math.max(0L, Math.min(
            objective.required(), handler.update(player, objective, current, event)));
        // Writes nothing and reports no change when the clamped value is unchanged.
        if (next == current) return false;
        values.addProperty(objective.id(), next);
        return true;
    }

    /**
     * A leaf is complete once its stored number reaches its required value; the
     * completedObjectives flags are not read here. Groups count only non-optional children, so a
     * group made up entirely of optional children is complete immediately. "any" needs one
     * complete child and "required_count" needs requiredCount of them. Every other mode, including
     * "sequence", needs all of them. For example, required_count 2 over three required children
     * with two done is complete.
     */
    static boolean objectivesComplete(QuestDefinition.Objective objective, JsonObject values) {
        if (!objective.group()) {
            return QuestJson.longValue(values, objective.id(), 0L) >= objective.required();
        }
        int complete = 0;
        int requiredChildren = 0;
        for (QuestDefinition.Objective child : objective.children()) {
            if (child.optional()) continue;
            requiredChildren++;
            if (objectivesComplete(child, values)) complete++;
        }
        if (requiredChildren == 0) return true;
        return switch (objective.mode()) {
            case "any" -> complete > 0;
            case "required_count" -> complete >= objective.requiredCount();
            default -> complete == requiredChildren;
        };
    }

    /**
     * Polling is needed while an active quest has poll-interested objectives, while any quest is
     * ready (so automatic completions can be retried), or while a first-progress or auto-start
     * quest could start on a poll.
     */
    public static boolean needsPoll(ServerPlayer player) {
        return hasActiveInterest(player, QuestProgressEvent.Kind.POLL)
            || hasAvailableFirstProgressInterest(player, QuestProgressEvent.Kind.POLL)
            || hasAvailableAutoStart(player);
    }

    public static boolean needsInventoryAcquireTracking(ServerPlayer player) {
        return hasActiveItemAcquireObjective(player)
            || hasAvailableFirstProgressInterest(player, QuestProgressEvent.Kind.ITEM_ACQUIRE);
    }

    /**
     * A stored "ready_to_turn_in" entry counts as poll interest whether or not its quest is
     * automatic. Entries whose quest is no longer registered are ignored.
     */
    private static boolean hasActiveInterest(ServerPlayer player, QuestProgressEvent.Kind kind) {
        if (player == null) return false;
        JsonObject root = playerRoot(player);
        for (String questId : entries(root).keySet()) {
            JsonObject progress = entry(root, questId, false);
            QuestDefinition quest = QuestRegistry.find(questId).orElse(null);
            if (quest != null && progress != null
                && kind == QuestProgressEvent.Kind.POLL
                && "ready_to_turn_in".equals(QuestJson.string(progress, "state", ""))) {
                return true;
            }
            if (quest != null && progress != null
                && QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED)
                == QuestState.ACTIVE
                && objectiveInterested(quest.objectives(), kind)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveItemAcquireObjective(ServerPlayer player) {
        if (player == null) return false;
        JsonObject root = playerRoot(player);
        for (String questId : entries(root).keySet()) {
            JsonObject progress = entry(root, questId, false);
            QuestDefinition quest = QuestRegistry.find(questId).orElse(null);
            if (quest != null && progress != null
                && QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED)
                == QuestState.ACTIVE
                && itemAcquireInterested(quest.objectives())) return true;
        }
        return false;
    }

    /**
     * Calls state() for each first-progress quest, which checks prerequisites every time.
     */
    private static boolean hasAvailableFirstProgressInterest(
        ServerPlayer player, QuestProgressEvent.Kind kind
    ) {
        for (QuestDefinition quest : QuestRegistry.withStartPolicy("first_progress")) {
            if (state(player, quest) == QuestState.AVAILABLE
                && objectiveInterested(quest.objectives(), kind)) return true;
        }
        return false;
    }

    private static boolean hasAvailableAutoStart(ServerPlayer player) {
        for (QuestDefinition quest : QuestRegistry.withStartPolicy("auto_when_available")) {
            if (state(player, quest) == QuestState.AVAILABLE) return true;
        }
        return false;
    }

    /**
     * Item objectives read their mode from "itemMode", then "mode", defaulting to "possession".
     * "acquire" reacts only to item-acquire events, while "possession" and "delivery" react only
     * to polls. Any other item mode reacts to nothing. Every other objective type asks the runtime
     * registry.
     */
    private static boolean objectiveInterested(
        QuestDefinition.Objective objective,
        QuestProgressEvent.Kind kind
    ) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) {
                if (objectiveInterested(child, kind)) return true;
            }
            return false;
        }
        if ("dochi_rpg_maker:item".equals(objective.type())) {
            String mode = QuestJson.string(
                objective.source(), "itemMode",
                QuestJson.string(objective.source(), "mode", "possession"));
            return kind == QuestProgressEvent.Kind.ITEM_ACQUIRE
                && "acquire".equals(mode)
                || kind == QuestProgressEvent.Kind.POLL
                && ("possession".equals(mode) || "delivery".equals(mode));
        }
        return QuestObjectiveRuntimeRegistry.interested(objective.type(), kind);
    }

    /**
     * Only item leaves in "acquire" mode qualify, using the same mode lookup as
     * objectiveInterested.
     */
    private static boolean itemAcquireInterested(QuestDefinition.Objective objective) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) {
                if (itemAcquireInterested(child)) return true;
            }
            return false;
        }
        if (!"dochi_rpg_maker:item".equals(objective.type())) return false;
        return "acquire".equals(QuestJson.string(
            objective.source(), "itemMode",
            QuestJson.string(objective.source(), "mode", "possession")));
    }

    /**
     * Re-polls the handlers of the dynamic leaves so that turnIn judges the player's current
     * inventory and standing.
     */
    private static void refreshDynamicObjectives(
        ServerPlayer player, QuestDefinition quest, JsonObject progress
    ) {
        JsonObject values = objectiveValues(progress);
        refreshDynamic(
            player, quest.objectives(), values,
            QuestJson.object(progress, "completedObjectives"));
        progress.add("objectives", values);
    }

    private static void refreshDynamic(
        ServerPlayer player, QuestDefinition.Objective objective,
        JsonObject values, JsonObject completed
    ) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) {
                refreshDynamic(player, child, values, completed);
            }
            return;
        }
        // Leaves completed by hand keep their stored value.
        if (QuestJson.bool(completed, objective.id(), false)) return;
        if (!"dochi_rpg_maker:item".equals(objective.type())
            && !"dochi_rpg_maker:faction_score".equals(objective.type())) return;
        String mode = QuestJson.string(
            objective.source(), "itemMode",
            QuestJson.string(objective.source(), "mode", "possession"));
        // "acquire" counts are cumulative, so they are not re-polled.
        if ("dochi_rpg_maker:item".equals(objective.type()) && "acquire".equals(mode)) return;
        QuestObjectiveRuntimeHandler handler =
            QuestObjectiveRuntimeRegistry.find(objective.type()).orElse(null);
        if (handler != null) {
            long current = QuestJson.longValue(values, objective.id(), 0L);
            // Overwrites the stored value with the clamped poll result, so it can go down if the
            // handler now reports less.
            values.addProperty(objective.id(), Math.max(0L,
                Math.min(objective.required(),
                    handler.update(player, objective, current, QuestProgressEvent.poll()))));
        }
    }

    /**
     * Succeeds immediately when the quest does not consume deliveries. Otherwise it builds every
     * alternative set of items that would satisfy the tree, keeps the sets the player can afford
     * and takes the one with the smallest total. For example, with plans {iron:5} and {gold:2}
     * both affordable, the gold plan is taken. If no plan is affordable, or there is no plan at
     * all, it fails.
     */
    private static boolean consumeDeliveryObjectives(
        ServerPlayer player, QuestDefinition quest, JsonObject values, JsonObject completed
    ) {
        if (!quest.consumeDeliveryObjectives()) return true;
        List<Map<String, Integer>> plans =
            deliveryPlans(quest.objectives(), values, completed);
        Map<String, Integer> required = plans.stream()
            .filter(plan -> hasDeliveryItems(player, plan))
            .min(java.util.Comparator.comparingInt(QuestProgressService::deliveryTotal))
            .orElse(null);
        if (required == null) return false;
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            if (!QuestItemService.take(
                player, entry.getKey(), entry.getValue())) return false;
        }
        return true;
    }

    /**
     * An incomplete leaf returns no plans, which removes it from every combination. A complete
     * leaf returns exactly one plan, which is empty unless the leaf is an item delivery leaf that
     * is not flagged complete by hand and has a non-blank item id. Its required amount is capped
     * to the int range. Groups in any mode other than "any" and "required_count", including
     * "sequence", are combined as "all".
     */
    private static List<Map<String, Integer>> deliveryPlans(
        QuestDefinition.Objective objective, JsonObject values, JsonObject completed
    ) {
        if (!objective.group()) {
            if (!objectivesComplete(objective, values)) return List.of();
            Map<String, Integer> plan = new LinkedHashMap<>();
            String mode = QuestJson.string(
                objective.source(), "itemMode",
                QuestJson.string(objective.source(), "mode", "possession"));
            if (!QuestJson.bool(completed, objective.id(), false)
                && "dochi_rpg_maker:item".equals(objective.type())
                && "delivery".equals(mode)) {
                String item = QuestItemService.itemId(objective);
                if (!item.isBlank()) {
                    plan.put(item, (int) Math.min(
                        Integer.MAX_VALUE, objective.required()));
                }
            }
            return List.of(plan);
        }
        return switch (objective.mode()) {
            case "any" -> anyDeliveryPlans(objective.children(), values, completed);
            case "required_count" -> requiredDeliveryPlans(
                objective.children(), values, objective.requiredCount(), completed);
            default -> allDeliveryPlans(objective.children(), values, completed);
        };
    }

    /**
     * The union of the alternatives of each required child. Optional and incomplete children add
     * nothing.
     */
    private static List<Map<String, Integer>> anyDeliveryPlans(
        List<QuestDefinition.Objective> children, JsonObject values, JsonObject completed
    ) {
        List<Map<String, Integer>> out = new ArrayList<>();
        for (QuestDefinition.Objective child : children) {
            if (child.optional()) continue;
            appendPlans(out, deliveryPlans(child, values, completed));
        }
        return List.copyOf(out);
    }

    /**
     * Cross product of the required children's plans, seeded with one empty plan. For example,
     * [{iron:5}] with [{gold:1},{coal:3}] gives {iron:5,gold:1} and {iron:5,coal:3}. A required
     * child without plans leaves the whole group with none.
     */
    private static List<Map<String, Integer>> allDeliveryPlans(
        List<QuestDefinition.Objective> children, JsonObject values, JsonObject completed
    ) {
        List<Map<String, Integer>> out = new ArrayList<>();
        out.add(new LinkedHashMap<>());
        for (QuestDefinition.Objective child : children) {
            if (child.optional()) continue;
            List<Map<String, Integer>> childPlans = deliveryPlans(child, values, completed);
            if (childPlans.isEmpty()) return List.of();
            out = mergePlans(out, childPlans);
            if (out.isEmpty()) return List.of();
        }
        return List.copyOf(out);
    }

    private static List<Map<String, Integer>> requiredDeliveryPlans(
        List<QuestDefinition.Objective> children, JsonObject values,
        int requiredCount, JsonObject completed
    ) {
        // A requiredCount below 1 is treated as 1.
        List<Map<String, Integer>> out = new ArrayList<>();
        collectRequiredDeliveryPlans(
            children, values, 0, Math.max(1, requiredCount),
            new LinkedHashMap<>(), out, completed);
        return List.copyOf(out);
    }

    /**
     * Recursively picks exactly `remaining` children in index order, first trying to skip the
     * current child and then each of its plans. Choosing 2 of 3 children yields three
     * combinations, one for each child left out. Optional children can only be skipped.
     */
    private static void collectRequiredDeliveryPlans(
        List<QuestDefinition.Objective> children, JsonObject values,
        int index, int remaining, Map<String, Integer> current,
        List<Map<String, Integer>> out, JsonObject completed
    ) {
        // Stops once the cap is reached, or when too few children remain to fill the count.
        if (out.size() >= MAX_DELIVERY_PLANS
            || remaining < 0
            || children.size() - index < remaining) return;
        if (remaining == 0) {
            out.add(new LinkedHashMap<>(current));
            return;
        }
        if (index >= children.size()) return;

        collectRequiredDeliveryPlans(
            children, values, index + 1, remaining, current, out, completed);

        QuestDefinition.Objective child = children.get(index);
        if (child.optional()) return;
        for (Map<String, Integer> plan : deliveryPlans(child, values, completed)) {
            Map<String, Integer> merged = mergePlan(current, plan);
            collectRequiredDeliveryPlans(
                children, values, index + 1, remaining - 1, merged, out, completed);
            if (out.size() >= MAX_DELIVERY_PLANS) return;
        }
    }

    /**
     * Merges every left plan with every right plan, stopping at the plan cap.
     */
    private static List<Map<String, Integer>> mergePlans(
        List<Map<String, Integer>> left, List<Map<String, Integer>> right
    ) {
        List<Map<String, Integer>> out = new ArrayList<>();
        for (Map<String, Integer> leftPlan : left) {
            for (Map<String, Integer> rightPlan : right) {
                out.add(mergePlan(leftPlan, rightPlan));
                if (out.size() >= MAX_DELIVERY_PLANS) return out;
            }
        }
        return out;
    }

    /**
     * Builds a new map and leaves both inputs unchanged. Amounts for the same item are added and
     * saturate at Integer.MAX_VALUE, so 2147483640 + 20 stays 2147483647.
     */
    private static Map<String, Integer> mergePlan(
        Map<String, Integer> left, Map<String, Integer> right
    ) {
        Map<String, Integer> out = new LinkedHashMap<>(left);
        for (Map.Entry<String, Integer> entry : right.entrySet()) {
            out.merge(entry.getKey(), entry.getValue(), (a, b) -> {
                long sum = (long) a + b;
                return (int) Math.min(Integer.MAX_VALUE, sum);
            });
        }
        return out;
    }

    private static void appendPlans(
        List<Map<String, Integer>> target,
        List<Map<String, Integer>> source
    ) {
        for (Map<String, Integer> plan : source) {
            if (target.size() >= MAX_DELIVERY_PLANS) return;
            target.add(plan);
        }
    }

    /**
     * An empty plan always passes.
     */
    private static boolean hasDeliveryItems(
        ServerPlayer player, Map<String, Integer> plan
    ) {
        for (Map.Entry<String, Integer> entry : plan.entrySet()) {
            if (QuestItemService.count(player, entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums in a long and saturates at Integer.MAX_VALUE, so huge plans still compare correctly.
     */
    private static int deliveryTotal(Map<String, Integer> plan) {
        long total = 0L;
        for (int amount : plan.values()) total += amount;
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Dependencies are looked up directly by key in the player's entries, without resolveQuest,
     * and their stored state strings are used rather than state(). "started" accepts any state
     * from ACTIVE through COOLDOWN, while the default accepts only COMPLETED. A missing entry
     * counts as LOCKED. After the count check, optional rule conditions are evaluated through
     * DialogueRuleRuntime.
     */
    private static boolean prerequisitesPass(ServerPlayer player, LivingEntity context, QuestDefinition quest) {
        List<String> dependencies = quest.prerequisites();
        int passed = 0;
        for (String dependency : dependencies) {
            JsonObject dependencyEntry = entry(playerRoot(player), dependency, false);
            QuestState dependencyState = dependencyEntry == null ? QuestState.LOCKED : QuestState.parse(QuestJson.string(dependencyEntry, "state", ""), QuestState.LOCKED);
            boolean matches = "started".equals(quest.prerequisiteRequiredState())
                ? dependencyState == QuestState.ACTIVE || dependencyState == QuestState.READY_TO_TURN_IN
                || dependencyState == QuestState.COMPLETED
                || dependencyState == QuestState.FAILED
                || dependencyState == QuestState.COOLDOWN
                : dependencyState == QuestState.COMPLETED;
            if (matches) passed++;
        }
        // "any" needs one match, or none when there are no dependencies. "required_count" is
        // capped at the dependency count, so 5 over three dependencies needs 3. Every other mode
        // needs all of them.
        int required = switch (quest.prerequisiteMode()) {
            case "any" -> dependencies.isEmpty() ? 0 : 1;
            case "required_count" -> Math.min(dependencies.size(), quest.prerequisiteRequiredCount());
            default -> dependencies.size();
        };
        boolean questResult = passed >= required;
        return questResult && (!quest.prerequisiteConditionsEnabled()
            || DialogueRuleRuntime.conditionsPass(player, context,
                quest.prerequisiteConditions(), quest.prerequisiteConditionMode()));
    }

    /**
     * Runs only when the stored revision differs from the registry's. An objective keeps its
     * value, and its completedObjectives flag, only if its id still exists and its old and new
     * fingerprints are compatible. Only ids that have a stored value are examined. A READY quest
     * that is no longer complete moves back to ACTIVE. Returns true so that callers save the
     * migration.
     */
    private static boolean ensureRevision(QuestDefinition quest, JsonObject progress) {
        String currentRevision = QuestRegistry.revisionFor(quest);
        if (currentRevision.equals(QuestJson.string(progress, "revision", ""))) return false;
        JsonObject nextFingerprints = fingerprints(quest.objectives());
        JsonObject previousFingerprints = QuestJson.object(progress, "objectiveFingerprints");
        JsonObject values = objectiveValues(progress);
        JsonObject completed = QuestJson.object(progress, "completedObjectives");
        for (String id : List.copyOf(values.keySet())) {
            if (nextFingerprints.has(id) && QuestObjectiveFingerprint.compatible(
                QuestJson.string(previousFingerprints, id, ""),
                QuestJson.string(nextFingerprints, id, ""))) {
                continue;
            }
            // Progress of removed or incompatible objectives is dropped.
            values.remove(id);
            completed.remove(id);
        }
        progress.add("objectives", values);
        progress.add("objectiveFingerprints", nextFingerprints);
        progress.add("completedObjectives", completed);
        progress.addProperty("revision", currentRevision);
        if (!objectivesComplete(quest.objectives(), values)
            && QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.ACTIVE)
            == QuestState.READY_TO_TURN_IN) {
            progress.addProperty("state", QuestState.ACTIVE.serialized());
        }
        return true;
    }

    /**
     * Maps each non-blank leaf id to its fingerprint. If two leaves share an id, the later one
     * replaces the earlier.
     */
    private static JsonObject fingerprints(QuestDefinition.Objective root) {
        JsonObject out = new JsonObject();
        collectFingerprints(root, out);
        return out;
    }

    private static void collectFingerprints(QuestDefinition.Objective objective, JsonObject out) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) collectFingerprints(child, out);
        } else if (!objective.id().isBlank()) {
            out.addProperty(objective.id(), QuestObjectiveFingerprint.create(objective));
        }
    }

    /**
     * Values that make every leaf complete, used by forceComplete.
     */
    private static JsonObject completeObjectiveValues(QuestDefinition.Objective root) {
        JsonObject out = new JsonObject();
        fillComplete(root, out);
        return out;
    }

    private static void fillComplete(QuestDefinition.Objective objective, JsonObject out) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) fillComplete(child, out);
        } else if (!objective.id().isBlank()) {
            out.addProperty(objective.id(), objective.required());
        }
    }

    /**
     * Does nothing for an entry that is already completed, so the first completedTick stays.
     * onTurnIn actions run once per entry. start() builds a fresh entry without the flag, so each
     * repeat of the quest runs them again.
     */
    private static void finishCompleted(ServerPlayer player, LivingEntity context, QuestDefinition quest, JsonObject progress) {
        QuestState previous = QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED);
        if (previous == QuestState.COMPLETED) return;
        progress.addProperty("state", QuestState.COMPLETED.serialized());
        progress.addProperty("completedTick", currentTick(player));
        if (QuestJson.bool(progress, "afterCompleteExecuted", false)) return;
        progress.addProperty("afterCompleteExecuted", true);
        DialogueRuleRuntime.executeActions(player, context, quest.actionList("onTurnIn"));
    }

    /**
     * Compares the raw stored value of a single objective. The id is reduced to its local part
     * first, and a missing value reads as 0. A null or unknown operator is treated as ">=". If
     * there is no entry, the result is false.
     */
    public static boolean objectiveMatches(
        ServerPlayer player, String questId, String objectiveId,
        String operator, long expected
    ) {
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        if (player == null || resolved.isEmpty()) return false;
        JsonObject progress = entry(playerRoot(player), resolved.get().fullId(), false);
        if (progress == null) return false;
        long actual = QuestJson.longValue(
            objectiveValues(progress), QuestJson.localId(objectiveId), 0L);
        return switch (operator == null ? ">=" : operator.trim()) {
            case "==" -> actual == expected;
            case "!=" -> actual != expected;
            case ">" -> actual > expected;
            case "<" -> actual < expected;
            case "<=" -> actual <= expected;
            default -> actual >= expected;
        };
    }

    /**
     * Counts finished runs: the stored repeatCount, plus 1 while the quest is completed. For
     * example, a third completion has repeatCount 2 and state completed, giving 3. Without an
     * entry the count is 0.
     */
    public static boolean repeatMatches(
        ServerPlayer player, String questId, String operator, long expected
    ) {
        Optional<QuestDefinition> resolved = resolveQuest(questId);
        if (player == null || resolved.isEmpty()) return false;
        JsonObject progress = entry(playerRoot(player), resolved.get().fullId(), false);
        long actual = progress == null ? 0L
            : QuestJson.longValue(progress, "repeatCount", 0L)
                + (QuestState.parse(QuestJson.string(progress, "state", ""), QuestState.LOCKED)
                == QuestState.COMPLETED ? 1L : 0L);
        return switch (operator == null ? ">=" : operator.trim()) {
            case "==" -> actual == expected;
            case "!=" -> actual != expected;
            case ">" -> actual > expected;
            case "<" -> actual < expected;
            case "<=" -> actual <= expected;
            default -> actual >= expected;
        };
    }

    public static void track(ServerPlayer player, String questId) {
        if (player == null) return;
        // An unresolvable id stores an empty string, which clears tracking.
        String fullId = resolveQuest(questId).map(QuestDefinition::fullId).orElse("");
        QuestProgressSavedData data = QuestProgressSavedData.get(player);
        data.player(player.getUUID()).addProperty("trackedQuest", fullId);
        data.changed();
        notifyChanged(player);
    }

    public static String trackedQuest(ServerPlayer player) {
        return player == null ? "" : QuestJson.string(playerRoot(player), "trackedQuest", "");
    }

    public static JsonObject playerSnapshot(ServerPlayer player) {
        return player == null ? new JsonObject()
            : QuestProgressSavedData.get(player).playerCopy(player.getUUID());
    }

    private static JsonObject playerRoot(ServerPlayer player) {
        return QuestProgressSavedData.get(player).player(player.getUUID());
    }

    /**
     * Creates the "quests" object when it is missing or not an object, replacing any other value.
     * A null root yields an empty object that is not attached to anything.
     */
    private static JsonObject entries(JsonObject root) {
        JsonElement value = root == null ? null : root.get("quests");
        if (value != null && value.isJsonObject()) return value.getAsJsonObject();
        JsonObject entries = new JsonObject();
        if (root != null) root.add("quests", entries);
        return entries;
    }

    /**
     * A value that is not an object counts as missing. With create, a new ACTIVE entry with empty
     * objectives and rewards is stored in its place.
     */
    private static JsonObject entry(JsonObject root, String questId, boolean create) {
        JsonObject entries = entries(root);
        JsonElement value = entries.get(questId);
        if (value != null && value.isJsonObject()) return value.getAsJsonObject();
        if (!create) return null;
        JsonObject next = new JsonObject();
        next.addProperty("state", QuestState.ACTIVE.serialized());
        next.add("objectives", new JsonObject());
        next.add("claimedRewards", new JsonArray());
        entries.add(questId, next);
        return next;
    }

    /**
     * Attaches a new objectives object to the entry when none exists, so writes made through the
     * returned object are kept in the entry.
     */
    private static JsonObject objectiveValues(JsonObject progress) {
        JsonElement value = progress == null ? null : progress.get("objectives");
        if (value != null && value.isJsonObject()) return value.getAsJsonObject();
        JsonObject out = new JsonObject();
        if (progress != null) progress.add("objectives", out);
        return out;
    }

    /**
     * Reads repeat.mode from the quest source, normalised to lower case; quests without it are
     * "never".
     */
    private static String repeatMode(QuestDefinition quest) {
        return QuestJson.string(QuestJson.object(quest.source(), "repeat"), "mode", "never")
            .trim().toLowerCase();
    }

    /**
     * Uses overworld game time. It falls back to 0 when no server or overworld is available, which
     * affects the cooldown arithmetic in state().
     */
    private static long currentTick(ServerPlayer player) {
        return player != null && player.getServer() != null && player.getServer().overworld() != null
            ? player.getServer().overworld().getGameTime()
            : 0L;
    }

    /**
     * Listener failures are swallowed, because the progress has already been written when this
     * runs.
     */
    private static void notifyChanged(ServerPlayer player) {
        try {
            notifier.changed(player);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * code is "ok" on success. Failure codes used in this class include "missing", "not_active",
     * "not_ready", "cannot_start" and "reward_failed:" followed by a reward id. state is the state
     * reported to the caller, which may differ from the stored one.
     */
    public record Result(boolean success, String code, QuestState state) {
        static Result success(QuestState state) {
            return new Result(true, "ok", state);
        }

        static Result failed(String code, QuestState state) {
            return new Result(false, code, state);
        }
    }

    /**
     * FORCE bypasses the policy and availability checks. AUTO and FIRST_PROGRESS come only from
     * startEligibleQuests.
     */
    private enum StartTrigger { DIALOGUE, JOURNAL, AUTO, FIRST_PROGRESS, FORCE }

    /**
     * Called once after each change that this class writes; installed through setNotifier.
     */
    @FunctionalInterface
    public interface ProgressNotifier {
        void changed(ServerPlayer player);
    }
}
