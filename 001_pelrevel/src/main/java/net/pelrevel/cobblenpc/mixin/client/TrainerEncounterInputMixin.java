package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.client.CobbleNpcClient;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While encounter movement is locked, zeroes every value on input. This runs after
 * tick inside aiStep, because that call refills these fields each tick and would
 * overwrite zeros set any earlier.
 */
@Environment(EnvType.CLIENT)
@Mixin(LocalPlayer.class)
abstract class TrainerEncounterInputMixin {
    @Shadow
    public Input input;

    @Inject(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/Input;tick(ZF)V", shift = At.Shift.AFTER)
    )
    private void cobbleNpc$lockEncounterMovement(CallbackInfo ci) {
        if (!CobbleNpcClient.isEncounterMovementLocked()) {
            return;
        }
        input.forwardImpulse = 0.0f;
        input.leftImpulse = 0.0f;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }
}
