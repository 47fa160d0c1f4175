/*
 * Reports each finished healing at a Cobblemon healing machine to TrainerRecoveryService, passing
 * the machine itself.
 */
package net.pelrevel.cobblenpc.mixin;

import com.cobblemon.mod.common.block.entity.HealingMachineBlockEntity;

import net.pelrevel.cobblenpc.TrainerRecoveryService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HealingMachineBlockEntity.class, remap = false)
public abstract class HealingCheckpointMixin {

    /**
     * The hook is shifted to just after the party store's heal() call inside completeHealing. So
     * the service is notified only once the party has already been healed.
     */
    @Inject(method = "completeHealing",
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/api/storage/party/PlayerPartyStore;heal()V", shift = At.Shift.AFTER))
    private void cobbleNpc$rememberHealingCheckpoint(CallbackInfo ci) {
        TrainerRecoveryService.healed((HealingMachineBlockEntity) (Object) this);
    }
}
