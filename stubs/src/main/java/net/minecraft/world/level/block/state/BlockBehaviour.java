// Stand-in for Minecraft's BlockBehaviour: block settings (Properties) and the overridable block hooks.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    public final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected abstract com.mojang.serialization.MapCodec<? extends Block> codec();

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The outline; a full cube unless the block says otherwise. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** The outline for blocks that collide, nothing for blocks made with noCollission(). */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The caller's context is passed on to getShape. Minecraft's default reads the shape
        // through the state with an empty context, so a getShape that looks at the context can
        // collide differently here.
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    /** Ambient-occlusion brightness: dark under full solid cubes, full otherwise. */
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(getCollisionShape(state, level, pos, CollisionContext.empty())) ? 0.2F : 1.0F;
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !Block.isShapeFullBlock(getShape(state, level, pos, CollisionContext.empty())) && state.getFluidState().isEmpty();
    }

    /** Redstone power sent out on that side; no stand-in block is a power source. */
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.core.Direction direction) {
        return 0;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Drops the block entity when a different block takes the place. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    public static class Properties {
        public boolean replaceable;
        public boolean air;
        public boolean liquid;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean requiresCorrectToolForDrops;
        public boolean dropsNothing;
        public boolean spawnTerrainParticles = true;
        public float destroyTime;
        public float explosionResistance;
        public java.util.function.ToIntFunction<BlockState> lightEmission = state -> 0;

        public static Properties of() {
            return new Properties();
        }

        public Properties lightLevel(java.util.function.ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            // Air has no shape: nothing collides with it or is hidden by it.
            this.air = true;
            // Minecraft's air() only sets the air flag, and vanilla air gets its lack of collision
            // from a separate noCollission() call. This stub folds both into air().
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties strength(float value) {
            this.destroyTime = value;
            this.explosionResistance = value;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noLootTable() {
            this.dropsNothing = true;
            return this;
        }

        public Properties noTerrainParticles() {
            this.spawnTerrainParticles = false;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }
    }
}
