/*
 * Defines a thin marker plate block that sits on one block face and has three properties: FACING,
 * a rotation from 0 to 3, and a custom-model flag. A placement state is built from the clicked
 * face and a rotation worked out from the player's horizontal direction, and custom-model starts
 * false. On the server, a use with or without an item is passed to
 * RemnantMarkerInteractionService, and a neighbor update or replacement by a different block is
 * passed to RemnantMarkerRemovalService. registered() and isMarker find the block through its
 * registry id.
 */
package net.pelrevel.dce.core.remnant;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.ItemInteractionResult;

public final class RemnantMsgMarkerBlock extends Block {
    /**
     * registered() and isMarker both compare against this id, so it must match the name used when
     * the block is registered.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "remnant_msg_marker");
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Only 0 to 3 are valid. setValue rejects other values, so rotations go through
     * RemnantMarkerOrientation.normalize before they are set.
     */
    public static final IntegerProperty ROTATION = IntegerProperty.create("rotation", 0, 3);
    /**
     * Every placement state sets this to false. Only withCustomModel can turn it on.
     */
    public static final BooleanProperty CUSTOM_MODEL = BooleanProperty.create("custom_model");

    /**
     * Each shape is a 14x14 plate, one sixteenth thick and inset one pixel, on the block side
     * opposite FACING. For example, UP spans y 0 to 1 and DOWN spans y 15 to 16.
     */
    private static final VoxelShape SHAPE_UP = Block.box(1.0, 0.0, 1.0, 15.0, 1.0, 15.0);
    private static final VoxelShape SHAPE_DOWN = Block.box(1.0, 15.0, 1.0, 15.0, 16.0, 15.0);
    private static final VoxelShape SHAPE_NORTH = Block.box(1.0, 1.0, 15.0, 15.0, 15.0, 16.0);
    private static final VoxelShape SHAPE_SOUTH = Block.box(1.0, 1.0, 0.0, 15.0, 15.0, 1.0);
    private static final VoxelShape SHAPE_EAST = Block.box(0.0, 1.0, 1.0, 1.0, 15.0, 15.0);
    private static final VoxelShape SHAPE_WEST = Block.box(15.0, 1.0, 1.0, 16.0, 15.0, 15.0);

    public RemnantMsgMarkerBlock() {
        // noCollission lets entities pass through. getShape still supplies the outline and the hit
        // target.
        super(BlockBehaviour.Properties.of()
                .noCollission()
                .noOcclusion()
                .strength(0.2F));
        // Default state: UP, rotation 0, CUSTOM_MODEL false.
        registerDefaultState(stateForPlacement(Direction.UP, 0));
    }

    public BlockState stateForFace(Direction face) {
        // Same as a placement with rotation 0.
        return stateForPlacement(face, 0);
    }

    public BlockState stateForPlacement(Direction face, int rotation) {
        return defaultBlockState()
                .setValue(FACING, safeFace(face))
                .setValue(ROTATION, RemnantMarkerOrientation.normalize(rotation))
                .setValue(CUSTOM_MODEL, false);
    }

    public static BlockState withCustomModel(BlockState state, boolean customModel) {
        // A null state, or a state without this property, is returned unchanged.
        return state == null || !state.hasProperty(CUSTOM_MODEL) ? state : state.setValue(CUSTOM_MODEL, customModel);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A null context falls back to UP and SOUTH.
        Direction face = context == null ? Direction.UP : context.getClickedFace();
        Direction horizontal = context == null ? Direction.SOUTH : context.getHorizontalDirection();
        // The rotation is worked out from the clicked face and the direction the player is facing.
        int rotation = RemnantMarkerOrientation.rotationFor(face, horizontal);
        return stateForPlacement(face, rotation);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be added here, because stateForPlacement sets each of them and
        // the constructor already calls it for the default state.
        builder.add(FACING, ROTATION, CUSTOM_MODEL);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // A state without FACING gets the UP plate.
        return shapeFor(state != null && state.hasProperty(FACING) ? state.getValue(FACING) : Direction.UP);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // An empty-hand use is always treated as the main hand.
        return interact(level, pos, player, InteractionHand.MAIN_HAND);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The same handler is used with an item in hand, and its InteractionResult is converted to
        // the item result type.
        return asItemResult(interact(level, pos, player, hand));
    }

    private static InteractionResult interact(Level level, BlockPos pos, Player player, InteractionHand hand) {
        // Only a ServerLevel level with a ServerPlayer player reaches the service. Everything else
        // returns SUCCESS without acting.
        if (level.isClientSide || !(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        return RemnantMarkerInteractionService.use(serverLevel, pos, serverPlayer, hand);
    }

    private static ItemInteractionResult asItemResult(InteractionResult result) {
        return switch (result == null ? InteractionResult.PASS : result) {
            // Both success kinds map to SUCCESS. A null result is handled as PASS.
            case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.SUCCESS;
            case CONSUME -> ItemInteractionResult.CONSUME;
            case CONSUME_PARTIAL -> ItemInteractionResult.CONSUME_PARTIAL;
            case FAIL -> ItemInteractionResult.FAIL;
            case PASS -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
        // Every neighbor update where isClientSide is false asks the service to clean up this
        // position before the superclass handling.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            // Runs before the superclass handling on each server neighbor update, whatever the
            // neighbor change was.
            RemnantMarkerRemovalService.cleanupMarkerAt(serverLevel, pos);
        }
        super.neighborChanged(state, level, pos, block, fromPos, movedByPiston);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the new block is a different block. A state change that keeps this block,
        // such as a rotation or custom-model change, does not remove anything.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel && newState != null && newState.getBlock() != this) {
            RemnantMarkerRemovalService.removeByMarkerPos(serverLevel, pos, false);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static Direction safeFace(Direction face) {
        return face == null ? Direction.UP : face;
    }

    private static VoxelShape shapeFor(Direction face) {
        return switch (safeFace(face)) {
            case DOWN -> SHAPE_DOWN;
            case UP -> SHAPE_UP;
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            case WEST -> SHAPE_WEST;
        };
    }

    public static RemnantMsgMarkerBlock registered() {
        // Looks up the block registered under ID and throws if that entry is not this class, so a
        // caller that runs before registration fails at once.
        Block block = BuiltInRegistries.BLOCK.get(ID);
        if (block instanceof RemnantMsgMarkerBlock marker) {
            return marker;
        }
        throw new IllegalStateException("DRM remnant marker block is not registered: " + ID);
    }

    public static boolean isMarker(BlockState state) {
        // Compares the registry key rather than the class, so any block registered under ID counts
        // as a marker.
        return state != null && ID.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }
}
