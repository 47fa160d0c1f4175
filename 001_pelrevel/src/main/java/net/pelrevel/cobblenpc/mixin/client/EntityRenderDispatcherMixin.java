/*
 * Wraps the dispatcher's call into each entity renderer. Living, non-legacy NPC actors are skipped
 * when battle, scheduler or lifecycle state hides them, unless they are the current presentation
 * target; otherwise they render inside the actor render context and the Nurse Joy treatment scope,
 * first through CobbleNpcRenderer and else through the vanilla renderer. Any entity not skipped
 * then gets a trainer detection marker pass.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.pelrevel.cobblenpc.BattleSchedulerActorVisibility;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcLifecycle;
import net.pelrevel.cobblenpc.client.BattleActorPoseContext;
import net.pelrevel.cobblenpc.client.BattlePresentationActorModel;
import net.pelrevel.cobblenpc.client.CobbleNpcActorRenderContext;
import net.pelrevel.cobblenpc.client.CobbleNpcClient;
import net.pelrevel.cobblenpc.client.NurseJoyTreatmentAnimationClient;
import net.pelrevel.cobblenpc.client.TrainerDetectionMarkerRenderer;
import net.pelrevel.cobblenpc.client.render.CobbleNpcRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Renders CobbleNpc actors through the CobbleNpc renderer where possible, hides actors that
 * should not be visible, and falls back to the vanilla renderer otherwise.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {
	@WrapOperation(
		method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"
		)
	)
	private void cobbleNpc$renderActor(
		EntityRenderer renderer,
		Entity entity,
		float yaw,
		float delta,
		PoseStack matrices,
		MultiBufferSource buffers,
		int light,
		Operation<Void> original
	) {
		if (entity instanceof LivingEntity actor && (CobbleNpcActorData.isNpc(actor) && !CobbleNpcActorData.legacy(actor))) {
			// A presentation target must stay visible, so it bypasses all three hiding checks.
			boolean presentationTarget = BattleActorPoseContext.isRendering(actor);
			if (!presentationTarget
					&& (CobbleNpcClient.isBattleHidden(entity.getId())
					|| BattleSchedulerActorVisibility.hidden(actor)
					|| CobbleNpcLifecycle.hidden(actor))) return;
			// Both scopes are try-with-resources so the render context and treatment state close
			// even if rendering throws; ActorHeldItemMixin and BipedPresentationPoseMixin consult
			// them during this window.
			try (
					CobbleNpcActorRenderContext.Scope ignored = CobbleNpcActorRenderContext.activate(actor);
					NurseJoyTreatmentAnimationClient.Scope medical = NurseJoyTreatmentAnimationClient.activate(
							actor,
							delta
					)
			) {
				boolean battleModel = BattlePresentationActorModel.hasBbsVisual(actor);
				// The vanilla renderer runs when the actor has a BBS visual or when
				// CobbleNpcRenderer returns false; in the first case the custom renderer is never
				// tried because of short-circuiting.
				if (battleModel || !CobbleNpcRenderer.render(actor, yaw, delta, matrices, buffers, light)) {
					original.call(renderer, entity, yaw, delta, matrices, buffers, light);
				} else if (!presentationTarget && actor.isCustomNameVisible() && !actor.isInvisible()) {
					// The custom renderer draws no name tag, so the vanilla label is drawn here
					// outside of presentations.
					((EntityRendererAccessor) renderer).cobbleNpc$renderLabelIfPresent(
							entity,
							entity.getDisplayName(),
							matrices,
							buffers,
							light,
							delta
					);
				}
			}
		} else {
			original.call(renderer, entity, yaw, delta, matrices, buffers, light);
		}
		// Hidden actors returned earlier, so they get no detection marker either.
		TrainerDetectionMarkerRenderer.render(entity, matrices, buffers);
	}
}
