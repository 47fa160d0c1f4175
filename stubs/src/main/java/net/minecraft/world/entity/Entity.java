// Stand-in for Minecraft's Entity: id, UUID, position, rotation, motion, tags, persistent data and saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity implements SyncedDataHolder, CommandSource, net.minecraft.world.scores.ScoreHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private EntityDimensions dimensions;
    private AABB bb;
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible;
    private boolean invisible;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean onGround;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public float fallDistance;
    private int airSupply = 300;
    public boolean noPhysics;
    public boolean blocksBuilding;
    public boolean horizontalCollision;
    public boolean verticalCollision;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        // Only subclass values get defined here; Minecraft's Entity first defines its own synced
        // values (shared flags, air supply, custom name and its visibility, silent, no-gravity,
        // pose, frozen ticks), which this stub keeps in plain fields instead.
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0D, 0.0D, 0.0D);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return stringUUID;
    }

    public void setUUID(UUID value) {
        this.uuid = value;
        this.stringUUID = value.toString();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level value) {
        this.level = value;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level == null ? RegistryAccess.BUILTIN : level.registryAccess();
    }

    public RandomSource getRandom() {
        return random;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    /** Data that mods keep on the entity and that is saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // ---- position and motion ----

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double heightFraction) {
        return position.y + getBbHeight() * heightFraction;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY()) + getEyeHeight();
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 value) {
        setPos(value.x, value.y, value.z);
    }

    public void absMoveTo(double x, double y, double z) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
    }

    public void moveTo(double x, double y, double z, float newYRot, float newXRot) {
        absMoveTo(x, y, z);
        setYRot(newYRot);
        setXRot(newXRot);
        yRotO = newYRot;
        xRotO = newXRot;
    }

    public void moveTo(Vec3 target, float newYRot, float newXRot) {
        moveTo(target.x, target.y, target.z, newYRot, newXRot);
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(BlockPos pos, float newYRot, float newXRot) {
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, newYRot, newXRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    /**
     * Moves by the vector, stopped by the collision shapes of the blocks in the way (vertical
     * first, then x, then z); records which way it was stopped and whether it landed.
     */
    public void move(MoverType moverType, Vec3 movement) {
        // Unlike Minecraft, the mover type is ignored and only block shapes stop the box: there is
        // no stepping up, no entity or world-border collision, no zeroing of delta movement on
        // blocked axes and no fall-distance or block-effect update.
        if (noPhysics || level() == null) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        AABB box = getBoundingBox();
        java.util.List<AABB> obstacles = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level().getBlockCollisions(this, box.expandTowards(movement.x, movement.y, movement.z))) {
            obstacles.addAll(shape.toAabbs());
        }
        double dy = movement.y;
        for (AABB obstacle : obstacles) {
            if (obstacle.maxX > box.minX && obstacle.minX < box.maxX && obstacle.maxZ > box.minZ && obstacle.minZ < box.maxZ) {
                dy = dy > 0 && box.maxY <= obstacle.minY ? Math.min(dy, obstacle.minY - box.maxY)
                        : dy < 0 && box.minY >= obstacle.maxY ? Math.max(dy, obstacle.maxY - box.minY) : dy;
            }
        }
        box = box.move(0, dy, 0);
        double dx = movement.x;
        for (AABB obstacle : obstacles) {
            if (obstacle.maxY > box.minY && obstacle.minY < box.maxY && obstacle.maxZ > box.minZ && obstacle.minZ < box.maxZ) {
                dx = dx > 0 && box.maxX <= obstacle.minX ? Math.min(dx, obstacle.minX - box.maxX)
                        : dx < 0 && box.minX >= obstacle.maxX ? Math.max(dx, obstacle.maxX - box.minX) : dx;
            }
        }
        box = box.move(dx, 0, 0);
        double dz = movement.z;
        for (AABB obstacle : obstacles) {
            if (obstacle.maxY > box.minY && obstacle.minY < box.maxY && obstacle.maxX > box.minX && obstacle.minX < box.maxX) {
                dz = dz > 0 && box.maxZ <= obstacle.minZ ? Math.min(dz, obstacle.minZ - box.maxZ)
                        : dz < 0 && box.minZ >= obstacle.maxZ ? Math.max(dz, obstacle.maxZ - box.minZ) : dz;
            }
        }
        horizontalCollision = dx != movement.x || dz != movement.z;
        verticalCollision = dy != movement.y;
        setOnGround(verticalCollision && movement.y < 0);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    /** One step of interpolation toward a target position and rotation over the remaining steps. */
    protected void lerpPositionAndRotationStep(int steps, double targetX, double targetY, double targetZ, double targetYRot,
            double targetXRot) {
        double alpha = 1.0 / steps;
        double x = Mth.lerp(alpha, getX(), targetX);
        double y = Mth.lerp(alpha, getY(), targetY);
        double z = Mth.lerp(alpha, getZ(), targetZ);
        float yaw = Mth.rotLerp((float) alpha, getYRot(), (float) targetYRot);
        float pitch = (float) Mth.lerp(alpha, getXRot(), targetXRot);
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
    }

    /** The body yaw between the last tick and this one. */
    public float getPreciseBodyRotation(float partialTick) {
        return Mth.lerp(partialTick, yRotO, getYRot());
    }

    public int getBlockX() {
        return blockPosition().getX();
    }

    public int getBlockY() {
        return blockPosition().getY();
    }

    public int getBlockZ() {
        return blockPosition().getZ();
    }

    /** The entity's item slot with that index; entities without item slots have none. */
    public SlotAccess getSlot(int slot) {
        return SlotAccess.NULL;
    }

    /** Removed entities, and invulnerable ones against anything but a creative player, take no damage. */
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        // Minecraft also lets damage types tagged to bypass invulnerability through, and makes
        // fire-immune entities immune to fire and fall-immune types immune to falls; this stub
        // checks only removal, invulnerability and a creative player source.
        return isRemoved() || isInvulnerable() && !(source.getEntity() instanceof net.minecraft.world.entity.player.Player player
                && player.getAbilities().instabuild);
    }

    public void lerpTo(double x, double y, double z, float newYRot, float newXRot, int steps) {
        setPos(x, y, z);
        setYRot(newYRot);
        setXRot(newXRot);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 value) {
        this.deltaMovement = value;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float value) {
        if (Float.isFinite(value)) {
            this.yRot = value;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float value) {
        if (Float.isFinite(value)) {
            this.xRot = Mth.clamp(value % 360.0F, -90.0F, 90.0F);
        }
    }

    /** Mouse-look: turns by the given yaw and pitch deltas (in 0.15-degree steps), pitch kept within ±90. */
    public void turn(double yawDelta, double pitchDelta) {
        float dPitch = (float) pitchDelta * 0.15F;
        float dYaw = (float) yawDelta * 0.15F;
        setXRot(getXRot() + dPitch);
        setYRot(getYRot() + dYaw);
        xRotO = Mth.clamp(xRotO + dPitch, -90.0F, 90.0F);
        yRotO += dYaw;
    }

    /** The block face (or miss) the entity's line of sight meets within the distance. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level().clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float value) {
    }

    public void setYBodyRot(float value) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean value) {
        this.onGround = value;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0F;
    }

    public boolean isInWater() {
        // Queries the level for any liquid, lava included, inside the slightly shrunk box on every
        // call; Minecraft instead reports water contact recorded during the tick.
        return level() != null && level().containsAnyLiquid(getBoundingBox().deflate(0.001));
    }

    /** The eyes are in a liquid. */
    public boolean isUnderWater() {
        // Any non-empty fluid in the eye block counts, whatever its height; Minecraft requires the
        // eyes to be in water as recorded during the tick.
        return level() != null && !level().getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).isEmpty();
    }

    public float maxUpStep() {
        return 0.6F;
    }

    // ---- size ----

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB value) {
        this.bb = value;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type == null ? dimensions : type.getDimensions();
    }

    public void refreshDimensions() {
        // Always takes the standing pose, without the check for room that Minecraft makes before
        // resizing.
        this.dimensions = getDimensions(Pose.STANDING);
        this.bb = dimensions.makeBoundingBox(position);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    // ---- flags ----

    public boolean isInvisible() {
        return invisible;
    }

    /** Invisible entities are hidden from everyone except spectators. */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) {
        // Minecraft also lets players on a team that can see friendly invisibles see an invisible
        // teammate; there is no team check here.
        return isInvisible() && !player.isSpectator();
    }

    public int getAirSupply() {
        return airSupply;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    /** Plays the sound at the entity for everyone nearby, unless the entity is silent. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) {
            level().playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    public void setInvisible(boolean value) {
        this.invisible = value;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean value) {
        this.noGravity = value;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean value) {
        this.silent = value;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean value) {
        this.invulnerable = value;
    }

    public boolean isShiftKeyDown() {
        // Always false here, whereas Minecraft reads the crouching flag from the shared synced
        // flags; isSprinting below likewise.
        return false;
    }

    public boolean isSprinting() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean isAlwaysTicking() {
        return false;
    }

    public boolean shouldBeSaved() {
        // Minecraft also refuses to save a passenger, or a vehicle whose only passenger is a
        // player; only the removal reason is checked here.
        return removalReason == null || removalReason.shouldSave();
    }

    // ---- names ----

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type == null ? Component.literal("entity") : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component value) {
        this.customName = value;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean value) {
        this.customNameVisible = value;
    }

    public String getScoreboardName() {
        return stringUUID;
    }

    // ---- life cycle ----

    public void tick() {
        // Only records the previous position and rotation and counts the tick; Minecraft's base
        // tick also handles fire, fluids, portals and freezing.
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    /** Marks the entity removed and takes it out of its server level. */
    public void setRemoved(RemovalReason reason) {
        // The first reason is kept, but riding ends according to the reason passed now; Minecraft
        // decides by the kept reason and also notifies the level through its callback.
        if (removalReason == null) {
            removalReason = reason;
        }
        if (reason.shouldDestroy()) {
            stopRiding();
        }
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.onEntityRemoved(this);
        }
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack getPickResult() {
        return ItemStack.EMPTY;
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide()) {
            return null;
        }
        // Minecraft gives the new item the default pickup delay before adding it; this stub sets
        // none.
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    // ---- riding ----

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean startRiding(Entity target) {
        return startRiding(target, false);
    }

    public boolean startRiding(Entity target, boolean force) {
        // Minecraft also refuses a target that is, directly or through its own vehicles, riding
        // this entity, and checks whether this entity can ride it; neither check is made here.
        if (target == this || target == vehicle || !force && !target.canAddPassenger(this)) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        this.vehicle = target;
        target.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            this.vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void ejectPassengers() {
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        // Seats the rider on top of the box; Minecraft uses the vehicle's passenger attachment
        // point minus the rider's vehicle attachment point.
        moveFunction.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // ---- saving ----

    public boolean save(CompoundTag tag) {
        if (isPassenger() || !saveAsPassenger(tag)) {
            return false;
        }
        return true;
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) {
            return false;
        }
        String id = getEncodeId();
        if (id == null) {
            return false;
        }
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public String getEncodeId() {
        // Minecraft also gives null for types that cannot be serialized, such as the player; here
        // any registered type, player included, yields its key and so gets saved.
        ResourceLocation key = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return key == null ? null : key.toString();
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        if (customName != null) {
            // Saved as plain text, dropping formatting; Minecraft stores the component as JSON.
            // Fire, portal cooldown, glowing and frozen ticks are not written here.
            tag.putString("CustomName", customName.getString());
        }
        if (customNameVisible) {
            tag.putBoolean("CustomNameVisible", true);
        }
        if (silent) {
            tag.putBoolean("Silent", true);
        }
        if (noGravity) {
            tag.putBoolean("NoGravity", true);
        }
        if (invulnerable) {
            tag.putBoolean("Invulnerable", true);
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            tags.forEach(name -> list.add(StringTag.valueOf(name)));
            tag.put("Tags", list);
        }
        if (persistentData != null && !persistentData.isEmpty()) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag riders = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag rider = new CompoundTag();
                if (passenger.saveAsPassenger(rider)) {
                    riders.add(rider);
                }
            }
            if (!riders.isEmpty()) {
                tag.put("Passengers", riders);
            }
        }
        return tag;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) {
            list.add(DoubleTag.valueOf(value));
        }
        return list;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) {
            // Minecraft clamps the loaded position to the world's coordinate limits and rejects
            // non-finite values; the stub takes the numbers as given.
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            xo = xOld = getX();
            yo = yOld = getY();
            zo = zOld = getZ();
        }
        ListTag motion = tag.getList("Motion", 6);
        if (motion.size() == 3) {
            // Minecraft zeroes any motion component above 10 in magnitude; the stub keeps it as
            // stored.
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        ListTag rotation = tag.getList("Rotation", 5);
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            yRotO = getYRot();
            xRotO = getXRot();
        }
        fallDistance = tag.getFloat("FallDistance");
        if (tag.contains("Air", 99)) {
            airSupply = tag.getShort("Air");
        }
        onGround = tag.getBoolean("OnGround");
        if (tag.hasUUID("UUID")) {
            setUUID(tag.getUUID("UUID"));
        }
        if (tag.contains("CustomName", 8)) {
            customName = Component.literal(tag.getString("CustomName"));
        }
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        invulnerable = tag.getBoolean("Invulnerable");
        tags.clear();
        ListTag names = tag.getList("Tags", 8);
        for (int i = 0; i < names.size(); i++) {
            tags.add(names.getString(i));
        }
        if (tag.contains("NeoForgeData", 10)) {
            persistentData = tag.getCompound("NeoForgeData").copy();
        }
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    // ---- commands and messages ----

    @Override
    public void sendSystemMessage(Component component) {
    }

    @Override
    public boolean acceptsSuccess() {
        return false;
    }

    @Override
    public boolean acceptsFailure() {
        return false;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    public int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new net.minecraft.world.phys.Vec2(getXRot(), getYRot()),
                level instanceof ServerLevel serverLevel ? serverLevel : null, getPermissionLevel(),
                getName().getString(), getDisplayName(), getServer(), this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
