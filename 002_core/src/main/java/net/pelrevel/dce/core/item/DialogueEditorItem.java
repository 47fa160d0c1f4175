package net.pelrevel.dce.core.item;

import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.network.chat.Component;

/**
 * Item that acts as the DCE Dochi dialogue authoring tool.
 *
 * <p>Using the item opens the local DCE editor on the client. Using it on a supported custom NPC requests that NPC's dialogue
 * for editing. Players without edit permission, or targeting an unsupported entity, receive a server-side message.</p>
 */
public final class DialogueEditorItem extends Item {
    /**
     * Creates the shared dialogue editor item.
     *
     * @param properties Minecraft item properties
     */
    public DialogueEditorItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Permission is checked first. The denial message is sent only where isClientSide is false and
     * openLocalEditor runs only where it is true, so each happens on one side only.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!DochiGameEditorUtil.canEdit(player)) {
            if (!level.isClientSide) {
                player.displayClientMessage(DochiGameEditorText.translatable("message.dochi.core.edit_permission"), false);
            }
            // Denial returns FAIL or CONSUME rather than the SUCCESS result used
            // below.
            return new InteractionResultHolder<>(level.isClientSide ? InteractionResult.FAIL : InteractionResult.CONSUME, stack);
        }
        if (level.isClientSide) {
            DochiGameEditorNetwork.openLocalEditor();
        }
        return new InteractionResultHolder<>(level.isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME, stack);
    }

    /**
     * Right-clicking a block remembers the space on its clicked face as where the chooser's
     * spawn-NPC and spawn-clone actions place the NPC. PASS lets the use go on to open the editor
     * as a click in the air does.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() instanceof ServerPlayer player && DochiGameEditorUtil.canEdit(player)) {
            DochiGameEditorNetwork.rememberCoreSpawnTarget(player, context.getClickedPos().relative(context.getClickedFace()));
        }
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Target support is checked before permission, so an unsupported target always gives
        // supported_npc_required and PASS, even for players who cannot edit.
        if (!DochiGameEditorUtil.isCustomNpc(target)) {
            if (!player.level().isClientSide) {
                player.displayClientMessage(DochiGameEditorText.translatable("message.dochi.core.supported_npc_required"), false);
            }
            return InteractionResult.PASS;
        }
        if (!DochiGameEditorUtil.canEdit(player)) {
            if (!player.level().isClientSide) {
                player.displayClientMessage(DochiGameEditorText.translatable("message.dochi.core.edit_permission"), false);
            }
            return player.level().isClientSide ? InteractionResult.FAIL : InteractionResult.CONSUME;
        }
        if (player.level().isClientSide) {
            // Only the target's getId id is passed to requestDialogue.
            DochiGameEditorNetwork.requestDialogue(target.getId());
        }
        return player.level().isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /**
     * These are two fixed translated lines; the stack and flag do not change them.
     */
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(DochiGameEditorText.translatable("item.cobble_npc_core.dialogue_editor.tooltip_1"));
        tooltip.add(DochiGameEditorText.translatable("item.cobble_npc_core.dialogue_editor.tooltip_2"));
    }

    /**
     * Returns the translated item name in a fixed colour.
     */
    @Override
    public Component getName(ItemStack stack) {
        return DochiGameEditorText.formatted(
                DochiGameEditorText.translatable("item.dochi_cobblemon_editor.dce_core"),
                ChatFormatting.GREEN);
    }
}
