// Stand-in for Minecraft's ScoreHolder: anything with a scoreboard name.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();
}
