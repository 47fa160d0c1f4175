/*
 * Gives each ServerPlayer a CobblebikeOwnership record. The record is saved and loaded with the
 * player's extra data, carried over by restoreFrom, and ticked at the end of every player tick.
 * The player's bikes are recalled on death and disconnect with false, and on every teleport entry
 * point, dimension change and dismount with true. Around stopRiding, a flag is set while leaving a
 * bike whose mounted phone the player can use, so the dismountTo reached during that call does not
 * recall.
 */
package net.pelrevel.cobblenpc.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Set;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.bike.CobblebikeOwnership;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class CobblebikeOwnershipMixin implements CobblebikeOwnership.Holder {
    /**
     * Built with the player and never replaced, so cobblebikeOwnership() never returns null and
     * restoreFrom copies into it instead of swapping it.
     */
    @Unique
    private final CobblebikeOwnership cobblebike$ownership = new CobblebikeOwnership();
    // Set while stopRiding leaves a bike whose mounted phone the player can use; the dismount
    // that follows then skips the recall.
    @Unique
    private boolean cobblebike$leavingPhoneDock;

    @Override
    public CobblebikeOwnership cobblebikeOwnership() {
        return cobblebike$ownership;
    }

    @Inject(method = "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"))
    private void cobblebike$save(CompoundTag root, CallbackInfo ci) {
        // Runs at the tail, after vanilla has written its data, so the RootVehicle entry it may
        // have added can be removed here.
        ServerPlayer player = cobblebike$player();
        if (player.getVehicle() instanceof CobblebikeEntity bike && bike.isWorldBike()) {
            // A world bike is not written as the player's root vehicle.
            root.remove("RootVehicle");
        }
        // Ownership is written for every player, whether or not they are riding.
        cobblebike$ownership.write(player, root);
    }

    @Inject(method = "readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"))
    private void cobblebike$load(CompoundTag root, CallbackInfo ci) {
        cobblebike$ownership.read(cobblebike$player(), root);
    }

    /**
     * The copy from the previous player object happens whatever keepEverything is.
     */
    @Inject(method = "restoreFrom(Lnet/minecraft/server/level/ServerPlayer;Z)V", at = @At("TAIL"))
    private void cobblebike$copy(ServerPlayer previous, boolean keepEverything, CallbackInfo ci) {
        cobblebike$ownership.transferFrom(CobblebikeOwnership.of(previous));
    }

    /**
     * At the head, the recall happens before the vanilla death handling runs.
     */
    @Inject(method = "die", at = @At("HEAD"))
    private void cobblebike$onDeath(DamageSource damage, CallbackInfo ci) {
        CobblebikeOwnership.recallAll(cobblebike$player(), false);
    }

    /**
     * Also at the head, so the recall happens while the player is still connected.
     */
    @Inject(method = "disconnect", at = @At("HEAD"))
    private void cobblebike$onDisconnect(CallbackInfo ci) {
        CobblebikeOwnership.recallAll(cobblebike$player(), false);
    }

    /**
     * Each teleport overload below recalls with true, at its head, before the player moves.
     */
    @Inject(
            method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z",
            at = @At("HEAD")
    )
    private void cobblebike$onCommandTeleport(
            ServerLevel world,
            double x,
            double y,
            double z,
            Set<RelativeMovement> flags,
            float yaw,
            float pitch,
            CallbackInfoReturnable<Boolean> cir
    ) {
        CobblebikeOwnership.recallAll(cobblebike$player(), true);
    }

    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V", at = @At("HEAD"))
    private void cobblebike$onWorldTeleport(
            ServerLevel world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            CallbackInfo ci
    ) {
        CobblebikeOwnership.recallAll(cobblebike$player(), true);
    }

    /**
     * A dimension change recalls the same way as a teleport.
     */
    @Inject(
            method = "changeDimension(Lnet/minecraft/world/level/portal/DimensionTransition;)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD")
    )
    private void cobblebike$onTransition(
            DimensionTransition target,
            CallbackInfoReturnable<Entity> cir
    ) {
        CobblebikeOwnership.recallAll(cobblebike$player(), true);
    }

    /**
     * Wraps the whole stopRiding call so the flag is visible to every method reached inside it.
     */
    @WrapMethod(method = "stopRiding")
    private void cobblebike$stopRiding(Operation<Void> original) {
        ServerPlayer player = cobblebike$player();
        // Mark the phone-dock case for the duration of the call, restoring the previous flag after.
        boolean previous = cobblebike$leavingPhoneDock;
        // Or-ing with the previous value keeps the flag set for a nested stopRiding.
        // canUseMountedPhone is checked while the player is still on the bike, before the original
        // call dismounts them.
        cobblebike$leavingPhoneDock = previous
                || player.getVehicle() instanceof CobblebikeEntity bike && bike.canUseMountedPhone(player);
        try {
            original.call();
        } finally {
            // Restored in finally, so an exception inside stopRiding cannot leave the flag set for
            // later dismounts.
            cobblebike$leavingPhoneDock = previous;
        }
    }

    @Inject(method = "dismountTo(DDD)V", at = @At("HEAD"))
    private void cobblebike$onDismountPosition(
            double x,
            double y,
            double z,
            CallbackInfo ci
    ) {
        // A dismountTo reached outside such a stopRiding call recalls as usual.
        if (!cobblebike$leavingPhoneDock) CobblebikeOwnership.recallAll(cobblebike$player(), true);
    }

    @Inject(method = "teleportTo(DDD)V", at = @At("HEAD"))
    private void cobblebike$onRequestedTeleport(
            double x,
            double y,
            double z,
            CallbackInfo ci
    ) {
        CobblebikeOwnership.recallAll(cobblebike$player(), true);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cobblebike$returnKits(CallbackInfo ci) {
        // Runs after the vanilla player tick, every tick.
        cobblebike$ownership.tick(cobblebike$player());
    }

    @Unique
    private ServerPlayer cobblebike$player() {
        // This object is the ServerPlayer the mixin is merged into, so the cast cannot fail.
        return (ServerPlayer) (Object) this;
    }
}
