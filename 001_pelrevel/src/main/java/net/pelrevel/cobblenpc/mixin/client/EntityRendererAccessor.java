/*
 * Exposes EntityRenderer's protected shouldShowName and renderNameTag under prefixed names so code
 * outside the renderer can check and draw an entity's name tag; the dispatcher mixin calls the
 * label method for NPCs drawn by the custom renderer.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EntityRenderer.class)
public interface EntityRendererAccessor<T extends Entity> {
	@Invoker("shouldShowName")
	boolean cobbleNpc$hasLabel(T entity);

	@Invoker("renderNameTag")
	void cobbleNpc$renderLabelIfPresent(T entity, Component label, PoseStack matrices,
	                                    MultiBufferSource buffers, int light, float delta);
}
