/*
 * Returns a rule to play only when the remaining count drops to a new in-range value whose rule
 * has not yet been returned.
 */
package net.pelrevel.cobblenpc;

public final class TrainerBattleSoundState {
    private int previous = -1;
    private int playedCounts;

    public TrainerBattleSoundConfig.Rule observe(TrainerBattleSoundConfig config, int remaining, boolean ended) {
        if (ended || remaining < 1 || remaining > TrainerBattleSoundConfig.MAX_RULES
                || remaining == previous) return null;
        // The first observation counts as entering, while a rise such as 2 then 3 only updates
        // previous.
        boolean entering = previous < 0 || remaining < previous;
        previous = remaining;
        if (!entering || (playedCounts & (1 << remaining)) != 0) return null;
        TrainerBattleSoundConfig.Rule rule = config.rule(remaining);
        if (rule == null || !rule.playable()) return null;
        playedCounts |= 1 << remaining;
        return rule;
    }
}
