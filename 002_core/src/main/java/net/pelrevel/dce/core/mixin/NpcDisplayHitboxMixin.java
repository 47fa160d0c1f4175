package net.pelrevel.dce.core.mixin;

import net.pelrevel.dce.core.hitbox.NpcDisplayHitbox;
import net.pelrevel.dce.core.hitbox.NpcDisplayHitboxSyncedData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Joins the display hitbox the NPC basic editor stores ({@link NpcDisplayHitbox}) to CustomNPCs'
 * NPC: the synced copy of its JSON lives in the NPC's synched entity data, the NPC's dimensions and
 * eye height follow the box, and the box is restored when the NPC is loaded. Extending the
 * target's superclass lets the overrides call super.
 */
@Mixin(value = EntityCustomNpc.class, remap = false)
public abstract class NpcDisplayHitboxMixin extends EntityNPCInterface implements NpcDisplayHitboxSyncedData {
    @Unique
    private static final EntityDataAccessor<String> dce$displayHitbox =
            SynchedEntityData.defineId(EntityCustomNpc.class, EntityDataSerializers.STRING);

    protected NpcDisplayHitboxMixin(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(dce$displayHitbox, "");
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // A client learns the box from the synced value, so it resizes its copy when that arrives.
        if (dce$displayHitbox.equals(accessor)) refreshDimensions();
    }

    @Override
    public String dochiRpgMaker$getDisplayHitboxJson() {
        return getEntityData().get(dce$displayHitbox);
    }

    @Override
    public void dochiRpgMaker$setDisplayHitboxJson(String json) {
        getEntityData().set(dce$displayHitbox, json == null ? "" : json);
    }

    /**
     * Width, height and eye height of the box; an NPC without a box keeps its own dimensions.
     * Entity dimensions have one horizontal size, so the footprint is the box's width square.
     */
    @Inject(method = "getDimensions(Lnet/minecraft/world/entity/Pose;)Lnet/minecraft/world/entity/EntityDimensions;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void dce$displayHitboxDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        AABB box = NpcDisplayHitbox.bounds(this);
        Float eyeHeight = NpcDisplayHitbox.eyeHeight(this);
        if (box == null || eyeHeight == null) return;
        cir.setReturnValue(EntityDimensions.fixed((float) box.getXsize(), (float) box.getYsize()).withEyeHeight(eyeHeight));
    }

    /** Persistent data is read before this, so the stored box is synced and applied on load. */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"), remap = false)
    private void dce$restoreDisplayHitbox(CompoundTag tag, CallbackInfo ci) {
        NpcDisplayHitbox.restoreFromPersistent(this);
    }
}
