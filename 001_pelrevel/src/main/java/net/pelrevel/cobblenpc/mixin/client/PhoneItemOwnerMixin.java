package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.client.PhoneItemRenderer;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks the holder, stack and display context around each entity item render. */
@Environment(EnvType.CLIENT)
@Mixin(class_918.class)
public abstract class PhoneItemOwnerMixin {
    /**
     * Opens a scope around method_23177 so PhoneItemRenderer knows which entity, stack and display
     * context the item render is for.
     */
    @Inject(method = "method_23177(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;Lnet/minecraft/class_1937;III)V",
            at = @At("HEAD"))
    private void phoneBegin(class_1309 entity, class_1799 stack, class_811 context, boolean leftHanded,
                            class_4587 matrices, class_4597 buffers, class_1937 world, int light,
                            int overlay, int seed, CallbackInfo ci) {
        PhoneItemRenderer.begin(entity, stack, context);
    }

    /**
     * RETURN fires at each return point, so the scope opened by begin is closed before the call
     * ends normally; begin and end must stay paired.
     */
    @Inject(method = "method_23177(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;Lnet/minecraft/class_1937;III)V",
            at = @At("RETURN"))
    private void phoneEnd(class_1309 entity, class_1799 stack, class_811 context, boolean leftHanded,
                          class_4587 matrices, class_4597 buffers, class_1937 world, int light,
                          int overlay, int seed, CallbackInfo ci) {
        PhoneItemRenderer.end();
    }
}
