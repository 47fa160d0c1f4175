/*
 * Scores one legal move for an AI-controlled battler and returns an ActionProposal whose score is
 * the sum of labelled ScoreContribution entries, so every bonus and penalty can be inspected
 * afterwards. The public evaluate resolves the move's power profile, applying any Tera type
 * recorded in BattleMemory, and hands it to the six-argument evaluate. That method rejects
 * unknown, unusable or expired entry moves with a -10,000 score, then branches to damageUtility
 * for damaging moves or statusUtility for the rest. Shared adjustments for recharge, hazards,
 * phazing, pivoting, weather, strategy rules, temperament, repetition and mandatory moves are
 * layered on afterwards. Each add helper appends one contribution to the caller's list and returns
 * its amount, which is why every update is written as score += add(...).
 */
package net.pelrevel.cobblenpc.ai.score;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.ai.compile.CompiledTrainerBrain;
import net.pelrevel.cobblenpc.ai.consultant.BattleStrategyCatalog;
import net.pelrevel.cobblenpc.ai.runtime.ActionProposal;
import net.pelrevel.cobblenpc.ai.runtime.BattleAbilities;
import net.pelrevel.cobblenpc.ai.runtime.BattleMemory;
import net.pelrevel.cobblenpc.ai.runtime.BattleSnapshot;
import net.pelrevel.cobblenpc.ai.runtime.BattleStatStages;
import net.pelrevel.cobblenpc.ai.runtime.BattleWeather;
import net.pelrevel.cobblenpc.ai.runtime.GimmickMovePower;
import net.pelrevel.cobblenpc.ai.runtime.LegalActionCollector;
import net.pelrevel.cobblenpc.ai.runtime.MoveAttackRules;
import net.pelrevel.cobblenpc.ai.runtime.MoveDamageTargets;
import net.pelrevel.cobblenpc.ai.runtime.MoveMechanics;
import net.pelrevel.cobblenpc.ai.runtime.ScoreContribution;
import net.pelrevel.cobblenpc.ai.runtime.StatusMoveRules;
import net.pelrevel.cobblenpc.ai.runtime.TerrainDamageRules;
import net.pelrevel.cobblenpc.ai.runtime.TrainerKnowledgeModel;
import net.pelrevel.cobblenpc.ai.runtime.TypeChart;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

/**
 * Declares no fields, so every call works only on its arguments and on the contribution list it
 * builds itself.
 */
public final class MoveEvaluator {
    /**
     * GimmickMovePower.template may return null; that null is passed through unchanged and becomes
     * the unknown-move proposal in the overload below. The Tera type is looked up by the battle
     * Pokémon's UUID, and an empty string, used when actor or its battle Pokémon is null, means no
     * terastallized profile is built.
     */
    public ActionProposal evaluate(
            ActiveBattlePokemon actor,
            LegalActionCollector.LegalMove candidate,
            BattleSnapshot snapshot,
            CompiledTrainerBrain brain,
            BattleMemory memory
    ) {
        GimmickMovePower.Profile template = GimmickMovePower.template(candidate);
        String teraType = actor == null || actor.getBattlePokemon() == null
                ? ""
                : memory.teraType(actor.getBattlePokemon().getUuid());
        // Both conditions are needed: a null profile cannot be re-typed, and an empty Tera type
        // means the Pokémon has not terastallized.
        if (template != null && !teraType.isEmpty()) {
            template = template.terastallized(teraType, actor.getBattlePokemon());
        }
        return evaluate(actor, candidate, snapshot, brain, memory, template);
    }

