/*
 * Suppresses the first-person hands-and-items pass while the local player rides a Cobblebike; on
 * foot or on any other vehicle rendering runs unchanged.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class CobblebikeHandRenderMixin {
	@Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
	private void cobblebike$useWorldSpaceHands(
		float partial,
		PoseStack matrices,
		MultiBufferSource.BufferSource buffers,
		LocalPlayer player,
		int light,
		CallbackInfo callback
	) {
		if (player.getVehicle() instanceof CobblebikeEntity) {
			// Cancelling at the head skips the whole of renderHandsWithItems for this frame, so
			// neither hand nor any held item is drawn.
			callback.cancel();
		}
	}
}
