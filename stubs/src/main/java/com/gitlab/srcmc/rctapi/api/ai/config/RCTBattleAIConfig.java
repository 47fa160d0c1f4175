// Stand-in for RCT API's RCTBattleAIConfig: how far below the best-rated choice the AI may still pick.
package com.gitlab.srcmc.rctapi.api.ai.config;

public final class RCTBattleAIConfig {
    private final double maxSelectMargin;

    private RCTBattleAIConfig(double maxSelectMargin) {
        this.maxSelectMargin = maxSelectMargin;
    }

    public double getMaxSelectMargin() {
        return maxSelectMargin;
    }

    public static final class Builder {
        private double maxSelectMargin = 0.0;

        public Builder withMaxSelectMargin(double margin) {
            this.maxSelectMargin = margin;
            return this;
        }

        public RCTBattleAIConfig build() {
            return new RCTBattleAIConfig(maxSelectMargin);
        }
    }
}