    /**
     * Accepts a profile the caller already derived, so the Tera lookup in the overload above is
     * skipped and the given template is scored exactly as passed.
     */
    public ActionProposal evaluate(
            ActiveBattlePokemon actor,
            LegalActionCollector.LegalMove candidate,
            BattleSnapshot snapshot,
            CompiledTrainerBrain brain,
            BattleMemory memory,
            GimmickMovePower.Profile template
    ) {
        // The raw move id is used here because no template exists to normalise; the later
        // proposals use the normalised template name, so the two id forms can differ.
        String actionId = candidate.move().getId();
        if (template == null) {
            boolean mandatory = candidate.move().mustBeUsed();
            // The -10,000 score pushes an unrecognised move below any ordinary total, and the 0.0
            // confidence marks that nothing about it was evaluated; the move's own mustBeUsed flag
            // is still reported.
            double unknownScore = -10_000.0;
            return new ActionProposal(
                    "move:" + actionId + targetSuffix(candidate.target()),
                    "move",
                    candidate.response(),
                    unknownScore,
                    0.0,
                    mandatory,
                    List.of(new ScoreContribution("unknown_move", unknownScore, "battle_ai.unknown_move", Map.of("id", actionId)))
            );
        }

        // The normalised id is used for the tag lookup, the memory keys and the proposal id, so
        // all three agree.
        String moveId = MoveSemanticRegistry.normalize(template.getName());
        boolean damaging = MoveMechanics.damaging(template);
        Set<MoveSemanticRegistry.Tag> tags = MoveSemanticRegistry.tags(
                moveId,
                damaging,
                template.getPriority()
        );
        // The base of 100 keeps a neutral move above zero, which the entry_move_window check
        // further down relies on: a plain Fake Out with no penalties sits at 100 and qualifies.
        List<ScoreContribution> contributions = new ArrayList<>();
        double score = add(contributions, "base", 100.0);
        // When the profile carries a mega form, its ability replaces the current one, so a move
        // from a mega-evolving turn is scored with the ability the Pokémon will have.
        String sourceAbility = template.megaForm() == null
                ? BattleAbilities.current(actor)
                : template.megaAbility();
        BattlePokemon actingPokemon = actor.getBattlePokemon();
        // Weather as it would act for this side given the source ability; it feeds both the attack
        // typing and the damage multipliers below.
        BattleWeather effectiveWeather = WeatherTactics.effective(
                actor.getSide(), snapshot.weather(), actingPokemon, sourceAbility, null
        );
        // The typing can differ from the template's printed type and also supplies a power
        // multiplier that damage() applies.
        MoveAttackRules.Typing typing = template.attackTyping(
                actingPokemon.getEffectedPokemon(), sourceAbility, effectiveWeather
        );
        // Placeholder only; both branches below overwrite it.
        double confidence = 0.7;

        // An empty string means the move can be used; otherwise the reason itself becomes the rule
        // id with -10,000, and a zero-weight move_unavailable entry keeps the reason in its debug
        // map.
        String unusableReason = StatusMoveRules.failureReason(actor, candidate, snapshot, memory);
        if (!unusableReason.isEmpty()) {
            score += add(contributions, unusableReason, -10_000.0);
            add(contributions, "move_unavailable", 0, Map.of("reason", unusableReason));
            return new ActionProposal(
                    "move:" + moveId + targetSuffix(candidate.target()),
                    "move",
                    candidate.response(),
                    score,
                    1.0,
                    false,
                    contributions
            );
        }
        // Fake Out and First Impression only work in the actor's opening window, which memory
        // tracks by position and turn; a forced move skips this rejection so it can still be
        // chosen.
        boolean entryMove = moveId.equals("fakeout") || moveId.equals("firstimpression");
        if (entryMove
                && !memory.hasEntryOpportunity(actor.getPNX(), snapshot.turn())
                && !candidate.move().mustBeUsed()) {
            score += add(contributions, "entry_move_expired", -10_000.0);
            add(contributions, "move_unavailable", 0, Map.of("reason", "entry_move_expired"));
            return new ActionProposal(
                    "move:" + moveId + targetSuffix(candidate.target()),
                    "move",
                    candidate.response(),
                    score,
                    1.0,
                    false,
                    contributions
            );
        }
        Targetable target = candidate.target();
        // Exactly one branch runs: damaging moves go through the per-target damage model, all
        // others through the tag-driven status scoring.
        if (damaging) {
            DamageUtility damage = damageUtility(
                    actor,
                    candidate,
                    template,
                    snapshot,
                    brain,
                    memory,
                    sourceAbility,
                    effectiveWeather,
                    typing,
                    contributions
            );
            score += damage.score();
            confidence = damage.confidence();
        } else {
            score += statusUtility(actor, tags, candidate.target(), snapshot, brain, memory,
                    moveId, contributions);
            // Status moves with no semantic tags get 0.4, tagged ones 0.66, reflecting how much
            // the scoring could say about them.
            confidence = tags.isEmpty() ? 0.4 : 0.66;
        }
        // Recharge moves lose 24 unless the ability is Truant, or unless this move both confirms a
        // KO and faces the last remaining opponent. Example: one opponent left and a confirmed_ko
        // contribution present makes the whole condition false, so no penalty is added.
        if (tags.contains(MoveSemanticRegistry.Tag.RECHARGE)
                && !sourceAbility.equals("truant")
                && (snapshot.opposingRemaining() > 1
                || contributions.stream().noneMatch(contribution ->
                contribution.ruleId().equals("confirmed_ko")))) {
            score += add(contributions, "recharge_tempo", -24.0);
        }
        // Only a move still positive after all penalties gets the +1,000 window bonus, so an entry
        // move already sunk by a -10,000 penalty is not lifted back up.
        if (entryMove && score > 0) {
            score += add(contributions, "entry_move_window", 1_000.0);
        }
        // The large opening bonus applies only on turn 1, only if this hazard was never used, and
        // only if no opposing context string already ends with the move id.
        if (tags.contains(MoveSemanticRegistry.Tag.HAZARD)
                && snapshot.turn() == 1
                && memory.uses("move:" + moveId) == 0
                && snapshot.contexts().stream().noneMatch(context ->
                context.startsWith("opposing:hazard:") && context.endsWith(moveId))) {
            score += add(contributions, "opening_hazard", 400.0);
        }
        // MoveTactics decides both the rule id and the value, so the contribution label varies
        // with the case it found.
        if (tags.contains(MoveSemanticRegistry.Tag.PHAZING)) {
            MoveTactics.Value phazing = MoveTactics.phazing(
                    actor,
                    target,
                    snapshot,
                    damaging,
                    memory
            );
            score += add(
                    contributions,
                    phazing.rule(),
                    phazing.utility()
            );
        }
        // pivotUtility can return -10,000, which ends up in this pivot_reposition entry when the
        // pivot is illegal or pointless.
        if (tags.contains(MoveSemanticRegistry.Tag.PIVOT)) {
            score += add(
                    contributions,
                    "pivot_reposition",
                    pivotUtility(actor, candidate, snapshot, brain, memory, damaging)
            );
        }
        String attackType = typing.type();
        // fromMove returns UNKNOWN for moves that set no weather, and those moves get neither a
        // weather_move entry nor a weather value; the value is also handed to strategyUtility,
        // where a negative one suppresses move-specific strategy bonuses.
        BattleWeather desiredWeather = BattleWeather.fromMove(moveId);
        double weatherUtility = desiredWeather == BattleWeather.UNKNOWN
                ? 0 : WeatherTactics.move(actor, snapshot, memory, desiredWeather);
        if (desiredWeather != BattleWeather.UNKNOWN) {
            score += add(contributions, "weather_move",
                    weatherUtility,
                    Map.of(
                            "current", snapshot.weather().id(),
                            "desired", desiredWeather.id()
                    ));
        }
        score += strategyUtility(tags, moveId, attackType, snapshot, brain, weatherUtility,
                contributions);
        score += temperamentUtility(tags, brain, contributions);
        String repeatedAction = "move:" + moveId;
        // Counts consecutive uses by the snapshot's active Pokémon, not by actor's UUID, which
        // matters when the two differ in a double battle.
        int repeatedUses = memory.consecutiveUses(snapshot.active().uuid(), repeatedAction);
        // Damaging moves and Helping Hand are never penalised for repeating. Recovery escalates
        // through -25, -60 and -120; other moves take their tag penalty times at most 3, so
        // Protect used twice in a row costs -64 and any longer streak caps at -96.
        if (repeatedUses > 0 && !damaging && !moveId.equals("helpinghand")) {
            double repeatPenalty = tags.contains(MoveSemanticRegistry.Tag.RECOVERY)
                    ? recoveryRepetitionPenalty(repeatedUses)
                    : repetitionPenalty(tags) * Math.min(3, repeatedUses);
            score += add(contributions, "repeat_action", repeatPenalty);
        }
        // With the avoid_switch_churn tactic, each recorded pivot costs 14 more, capped at three
        // pivots, giving at most -42.
        if (tags.contains(MoveSemanticRegistry.Tag.PIVOT)
                && brain.tactic("avoid_switch_churn")
                && memory.pivotMoves() > 0) {
            score += add(
                    contributions,
                    "pivot_churn",
                    -14 * Math.min(3, memory.pivotMoves())
            );
        }
        boolean mandatory = candidate.move().mustBeUsed();
        // The +10,000 outweighs any ordinary score so a forced move stays on top of the ranking.
        if (mandatory) {
            score += add(contributions, "mandatory_move", 10_000.0);
        }
        return new ActionProposal(
                "move:" + moveId + targetSuffix(target),
                "move",
                candidate.response(),
                score,
                confidence,
                mandatory,
                contributions
        );
    }

