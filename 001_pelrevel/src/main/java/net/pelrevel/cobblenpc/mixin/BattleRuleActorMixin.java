/*
 * Hooks two points in BattleActor. Just before setActionResponses asks the battle to dispatch
 * input, it handles a trainer forfeit. After forceChoose finishes, it records the forced response
 * for item-rule counting.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;

import java.util.List;

import net.pelrevel.cobblenpc.BattleFleeRuntime;
import net.pelrevel.cobblenpc.BattleRuleRuntime;
import net.pelrevel.cobblenpc.CobbleNpcBattleStarter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BattleActor.class, remap = false)
public abstract class BattleRuleActorMixin {
    @Inject(
            method = "setActionResponses",
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/api/battles/model/PokemonBattle;checkForInputDispatch()V"),
            cancellable = true
    )
    private void drm$trainerForfeit(List<? extends ShowdownActionResponse> responses, CallbackInfo ci) {
        // A handled forfeit cancels the rest of setActionResponses, including the dispatch call,
        // and skips recordTrainerForfeit below.
        if (BattleFleeRuntime.forfeit((BattleActor) (Object) this)) {
            ci.cancel();
            return;
        }
        CobbleNpcBattleStarter.recordTrainerForfeit((BattleActor) (Object) this);
    }

    @Inject(method = "forceChoose", at = @At("RETURN"))
    private void drm$count(ShowdownActionResponse response, CallbackInfo ci) {
        // Forced choices go to BattleRuleRuntime.recordItem as well, after the original
        // forceChoose body has run.
        BattleRuleRuntime.recordItem((BattleActor) (Object) this, response);
    }
}
