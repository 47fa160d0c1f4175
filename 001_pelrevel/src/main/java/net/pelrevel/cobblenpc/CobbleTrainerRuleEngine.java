/*
 * Evaluates a trainer's condition groups against a player and delivers the rewards and
 * after-battle actions of a round. Rewards go either straight through applyReward, with failures
 * saved as pending entries under a shared claim id, or all into a pending list flagged sequential.
 * Terminal NPC actions (despawn or hide) are held back until every other action of their claim has
 * succeeded. retryPendingRewards later replays the failed entries claim by claim and writes the
 * leftovers and rewarded rounds back through CobbleTrainerProgressStore.replaceRewardState.
 * Comparison helpers at the end turn loose string operators and values into the condition checks.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.cobblenpc.badge.BadgeOwnership;
import net.pelrevel.cobblenpc.pokemart.PokeMartCurrencyService;
import net.pelrevel.dce.core.api.compat.QuestCompatService;
import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyPaymentService;
import net.pelrevel.dce.core.currency.CurrencyPaymentSpec;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import net.pelrevel.dce.core.quest.QuestProgressService;
import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static helpers and nested result records, with no instance state; the private
 * constructor blocks instantiation.
 */
public final class CobbleTrainerRuleEngine {

    private CobbleTrainerRuleEngine() {
    }

    /**
     * A null player, a null group or an empty list passes. Mode "or" passes on the first passing
     * condition and fails only when all fail; any other mode acts as "and" and stops at the first
     * failure. For example, with [tag ok, item fails], "or" returns true after the first condition
     * and "and" returns false on the second.
     */
    public static boolean conditionsPass(ServerPlayer player, LivingEntity npc, CobbleTrainerRound.ConditionGroup group) {
        if (player == null || group == null || group.list().isEmpty()) return true;
        boolean or = "or".equals(group.mode());
        for (CobbleTrainerRound.Condition condition : group.list()) {
            boolean pass = conditionPass(player, npc, condition);
            if (or && pass) return true;
            if (!or && !pass) return false;
        }
        // Reached only when no early return fired: under "or" nothing passed, so false; under
        // "and" everything passed, so true.
        return !or;
    }

    /**
     * Runs the group against the "win" outcome and narrows the result to the public RewardDelivery
     * shape, which drops the terminal action list after it has been applied or left to the
     * scheduler.
     */
    public static RewardDelivery grantRewards(ServerPlayer player, LivingEntity npc,
                                              CobbleTrainerRound.RewardGroup group,
                                              CobbleTrainerProgressStore.Progress progress,
                                              int round, UUID claimId) {
        // Terminal actions come back only when the whole claim succeeded immediately; otherwise
        // they are already inside delivery.pendingActions().
        AfterActionDelivery delivery = executeAfterActions(player, npc, group, progress, round, claimId, "win");
        // Like the other after-action paths, a scheduler that defers terminal actions keeps them.
        if (npc != null && !BattleSchedulerService.deferTerminalActions(npc.getUUID())) {
            applyTerminalActions(npc, delivery.terminalActions());
        }
        return new RewardDelivery(
                delivery.attempted(),
                delivery.complete(),
                delivery.runPolicy(),
                delivery.pendingActions()
        );
    }

