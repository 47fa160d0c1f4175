// Stand-in for Minecraft's Level: a dimension's blocks, entities, time and side (client or server).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final java.util.Set<Long> loadedChunks = new java.util.HashSet<>();
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    /** Chunks around each player that count as loaded, as the default view distance. */
    private static final int VIEW_DISTANCE = 10;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public abstract MinecraftServer getServer();

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long value) {
        this.dayTime = value;
    }

    public abstract Scoreboard getScoreboard();

    // ---- blocks ----

    public BlockState getBlockState(BlockPos pos) {
        // Every unset position gives plain air here, whereas Minecraft gives void air for
        // positions outside the build height.
        return blocks.getOrDefault(pos.immutable(), Blocks.AIR.defaultBlockState());
    }

    /**
     * Puts the state at the position: the old block hears onRemove, a block-entity block gets its
     * block entity, the new block hears onPlace, and with UPDATE_NEIGHBORS the six neighbours hear
     * of the change. False when the state was already there.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Unlike Minecraft, this stub has no build-height check and reads only the
        // UPDATE_NEIGHBORS flag: UPDATE_CLIENTS never leads to sendBlockUpdated, and neighbours
        // get no shape updates whatever UPDATE_KNOWN_SHAPE says.
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) {
            return false;
        }
        loadedChunks.add(ChunkPos.asLong(key.getX() >> 4, key.getZ() >> 4));
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        old.onRemove(this, key, state, false);
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(key);
            if (existing != null && old.is(state.getBlock())) {
                existing.setBlockState(state);
            } else {
                BlockEntity created = ((net.minecraft.world.level.block.EntityBlock) state.getBlock()).newBlockEntity(key, state);
                if (created != null) {
                    setBlockEntity(created);
                }
            }
        } else {
            blockEntities.remove(key);
        }
        state.onPlace(this, key, old, false);
        if ((flags & net.minecraft.world.level.block.Block.UPDATE_NEIGHBORS) != 0) {
            for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
                BlockPos neighbor = key.relative(direction);
                getBlockState(neighbor).handleNeighborChanged(this, neighbor, state.getBlock(), key, false);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // This stub always puts plain air and ignores movedByPiston, whereas Minecraft puts the
        // block of the fluid there, so a waterlogged block leaves water, and it adds a
        // moved-by-piston flag.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.immutable());
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos.immutable());
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** Runs each block entity's ticker, as its block gives it. */
    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            if (!blockEntity.isRemoved()) {
                tickBlockEntity(blockEntity);
            }
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
            @SuppressWarnings("unchecked")
            net.minecraft.world.level.block.entity.BlockEntityType<T> type =
                    (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType();
            net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, type);
            if (ticker != null) {
                ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }

    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Tells clients watching the position that the block (or its block entity) changed. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Whether a neighbour sends redstone power into the position. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (getBlockState(neighbor).getSignal(this, neighbor, direction) > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    // ---- chunks, light, dimension ----

    /** Chunk is loaded when something put a block or asked for it, or a player is within view distance. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        if (loadedChunks.contains(ChunkPos.asLong(chunkX, chunkZ))) {
            return true;
        }
        for (Player player : players()) {
            BlockPos at = player.blockPosition();
            if (Math.abs((at.getX() >> 4) - chunkX) <= VIEW_DISTANCE && Math.abs((at.getZ() >> 4) - chunkZ) <= VIEW_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return isChunkLoaded(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Loads the chunk holding the position. */
    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        // Each call builds a new LevelChunk and only marks the chunk in loadedChunks, unlike
        // Minecraft, which returns the chunk it keeps loaded.
        loadedChunks.add(ChunkPos.asLong(chunkX, chunkZ));
        return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        // Always an empty set here, unlike Minecraft, where the level's enabled features include
        // at least the vanilla ones.
        return net.minecraft.world.flag.FeatureFlagSet.of();
    }

    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        // Only the three vanilla keys, compared by reference, are mapped, and any other dimension
        // gets the overworld type, whereas Minecraft reads the level's own dimension type.
        if (dimension == NETHER) {
            return net.minecraft.world.level.dimension.DimensionType.NETHER;
        }
        return dimension == END ? net.minecraft.world.level.dimension.DimensionType.END
                : net.minecraft.world.level.dimension.DimensionType.OVERWORLD;
    }

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // ---- collisions ----

    /** The collision shapes, in world coordinates, of the blocks the box touches. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new ArrayList<>();
        net.minecraft.world.phys.shapes.CollisionContext context = entity == null
                ? net.minecraft.world.phys.shapes.CollisionContext.empty()
                : net.minecraft.world.phys.shapes.CollisionContext.of(entity);
        for (BlockPos pos : blocksTouching(box)) {
            net.minecraft.world.phys.shapes.VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
            if (shape.isEmpty()) {
                continue;
            }
            net.minecraft.world.phys.shapes.VoxelShape moved = shape.move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB part : moved.toAabbs()) {
                if (part.intersects(box)) {
                    shapes.add(moved);
                    break;
                }
            }
        }
        return shapes;
    }

    /** The nearest block face the ray meets, or a miss at its end. */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom();
        net.minecraft.world.phys.Vec3 to = context.getTo();
        net.minecraft.world.phys.BlockHitResult best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (BlockPos pos : blocksTouching(new AABB(from, to))) {
            BlockState state = getBlockState(pos);
            List<AABB> parts = new ArrayList<>(context.getBlockShape(state, this, pos).toAabbs());
            parts.addAll(context.getFluidShape(state.getFluidState(), this, pos).toAabbs());
            for (AABB part : parts) {
                AABB box = part.move(pos.getX(), pos.getY(), pos.getZ());
                java.util.Optional<net.minecraft.world.phys.Vec3> hit = box.clip(from, to);
                if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDistance) {
                    bestDistance = hit.get().distanceToSqr(from);
                    best = new net.minecraft.world.phys.BlockHitResult(hit.get(), faceAt(box, hit.get()), pos, box.contains(from));
                }
            }
        }
        if (best != null) {
            return best;
        }
        net.minecraft.world.phys.Vec3 step = from.subtract(to);
        return net.minecraft.world.phys.BlockHitResult.miss(to,
                net.minecraft.core.Direction.getNearest(step.x, step.y, step.z), BlockPos.containing(to));
    }

    /** The face of the box the point lies closest to. */
    private static net.minecraft.core.Direction faceAt(AABB box, net.minecraft.world.phys.Vec3 point) {
        double[] distances = {point.y - box.minY, box.maxY - point.y, point.z - box.minZ, box.maxZ - point.z,
                point.x - box.minX, box.maxX - point.x};
        net.minecraft.core.Direction[] faces = {net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.UP,
                net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH,
                net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST};
        int nearest = 0;
        for (int i = 1; i < distances.length; i++) {
            if (Math.abs(distances[i]) < Math.abs(distances[nearest])) {
                nearest = i;
            }
        }
        return faces[nearest];
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /** No block shape and no solid entity (other than the one asking) overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Unlike Minecraft, this stub makes no world-border check for the entity.
        if (getBlockCollisions(entity, box).iterator().hasNext()) {
            return false;
        }
        for (Entity other : getEntities(entity, box)) {
            if (other.canBeCollidedWith()) {
                return false;
            }
        }
        return true;
    }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : blocksTouching(box)) {
            if (!getBlockState(pos).getFluidState().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Stored (non-air) block positions whose cube the box overlaps. */
    private List<BlockPos> blocksTouching(AABB box) {
        int minX = (int) Math.floor(box.minX) - 1, maxX = (int) Math.floor(box.maxX) + 1;
        int minY = (int) Math.floor(box.minY) - 1, maxY = (int) Math.floor(box.maxY) + 1;
        int minZ = (int) Math.floor(box.minZ) - 1, maxZ = (int) Math.floor(box.maxZ) + 1;
        List<BlockPos> found = new ArrayList<>();
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume > blocks.size()) {
            for (BlockPos pos : blocks.keySet()) {
                if (pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY && pos.getY() <= maxY
                        && pos.getZ() >= minZ && pos.getZ() <= maxZ) {
                    found.add(pos);
                }
            }
        } else {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (blocks.containsKey(pos)) {
                            found.add(pos);
                        }
                    }
                }
            }
        }
        return found;
    }

    // ---- effects (nothing is drawn or played by the stand-in) ----

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
    }

    public void playSound(Player except, double x, double y, double z, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public int getMinBuildHeight() {
        // The range is fixed for every dimension here, whereas Minecraft takes it from the
        // dimension type, so the nether's range differs there.
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Abs with <= accepts exactly 30,000,000, whereas Minecraft's horizontal check keeps x and
        // z at least -30,000,000 and below 30,000,000, so a coordinate of exactly 30,000,000
        // passes here but not there.
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) <= 30_000_000 && Math.abs(pos.getZ()) <= 30_000_000;
    }

    // ---- entities ----

    public abstract Entity getEntity(int id);

    public abstract List<? extends Player> players();

    public abstract Iterable<Entity> entitiesForIteration();

    public abstract boolean addFreshEntity(Entity entity);

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entitiesForIteration()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Adds matching entities in the box to the output until it holds maxResults of them. */
    public <T extends Entity> void getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box,
            Predicate<? super T> filter, List<? super T> output, int maxResults) {
        for (Entity entity : entitiesForIteration()) {
            if (output.size() >= maxResults) {
                return;
            }
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && filter.test(cast)) {
                output.add(cast);
            }
        }
    }

    public <T extends Entity> List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box,
            Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        getEntities(test, box, filter, found, Integer.MAX_VALUE);
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesForIteration()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
