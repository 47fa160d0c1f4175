/*
 * Adds Cobblebike state to every LivingEntity. A CobblebikeNpcState is created lazily through the
 * Holder interface, written and read with the entity's extra save data, ticked after each entity
 * tick, and told to drop its kit when the entity dies by being killed. The mixin also changes how
 * a non-player rider of a bike with an installer is saved, so that it persists as a root entity.
 */
package net.pelrevel.cobblenpc.mixin;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.bike.CobblebikeNpcState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class CobblebikeNpcStateMixin extends Entity implements CobblebikeNpcState.Holder {
    /**
     * Null until cobblebikeNpcState() or a load fills it; save, tick and death handling skip the
     * entity while it is null.
     */
    @Unique
    private CobblebikeNpcState cobblebike$npcState;

    /**
     * Present only because Entity has no no-argument constructor; the mixin merges into
     * LivingEntity and never builds instances of its own.
     */
    protected CobblebikeNpcStateMixin(EntityType<?> type, Level world) {
        super(type, world);
    }

    /**
     * Reads the vehicle on each call, so the result changes as soon as the entity mounts or leaves
     * a bike.
     */
    @Unique
    private boolean cobblebike$saveRiderIndependently() {
        // A non-player riding a bike with an installer is saved as its own root rather than
        // as part of the bike's passenger data.
        return getVehicle() instanceof CobblebikeEntity bike
                && bike.hasInstaller()
                && !((Object) this instanceof Player);
    }

    @Override
    public boolean shouldBeSaved() {
        // Such a rider stays savable unless its removal reason says otherwise.
        if (!cobblebike$saveRiderIndependently()) return super.shouldBeSaved();
        Entity.RemovalReason reason = getRemovalReason();
        // A null reason means the entity has not been removed.
        return reason == null || reason.shouldSave();
    }

    @Override
    public boolean save(CompoundTag tag) {
        // Going through saveAsPassenger rather than super.save writes the rider's data even while
        // it is still mounted.
        return cobblebike$saveRiderIndependently() ? saveAsPassenger(tag) : super.save(tag);
    }

    @Override
    public CobblebikeNpcState cobblebikeNpcState() {
        // Created on first request, so entities that never touch a bike carry no state and save
        // nothing extra.
        if (cobblebike$npcState == null) cobblebike$npcState = new CobblebikeNpcState();
        return cobblebike$npcState;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void cobblebike$save(CompoundTag tag, CallbackInfo ci) {
        // Runs after the vanilla extra data has been written into the same tag.
        if (cobblebike$npcState != null) cobblebike$npcState.save((LivingEntity) (Object) this, tag);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void cobblebike$load(CompoundTag tag, CallbackInfo ci) {
        // Always replace the state with what was read.
        cobblebike$npcState = CobblebikeNpcState.load((LivingEntity) (Object) this, tag);
    }

    @Inject(method = "tickDeath", at = @At("RETURN"))
    private void cobblebike$finalDeath(CallbackInfo ci) {
        LivingEntity actor = (LivingEntity) (Object) this;
        // This runs at the end of each tickDeath, so the removal-reason check restricts the drop
        // to a completed, killed removal.
        if (cobblebike$npcState != null && actor.getRemovalReason() == Entity.RemovalReason.KILLED) {
            // Only an actor removed as killed drops its kit; other removals keep it.
            cobblebike$npcState.dropOnPermanentDeath(actor);
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cobblebike$returnKit(CallbackInfo ci) {
        // Runs after the rest of LivingEntity.tick each tick, and only once state exists.
        if (cobblebike$npcState != null) cobblebike$npcState.tick((LivingEntity) (Object) this);
    }
}
