/*
 * Overrides the hitbox of CustomNPCs entities and keeps it current. getDimensions returns
 * CobbleNpcHitbox's dimensions when it supplies any, and otherwise falls through to the NPC's own
 * sizing. Each tick first runs trainer detection. It then refreshes the hitbox only when the model
 * data's edit stamp has changed and the derived dimension key differs from the last one refreshed.
 */
package net.pelrevel.cobblenpc.mixin;

import net.pelrevel.cobblenpc.CobbleNpcHitbox;
import net.pelrevel.cobblenpc.CobbleTrainerDetection;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import noppes.npcs.entity.EntityCustomNpc;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityCustomNpc.class, remap = false)
public abstract class EntityHitboxMixin {

    @Unique
    private String cobbleNpc$lastHitboxKey = "";
    /**
     * Long.MIN_VALUE also stands for missing model data. While modelData stays null, the stamp
     * matches on every tick and the key is never built.
     */
    @Unique
    private long cobbleNpc$lastHitboxEdit = Long.MIN_VALUE;

    @Inject(method = "getDimensions(Lnet/minecraft/world/entity/Pose;)Lnet/minecraft/world/entity/EntityDimensions;", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void cobbleNpc$getDimensions(Pose pose,
                                         CallbackInfoReturnable<EntityDimensions> cir) {
        EntityCustomNpc self = (EntityCustomNpc) (Object) this;
        EntityDimensions dims = CobbleNpcHitbox.dimensionsFor(self, null);
        if (dims != null) cir.setReturnValue(dims);
    }

    @Inject(method = "tick()V", at = @At("HEAD"), remap = false)
    private void cobbleNpc$tick(CallbackInfo ci) {
        EntityCustomNpc self = (EntityCustomNpc) (Object) this;
        CobbleTrainerDetection.tick(self);

        long modelEdit = self.modelData == null ? Long.MIN_VALUE : self.modelData.lastEdited;
        // The cheap stamp comparison comes first, so the dimension key is rebuilt only after an
        // edit.
        if (modelEdit == cobbleNpc$lastHitboxEdit) return;

        cobbleNpc$lastHitboxEdit = modelEdit;
        String key = CobbleNpcHitbox.dimensionKey(self);
        // An edit that leaves the key unchanged still records the new stamp but triggers no
        // refresh.
        if (!key.equals(cobbleNpc$lastHitboxKey)) {
            cobbleNpc$lastHitboxKey = key;
            CobbleNpcHitbox.refresh(self);
        }
    }
}
