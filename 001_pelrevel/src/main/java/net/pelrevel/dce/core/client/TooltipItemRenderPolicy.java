/*
 * Maps tooltip placement inputs to a normalized presentation mode and an item display context,
 * keeping no state.
 */
package net.pelrevel.dce.core.client;

import net.pelrevel.dce.core.item.TooltipItemRenderMode;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Stateless placement choices for the tooltip item.
 */
final class TooltipItemRenderPolicy {
    private TooltipItemRenderPolicy() {}

    static boolean wearableSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.FEET;
    }

    /**
     * The result comes only from normalizing the requested mode.
     */
    static String presentation(String requestedMode, EquipmentSlot ignoredSlot) {
        return TooltipItemRenderMode.normalize(requestedMode);
    }

    /**
     * Flat rendering uses GUI; equipped 3D rendering uses FIXED for block items and
     * THIRD_PERSON_RIGHT_HAND for all others.
     */
    static ItemDisplayContext displayContext(boolean equipped3d, boolean blockItem) {
        if (!equipped3d) return ItemDisplayContext.GUI;
        return blockItem ? ItemDisplayContext.FIXED : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

}