    /**
     * Returns none when the player or group is missing, the list is empty, or the grant policy
     * refuses this round, so no random roll or side effect happens in those cases. The returned
     * runPolicy is copied onto every pending entry it creates.
     */
    public static AfterActionDelivery executeAfterActions(ServerPlayer player, LivingEntity npc,
                                                          CobbleTrainerRound.RewardGroup group,
                                                          CobbleTrainerProgressStore.Progress progress,
                                                          int round, UUID claimId, String outcome) {
        if (player == null || group == null || group.list().isEmpty()
                || !rewardPolicyAllows(group, progress, round)) {
            return AfterActionDelivery.none(group == null ? "every_clear" : group.runPolicy());
        }
        // A group holding more than one dialogue action is refused as a whole, with a message to
        // the player, and nothing from it runs.
        if (CobbleTrainerRuleSchema.hasMultipleDialogues(group)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.after_actions.one_dialogue"), false);
            return AfterActionDelivery.none(group.runPolicy());
        }
        // Each eligible reward keeps its position in group.list(), because rewardId uses that
        // index to tell apart identical rewards at different positions.
        List<IndexedReward> eligible = new ArrayList<>();
        for (int index = 0; index < group.list().size(); index++) {
            CobbleTrainerRound.Reward reward = group.list().get(index);
            if (!reward.matchesOutcome(outcome)) continue;
            // A chance of 1 or more skips the roll. Otherwise the reward survives when the roll is
            // at or below the chance: with chance 0.25, a roll of 0.2 keeps it and 0.3 drops it.
            if (reward.chance() < 1F && player.getRandom().nextFloat() > reward.chance()) continue;
            eligible.add(new IndexedReward(index, reward));
        }
        if (eligible.isEmpty()) {
            return AfterActionDelivery.none(group.runPolicy());
        }
        // Random mode picks one of the rewards that already passed the outcome and chance filters,
        // so a reward that lost its chance roll can never be picked.
        if ("random".equals(group.mode())) {
            IndexedReward selected = eligible.get(player.getRandom().nextInt(eligible.size()));
            eligible = List.of(selected);
        }
        // Every pending entry from this call shares one claim string. With no claimId a fresh
        // random UUID is used, so retryPendingRewards can still group the entries and parse the
        // string back to a UUID.
        String claim = claimId == null ? UUID.randomUUID().toString() : claimId.toString();
        List<CobbleTrainerProgressStore.PendingReward> pending = new ArrayList<>();
        // Sequential mode applies nothing here. Every eligible reward is saved as a pending entry
        // flagged sequential and complete is reported false.
        if ("sequential".equals(group.mode())) {
            // Two passes put all non-terminal entries before all terminal ones while keeping list
            // order within each pass, e.g. [hide, item, tag] is saved as [item, tag, hide].
            for (boolean terminal : new boolean[]{false, true}) {
                for (IndexedReward item : eligible) {
                    if (item.reward().terminalNpcAction() != terminal) continue;
                    pending.add(new CobbleTrainerProgressStore.PendingReward(
                            round, claim, group.runPolicy(), rewardId(item.index(), item.reward()), item.reward(), true));
                }
            }
            return new AfterActionDelivery(true, false, group.runPolicy(), pending, List.of());
        }
        // Immediate mode applies non-terminal rewards now and collects the terminal ones
        // separately, so a despawn cannot remove the NPC before the rest of the claim has run.
        List<IndexedReward> terminal = new ArrayList<>();
        for (IndexedReward item : eligible) {
            if (item.reward().terminalNpcAction()) {
                terminal.add(item);
                continue;
            }
            // Only failed rewards become pending; a reward that succeeds here is not recorded
            // anywhere and will not be retried.
            if (!applyReward(player, npc, item.reward(), claimId, rewardId(item.index(), item.reward()))) {
                pending.add(new CobbleTrainerProgressStore.PendingReward(
                        round, claim, group.runPolicy(), rewardId(item.index(), item.reward()), item.reward()));
            }
        }
        // Terminal actions are released to the caller only when nothing failed. Otherwise they
        // join the pending list so that a later retry of the same claim releases them once the
        // failures clear.
        List<CobbleTrainerRound.Reward> terminalReady = new ArrayList<>();
        if (pending.isEmpty()) {
            terminal.forEach(item -> terminalReady.add(item.reward()));
        } else {
            terminal.forEach(item -> pending.add(new CobbleTrainerProgressStore.PendingReward(
                    round, claim, group.runPolicy(), rewardId(item.index(), item.reward()), item.reward())));
        }
        // complete is true only with an empty pending list. For example, item ok, tag fails and
        // despawn terminal gives complete false with pending [tag, despawn] and no terminal
        // actions.
        return new AfterActionDelivery(true, pending.isEmpty(), group.runPolicy(), pending, terminalReady);
    }

