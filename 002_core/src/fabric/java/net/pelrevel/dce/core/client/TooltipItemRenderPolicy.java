/*
 * Picks rendering choices for the tooltip item: a test for four specific class_1304 slots, the
 * normalized presentation mode, and the display context.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.item.TooltipItemRenderMode;
import net.minecraft.class_1304;
import net.minecraft.class_811;

@Environment(EnvType.CLIENT)
final class TooltipItemRenderPolicy {
    private TooltipItemRenderPolicy() {
    }

    static boolean wearableSlot(class_1304 slot) {
        return slot == class_1304.field_6169 || slot == class_1304.field_6174
                || slot == class_1304.field_6172 || slot == class_1304.field_6166;
    }

    static String presentation(String requestedMode, class_1304 slot) {
        return TooltipItemRenderMode.normalize(requestedMode);
    }

    /**
     * Anything not equipped in 3D uses field_4317; equipped block items get field_4319 and other
     * equipped items get field_4320.
     */
    static class_811 displayContext(boolean equipped3d, boolean blockItem) {
        if (!equipped3d) return class_811.field_4317;
        return blockItem ? class_811.field_4319 : class_811.field_4320;
    }
}
