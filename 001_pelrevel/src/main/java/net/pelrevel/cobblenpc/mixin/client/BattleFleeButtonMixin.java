package net.pelrevel.cobblenpc.mixin.client;

import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleGeneralActionSelection;

import kotlin.Unit;

import net.pelrevel.cobblenpc.client.BattleFleeClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts the battle menu's escape button click handlers and cancels them when
 * the escape is handled client-side.
 */
@Mixin(value = BattleGeneralActionSelection.class, remap = false)
public abstract class BattleFleeButtonMixin {

	/**
	 * Both escape handlers are matched by name and must return Unit. When BattleFleeClient.run()
	 * reports the escape as handled, the original click handler never runs.
	 */
	@Inject(
		method = {"lambda$2$1", "lambda$2$2"},
		at = @At("HEAD"),
		cancellable = true
	)
	private static void drm$escape(
		CallbackInfoReturnable<Unit> cir
	) {
		if (BattleFleeClient.run()) {
			cir.setReturnValue(Unit.INSTANCE);
		}
	}
}
