package net.pelrevel.cobblenpc.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class CobblebikePlayerRendererMixin {

    /**
     * ordinal 1 selects the second float argument, yaw. While the player rides a CobblebikeEntity
     * it becomes the bike's interpolated yaw, so the body lines up with the bike.
     */
    @ModifyVariable(method = "method_4212(Lnet/minecraft/class_742;Lnet/minecraft/class_4587;FFFF)V",
            at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private float cobblebike$alignBody(float bodyYaw, class_742 player, class_4587 matrices, float swing, float yaw,
            float tickDelta, float scale) {
        return player.method_5854() instanceof CobblebikeEntity bike ? bike.method_60951(tickDelta) : bodyYaw;
    }
}
