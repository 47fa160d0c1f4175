/*
 * Filters events as SimpleObservable emits them: each subscriber's handle call is replaced by one
 * that first asks StaleMegaEvolutionGuard whether to drop the event.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.reactive.ObservableSubscription;
import com.cobblemon.mod.common.api.reactive.SimpleObservable;

import net.pelrevel.cobblenpc.StaleMegaEvolutionGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SimpleObservable.class, remap = false)
public abstract class StaleMegaEvolutionEventMixin {
    @Redirect(
        method = "emit([Ljava/lang/Object;)V",
        at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/api/reactive/ObservableSubscription;handle(Ljava/lang/Object;)V", remap = false)
    )
    private void cobbleNpc$skipStaleMegaEvolution(ObservableSubscription<Object> receiver, Object event) {
        // The guard is consulted once per subscriber call inside emit, and events it does not
        // suppress are handed on unchanged.
        if (!StaleMegaEvolutionGuard.shouldSuppress(event)) receiver.handle(event);
    }
}
