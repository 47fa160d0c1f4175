// Stand-in for Minecraft's ItemBlockRenderTypes: the render layer of a block state (solid unless set).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> TYPE_BY_BLOCK = new HashMap<>();

    private ItemBlockRenderTypes() {
    }

    public static RenderType getRenderLayer(net.minecraft.world.level.material.FluidState state) {
        return RenderType.translucent();
    }
}
