package net.pelrevel.dce.core.spawner;

import com.mojang.serialization.MapCodec;

import net.pelrevel.dce.core.DochiGameEditorItems;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;
import net.minecraft.class_7923;
import net.minecraft.class_9062;

public final class NpcSpawnerBlock extends class_2237 {
	public static final MapCodec<NpcSpawnerBlock> CODEC = method_54094(NpcSpawnerBlock::new);
	public static final class_2746 VISIBLE = class_2746.method_11825("visible");
	public static final class_2746 CUSTOM_MODEL = class_2746.method_11825("custom_model");

	private static final class_2960 DRM_EDITOR_ITEM = DochiGameEditorItems.DIALOGUE_EDITOR_ID;

	public NpcSpawnerBlock(class_4970.class_2251 settings) {
		super(settings);
		// New blocks start visible and without a custom model.
		method_9590(field_10647.method_11664().method_11657(VISIBLE, true).method_11657(CUSTOM_MODEL, false));
	}

	@Override
	protected MapCodec<? extends class_2237> method_53969() {
		return CODEC;
	}

	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new NpcSpawnerBlockEntity(pos, state);
	}

	@Override
	protected class_2464 method_9604(class_2680 state) {
		// Only a visible block without a custom model returns field_11458. Either flag switches it
		// to field_11455.
		return state.method_11654(VISIBLE) && !state.method_11654(CUSTOM_MODEL)
				? class_2464.field_11458
				: class_2464.field_11455;
	}

	@Override
	protected float method_9575(class_2680 state, class_1922 world, class_2338 pos) {
		return 1.0F;
	}

	@Override
	protected boolean method_9579(class_2680 state, class_1922 world, class_2338 pos) {
		return true;
	}

	@Override
	protected class_265 method_26159(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return class_259.method_1073();
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(VISIBLE, CUSTOM_MODEL);
	}

	@Override
	protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 world, class_2338 pos,
										 class_1657 player, class_1268 hand, class_3965 hit) {
		// Only the item registered under DIALOGUE_EDITOR_ID reacts. Any other stack gets
		// field_47731 and is passed on.
		if (!DRM_EDITOR_ITEM.equals(class_7923.field_41178.method_10221(stack.method_7909()))) {
			return class_9062.field_47731;
		}
		// The screen opens only on the server, but both sides return the same result.
		if (!world.field_9236 && player instanceof class_3222 serverPlayer) {
			NpcSpawnerNetworking.open(serverPlayer, pos);
		}
		return class_9062.field_47728;
	}

	@Override
	protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
		return class_1269.field_5811;
	}

	@Override
	protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
		// Runs only on the server and only when a different block replaces this one. State changes
		// of this block, such as toggling VISIBLE, keep the block entity and its visual. The block
		// entity is fetched before the super call.
		if (!world.field_9236 && world instanceof class_3218 serverWorld
				&& newState.method_26204() != this
				&& world.method_8321(pos) instanceof NpcSpawnerBlockEntity blockEntity) {
			blockEntity.onBroken(serverWorld);
		}
		super.method_9536(state, world, pos, newState, moved);
	}

	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
		// No ticker on the client, so ticking happens only on the server.
		if (world.field_9236) {
			return null;
		}
		return method_31618(
				type,
				NpcSpawnerRegistry.NPC_SPAWNER_ENTITY,
				(tickWorld, pos, tickState, blockEntity) -> NpcSpawnerBlockEntity.tick(tickWorld, pos, tickState, (NpcSpawnerBlockEntity) blockEntity)
		);
	}
}
