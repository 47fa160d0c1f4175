/*
 * Scores the support moves helping hand and dragon cheer when they are aimed at an ally. It
 * returns a rule label and a utility, where -10000 marks a use that is pointless or illegal. After
 * rejecting bad targets and effects that are already active, it reads the ally's pending Showdown
 * request and the ally's planned action for this turn from BattleMemory. It then scores every
 * legal move the ally has through MoveEvaluator, using a snapshot taken from the ally's side, and
 * keeps the best attack and the best status utility. Helping hand re-scores that attack at 1.5x
 * power, while dragon cheer turns the added critical-hit chance into expected extra damage.
 */
package net.pelrevel.cobblenpc.ai.score;

import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.List;
import java.util.Set;

import net.pelrevel.cobblenpc.ai.compile.CompiledTrainerBrain;
import net.pelrevel.cobblenpc.ai.runtime.ActionProposal;
import net.pelrevel.cobblenpc.ai.runtime.BattleAbilities;
import net.pelrevel.cobblenpc.ai.runtime.BattleMemory;
import net.pelrevel.cobblenpc.ai.runtime.BattleSnapshot;
import net.pelrevel.cobblenpc.ai.runtime.BattleSnapshotFactory;
import net.pelrevel.cobblenpc.ai.runtime.GimmickMovePower;
import net.pelrevel.cobblenpc.ai.runtime.LegalActionCollector;
import net.pelrevel.cobblenpc.ai.runtime.ScoreContribution;

public final class AllySupportTactics {
    private AllySupportTactics() {}

