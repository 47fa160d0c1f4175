package net.pelrevel.dce.core.remnant;

import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class RemnantMsgSetterItem extends class_1792 {
    public static final class_2960 ID = class_2960.method_60655("cobble_npc_core", "remnant_msg_setter");

    public RemnantMsgSetterItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        if (context == null) {
            return class_1269.field_5811;
        }
        class_1937 level = context.method_8045();
        class_1657 player = context.method_8036();
        if (player == null) {
            return class_1269.field_5811;
        }
        // The policy always comes from default_policy.json, whatever file a placed entity names.
        RemnantMsgPolicy policy = RemnantMsgStorage.loadPolicy("default_policy.json");
        boolean admin = DochiGameEditorUtil.canEdit(player);
        // Players without edit rights are stopped only when the policy forbids general use.
        if (!admin && !policy.generalUseAllowed()) {
            if (!level.field_9236) {
                player.method_7353(DochiGameEditorText.literal("[system] remnant msg setter is not available for general users."), false);
            }
            return level.field_9236 ? class_1269.field_5814 : class_1269.field_21466;
        }
        // When method_5715 is true, the world list opens instead of a marker being placed.
        if (player.method_5715()) {
            if (!level.field_9236 && player instanceof class_3222 serverPlayer) {
                RemnantMsgNetwork.openWorldList(serverPlayer);
            }
            return level.field_9236 ? class_1269.field_5812 : class_1269.field_21466;
        }
        if (!level.field_9236) {
            RemnantMarkerPlacementService.PlacementResult placement = RemnantMarkerPlacementService.placeFromSetter(context, policy, admin);
            // One item is used up only when all of these hold: placement asks for it, the player
            // lacks edit rights, the policy requires it, and field_7477 is false.
            if (placement.consumeSetter() && !admin && policy.consumeSetterOnGeneralUse() && !player.method_31549().field_7477) {
                context.method_8041().method_7934(1);
            }
            return placement.result();
        }
        return level.field_9236 ? class_1269.field_5812 : class_1269.field_21466;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // Unlike method_7884, this path checks neither the policy nor edit rights before opening
        // the world list.
        if (!level.field_9236 && player instanceof class_3222 serverPlayer) {
            RemnantMsgNetwork.openWorldList(serverPlayer);
        }
        return new class_1271(level.field_9236 ? class_1269.field_5812 : class_1269.field_21466, stack);
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        tooltip.add(DochiGameEditorText.translatable("item.dochi_rpg_maker.remnant_msg_setter.tooltip_1"));
        tooltip.add(DochiGameEditorText.translatable("item.dochi_rpg_maker.remnant_msg_setter.tooltip_2"));
    }

    public static boolean isSetter(class_1799 stack) {
        // Matches by registry ID. Null or empty stacks never count as setters.
        return stack != null && !stack.method_7960() && ID.equals(DochiRegistryUtil.itemId(stack.method_7909()));
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        return DochiGameEditorText.formatted(DochiGameEditorText.translatable("item.dochi_rpg_maker.remnant_msg_setter"), class_124.field_1060);
    }

}
