/*
 * Maps a trainer's authored party levels to the levels actually used, chosen by the level mode in
 * the settings. In player_party_average mode, each authored level is shifted by the same amount so
 * their mean lands on the player's rounded party mean plus an offset. Rounding and clamping can
 * leave the total off, so ResolvedLevel keeps each unrounded value and levels are nudged by one
 * until the sum matches.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TrainerLevelResolver {
    private TrainerLevelResolver() {
    }

    /**
     * Returns one level per sanitized authored entry, in authored order, so dropped entries make
     * the result shorter than the input.
     */
    public static List<Integer> resolve(
            List<Integer> authoredLevels,
            List<Integer> playerPartyLevels,
            CobbleTrainerOptions.LevelSettings settings
    ) {
        List<Integer> authored = sanitize(authoredLevels);
        if (authored.isEmpty()) {
            return List.of();
        }
        CobbleTrainerOptions.LevelSettings safe = settings == null ? CobbleTrainerOptions.LevelSettings.defaults() : settings;
        if ("fixed".equals(safe.mode())) {
            return Collections.nCopies(authored.size(), safe.fixedLevel());
        }
        // Any mode other than these two keeps the authored levels unchanged.
        if (!"player_party_average".equals(safe.mode())) {
            return List.copyOf(authored);
        }

        List<Integer> player = sanitize(playerPartyLevels);
        if (player.isEmpty()) {
            return List.copyOf(authored);
        }

        int targetAverage = clamp(roundedAverage(player) + safe.averageOffset(), 1, 100);
        double authoredAverage = authored.stream().mapToInt(Integer::intValue).average().orElse(targetAverage);
        // Example: authored 10 and 11 with target 20 give shift 9.5 and raw 19.5 and 20.5,
        // rounding to 20 and 21.
        double shift = targetAverage - authoredAverage;
        List<ResolvedLevel> working = new ArrayList<>(authored.size());
        int resolvedSum = 0;
        for (int index = 0; index < authored.size(); index++) {
            double raw = authored.get(index) + shift;
            int level = clamp((int) Math.round(raw), 1, 100);
            working.add(new ResolvedLevel(index, raw, level));
            resolvedSum += level;
        }

        // Nudge individual levels one step at a time until the total matches the target average.
        int difference = targetAverage * authored.size() - resolvedSum;
        // Continuing the example, sum 41 exceeds 40 by one; both sit 0.5 above raw, so index 0
        // drops to 19.
        while (difference != 0) {
            boolean increase = difference > 0;
            // Skips entries at the bound; the negated index makes ties favor the earliest entry.
            ResolvedLevel candidate = working.stream()
                    .filter(value -> increase ? value.level < 100 : value.level > 1)
                    .max(increase
                            ? Comparator.comparingDouble(ResolvedLevel::positiveError).thenComparingInt(value -> -value.index)
                            : Comparator.comparingDouble(ResolvedLevel::negativeError).thenComparingInt(value -> -value.index))
                    .orElse(null);
            // With every entry at the bound the total cannot move, so the loop stops.
            if (candidate == null) {
                break;
            }
            candidate.level += increase ? 1 : -1;
            difference += increase ? -1 : 1;
        }

        return working.stream()
                .sorted(Comparator.comparingInt(value -> value.index))
                .map(value -> value.level)
                .toList();
    }

    /**
     * Math.round rounds half up, so 30.5 gives 31; an empty list gives 0.
     */
    public static int roundedAverage(List<Integer> levels) {
        List<Integer> safe = sanitize(levels);
        if (safe.isEmpty()) {
            return 0;
        }
        return (int) Math.round(safe.stream().mapToInt(Integer::intValue).average().orElse(0.0));
    }

    /**
     * Drops nulls and levels outside 1 to 100.
     */
    private static List<Integer> sanitize(List<Integer> levels) {
        if (levels == null) {
            return List.of();
        }
        return levels.stream()
                .filter(value -> value != null && value >= 1 && value <= 100)
                .toList();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static final class ResolvedLevel {
        private final int index;
        private final double raw;
        private int level;

        private ResolvedLevel(int index, double raw, int level) {
            this.index = index;
            this.raw = raw;
            this.level = level;
        }

        /**
         * Positive when rounding left level below raw, so raising it shrinks the gap.
         */
        private double positiveError() {
            return raw - level;
        }

        private double negativeError() {
            return level - raw;
        }
    }
}
