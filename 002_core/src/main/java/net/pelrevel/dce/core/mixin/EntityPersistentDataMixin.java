/*
 * Gives every entity a persistent CompoundTag that lasts across save and load. The tag is created
 * only when first requested, read from the entity NBT at the start of load, and written into the
 * tag that saveWithoutId returns. When LegacyDrmAccess.ownsPersistentData() is true, both the read
 * and the write are skipped.
 */
package net.pelrevel.dce.core.mixin;

import net.pelrevel.dce.core.DochiPersistentDataHolder;
import net.pelrevel.dce.core.LegacyDrmAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class EntityPersistentDataMixin implements DochiPersistentDataHolder {
    @Unique
    private static final String dce$dataKey = "ForgeData";
    @Unique
    private static final String dce$legacyKey = "dochi_rpg_maker:persistent_data";
    @Unique
    private CompoundTag dce$persistentData;

    @Override
    public CompoundTag dce$getPersistentData() {
        if (dce$persistentData == null) dce$persistentData = new CompoundTag();
        return dce$persistentData;
    }

    @Inject(method = "load", at = @At("HEAD"))
    private void dce$readData(CompoundTag nbt, CallbackInfo ci) {
        if (LegacyDrmAccess.ownsPersistentData()) return;
        // Tag type 10 is the NBT compound. "ForgeData" takes priority, and the legacy key is only
        // read, so data loaded from it is saved back under "ForgeData".
        if (nbt.contains(dce$dataKey, 10)) {
            dce$persistentData = nbt.getCompound(dce$dataKey).copy();
        } else if (nbt.contains(dce$legacyKey, 10)) {
            dce$persistentData = nbt.getCompound(dce$legacyKey).copy();
        } else {
            // Resetting to null stops data from an earlier load from lingering on, and the getter
            // creates a fresh empty tag when one is asked for.
            dce$persistentData = null;
        }
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void dce$writeData(CompoundTag nbt, CallbackInfoReturnable<CompoundTag> cir) {
        // Nothing is written until the tag exists, and a copy is stored so that later edits do not
        // change the saved NBT.
        if (dce$persistentData != null && !LegacyDrmAccess.ownsPersistentData()) {
            cir.getReturnValue().put(dce$dataKey, dce$persistentData.copy());
        }
    }
}
