// Stand-in for Cobblemon's Bone: a model part with named children that can transform and render.
package com.cobblemon.mod.common.client.render.models.blockbench.pose;

import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;

public interface Bone {
    Map<String, Bone> getChildren();

    /** Applies the part's own transform to the pose stack. */
    void transform(PoseStack poseStack);

    void render(RenderContext context, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            int color);
}
