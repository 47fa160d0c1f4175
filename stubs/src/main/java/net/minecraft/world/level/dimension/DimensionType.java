// Stand-in for Minecraft's DimensionType: a dimension's sky light and fixed time of day.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, -64, 384);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, true, 0, 256);
    public static final DimensionType END = new DimensionType(OptionalLong.of(6000L), false, false, 0, 256);
}
