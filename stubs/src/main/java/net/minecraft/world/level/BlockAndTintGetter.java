// Stand-in for Minecraft's BlockAndTintGetter: blocks plus the light they are drawn with.
package net.minecraft.world.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    LevelLightEngine getLightEngine();
}
