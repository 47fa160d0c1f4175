/*
 * Draws an NPC spawner block whose state marks it as not visible, but only for a local player who
 * passes the edit check and is holding the dialogue editor item. Spawners with VISIBLE set draw
 * nothing here.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.pelrevel.dce.core.DochiGameEditorItems;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.spawner.NpcSpawnerBlock;
import net.pelrevel.dce.core.spawner.NpcSpawnerBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

final class NpcSpawnerInspectionRenderer implements BlockEntityRenderer<NpcSpawnerBlockEntity> {
    private final BlockRenderDispatcher blocks;

    NpcSpawnerInspectionRenderer(BlockEntityRendererProvider.Context context) {
        this.blocks = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(NpcSpawnerBlockEntity spawner, float tickDelta, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = spawner.getBlockState();
        // Spawners whose state has VISIBLE set, and any other block, return here without drawing.
        if (!hidden(state)) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // The held item is matched by its registry key against the dialogue editor id, so any
        // stack of that item counts, in either hand.
        if (DochiGameEditorUtil.canEdit(player) && player.isHolding(stack ->
                DochiGameEditorItems.DIALOGUE_EDITOR_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem())))) {
            // The block's default state is drawn, not the spawner's own state, using the block
            // entity's light and overlay.
            blocks.renderSingleBlock(state.getBlock().defaultBlockState(), pose, buffers, light, overlay);
        }
    }

    static boolean hidden(BlockState state) {
        // True only for an NpcSpawnerBlock whose VISIBLE property is false.
        return state.getBlock() instanceof NpcSpawnerBlock && !state.getValue(NpcSpawnerBlock.VISIBLE);
    }

    @Override
    public int getViewDistance() {
        // Past 24 blocks this renderer is not called, so hidden spawners stay undrawn even for
        // editors.
        return 24;
    }
}
