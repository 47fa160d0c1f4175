/*
 * Before the client starts using an item, asks MountedPhoneClient.useDock whether the mounted
 * phone dock took the action; a true result cancels vanilla item use for that click, false leaves
 * it untouched.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.client.MountedPhoneClient;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels the item use when the mounted phone dock handles it. */
@Mixin(Minecraft.class)
public abstract class MountedPhoneUseMixin {
	@Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
	private void cobblebike$usePhoneDock(CallbackInfo callback) {
		if (MountedPhoneClient.useDock((Minecraft) (Object) this)) callback.cancel();
	}
}
