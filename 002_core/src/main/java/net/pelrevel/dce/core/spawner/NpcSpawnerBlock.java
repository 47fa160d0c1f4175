/*
 * Block that hosts an NPC spawner block entity and reacts only to the dialogue editor item. Two
 * state flags control rendering: the normal model is drawn only while VISIBLE is true and
 * CUSTOM_MODEL is false. On the server, using the editor item calls NpcSpawnerNetworking.open for
 * the player and position. Breaking or replacing the block calls the block entity's onBroken
 * before the base removal, and server worlds tick the block entity through
 * NpcSpawnerBlockEntity.tick.
 */
package net.pelrevel.dce.core.spawner;

import com.mojang.serialization.MapCodec;

import net.pelrevel.dce.core.DochiGameEditorItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.ItemInteractionResult;

public final class NpcSpawnerBlock extends BaseEntityBlock {
	public static final MapCodec<NpcSpawnerBlock> CODEC = simpleCodec(NpcSpawnerBlock::new);
	public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");
	public static final BooleanProperty CUSTOM_MODEL = BooleanProperty.create("custom_model");

	private static final ResourceLocation DRM_EDITOR_ITEM = DochiGameEditorItems.DIALOGUE_EDITOR_ID;

	public NpcSpawnerBlock(BlockBehaviour.Properties settings) {
		super(settings);
		// A new spawner starts visible with no custom model, so it renders its normal model.
		registerDefaultState(stateDefinition.any().setValue(VISIBLE, true).setValue(CUSTOM_MODEL, false));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new NpcSpawnerBlockEntity(pos, state);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// Only a visible block without a custom model returns MODEL. Either flag switches it
		// to INVISIBLE.
		return state.getValue(VISIBLE) && !state.getValue(CUSTOM_MODEL)
				? RenderShape.MODEL
				: RenderShape.INVISIBLE;
	}

	@Override
	protected float getShadeBrightness(BlockState state, BlockGetter world, BlockPos pos) {
		// Full shade brightness, skylight passing down and an empty visual shape keep the block
		// from darkening its surroundings, which matters while it renders invisibly.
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
		// Both properties must be registered here, or setting them in the constructor throws.
		builder.add(VISIBLE, CUSTOM_MODEL);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
										 Player player, InteractionHand hand, BlockHitResult hit) {
		// Only the item registered under DIALOGUE_EDITOR_ID reacts. Any other stack gets
		// PASS_TO_DEFAULT_BLOCK_INTERACTION and is passed on.
		if (!DRM_EDITOR_ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		// The client also returns SUCCESS but sends nothing; only the server calls open, and only
		// for a ServerPlayer.
		if (!world.isClientSide && player instanceof ServerPlayer serverPlayer) {
			NpcSpawnerNetworking.open(serverPlayer, pos);
		}
		return ItemInteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
		// An empty hand does nothing, so the editor item is the only way to interact.
		return InteractionResult.PASS;
	}

	@Override
	protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
		// The block check skips state-only changes such as toggling VISIBLE or CUSTOM_MODEL, so
		// onBroken runs only when another block replaces this one. It runs before super.onRemove,
		// while getBlockEntity can still return the block entity.
		if (!world.isClientSide && world instanceof ServerLevel serverWorld
				&& newState.getBlock() != this
				&& world.getBlockEntity(pos) instanceof NpcSpawnerBlockEntity blockEntity) {
			blockEntity.onBroken(serverWorld);
		}
		super.onRemove(state, world, pos, newState, moved);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
		// Clients get no ticker, so spawner logic runs only on the server.
		if (world.isClientSide) {
			return null;
		}
		// createTickerHelper returns null when the type is not NPC_SPAWNER_ENTITY, so only this
		// spawner's block entity is ticked.
		return createTickerHelper(
				type,
				NpcSpawnerRegistry.NPC_SPAWNER_ENTITY.get(),
				(tickWorld, pos, tickState, blockEntity) -> NpcSpawnerBlockEntity.tick(tickWorld, pos, tickState, blockEntity)
		);
	}
}