    /**
     * Sums damage contributions over every receiver the move resolves to and returns that score
     * with the lowest per-receiver confidence; all contributions are appended to the caller's
     * list.
     */
    private static DamageUtility damageUtility(
            ActiveBattlePokemon actor,
            LegalActionCollector.LegalMove candidate,
            GimmickMovePower.Profile template,
            BattleSnapshot snapshot,
            CompiledTrainerBrain brain,
            BattleMemory memory,
            String sourceAbility,
            BattleWeather effectiveWeather,
            MoveAttackRules.Typing typing,
            List<ScoreContribution> contributions
    ) {
        // Aiming a damaging move directly at an ally is rejected outright with full confidence.
        if (candidate.target() != null && candidate.target().isAllied(actor)) {
            return new DamageUtility(
                    add(contributions, "avoid_ally_damage", -10_000.0), 1.0);
        }
        // Resolution turns the chosen target into the set of Pokémon actually hit, plus the spread
        // damage multiplier and an outcome weight that scales the rewards below.
        MoveDamageTargets damageTargets = MoveDamageTargets.resolve(
                actor,
                candidate,
                snapshot,
                memory,
                sourceAbility,
                typing.type()
        );
        // With no receivers the move is mildly discouraged and confidence drops to 0.4 instead of
        // rejecting it.
        if (damageTargets.pokemon().isEmpty()) {
            return new DamageUtility(
                    add(contributions, "unknown_damage_target", -20.0), 0.4);
        }
        double score = 0;
        double confidence = 1.0;
        boolean opponentDamaged = false;
        boolean allyBenefit = false;
        boolean stabTarget = false;
        double moveAccuracy = 1.0;
        // The outcome weight scales only rewards for damaging opponents; ally damage penalties are
        // applied at full size.
        double outcomeWeight = damageTargets.outcomeWeight();
        for (ActiveBattlePokemon receiver : damageTargets.pokemon()) {
            DamageScore result = damage(
                    actor,
                    receiver,
                    template,
                    brain.knowledgeLevel(),
                    snapshot.turn(),
                    damageTargets.damageMultiplier(),
                    snapshot,
                    memory,
                    sourceAbility,
                    effectiveWeather,
                    typing
            );
            Map<String, String> targetDebug = Map.of(
                    "target", receiver.getPNX(),
                    "percent", format(result.expectedPercent()),
                    "multiplier", format(result.effectiveness()),
                    "spread", format(damageTargets.damageMultiplier())
            );
            // Confidence and accuracy keep the worst value across receivers, so one uncertain or
            // hard-to-hit target lowers the whole move.
            confidence = Math.min(confidence, result.estimate().confidence());
            double receiverAccuracy = MoveMechanics.accuracy(
                    actor, receiver, template, sourceAbility, effectiveWeather
            );
            moveAccuracy = Math.min(moveAccuracy, receiverAccuracy);
            int health = receiver.getBattlePokemon().getHealth();
            boolean ally = receiver.isAllied(actor);
            // Allies never count as damaged opponents; they can only add an absorption bonus or a
            // penalty, and the loop then moves on.
            if (ally) {
                String moveType = typing.type();
                String receiverAbility = BattleAbilities.current(receiver);
                boolean absorbsType = (moveType.equalsIgnoreCase("electric")
                        && receiverAbility.equals("lightningrod"))
                        || (moveType.equalsIgnoreCase("water")
                        && receiverAbility.equals("stormdrain"));
                // An ally that absorbs the move gains Special Attack, worth it only if it has special moves to use
                boolean boosted = absorbsType
                        && !MoveMechanics.abilityBypass(sourceAbility, template.getName())
                        && BattleStatStages.stage(
                                receiver.getBattlePokemon(), Stats.SPECIAL_ATTACK) < 6
                        && receiver.getBattlePokemon().getMoveSet().getMoves().stream()
                        .anyMatch(ownMove -> ownMove.getCurrentPp() > 0
                                && ownMove.getPower() > 0
                                && ownMove.getDamageCategory().getName()
                                .equalsIgnoreCase("special"));
                if (boosted) {
                    allyBenefit = true;
                    score += add(contributions, "ally_absorption_boost", 12.0, targetDebug);
                }
                // The penalty is 0.85 per percent of expected damage, capped at 85, plus 45 when
                // the expected damage reaches the ally's current HP. Example: a non-lethal 60% hit
                // gives -51.
                double allyImpact = Math.min(100.0, result.expectedPercent()) * 0.85;
                if (result.estimate().expected() >= health) {
                    allyImpact += 45.0;
                }
                score += add(contributions, "spread_ally_damage", -allyImpact, targetDebug);
                continue;
            }
            // An immune opponent records a zero entry for the debug trail and does not mark the
            // move as having damaged anyone.
            if (result.effectiveness() == 0) {
                score += add(contributions, "immune_damage_target", 0.0, targetDebug);
                continue;
            }
            opponentDamaged = true;
            stabTarget |= result.stab();
            // Expected damage earns 0.85 points per percent, capped at 80 before weighting.
            // Example: 50% gives 42.5, while 120% would give 102 and is capped to 80; an outcome
            // weight of 0.5 then halves either.
            double base = Math.min(80.0, result.expectedPercent() * 0.85) * outcomeWeight;
            score += add(contributions, "expected_damage", base, targetDebug);
            score += add(
                    contributions,
                    "type_effectiveness",
                    result.effectivenessBonus() * outcomeWeight,
                    targetDebug
            );
            // A priority move earns a finishing bonus when its best-case damage reaches the
            // receiver's current HP.
            if (template.getPriority() > 0
                    && health <= result.estimate().maximum()) {
                score += add(
                        contributions, "priority_finish", 8.0 * outcomeWeight, targetDebug);
            }
            // A confirmed KO needs certain accuracy, minimum damage at or above current HP and an
            // estimate confidence of at least 0.6; failing that, expected damage reaching HP still
            // earns the smaller likely_ko bonus.
            if (receiverAccuracy >= 1.0 && result.estimate().minimum() >= health
                    && result.estimate().confidence() >= 0.6) {
                double value = brain.tactic("prioritize_confirmed_ko") ? 45.0 : 35.0;
                score += add(contributions, "confirmed_ko", value * outcomeWeight, targetDebug);
            } else if (result.estimate().expected() >= health) {
                score += add(contributions, "likely_ko", 18.0 * outcomeWeight, targetDebug);
            }
        }
        // When every opponent was immune and no ally gained an absorption boost, the move is
        // rejected under the type_effectiveness label with a zero multiplier in its debug map.
        if (!opponentDamaged && !allyBenefit) {
            score += add(contributions, "type_effectiveness", -10_000.0, Map.of("multiplier", "0.000"));
        }
        // STAB is rewarded once per move, not once per receiver.
        if (stabTarget) {
            score += add(contributions, "stab", 8);
        }
        // Accuracy costs up to 35 points in proportion to the miss chance; an 80% move loses 7.
        return new DamageUtility(
                score + add(
                        contributions,
                        "accuracy",
                        -35 * (1 - moveAccuracy),
                        Map.of("chance", format(moveAccuracy))
                ),
                confidence
        );
    }

