/*
 * Builds the faction overview snapshot sent to a player, together with the GUI layout used to
 * display it. create() returns an unavailable snapshot when there is no player or CustomNPCs is
 * missing. Otherwise it collects the visible factions, resolves each one's points and relation
 * state, attaches presentation settings, and sorts the entries. Layout JSON is read from server
 * storage with fallbacks down to a built-in preset.
 */
package net.pelrevel.dce.core.faction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.layout.LayoutModeProfiles;
import net.pelrevel.dce.core.layout.LayoutPresetFactory;
import net.minecraft.server.level.ServerPlayer;

public final class FactionOverviewFactory {
    private FactionOverviewFactory() {}

    public static FactionOverviewSnapshot create(ServerPlayer player) {
        FactionSettings settings = FactionSettingsStorage.load();
        // The layout is loaded before the availability check, so even an unavailable snapshot
        // carries a layout.
        JsonObject runtimeGui = loadRuntimeGui(settings.activeGui());
        if (player == null || !CustomNpcFactionAdapter.available()) {
            return FactionOverviewSnapshot.unavailable(settings.revision(), settings.activeGui(), runtimeGui);
        }
        Map<Integer, Integer> recorded = CustomNpcFactionAdapter.recordedPoints(player);
        List<FactionOverviewSnapshot.Entry> entries = new ArrayList<>();
        for (CustomNpcFactionAdapter.FactionDefinition faction : CustomNpcFactionAdapter.factions()) {
            // Hidden factions are always left out. Factions the player has no record for are shown
            // only when allVisible is set, and then they use defaultPoints.
            if (faction.hidden()) continue;
            boolean known = recorded.containsKey(faction.id());
            if (!settings.allVisible() && !known) continue;
            int points = known ? recorded.get(faction.id()) : faction.defaultPoints();
            FactionStateResolver.Result state = FactionStateResolver.resolve(settings, faction, points);
            FactionSettings.Presentation presentation = settings.presentation(faction.id());
            entries.add(new FactionOverviewSnapshot.Entry(faction.id(), faction.name(), FactionStateResolver.hexColor(faction.color()),
                    points, state.id(), state.name(), state.color(), state.description(), state.minPoints(), state.nextMinPoints(), state.nextId(),
                    state.nextName(), state.nextColor(), state.progress(), state.pointsToNext(), presentation.icon(),
                    presentation.banner(), presentation.description(), presentation.sortOrder(), presentation.category(),
                    presentation.descriptionStyles(), presentation.descriptionAlignment()));
        }
        // Maps each configured faction id to its position in the list. A duplicate id keeps its
        // last position because put overwrites the earlier one.
        Map<Integer, Integer> explicitOrder = new HashMap<>();
        for (int index = 0; index < settings.factionOrder().size(); index++) {
            explicitOrder.put(settings.factionOrder().get(index), index);
        }
        // Factions in the configured order come first; the rest get Integer.MAX_VALUE and sort
        // after them by sortOrder, then by name ignoring case, then by id. For example, with an
        // order of [5, 2], faction 5 comes first, faction 2 second, and all others after.
        entries.sort(Comparator
                .comparingInt((FactionOverviewSnapshot.Entry entry) -> explicitOrder.getOrDefault(entry.factionId(), Integer.MAX_VALUE))
                .thenComparingInt(FactionOverviewSnapshot.Entry::sortOrder)
                .thenComparing(FactionOverviewSnapshot.Entry::factionName, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(FactionOverviewSnapshot.Entry::factionId));
        return new FactionOverviewSnapshot(true, settings.revision(), settings.activeGui(), runtimeGui, entries);
    }

    /**
     * Tries the requested file, then default_faction_gui.json, then the built-in faction preset.
     * The case-insensitive check avoids reading the default file a second time when it was already
     * the requested one.
     */
    public static JsonObject loadRuntimeGui(String activeGui) {
        String preferred = activeGui == null || activeGui.isBlank() ? "default_faction_gui.json" : activeGui;
        JsonObject loaded = loadFactionGui(preferred);
        if (loaded != null) return loaded;
        if (!"default_faction_gui.json".equalsIgnoreCase(preferred)) {
            loaded = loadFactionGui("default_faction_gui.json");
            if (loaded != null) return loaded;
        }
        return LayoutPresetFactory.preset(LayoutModeProfiles.forGuiType("faction"));
    }

    /**
     * Text that is blank, not an object, or fails to parse gives false instead of an exception.
     */
    public static boolean isFactionGui(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed != null && parsed.isJsonObject() && isFactionGui(parsed.getAsJsonObject());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean isFactionGui(JsonObject root) {
        if (root == null) return false;
        JsonElement type = root.get("guiType");
        // guiType must be a primitive equal to "faction", and the comparison is case-sensitive.
        return type != null && type.isJsonPrimitive() && "faction".equals(type.getAsString());
    }

    /**
     * Storage errors, parse errors and non-faction layouts all give null, which sends
     * loadRuntimeGui on to its next fallback.
     */
    private static JsonObject loadFactionGui(String path) {
        try {
            String json = ServerJsonStorage.load("gui", path);
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed == null || !parsed.isJsonObject() || !isFactionGui(parsed.getAsJsonObject())) return null;
            return parsed.getAsJsonObject().deepCopy();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
