/*
 * Replaces what a living entity reports as its main-hand and off-hand items, but only while
 * CobbleNpcActorRenderContext marks that entity as being rendered, so code outside rendering still
 * sees the real items. Each hook runs at the head of its getter and returns the override only when
 * it is non-empty; otherwise the vanilla getter runs unchanged.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.client.BattleActorPoseContext;
import net.pelrevel.cobblenpc.client.CobbleNpcActorRenderContext;
import net.pelrevel.cobblenpc.client.TrainerBallDisplayClient;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides the held items of an NPC actor only while that actor is being rendered.
 */
@Mixin(LivingEntity.class)
public abstract class ActorHeldItemMixin {
	@Inject(method = "getMainHandItem", at = @At("HEAD"), cancellable = true)
	private void cobbleNpc$mainHand(CallbackInfoReturnable<ItemStack> callback) {
		// The double cast through Object is needed because the mixin class is not a LivingEntity
		// at compile time, although at runtime this is the entity.
		LivingEntity entity = (LivingEntity) (Object) this;
		if (!CobbleNpcActorRenderContext.contains(entity)) return;
		ItemStack override = BattleActorPoseContext.mainHandOverride(entity);
		if (!override.isEmpty()) callback.setReturnValue(override);
	}

	@Inject(method = "getOffhandItem", at = @At("HEAD"), cancellable = true)
	private void cobbleNpc$offHand(CallbackInfoReturnable<ItemStack> callback) {
		LivingEntity entity = (LivingEntity) (Object) this;
		if (!CobbleNpcActorRenderContext.contains(entity)) return;
		ItemStack shield = TrainerBallDisplayClient.offHandOverride(entity);
		if (!shield.isEmpty()) callback.setReturnValue(shield);
	}
}