    public static MoveTactics.Value evaluate(
            ActiveBattlePokemon actor,
            Targetable target,
            String move,
            BattleSnapshot snapshot,
            CompiledTrainerBrain brain,
            BattleMemory memory
    ) {
        // A move outside this set gets an empty rule and zero utility, so callers can add the
        // result without checking the move first.
        Set<String> supportMoves = Set.of("helpinghand", "dragoncheer");
        if (!supportMoves.contains(move)) return new MoveTactics.Value("", 0.0);
        // The target must be a different, living, present ally that has battle data. Targeting
        // yourself, a foe or a fainted slot is scored as effectively illegal.
        if (!(target instanceof ActiveBattlePokemon ally)
                || ally == actor
                || !ally.isAllied(actor)
                || !ally.isAlive()
                || ally.isGone()
                || ally.getBattlePokemon() == null) {
            return new MoveTactics.Value("support_requires_living_ally", -10_000.0);
        }
        if (BattleAbilities.current(ally).equals("goodasgold")) {
            return new MoveTactics.Value("support_good_as_gold", -10_000.0);
        }
        // Dragon cheer is rejected when memory already records dragon cheer or focus energy as a
        // volatile on the ally.
        if (move.equals("dragoncheer")
                && (memory.hasVolatile(ally.getPNX(), "dragoncheer")
                || memory.hasVolatile(ally.getPNX(), "focusenergy"))) {
            return new MoveTactics.Value("critical_support_already_active", -10_000.0);
        }

        // The ally's position in its actor's active list selects its slot in the request. With no
        // request or an out-of-range slot, the ally's options can't be read, so the penalty is
        // mild (-40) rather than absolute.
        ShowdownActionRequest request = ally.getActor().getRequest();
        int index = ally.getActor().getActivePokemon().indexOf(ally);
        if (request == null || request.getActive() == null || index < 0 || index >= request.getActive().size()) {
            return new MoveTactics.Value("ally_action_unknown", -40.0);
        }
        // A forced switch for that slot means the ally will not attack this turn, so support is
        // wasted.
        if (request.getForceSwitch() != null
                && index < request.getForceSwitch().size()
                && Boolean.TRUE.equals(request.getForceSwitch().get(index))) {
            return new MoveTactics.Value("ally_must_switch", -60.0);
        }

        // A planned switch or other non-move action also wastes support. A null plan means nothing
        // is decided yet, and scoring continues.
        ShowdownActionResponse allyAction = memory.plannedAction(ally.getBattlePokemon().getUuid(), snapshot.turn());
        if (allyAction != null && !(allyAction instanceof MoveActionResponse)) {
            return new MoveTactics.Value("ally_not_moving", -60.0);
        }

        BattleSnapshot allySnapshot = BattleSnapshotFactory.capture(ally, ally.getBattle(), ally.getSide());
        MoveEvaluator evaluator = new MoveEvaluator();
        ActionProposal bestDamage = null;
        LegalActionCollector.LegalMove bestMove = null;
        // Starts at the rejection value so that any scored status move replaces it. If the ally
        // has no status moves, the status-preference check below can never trigger.
        double bestStatus = -10_000.0;

        List<LegalActionCollector.LegalMove> legal = new LegalActionCollector().moves(
                ally,
                request.getActive().get(index),
                false
        );
        for (LegalActionCollector.LegalMove legalMove : legal) {
            String moveId = legalMove.move().getId();
            // Skips the ally's own support moves so they are not mistaken for the attack being
            // boosted.
            if (supportMoves.contains(moveId)) continue;
            // For helping hand with a known planned move, only the legal option whose name matches
            // the plan is kept, and its target must match too when the plan names one. This judges
            // the boost on what the ally will actually use.
            if (move.equals("helpinghand")
                    && allyAction instanceof MoveActionResponse plannedMove
                    && (!plannedMove.getMoveName().equals(legalMove.response().getMoveName())
                    || plannedMove.getTargetPnx() != null
                    && !plannedMove.getTargetPnx().equals(legalMove.response().getTargetPnx()))) {
                continue;
            }
            GimmickMovePower.Profile profile = GimmickMovePower.template(legalMove);
            if (profile == null) continue;
            ActionProposal proposal = evaluator.evaluate(ally, legalMove, allySnapshot, brain, memory);
            // Zero-power or status-category moves feed only the best status utility. Damaging
            // moves compete on utility, and on a tie the earlier move is kept.
            if (profile.getPower() <= 0.0 || profile.getDamageCategory().getName().equalsIgnoreCase("status")) {
                bestStatus = Math.max(bestStatus, proposal.utility());
            } else if (bestDamage == null || proposal.utility() > bestDamage.utility()) {
                bestDamage = proposal;
                bestMove = legalMove;
            }
        }
        if (bestDamage == null || bestDamage.utility() < 0.0) {
            return new MoveTactics.Value("ally_has_no_useful_attack", -60.0);
        }

        if (move.equals("helpinghand")) {
            // If the ally's best status move beats its best attack by more than the brain's
            // selection margin, the ally is expected to use status, so helping hand is wasted.
            if (bestStatus > bestDamage.utility() + brain.selectionMargin()) {
                return new MoveTactics.Value("ally_prefers_status", -60.0);
            }
            // Rebuilds the attack's profile and applies the tera type memory records for the ally,
            // if any. It then re-scores the attack with power multiplied by 1.5, keeping every
            // other profile field.
            GimmickMovePower.Profile profile = GimmickMovePower.template(bestMove);
            String allyTera = memory.teraType(ally.getBattlePokemon().getUuid());
            if (!allyTera.isEmpty()) profile = profile.terastallized(allyTera, ally.getBattlePokemon());
            ActionProposal boosted = evaluator.evaluate(
                    ally,
                    bestMove,
                    allySnapshot,
                    brain,
                    memory,
                    new GimmickMovePower.Profile(
                            profile.original(),
                            profile.power() * 1.5,
                            profile.category(),
                            profile.priority(),
                            profile.teraType()
                    )
            );
            double allyDamageGain = boosted.utility() - bestDamage.utility();
            // A confirmed_ko contribution means the unboosted attack already knocks out its
            // target, so the boost adds nothing.
            boolean allyAlreadyCanKo = bestDamage.contributions().stream()
                    .anyMatch(contribution -> contribution.ruleId().equals("confirmed_ko"));
            if (allyDamageGain <= 0.0 || allyAlreadyCanKo) {
                return new MoveTactics.Value("helping_hand_no_damage_gain", -35.0);
            }
            // Example: expected damage 40 and a utility gain of 20 give 8 + 20 + 30 = 58. The
            // result is capped at 120.
            return new MoveTactics.Value(
                    "helping_hand_ally_action",
                    Math.min(120.0, 8.0 + damageValue(bestDamage) * 0.5 + allyDamageGain * 1.5)
            );
        }

        // Battle armor and shell armor on the attack's target block critical hits, so dragon cheer
        // gains nothing there.
        if (bestMove.target() instanceof ActiveBattlePokemon enemy
                && Set.of("battlearmor", "shellarmor").contains(BattleAbilities.current(enemy))) {
            return new MoveTactics.Value("critical_support_blocked", -45.0);
        }
        // The critical stage starts from the move's crit ratio. Scope lens or razor claw adds 1,
        // medicinal leek on farfetchd or sirfetchd adds 2, and super luck adds 1.
        double baseRatio = Moves.getByName(bestMove.move().getId()).getCritRatio();
        Pokemon allyPokemon = ally.getBattlePokemon().getEffectedPokemon();
        double boostedRatio = baseRatio;
        if (Set.of("scope_lens", "razor_claw").contains(TeamTactics.item(allyPokemon))) boostedRatio++;
        if (TeamTactics.item(allyPokemon).equals("medicinal_leek")
                && Set.of("farfetchd", "sirfetchd")
                .contains(ally.getBattlePokemon().getOriginalPokemon().getSpecies().showdownId())) {
            boostedRatio += 2;
        }
        if (BattleAbilities.current(ally).equals("superluck")) boostedRatio++;
        boolean dragonTarget = TeamTactics.defendingTypes(ally.getBattlePokemon(), memory).contains("dragon");
        // Dragon cheer adds two stages if the ally is dragon-typed, otherwise one. Example: ratio
        // 1, no bonuses, not a dragon gives critChance(2) - critChance(1) = 0.125 - 0.0417 ≈
        // 0.083.
        double criticalGain = critChance(boostedRatio + (dragonTarget ? 2 : 1)) - critChance(boostedRatio);
        double effectiveAttackBoost = BattleAbilities.current(ally).equals("sniper") ? 1.25 : 0.5;
        if (criticalGain <= 0.0) return new MoveTactics.Value("critical_support_no_gain", -45.0);
        // Counts on three turns of benefit when the ally's HP exceeds twice the damage it is
        // expected to take, otherwise one.
        double safeTurns = ally.getBattlePokemon().getHealth()
                > TeamTactics.incoming(ally, allySnapshot, memory) * 2.0 ? 3.0 : 1.0;
        // Example: damage value 60 × 0.083 gain × 0.5 weight × 3 turns ≈ 7.5, for a total of 19.5.
        // The damage product is capped at 100 before the base 12 is added.
        return new MoveTactics.Value(
                "dragon_cheer_ally_value",
                12.0 + Math.min(100.0, damageValue(bestDamage) * criticalGain * effectiveAttackBoost * safeTurns)
        );
    }

    /**
     * Sums every expected_damage contribution in the proposal, giving 0 if there is none.
     */
    private static double damageValue(ActionProposal proposal) {
        return proposal.contributions().stream()
                .filter(contribution -> contribution.ruleId().equals("expected_damage"))
                .mapToDouble(ScoreContribution::amount)
                .sum();
    }

    /**
     * Maps a stage ratio to a critical-hit probability by thresholds: below 2 gives 1/24, 2 gives
     * 1/8, 3 gives 1/2, and 4 or more gives certainty.
     */
    private static double critChance(double ratio) {
        return ratio >= 4 ? 1.0 : ratio >= 3 ? 0.5 : ratio >= 2 ? 0.125 : 1.0 / 24.0;
    }
}
