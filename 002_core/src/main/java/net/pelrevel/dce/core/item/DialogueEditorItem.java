package net.pelrevel.dce.core.item;

import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

/**
 * Item that acts as the DCE Dochi dialogue authoring tool.
 *
 * <p>Using the item opens the local DCE editor on the client. Using it on a supported custom NPC requests that NPC's dialogue
 * for editing. Players without edit permission, or targeting an unsupported entity, receive a server-side message.</p>
 */
public final class DialogueEditorItem extends class_1792 {
    /**
     * Creates the shared dialogue editor item.
     *
     * @param properties Minecraft item properties
     */
    public DialogueEditorItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /**
     * Permission is checked first. The denial message is sent only where field_9236 is false and
     * openLocalEditor runs only where it is true, so each happens on one side only.
     */
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (!DochiGameEditorUtil.canEdit(player)) {
            if (!level.field_9236) {
                player.method_7353(DochiGameEditorText.translatable("message.dochi.core.edit_permission"), false);
            }
            // Denial returns field_5814 or field_21466 rather than the field_5812 result used
            // below.
            return new class_1271<>(level.field_9236 ? class_1269.field_5814 : class_1269.field_21466, stack);
        }
        if (level.field_9236) {
            DochiGameEditorNetwork.openLocalEditor();
        }
        return new class_1271<>(level.field_9236 ? class_1269.field_5812 : class_1269.field_21466, stack);
    }

    public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 target, class_1268 hand) {
        // Target support is checked before permission, so an unsupported target always gives
        // supported_npc_required and field_5811, even for players who cannot edit.
        if (!DochiGameEditorUtil.isCustomNpc(target)) {
            if (!player.method_37908().field_9236) {
                player.method_7353(DochiGameEditorText.translatable("message.dochi.core.supported_npc_required"), false);
            }
            return class_1269.field_5811;
        }
        if (!DochiGameEditorUtil.canEdit(player)) {
            if (!player.method_37908().field_9236) {
                player.method_7353(DochiGameEditorText.translatable("message.dochi.core.edit_permission"), false);
            }
            return player.method_37908().field_9236 ? class_1269.field_5814 : class_1269.field_21466;
        }
        if (player.method_37908().field_9236) {
            // Only the target's method_5628 id is passed to requestDialogue.
            DochiGameEditorNetwork.requestDialogue(target.method_5628());
        }
        return player.method_37908().field_9236 ? class_1269.field_5812 : class_1269.field_21466;
    }

    /**
     * These are two fixed translated lines; the stack and flag do not change them.
     */
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        tooltip.add(DochiGameEditorText.translatable("item.cobble_npc_core.dialogue_editor.tooltip_1"));
        tooltip.add(DochiGameEditorText.translatable("item.cobble_npc_core.dialogue_editor.tooltip_2"));
    }

    /**
     * Returns the translated item name in a fixed colour.
     */
    @Override
    public class_2561 method_7864(class_1799 stack) {
        return DochiGameEditorText.formatted(
                DochiGameEditorText.translatable("item.dochi_cobblemon_editor.dce_core"),
                class_124.field_1060);
    }
}
