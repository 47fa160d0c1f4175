// Stand-in for Minecraft's Scoreboard: objectives and each holder's score.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Map<Objective, Integer>> scores = new HashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /**
     * Returns the existing objective for a taken name, where Minecraft's addObjective throws.
     */
    public Objective addObjective(String name) {
        return objectives.computeIfAbsent(name, Objective::new);
    }

    public void setScore(String holder, Objective objective, int value) {
        scores.computeIfAbsent(holder, ignored -> new HashMap<>()).put(objective, value);
    }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Integer value = scores.getOrDefault(holder.getScoreboardName(), Map.of()).get(objective);
        return value == null ? null : () -> value;
    }
}
