/*
 * Runs a dialogue command on the server for a player, optionally tied to an NPC. A command that
 * uses the NPC placeholder is rejected unless a CustomNPCs NPC is given. Placeholders are expanded
 * while a popup presentation context holds the NPC's name and UUID. The result is wrapped in an
 * "execute as … at … run" prefix and dispatched at permission level 4 with output suppressed.
 */
package net.pelrevel.dce.core.runtime;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.popup.PopupPresentationContext;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public final class ContextCommandRuntime {
    private ContextCommandRuntime() {
    }

    /**
     * Returns true once performPrefixedCommand returns without throwing. It returns false for a
     * null player, a rejected NPC placeholder, a blank command, a missing server or a runtime
     * exception.
     */
    public static boolean execute(ServerPlayer player, LivingEntity npc, String rawCommand, String label) {
        if (player == null) {
            return false;
        }
        String command = rawCommand == null ? "" : rawCommand.trim();
        if (DialogueCommandPlaceholders.containsNpc(command) && (npc == null || !DochiGameEditorUtil.isCustomNpc(npc))) {
            player.sendSystemMessage(DochiGameEditorText.translatable("message.dochi.command.npc_context_missing"));
            DochiGameEditorMod.log(label(label) + " command rejected: @npc has no CustomNPCs NPC context; player=" + player.getName().getString() + " command=" + command);
            return false;
        }
        String npcName = npc == null ? "" : npc.getDisplayName().getString();
        String npcUuid = npc == null ? "" : npc.getUUID().toString();
        // Try-with-resources keeps the pushed context open through expansion and dispatch, and
        // closes it on every return path.
        try (var ignored = PopupPresentationContext.push(npcName, npcUuid)) {
            String clean = DialogueCommandPlaceholders.expand(command, commandTargetName(player), player.getUUID().toString(), npcUuid);
            // Strips every leading slash, so "//say hi" becomes "say hi".
            while (clean.startsWith("/")) {
                clean = clean.substring(1);
            }
            // The blank check runs after expansion and stripping, so a command of only "/" is
            // rejected.
            if (clean.isBlank() || player.getServer() == null) {
                return false;
            }
            String target = commandTargetName(player);
            // For player "Steve" and "say hi", this gives "execute as Steve at Steve run say hi".
            // The raised source stack still acts as, and at, the player.
            String contextual = "execute as " + target + " at " + target + " run " + clean;
            try {
                player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4).withSuppressedOutput(), contextual);
                return true;
            } catch (RuntimeException exception) {
                DochiGameEditorMod.log(label(label) + " command failed: " + exception.getMessage());
                return false;
            }
        }
    }

    private static String commandTargetName(ServerPlayer player) {
        try {
            String raw = player.getName().getString().replaceAll("[^A-Za-z0-9_]", "");
            return raw.isBlank() ? "@s" : raw;
        } catch (RuntimeException ignored) {
            return "@s";
        }
    }

    /**
     * Builds the log prefix; a null or blank label gives "Context".
     */
    private static String label(String label) {
        String clean = label == null ? "" : label.trim();
        return clean.isBlank() ? "Context" : clean;
    }
}
