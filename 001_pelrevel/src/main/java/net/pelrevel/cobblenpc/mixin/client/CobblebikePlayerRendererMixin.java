/*
 * While a player rides a CobblebikeEntity, the player model's rotation setup uses the bike's
 * interpolated body rotation instead of its own, so the rider turns with the bike. For every other
 * player the value passes through unchanged.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(PlayerRenderer.class)
public abstract class CobblebikePlayerRendererMixin {

    /**
     * ordinal 1 with argsOnly picks the second float parameter of setupRotations. Replacing it at
     * HEAD means the whole method sees the new value.
     */
    @ModifyVariable(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
            at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private float cobblebike$alignBody(float bodyYaw, AbstractClientPlayer player, PoseStack matrices, float swing, float yaw,
            float tickDelta, float scale) {
        // tickDelta lets the bike blend rotation between ticks. A null vehicle fails instanceof,
        // so players on foot keep their original value.
        return player.getVehicle() instanceof CobblebikeEntity bike ? bike.getPreciseBodyRotation(tickDelta) : bodyYaw;
    }
}