    /**
     * A null progress is replaced by Progress.defaults(), so a player with no stored progress is
     * judged as a fresh one.
     */
    static boolean rewardPolicyAllows(CobbleTrainerRound.RewardGroup group,
                                              CobbleTrainerProgressStore.Progress progress, int round) {
        CobbleTrainerProgressStore.Progress current = progress == null
                ? CobbleTrainerProgressStore.Progress.defaults() : progress;
        // Under any policy except every_clear, a round that still has pending rewards refuses a
        // new grant, so an unfinished claim cannot be doubled by clearing the round again.
        if (!"every_clear".equals(group.grantPolicy())
                && current.hasPendingRound(round)) {
            return false;
        }
        // first_clear allows only while clearCount is 0, once_per_round allows until the round is
        // in rewardedRounds, and unknown policies allow like every_clear. Negative rounds are
        // checked as round 0.
        return switch (group.grantPolicy()) {
            case "first_clear" -> current.clearCount() == 0;
            case "once_per_round" -> !current.rewardedRounds().contains(Math.max(0, round));
            default -> true;
        };
    }

    /**
     * A null condition fails, so inside an "and" group it fails the group and inside an "or" group
     * it is skipped.
     */
    private static boolean conditionPass(ServerPlayer player, LivingEntity npc, CobbleTrainerRound.Condition condition) {
        if (condition == null) return false;
        return switch (condition.type()) {
            case "tag" -> comparePresence(player.getTags().contains(condition.key()), condition.op());
            // The required count defaults to 1 when value does not parse. With no recognised op,
            // compareNumber's positiveIfNoOp makes this "holds at least one" whatever the value
            // says.
            case "item" -> compareNumber(countItem(player, condition.key()), number(condition.value(), 1), condition.op(), true);
            // Missing stored values read as an empty string, which never parses as a number, so
            // they compare as text.
            case "stored" -> compareTextOrNumber(DialogueStorage.readRuntimeValue(player, condition.key(), ""), condition.value(), condition.op());
            case "adv", "advancement" -> comparePresence(advancementDone(player, condition.key()), condition.op());
            case "cobblemon_party" -> cobblemonPartyCondition(player, condition);
            case "ftb_quest" -> QuestCompatService.questState(player, condition.key(), condition.op());
            case "ftb_task" -> QuestCompatService.taskState(player, condition.key(), number(condition.value(), 0), condition.op());
            // Unknown types are rebuilt as a JSON object with the same four fields and handed to
            // DialogueRuleRuntime, so condition types it supports also work here.
            default -> {
                JsonObject raw = new JsonObject();
                raw.addProperty("type", condition.type());
                raw.addProperty("key", condition.key());
                raw.addProperty("op", condition.op());
                raw.addProperty("value", condition.value());
                yield DialogueRuleRuntime.conditionPass(player, npc, raw);
            }
        };
    }

    /**
     * The shorter overload derives the id as if the reward were at index 0, so two identical
     * rewards passed through it get the same id.
     */
    static boolean applyReward(ServerPlayer player, LivingEntity npc, CobbleTrainerRound.Reward reward, UUID battleId) {
        return applyReward(player, npc, reward, battleId, reward == null ? "" : rewardId(0, reward));
    }

