/*
 * Poses player models as bike riders and undoes that pose on the next animation pass. At the end
 * of setupAnim, a player riding a Cobblebike has the model posed by CobblebikeRiderPose.apply,
 * which returns a restore action stored on the model; at the start of the next setupAnim that
 * action runs once and is cleared, so the rider pose does not carry over to the next player the
 * same model instance animates.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.client.bike.CobblebikeRiderPose;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class CobblebikePlayerModelMixin {
	@Unique
	private Runnable cobblebike$restore;

	@Inject(
		method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
		at = @At("HEAD")
	)
	private void cobblebike$restorePose(LivingEntity entity, float walkAnimationPos, float walkAnimationSpeed, float ageInTicks, float headYaw, float headPitch, CallbackInfo callback) {
		// Null means the last pass posed no rider, so there is nothing to undo.
		if (cobblebike$restore == null) return;
		cobblebike$restore.run();
		cobblebike$restore = null;
	}

	@Inject(
		method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
		at = @At("TAIL")
	)
	private void cobblebike$poseRider(
		LivingEntity entity,
		float walkAnimationPos,
		float walkAnimationSpeed,
		float ageInTicks,
		float headYaw,
		float headPitch,
		CallbackInfo callback
	) {
		if (entity instanceof AbstractClientPlayer player && player.getVehicle() instanceof CobblebikeEntity bike) {
			boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
			cobblebike$restore = CobblebikeRiderPose.apply(
					(PlayerModel<AbstractClientPlayer>) (PlayerModel<?>) (Object) this,
					player,
					bike,
					slim,
					Mth.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F)
			);
		}
	}
}
