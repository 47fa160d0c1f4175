/*
 * Scores how much terastallizing changes a battler's defensive exposure, and whether committing to
 * it is worth it. Both results are heuristic bonus values. defenseProfile compares a
 * weakness-pressure score for the current types with one for the lone tera type, using TypeChart
 * against each listed attacking type.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.List;

public final class TeraPlanValue {
    private static final List<String> ATTACK_TYPES = List.of(
        "normal","fire","water","electric","grass","ice","fighting","poison","ground","flying",
        "psychic","bug","rock","ghost","dragon","dark","steel","fairy");

    private TeraPlanValue() {}

    public static double defenseProfile(List<String> before, String tera) {
        if (tera == null || tera.isBlank() || tera.equalsIgnoreCase("stellar")) return 0.0;
        double current = pressure(before);
        double after = pressure(List.of(tera));
        // Positive means less pressure after terastallizing. For example, a current pressure of 9
        // against 2 after gives (9 − 2) × 2 = 14. The result is clamped to the range −20 to 24.
        return Math.max(-20.0, Math.min(24.0, (current - after) * 2.0));
    }

    /**
     * Squaring the excess over neutral lets stacked weaknesses dominate. A 4.0 matchup adds 9 and
     * a 2.0 adds 1. A resistance subtracts 0.25 and an immunity subtracts 0.5.
     */
    private static double pressure(List<String> types) {
        double value = 0.0;
        for (String type : ATTACK_TYPES) {
            double effectiveness = TypeChart.effectiveness(type, types);
            value += Math.pow(Math.max(0.0, effectiveness - 1.0), 2.0);
            if (effectiveness < 1.0) value -= (1.0 - effectiveness) * 0.5;
        }
        return value;
    }

    public static double commitment(boolean teraBlast, boolean usefulSetup, double healthFraction,
        int relevantOpponents, double defenseGain) {
        // Returns zero unless all of these hold: Tera Blast is available, health is at least 45%,
        // there is more than one relevant opponent, and the defence gain is at least −0.25.
        // Otherwise a useful setup doubles the bonus from 12 to 24.
        if (!teraBlast || healthFraction < 0.45 || relevantOpponents <= 1 || defenseGain < -0.25) return 0.0;
        return usefulSetup ? 24.0 : 12.0;
    }
}
