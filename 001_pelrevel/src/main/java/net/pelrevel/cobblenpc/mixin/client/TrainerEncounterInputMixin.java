package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.client.CobbleNpcClient;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While encounter movement is locked, zeroes every value on field_3913. This runs after
 * method_3129 inside method_6007, because that call refills these fields each tick and would
 * overwrite zeros set any earlier.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
abstract class TrainerEncounterInputMixin {
    @Shadow
    public class_744 field_3913;

    @Inject(
            method = "method_6007",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_744;method_3129(ZF)V", shift = At.Shift.AFTER)
    )
    private void cobbleNpc$lockEncounterMovement(CallbackInfo ci) {
        if (!CobbleNpcClient.isEncounterMovementLocked()) {
            return;
        }
        field_3913.field_3905 = 0.0f;
        field_3913.field_3907 = 0.0f;
        field_3913.field_3910 = false;
        field_3913.field_3909 = false;
        field_3913.field_3908 = false;
        field_3913.field_3906 = false;
        field_3913.field_3904 = false;
        field_3913.field_3903 = false;
    }
}
