// Stand-in for Minecraft's ReadOnlyScoreInfo: one score value.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
