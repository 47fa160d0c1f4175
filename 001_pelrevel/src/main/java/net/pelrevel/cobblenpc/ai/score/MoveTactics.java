/*
 * Gives heuristic utilities to non-damaging tactics: recovery, encore, leech seed, substitute and
 * phazing. Skill swap, simple beam and psych up are handed to SupportMoveTactics. Each scorer
 * returns a rule label and a utility, where -10000 marks a move that would fail or backfire,
 * smaller negatives discourage, and positives reward. They read the actor's snapshot for HP and
 * hazard contexts, and BattleMemory for volatiles, revealed moves and hazard layers. A shared
 * count of the actor's sustain moves adds bonuses for longer games.
 */
package net.pelrevel.cobblenpc.ai.score;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.Targetable;

import java.util.Arrays;
import java.util.Set;

import net.pelrevel.cobblenpc.ai.runtime.BattleAbilities;
import net.pelrevel.cobblenpc.ai.runtime.BattleMemory;
import net.pelrevel.cobblenpc.ai.runtime.BattleSnapshot;
import net.pelrevel.cobblenpc.ai.runtime.BattleStatStages;
import net.pelrevel.cobblenpc.ai.runtime.TerrainDamageRules;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class MoveTactics {
    private MoveTactics() {}

    /**
     * The rule names the reason for the score, and the utility is the amount added to the move's
     * score.
     */
    public record Value(String rule, double utility) {}

    public static double recovery(ActiveBattlePokemon actor, BattleSnapshot snapshot, String move) {
        double hp = snapshot.active().healthRatio();
        double missing = 1.0 - hp;
        // Healing above 92% HP is rejected outright, and healing with less than a quarter missing
        // costs 35.
        if (missing <= 0.08) return -10_000.0;
        if (!Set.of("recover", "roost", "slackoff", "softboiled", "milkdrink").contains(move)) {
            // Moves outside the recover set are scored linearly on missing HP. Example: at 90% HP,
            // 0.1 × 55 - 35 = -29.5.
            return missing * 55.0 - (missing < 0.25 ? 35.0 : 0.0);
        }
        // Healing is credited up to half of max HP. Example: at 40% HP with two sustain moves, 0.5
        // × 120 + 20 + 8 = 88.
        double recovered = Math.min(missing, 0.50);
        return recovered * 120.0
                + (hp <= 0.50 ? 20.0 : 0.0)
                + (hp <= 0.65 ? sustainMoves(actor) * 4.0 : 0.0)
                - (missing < 0.25 ? 35.0 : 0.0);
    }

    public static Value status(
            ActiveBattlePokemon actor,
            Targetable target,
            String move,
            BattleSnapshot snapshot,
            BattleMemory memory
    ) {
        ActiveBattlePokemon typedTarget = target instanceof ActiveBattlePokemon value ? value : null;
        if (Set.of("skillswap", "simplebeam", "psychup").contains(move)) {
            return SupportMoveTactics.evaluate(actor, target, move, snapshot, memory);
        }
        if (move.equals("encore")) {
            if (typedTarget == null) return new Value("encore_unknown_target", -30.0);
            if (typedTarget.isAllied(actor)) return new Value("avoid_ally_encore", -10_000.0);
            if (memory.hasVolatile(typedTarget.getPNX(), "encore")) {
                return new Value("encore_already_active", -10_000.0);
            }
            // Under prankster, dark-type targets and grounded targets in psychic terrain block the
            // priority encore, so it is rejected.
            boolean priorityControl = ability(actor).equals("prankster");
            if (priorityControl
                    && (hasType(typedTarget, "dark")
                    || TerrainDamageRules.psychic(snapshot) && TerrainDamageRules.grounded(typedTarget, snapshot))) {
                return new Value("encore_priority_immunity", -10_000.0);
            }
            // Encore needs a revealed last move. An empty string means memory has recorded none.
            String locked = memory.lastOpponentMove(typedTarget.getPNX());
            if (locked.isEmpty()) return new Value("encore_no_revealed_move", -30.0);
            // Moves in this list can't be locked in by encore.
            if (Set.of(
                    "encore",
                    "struggle",
                    "mimic",
                    "sketch",
                    "transform",
                    "mirrormove",
                    "copycat",
                    "metronome",
                    "assist",
                    "sleeptalk",
                    "naturepower",
                    "mefirst",
                    "dynamaxcannon",
                    "blazingtorque",
                    "combattorque",
                    "magicaltorque",
                    "noxioustorque",
                    "wickedtorque"
            ).contains(locked)) {
                return new Value("encore_ineligible_move", -10_000.0);
            }
            MoveTemplate template = Moves.getByName(locked);
            // Locking an unknown or damaging move is only mildly discouraged, at -18.
            if (template == null || !template.getDamageCategory().getName().equalsIgnoreCase("status")) {
                return new Value("encore_damaging_lock", -18.0);
            }
            var tags = MoveSemanticRegistry.tags(locked, false, template.getPriority());
            // Locking a setup, hazard, protect, recovery or substitute move scores 72, and any
            // other status move 42. A slower actor without prankster loses 32 because the target
            // acts first, so 72 drops to 40.
            double value = tags.contains(MoveSemanticRegistry.Tag.SETUP)
                    || tags.contains(MoveSemanticRegistry.Tag.HAZARD)
                    || tags.contains(MoveSemanticRegistry.Tag.PROTECT)
                    || tags.contains(MoveSemanticRegistry.Tag.RECOVERY)
                    || locked.equals("substitute") ? 72.0 : 42.0;
            int actorSpeed = actor.getBattlePokemon().getEffectedPokemon().getStat(Stats.SPEED);
            int targetSpeed = typedTarget.getBattlePokemon().getEffectedPokemon().getStat(Stats.SPEED);
            if (!priorityControl && actorSpeed < targetSpeed) value -= 32.0;
            return new Value("encore_public_status_lock", value);
        }
        if (move.equals("leechseed")) {
            if (typedTarget == null) return new Value("seed_unknown_target", -30.0);
            if (typedTarget.isAllied(actor)) return new Value("avoid_ally_seed", -10_000.0);
            if (hasType(typedTarget, "grass")) return new Value("seed_grass_immunity", -10_000.0);
            if (memory.hasVolatile(typedTarget.getPNX(), "leechseed")) {
                return new Value("seed_already_active", -10_000.0);
            }
            if (memory.hasVolatile(typedTarget.getPNX(), "substitute")
                    && !ability(actor).equals("infiltrator")) {
                return new Value("seed_blocked_by_substitute", -10_000.0);
            }
            if (ability(typedTarget).equals("magicguard")
                    || ability(typedTarget).equals("magicbounce")) {
                return new Value("seed_ability_immunity", -10_000.0);
            }
            // Weighs the target's max HP against the actor's. The bonus caps at 20 once the ratio
            // reaches 1.6. Example: equal HP and two sustain moves give 28 + 16 + 12.5 = 56.5.
            double targetWeight = typedTarget.getBattlePokemon().getMaxHealth()
                    / Math.max(1.0, actor.getBattlePokemon().getMaxHealth());
            return new Value(
                    "seed_residual_and_sustain",
                    28.0 + sustainMoves(actor) * 8.0 + Math.min(20.0, targetWeight * 12.5)
            );
        }
        if (move.equals("substitute")) {
            // At 25% HP or less, substitute is rejected.
            if (snapshot.active().healthRatio() <= 0.25) {
                return new Value("substitute_insufficient_hp", -10_000.0);
            }
            if (memory.hasVolatile(actor.getPNX(), "substitute")) {
                return new Value("substitute_already_active", -10_000.0);
            }
            // Substitute is only rewarded while some living opponent is seeded, and scores -12
            // otherwise. Below 55% HP it costs a further 25.
            boolean seeded = actor.getSide().getOppositeSide().getActivePokemon().stream()
                    .anyMatch(pokemon -> pokemon != null
                            && pokemon.isAlive()
                            && memory.hasVolatile(pokemon.getPNX(), "leechseed"));
            double value = seeded ? 40.0 : -12.0;
            if (snapshot.active().healthRatio() < 0.55) value -= 25.0;
            return new Value("substitute_sustain_window", value);
        }
        return new Value("", 0.0);
    }

    public static Value phazing(
            ActiveBattlePokemon actor,
            Targetable target,
            BattleSnapshot snapshot,
            boolean damaging
    ) {
        // Uses a fresh BattleMemory, so every memory check (volatiles, hazard layers, incoming
        // damage) works from empty data.
        return phazing(actor, target, snapshot, damaging, new BattleMemory());
    }

    public static Value phazing(
            ActiveBattlePokemon actor,
            Targetable target,
            BattleSnapshot snapshot,
            boolean damaging,
            BattleMemory memory
    ) {
        if (!(target instanceof ActiveBattlePokemon enemy)) {
            return new Value("phazing_unknown_target", -20.0);
        }
        if (enemy.isAllied(actor)) return new Value("avoid_ally_phazing", -10_000.0);
        // Anchored targets can't be forced out. A damaging move still keeps a neutral 0 because
        // its damage lands, but a status phaze is rejected.
        if (ability(enemy).equals("suctioncups") || memory.hasVolatile(enemy.getPNX(), "ingrain")) {
            return new Value("phazing_target_anchored", damaging ? 0.0 : -10_000.0);
        }
        if (!damaging && (ability(enemy).equals("magicbounce") || ability(enemy).equals("goodasgold"))) {
            return new Value("phazing_status_immunity", -10_000.0);
        }
        // A reserve is any party member with HP left, not gone, and not currently active, matched
        // by UUID.
        boolean reserve = enemy.getActor().getPokemonList().stream().anyMatch(option ->
                option.getHealth() > 0
                        && !option.getGone()
                        && enemy.getActor().getActivePokemon().stream().noneMatch(current ->
                        current != null
                                && current.getBattlePokemon() != null
                                && current.getBattlePokemon().getUuid().equals(option.getUuid())));
        if (!reserve) return new Value("phazing_no_reserve", damaging ? 0.0 : -10_000.0);
        // Hazard load is measured in percent of HP: stealth rock 12.5, spikes 12.5, 16.67 or 25
        // for one, two or three layers (at least one is assumed), and toxic spikes 6.
        double hazardLoad = 0.0;
        if (snapshot.contexts().contains("opposing:hazard:stealthrock")) hazardLoad += 12.5;
        if (snapshot.contexts().contains("opposing:hazard:spikes")) {
            int layers = Math.max(1, memory.hazardLayers(enemy.getPNX(), "spikes"));
            hazardLoad += layers == 3 ? 25.0 : layers == 2 ? 16.666666666666668 : 12.5;
        }
        if (snapshot.contexts().contains("opposing:hazard:toxicspikes")) hazardLoad += 6.0;
        // Only positive stat stages are summed, so a drop does not cancel out a boost on another
        // stat.
        int positiveBoosts = Arrays.stream(Stats.values())
                .mapToInt(stat -> Math.max(0, BattleStatStages.stage(enemy.getBattlePokemon(), stat)))
                .sum();
        // Status phazing scores -60 when the damage expected this turn would meet or exceed the
        // actor's current HP.
        if (!damaging && TeamTactics.incoming(actor, snapshot, memory)
                >= actor.getBattlePokemon().getHealth()) {
            return new Value("phazing_unsafe_window", -60.0);
        }
        String rule = hazardLoad > 0.0 ? "hazard_phazing_followup" : "phazing_pressure";
        // Example: stealth rock plus two spike layers is 29.17 × 3.2 = 93.3, plus 36 for two
        // boosts, plus 16 + 4 for one sustain move, for a total of 149.3.
        double value = Math.min(95.0, hazardLoad * 3.2)
                + Math.min(72.0, positiveBoosts * 18.0)
                + (hazardLoad > 0.0 ? 16.0 + sustainMoves(actor) * 4.0 : 4.0);
        return new Value(rule, value);
    }

    /**
     * Counts the actor's moves tagged recovery, hazard or phazing, plus leech seed and substitute,
     * capped at 3. Tags are looked up with priority 0.
     */
    private static int sustainMoves(ActiveBattlePokemon actor) {
        int count = 0;
        for (var move : actor.getBattlePokemon().getMoveSet()) {
            String id = MoveSemanticRegistry.normalize(move.getName());
            var tags = MoveSemanticRegistry.tags(id, move.getPower() > 0.0, 0);
            if (tags.contains(MoveSemanticRegistry.Tag.RECOVERY)
                    || tags.contains(MoveSemanticRegistry.Tag.HAZARD)
                    || tags.contains(MoveSemanticRegistry.Tag.PHAZING)
                    || id.equals("leechseed")
                    || id.equals("substitute")) {
                count++;
            }
        }
        return Math.min(3, count);
    }

    private static String ability(ActiveBattlePokemon pokemon) {
        return BattleAbilities.current(pokemon);
    }

    /**
     * Matches the target's current types by name, ignoring case.
     */
    private static boolean hasType(ActiveBattlePokemon pokemon, String expected) {
        for (ElementalType type : pokemon.getBattlePokemon().getEffectedPokemon().getTypes()) {
            if (type.getName().equalsIgnoreCase(expected)) return true;
        }
        return false;
    }
}
