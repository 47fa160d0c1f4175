/*
 * Runs a rideable bike entity in three modes chosen by synced data: a player-owned bike tied to an
 * online owner's ownership record, a world bike whose shared access mode comes from an installer
 * block, and an NPC bike driven by a CobblebikeNpcRide. Each server tick first checks that the
 * deployment is still valid and advances the phone-dock motion. It then turns rider or NPC input
 * into speed and steering through CobblebikeDrive, moves the bike, and scales speed by how far the
 * bike really got. The client only interpolates position and derives wheel, crank, steering and
 * phone-lid animation from synced fields. Interaction, damage and passenger checks all apply the
 * same owner or world-access rules.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcEditorVisibility;
import net.pelrevel.cobblenpc.mixin.CobblebikeJumpInputAccessor;
import net.pelrevel.cobblenpc.phone.PhoneItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class CobblebikeEntity extends Entity {
    /**
     * STYLE stores the style ordinal, which style() maps back through fromOrdinal; saves use the
     * style id string instead.
     */
    private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.defineId(CobblebikeEntity.class,
            EntityDataSerializers.INT);
    /**
     * STEERING holds the server's steering value from CobblebikeDrive; clients smooth it into the
     * steering field for rendering.
     */
    private static final EntityDataAccessor<Float> STEERING = SynchedEntityData.defineId(CobblebikeEntity.class,
            EntityDataSerializers.FLOAT);
    /**
     * PEDALING is true only while the drive reports pedaling and the bike moves at 0.01 blocks per
     * tick or more; on the client it gates crank rotation.
     */
    private static final EntityDataAccessor<Boolean> PEDALING = SynchedEntityData.defineId(CobblebikeEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * NPC_BIKE marks a temporary bike that finishNpcTrip ejects and discards when its trip ends.
     */
    private static final EntityDataAccessor<Boolean> NPC_BIKE = SynchedEntityData.defineId(CobblebikeEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * WORLD_ACCESS holds either OWNED (-1) for a player bike or a CobblebikeWorldAccess ordinal.
     * It starts at CLOSED, so a new bike counts as a world bike until setOwner runs.
     */
    private static final EntityDataAccessor<Integer> WORLD_ACCESS = SynchedEntityData.defineId(CobblebikeEntity.class,
            EntityDataSerializers.INT);
    /**
     * MOUNTED_PHONE mirrors the phone held in the owner's ownership record; hasValidDeployment
     * refreshes it on every server tick.
     */
    private static final EntityDataAccessor<ItemStack> MOUNTED_PHONE = SynchedEntityData.defineId(CobblebikeEntity.class,
            EntityDataSerializers.ITEM_STACK);
    /**
     * PHONE_DOCK_MOTION packs the start tick plus one into the upper bits and the motion into the
     * low two bits: 0 none, 1 mounting from the main hand, 2 mounting from the off hand, 3 taking
     * the phone out.
     */
    private static final EntityDataAccessor<Long> PHONE_DOCK_MOTION = SynchedEntityData.defineId(CobblebikeEntity.class,
            EntityDataSerializers.LONG);
    /**
     * PHONE_LID is the requested lid state; clients animate phoneLid toward it.
     */
    private static final EntityDataAccessor<Boolean> PHONE_LID = SynchedEntityData.defineId(CobblebikeEntity.class,
            EntityDataSerializers.BOOLEAN);
    /** World-access code marking a player-owned bike. */
    private static final int OWNED = -1;

    /**
     * UUID of the owning player, null for world and NPC bikes; when present in a save it forces
     * OWNED access on load.
     */
    private @Nullable UUID owner;
    /**
     * Position of the installer block this bike belongs to. While it is set, the bike is kept out
     * of passenger saves and must pass the installer checks in hasValidDeployment.
     */
    private @Nullable BlockPos installerAnchor;
    private @Nullable CobblebikeInstallation installerSetup;
    /**
     * Set on load when a world bike was saved with an NPC rider; the next server tick ejects
     * passengers and clears it.
     */
    private boolean recoverWorldPassenger;
    private @Nullable CobblebikeNpcRide npcRide;
    /**
     * Signed forward speed in blocks per tick on the server, carried between ticks and reduced by
     * how much of each move the bike actually completed.
     */
    private float speed;
    /**
     * Refreshed every server tick from the active tuning and returned by maxUpStep.
     */
    private float stepHeight = CobblebikeSettings.DEFAULT_DRIVE.stepHeight();
    /**
     * Last tick's jump key state, so a hop starts only when the key is first pressed and holding
     * it does not repeat the hop.
     */
    private boolean jumpWasHeld;
    /**
     * Set after a hop on a bike-type style, so the landing plays at full volume whatever the fall
     * speed.
     */
    private boolean hopLandingPending;
    /**
     * This flag and brakingForSound detect edges, so the start and brake sounds play once per
     * event rather than every tick.
     */
    private boolean rollingForSound;
    private boolean brakingForSound;
    /**
     * Smoothed forward distance per tick, computed on the client from interpolated movement;
     * stoppedForPhone uses it there because speed only changes on the server.
     */
    private float clientRideSpeed;
    private final CobblebikePartyEffects partyEffects = new CobblebikePartyEffects();
    /**
     * Remaining client ticks of interpolation toward the target position and yaw stored by lerpTo.
     */
    private int interpolationSteps;
    private double targetX;
    private double targetY;
    private double targetZ;
    private float targetYaw;
    /**
     * For each old/current pair, every client tick copies the current value into old, so renderers
     * can blend the two with the partial tick.
     */
    private float oldSteering;
    private float steering;
    private float oldWheelAngle;
    private float wheelAngle;
    private float oldCrankAngle;
    private float crankAngle;

    /**
     * Hotbar slot selected when a take-out started, or -1; the phone is handed over only if that
     * slot is still selected.
     */
    private int takePhoneSlot = -1;
    private float oldPhoneLid;
    /**
     * Client lid opening, from 0 (closed) to 1 (open).
     */
    private float phoneLid;

    public CobblebikeEntity(EntityType<? extends CobblebikeEntity> type, Level level) {
        super(type, level);
        // Keeps blocks from being placed into the space the bike occupies.
        this.blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        // The defaults describe a closed world bike with no phone; setOwner, prepareNpcRide or an
        // installer setup replace them.
        data.define(STYLE, CobblebikeStyle.NORMAL.ordinal());
        data.define(STEERING, 0f);
        data.define(PEDALING, false);
        data.define(NPC_BIKE, false);
        data.define(WORLD_ACCESS, CobblebikeWorldAccess.CLOSED.ordinal());
        data.define(MOUNTED_PHONE, ItemStack.EMPTY);
        data.define(PHONE_DOCK_MOTION, 0L);
        data.define(PHONE_LID, false);
    }

    public CobblebikeStyle style() {
        return CobblebikeStyle.fromOrdinal(this.entityData.get(STYLE));
    }

    void setStyle(CobblebikeStyle style) {
        this.entityData.set(STYLE, style.ordinal());
    }

    public boolean isNpcBike() {
        return this.entityData.get(NPC_BIKE);
    }

    /** World bikes use a shared access mode instead of player ownership. */
    public boolean isWorldBike() {
        // An NPC bike is never a world bike, even though WORLD_ACCESS still holds an access code
        // for it.
        return !this.isNpcBike() && this.entityData.get(WORLD_ACCESS) != OWNED;
    }

    public CobblebikeWorldAccess worldAccess() {
        return CobblebikeWorldAccess.byCode(this.entityData.get(WORLD_ACCESS));
    }

    boolean setWorldAccess(CobblebikeWorldAccess access) {
        // Owned and NPC bikes return false unchanged, so applyInstallerSetup cannot give them a
        // world access mode.
        if (!this.isWorldBike()) {
            return false;
        }
        this.entityData.set(WORLD_ACCESS, access.ordinal());
        return true;
    }

    void prepareNpcRide(CobblebikeNpcRide ride, boolean temporary) {
        this.npcRide = ride;
        // The temporary flag decides what finishNpcTrip does at the end of the trip: discard the
        // bike (true), or keep it and reset its motion (false).
        this.entityData.set(NPC_BIKE, temporary);
    }

    @Nullable CobblebikeNpcRide npcRide() {
        return this.npcRide;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only removals that destroy the entity hand the bike back to the owner's record, and only
        // if the owner is online; every removal closes any NPC ride.
        if (reason.shouldDestroy() && this.owner != null && this.level() instanceof ServerLevel level) {
            var online = level.getServer().getPlayerList().getPlayer(this.owner);
            if (online != null) {
                CobblebikeOwnership.of(online).returnDeployment(this);
            }
        }
        this.endNpcRide();
        super.remove(reason);
    }

    void endNpcRide() {
        if (this.npcRide == null) {
            return;
        }
        var ride = this.npcRide;
        // The field is cleared before close, so any call back into endNpcRide during close returns
        // at once.
        this.npcRide = null;
        ride.close();
    }

    @Override
    public boolean shouldBeSaved() {
        // Owned and NPC bikes use the default rule. A world bike is saved only while it rides
        // nothing, and only if it is not removed or was removed for a reason that still saves.
        if (!this.isWorldBike()) {
            return super.shouldBeSaved();
        }
        var removalReason = this.getRemovalReason();
        return !this.isPassenger()
                && (removalReason == null || removalReason.shouldSave());
    }

    @Override
    public boolean saveAsPassenger(CompoundTag tag) {
        // A bike with an installer anchor is never written by this path, whatever its other state.
        return this.installerAnchor == null && super.saveAsPassenger(tag);
    }

    @Nullable BlockPos installerAnchor() {
        return this.installerAnchor;
    }

    public boolean hasInstaller() {
        return this.installerAnchor != null;
    }

    @Nullable CobblebikeInstallation installerSetup() {
        return this.installerSetup;
    }

    void rememberInstallerSetup(CobblebikeInstallation setup) {
        this.installerSetup = setup;
    }

    /** Binds a world bike to its installer and applies the installer's setup. */
    void bindInstaller(BlockPos pos, CobblebikeInstallation setup) {
        this.installerAnchor = pos;
        this.applyInstallerSetup(setup);
    }

    void applyInstallerSetup(CobblebikeInstallation setup) {
        this.rememberInstallerSetup(setup);
        this.setStyle(setup.style());
        this.setWorldAccess(setup.access());
        // Yaw comes from the setup's direction; the access mode is applied only if this is still a
        // world bike.
        this.setYRot(CobblebikeDirection.toYaw(setup.direction()));
    }

    void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        // Any call, even with null, switches access to OWNED, so the bike stops being a world
        // bike.
        this.entityData.set(WORLD_ACCESS, OWNED);
    }

    boolean isOwnedBy(Player player) {
        return this.owner != null && this.owner.equals(player.getUUID());
    }

    public ItemStack mountedPhone() {
        return this.entityData.get(MOUNTED_PHONE);
    }

    public int phoneDockMotion() {
        // Only the motion code in the low two bits is returned; the start tick is ignored.
        return (int) (this.entityData.get(PHONE_DOCK_MOTION) & 3L);
    }

    public void setMountedPhoneLid(ServerPlayer player, boolean open) {
        // Lid requests are ignored while a dock motion runs.
        if (this.phoneDockMotion() == 0 && this.canUseMountedPhone(player)) {
            this.entityData.set(PHONE_LID, open);
        }
    }

    public float phoneLidProgress(float partialTick) {
        return Mth.lerp(partialTick, this.oldPhoneLid, this.phoneLid);
    }

    public float phoneDockTicks(float partialTick) {
        long stamp = this.entityData.get(PHONE_DOCK_MOTION);
        if (stamp == 0L) {
            return 0f;
        }
        // Decoding example: a motion started at game time 1000 is stored as (1001 << 2) | motion.
        // Shifting back gives 1001 and subtracting one gives 1000, so at game time 1013 the result
        // is 13 plus the partial tick. The max keeps the result from going negative if the clock
        // reads earlier than the start.
        long start = (stamp >>> 2) - 1L;
        return Math.max(0L, this.level().getGameTime() - start) + partialTick;
    }

    private void startPhoneDockMotion(int motion) {
        // Each start writes a new tick, so the synced value changes even when the same motion
        // repeats.
        long start = this.level().getGameTime() + 1L;
        this.entityData.set(PHONE_DOCK_MOTION, start << 2 | motion);
    }

    void syncMountedPhone(ItemStack stack) {
        // The stack is copied only when its contents differ, so the per-tick call from
        // hasValidDeployment does not rewrite the synced stack every tick.
        if (!ItemStack.matches(this.mountedPhone(), stack)) {
            this.entityData.set(MOUNTED_PHONE, stack.copy());
        }
    }

    public boolean canUseMountedPhone(ServerPlayer player) {
        return player.isAlive()
                && player.getVehicle() == this
                && this.getFirstPassenger() == player
                && this.isOwnedBy(player)
                && !this.isRemoved()
                && !this.mountedPhone().isEmpty();
    }

    public void mountPhone(ServerPlayer player, InteractionHand hand) {
        if (this.phoneDockMotion() != 0) {
            return;
        }
        // Only the owner, seated as first passenger, may dock a phone.
        if (player.getVehicle() != this || this.getFirstPassenger() != player || !this.isOwnedBy(player)) {
            player.displayClientMessage(
                    Component.translatable("phone.cobble_npc.mount.owned_only"),
                    true
            );
            return;
        }
        if (!this.stoppedForPhone()) {
            player.displayClientMessage(
                    Component.translatable("phone.cobble_npc.mount.stop_first"),
                    true
            );
            return;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (!PhoneItems.isPhone(stack)) {
            return;
        }
        // The ownership record decides whether the dock accepts the phone. On success the held
        // stack is written back to the hand and the inventory is marked changed.
        if (!CobblebikeOwnership.of(player).mountPhone(this, stack)) {
            player.displayClientMessage(
                    Component.translatable("phone.cobble_npc.mount.occupied"),
                    true
            );
            return;
        }
        player.setItemInHand(hand, stack);
        player.getInventory().setChanged();
        this.entityData.set(PHONE_LID, false);
        // Motion code 1 or 2 records which hand the phone came from.
        this.startPhoneDockMotion(hand == InteractionHand.MAIN_HAND ? 1 : 2);
        player.displayClientMessage(
                Component.translatable("phone.cobble_npc.mount.ready",
                        Component.keybind("key.cobble_npc.mounted_camera")),
                true
        );
    }

    public void takeMountedPhone(ServerPlayer player) {
        // Taking the phone out needs an empty main hand, because that is where the phone is placed
        // when the motion completes.
        if (this.phoneDockMotion() != 0 || !this.canUseMountedPhone(player) || !this.stoppedForPhone()
                || !player.getMainHandItem().isEmpty()) {
            return;
        }
        this.takePhoneSlot = player.getInventory().selected;
        this.startPhoneDockMotion(3);
    }

    private void tickPhoneDockMotion() {
        // The lid closes whenever the first passenger is not a server player allowed to use the
        // phone.
        if (this.entityData.get(PHONE_LID)
                && (!(this.getFirstPassenger() instanceof ServerPlayer player)
                || !this.canUseMountedPhone(player))) {
            this.entityData.set(PHONE_LID, false);
        }

        int motion = this.phoneDockMotion();
        if (motion == 0) {
            return;
        }
        // For a take-out, if any condition fails (rider gone, bike moving, slot changed, hand
        // filled), the code falls through and ends the motion without handing the phone over.
        if (motion == 3) {
            if (this.getFirstPassenger() instanceof ServerPlayer player
                    && this.canUseMountedPhone(player)
                    && this.stoppedForPhone()
                    && this.takePhoneSlot == player.getInventory().selected
                    && player.getMainHandItem().isEmpty()) {
                // Hand the phone over only once the take-out motion has run for 20 ticks.
                if (this.phoneDockTicks(0) < 20f) {
                    return;
                }
                ItemStack phone = CobblebikeOwnership.of(player).removeMountedPhone(this);
                if (!phone.isEmpty()) {
                    player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, phone);
                    player.getInventory().setChanged();
                }
            }
        } else if (this.getFirstPassenger() instanceof ServerPlayer && this.phoneDockTicks(0) < 13f) {
            // Mount motions last 13 ticks while a server player rides; without one they end
            // immediately.
            return;
        }
        // Reached when a motion has completed or been abandoned.
        this.takePhoneSlot = -1;
        this.entityData.set(PHONE_DOCK_MOTION, 0L);
    }

    public boolean stoppedForPhone() {
        // The threshold is 0.015 blocks per tick.
        return this.onGround()
                && (this.level().isClientSide() ? this.clientRideSpeed : Math.abs(this.speed)) <= 0.015f;
    }

    boolean hasValidDeployment(ServerLevel level) {
        // An installer-bound bike needs a remembered setup. An unloaded anchor chunk counts as
        // valid; otherwise the block there must be an installer with a setup.
        // readAdditionalSaveData clears installerSetup, so a loaded anchored bike fails this check
        // on its first server tick unless a setup has been remembered since.
        if (this.installerAnchor != null) {
            return this.installerSetup != null && (!level.hasChunkAt(this.installerAnchor)
                    || level.getBlockEntity(this.installerAnchor) instanceof CobblebikeInstallerData installer
                    && installer.setup() != null);
        }
        // A bike with neither an anchor nor an owner, such as an NPC bike, is always valid.
        if (this.owner == null) {
            return true;
        }
        var player = level.getServer().getPlayerList().getPlayer(this.owner);
        // An owned bike is invalid while its owner is offline, so tick discards it.
        if (player == null) {
            return false;
        }
        var ownership = CobblebikeOwnership.of(player);
        if (!ownership.ownsDeployment(this)) {
            return false;
        }
        this.syncMountedPhone(ownership.mountedPhone(this));
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.installerAnchor = tag.contains("InstallerAnchor", Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong("InstallerAnchor")) : null;
        this.installerSetup = null;
        this.setStyle(CobblebikeStyle.fromId(tag.getString("Style")));
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.entityData.set(NPC_BIKE, tag.getBoolean("NpcTripBike"));
        // An owner in the tag forces OWNED. Otherwise the stored code is resolved through byCode,
        // and a missing key reads as 0.
        this.entityData.set(WORLD_ACCESS, this.owner != null
                ? OWNED : CobblebikeWorldAccess.byCode(tag.getInt("WorldAccess")).ordinal());
        // Remembers that an NPC rider was on the world bike when it was saved.
        this.recoverWorldPassenger = this.isWorldBike() && tag.getBoolean("WorldNpcRider");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.installerAnchor != null) {
            tag.putLong("InstallerAnchor", this.installerAnchor.asLong());
        }
        tag.putString("Style", this.style().id);
        if (this.owner != null) {
            tag.putUUID("Owner", this.owner);
        }
        // The flag is written only when true; a missing key reads back as false.
        if (this.isNpcBike()) {
            tag.putBoolean("NpcTripBike", true);
        }
        if (this.isWorldBike()) {
            tag.putInt("WorldAccess", this.worldAccess().ordinal());
            // Record a mounted NPC rider so it can be handled after loading.
            if (this.recoverWorldPassenger
                    || this.npcRide != null && this.npcRide.driver.getVehicle() == this) {
                tag.putBoolean("WorldNpcRider", true);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The client only animates; all movement and rule checks run on the server.
        if (this.level().isClientSide()) {
            this.tickClient();
            return;
        }
        // Invalid deployments are discarded before anything else runs.
        if (this.level() instanceof ServerLevel level && !this.hasValidDeployment(level)) {
            this.discard();
            return;
        }
        this.tickPhoneDockMotion();
        if (this.recoverWorldPassenger) {
            this.recoverWorldPassenger = false;
            // Drop any rider restored together with the saved bike.
            this.ejectPassengers();
        }
        // The trip ends when an NPC bike has lost its ride, or when a ride exists and the bike is
        // under water or refresh reports the ride cannot continue.
        if (this.isNpcBike() && this.npcRide == null
                || this.npcRide != null && (this.isUnderWater() || !this.npcRide.refresh())) {
            this.finishNpcTrip();
            return;
        }
        // Player riders lose the seat as soon as world access closes or they no longer own the
        // bike.
        if (this.getFirstPassenger() instanceof ServerPlayer player
                && (this.isWorldBike() ? !this.worldAccess().allowsPlayers() : !this.isOwnedBy(player))) {
            this.ejectPassengers();
        }

        LivingEntity driver = this.getFirstPassenger() instanceof Player player && player.isAlive() ? player : null;
        // A mounted NPC ride replaces the player as the source of input.
        if (this.npcRide != null && this.npcRide.mounted()) {
            driver = this.npcRide.driver;
        }
        // Being under water ejects everyone and leaves the bike undriven for the rest of this
        // tick.
        if (driver != null && this.isUnderWater()) {
            this.ejectPassengers();
            driver = null;
        }
        // Only a server player gets party effects and jump input.
        ServerPlayer rider = driver instanceof ServerPlayer serverRider ? serverRider : null;
        CobblebikeSettings.Preset preset = CobblebikeSettingsRepository.current().preset(this.style());
        CobblebikePartyEffects.Frame effects = CobblebikePartyEffects.evaluate(preset, rider);
        var tuning = effects.active().drive();
        // Without a driver the base step height applies; a driven bike uses a value the tuning
        // derives from the current speed.
        this.stepHeight = driver == null ? tuning.stepHeight() : tuning.stepHeightAt(this.speed);
        // zza and xxa are the driver's forward and strafe inputs.
        float forward = driver == null ? 0 : driver.zza;
        float sideways = driver == null ? 0 : driver.xxa;
        if (this.npcRide != null && this.npcRide.mounted()) {
            var input = this.npcRide.input(this.speed, tuning);
            // A finished route stops only once the bike is on the ground. Parking mounted closes
            // the ride and zeroes motion but leaves the driver seated; every other ending goes
            // through finishNpcTrip.
            if (input.finished() && this.onGround()) {
                if (this.npcRide.parksMounted()) {
                    this.endNpcRide();
                    this.speed = 0;
                    this.rollingForSound = false;
                    this.brakingForSound = false;
                    this.entityData.set(PEDALING, false);
                } else {
                    this.finishNpcTrip();
                }
                return;
            }
            forward = input.pedal();
            sideways = input.turn();
        }

        boolean grounded = this.onGround();
        float motionBefore = Math.abs(this.speed);
        // The wheelbase is passed in blocks: axle positions are in sixteenths of a block, so axles
        // 16 units apart give 1.0.
        var drive = CobblebikeDrive.step(
                this.speed,
                this.entityData.get(STEERING),
                forward,
                sideways,
                driver != null,
                grounded,
                (this.style().axleZ - this.style().rearAxleZ()) * 0.0625f,
                tuning
        );
        this.entityData.set(STEERING, drive.steering());
        double gravity = this.isNoGravity() ? 0d : 0.08d;
        // A grounded bike pushes down by one tick of gravity to keep ground contact. An airborne
        // bike adds gravity to last tick's vertical motion, capped at 1.8 blocks per tick
        // downward; for example, 0.3 down becomes 0.38 down.
        double verticalSpeed = grounded ? -gravity : Math.max(this.getDeltaMovement().y - gravity, -1.8d);
        boolean jumpHeld = rider != null
                && ((CobblebikeJumpInputAccessor) rider).cobblebike$isJumpHeld();
        boolean hopping = jumpHeld && !this.jumpWasHeld && grounded
                && gravity > 0d && tuning.hopHeight() > 0f;
        if (hopping) {
            verticalSpeed = CobblebikeDrive.hopVelocity(tuning.hopHeight());
        }
        this.jumpWasHeld = jumpHeld;
        // Movement uses half of this tick's yaw change, a heading midway between the old and new
        // yaw.
        double yaw = Math.toRadians(this.getYRot() + drive.yawChange() * 0.5d);
        double before = this.getX();
        double beforeY = this.getY();
        double beforeZ = this.getZ();
        // By Minecraft's yaw convention, at yaw 0 this moves along +Z and at yaw 90 along -X.
        Vec3 movement = new Vec3(
                -Math.sin(yaw) * drive.speed(),
                verticalSpeed,
                Math.cos(yaw) * drive.speed()
        );
        this.setDeltaMovement(movement);
        this.moveWithRider(driver, movement);
        // travelled is the fraction of the intended horizontal travel actually achieved. Scaling
        // speed by it drains speed against walls, and the yaw change below is scaled the same way,
        // so a blocked bike turns only as far as it moved.
        float travelled = CobblebikeDrive.travelFraction(
                drive.speed(),
                yaw,
                this.getX() - before,
                this.getZ() - beforeZ
        );
        this.speed = drive.speed() * travelled;
        // A hop counts as a jump for sound only if the bike actually rose.
        this.playMovementSounds(driver != null, grounded, hopping && this.getY() > beforeY, verticalSpeed,
                drive.braking(), motionBefore);
        partyEffects.afterMove(effects, rider, Math.abs(this.speed) >= 0.01f);
        if (drive.yawChange() != 0 && travelled > 0) {
            this.setYRot(Mth.wrapDegrees(this.getYRot() + drive.yawChange() * travelled));
        }
        this.entityData.set(PEDALING, drive.pedaling() && Math.abs(this.speed) >= 0.01f);
        // Horizontal motion is rebuilt every tick from speed, so only vertical speed is kept, and
        // only while airborne without a vertical collision; the next tick reads it back as the
        // fall speed.
        this.setDeltaMovement(0d, this.onGround() || this.verticalCollision ? 0d : verticalSpeed, 0d);
    }

    private void playMovementSounds(boolean driven, boolean wasGrounded, boolean jumped, double verticalSpeed,
            boolean braking, float motionBefore) {
        // Without a driver all sound state resets, so no pending landing or brake sound carries
        // over.
        if (!driven) {
            this.hopLandingPending = false;
            this.rollingForSound = false;
            this.brakingForSound = false;
            return;
        }
        if (jumped) {
            // Only bikes force a landing sound after a hop.
            this.hopLandingPending = this.style().type() == CobblebikeStyle.Type.BIKE;
            this.playBikeSound(CobblebikeSounds.JUMP, 0.9f);
        }
        if (!wasGrounded && this.onGround()) {
            // Landing example: falling at 0.3 per tick gives volume 0.6, while 0.1 gives 0.2,
            // which is raised to the 0.35 floor. Falls no faster than one gravity step of 0.08
            // stay silent unless a hop is pending.
            if (this.hopLandingPending || verticalSpeed < -0.08d) {
                float landingVolume = this.hopLandingPending
                        ? 1f : (float) Math.clamp(-verticalSpeed * 2d, 0.35d, 1.0d);
                this.playBikeSound(CobblebikeSounds.land(this.style()), landingVolume);
            }
            this.hopLandingPending = false;
        }
        if (wasGrounded && this.onGround()) {
            float motion = Math.abs(this.speed);
            // Rolling starts at 0.012 but resets only below 0.004, so speed wobbling between the
            // two does not replay the start sound.
            if (!this.rollingForSound && motion >= 0.012f && !braking) {
                this.playBikeSound(CobblebikeSounds.start(this.style()), 0.75f);
                this.rollingForSound = true;
            } else if (motion < 0.004f) {
                this.rollingForSound = false;
            }
        }
        // The brake sound plays only when braking begins, and only if speed was 0.1 or more before
        // this tick's drive step.
        if (braking && !this.brakingForSound && motionBefore >= 0.1f) {
            this.playBikeSound(CobblebikeSounds.brake(this.style()), 0.8f);
        }
        this.brakingForSound = braking;
    }

    private void playBikeSound(SoundEvent sound, float volume) {
        if (!this.isSilent()) {
            // With a null player the sound goes to every nearby listener, the rider included.
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(), Holder.direct(sound),
                    SoundSource.NEUTRAL, volume, 1f);
        }
    }

    private void finishNpcTrip() {
        // A temporary bike is ejected and removed. A kept bike dismounts its NPC driver, closes
        // the ride and resets motion and sound state.
        if (this.isNpcBike()) {
            this.ejectPassengers();
            this.discard();
            return;
        }
        if (this.npcRide != null && this.npcRide.driver.getVehicle() == this) {
            this.npcRide.driver.stopRiding();
        }
        this.endNpcRide();
        this.speed = 0;
        this.rollingForSound = false;
        this.brakingForSound = false;
        this.entityData.set(PEDALING, false);
    }

    private void moveWithRider(@Nullable LivingEntity rider, Vec3 movement) {
        var box = this.getBoundingBox();
        // steppingY is the top of the rider's head: the bike's y, plus the seat's feet offset for
        // the rider's scale, plus the rider's height.
        double steppingY = rider == null ? box.maxY
                : this.getY() + this.style().riderFeetY(rider.getScale()) + rider.getBbHeight();
        // A plain move is used when the rider fits inside the bike's box, or when there is no
        // horizontal motion and the bike is not rising.
        if (steppingY <= box.maxY || movement.x == 0d && movement.z == 0d && movement.y <= 0d) {
            this.move(MoverType.SELF, movement);
            return;
        }

        // Move with a box tall enough to cover the rider, then restore the bike's own box.
        double beforeX = this.getX();
        // The start position is used to shift the saved box by the actual displacement, and the
        // finally block restores the box even if move throws.
        double beforeY = this.getY();
        double beforeZ = this.getZ();
        this.setBoundingBox(box.setMaxY(steppingY));
        try {
            this.move(MoverType.SELF, movement);
        } finally {
            this.setBoundingBox(box.move(this.getX() - beforeX, this.getY() - beforeY, this.getZ() - beforeZ));
        }
    }

    private void tickClient() {
        this.oldPhoneLid = this.phoneLid;
        // The lid is frozen during a take-out. At a step of 1/7 it takes 7 ticks to open fully,
        // and it closes while no phone is mounted.
        if (this.phoneDockMotion() != 3) {
            float lidStep = 1f / 7f;
            this.phoneLid = Math.clamp(this.phoneLid
                    + (this.entityData.get(PHONE_LID) && !this.mountedPhone().isEmpty() ? lidStep : -lidStep),
                    0f, 1f);
        }
        double previousX = this.getX();
        double previousZ = this.getZ();
        float previousYaw = this.getYRot();
        if (this.interpolationSteps > 0) {
            // Each call moves 1/steps of the remaining way toward the target, so the last step
            // lands exactly on it.
            this.lerpPositionAndRotationStep(this.interpolationSteps--, this.targetX,
                    this.targetY, this.targetZ, this.targetYaw, 0d);
        }
        this.oldSteering = this.steering;
        // Steering closes 65% of the gap each tick; for example, 0 toward a synced 1.0 gives 0.65,
        // then 0.8775.
        this.steering += (this.entityData.get(STEERING) - this.steering) * 0.65f;
        double approximateYaw = Math.toRadians(previousYaw + Mth.wrapDegrees(this.getYRot() - previousYaw) * 0.5d);
        // forward is this tick's displacement projected onto the heading. At yaw 0 it equals the Z
        // change, and it is negative when rolling backward.
        double forward = -(this.getX() - previousX) * Math.sin(approximateYaw)
                + (this.getZ() - previousZ) * Math.cos(approximateYaw);
        // Bikes keep their ride speed while airborne; other types only while on the ground.
        boolean driven = this.isVehicle() && (this.onGround()
                || this.style().type() == CobblebikeStyle.Type.BIKE);
        // clientRideSpeed moves halfway toward the new distance each tick.
        this.clientRideSpeed = driven ? Mth.lerp(0.5f, this.clientRideSpeed, (float) Math.abs(forward)) : 0f;
        this.oldWheelAngle = this.wheelAngle;
        this.oldCrankAngle = this.crankAngle;
        // Ignore jumps of a block or more, such as teleports, so the wheels and cranks don't spin.
        if (Math.abs(forward) < 1d) {
            // Wheel rotation is distance divided by radius, in radians, with wheelRadius in
            // sixteenths of a block. For example, radius 8 (0.5 block) and forward 0.25 give 0.5
            // rad, about 28.6 degrees.
            this.wheelAngle = Mth.wrapDegrees(this.wheelAngle + (float) Math.toDegrees(
                    forward / (this.style().wheelRadius * 0.0625f)));
            if (this.entityData.get(PEDALING)) {
                // Cranks turn 90 degrees per block travelled while pedaling.
                this.crankAngle = Mth.wrapDegrees(this.crankAngle + (float) (forward * 90d));
            }
        }
    }

    public float clientRideSpeed() {
        return this.clientRideSpeed;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // Updates with no steps or more than 8 blocks away (64 squared) snap through the default
        // handling and cancel any running interpolation; the rest are stepped in tickClient.
        if (steps <= 0 || this.distanceToSqr(x, y, z) > 64d) {
            super.lerpTo(x, y, z, yaw, pitch, steps);
            this.interpolationSteps = 0;
            return;
        }
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.targetYaw = yaw;
        this.interpolationSteps = steps;
    }

    public float steering(float partialTick) {
        return Mth.lerp(partialTick, this.oldSteering, this.steering);
    }

    public float wheelAngle(float partialTick) {
        // rotLerp takes the short way across the wrap between -180 and 180 degrees.
        return Mth.rotLerp(partialTick, this.oldWheelAngle, this.wheelAngle);
    }

    public float crankAngle(float partialTick) {
        return Mth.rotLerp(partialTick, this.oldCrankAngle, this.crankAngle);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // The bike takes at most one passenger, and none while under water.
        if (this.isVehicle() || this.isUnderWater()) {
            return false;
        }
        // An active NPC ride reserves the seat for its own driver.
        if (this.npcRide != null) {
            return this.npcRide.driver == passenger;
        }
        if (this.isNpcBike()) {
            return false;
        }
        // Otherwise only players may mount, subject to world access or ownership.
        return passenger instanceof Player player
                && (this.isWorldBike() ? this.worldAccess().allowsPlayers() : this.isOwnedBy(player));
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        // Only living riders are placed: players on any bike, other entities only on NPC or world
        // bikes.
        if (!(passenger instanceof LivingEntity rider)
                || !(rider instanceof Player || this.isNpcBike() || this.isWorldBike())) {
            return;
        }
        // The seat offset is in sixteenths of a block and is rotated by the bike's yaw.
        Vec3 riderOffset = new Vec3(0, this.style().riderFeetY(rider.getScale()), this.style().seatZ() * 0.0625f)
                .yRot(-this.getYRot() * Mth.DEG_TO_RAD);
        moveFunction.accept(rider, this.getX() + riderOffset.x, this.getY() + riderOffset.y, this.getZ() + riderOffset.z);
        // On the server, non-player riders are turned to face the bike's heading.
        if (!(rider instanceof Player) && !this.level().isClientSide()) {
            rider.setYRot(this.getYRot());
            rider.setYBodyRot(this.getYRot());
            rider.setYHeadRot(this.getYRot());
        }
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Try both sides of the bike, one and then two blocks out.
        for (int side : new int[] {1, -1, 2, -2}) {
            Vec3 sideways = new Vec3(side, 0, 0).yRot(-this.getYRot() * Mth.DEG_TO_RAD);
            BlockPos test = BlockPos.containing(this.position().add(sideways));
            // Same level first, then one block up, then one block down.
            for (int elevation : new int[] {0, 1, -1}) {
                Vec3 location = DismountHelper.findSafeDismountLocation(
                        passenger.getType(), this.level(), test.above(elevation), true);
                if (location != null) {
                    return location;
                }
            }
        }
        // Used only when none of the 12 candidate spots is a safe place to stand.
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The editor tool takes precedence on world bikes: the server opens the installer screen,
        // and both sides report success.
        if (this.isWorldBike() && CobbleNpcEditorVisibility.isEditorTool(player.getItemInHand(hand))) {
            if (player instanceof ServerPlayer serverPlayer) {
                CobblebikeInstallerNetworking.open(serverPlayer, this);
            }
            return InteractionResult.SUCCESS;
        }
        // Interaction is ignored while an NPC controls the bike, someone rides it, or it is under
        // water.
        if (this.isNpcBike() || this.npcRide != null || this.isVehicle() || this.isUnderWater()) {
            return InteractionResult.PASS;
        }
        // The client answers success without checking; the server decides what actually happens.
        if (this.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        if (this.isWorldBike()) {
            if (!this.worldAccess().allowsPlayers()) {
                player.displayClientMessage(Component.translatable("message.cobble_npc.cobblebike.world.closed"), true);
                return InteractionResult.FAIL;
            }
            // Sneaking on a world bike passes instead of mounting.
            return !serverPlayer.isShiftKeyDown() && serverPlayer.startRiding(this)
                    ? InteractionResult.CONSUME
                    : InteractionResult.PASS;
        }
        if (!this.isOwnedBy(serverPlayer)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.cobblebike.other_owner"), true);
            return InteractionResult.FAIL;
        }
        // A sneaking owner with an empty hand takes off a mounted phone; otherwise the bike is
        // recalled.
        if (serverPlayer.isShiftKeyDown()) {
            var ownership = CobblebikeOwnership.of(serverPlayer);
            if (serverPlayer.getItemInHand(hand).isEmpty() && !this.mountedPhone().isEmpty()) {
                ownership.unmountPhone(this, serverPlayer);
            } else {
                ownership.recall(this, serverPlayer);
            }
            return InteractionResult.CONSUME;
        }
        return serverPlayer.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only an owned bike hit directly by a player reacts, and no damage is ever applied: the
        // owner's hit recalls the bike, and all other hits return false.
        if (this.isWorldBike() || this.isNpcBike() || !(source.getEntity() instanceof Player player)
                || this.isInvulnerableTo(source) || this.isVehicle() || !this.isAlive()) {
            return false;
        }
        // The client returns true so the hit registers; the ownership check runs on the server.
        if (this.level().isClientSide()) {
            return true;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !this.isOwnedBy(serverPlayer)) {
            return false;
        }
        CobblebikeOwnership.of(serverPlayer).recall(this, serverPlayer);
        return true;
    }

    @Override
    public boolean isPickable() {
        // A removed bike can no longer be targeted or collided with.
        return this.isAlive();
    }

    @Override
    public boolean canBeCollidedWith() {
        return this.isAlive();
    }

    @Override
    public float maxUpStep() {
        return this.stepHeight;
    }

    @Override
    public ItemStack getPickResult() {
        // A world bike picks as an installer item carrying its current style, facing and access
        // mode; other bikes pick as their style's item.
        return this.isWorldBike()
                ? CobblebikeInstallerData.installerItem(
                        new CobblebikeInstallation(
                                this.style(),
                                CobblebikeDirection.fromYaw(this.getYRot()),
                                this.worldAccess()
                        )
                )
                : new ItemStack(CobblebikeItems.item(this.style()));
    }
}
