/*
 * Gives fixed rules for damage estimates. typing finds a move's effective type and power
 * multiplier from weather and type-changing abilities, and hits gives the minimum, maximum and
 * expected number of hits. Move, ability and item ids are compared as exact lowercase strings, so
 * callers must pass normalized ids, and none of the string arguments may be null.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.Set;

/** Move type and hit-count rules. */
public final class MoveAttackRules {
    /**
     * Moves that strike two to five times; the modifiers that apply to them are handled in hits.
     */
    private static final Set<String> VARIABLE_HITS = Set.of(
        "armthrust", "barrage", "bonerush", "bulletseed", "cometpunch",
        "doubleslap", "furyattack", "furyswipes", "iciclespear", "pinmissile",
        "rockblast", "scaleshot", "spikecannon", "tailslap", "watershuriken"
    );
    private static final Set<String> TWO_HITS = Set.of(
        "bonemerang", "doublehit", "doubleironbash", "doublekick",
        "dualchop", "dualwingbeat", "geargrind", "tachyoncutter",
        "twinbeam", "twineedle"
    );
    private static final Set<String> THREE_HITS = Set.of("surgingstrikes", "tripledive");

    /**
     * These moves skip the ability-based type changes and keep baseType at a multiplier of 1.0.
     */
    private static final Set<String> TYPE_EXCEPTIONS = Set.of(
        "judgment", "multiattack", "naturalgift", "revelationdance",
        "technoblast", "terrainpulse", "hiddenpower", "struggle"
    );

    private MoveAttackRules() {
    }

    public record Typing(String type, double powerMultiplier) {
    }

    public record Hits(double minimum, double maximum, double expected) {
    }

    /**
     * Adaptive move type and power multiplier; fixed-type moves keep their base type.
     */
    public static Typing typing(String moveId, String baseType, String ability, BattleWeather weather, boolean fixedType) {
        // fixedType wins over everything, weatherball included.
        if (fixedType) {
            return new Typing(baseType, 1.0);
        }
        // weather must not be null, because a switch on null throws; any weather not listed,
        // UNKNOWN included, gives normal at 1.0.
        if (moveId.equals("weatherball")) {
            return switch (weather) {
                case SUN, HARSH_SUN -> new Typing("fire", 2.0);
                case RAIN, HEAVY_RAIN -> new Typing("water", 2.0);
                case SAND -> new Typing("rock", 2.0);
                case SNOW, HAIL -> new Typing("ice", 2.0);
                default -> new Typing("normal", 1.0);
            };
        }
        if (TYPE_EXCEPTIONS.contains(moveId)) {
            return new Typing(baseType, 1.0);
        }
        // normalize applies to any move that reaches this point, not only normal-type moves.
        if (ability.equals("normalize")) {
            return new Typing("normal", 1.2);
        }
        // The converting abilities change only normal-type moves, e.g. aerilate on a normal move
        // gives flying at 1.2.
        if (baseType.equals("normal")) {
            var adapted = switch (ability) {
                case "aerilate" -> "flying";
                case "galvanize" -> "electric";
                case "pixilate" -> "fairy";
                case "refrigerate" -> "ice";
                default -> baseType;
            };
            if (!adapted.equals(baseType)) {
                return new Typing(adapted, 1.2);
            }
        }
        return new Typing(baseType, 1.0);
    }

    /**
     * Minimum, maximum and expected hit counts. Accuracy-gated multi-hit moves like
     * Triple Axel weight each further hit by the chance of reaching it.
     */
    public static Hits hits(String moveId, String ability, String item, double accuracy) {
        // Skill Link is checked first, so it beats Loaded Dice: 5 fixed, then 4 to 5 with an
        // expected 4.5, otherwise a fixed expected 3.1.
        if (VARIABLE_HITS.contains(moveId)) {
            if (ability.equals("skilllink")) {
                return new Hits(5, 5, 5);
            }
            if (item.equals("loadeddice")) {
                return new Hits(4, 5, 4.5);
            }
            return new Hits(2, 5, 3.1);
        }
        if (TWO_HITS.contains(moveId)) {
            return new Hits(2, 2, 2);
        }
        if (THREE_HITS.contains(moveId)) {
            return new Hits(3, 3, 3);
        }
        // The expected value sums 1, 2 and 3, so full accuracy gives 6; otherwise the later terms
        // are scaled by accuracy and its square, e.g. at 0.9 the result is 1 + 1.8 + 2.43 = 5.23.
        if (moveId.equals("tripleaxel") || moveId.equals("triplekick")) {
            if (ability.equals("skilllink") || item.equals("loadeddice") || accuracy >= 1) {
                return new Hits(6, 6, 6);
            }
            return new Hits(1, 6, 1 + 2 * accuracy + 3 * accuracy * accuracy);
        }
        // Here Loaded Dice is checked before Skill Link, the reverse of the order used for
        // variable hitters.
        if (moveId.equals("populationbomb")) {
            if (item.equals("loadeddice")) {
                return new Hits(4, 10, 7);
            }
            if (ability.equals("skilllink") || accuracy >= 1) {
                return new Hits(10, 10, 10);
            }
            // This is the geometric sum 1 + a + … + a^9, and accuracy is below 1 here, so there is
            // no division by zero; e.g. at 0.9 it is about 6.51.
            return new Hits(1, 10, (1 - Math.pow(accuracy, 10)) / (1 - accuracy));
        }
        return new Hits(1, 1, 1);
    }
}
