/*
 * Brackets each ItemRenderer.renderStatic call for a living entity with PhoneItemRenderer.begin
 * and end, so code running during that item draw can see which entity, stack and display context
 * it belongs to. begin runs at the method head with the same arguments the render received, and
 * end runs when the render returns, so the two calls pair up for every render that completes
 * normally.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.client.PhoneItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.client.renderer.entity.ItemRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks the holder, stack and display context around each entity item render. */
@Environment(EnvType.CLIENT)
@Mixin(ItemRenderer.class)
public abstract class PhoneItemOwnerMixin {
    /**
     * Opens a scope around renderStatic so PhoneItemRenderer knows which entity, stack and display
     * context the item render is for.
     */
    @Inject(method = "renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V",
            at = @At("HEAD"))
    private void phoneBegin(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHanded,
                            PoseStack matrices, MultiBufferSource buffers, Level world, int light,
                            int overlay, int seed, CallbackInfo ci) {
        // Only the entity, stack and context are passed on; the hand flag, pose stack, buffers,
        // level, light, overlay and seed must appear in the signature to match the target but are
        // not used here.
        PhoneItemRenderer.begin(entity, stack, context);
    }

    /**
     * A RETURN injection runs before each return of renderStatic but not when an exception leaves
     * the method, so in that case end is not called after its begin.
     */
    @Inject(method = "renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V",
            at = @At("RETURN"))
    private void phoneEnd(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHanded,
                          PoseStack matrices, MultiBufferSource buffers, Level world, int light,
                          int overlay, int seed, CallbackInfo ci) {
        // Because this runs after the item has been drawn, the scope opened in phoneBegin covers
        // the whole draw.
        PhoneItemRenderer.end();
    }
}
