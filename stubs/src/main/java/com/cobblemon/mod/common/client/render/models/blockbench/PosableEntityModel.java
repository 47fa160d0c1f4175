// Stand-in for Cobblemon's PosableEntityModel: an entity model that renders through a PosableModel.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

public class PosableEntityModel<T extends Entity> extends EntityModel<T> {
    private final RenderContext context = new RenderContext();
    private PosableModel posableModel;

    public RenderContext getContext() {
        return context;
    }

    public PosableModel getPosableModel() {
        return posableModel;
    }

    public void setPosableModel(PosableModel posableModel) {
        this.posableModel = posableModel;
    }

    public void setupEntityTypeContext(Entity entity) {
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
    }

    /**
     * This stub draws nothing, while Cobblemon's model renders the parts of its posable model.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            int color) {
    }
}
