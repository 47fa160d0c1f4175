// Stand-in for CustomNPCs' RenderCustomNpc: the NPC renderer, a living entity renderer around a humanoid model; resolves the skin texture.
package noppes.npcs.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import noppes.npcs.entity.EntityCustomNpc;

public class RenderCustomNpc<T extends EntityCustomNpc> extends LivingEntityRenderer<T, HumanoidModel<T>> {
    public RenderCustomNpc(EntityRendererProvider.Context context, HumanoidModel<T> model) {
        super(context, model, 0.5F);
    }

    @Override
    public void render(T npc, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int light) {
        super.render(npc, yaw, partialTicks, poseStack, buffers, light);
    }

    /** The configured skin texture, remembered on the NPC; the default skin when none parses. */
    @Override
    public ResourceLocation getTextureLocation(T npc) {
        if (npc.textureLocation == null) {
            ResourceLocation configured = ResourceLocation.tryParse(npc.display.getSkinTexture());
            npc.textureLocation = configured != null && !npc.display.getSkinTexture().isBlank()
                    ? configured : DefaultPlayerSkin.getDefaultTexture();
        }
        return npc.textureLocation;
    }
}
