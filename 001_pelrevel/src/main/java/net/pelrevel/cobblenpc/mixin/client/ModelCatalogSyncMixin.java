/*
 * After Cobblemon's varying model repository finishes reloading, queues the species catalog
 * invalidation onto the client's main thread through Minecraft.execute instead of running it on
 * the thread that called reload.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;

import net.pelrevel.cobblenpc.client.CobbleNpcClient;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Invalidates the cached species catalog on the client thread after Cobblemon reloads its models. */
@Mixin(value = VaryingModelRepository.class, remap = false)
public abstract class ModelCatalogSyncMixin {
	@Inject(method = "reload", at = @At("TAIL"), remap = false)
	private void cobbleNpc$refreshModelCatalog(CallbackInfo callback) {
		Minecraft client = Minecraft.getInstance();
		// If no client instance exists yet, nothing is queued and the catalog is left as it is.
		if (client != null) client.execute(CobbleNpcClient::invalidateSpeciesCatalog);
	}
}
