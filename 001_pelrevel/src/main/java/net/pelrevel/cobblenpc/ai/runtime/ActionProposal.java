/*
 * Holds one candidate battle action, its Showdown response and how it was scored, cleaning its
 * inputs when it is built.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.battles.ShowdownActionResponse;

import java.util.List;

public record ActionProposal(
    String actionId,
    String actionType,
    ShowdownActionResponse response,
    double utility,
    double confidence,
    boolean mandatory,
    List<ScoreContribution> contributions
) {
  public ActionProposal {
    actionId = actionId == null ? "unknown" : actionId;
    actionType = actionType == null ? "unknown" : actionType;
    // NaN or infinite utility becomes -Double.MAX_VALUE, so it ranks below any finite score.
    utility = Double.isFinite(utility) ? utility : -Double.MAX_VALUE;
    // Confidence is clamped to [0, 1], so 1.7 becomes 1.0 and NaN becomes 0.0.
    confidence = Double.isFinite(confidence) ? Math.max(0.0, Math.min(1.0, confidence)) : 0.0;
    contributions = contributions == null ? List.of() : List.copyOf(contributions);
  }
}
