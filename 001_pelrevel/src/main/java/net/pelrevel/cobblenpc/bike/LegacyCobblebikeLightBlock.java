/*
 * Provides an invisible block with no collision whose light level comes from its LEVEL property.
 * When it is placed on the server, it schedules a tick CLEANUP_TICKS later. That tick replaces it
 * with air or cave air, depending on the stored flag, and asks the light engine to recheck the
 * position. Whatever places it must set LIGHT, and set CAVE_AIR when the replaced block was cave
 * air. Otherwise it gives no light and turns into plain air.
 */
package net.pelrevel.cobblenpc.bike;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** An invisible light block that turns back into air a few ticks after it is placed. */
final class LegacyCobblebikeLightBlock extends Block {
    /**
     * The block's emitted light level equals this value, which ranges from 0 to 15.
     */
    private static final IntegerProperty LIGHT = BlockStateProperties.LEVEL;
    /**
     * Remembers whether the tick should restore cave air rather than plain air.
     */
    private static final BooleanProperty CAVE_AIR = BooleanProperty.create("cave_air");
    /**
     * At the normal 20 ticks per second, this is about 0.6 seconds.
     */
    private static final int CLEANUP_TICKS = 12;

    LegacyCobblebikeLightBlock() {
        // Being replaceable and having no collision lets players and blocks move into its space
        // while it exists. Having no loot table means breaking it drops nothing.
        super(BlockBehaviour.Properties.of()
            .lightLevel(state -> state.getValue(LIGHT))
            .noCollission()
            .noOcclusion()
            .noLootTable()
            .replaceable()
            .noTerrainParticles());
        // The default state gives no light. A state with a nonzero LIGHT value is needed for the
        // block to shine.
        registerDefaultState(getStateDefinition().any()
            .setValue(LIGHT, 0)
            .setValue(CAVE_AIR, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIGHT, CAVE_AIR);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected void onPlace(BlockState state, Level world, BlockPos pos, BlockState oldState, boolean notify) {
        // Only server worlds schedule the cleanup. A placement on the client side schedules
        // nothing.
        if (world instanceof ServerLevel server) {
            server.scheduleTick(pos, this, CLEANUP_TICKS);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
        Block air = state.getValue(CAVE_AIR) ? Blocks.CAVE_AIR : Blocks.AIR;
        // Notify clients without neighbour shape updates, then recheck the light at this position.
        if (world.setBlock(pos, air.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
            // The lighting is rechecked only when setBlock reports that the block changed. A
            // failed replacement leaves the light to the block that remains.
            world.getChunkSource().getLightEngine().checkBlock(pos);
        }
    }
}
