/*
 * Turns a move's type-effectiveness multiplier into zero when the defender's held item or ability
 * makes it immune, otherwise returning it unchanged. Listed attacker abilities or moves skip the
 * ability checks. Every identifier is compared in the form produced by normalize.
 */
package net.pelrevel.cobblenpc.ai.score;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DamageImmunityRules {
    private static final Set<String> ABILITY_BYPASS = Set.of("moldbreaker", "teravolt", "turboblaze");
    private static final Set<String> ABILITY_BYPASS_MOVES = Set.of("moongeistbeam", "photongeyser", "sunsteelstrike");
    private static final Map<String, Set<String>> TYPE_IMMUNITIES = Map.ofEntries(
        Map.entry("electric", Set.of("lightningrod", "motordrive", "voltabsorb")),
        Map.entry("fire", Set.of("flashfire", "wellbakedbody")),
        Map.entry("grass", Set.of("sapsipper")),
        Map.entry("ground", Set.of("eartheater", "levitate")),
        Map.entry("water", Set.of("dryskin", "stormdrain", "waterabsorb"))
    );

    private DamageImmunityRules() {}

    public static double apply(String moveId, String moveType, double typeEffectiveness, String attackerAbility,
                               String defenderAbility, String defenderHeldItem) {
        // A zero multiplier stays zero whatever the abilities.
        if (typeEffectiveness == 0.0D) {
            return 0.0D;
        }
        String type = normalize(moveType);
        String item = normalize(defenderHeldItem);
        // This runs before the bypass check, so no bypass ability or move cancels it.
        if ("ground".equals(type) && "airballoon".equals(item)) {
            return 0.0D;
        }

        String attackAbility = normalize(attackerAbility);
        // A bypass skips both the type-absorbing abilities and wonderguard.
        if (ABILITY_BYPASS.contains(attackAbility) || ABILITY_BYPASS_MOVES.contains(normalize(moveId))) {
            return typeEffectiveness;
        }
        String defendAbility = normalize(defenderAbility);
        // Types without an entry get an empty set and grant no immunity.
        if (TYPE_IMMUNITIES.getOrDefault(type, Set.of()).contains(defendAbility)) {
            return 0.0D;
        }
        // For example, 1.0 becomes 0.0, while 2.0 passes through.
        if ("wonderguard".equals(defendAbility) && typeEffectiveness <= 1.0D) {
            return 0.0D;
        }
        return typeEffectiveness;
    }

    /**
     * For example, "cobblemon:Volt Absorb" becomes "voltabsorb". A null input becomes an empty
     * string, which matches no entry.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        if (namespace >= 0) {
            normalized = normalized.substring(namespace + 1);
        }
        return normalized.replaceAll("[^a-z0-9]", "");
    }
}
