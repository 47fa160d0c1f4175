/*
 * Draws the local player's own arm holding an item, but only in first-person hand views and only
 * when the player is visible and drawn by a PlayerRenderer. The arm model is posed so its palm
 * sits under the item.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;

final class PhoneHandRenderer {
    static void render(LivingEntity entity, ItemDisplayContext mode, PoseStack matrices, MultiBufferSource buffers, int light) {
        // Third-person and other display contexts draw nothing here.
        if (mode != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND && mode != ItemDisplayContext.FIRST_PERSON_LEFT_HAND) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (entity != minecraft.player || !(entity instanceof AbstractClientPlayer player) || player.isInvisible()) return;
        if (!(minecraft.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) return;
        boolean left = mode == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        float sign = left ? -1F : 1F;
        // The palm offset depends on the slim or wide arm model and mirrors for the left hand.
        float palmX = (left ? 1 : -1) * (slim ? 5.5F : 6F) / 16F;
        float palmY = (slim ? 12.5F : 12F) / 16F;
        matrices.pushPose();
        // The offset, the 14 degree yaw and the -90 degree pitch mirror with sign, so both hands
        // match.
        matrices.translate(sign * 2.75 / 16.0, -0.2575, 0.4625);
        matrices.mulPose(Axis.YP.rotationDegrees(sign * 14F));
        matrices.mulPose(Axis.XP.rotationDegrees(-90F));
        matrices.scale(2.0833335F, 2.0833335F, 2.0833335F);
        // This moves the scaled arm so its palm point lands on the origin.
        matrices.translate(-palmX, -palmY, 0F);
        if (left) renderer.renderLeftHand(matrices, buffers, light, player);
        else renderer.renderRightHand(matrices, buffers, light, player);
        matrices.popPose();
    }

    private PhoneHandRenderer() {}
}
