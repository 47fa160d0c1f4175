/*
 * Rewrites humanoid model part rotations just before the model is drawn to a buffer. When
 * BattleActorPoseContext supplies an actor with a body pose, all six limbs get that pose's
 * absolute rotation; otherwise, during a Nurse Joy treatment render, only the arms are blended
 * toward the treatment pose by the render state's blend weight. In both cases the outer skin
 * layers are then copied from their base parts so they move with them.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.client.BattleActorPoseContext;
import net.pelrevel.cobblenpc.client.NurseJoyTreatmentAnimationClient;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyMotion;
import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies presentation body poses and Nurse Joy's treatment arm motion to humanoid
 * models right before they are rendered.
 */
@Mixin(AgeableListModel.class)
public abstract class BipedPresentationPoseMixin {
	@Inject(method = "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
			at = @At("HEAD"))
	private void cobbleNpc$applyPresentationPose(PoseStack matrices, VertexConsumer vertices, int light, int overlay,
	                                             int color, CallbackInfo ci) {
		// Other AgeableListModel subclasses have no named head, body and limbs, so they are left
		// untouched.
		if (!((Object) this instanceof HumanoidModel<?> biped)) {
			return;
		}
		// A presentation pose takes precedence; Nurse Joy's treatment motion is then not applied.
		BattlePresentationData.Actor actor = BattleActorPoseContext.current();
		if (actor != null && actor.supportsBodyPose()) {
			BattlePresentationData.BodyPose pose = actor.pose();
			apply(biped.head, pose.head());
			apply(biped.body, pose.body());
			apply(biped.leftArm, pose.leftArm());
			apply(biped.rightArm, pose.rightArm());
			apply(biped.leftLeg, pose.leftLeg());
			apply(biped.rightLeg, pose.rightLeg());
			copyOuterLayers(biped);
			return;
		}
		NurseJoyTreatmentAnimationClient.RenderState medical = NurseJoyTreatmentAnimationClient.current();
		if (medical == null) {
			return;
		}
		// The treatment pose depends only on elapsed ticks and gives angles in degrees, which
		// blend converts to radians.
		NurseJoyMotion.ArmPose arms = NurseJoyMotion.treatmentArms(medical.elapsedTicks());
		blend(biped.leftArm, arms.leftPitch(), arms.leftYaw(), arms.leftRoll(), medical.blend());
		blend(biped.rightArm, arms.rightPitch(), arms.rightYaw(), arms.rightRoll(), medical.blend());
		copyOuterLayers(biped);
	}

	/**
	 * The hat follows the head on every humanoid; sleeves, pants and jacket exist only on
	 * PlayerModel, so they are copied only there. Without this the overlay layers would keep the
	 * pose they had before this hook changed the limbs.
	 */
	private void copyOuterLayers(HumanoidModel<?> biped) {
		biped.hat.copyFrom(biped.head);
		if ((Object) this instanceof PlayerModel<?> player) {
			player.leftSleeve.copyFrom(biped.leftArm);
			player.rightSleeve.copyFrom(biped.rightArm);
			player.leftPants.copyFrom(biped.leftLeg);
			player.rightPants.copyFrom(biped.rightLeg);
			player.jacket.copyFrom(biped.body);
		}
	}

	private static void blend(ModelPart part, float pitch, float yaw, float roll, float amount) {
		// Example: weight 0.5, current xRot 0 and pitch 90 degrees give xRot 0.785 radians,
		// halfway; clamping to 0..1 keeps the result between the current and target angle.
		float weight = Mth.clamp(amount, 0.0F, 1.0F);
		part.xRot = Mth.lerp(weight, part.xRot, radians(pitch));
		part.yRot = Mth.lerp(weight, part.yRot, radians(yaw));
		part.zRot = Mth.lerp(weight, part.zRot, radians(roll));
	}

	private static void apply(ModelPart part, BattlePresentationData.PartRotation rotation) {
		part.xRot = radians(rotation.pitch());
		part.yRot = radians(rotation.yaw());
		part.zRot = radians(rotation.roll());
	}

	private static float radians(float degrees) {
		return degrees * ((float) Math.PI / 180.0F);
	}
}
