/*
 * Blurs an exact damage estimate according to how much a trainer is allowed to know, set either by
 * a named policy or by a 0–100 knowledge level. Both paths start from an uncertain version that
 * scales minimum, expected and maximum damage and caps confidence. They then interpolate linearly
 * toward the exact values as knowledge or turns increase.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import net.pelrevel.cobblenpc.ai.score.DamageEstimator;

public final class TrainerKnowledgeModel {
    private TrainerKnowledgeModel() {}

    public static DamageEstimator.Estimate adjustDamageEstimate(String knowledge, int turn,
                                                                DamageEstimator.Estimate exact) {
        // A null estimate returns an all-zero estimate rather than failing.
        if (exact == null) return new DamageEstimator.Estimate(0, 0, 0, 0);
        String policy = knowledge == null ? "observed" : knowledge;
        // Null and unrecognised knowledge names both fall through to the turn-based observed
        // model.
        return switch (policy) {
            case "visible_only" -> uncertain(exact, .78, 1.12, .88, .48);
            case "full" -> exact;
            // The boss policy keeps exact damage but raises confidence by 0.20, capped at 0.98.
            case "boss" -> new DamageEstimator.Estimate(
                    exact.minimum(), exact.maximum(), exact.expected(),
                    Math.min(.98, exact.confidence() + .20));
            default -> observed(exact, turn);
        };
    }

    /**
     * Adapts the estimate to a continuous knowledge level without abruptly exposing exact values.
     *
     * <ul>
     *   <li>below 25: precision comes only from the knowledge level.</li>
     *   <li>25 and above: passing turns add further precision.</li>
     *   <li>above 85: additional confidence.</li>
     * </ul>
     */
    public static DamageEstimator.Estimate adjustDamageEstimate(int knowledge, int turn,
                                                                DamageEstimator.Estimate exact) {
        if (exact == null) return new DamageEstimator.Estimate(0, 0, 0, 0);
        int bounded = Math.max(0, Math.min(100, knowledge));
        DamageEstimator.Estimate visible = uncertain(exact, .78, 1.12, .88, .48);
        double authoredProgress = bounded / 100.0;
        // Turns add precision from turn 1 up to full weight at turn 5, and a turn of 0 or below
        // counts as turn 1.
        double observedProgress = bounded < 25 ? 0.0 :
                Math.max(0.0, Math.min(1.0, (Math.max(1, turn) - 1) / 4.0));
        // For example, knowledge 40 on turn 3 gives observed 0.5 and precision 0.4 + 0.5 * 0.6 *
        // 0.65 = 0.595.
        double precision = Math.min(1.0, authoredProgress +
                observedProgress * (1.0 - authoredProgress) * .65);
        double confidence = lerp(visible.confidence(), exact.confidence(), precision);
        // Above 85, confidence gains up to 0.20 more in a linear ramp, so knowledge 100 adds the
        // full 0.20, capped at 0.98.
        if (bounded > 85) confidence = Math.min(.98, confidence + (bounded - 85) * .20 / 15.0);
        return new DamageEstimator.Estimate(lerp(visible.minimum(), exact.minimum(), precision),
                lerp(visible.maximum(), exact.maximum(), precision),
                lerp(visible.expected(), exact.expected(), precision), confidence);
    }

    private static DamageEstimator.Estimate observed(DamageEstimator.Estimate exact, int turn) {
        // Progress runs from 0 at turn 1 to 1 at turn 5; for example, turn 3 gives 0.5, halfway to
        // the exact values.
        double progress = Math.max(0.0, Math.min(1.0, (Math.max(1, turn) - 1) / 4.0));
        DamageEstimator.Estimate initial = uncertain(exact, .82, 1.10, .90, Math.min(.52, exact.confidence()));
        return new DamageEstimator.Estimate(lerp(initial.minimum(), exact.minimum(), progress),
                lerp(initial.maximum(), exact.maximum(), progress),
                lerp(initial.expected(), exact.expected(), progress),
                lerp(initial.confidence(), exact.confidence(), progress));
    }

    private static DamageEstimator.Estimate uncertain(DamageEstimator.Estimate exact, double minimumFactor,
                                                      double maximumFactor, double expectedFactor,
                                                      double confidence) {
        return new DamageEstimator.Estimate(exact.minimum() * minimumFactor, exact.maximum() * maximumFactor,
                exact.expected() * expectedFactor, Math.min(exact.confidence(), confidence));
    }

    private static double lerp(double start, double end, double progress) {
        return start + (end - start) * progress;
    }
}