    /**
     * Returns true only when the action reports success; false makes executeAfterActions and
     * retryPendingRewards keep the reward pending.
     */
    static boolean applyReward(ServerPlayer player, LivingEntity npc, CobbleTrainerRound.Reward reward,
                                       UUID battleId, String rewardId) {
        // Terminal NPC actions are rejected here because applyTerminalActions handles them; both
        // callers in this class separate them out before calling.
        if (player == null || reward == null || reward.terminalNpcAction()) return false;
        try {
            return switch (reward.type()) {
                case "item" -> applyItem(player, reward);
                // The source string ties the badge grant to the battle or claim id and is
                // "trainer:" alone when no id is known.
                case "badge", "trophy" -> BadgeOwnership.apply(player, reward.key(), reward.type(), reward.op(),
                        "trainer:" + (battleId == null ? "" : battleId));
                case "tag" -> applyTag(player, reward);
                case "stored" -> applyStored(player, reward);
                case "command" -> TrainerCommandActions.execute(player, npc, reward.key(), battleId, rewardId);
                case "return_to_heal" -> TrainerRecoveryService.queue(player, npc, battleId);
                case "dialogue" -> CobbleTrainerDialogueRuntime.openAfterBattle(player, npc, reward.key());
                case "adv", "advancement" -> applyAdvancement(player, npc, reward, battleId, rewardId);
                case "currency" -> applyCurrency(player, reward);
                case "cobblemon_give" -> applyPokemon(player, reward);
                case "ftb_complete_quest" -> QuestCompatService.completeQuest(player, reward.key());
                case "ftb_complete_task" -> QuestCompatService.completeTask(player, reward.key(), number(reward.value(), 0));
                case "drm_complete_quest" -> QuestProgressService.forceComplete(player, npc, reward.key()).success();
                case "drm_complete_objective" -> QuestProgressService.setObjective(player, npc, reward.key(), reward.value(), true).success();
                default -> false;
            };
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Trainer reward failed type={} key={} player={}: {}",
                    reward.type(), reward.key(), player.getName().getString(), exception.getMessage());
            return false;
        }
    }

    /**
     * No player or NPC, or no pending rewards for this NPC, returns an all-zero result without
     * touching storage.
     */
    public static RetryResult retryPendingRewards(ServerPlayer player, LivingEntity npc) {
        if (player == null || npc == null) return RetryResult.none();
        UUID npcUuid = npc.getUUID();
        CobbleTrainerProgressStore.Progress progress = CobbleTrainerProgressStore.get(player, npcUuid);
        if (progress.pendingRewards().isEmpty()) return RetryResult.none();
        // While an action sequence is running for the player, nothing is replayed or saved; every
        // pending entry is reported as remaining and openedDialogue as true.
        if (TrainerActionSequence.isActive(player)) {
            return new RetryResult(0, progress.pendingRewards().size(), 0, List.of(), true);
        }
        // Non-sequential entries are grouped by claim id in their stored order, so each claim is
        // judged as a unit.
        Map<String, List<CobbleTrainerProgressStore.PendingReward>> claims = new LinkedHashMap<>();
        for (CobbleTrainerProgressStore.PendingReward pending : progress.pendingRewards()) {
            if (!pending.sequential()) {
                claims.computeIfAbsent(pending.claimId(), ignored -> new ArrayList<>()).add(pending);
            }
        }
        // Sequential entries are never replayed here and are copied into the remaining list
        // unchanged.
        List<CobbleTrainerProgressStore.PendingReward> remaining = new ArrayList<>(progress.pendingRewards().stream()
                .filter(CobbleTrainerProgressStore.PendingReward::sequential)
                .toList());
        List<CobbleTrainerRound.Reward> terminalReady = new ArrayList<>();
        Set<String> completedClaims = new LinkedHashSet<>();
        int delivered = 0;
        boolean openedDialogue = false;
        // Within a claim, non-terminal entries are replayed and terminal ones held. For example, a
        // claim of [item ok, tag fails, despawn] delivers 1 and keeps [tag, despawn].
        for (Map.Entry<String, List<CobbleTrainerProgressStore.PendingReward>> claim : claims.entrySet()) {
            List<CobbleTrainerProgressStore.PendingReward> failed = new ArrayList<>();
            List<CobbleTrainerProgressStore.PendingReward> terminal = new ArrayList<>();
            for (CobbleTrainerProgressStore.PendingReward pending : claim.getValue()) {
                if (pending.reward().terminalNpcAction()) {
                    terminal.add(pending);
                    continue;
                }
                if (applyReward(player, npc, pending.reward(), uuid(pending.claimId()), pending.rewardId())) {
                    delivered++;
                    openedDialogue |= "dialogue".equals(pending.reward().type());
                } else {
                    failed.add(pending);
                }
            }
            // A claim completes only when every replayed entry succeeded; its terminal actions are
            // then returned to the caller instead of being stored again.
            if (failed.isEmpty()) {
                terminal.forEach(item -> terminalReady.add(item.reward()));
                completedClaims.add(claim.getKey());
            } else {
                remaining.addAll(failed);
                remaining.addAll(terminal);
            }
        }
        // Rounds from completed claims whose policy is not every_clear are marked rewarded, which
        // is what once_per_round checks in rewardPolicyAllows.
        Set<Integer> rewardedRounds = new LinkedHashSet<>(progress.rewardedRounds());
        for (CobbleTrainerProgressStore.PendingReward pending : progress.pendingRewards()) {
            if (!"every_clear".equals(pending.grantPolicy())
                    && completedClaims.contains(pending.claimId())) {
                rewardedRounds.add(pending.round());
            }
        }
        // The remaining list and the rewarded rounds replace the stored reward state in one call,
        // so a claim leaves storage at the same time its round is recorded.
        CobbleTrainerProgressStore.replaceRewardState(player, npcUuid, remaining, rewardedRounds);
        int completed = completedClaims.size();
        // The message shows only when something was delivered, with the delivered count and the
        // remaining count as arguments.
        if (delivered > 0) {
            player.displayClientMessage(Component.translatable(remaining.isEmpty()
                    ? "message.cobble_npc.battle.reward_retry_complete"
                    : "message.cobble_npc.battle.reward_retry_partial", delivered, remaining.size()), false);
        }
        // A dialogue opened by a replayed reward takes precedence; only when none opened is the
        // player's action sequence resumed.
        if (!openedDialogue) {
            openedDialogue = TrainerActionSequence.resume(player, npc);
        }
        return new RetryResult(delivered, remaining.size(), completed, terminalReady, openedDialogue);
    }

    /**
     * Returns true when the NPC was despawned or hidden. A despawn anywhere in the list wins and
     * ends the method, so a list holding both only discards the entity; null entries are ignored.
     */
    public static boolean applyTerminalActions(LivingEntity npc, List<CobbleTrainerRound.Reward> actions) {
        if (npc == null || actions == null || actions.isEmpty()) return false;
        Entity entity = npc;
        if (actions.stream().anyMatch(action -> action != null
                && "npc_despawn".equals(action.type()))) {
            entity.discard();
            return true;
        }
        if (actions.stream().anyMatch(action -> action != null
                && "npc_hide".equals(action.type()))) {
            entity.setInvisible(true);
            CobbleNpcLifecycle.hide(npc);
            return true;
        }
        return false;
    }

    /**
     * The id has the form "<index>:<hex hash>" built from the reward's fields, plus its item
     * component SNBT when it has one. Changing any of those fields or the reward's position gives
     * a different id.
     */
    private static String rewardId(int index, CobbleTrainerRound.Reward reward) {
        int hash = Objects.hash(
                reward.type(),
                reward.op(),
                reward.key(),
                reward.value(),
                reward.chance(),
                reward.when()
        );
        if (reward.hasItemComponents()) {
            hash = Objects.hash(hash, reward.itemComponentsSnbt());
        }
        return index + ":" + Integer.toHexString(hash);
    }

    /**
     * Claim strings that are not UUIDs give a null battle id, which the handlers above treat as no
     * known battle.
     */
    private static UUID uuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Pairs a reward with its position in the group so rewardId keeps working after filtering and
     * random selection.
     */
    private record IndexedReward(int index, CobbleTrainerRound.Reward reward) {
    }

    /**
     * Public result of grantRewards: whether anything was attempted, whether it all finished, and
     * what is still pending.
     */
    public record RewardDelivery(boolean attempted, boolean complete,
                                 String grantPolicy,
                                 List<CobbleTrainerProgressStore.PendingReward> pendingRewards) {

        /**
         * A null policy becomes every_clear and the list is copied into an immutable one, so
         * holders cannot change the pending list afterwards.
         */
        public RewardDelivery {
            grantPolicy = grantPolicy == null ? "every_clear" : grantPolicy;
            pendingRewards = pendingRewards == null ? List.of() : List.copyOf(pendingRewards);
        }

        static RewardDelivery none(String grantPolicy) {
            return new RewardDelivery(false, false, grantPolicy, List.of());
        }
    }

    /**
     * Result of executeAfterActions; terminalActions holds only actions that are ready to apply
     * now, never ones still waiting on pending rewards.
     */
    public record AfterActionDelivery(boolean attempted, boolean complete,
                                      String runPolicy,
                                      List<CobbleTrainerProgressStore.PendingReward> pendingActions,
                                      List<CobbleTrainerRound.Reward> terminalActions) {

        public AfterActionDelivery {
            runPolicy = runPolicy == null ? "every_clear" : runPolicy;
            pendingActions = pendingActions == null ? List.of() : List.copyOf(pendingActions);
            terminalActions = terminalActions == null ? List.of() : List.copyOf(terminalActions);
        }

        static AfterActionDelivery none(String runPolicy) {
            return new AfterActionDelivery(false, false, runPolicy, List.of(), List.of());
        }
    }

    /**
     * Result of a retry: rewards delivered, entries still stored, claims finished, terminal
     * actions now ready, and whether a dialogue opened.
     */
    public record RetryResult(int delivered, int remaining, int completedClaims,
                              List<CobbleTrainerRound.Reward> terminalActions,
                              boolean openedDialogue) {

        /**
         * Shorthand constructor that reports no opened dialogue.
         */
        public RetryResult(int delivered, int remaining, int completedClaims,
                           List<CobbleTrainerRound.Reward> terminalActions) {
            this(delivered, remaining, completedClaims, terminalActions, false);
        }

        public RetryResult {
            terminalActions = terminalActions == null ? List.of() : List.copyOf(terminalActions);
        }

        static RetryResult none() {
            return new RetryResult(0, 0, 0, List.of());
        }
    }

    private static boolean cobblemonPartyCondition(ServerPlayer player, CobbleTrainerRound.Condition condition) {
        return CobblePlayerConditionSupport.partyCountPass(player, condition.key(), condition.op(), condition.value());
    }

    /**
     * An empty template, for example from an unresolvable item, fails before any inventory change.
     */
    private static boolean applyItem(ServerPlayer player, CobbleTrainerRound.Reward reward) {
        ItemStack template = TrainerAfterActionItems.template(reward, player.registryAccess());
        if (template.isEmpty()) {
            return false;
        }
        int quantity = TrainerAfterActionItems.quantity(reward);
        // The list holds the stack that getItem returns for each inventory slot, not copies made
        // here, and the result of take decides success.
        if ("take".equals(reward.op()) || "remove".equals(reward.op())) {
            List<ItemStack> items = new ArrayList<>();
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                items.add(player.getInventory().getItem(slot));
            }
            return TrainerAfterActionItems.take(items, reward, template, quantity);
        }
        // When Inventory.add cannot fit all of a stack, the rest is dropped at the player rather
        // than lost, and granting always reports success.
        for (ItemStack stack : TrainerAfterActionItems.grantStacks(template, quantity)) {
            if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                player.drop(stack, false);
            }
        }
        return true;
    }

    /**
     * A blank key fails; "remove" or "delete" removes the tag and every other op adds it.
     */
    private static boolean applyTag(ServerPlayer player, CobbleTrainerRound.Reward reward) {
        if (reward.key().isBlank()) return false;
        if ("remove".equals(reward.op()) || "delete".equals(reward.op())) {
            player.removeTag(reward.key());
        } else {
            player.addTag(reward.key());
        }
        return true;
    }

    /**
     * Stored values are strings. "remove"/"delete" clears the key, "add"/"subtract" do arithmetic,
     * and any other op writes value as is.
     */
    private static boolean applyStored(ServerPlayer player, CobbleTrainerRound.Reward reward) {
        if (reward.key().isBlank()) return false;
        String op = reward.op();
        if ("remove".equals(op) || "delete".equals(op)) {
            DialogueStorage.clearRuntimeValue(player, reward.key());
            return true;
        }
        // A missing or non-numeric current value counts as 0, and the result is written with
        // Double.toString, so stored "3" minus "2" becomes "1.0".
        if ("add".equals(op) || "subtract".equals(op)) {
            double current = decimal(DialogueStorage.readRuntimeValue(player, reward.key(), "0"), 0D);
            double delta = decimal(reward.value(), 0D);
            DialogueStorage.writeRuntimeValue(player, reward.key(), Double.toString("subtract".equals(op) ? current - delta : current + delta));
            return true;
        }
        DialogueStorage.writeRuntimeValue(player, reward.key(), reward.value());
        return true;
    }

    private static boolean applyCommand(ServerPlayer player, LivingEntity npc, String command, UUID battleId) {
        return TrainerCommandActions.execute(player, npc, command, battleId, "legacy:" + command);
    }

    /**
     * Runs as a vanilla advancement command with {player} as a placeholder. A key of
     * minecraft:story/mine_stone with op "grant" gives "advancement grant {player} only
     * minecraft:story/mine_stone"; only "revoke" or "remove" produce revoke.
     */
    private static boolean applyAdvancement(ServerPlayer player, LivingEntity npc,
                                            CobbleTrainerRound.Reward reward, UUID battleId, String rewardId) {
        String action = "revoke".equals(reward.op()) || "remove".equals(reward.op()) ? "revoke" : "grant";
        return TrainerCommandActions.execute(
                player,
                npc,
                "advancement " + action + " {player} only " + reward.key(),
                battleId,
                rewardId
        );
    }

    /**
     * Value must parse as a whole number: unparsable becomes -1 and fails, negatives fail, and 0
     * is accepted only for "set". A blank key also fails.
     */
    private static boolean applyCurrency(ServerPlayer player, CobbleTrainerRound.Reward reward) {
        long amount = longNumber(reward.value(), -1);
        if (amount < 0 || (amount == 0 && !"set".equals(reward.op())) || reward.key().isBlank()) {
            return false;
        }
        // This key, in any letter case, targets the CobbleDollars balance through the payment
        // service; there an unknown op fails, unlike the general branch below.
        if ("cobbledollars:balance".equalsIgnoreCase(reward.key())) {
            CurrencyPaymentService.Payment payment = CurrencyPaymentService.resolve(CurrencyPaymentSpec.cobbleDollars());
            if (!payment.valid()) {
                CobbleNpcMod.LOGGER.warn("Trainer CobbleDollars reward is unavailable: {}", payment.error());
                return false;
            }
            return switch (reward.op()) {
                case "add" -> CurrencyPaymentService.credit(player, payment, amount);
                case "take", "remove" -> CurrencyPaymentService.take(player, payment, amount);
                case "set" -> PokeMartCurrencyService.setCobbleDollarsBalance(player, BigInteger.valueOf(amount));
                default -> false;
            };
        }
        // Only "take"/"remove" can fail; any op other than those and "set" adds, so op "" with
        // value 50 adds 50 to that currency.
        return switch (reward.op()) {
            case "take", "remove" -> CurrencyBalanceStorage.remove(player, reward.key(), amount);
            case "set" -> {
                CurrencyBalanceStorage.set(player, reward.key(), amount);
                yield true;
            }
            default -> {
                CurrencyBalanceStorage.add(player, reward.key(), amount);
                yield true;
            }
        };
    }

    /**
     * Key "Pikachu" becomes "cobblemon:pikachu", and only the part after the colon is given to
     * setSpecies.
     */
    private static boolean applyPokemon(ServerPlayer player, CobbleTrainerRound.Reward reward) {
        String species = normalizeSpecies(reward.key());
        if (species.isBlank()) return false;
        PokemonProperties properties = new PokemonProperties();
        properties.setSpecies(species.substring(species.indexOf(':') + 1));
        // Level defaults to 5 when value does not parse and is clamped to 1..100, so "150" gives
        // level 100.
        properties.setLevel(Math.max(1, Math.min(100, number(reward.value(), 5))));
        Pokemon pokemon = properties.create();
        return pokemon != null && PlayerExtensionsKt.party(player).add(pokemon);
    }

    /**
     * An unparsable id or an advancement the server does not know counts as not done, so under op
     * "not" it passes.
     */
    private static boolean advancementDone(ServerPlayer player, String raw) {
        ResourceLocation id = ResourceLocation.tryParse(raw);
        if (id == null || player.getServer() == null) return false;
        AdvancementHolder holder = player.getServer().getAdvancements().get(id);
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * Sums counts over every inventory slot; an unknown item id counts 0.
     */
    private static int countItem(ServerPlayer player, String raw) {
        Item item = item(raw);
        if (item == null) return 0;
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * The containsKey check keeps unknown ids null; the default item registry would otherwise
     * return its default entry for them.
     */
    private static Item item(String raw) {
        ResourceLocation id = ResourceLocation.tryParse(raw);
        return id == null || !BuiltInRegistries.ITEM.containsKey(id) ? null : BuiltInRegistries.ITEM.get(id);
    }

    /**
     * Op is matched case-insensitively; only "not" and "hasnt" invert, and every other value, null
     * included, requires presence.
     */
    private static boolean comparePresence(boolean value, String op) {
        String normalized = op == null ? "" : op.toLowerCase(Locale.ROOT);
        return "not".equals(normalized) || "hasnt".equals(normalized) ? !value : value;
    }

    /**
     * When both sides parse to finite numbers the comparison is numeric, so "5" equals "5.0".
     */
    private static boolean compareTextOrNumber(String a, String b, String op) {
        double an = decimal(a, Double.NaN);
        double bn = decimal(b, Double.NaN);
        if (Double.isFinite(an) && Double.isFinite(bn)) return compareNumber(an, bn, op, false);
        // Otherwise strings compare exactly, and only "!=" inverts; ops like ">" fall back to
        // equality here.
        return "!=".equals(op) ? !String.valueOf(a).equals(String.valueOf(b)) : String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * positiveIfNoOp picks the meaning of an unknown or missing op: "more than zero" for item
     * counts, equality otherwise.
     */
    private static boolean compareNumber(double a, double b, String op, boolean positiveIfNoOp) {
        return switch (op == null ? "" : op) {
            case ">" -> a > b;
            case ">=" -> a >= b;
            case "<" -> a < b;
            case "<=" -> a <= b;
            case "==" -> a == b;
            case "!=" -> a != b;
            // "not" ignores b and passes when a is zero or less, e.g. having none of an item.
            case "not" -> a <= 0D;
            default -> positiveIfNoOp ? a > 0D : a == b;
        };
    }

    /**
     * Trims and lowercases, and adds the cobblemon namespace only when none is given.
     */
    private static String normalizeSpecies(String species) {
        String clean = species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) return "";
        return clean.contains(":") ? clean : "cobblemon:" + clean;
    }

    /**
     * A null or unparsable input falls back, since the NullPointerException and
     * NumberFormatException are both runtime exceptions caught here.
     */
    private static int number(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longNumber(String raw, long fallback) {
        try {
            return Long.parseLong(raw.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts any form Double.parseDouble does, including "NaN" and "Infinity", which is why
     * compareTextOrNumber also checks that both values are finite.
     */
    private static double decimal(String raw, double fallback) {
        try {
            return Double.parseDouble(raw.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