    /**
     * Recomputes the current ability, effective weather and typing from the actor alone, for
     * callers such as hexPreparation that have no precomputed context; mega abilities are not
     * considered here.
     */
    private static DamageScore damage(
            ActiveBattlePokemon actor,
            ActiveBattlePokemon target,
            GimmickMovePower.Profile template,
            int level,
            int turn,
            double damageMultiplier,
            BattleSnapshot snapshot,
            BattleMemory memory
    ) {
        String actorAbility = BattleAbilities.current(actor);
        BattleWeather effectiveWeather = WeatherTactics.effective(
                actor.getSide(),
                snapshot.weather(),
                actor.getBattlePokemon(),
                actorAbility,
                null
        );
        MoveAttackRules.Typing typing = template.attackTyping(
                actor.getBattlePokemon().getEffectedPokemon(),
                actorAbility,
                effectiveWeather
        );
        return damage(
                actor,
                target,
                template,
                level,
                turn,
                damageMultiplier,
                snapshot,
                memory,
                actorAbility,
                effectiveWeather,
                typing
        );
    }

    /**
     * Builds one receiver's damage estimate: derives attack and defence stats, applies ability,
     * burn, type, terrain, weather and screen modifiers, and returns the estimate with percent of
     * max HP, effectiveness, its score bonus and whether STAB applied.
     */
    private static DamageScore damage(
            ActiveBattlePokemon actor,
            ActiveBattlePokemon target,
            GimmickMovePower.Profile template,
            int level,
            int turn,
            double damageMultiplier,
            BattleSnapshot snapshot,
            BattleMemory memory,
            String sourceAbility,
            BattleWeather effectiveWeather,
            MoveAttackRules.Typing typing
    ) {
        Pokemon attacker = actor.getBattlePokemon().getEffectedPokemon();
        Pokemon defender = target.getBattlePokemon().getEffectedPokemon();
        String type = typing.type();
        String damageClass = template.getDamageCategory().getName();
        boolean physical = "physical".equalsIgnoreCase(damageClass);
        // Body Press attacks with the user's Defence; every other move uses Attack or Special
        // Attack by damage category.
        Stats attackStat = template.getName().equals("bodypress")
                ? Stats.DEFENCE
                : physical ? Stats.ATTACK : Stats.SPECIAL_ATTACK;
        // Passing the mega form makes the attacking stat come from the post-evolution stats when
        // the profile has one.
        double atk = TeamTactics.stat(actor.getBattlePokemon(), attackStat, template.megaForm());
        // Each ability multiplier checks the stat in use, so Huge Power does nothing for a special
        // move or Body Press.
        if (attackStat == Stats.ATTACK
                && (sourceAbility.equals("purepower") || sourceAbility.equals("hugepower"))) {
            atk *= 2.0;
        }
        if (attackStat == Stats.SPECIAL_ATTACK
                && sourceAbility.equals("solarpower")
                && effectiveWeather.sunny()) {
            atk *= 1.5;
        }
        if (attackStat == Stats.ATTACK
                && sourceAbility.equals("orichalcumpulse")
                && effectiveWeather.sunny()) {
            atk *= 4.0 / 3.0;
        }
        if (sourceAbility.equals("toughclaws")
                && MoveMechanics.makesContact(template.getName())) {
            atk *= 1.3;
        }
        // Special Defence is used only when the category name is "special"; any other category,
        // including Body Press, is checked against Defence.
        double defense = TeamTactics.stat(
                target.getBattlePokemon(),
                "special".equalsIgnoreCase(damageClass) ? Stats.SPECIAL_DEFENCE : Stats.DEFENCE
        );
        double stab = template.stabMultiplier(attacker, type, sourceAbility);
        // Any multiplier above 1.0 counts as STAB for the flat +8 bonus in damageUtility.
        boolean stabTarget = stab > 1.0;
        String defenderItem = memory.heldItem(target.getBattlePokemon());
        // Under Gravity the defender's Air Balloon is treated as absent, so its immunity is not
        // applied.
        if (snapshot.hasContext("battle", "gravity")
                && defenderItem.equals("airballoon")) {
            defenderItem = "";
        }
        // The raw type-chart multiplier is passed through immunity rules that see the move, both
        // abilities and the defender's item, and can change the multiplier.
        double effectiveness = DamageImmunityRules.apply(
                template.getName(),
                type,
                TypeChart.effectiveness(
                        type, TeamTactics.defendingTypes(target.getBattlePokemon(), memory),
                        sourceAbility
                ),
                sourceAbility,
                BattleAbilities.current(target),
                defenderItem
        );
        double terrainMultiplier = TerrainDamageRules.multiplier(
                actor,
                target,
                MoveSemanticRegistry.normalize(template.getName()),
                type,
                template.getPriority(),
                snapshot,
                memory
        );
        double weatherMultiplier = effectiveWeather.damageMultiplier(type);
        // A zero terrain or weather multiplier means the move fails outright, so effectiveness is
        // forced to 0 and the receiver counts as immune.
        if (terrainMultiplier == 0 || weatherMultiplier == 0) {
            effectiveness = 0;
        }
        // One-hit KO moves ignore type matchups beyond immunity: effectiveness becomes 1.0 when
        // legal and not immune, 0 when not allowed, and STAB is never credited.
        boolean fixedOhko = MoveMechanics.ohko(template.getName());
        if (fixedOhko) {
            if (!MoveMechanics.ohkoAllowed(
                    actor, target, template.getName(), memory)) {
                effectiveness = 0;
            } else if (effectiveness > 0) {
                effectiveness = 1.0;
            }
            stabTarget = false;
        }
        String targetSide = actor.isAllied(target) ? "allied" : "opposing";
        // Aurora Veil, or the screen matching the damage category, on the receiver's side cuts
        // damage to 0.5, or to 2/3 when that side has more than one active slot; Infiltrator
        // cancels it below.
        double screen = snapshot.hasContext(targetSide, "auroraveil")
                || snapshot.hasContext(targetSide, physical ? "reflect" : "lightscreen")
                ? target.getSide().getActivePokemon().size() > 1 ? 2.0 / 3.0 : 0.5
                : 1.0;
        if (sourceAbility.equals("infiltrator")) screen = 1.0;
        // A burn halves physical attack unless the ability is Guts or the move is Facade; applying
        // it after the ability multipliers gives the same product.
        if (physical
                && attacker.getStatus() != null
                && attacker.getStatus().getStatus().getShowdownName().equals("brn")
                && !sourceAbility.equals("guts")
                && !template.getName().equals("facade")) {
            atk *= 0.5;
        }
        double accuracy = MoveMechanics.accuracy(
                actor,
                target,
                template,
                sourceAbility,
                effectiveWeather
        );
        DamageEstimator.Estimate estimate;
        // One-hit KO moves deal the target's full max HP on both ends of the range, with only the
        // expected value scaled by accuracy, and a fixed 0.95 confidence.
        if (fixedOhko) {
            double fixedDamage = effectiveness > 0
                    ? target.getBattlePokemon().getMaxHealth()
                    : 0.0;
            estimate = new DamageEstimator.Estimate(
                    fixedDamage,
                    fixedDamage,
                    fixedDamage * accuracy,
                    0.95
            );
        } else {
            // Power is scaled by the typing's power multiplier and by terrain and weather before
            // the stat formula runs.
            double moveDamage = MoveMechanics.power(actor, target, template, memory)
                    * typing.powerMultiplier() * terrainMultiplier * weatherMultiplier;
            DamageEstimator.Estimate strike = DamageEstimator.estimate(
                    attacker.getLevel(),
                    moveDamage,
                    atk,
                    defense,
                    stab,
                    effectiveness,
                    accuracy
            );
            // Multi-hit scaling multiplies each bound by its own hit count, and the trainer
            // knowledge model then adjusts the result by knowledge level and turn.
            MoveAttackRules.Hits hits = MoveAttackRules.hits(
                    template.getName(), sourceAbility,
                    memory.heldItem(actor.getBattlePokemon()), accuracy
            );
            estimate = TrainerKnowledgeModel.adjustDamageEstimate(
                    level,
                    turn,
                    new DamageEstimator.Estimate(
                            strike.minimum() * hits.minimum(),
                            strike.maximum() * hits.maximum(),
                            strike.expected() * hits.expected(),
                            strike.confidence()
                    )
            );
        }
        // Spread and screen reductions are applied after the knowledge adjustment and never to
        // one-hit KO moves.
        double fieldMultiplier = fixedOhko ? 1.0 : damageMultiplier * screen;
        estimate = new DamageEstimator.Estimate(
                estimate.minimum() * fieldMultiplier,
                estimate.maximum() * fieldMultiplier,
                estimate.expected() * fieldMultiplier,
                estimate.confidence()
        );
        // The floor of 1 keeps the percent finite if max HP reads as zero.
        double maxHp = Math.max(1, target.getBattlePokemon().getMaxHealth());
        double expectedPercent = estimate.expected() * 100 / maxHp;
        // Tiers: at least 4x gives +30, at least 2x gives +16, 0.25x or lower gives -24, any other
        // value below 1x gives -12, neutral 0. Example: 0.5x falls through to -12. damageUtility
        // adds this bonus only for non-immune receivers.
        double effectivenessBonus = effectiveness == 0.0 ? -10_000.0
                : effectiveness >= 4.0 ? 30.0
                : effectiveness >= 2.0 ? 16.0
                : effectiveness <= 0.25 ? -24.0
                : effectiveness < 1.0 ? -12.0
                : 0.0;
        return new DamageScore(estimate, expectedPercent, effectiveness, effectivenessBonus, stabTarget);
    }

