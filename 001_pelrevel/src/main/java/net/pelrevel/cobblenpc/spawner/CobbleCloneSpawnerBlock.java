package net.pelrevel.cobblenpc.spawner;

import com.mojang.serialization.MapCodec;

import net.pelrevel.cobblenpc.CobbleNpcEditorVisibility;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The clone spawner block. The block itself only shows or hides (its entity mirrors the spawner's
 * "visible" setting into VISIBLE), opens the spawner screen for an editor tool, and tells its
 * entity when it is broken so leased clones are cleaned up. All spawning lives in
 * {@link CobbleCloneSpawnerBlockEntity}.
 */
public final class CobbleCloneSpawnerBlock extends BaseEntityBlock {
    public static final MapCodec<CobbleCloneSpawnerBlock> CODEC = simpleCodec(CobbleCloneSpawnerBlock::new);
    public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");

    public CobbleCloneSpawnerBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // New blocks start visible, matching the default spawner settings.
        registerDefaultState(stateDefinition.any().setValue(VISIBLE, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CobbleCloneSpawnerBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(VISIBLE) ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter world, BlockPos pos) {
        return 1.0F;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter world, BlockPos pos) {
        return true;
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VISIBLE);
    }

    /**
     * Only an editor tool opens the spawner screen; any other stack is passed on to the default
     * interaction. Who may edit is checked by the spawner networking when it opens.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (!CobbleNpcEditorVisibility.isEditorTool(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The screen opens only on the server, but both sides return the same result.
        if (!world.isClientSide && player instanceof ServerPlayer serverPlayer) {
            CobbleSpawnerNetworking.open(serverPlayer, pos);
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
            BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /**
     * Runs on the server only when another block replaces this one; toggling VISIBLE keeps the
     * block entity and its leases. The block entity is fetched before the super call removes it.
     */
    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        if (!world.isClientSide && world instanceof ServerLevel serverWorld
                && newState.getBlock() != this
                && world.getBlockEntity(pos) instanceof CobbleCloneSpawnerBlockEntity blockEntity) {
            blockEntity.onBroken(serverWorld);
        }
        super.onRemove(state, world, pos, newState, moved);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state,
            BlockEntityType<T> type) {
        // No ticker on the client, so ticking happens only on the server.
        if (world.isClientSide) {
            return null;
        }
        return createTickerHelper(type, CobbleSpawnerRegistry.CLONE_SPAWNER_ENTITY.get(),
                CobbleCloneSpawnerBlockEntity::tick);
    }
}
