/*
 * Answers type-effectiveness multipliers from three lookup tables keyed by attacking type. The
 * single-type method checks immunity, then super-effective, then resisted, and falls back to 1.0.
 * The multi-type overloads multiply those per-type results across all defending types. One
 * overload lets Scrappy or Mind's Eye normal and fighting attacks ignore ghost types. Only the
 * static initialiser writes the tables.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TypeChart {
    /**
     * Maps an attacking type to the defending types it hits for 2.0. RESISTED gives 0.5 and IMMUNE
     * gives 0.0.
     */
    private static final Map<String, Set<String>> SUPER = new HashMap<>();
    private static final Map<String, Set<String>> RESISTED = new HashMap<>();
    private static final Map<String, Set<String>> IMMUNE = new HashMap<>();

    static {
        // "normal" gets an empty set, so normal attacks never return 2.0. Attacking types absent
        // from a table fall back to an empty set at lookup.
        add(SUPER, "normal"); add(SUPER, "fire", "grass", "ice", "bug", "steel");
        add(SUPER, "water", "fire", "ground", "rock"); add(SUPER, "electric", "water", "flying");
        add(SUPER, "grass", "water", "ground", "rock"); add(SUPER, "ice", "grass", "ground", "flying", "dragon");
        add(SUPER, "fighting", "normal", "ice", "rock", "dark", "steel"); add(SUPER, "poison", "grass", "fairy");
        add(SUPER, "ground", "fire", "electric", "poison", "rock", "steel"); add(SUPER, "flying", "grass", "fighting", "bug");
        add(SUPER, "psychic", "fighting", "poison"); add(SUPER, "bug", "grass", "psychic", "dark");
        add(SUPER, "rock", "fire", "ice", "flying", "bug"); add(SUPER, "ghost", "psychic", "ghost");
        add(SUPER, "dragon", "dragon"); add(SUPER, "dark", "psychic", "ghost");
        add(SUPER, "steel", "ice", "rock", "fairy"); add(SUPER, "fairy", "fighting", "dragon", "dark");
        add(RESISTED, "normal", "rock", "steel"); add(RESISTED, "fire", "fire", "water", "rock", "dragon");
        add(RESISTED, "water", "water", "grass", "dragon"); add(RESISTED, "electric", "electric", "grass", "dragon");
        add(RESISTED, "grass", "fire", "grass", "poison", "flying", "bug", "dragon", "steel");
        add(RESISTED, "ice", "fire", "water", "ice", "steel"); add(RESISTED, "fighting", "poison", "flying", "psychic", "bug", "fairy");
        add(RESISTED, "poison", "poison", "ground", "rock", "ghost"); add(RESISTED, "ground", "grass", "bug");
        add(RESISTED, "flying", "electric", "rock", "steel"); add(RESISTED, "psychic", "psychic", "steel");
        add(RESISTED, "bug", "fire", "fighting", "poison", "flying", "ghost", "steel", "fairy");
        add(RESISTED, "rock", "fighting", "ground", "steel"); add(RESISTED, "ghost", "dark");
        add(RESISTED, "dragon", "steel"); add(RESISTED, "dark", "fighting", "dark", "fairy");
        add(RESISTED, "steel", "fire", "water", "electric", "steel"); add(RESISTED, "fairy", "fire", "poison", "steel");
        add(IMMUNE, "normal", "ghost"); add(IMMUNE, "electric", "ground"); add(IMMUNE, "fighting", "ghost");
        add(IMMUNE, "poison", "steel"); add(IMMUNE, "ground", "flying"); add(IMMUNE, "psychic", "dark");
        add(IMMUNE, "ghost", "normal"); add(IMMUNE, "dragon", "fairy");
    }

    private TypeChart() {}

    /**
     * A null iterable gives 1.0. Each type name goes through the single-type method, so ground
     * against fire/flying is 2.0 × 0.0 = 0.0.
     */
    public static double effectiveness(String attackingType, Iterable<ElementalType> defendingTypes) {
        double result = 1.0;
        if (defendingTypes == null) return result;
        for (ElementalType type : defendingTypes) result *= effectiveness(attackingType, type.getName());
        return result;
    }

    /**
     * Multiplies across the list, so an empty list gives 1.0 and ice against grass/dragon gives
     * 2.0 × 2.0 = 4.0.
     */
    public static double effectiveness(String attackingType, List<String> defendingTypes) {
        double result = 1.0;
        for (String type : defendingTypes) result *= effectiveness(attackingType, type);
        return result;
    }

    public static double effectiveness(String attackingType, List<String> defendingTypes, String attackerAbility) {
        // The ability and the attacking type are compared exactly here, so they must already be
        // lowercase, unlike the normalised single-type method.
        if (("scrappy".equals(attackerAbility) || "mindseye".equals(attackerAbility))
                && (attackingType.equals("normal") || attackingType.equals("fighting"))) {
            double reduced = 1.0;
            // Ghost entries are skipped rather than multiplied in. Normal against ghost/dark
            // therefore gives 1.0 instead of 0.0, while other types still count.
            for (String type : defendingTypes) if (!type.equalsIgnoreCase("ghost")) reduced *= effectiveness(attackingType, type);
            return reduced;
        }
        return effectiveness(attackingType, defendingTypes);
    }

    /**
     * Both names are trimmed and lowercased, so " Fire " matches "fire". Null or unrecognised
     * names give neutral 1.0.
     */
    public static double effectiveness(String attackingType, String defendingType) {
        attackingType = normalize(attackingType);
        defendingType = normalize(defendingType);
        // Immunity is checked first, so a pair listed in both IMMUNE and another table still
        // returns 0.0.
        if (IMMUNE.getOrDefault(attackingType, Set.of()).contains(defendingType)) return 0.0;
        if (SUPER.getOrDefault(attackingType, Set.of()).contains(defendingType)) return 2.0;
        if (RESISTED.getOrDefault(attackingType, Set.of()).contains(defendingType)) return 0.5;
        return 1.0;
    }

    /**
     * put replaces any earlier entry for the same attacking type, so each type must be added only
     * once per table. Set.of throws IllegalArgumentException on a repeated defending type, which
     * would fail class initialisation.
     */
    private static void add(Map<String, Set<String>> map, String attackingType, String... defendingTypes) {
        map.put(attackingType, Set.of(defendingTypes));
    }

    private static String normalize(String type) { return type == null ? "" : type.trim().toLowerCase(Locale.ROOT); }
}
