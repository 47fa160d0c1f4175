package net.pelrevel.dce.core.runtime;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.popup.PopupPresentationContext;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

public final class ContextCommandRuntime {
    private ContextCommandRuntime() {
    }

    public static boolean execute(class_3222 player, class_1309 npc, String rawCommand, String label) {
        if (player == null) {
            return false;
        }
        String command = rawCommand == null ? "" : rawCommand.trim();
        // The player is told why and the refusal is logged, so @npc never expands against a
        // missing or non-CustomNPCs entity.
        if (DialogueCommandPlaceholders.containsNpc(command) && (npc == null || !DochiGameEditorUtil.isCustomNpc(npc))) {
            player.method_43496(DochiGameEditorText.translatable("message.dochi.command.npc_context_missing"));
            DochiGameEditorMod.log(label(label) + " command rejected: @npc has no CustomNPCs NPC context; player=" + player.method_5477().getString() + " command=" + command);
            return false;
        }
        String npcName = npc == null ? "" : npc.method_5476().getString();
        String npcUuid = npc == null ? "" : npc.method_5667().toString();
        // The NPC's name and UUID stay pushed until this block closes, so popups opened by the
        // command see them. Without an NPC both are empty.
        try (var ignored = PopupPresentationContext.push(npcName, npcUuid)) {
            String clean = DialogueCommandPlaceholders.expand(command, commandTargetName(player), player.method_5667().toString(), npcUuid);
            // Leading slashes are removed: "//say hi" becomes "say hi", because the text is
            // appended after "run".
            while (clean.startsWith("/")) {
                clean = clean.substring(1);
            }
            if (clean.isBlank() || player.method_5682() == null) {
                return false;
            }
            String target = commandTargetName(player);
            // Example: "execute as Player1 at Player1 run say hi".
            String contextual = "execute as " + target + " at " + target + " run " + clean;
            try {
                player.method_5682().method_3734().method_44252(player.method_5671().method_9206(4).method_9217(), contextual);
                return true;
            } catch (RuntimeException exception) {
                DochiGameEditorMod.log(label(label) + " command failed: " + exception.getMessage());
                return false;
            }
        }
    }

    private static String commandTargetName(class_3222 player) {
        try {
            // Only A-Z, a-z, 0-9 and _ are kept for use as a selector. A blank result or a thrown
            // lookup falls back to @s.
            String raw = player.method_5477().getString().replaceAll("[^A-Za-z0-9_]", "");
            return raw.isBlank() ? "@s" : raw;
        } catch (RuntimeException ignored) {
            return "@s";
        }
    }

    private static String label(String label) {
        String clean = label == null ? "" : label.trim();
        return clean.isBlank() ? "Context" : clean;
    }
}
