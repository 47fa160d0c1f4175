/*
 * Draws NPC spawner blocks that are switched to invisible, so that editors can still see and find
 * them. The render pass first checks the block state through hidden(). It then requires that the
 * local player passes the editor check and has a stack whose registry id equals the dialogue
 * editor id. Only then does it draw the block's default state through the block renderer taken
 * from the construction context.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorItems;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.spawner.NpcSpawnerBlock;
import net.pelrevel.dce.core.spawner.NpcSpawnerBlockEntity;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_746;
import net.minecraft.class_776;
import net.minecraft.class_7923;
import net.minecraft.class_827;

@Environment(EnvType.CLIENT)
final class NpcSpawnerInspectionRenderer implements class_827<NpcSpawnerBlockEntity> {
    private final class_776 blocks;

    NpcSpawnerInspectionRenderer(class_5614.class_5615 context) {
        // The block renderer is fetched once here and reused on every frame, so the render method
        // needs nothing else from the context.
        this.blocks = context.method_32141();
    }

    @Override
    public void method_3569(NpcSpawnerBlockEntity spawner, float tickDelta, class_4587 pose,
            class_4597 buffers, int light, int overlay) {
        class_2680 state = spawner.method_11010();
        // Visible spawners are skipped before the player lookup, because normal block rendering
        // already shows them.
        if (!hidden(state)) {
            return;
        }
        class_746 player = class_310.method_1551().field_1724;
        // Hidden spawners are only drawn for editors holding the dialogue editor.
        if (!DochiGameEditorUtil.canEdit(player)
                || !player.method_24520(stack -> DochiGameEditorItems.DIALOGUE_EDITOR_ID
                        .equals(class_7923.field_41178.method_10221(stack.method_7909())))) {
            return;
        }
        // The block's default state is drawn, not the stored state, using the light and overlay
        // values passed in for this block entity.
        this.blocks.method_3353(state.method_26204().method_9564(), pose, buffers,
                light, overlay);
    }

    /**
     * Only true for an NpcSpawnerBlock whose VISIBLE property is false; a state of any other block
     * returns false, so the property is never read there.
     */
    static boolean hidden(class_2680 state) {
        return state.method_26204() instanceof NpcSpawnerBlock
                && !state.method_11654(NpcSpawnerBlock.VISIBLE);
    }

    /**
     * The 24 returned here is the render distance for this block entity, so hidden spawners
     * further away than that are not drawn.
     */
    public int method_33893() {
        return 24;
    }
}
