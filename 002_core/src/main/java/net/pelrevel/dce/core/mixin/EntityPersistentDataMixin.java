package net.pelrevel.dce.core.mixin;

import net.pelrevel.dce.core.DochiPersistentDataHolder;
import net.pelrevel.dce.core.LegacyDrmAccess;
import net.minecraft.class_1297;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
abstract class EntityPersistentDataMixin implements DochiPersistentDataHolder {
    @Unique
    private static final String dce$dataKey = "ForgeData";
    @Unique
    private static final String dce$legacyKey = "dochi_rpg_maker:persistent_data";
    @Unique
    private class_2487 dce$persistentData;

    @Override
    public class_2487 dce$getPersistentData() {
        // Created lazily, so callers never get null.
        if (dce$persistentData == null) dce$persistentData = new class_2487();
        return dce$persistentData;
    }

    @Inject(method = "method_5651", at = @At("HEAD"))
    private void dce$readData(class_2487 nbt, CallbackInfo ci) {
        // When LegacyDrmAccess owns the data, this field is neither loaded nor saved.
        if (LegacyDrmAccess.ownsPersistentData()) return;
        // The current key wins when both keys exist. Data read from the legacy key is written back
        // only under dce$dataKey.
        if (nbt.method_10573(dce$dataKey, 10)) {
            dce$persistentData = nbt.method_10562(dce$dataKey).method_10553();
        } else if (nbt.method_10573(dce$legacyKey, 10)) {
            dce$persistentData = nbt.method_10562(dce$legacyKey).method_10553();
        } else {
            // Reset so an entity without stored data drops any earlier compound and dce$writeData
            // skips it.
            dce$persistentData = null;
        }
    }

    @Inject(method = "method_5647", at = @At("RETURN"))
    private void dce$writeData(class_2487 nbt, CallbackInfoReturnable<class_2487> cir) {
        if (dce$persistentData != null && !LegacyDrmAccess.ownsPersistentData()) {
            cir.getReturnValue().method_10566(dce$dataKey, dce$persistentData.method_10553());
        }
    }
}
