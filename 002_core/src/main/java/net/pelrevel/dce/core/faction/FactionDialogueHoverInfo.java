/*
 * Builds the faction details shown when hovering an NPC in dialogue: the NPC's CustomNPCs faction,
 * the player's points for it, and a relation name and color resolved from settings. A disabled
 * instance is returned when the feature is off or data is missing.
 */
package net.pelrevel.dce.core.faction;

import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public record FactionDialogueHoverInfo(boolean enabled, int factionId, String factionName, String factionColor,
                                       int points, String relationName, String relationColor) {
    /**
     * Normalization order matters because relationColor falls back to the already cleaned
     * factionColor. For example, " #ff8800" becomes "#FF8800", and a relation color of "red" then
     * becomes "#FF8800". A disabled instance always has factionId -1 and 0 points.
     */
    public FactionDialogueHoverInfo {
        factionName = safe(factionName);
        factionColor = safeColor(factionColor, "#FFFFFF");
        relationName = safe(relationName);
        relationColor = safeColor(relationColor, factionColor);
        if (!enabled) {
            factionId = -1;
            points = 0;
        }
    }

    public static FactionDialogueHoverInfo create(ServerPlayer player, LivingEntity npc) {
        FactionSettings settings = FactionSettingsStorage.load();
        // Settings are loaded from storage on every call, even when the player or NPC is null.
        if (player == null || npc == null || !settings.dialogueNpcFactionHover()) return disabled();
        CustomNpcFactionAdapter.FactionDefinition faction = CustomNpcFactionAdapter.faction(npc);
        if (faction == null || faction.id() < 0) return disabled();
        Map<Integer, Integer> recorded = CustomNpcFactionAdapter.recordedPoints(player);
        // A faction with no recorded entry for this player uses the faction's defaultPoints.
        int points = recorded.getOrDefault(faction.id(), faction.defaultPoints());
        FactionStateResolver.Result relation = FactionStateResolver.resolve(settings, faction, points);
        return new FactionDialogueHoverInfo(true, faction.id(), faction.name(), FactionStateResolver.hexColor(faction.color()), points, relation.name(), relation.color());
    }

    public static FactionDialogueHoverInfo disabled() {
        return new FactionDialogueHoverInfo(false, -1, "", "#FFFFFF", 0, "", "#FFFFFF");
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static String safeColor(String value, String fallback) {
        String clean = safe(value).toUpperCase(Locale.ROOT);
        return clean.matches("#[0-9A-F]{6}") ? clean : fallback;
    }
}
