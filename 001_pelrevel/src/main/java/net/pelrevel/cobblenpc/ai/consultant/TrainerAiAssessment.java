/*
 * Turns a trainer AI tuning into a descriptive assessment. assess derives a consistency score from
 * how far trickery, switching and the average style value run ahead of decision quality and
 * knowledge. It collects strength and concern signals by fixed thresholds and sorts each list
 * strongest first. It then combines them with tier labels, some taken from the tuning and two
 * computed here. A null tuning is replaced by the "standard" preset.
 */
package net.pelrevel.cobblenpc.ai.consultant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.pelrevel.cobblenpc.ai.model.TrainerAiTuning;

public record TrainerAiAssessment(
    String difficultyTier,
    String knowledgeTier,
    String styleTier,
    String switchingTier,
    String consistencyTier,
    int consistencyScore,
    List<Signal> strengths,
    List<Signal> concerns
) {
    /**
     * Copies both lists and clamps the score into 0..100, so the record is immutable regardless of
     * caller input.
     */
    public TrainerAiAssessment {
        strengths = List.copyOf(strengths);
        concerns = List.copyOf(concerns);
        consistencyScore = clamp(consistencyScore);
    }

    public static TrainerAiAssessment assess(TrainerAiTuning source) {
        TrainerAiTuning tuning = source == null ? TrainerAiTuning.preset("standard") : source;
        // The gap between the strongest and weakest of the three style values measures how
        // lopsided the plan is.
        int strongestPlanValue = Math.max(tuning.aggression(), Math.max(tuning.defense(), tuning.trickery()));
        int weakestPlanValue = Math.min(tuning.aggression(), Math.min(tuning.defense(), tuning.trickery()));
        int planAverage = (tuning.aggression() + tuning.defense() + tuning.trickery()) / 3;
        // Each point that trickery exceeds decisionQuality beyond 20 costs one consistency point;
        // trickery 80 with decisionQuality 40 gives 20.
        int complexityGap = Math.max(0, tuning.trickery() - tuning.decisionQuality() - 20);
        int rotationGap = Math.max(0, tuning.switching() - tuning.knowledge() - 25);
        // For example, planAverage 60 and switching 80 average to 70; minus decisionQuality 30 and
        // 25 this gives 15, which consistency halves to 7 by integer division.
        int executionLoad = Math.max(0, (planAverage + tuning.switching()) / 2 - tuning.decisionQuality() - 25);
        // Continuing the examples, with no rotation gap this gives 100 - 20 - 0 - 7 = 73, which is
        // the "mixed" tier.
        int consistency = clamp(100 - complexityGap - rotationGap - (executionLoad / 2));

        List<Signal> strengths = new ArrayList<>();
        addAtLeast(strengths, "decisive", tuning.decisionQuality(), 65);
        addAtLeast(strengths, "informed", tuning.knowledge(), 65);
        addAtLeast(strengths, "pressure", tuning.aggression(), 65);
        addAtLeast(strengths, "durable", tuning.defense(), 65);
        addAtLeast(strengths, "disruptive", tuning.trickery(), 65);
        addAtLeast(strengths, "adaptive", tuning.switching(), 65);
        // Needs the style values within 12 of each other and averaging at least 40; the weight is
        // 100 minus the spread, so at least 88.
        if (strongestPlanValue - weakestPlanValue <= 12 && planAverage >= 40) {
            strengths.add(new Signal("balanced_core", 100 - (strongestPlanValue - weakestPlanValue)));
        }

        List<Signal> concerns = new ArrayList<>();
        // Concerns from low values weigh 100 minus the value, so a lower value ranks higher.
        addAtMost(concerns, "slow_decisions", tuning.decisionQuality(), 30);
        addAtMost(concerns, "limited_information", tuning.knowledge(), 30);
        // At most one of reckless_pressure and passive_pressure can fire, because both differences
        // cannot reach 30 at once.
        if (tuning.aggression() - tuning.defense() >= 30) {
            concerns.add(new Signal("reckless_pressure", tuning.aggression() - tuning.defense()));
        }
        if (tuning.defense() - tuning.aggression() >= 30) {
            concerns.add(new Signal("passive_pressure", tuning.defense() - tuning.aggression()));
        }
        if (tuning.trickery() - tuning.decisionQuality() >= 30) {
            concerns.add(new Signal("complexity_gap", tuning.trickery() - tuning.decisionQuality()));
        }
        if (tuning.switching() - tuning.knowledge() >= 35) {
            concerns.add(new Signal("blind_switching", tuning.switching() - tuning.knowledge()));
        }
        if (tuning.switching() <= 15) {
            concerns.add(new Signal("static_rotation", 100 - tuning.switching()));
        }
        if (consistency < 50) {
            concerns.add(new Signal("conflicted_plan", 100 - consistency));
        }

        // Ties in weight are broken by id alphabetically, which keeps the ordering deterministic.
        Comparator<Signal> strongestFirst = Comparator
            .comparingInt(Signal::weight)
            .reversed()
            .thenComparing(Signal::id);
        strengths.sort(strongestFirst);
        concerns.sort(strongestFirst);
        return new TrainerAiAssessment(
            tuning.difficultyTier(),
            tuning.knowledgeTier(),
            tuning.styleTier(),
            switchingTier(tuning.switching()),
            consistencyTier(consistency),
            consistency,
            strengths,
            concerns
        );
    }

    private static void addAtLeast(List<Signal> target, String id, int value, int threshold) {
        if (value >= threshold) {
            target.add(new Signal(id, value));
        }
    }

    private static void addAtMost(List<Signal> target, String id, int value, int threshold) {
        if (value <= threshold) {
            target.add(new Signal(id, 100 - value));
        }
    }

    /**
     * Boundaries are inclusive: 20 is "anchored" and 21 is "selective".
     */
    private static String switchingTier(int value) {
        if (value <= 20) {
            return "anchored";
        }
        if (value <= 45) {
            return "selective";
        }
        if (value <= 70) {
            return "flexible";
        }
        return "dynamic";
    }

    /**
     * The "conflicted" tier (below 50) coincides with the conflicted_plan concern added in assess.
     */
    private static String consistencyTier(int value) {
        if (value >= 75) {
            return "coherent";
        }
        if (value >= 50) {
            return "mixed";
        }
        return "conflicted";
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    public record Signal(String id, int weight) {
        /**
         * A null id becomes empty, and the weight is clamped into 0..100, so a difference-based
         * concern can never weigh above 100.
         */
        public Signal {
            id = id == null ? "" : id;
            weight = clamp(weight);
        }
    }
}
