package noppes.npcs.entity;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.pelrevel.dce.core.mixin.NpcDisplayHitboxMixin;
import noppes.npcs.entity.data.ModelData;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * CustomNPCs' NPC as the real host has it with core's {@link NpcDisplayHitboxMixin} applied: the mixin's members, and
 * its handlers called where the host weaves them in (the stand-in applies no mixins). It lives in CustomNPCs' package
 * because core recognises CustomNPCs entities by their package.
 */
public class DisplayHitboxNpc extends NpcDisplayHitboxMixin {
    /** EntityCustomNpc's own model data, which the NPC basic editor reaches by name. */
    public ModelData modelData = new ModelData();

    public DisplayHitboxNpc(Level level) {
        super(EntityCustomNpc.type(), level);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        CallbackInfoReturnable<EntityDimensions> cir = new CallbackInfoReturnable<>("getDimensions", true);
        handle("dce$displayHitboxDimensions", Pose.class, CallbackInfoReturnable.class, pose, cir);
        return cir.isCancelled() ? cir.getReturnValue() : super.getDimensions(pose);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        handle("dce$restoreDisplayHitbox", CompoundTag.class, CallbackInfo.class, tag, new CallbackInfo("readAdditionalSaveData", false));
    }

    private void handle(String name, Class<?> first, Class<?> callback, Object argument, Object info) {
        try {
            Method handler = NpcDisplayHitboxMixin.class.getDeclaredMethod(name, first, callback);
            handler.setAccessible(true);
            handler.invoke(this, argument, info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
