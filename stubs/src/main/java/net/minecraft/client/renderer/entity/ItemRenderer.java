// Stand-in for Minecraft's ItemRenderer: rendering item stacks does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /**
     * Ignores both flags and returns the plain buffer, unlike Minecraft, which combines it with a
     * glint buffer when withGlint is true.
     */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType renderType, boolean noEntity, boolean withGlint) {
        return buffers.getBuffer(renderType);
    }

    /** No baked models exist without the resource reload, so there is never a model. */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return null;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack poseStack,
            MultiBufferSource buffers, Level level, int seed) {
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffers, Level level, int packedLight, int packedOverlay, int seed) {
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, int packedOverlay, BakedModel model) {
    }
}
