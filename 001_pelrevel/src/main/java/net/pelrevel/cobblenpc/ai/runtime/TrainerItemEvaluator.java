/*
 * Turns a trainer's remaining bag items into scored item-use proposals for one decision. It takes
 * each available item that supports automatic use and walks the actor's Pokémon. For each Pokémon
 * it skips targets that already have a queued bag-item action, checks the battle rule runtime and
 * the item's own canUse, then scores the pair with a role-specific utility. The shared
 * DecisionBudget is checked before every item and every target, so the list can be partial when
 * time runs out.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pelrevel.cobblenpc.BattleRuleRuntime;
import net.pelrevel.cobblenpc.ai.compile.CompiledTrainerBrain;
import net.pelrevel.cobblenpc.ai.model.TrainerItemPolicySettings;

final class TrainerItemEvaluator {
    /**
     * The counter also increases for skipped targets, so only the first six Pokémon in the actor's
     * list are ever considered for an item.
     */
    private static final int MAX_ITEM_TARGETS = 6;

    List<ActionProposal> evaluate(ActiveBattlePokemon active, PokemonBattle battle, BattleSnapshot snapshot,
                                  CompiledTrainerBrain brain, TrainerItemInventory inventory,
                                  DecisionBudget budget) {
        if (active == null || active.getActor() == null || battle == null || snapshot == null) return List.of();
        TrainerItemPolicySettings policy = brain.itemSettings();
        if (!policy.enabled()) return List.of();
        List<ActionProposal> result = new ArrayList<>();
        for (String itemId : inventory.availableItemIds()) {
            if (budget.expired()) break;
            TrainerBattleItemRules.Inspection item = TrainerBattleItemRules.inspect(itemId);
            if (!item.automaticSupported()) continue;
            int inspectedTargets = 0;
            for (BattlePokemon target : active.getActor().getPokemonList()) {
                if (budget.expired() || inspectedTargets++ >= MAX_ITEM_TARGETS) break;
                // Skips targets flagged gone and any target that already has a queued bag-item
                // response, so two items are never aimed at the same Pokémon.
                if (target == null || target.getGone() || active.getActor().getExpectingPassActions().stream()
                        .anyMatch(response -> response instanceof BagItemActionResponse queued &&
                                queued.getTarget().getUuid().equals(target.getUuid()))) continue;
                if (!BattleRuleRuntime.canUse(active.getActor(), itemId, target)) continue;
                double utility = utility(item.role(), target, active, snapshot, policy, brain.itemPolicy());
                // A NaN utility means the role or the policy rules this item out for this target.
                if (!Double.isFinite(utility)) continue;
                boolean usable;
                // A canUse that throws counts as unusable, so one bad item cannot abort the whole
                // evaluation.
                try {
                    usable = item.bagItem().canUse(item.stack(), battle, target);
                } catch (RuntimeException ignored) {
                    usable = false;
                }
                if (!usable) continue;
                BagItemActionResponse response = new BagItemActionResponse(item.bagItem(), target, null);
                // Records how far the utility sits above a 90 baseline; for example, a utility of
                // 148 gives 58.
                List<ScoreContribution> contributions = List.of(new ScoreContribution("trainer_item_need",
                        utility - 90.0, "battle_ai.trainer_item_need",
                        Map.of("item", itemId, "remaining", Integer.toString(inventory.remaining(itemId)))));
                result.add(new ActionProposal("item:" + itemId + "@" + target.getUuid(), "item", response,
                        utility, 0.9, false, contributions));
            }
        }
        return List.copyOf(result);
    }

    private static double utility(TrainerBattleItemRules.Role role, BattlePokemon target, ActiveBattlePokemon active,
                                  BattleSnapshot snapshot, TrainerItemPolicySettings policy, String basePolicy) {
        // Health is clamped at zero and max health at one, so the ratio never divides by zero; for
        // example, 30 of 120 HP gives 0.25.
        int health = Math.max(0, target.getHealth());
        int maximum = Math.max(1, target.getMaxHealth());
        double ratio = (double) health / (double) maximum;
        boolean activeTarget = active.getBattlePokemon() != null &&
                active.getBattlePokemon().getUuid().equals(target.getUuid());
        if (role == TrainerBattleItemRules.Role.REVIVE) {
            if (!policy.allowRevive() || health > 0) return Double.NaN;
            // A revive scores 150, or 185 when the snapshot reports at most one allied Pokémon
            // remaining, before the policy adjustment.
            return adjusted(policy, 150.0 + (snapshot.alliedRemaining() <= 1 ? 35.0 : 0.0));
        }
        if (role == TrainerBattleItemRules.Role.HEALING) {
            if (policy.healingThresholdPercent() <= 0 || health <= 0 ||
                    ratio >= policy.healingThresholdRatio()) return Double.NaN;
            // Lower health scores higher; at a 0.25 ratio an active target scores 98 + 75 + 12 =
            // 185 before adjustment.
            return adjusted(policy, 98.0 + (1.0 - ratio) * 100.0 + (activeTarget ? 12.0 : 0.0));
        }
        if (role == TrainerBattleItemRules.Role.STATUS_CURE) {
            if (!policy.allowStatusCure() || health <= 0) return Double.NaN;
            return adjusted(policy, "conservative".equals(basePolicy) ? 126.0 : 116.0);
        }
        if (role == TrainerBattleItemRules.Role.BATTLE_BOOST) {
            // Boosts apply only to the active Pokémon and only up to the turn limit, and the
            // opening phase adds 10.
            if (policy.boostTurnLimit() <= 0 || !activeTarget || snapshot.turn() > policy.boostTurnLimit())
                return Double.NaN;
            return adjusted(policy, 112.0 +
                    ("opening".equals(snapshot.phase()) ? 10.0 : 0.0));
        }
        if (role == TrainerBattleItemRules.Role.PP_ALL) {
            if (!policy.allowPpRestore() || health <= 0) return Double.NaN;
            return adjusted(policy, "conservative".equals(basePolicy) ? 116.0 : 106.0);
        }
        return Double.NaN;
    }

    private static double adjusted(TrainerItemPolicySettings policy, double utility) {
        return utility + policy.utilityAdjustment();
    }
}
