/*
 * Lets custom Poké Ball identifiers borrow models from a base ball in Cobblemon's model
 * repository. Poser and layer lookups swap an identifier with no registered variation for its base
 * from CustomPokeBallItems.base, and texture lookups for identifiers that differ from their base
 * return the found texture passed through PokeBallStyleRenderer.styledTexture with that
 * identifier's style.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;

import net.pelrevel.cobblenpc.CustomPokeBallItems;
import net.pelrevel.cobblenpc.client.PokeBallStyleClient;
import net.pelrevel.cobblenpc.client.PokeBallStyleRenderer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VaryingModelRepository.class, remap = false)
public abstract class CustomPokeBallModelMixin {
	@ModifyVariable(
			method = {"getPoser", "getLayers"}, at = @At("HEAD"), argsOnly = true,
			ordinal = 0
	)
	private net.minecraft.resources.ResourceLocation dce$baseModel(net.minecraft.resources.ResourceLocation identifier) {
		// Identifiers with their own registered variation keep it; any other is mapped to its base
		// before the original lookup runs.
		return VaryingModelRepository.INSTANCE.getVariations().containsKey(identifier) ? identifier : CustomPokeBallItems.base(identifier);
	}

	@Inject(method = "getTexture", at = @At("HEAD"), cancellable = true)
	private void dce$texture(net.minecraft.resources.ResourceLocation identifier, PosableState state, CallbackInfoReturnable<net.minecraft.resources.ResourceLocation> cir) {
		ResourceLocation base = CustomPokeBallItems.base(identifier);
		// An identifier equal to its base is not a custom ball, so the normal texture lookup
		// proceeds.
		if (base.equals(identifier)) return;
		VaryingModelRepository repository = (VaryingModelRepository) (Object) this;
		// A custom variation without its own texture falls back to its base ball.
		ResourceLocation texture = repository.getVariations().containsKey(identifier) ? repository.getTextureNoSubstitute(identifier, state) : null;
		if (texture == null) texture = repository.getTexture(base, state);
		// The style is looked up by the custom identifier's full string, not by the base, so balls
		// sharing a base can still look different.
		cir.setReturnValue(PokeBallStyleRenderer.styledTexture(texture, PokeBallStyleClient.style(identifier.toString())));
	}
}
