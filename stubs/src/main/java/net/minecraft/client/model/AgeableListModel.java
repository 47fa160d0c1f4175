// Stand-in for Minecraft's AgeableListModel: a model drawn as head parts then body parts.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    protected AgeableListModel() {
    }

    protected abstract Iterable<ModelPart> headParts();

    protected abstract Iterable<ModelPart> bodyParts();

    /**
     * Unlike Minecraft, no baby scaling happens here; both part lists always draw full size.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : headParts()) {
            part.render(poseStack, buffer, packedLight, packedOverlay, color);
        }
        for (ModelPart part : bodyParts()) {
            part.render(poseStack, buffer, packedLight, packedOverlay, color);
        }
    }
}
