/*
 * Estimates a damage range, a mean and a confidence from level, power, attack, defence, STAB, type
 * effectiveness and accuracy, using the usual base-damage formula. The integer overload only
 * widens the stats and delegates to the double version.
 */
package net.pelrevel.cobblenpc.ai.score;

public final class DamageEstimator {
    private DamageEstimator() {}

    public record Estimate(double minimum, double maximum, double expected, double confidence) {}

    public static Estimate estimate(
            int level,
            double power,
            int attack,
            int defence,
            double stab,
            double effectiveness,
            double accuracy
    ) {
        return estimate(level, power, (double) attack, (double) defence, stab, effectiveness, accuracy);
    }

    public static Estimate estimate(
            int level,
            double power,
            double attack,
            double defence,
            double stab,
            double effectiveness,
            double accuracy
    ) {
        // Zero power or an immunity (effectiveness zero) gives an all-zero estimate with 0.35
        // confidence.
        if (power <= 0.0 || effectiveness <= 0.0) {
            return new Estimate(0.0, 0.0, 0.0, 0.35);
        }
        double safeAccuracy = normalizeAccuracy(accuracy);
        // Level and both stats are clamped to at least 1, which avoids division by zero and a zero
        // level term.
        double base = ((2.0 * Math.max(1, level) / 5.0 + 2.0) * power
                * Math.max(1.0, attack)
                / Math.max(1.0, defence) / 50.0) + 2.0;
        double maximum = base * stab * effectiveness;
        // The minimum is 85% of the maximum, and the mean takes the 0.925 midpoint of that roll,
        // scaled by hit chance. Confidence is lower whenever effectiveness is not exactly neutral.
        double mean = maximum * 0.925 * safeAccuracy;
        double certainty = effectiveness == 1.0 ? 0.72 : 0.66;
        return new Estimate(maximum * 0.85, maximum, mean, certainty);
    }

    /**
     * Accepts either a fraction or a percentage. Zero or less counts as always hitting, values up
     * to 1 pass through, and larger values are divided by 100 and clamped, so 85 becomes 0.85.
     */
    public static double normalizeAccuracy(double value) {
        if (value <= 0.0) return 1.0;
        if (value <= 1.0) return value;
        return Math.max(0.0, Math.min(1.0, value / 100.0));
    }
}
