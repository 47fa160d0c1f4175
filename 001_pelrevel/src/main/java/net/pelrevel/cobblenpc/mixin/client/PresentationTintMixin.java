/*
 * Routes each EntityRenderDispatcher.render call through the MultiBufferSource returned by
 * BattlePresentationTint.wrap, by replacing the buffers argument before the method body runs.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.client.BattlePresentationTint;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(EntityRenderDispatcher.class)
public abstract class PresentationTintMixin {
    /**
     * Replaces the buffers argument at the head, so every draw in render goes through
     * whatever BattlePresentationTint.wrap returns.
     */
    @ModifyVariable(
            method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), argsOnly = true)
    private MultiBufferSource cobbleNpc$presentationTint(MultiBufferSource buffers) {
        // With argsOnly, only this parameter is replaced; the entity, position, rotation, pose
        // stack and light reach render unchanged.
        return BattlePresentationTint.wrap(buffers);
    }
}
