package net.pelrevel.dce.core.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Placeholders a dialogue command may hold, filled in just before it runs: "@npc" (also "{npc}")
 * becomes the talking NPC's UUID, so the command targets that entity like a selector would;
 * "{player}" the player's name and "{player_uuid}" the player's UUID. "@npc" counts only as a
 * whole word, so "@npcs" or an e-mail-like "a@npc.x" are left alone.
 */
public final class DialogueCommandPlaceholders {
    private static final Pattern NPC = Pattern.compile("(?<![\\w@])@npc(?![\\w])|\\{npc\\}");

    private DialogueCommandPlaceholders() {
    }

    public static boolean containsNpc(String command) {
        return command != null && NPC.matcher(command).find();
    }

    /** Puts the NPC's UUID in place of its placeholders; a blank UUID leaves the text as it is. */
    public static String replaceNpc(String command, String npcUuid) {
        if (command == null) return "";
        if (npcUuid == null || npcUuid.isBlank()) return command;
        return NPC.matcher(command).replaceAll(Matcher.quoteReplacement(npcUuid));
    }

    public static String expand(String command, String playerName, String playerUuid, String npcUuid) {
        String expanded = replaceNpc(command, npcUuid);
        expanded = expanded.replace("{player_uuid}", playerUuid == null ? "" : playerUuid);
        return expanded.replace("{player}", playerName == null ? "" : playerName);
    }
}
