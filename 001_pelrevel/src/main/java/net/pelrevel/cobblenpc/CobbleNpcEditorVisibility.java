/*
 * Decides, on the client side, whether a hidden NPC should be shown to a viewer who can edit and
 * holds an editor tool.
 */
package net.pelrevel.cobblenpc;

import java.util.Objects;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CobbleNpcEditorVisibility {
    /**
     * The default supplier returns null, so revealLocally stays false until setClientViewer
     * installs a real viewer; volatile makes a replacement visible across threads.
     */
    private static volatile Supplier<Player> clientViewer = () -> null;

    private CobbleNpcEditorVisibility() {
    }

    public static void setClientViewer(Supplier<Player> viewer) {
        clientViewer = Objects.requireNonNull(viewer);
    }

    /**
     * Server-side entities never reveal here, because only the client level is checked.
     */
    public static boolean revealLocally(LivingEntity npc) {
        return npc != null
                && npc.level().isClientSide
                && canReveal(npc, clientViewer.get());
    }

    public static boolean canReveal(LivingEntity npc, Player player) {
        if (player == null || !DochiGameEditorUtil.canEdit(player)) {
            return false;
        }
        // All three conditions must hold: the player has edit rights, an editor tool is in either
        // hand, and the NPC is hidden.
        return (isEditorTool(player.getMainHandItem()) || isEditorTool(player.getOffhandItem()))
                && CobbleNpcLifecycle.hidden(npc);
    }

    public static boolean isEditorTool(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only the two item ids declared below count as editor tools.
        return DCE_DEFINITION_EDITOR.equals(id) || DRM_DIALOGUE_EDITOR.equals(id);
    }

    private static final ResourceLocation DRM_DIALOGUE_EDITOR =
            ResourceLocation.fromNamespaceAndPath("dochi_rpg_maker", "dialogue_editor");
    private static final ResourceLocation DCE_DEFINITION_EDITOR =
            ResourceLocation.fromNamespaceAndPath("dochi_cobblemon_editor", "dce_core");
}