    /**
     * Adds up status-move value from the move's tags and a few move-specific rules. A completed
     * hazard returns early with -10,000, skipping every later check, including ally support.
     */
    private static double statusUtility(
            ActiveBattlePokemon actor,
            Set<MoveSemanticRegistry.Tag> tags,
            Targetable target,
            BattleSnapshot snapshot,
            CompiledTrainerBrain brain,
            BattleMemory memory,
            String moveId,
            List<ScoreContribution> contributions
    ) {
        double score = 0;

        if (tags.contains(MoveSemanticRegistry.Tag.RECOVERY)) {
            double recovery = MoveTactics.recovery(actor, snapshot, moveId);
            // Swallow's value replaces the generic recovery: -10,000 at 92% HP or more, otherwise
            // healing capped by stockpile (0.25, 0.5, then 1.0 from three layers) times 120, +20
            // at half HP or less, minus 6 per layer. Example: 40% HP and two layers gives 0.5 ×
            // 120 + 20 - 12 = 68.
            if (moveId.equals("swallow")) {
                int stockpile = memory.stockpileLayers(actor.getPNX());
                recovery = snapshot.active().healthRatio() >= 0.92
                        ? -10_000.0
                        : Math.min(1.0 - snapshot.active().healthRatio(),
                        stockpile >= 3 ? 1.0 : stockpile == 2 ? 0.5 : 0.25)
                        * 120.0
                        + (snapshot.active().healthRatio() <= 0.5 ? 20 : 0)
                        - stockpile * 6;
            }
            score += add(contributions, "recovery_need", recovery);
            // Recoveries that made no progress cost 80 for one such turn and 180 for two or more.
            int stalledRecoveries = memory.stalledRecoveries(snapshot.active().uuid());
            if (stalledRecoveries > 0) {
                score += add(
                        contributions,
                        "recovery_no_progress",
                        stalledRecoveries == 1 ? -80.0 : -180.0,
                        Map.of("turns", Integer.toString(stalledRecoveries))
                );
            }
        }
        if (tags.contains(MoveSemanticRegistry.Tag.SETUP)) {
            double setup = TeamTactics.setup(actor, moveId, snapshot, brain, memory);
            score += add(contributions, "setup_window", setup);
        }
        if (tags.contains(MoveSemanticRegistry.Tag.STATUS)) {
            // Any non-null status on the target counts, and a target that is not an active Pokémon
            // never does, so the debug map only reads the PNX of a real Pokémon.
            boolean targetAlreadyStatused = hasPersistentStatus(target);
            score += add(
                    contributions,
                    targetAlreadyStatused ? "target_already_statused" : "status_pressure",
                    targetAlreadyStatused ? -10_000.0 : 13.0,
                    targetAlreadyStatused ? Map.of("target", target.getPNX()) : Map.of()
            );
        }
        if (tags.contains(MoveSemanticRegistry.Tag.HAZARD)) {
            // A hazard seen on the field counts as at least one layer; recorded layers are keyed
            // by the first non-null opposing active position, or an empty key when none is found.
            boolean knownOnField = snapshot.contexts().stream().anyMatch(context ->
                    context.startsWith("opposing:hazard:") && context.endsWith(moveId));
            int recordedLayers = memory.hazardLayers(
                    actor.getSide().getOppositeSide().getActivePokemon().stream()
                            .filter(java.util.Objects::nonNull)
                            .map(ActiveBattlePokemon::getPNX)
                            .findFirst()
                            .orElse(""),
                    moveId
            );
            int currentLayers = Math.max(knownOnField ? 1 : 0, recordedLayers);
            // Spikes stack to three layers, Toxic Spikes to two, and every other hazard to one.
            int maximum = moveId.equals("spikes") ? 3
                    : moveId.equals("toxicspikes") ? 2 : 1;
            if (currentLayers >= maximum) {
                return add(
                        contributions, "hazard_already_complete", -10_000.0);
            }
            // Base value by opponents remaining: four or more gives 20, two or three gives 10,
            // fewer gives -8. Example: three remaining with hazard_pressure and one known layer
            // gives 10 + 28 - 6 = 32, and 65 more is lost if incoming damage would KO the user.
            double hazard = snapshot.opposingRemaining() >= 4 ? 20.0
                    : snapshot.opposingRemaining() >= 2 ? 10.0 : -8.0;
            if (brain.strategy("hazard_pressure") && snapshot.opposingRemaining() >= 3) {
                hazard += 28.0;
            }
            if (knownOnField) hazard -= currentLayers * 6.0;
            if (TeamTactics.incoming(actor, snapshot, memory)
                    >= actor.getBattlePokemon().getHealth()) {
                hazard -= 65.0;
            }
            score += add(contributions, "hazard_value", hazard);
        }
        if (tags.contains(MoveSemanticRegistry.Tag.REMOVAL)) {
            score += add(contributions, "field_removal", 6.0);
        }
        if (tags.contains(MoveSemanticRegistry.Tag.SCREEN)) {
            // The screen counts as active when any allied context string ends with the move id; an
            // active screen is rejected and skips the team-value contribution.
            boolean alreadyActive = snapshot.contexts().stream().anyMatch(context ->
                    context.startsWith("allied:") && context.endsWith(moveId));
            score += add(
                    contributions,
                    alreadyActive ? "screen_already_active" : "screen_support",
                    alreadyActive ? -10_000.0 : 12.0
            );
            if (!alreadyActive) {
                score += add(contributions, "screen_team_value",
                        TeamTactics.screen(actor, moveId, snapshot, brain, memory));
            }
        }
        // Tailwind and Trick Room get dedicated team assessments; only other speed-control tags
        // fall through to the flat +10.
        if (moveId.equals("tailwind")) {
            TeamSpeedControl.Opportunity value =
                    TeamSpeedControl.tailwind(actor, snapshot);
            score += add(contributions, "tailwind_team_value", value.utility());
            if (value.beneficial()
                    && brain.tactic("open_with_speed_control")
                    && snapshot.phase().equals("opening")) {
                score += add(contributions, "open_with_speed_control", 28.0);
            }
        } else if (moveId.equals("trickroom")) {
            score += add(contributions, "trick_room_team_value",
                    TeamTactics.trickRoom(actor, snapshot, brain));
        } else if (tags.contains(MoveSemanticRegistry.Tag.SPEED_CONTROL)) {
            score += add(contributions, "speed_control", 10.0);
        }
        if (tags.contains(MoveSemanticRegistry.Tag.PROTECT)) {
            score += add(contributions, "protect_tempo", 8.0);
        }
        // An empty rule means MoveTactics has no specific assessment, and nothing is recorded.
        MoveTactics.Value specific = MoveTactics.status(
                actor, target, moveId, snapshot, memory
        );
        if (!specific.rule().isEmpty()) {
            score += add(contributions, specific.rule(), specific.utility());
        }
        // The Hex setup value is only considered when Will-O-Wisp targets an opposing active
        // Pokémon.
        if (moveId.equals("willowisp")
                && target instanceof ActiveBattlePokemon opponent
                && !opponent.isAllied(actor)) {
            double preparation = hexPreparation(
                    actor, opponent, snapshot, brain, memory
            );
            score += add(contributions, "hex_preparation", preparation);
        }
        MoveTactics.Value allySupport = AllySupportTactics.evaluate(
                actor, target, moveId, snapshot, brain, memory
        );
        if (!allySupport.rule().isEmpty()) {
            score += add(contributions, allySupport.rule(), allySupport.utility());
        }
        if (tags.contains(MoveSemanticRegistry.Tag.PIVOT)) {
            score += add(contributions, "pivot_tempo", 8.0);
        }
        // Self-KO moves are discouraged while the active Pokémon still has more than 35% HP.
        if (tags.contains(MoveSemanticRegistry.Tag.SELF_KO)
                && snapshot.active().healthRatio() > 0.35) {
            score += add(contributions, "avoid_early_self_ko", -36.0);
        }
        if (tags.isEmpty()) {
            score += add(contributions, "unknown_status_move", -14.0);
        }
        return score;
    }

