/*
 * After every GameRenderer.render call returns, hands control to
 * BattleSchedulerTransitionClient.renderFinalFrame, so whatever it draws lands on top of the
 * finished frame.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.client.BattleSchedulerTransitionClient;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class BattleTransitionFrameMixin {
	@Inject(method = "render", at = @At("RETURN"))
	private void drm$finalCurtain(
		CallbackInfo ci
	) {
		BattleSchedulerTransitionClient.renderFinalFrame();
	}
}
