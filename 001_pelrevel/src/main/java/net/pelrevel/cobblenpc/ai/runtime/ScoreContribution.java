/*
 * Immutable score term whose constructor replaces null fields with defaults and copies debug data
 * into an unmodifiable map.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.Map;

/** One explainable term contributed to a candidate's score. */
public record ScoreContribution(String ruleId, double amount,
                                String reasonKey, Map<String, String> debugData) {
    public ScoreContribution {
        ruleId = ruleId == null ? "unknown" : ruleId;
        reasonKey = reasonKey == null ? "" : reasonKey;
        debugData = debugData == null ? Map.of() : Map.copyOf(debugData);
    }

    public static ScoreContribution of(String ruleId, double amount) {
        // Derives the reason key from the rule id, so "x" gives "battle_ai.x".
        return new ScoreContribution(ruleId, amount, "battle_ai." + ruleId, Map.of());
    }
}
