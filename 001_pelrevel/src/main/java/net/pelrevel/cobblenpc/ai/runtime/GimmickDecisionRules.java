/*
 * Scores what using a battle gimmick adds to an action, chosen by gimmick id, where negative
 * infinity rules the gimmick out; the shorter overload passes a plan gain of 0.
 */
package net.pelrevel.cobblenpc.ai.runtime;

/** Pure scoring rules for battle gimmicks. */
public final class GimmickDecisionRules {
    private GimmickDecisionRules() {}

    public static double bonus(
        String id, boolean damaging, boolean baseKnocksOut, double health,
        int attacks, boolean reserveForAce, double offenseGain, double defenseGain
    ) {
        return bonus(id, damaging, baseKnocksOut, health, attacks,
            reserveForAce, offenseGain, defenseGain, 0.0);
    }

    public static double bonus(
        String id, boolean damaging, boolean baseKnocksOut, double health,
        int attacks, boolean reserveForAce, double offenseGain, double defenseGain,
        double planGain
    ) {
        return switch (id) {
            case "mega", "ultra" -> 18.0;
            // Terastal is barred when the move already knocks out with defense gain under 0.5 and
            // no plan gain, or when there is no gain of any kind. offenseGain is only used for
            // that check. Example: defenseGain 1, planGain 0, not reserved gives 18 - 8 = 10.
            case "terastal" -> baseKnocksOut && defenseGain < .5 && planGain <= 0
                || offenseGain <= 0 && defenseGain <= 0 && planGain <= 0 ? Double.NEGATIVE_INFINITY
                : defenseGain * 18.0 + planGain - 8.0 - (reserveForAce ? 18.0 : 0);
            // Max is barred for non-damaging moves, for fewer than one attack and for health under
            // 0.15. Example: health 0.25 with a base knockout gives 24 - 12 - 12 = 0.
            case "max" -> !damaging || attacks < 1 || health < .15 ? Double.NEGATIVE_INFINITY
                : 24.0 - (reserveForAce ? 18.0 : 0.0) - (baseKnocksOut ? 12.0 : 0)
                - (health < .30 ? 12.0 : 0);
            // A Z-move on a status move needs a positive plan gain. Otherwise the score is plan
            // gain minus 10, minus 12 more when reserved for the ace.
            case "zmove" -> !damaging && planGain <= 0 ? Double.NEGATIVE_INFINITY
                : planGain - 10.0 - (reserveForAce ? 12.0 : 0);
            default -> Double.NEGATIVE_INFINITY;
        };
    }
}
