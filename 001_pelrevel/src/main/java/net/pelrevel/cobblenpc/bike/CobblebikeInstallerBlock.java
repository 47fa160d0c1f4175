/*
 * Defines a creative-only installer block and its item. The block's CobblebikeInstallerData entity
 * holds the setup and, through a server-only ticker, keeps one bike alive. The INSTALLED state
 * mirrors whether a setup exists. Using the block opens the installer screen for the position or
 * for its bike, breaking it discards the bike, and pick-block returns an item carrying the saved
 * setup.
 */
package net.pelrevel.cobblenpc.bike;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.phys.shapes.VoxelShape;

/** Creative installer whose block-entity owns a persistent deterministic Cobblebike child. */
final class CobblebikeInstallerBlock extends BaseEntityBlock {
    static final BooleanProperty INSTALLED = BooleanProperty.create("installed");
    private static final MapCodec<CobblebikeInstallerBlock> CODEC = simpleCodec(CobblebikeInstallerBlock::new);
    private static final VoxelShape OUTLINE = box(0, 0, 0, 16, 2, 16);

    CobblebikeInstallerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // INSTALLED starts false; the block entity's sync sets it once a setup exists.
        registerDefaultState(stateDefinition.any().setValue(INSTALLED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(INSTALLED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CobblebikeInstallerData(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL makes the block's own model render, where BaseEntityBlock otherwise defaults to an
        // invisible shape.
        return RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level world, BlockState state, BlockEntityType<T> type
    ) {
        // Clients get no ticker, so spawning and setup checks run only on the server. The helper
        // also returns null when type is not INSTALLER_DATA.
        return world.isClientSide() ? null : createTickerHelper(
                type, CobblebikeItems.INSTALLER_DATA.get(), (level, pos, blockState, entity) ->
                        CobblebikeInstallerData.tick(level, pos, blockState, entity));
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState replacement, boolean moved) {
        // The same-block check skips the INSTALLED state changes made by sync, which would
        // otherwise discard the bike. Removal runs before super because super removes the block
        // entity that activeBike needs.
        if (!state.is(replacement.getBlock()) && world instanceof ServerLevel serverWorld
                && world.getBlockEntity(pos) instanceof CobblebikeInstallerData installer) {
            installer.removeBike(serverWorld);
        }
        super.onRemove(state, world, pos, replacement, moved);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader world, BlockPos pos, BlockState state) {
        // An installed block yields an item holding its setup. An uninstalled one yields a plain
        // installer item, because installerItem skips a null setup.
        return world.getBlockEntity(pos) instanceof CobblebikeInstallerData installer
                ? CobblebikeInstallerData.installerItem(installer.setup())
                : super.getCloneItemStack(world, pos, state);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return OUTLINE;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit
    ) {
        // Non-creative players pass through. Creative players get SUCCESS on both sides, even when
        // nothing opens.
        if (!player.isCreative()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer
                && world instanceof ServerLevel serverWorld
                && world.getBlockEntity(pos) instanceof CobblebikeInstallerData installer) {
            // With no setup, the installer screen opens for the position. With a setup it opens
            // for the live bike, and nothing opens while the bike is missing until the tick
            // respawns it.
            if (installer.setup() == null) {
                CobblebikeInstallerNetworking.open(serverPlayer, pos);
            } else {
                CobblebikeEntity bike = installer.activeBike(serverWorld);
                if (bike != null) CobblebikeInstallerNetworking.open(serverPlayer, bike);
            }
        }
        return InteractionResult.SUCCESS;
    }

    static final class InstallerItem extends BlockItem {
        InstallerItem(Block block, Item.Properties properties) {
            super(block, properties);
        }

        @Override
        public InteractionResult place(BlockPlaceContext context) {
            Player player = context.getPlayer();
            // Placement fails when there is no player or the player is not in creative mode.
            return player != null && player.isCreative() ? super.place(context) : InteractionResult.FAIL;
        }
    }
}
