/*
 * Implements the remnant message setter item. Using it on a block loads default_policy.json, turns
 * away non-editors when general use is off, and then either opens the world list (when sneaking)
 * or asks RemnantMarkerPlacementService to place a marker. On a general use, that placement may
 * cost one setter. Using it in the air opens the world list for anyone. isSetter identifies the
 * item by its registry id.
 */
package net.pelrevel.dce.core.remnant;

import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class RemnantMsgSetterItem extends Item {
    /**
     * isSetter compares against this id, and RemnantMsgEntity uses isSetter to decide whether to
     * open the setter screen.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "remnant_msg_setter");

    public RemnantMsgSetterItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context == null) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // The policy is loaded again on every use, on both sides, and always from the default file
        // rather than a per-marker policy.
        RemnantMsgPolicy policy = RemnantMsgStorage.loadPolicy("default_policy.json");
        boolean admin = DochiGameEditorUtil.canEdit(player);
        // Applies only to players without edit rights, and only when the policy disallows general
        // use. Editors skip this check.
        if (!admin && !policy.generalUseAllowed()) {
            if (!level.isClientSide) {
                player.displayClientMessage(DochiGameEditorText.literal("[system] remnant msg setter is not available for general users."), false);
            }
            // The client gets FAIL. The server, which also sends the chat line, gets CONSUME.
            return level.isClientSide ? InteractionResult.FAIL : InteractionResult.CONSUME;
        }
        // When isShiftKeyDown is true, the world list opens instead of a marker being placed.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                RemnantMsgNetwork.openWorldList(serverPlayer);
            }
            return level.isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        if (!level.isClientSide) {
            // Placement runs only on the server, and its result is returned as the item's result.
            RemnantMarkerPlacementService.PlacementResult placement = RemnantMarkerPlacementService.placeFromSetter(context, policy, admin);
            // One item is used up only when all of these hold: placement asks for it, the player
            // lacks edit rights, the policy requires it, and instabuild is false.
            if (placement.consumeSetter() && !admin && policy.consumeSetterOnGeneralUse() && !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
            return placement.result();
        }
        // Only the client reaches this line, so it always gives SUCCESS.
        return level.isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Unlike useOn, this path checks neither the policy nor edit rights before opening
        // the world list.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            RemnantMsgNetwork.openWorldList(serverPlayer);
        }
        // The held stack is returned unchanged, so this use never spends the item.
        return new InteractionResultHolder(level.isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME, stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Two fixed tooltip lines, read from translation keys.
        tooltip.add(DochiGameEditorText.translatable("item.dochi_rpg_maker.remnant_msg_setter.tooltip_1"));
        tooltip.add(DochiGameEditorText.translatable("item.dochi_rpg_maker.remnant_msg_setter.tooltip_2"));
    }

    public static boolean isSetter(ItemStack stack) {
        // Null and empty stacks are false. Otherwise any item registered under ID counts.
        return stack != null && !stack.isEmpty() && ID.equals(DochiRegistryUtil.itemId(stack.getItem()));
    }

    @Override
    public Component getName(ItemStack stack) {
        // Shown in green, and the name is the same for every stack.
        return DochiGameEditorText.formatted(DochiGameEditorText.translatable("item.dochi_rpg_maker.remnant_msg_setter"), ChatFormatting.GREEN);
    }

}
