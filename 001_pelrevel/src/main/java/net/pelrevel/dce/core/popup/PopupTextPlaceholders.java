/*
 * Fills player and NPC placeholders in popup text. For each key, the ${key}, {key} and %key% forms
 * are replaced first, then the bare @player or @npc token as a whole word. A null or blank name or
 * id skips its own replacements, so that placeholder stays in the text as written.
 */
package net.pelrevel.dce.core.popup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PopupTextPlaceholders {
    private static final Pattern NPC_TOKEN = Pattern.compile("(?<![A-Za-z0-9_])@npc(?![A-Za-z0-9_])");
    private static final Pattern PLAYER_TOKEN = Pattern.compile("(?<![A-Za-z0-9_])@player(?![A-Za-z0-9_])");
    private PopupTextPlaceholders() {}
    public static String resolve(String value, String playerName, String playerUuid, String npcName, String npcUuid) {
        String result = value == null ? "" : value;
        String player = clean(playerName), playerId = clean(playerUuid), npc = clean(npcName), npcId = clean(npcUuid);
        if (!player.isBlank()) {
            result = replaceForms(result, "player", player);
            // quoteReplacement makes a name containing $ or \ appear literally instead of being
            // read as a group reference.
            result = PLAYER_TOKEN.matcher(result).replaceAll(Matcher.quoteReplacement(player));
        }
        // ${uuid} is replaced before {uuid}, because the reverse order would turn "${uuid}" into
        // "$" followed by the id.
        if (!playerId.isBlank()) result = result.replace("${uuid}", playerId).replace("{uuid}", playerId).replace("%uuid%", playerId);
        if (!npc.isBlank()) {
            result = replaceForms(result, "npc", npc);
            result = NPC_TOKEN.matcher(result).replaceAll(Matcher.quoteReplacement(npc));
            // The raw NPC id is shown by name only when the NPC name is also present; with a blank
            // name this block is skipped.
            if (!npcId.isBlank()) result = result.replace(npcId, npc);
        }
        return result;
    }
    private static String replaceForms(String value, String key, String replacement) {
        return value.replace("${" + key + "}", replacement).replace("{" + key + "}", replacement).replace("%" + key + "%", replacement);
    }
    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
