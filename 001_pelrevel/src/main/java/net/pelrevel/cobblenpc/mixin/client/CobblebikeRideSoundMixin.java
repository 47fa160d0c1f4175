/*
 * Keeps a looping ride sound going for a Cobblebike at the end of each client tick, while
 * CobblebikeRideSound.shouldPlay allows it. One sound instance is kept per bike and replaced only
 * when it has ended.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.client.bike.CobblebikeRideSound;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CobblebikeEntity.class, remap = false)
abstract class CobblebikeRideSoundMixin {
	@Unique
	private CobblebikeRideSound cobblebike$rideSound;

	@Inject(method = "tickClient", at = @At("TAIL"))
	private void cobblebike$playRideLoop(CallbackInfo callback) {
		CobblebikeEntity bike = (CobblebikeEntity) (Object) this;
		if (!CobblebikeRideSound.shouldPlay(bike)) return;
		SoundManager sounds = Minecraft.getInstance().getSoundManager();
		// A new sound starts when none exists or the last one stopped; every tenth tick the sound
		// manager is also asked whether it still plays it, so a dropped sound restarts within ten
		// ticks.
		if (cobblebike$rideSound == null || cobblebike$rideSound.isStopped() || (bike.tickCount % 10 == 0 && !sounds.isActive(cobblebike$rideSound))) {
			cobblebike$rideSound = new CobblebikeRideSound(bike);
			sounds.play(cobblebike$rideSound);
		}
	}
}
