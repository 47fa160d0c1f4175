/*
 * Scores three support moves for the battle AI: skillswap, simplebeam and psychup. failure checks
 * a move against its recipient and returns a reason code, or an empty string when the move is not
 * one of the three or nothing blocks it. evaluate calls it first and turns any reason into a
 * -10000 score. Otherwise psychup is valued by the weighted stat-stage gap between target and
 * user, and the two ability moves by how ability values shift on each side; both results are
 * capped and reduced by a shared knockout risk.
 */
package net.pelrevel.cobblenpc.ai.score;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Set;

import net.pelrevel.cobblenpc.ai.runtime.BattleAbilities;
import net.pelrevel.cobblenpc.ai.runtime.BattleMemory;
import net.pelrevel.cobblenpc.ai.runtime.BattleSnapshot;
import net.pelrevel.cobblenpc.ai.runtime.BattleStatStages;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class SupportMoveTactics {
    /**
     * Checked only against the target's ability when simplebeam is used.
     */
    private static final Set<String> CANNOT_SUPPRESS = Set.of(
            "asoneglastrier", "asonespectrier", "battlebond", "comatose", "disguise", "gulpmissile",
            "iceface", "multitype", "powerconstruct", "rkssystem", "schooling", "shieldsdown",
            "stancechange", "terashift", "zenmode", "zerotohero"
    );
    /**
     * Checked against both the user's and the target's ability when skillswap is used.
     */
    private static final Set<String> CANNOT_SWAP = Set.of(
            "asoneglastrier", "asonespectrier", "battlebond", "comatose", "commander", "disguise",
            "embodyaspectcornerstone", "embodyaspecthearthflame", "embodyaspectteal",
            "embodyaspectwellspring", "hungerswitch", "iceface", "illusion", "multitype",
            "neutralizinggas", "poisonpuppeteer", "powerconstruct", "protosynthesis", "quarkdrive",
            "rkssystem", "schooling", "shieldsdown", "stancechange", "teraformzero", "terashell",
            "terashift", "wonderguard", "zenmode", "zerotohero"
    );

    private SupportMoveTactics() {
    }

    /**
     * The checks run in a fixed order, so a target with both an ability shield and an ineligible
     * ability reports ability_shield.
     */
    public static String failure(ActiveBattlePokemon active,
                                 Targetable recipient,
                                 String move,
                                 BattleMemory memory) {
        if (!Set.of("skillswap", "simplebeam", "psychup").contains(move)) {
            return "";
        }
        // The recipient must be a present battler other than the user; the cast in evaluate relies
        // on this check having passed.
        if (!(recipient instanceof ActiveBattlePokemon target)
                || target.getBattlePokemon() == null
                || target == active) {
            return "support_target_unavailable";
        }
        String own = BattleAbilities.current(active);
        String other = BattleAbilities.current(target);
        // Psychup skips this check. For simplebeam only the target's item counts; for skillswap an
        // ability_shield on either side blocks the move.
        if (!move.equals("psychup") && (TeamTactics.item(target.getBattlePokemon().getEffectedPokemon())
                .equals("ability_shield")
                || move.equals("skillswap")
                && TeamTactics.item(active.getBattlePokemon().getEffectedPokemon())
                .equals("ability_shield"))) {
            return "ability_shield";
        } else if (other.equals("goodasgold")) {
            return "support_good_as_gold";
        } else if (move.equals("skillswap")
                && (CANNOT_SWAP.contains(own)
                || CANNOT_SWAP.contains(other)
                || memory.hasVolatile(target.getPNX(), "dynamax"))) {
            // Also reached when memory records a dynamax volatile on the target.
            return "skill_swap_ineligible_ability";
        } else if (move.equals("simplebeam")) {
            // Besides protected abilities, a target that already has simple or has truant is
            // rejected.
            if (CANNOT_SUPPRESS.contains(other) || other.equals("simple") || other.equals("truant")) {
                return "simple_beam_ineligible_ability";
            } else if (other.equals("magicbounce") || memory.hasVolatile(target.getPNX(), "substitute")) {
                return "simple_beam_blocked";
            }
        }
        return "";
    }

    /**
     * Returns an empty label with 0 for unrelated moves, -10000 labelled with the failure code, or
     * a move-specific value.
     */
    public static MoveTactics.Value evaluate(ActiveBattlePokemon active,
                                             Targetable recipient,
                                             String move,
                                             BattleSnapshot snapshot,
                                             BattleMemory memory) {
        if (!Set.of("skillswap", "simplebeam", "psychup").contains(move)) {
            return new MoveTactics.Value("", 0.0);
        }
        String failure = failure(active, recipient, move, memory);
        if (!failure.isEmpty()) {
            return new MoveTactics.Value(failure, -10_000.0);
        }
        ActiveBattlePokemon target = (ActiveBattlePokemon) recipient;
        if (move.equals("psychup")) {
            // Each stat adds its weight times (target stage minus own stage). The attack weights
            // split 24 by physical share: with a share of 0.75 and the target at +2 attack against
            // 0, attack adds 24 × 0.75 × 2 = 36.
            double physical = physicalShare(active, true);
            double gain = 0.0;
            for (Stats stat : Stats.values()) {
                if (stat == Stats.HP) {
                    continue;
                }
                gain += switch (stat) {
                    case ATTACK -> 24.0 * physical;
                    case SPECIAL_ATTACK -> 24.0 * (1.0 - physical);
                    case DEFENCE, SPECIAL_DEFENCE -> 14.0;
                    // With a trick room context a higher speed stage counts as a loss.
                    case SPEED -> snapshot.contexts().contains("battle:room:trickroom") ? -10.0 : 16.0;
                    case ACCURACY, EVASION -> 10.0;
                    default -> 0.0;
                } * (BattleStatStages.stage(target.getBattlePokemon(), stat)
                        - BattleStatStages.stage(active.getBattlePokemon(), stat));
            }
            // A non-positive gain scores a flat -45 with no risk taken off; a positive gain is
            // capped at 150 before the risk is subtracted.
            return new MoveTactics.Value(
                    "psych_up_stage_value",
                    gain <= 0.0 ? -45.0 : Math.min(150.0, gain) - risk(active, snapshot, memory)
            );
        }
        // Being an ally sets the sign of the target's change and decides whether the target's
        // moveset is read in abilityValue.
        boolean ally = target.isAllied(active);
        String own = BattleAbilities.current(active);
        String other = BattleAbilities.current(target);
        // The target's new ability is the user's for skillswap and simple for simplebeam; the
        // delta is its new value minus its old value.
        double targetDelta = abilityValue(target, move.equals("skillswap") ? own : "simple", ally)
                - abilityValue(target, other, ally);
        // Improving a foe's ability counts against the user, so the delta is negated for
        // non-allies.
        double gain = ally ? targetDelta : -targetDelta;
        if (move.equals("skillswap")) {
            // Skill swap also changes the user's ability. Example: the user has stall and the foe
            // has hugepower, scored from stats with a share of 1.0, and the user's share is 0.5.
            // The foe's delta is -15 − 110 = -125, negated to 125. The user's change is 55 + 15 =
            // 70. The total of 195 is capped at 160.
            gain += abilityValue(active, other, true) - abilityValue(active, own, true);
        }
        return new MoveTactics.Value(
                move.equals("skillswap") ? "skill_swap_team_value" : "simple_beam_team_value",
                gain <= 0.0 ? -50.0 : Math.min(160.0, gain) - risk(active, snapshot, memory)
        );
    }

    /**
     * A 35-point penalty when the projected incoming damage reaches the user's current health.
     */
    private static double risk(ActiveBattlePokemon active, BattleSnapshot snapshot, BattleMemory memory) {
        return TeamTactics.incoming(active, snapshot, memory) >= active.getBattlePokemon().getHealth()
                ? 35.0 : 0.0;
    }

    /**
     * With ownMoves, damaging moves are counted by category, and any category not named physical
     * counts as special; 3 physical and 1 special give 0.75. If there are no counted moves, it
     * uses attack / (attack + special attack), and Math.max(1, ...) stops a zero total from
     * dividing by zero.
     */
    private static double physicalShare(ActiveBattlePokemon pokemon, boolean ownMoves) {
        double physical = 0.0;
        double special = 0.0;
        if (ownMoves) {
            for (Move move : pokemon.getBattlePokemon().getMoveSet()) {
                if (move.getPower() <= 0.0) {
                    continue;
                }
                if (move.getDamageCategory().getName().equalsIgnoreCase("physical")) {
                    physical++;
                } else {
                    special++;
                }
            }
        }
        if (physical + special > 0.0) {
            return physical / (physical + special);
        }
        Pokemon value = pokemon.getBattlePokemon().getEffectedPokemon();
        return (double) value.getStat(Stats.ATTACK)
                / Math.max(1, value.getStat(Stats.ATTACK) + value.getStat(Stats.SPECIAL_ATTACK));
    }

    /**
     * Setup and attack counts come from the moveset only when ownMoves is true; otherwise they
     * stay 0 and the branches use fixed fallbacks.
     */
    private static double abilityValue(ActiveBattlePokemon pokemon, String ability, boolean ownMoves) {
        double physical = physicalShare(pokemon, ownMoves);
        Pokemon value = pokemon.getBattlePokemon().getEffectedPokemon();
        int setup = 0;
        int attacks = 0;
        if (ownMoves) {
            for (Move move : pokemon.getBattlePokemon().getMoveSet()) {
                if (move.getPower() > 0.0) {
                    attacks++;
                }
                // Belly drum is left out of the setup count even when it is tagged as setup.
                if (!move.getName().equals("bellydrum")
                        && MoveSemanticRegistry.tags(move.getName(), false, 0)
                        .contains(MoveSemanticRegistry.Tag.SETUP)) {
                    setup++;
                }
            }
        }
        return switch (ability) {
            case "wonderguard" -> 150.0;
            case "purepower", "hugepower" -> 110.0 * physical;
            case "magicguard", "regenerator", "intimidate", "levitate", "magicbounce",
                    "goodasgold", "speedboost" -> 45.0;
            case "simple" -> ownMoves ? (setup > 0 ? 85.0 : 0.0) : 15.0;
            case "contrary" -> ownMoves && setup > 0 ? -45.0 : 0.0;
            case "stall" -> -15.0;
            // Example: 4 attacks and a top attacking stat of 300 give -(70 + 100 + 60) = -230. An
            // unread moveset counts as 75.
            case "truant" -> -(70.0 + (ownMoves ? attacks * 25 : 75)
                    + Math.max(value.getStat(Stats.ATTACK), value.getStat(Stats.SPECIAL_ATTACK)) / 5.0);
            case "slowstart" -> -100.0 * physical;
            // -100 at or below half health (current × 2 ≤ max), otherwise -25.
            case "defeatist" -> value.getCurrentHealth() * 2 <= value.getMaxHealth() ? -100.0 : -25.0;
            case "klutz" -> value.heldItem().isEmpty() ? -5.0 : -25.0;
            // Any ability not listed is worth 10, so swapping between two unlisted abilities nets
            // zero.
            default -> 10.0;
        };
    }
}
