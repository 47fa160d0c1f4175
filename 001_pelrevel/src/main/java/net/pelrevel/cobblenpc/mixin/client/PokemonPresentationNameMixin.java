/*
 * While BattleActorPoseContext reports that a Pokémon entity is being rendered, Cobblemon's
 * renderer is made to answer that its name should not be shown, which hides the nameplate. Other
 * entities get the renderer's normal answer.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.pelrevel.cobblenpc.client.BattleActorPoseContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PokemonRenderer.class)
public abstract class PokemonPresentationNameMixin {
  @Inject(method = "shouldShowName", at = @At("HEAD"), cancellable = true, remap = false)
  private void cobbleNpc$presentationName(PokemonEntity entity, CallbackInfoReturnable<Boolean> callback) {
    if (BattleActorPoseContext.isRendering(entity)) callback.setReturnValue(false);
  }
}
