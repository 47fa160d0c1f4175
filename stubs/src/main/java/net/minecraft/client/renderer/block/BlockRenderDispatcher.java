// Stand-in for Minecraft's BlockRenderDispatcher: drawing block states does nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
    }

    public void renderLiquid(net.minecraft.core.BlockPos pos, net.minecraft.world.level.BlockAndTintGetter level,
            com.mojang.blaze3d.vertex.VertexConsumer consumer, BlockState blockState, net.minecraft.world.level.material.FluidState fluidState) {
    }
}