    /**
     * Compares three turns of the actor's best current damage with burning first and following
     * with two Hex hits, returning a utility clamped to the range -25 to 65.
     */
    private static double hexPreparation(
            ActiveBattlePokemon actor,
            ActiveBattlePokemon target,
            BattleSnapshot snapshot,
            CompiledTrainerBrain brain,
            BattleMemory memory
    ) {
        // Returns 0 for an absent, fainted or departed target, a target that already has a status,
        // or an actor with no Hex holding PP.
        if (target == null || !target.hasPokemon() || !target.isAlive() || target.isGone()
                || !MoveMechanics.status(target).isEmpty()
                || actor.getBattlePokemon().getMoveSet().getMoves().stream()
                .noneMatch(move -> move.getName().equals("hex")
                        && move.getCurrentPp() > 0)) {
            return 0;
        }

        // Checks every damaging move with PP: if one surely KOs with certain accuracy, setting up
        // is pointless and -30 is returned; otherwise it keeps the best expected damage.
        double currentAttack = 0.0;
        for (Move move : actor.getBattlePokemon().getMoveSet().getMoves()) {
            if (move.getCurrentPp() <= 0) continue;
            GimmickMovePower.Profile profile = new GimmickMovePower.Profile(
                    move.getTemplate(),
                    move.getPower(),
                    move.getDamageCategory(),
                    move.getTemplate().getPriority()
            );
            if (!MoveMechanics.damaging(profile)) continue;
            DamageScore damage = damage(
                    actor, target, profile, brain.knowledgeLevel(),
                    snapshot.turn(), 1.0, snapshot, memory
            );
            if (damage.estimate().minimum() >= target.getBattlePokemon().getHealth()
                    && MoveMechanics.accuracy(actor, target, profile) >= 1.0) {
                return -30.0;
            }
            currentAttack = Math.max(currentAttack, damage.estimate().expected());
        }

        // If incoming damage would cost the actor at least half its HP, the setup is judged too
        // slow.
        double incoming = TeamTactics.incoming(actor, snapshot, memory);
        if (incoming * 2.0 >= actor.getBattlePokemon().getHealth()) return -35.0;

        // Hex at its doubled power against a statused target
        MoveTemplate hex = Moves.getByName("hex");
        DamageScore hexDamage = damage(
                actor,
                target,
                new GimmickMovePower.Profile(
                        hex,
                        130.0,
                        hex.getDamageCategory(),
                        hex.getPriority()
                ),
                brain.knowledgeLevel(),
                snapshot.turn(),
                1.0,
                snapshot,
                memory
        );
        // An immune target makes the burn-then-Hex plan worthless.
        if (hexDamage.effectiveness() == 0.0) return 0;

        double currentHp = target.getBattlePokemon().getHealth();
        double maxHp = target.getBattlePokemon().getMaxHealth();
        double burnAccuracy = MoveMechanics.accuracy(
                actor,
                target,
                new GimmickMovePower.Profile(
                        Moves.getByName("willowisp"),
                        0.0,
                        Moves.getByName("willowisp").getDamageCategory(),
                        0
                )
        );
        // Both plans are capped at the target's current HP, and the burned plan is weighted by
        // Will-O-Wisp's hit chance. Example: 200 max and current HP, best attack 40 expected, Hex
        // 70 expected, accuracy 0.85 gives 120 versus 0.85 × 165 = 140.25, so (140.25 - 120) / 200
        // × 100 ≈ 10.1.
        double currentValue = Math.min(currentHp, currentAttack * 3.0);
        double burnedValue = burnAccuracy * Math.min(
                currentHp,
                hexDamage.estimate().expected() * 2.0 + maxHp / 8.0
        );
        double utility = (burnedValue - currentValue) / Math.max(1.0, maxHp) * 100.0;
        // Twelve more points when the target leans physical, since the burn also weakens its
        // attacks.
        double incomingReduction = TeamTactics.physicalBias(target, memory) >= 0.5
                ? 12.0 : 0.0;
        return Math.max(-25.0, Math.min(65.0, utility + incomingReduction));
    }

