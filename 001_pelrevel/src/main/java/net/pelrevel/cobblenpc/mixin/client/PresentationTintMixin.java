package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.client.BattlePresentationTint;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class PresentationTintMixin {
    /**
     * Replaces the buffers argument at the head, so every draw in method_3954 goes through
     * whatever BattlePresentationTint.wrap returns.
     */
    @ModifyVariable(
            method = "method_3954(Lnet/minecraft/class_1297;DDDFFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"), argsOnly = true)
    private class_4597 cobbleNpc$presentationTint(class_4597 buffers) {
        return BattlePresentationTint.wrap(buffers);
    }
}