    private static boolean hasPersistentStatus(Targetable target) {
        if (!(target instanceof ActiveBattlePokemon active)) return false;
        if (active.getBattlePokemon() == null
                || active.getBattlePokemon().getEffectedPokemon() == null) {
            return false;
        }
        return active.getBattlePokemon().getEffectedPokemon().getStatus() != null;
    }

    /**
     * Tags are checked in a fixed order and the first match decides the penalty, so a move tagged
     * both PROTECT and SETUP costs -32.
     */
    private static double repetitionPenalty(Set<MoveSemanticRegistry.Tag> tags) {
        if (tags.contains(MoveSemanticRegistry.Tag.PROTECT)) return -32.0;
        if (tags.contains(MoveSemanticRegistry.Tag.SCREEN)
                || tags.contains(MoveSemanticRegistry.Tag.WEATHER)
                || tags.contains(MoveSemanticRegistry.Tag.HAZARD)) return -28.0;
        if (tags.contains(MoveSemanticRegistry.Tag.PHAZING)) return -22.0;
        if (tags.contains(MoveSemanticRegistry.Tag.SETUP)) return -24.0;
        if (tags.contains(MoveSemanticRegistry.Tag.STATUS)) return -16.0;
        if (tags.contains(MoveSemanticRegistry.Tag.PIVOT)) return -12.0;
        return tags.contains(MoveSemanticRegistry.Tag.DAMAGE) ? -8.0 : -10.0;
    }

    /**
     * Escalating penalty for consecutive recovery: one use -25, two -60, three or more -120.
     */
    private static double recoveryRepetitionPenalty(int uses) {
        if (uses <= 1) {
            return -25.0;
        }
        if (uses == 2) {
            return -60.0;
        }
        return -120.0;
    }

    /**
     * Applies every runtime move rule of each strategy the brain holds, scaled 1.0 for the primary
     * strategy and 0.6 for the rest. Example: an opening bonus of 20 from a secondary strategy
     * adds 12.
     */
    private static double strategyUtility(
            Set<MoveSemanticRegistry.Tag> tags,
            String moveId,
            String attackType,
            BattleSnapshot snapshot,
            CompiledTrainerBrain brain,
            double weatherUtility,
            List<ScoreContribution> contributions
    ) {
        double value = 0;
        for (String strategy : brain.strategyIds()) {
            double scale = strategy.equals(brain.primaryStrategy()) ? 1.0 : 0.60;
            for (BattleStrategyCatalog.RuntimeMoveRule rule :
                    BattleStrategyCatalog.definition(strategy).runtimeMoveRules()) {
                if (!matches(rule.match(), tags, moveId, attackType)) continue;
                // A rule naming this exact move is skipped when its weather would be harmful, so a
                // strategy cannot push a weather move that weatherUtility rejected.
                if (weatherUtility < 0 && rule.match().equals("move:" + moveId)) continue;
                double rawBonus = snapshot.phase().equals("opening")
                        ? rule.openingBonus() : rule.defaultBonus();
                value += add(contributions, rule.reason(), rawBonus * scale,
                        Map.of("strategy", strategy));
            }
        }
        if (brain.tactic("open_with_weather")
                && tags.contains(MoveSemanticRegistry.Tag.WEATHER)
                && weatherUtility > 0
                && snapshot.phase().equals("opening")) {
            value += add(contributions, "open_with_weather", 18.0);
        }
        return value;
    }

    /**
     * Values a switching move by the best switch it would lead to, returning -10,000 when the
     * pivot would hit an ally or, for a status pivot, when no switch is legal.
     */
    private static double pivotUtility(
            ActiveBattlePokemon actor,
            LegalActionCollector.LegalMove candidate,
            BattleSnapshot snapshot,
            CompiledTrainerBrain brain,
            BattleMemory memory,
            boolean damaging
    ) {
        if (candidate.target() != null
                && candidate.target().isAllied(actor)
                && (damaging || candidate.move().getId().equals("partingshot"))) {
            return -10_000.0;
        }
        // The collector is queried fresh for the actor's current switch options; with none, a
        // damaging pivot is still worth its damage but a status pivot is useless.
        List<LegalActionCollector.LegalSwitch> switches =
                new LegalActionCollector().switches(actor, null, false);
        if (switches.isEmpty()) {
            return damaging ? 0.0 : -10_000.0;
        }
        SwitchEvaluator switchEvaluator = new SwitchEvaluator();
        double bestSwitch = switches.stream()
                .mapToDouble(candidateSwitch -> switchEvaluator
                        .evaluate(candidateSwitch, snapshot, brain, memory, false)
                        .utility())
                .max()
                .orElse(76.0);
        double incoming = TeamTactics.incoming(actor, snapshot, memory);
        // If incoming damage would KO the actor first, the pivot gets a fixed -35 regardless of
        // switch quality.
        if (incoming >= actor.getBattlePokemon().getHealth()) return -35.0;
        // Switch utility is measured against 100 with a floor of -25, plus 8 for damaging pivots
        // and 24 for status pivots. Example: a best switch of 130 with a status pivot gives 30 +
        // 24 = 54.
        double value = Math.max(-25.0, bestSwitch - 100.0)
                + (damaging ? 8.0 : 24.0);
        // Baton Pass adds the value of the boosts it passes on instead of losing them.
        if (candidate.move().getId().equals("batonpass")) {
            value += TeamTactics.lostBoosts(actor.getBattlePokemon());
        }
        // Parting Shot loses 30 when both of the target's attacking stats are already at -6 and
        // cannot drop further.
        if (candidate.move().getId().equals("partingshot")
                && candidate.target() instanceof ActiveBattlePokemon target
                && BattleStatStages.stage(
                target.getBattlePokemon(), Stats.ATTACK) <= -6
                && BattleStatStages.stage(
                target.getBattlePokemon(), Stats.SPECIAL_ATTACK) <= -6) {
            value -= 30.0;
        }
        return value;
    }

    /**
     * Rule expressions use a prefix: "move:" compares the move id, "type:" the attack type
     * exactly, and "tag:" any tag name ignoring case; any other prefix never matches.
     */
    private static boolean matches(
            String expression,
            Set<MoveSemanticRegistry.Tag> tags,
            String moveId,
            String attackType
    ) {
        if (expression.startsWith("move:")) {
            return moveId.equals(expression.substring("move:".length()));
        }
        if (expression.startsWith("type:")) {
            return attackType.equals(expression.substring("type:".length()));
        }
        if (!expression.startsWith("tag:")) {
            return false;
        }
        String tag = expression.substring("tag:".length());
        return tags.stream().anyMatch(candidate -> candidate.name().equalsIgnoreCase(tag));
    }

    /**
     * Each temperament trait shifts moves in its group by its distance from 50, and a move in
     * several groups collects each shift. Example: aggression 80 on a damaging move adds 4.2; a
     * total of zero records no contribution.
     */
    private static double temperamentUtility(
            Set<MoveSemanticRegistry.Tag> tags,
            CompiledTrainerBrain brain,
            List<ScoreContribution> contributions
    ) {
        double bonus = 0;
        if (tags.contains(MoveSemanticRegistry.Tag.DAMAGE)) {
            bonus += (brain.aggression() - 50) * 0.14;
        }
        if (tags.contains(MoveSemanticRegistry.Tag.RECOVERY)
                || tags.contains(MoveSemanticRegistry.Tag.PROTECT)
                || tags.contains(MoveSemanticRegistry.Tag.SCREEN)) {
            bonus += (brain.defense() - 50) * 0.16;
        }
        if (tags.contains(MoveSemanticRegistry.Tag.STATUS)
                || tags.contains(MoveSemanticRegistry.Tag.PIVOT)
                || tags.contains(MoveSemanticRegistry.Tag.SETUP)
                || tags.contains(MoveSemanticRegistry.Tag.HAZARD)
                || tags.contains(MoveSemanticRegistry.Tag.PHAZING)
                || tags.contains(MoveSemanticRegistry.Tag.SPEED_CONTROL)
                || tags.contains(MoveSemanticRegistry.Tag.DISRUPTION)
                || tags.contains(MoveSemanticRegistry.Tag.RESIDUAL)
                || tags.contains(MoveSemanticRegistry.Tag.SUBSTITUTE)
                || tags.contains(MoveSemanticRegistry.Tag.ABILITY_CONTROL)
                || tags.contains(MoveSemanticRegistry.Tag.ALLY_SUPPORT)) {
            bonus += (brain.trickery() - 50) * 0.14;
        }
        return bonus == 0 ? 0 : add(contributions, "temperament", bonus);
    }

    /**
     * Compares type names ignoring case.
     */
    private static boolean hasType(Pokemon pokemon, String type) {
        for (ElementalType elementalType : pokemon.getTypes()) {
            if (elementalType.getName().equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Appending "@" and the target's position keeps proposals for the same move on different
     * targets distinct.
     */
    private static String targetSuffix(Targetable target) {
        return target == null ? "" : "@" + target.getPNX();
    }

    private static double add(List<ScoreContribution> values, String rule, double amount) {
        return add(values, rule, amount, Map.of());
    }

    /**
     * Every contribution gets a message key of "battle_ai." plus its rule id; returning the amount
     * lets callers add it to their running score in one step.
     */
    private static double add(
            List<ScoreContribution> values,
            String rule,
            double amount,
            Map<String, String> debug
    ) {
        values.add(new ScoreContribution(rule, amount, "battle_ai." + rule, debug));
        return amount;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in the debug strings whatever the default
     * locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Per-receiver result of damage(): the scaled estimate, expected damage as percent of max HP,
     * the final multiplier, its score bonus, and whether STAB applied.
     */
    private record DamageScore(
            DamageEstimator.Estimate estimate,
            double expectedPercent,
            double effectiveness,
            double effectivenessBonus,
            boolean stab
    ) {
    }

    /**
     * Summed damage score and lowest receiver confidence for one move.
     */
    private record DamageUtility(double score, double confidence) {
    }
}
