/*
 * Carries the faction overview for one player from server to client as JSON. The compact
 * constructors replace nulls with defaults and clamp progress, so both a freshly built snapshot
 * and one parsed on the client hold only usable values. toJsonString and parse are inverses: each
 * entry's toJson pairs with Entry.fromJson, and optional thresholds are written only when present
 * so they read back as null. Identical snapshots always give identical text, because every key is
 * added in a fixed order.
 */
package net.pelrevel.dce.core.faction;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.text.TextBoxAlignment;

/**
 * What the faction overview shows one player: the factions with points, resolved state and
 * presentation, plus the GUI layout to draw them in. The server builds it
 * ({@link FactionOverviewFactory}) and sends it as JSON; the tracker compares the JSON text to
 * resend only changes, so {@link #toJsonString} writes fields in a fixed order.
 */
public record FactionOverviewSnapshot(boolean available, long revision, String activeGui, JsonObject runtimeGui,
                                      List<Entry> entries) {
    public FactionOverviewSnapshot {
        // An empty activeGui still serializes as a string, so the client never sees a missing key.
        activeGui = activeGui == null ? "" : activeGui;
        runtimeGui = runtimeGui == null ? new JsonObject() : runtimeGui;
        // List.copyOf rejects null elements, so callers must pass entries without null slots.
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    /** No CustomNPCs (or no player): the overview opens with its layout and a notice, no factions. */
    public static FactionOverviewSnapshot unavailable(long revision, String activeGui, JsonObject runtimeGui) {
        // Unavailable snapshots keep the layout so the client can still draw the screen and its
        // notice.
        return new FactionOverviewSnapshot(false, revision, activeGui, runtimeGui, List.of());
    }

    /** Throws for text that is not a snapshot object, so the client can close the overview. */
    public static FactionOverviewSnapshot parse(String json) {
        // Null text is treated as empty text, which never yields an object and so ends in the
        // exception below; malformed text makes Gson throw its own runtime exception first.
        JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("faction overview snapshot is not an object");
        }
        JsonObject root = parsed.getAsJsonObject();
        List<Entry> entries = new ArrayList<>();
        // Array items that are not objects are skipped rather than failing the whole snapshot.
        for (JsonElement value : FactionSettings.array(root, "entries")) {
            if (value != null && value.isJsonObject()) {
                entries.add(Entry.fromJson(value.getAsJsonObject()));
            }
        }
        // Missing top-level keys fall back to unavailable, revision 0 and no GUI name; the layout
        // is deep-copied so the snapshot owns its own tree.
        return new FactionOverviewSnapshot(FactionSettings.bool(root, "available", false),
                FactionSettings.longValue(root, "revision", 0L), FactionSettings.string(root, "activeGui", ""),
                FactionSettings.object(root, "runtimeGui").deepCopy(), entries);
    }

    public String toJsonString() {
        JsonObject root = new JsonObject();
        root.addProperty("available", this.available);
        root.addProperty("revision", this.revision);
        root.addProperty("activeGui", this.activeGui);
        // The stored layout is copied here because the constructor keeps the caller's object as
        // is.
        root.add("runtimeGui", this.runtimeGui.deepCopy());
        JsonArray list = new JsonArray();
        for (Entry entry : this.entries) {
            list.add(entry.toJson());
        }
        root.add("entries", list);
        // Keys were added in a fixed order, so the tracker's text comparison sees a change only
        // when a value differs.
        return root.toString();
    }

    /**
     * One faction row. stateMinPoints is null for a state without a lower bound, and
     * nextMinPoints is null for the top state.
     */
    public record Entry(int factionId, String factionName, String factionColor, int points, String stateId,
                        String stateName, String stateColor, String stateDescription, Integer stateMinPoints,
                        Integer nextMinPoints, String nextStateId, String nextStateName, String nextStateColor,
                        double progress, int pointsToNext, FactionSettings.Media iconMedia,
                        FactionSettings.Media bannerMedia, String description, int sortOrder, String category,
                        List<FactionSettings.TextStyle> descriptionStyles, TextBoxAlignment descriptionAlignment) {
        /**
         * Names, ids and descriptions default to empty, while faction and state colours default to
         * white. nextStateColor defaults to empty instead, which marks the absence of a next
         * state.
         */
        public Entry {
            factionName = factionName == null ? "" : factionName;
            factionColor = factionColor == null ? "#FFFFFF" : factionColor;
            stateId = stateId == null ? "" : stateId;
            stateName = stateName == null ? "" : stateName;
            stateColor = stateColor == null ? "#FFFFFF" : stateColor;
            stateDescription = stateDescription == null ? "" : stateDescription;
            nextStateId = nextStateId == null ? "" : nextStateId;
            nextStateName = nextStateName == null ? "" : nextStateName;
            nextStateColor = nextStateColor == null ? "" : nextStateColor;
            // Progress is a fraction of the way to the next state: 1.4 becomes 1.0, -0.2 becomes
            // 0.0, and NaN or infinity become 0.0.
            progress = Double.isFinite(progress) ? Math.max(0.0D, Math.min(1.0D, progress)) : 0.0D;
            iconMedia = iconMedia == null ? FactionSettings.Media.empty("stretch") : iconMedia;
            // Missing pictures become empty stretch media, so toJson can always call Media.toJson.
            bannerMedia = bannerMedia == null ? FactionSettings.Media.empty("stretch") : bannerMedia;
            description = description == null ? "" : description;
            category = category == null ? "" : category;
            descriptionStyles = descriptionStyles == null ? List.of() : List.copyOf(descriptionStyles);
            descriptionAlignment = descriptionAlignment == null ? TextBoxAlignment.LEFT : descriptionAlignment;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("factionId", this.factionId);
            json.addProperty("factionName", this.factionName);
            json.addProperty("factionColor", this.factionColor);
            json.addProperty("points", this.points);
            json.addProperty("stateId", this.stateId);
            json.addProperty("stateName", this.stateName);
            json.addProperty("stateColor", this.stateColor);
            json.addProperty("stateDescription", this.stateDescription);
            // A null threshold is left out entirely; optionalInt turns the absent key back into
            // null, so "no lower bound" survives the round trip.
            if (this.stateMinPoints != null) {
                json.addProperty("stateMinPoints", this.stateMinPoints);
            }
            if (this.nextMinPoints != null) {
                json.addProperty("nextMinPoints", this.nextMinPoints);
            }
            json.addProperty("nextStateId", this.nextStateId);
            json.addProperty("nextStateName", this.nextStateName);
            json.addProperty("nextStateColor", this.nextStateColor);
            json.addProperty("progress", this.progress);
            json.addProperty("pointsToNext", this.pointsToNext);
            json.add("iconMedia", this.iconMedia.toJson());
            json.add("bannerMedia", this.bannerMedia.toJson());
            json.addProperty("description", this.description);
            json.addProperty("sortOrder", this.sortOrder);
            json.addProperty("category", this.category);
            // Each style is flattened into plain fields here and rebuilt from this array in
            // fromJson.
            JsonArray styles = new JsonArray();
            for (FactionSettings.TextStyle style : this.descriptionStyles) {
                JsonObject value = new JsonObject();
                value.addProperty("start", style.start());
                value.addProperty("end", style.end());
                value.addProperty("color", style.color());
                value.addProperty("bold", style.bold());
                value.addProperty("italic", style.italic());
                value.addProperty("underline", style.underline());
                value.addProperty("strikethrough", style.strikethrough());
                styles.add(value);
            }
            json.add("descriptionStyles", styles);
            // The alignment uses the same key helper as TextBoxAlignment.from in fromJson, so both
            // sides agree on the key name.
            TextBoxAlignment.put(json, TextBoxAlignment.key("description"), this.descriptionAlignment);
            return json;
        }

        /**
         * A missing factionId reads as -1, and missing points or pointsToNext read as 0. The media
         * readers get no legacy texture, so a received picture comes only from its media object,
         * and an image path containing ".." throws IllegalArgumentException out of parse.
         */
        static Entry fromJson(JsonObject json) {
            // The description is read first because its length is handed to the style reader for
            // the ranges that apply to it.
            String description = FactionSettings.string(json, "description", "");
            return new Entry(FactionSettings.integer(json, "factionId", -1),
                    FactionSettings.string(json, "factionName", ""), FactionSettings.string(json, "factionColor", "#FFFFFF"),
                    FactionSettings.integer(json, "points", 0), FactionSettings.string(json, "stateId", ""),
                    FactionSettings.string(json, "stateName", ""), FactionSettings.string(json, "stateColor", "#FFFFFF"),
                    FactionSettings.string(json, "stateDescription", ""), optionalInt(json, "stateMinPoints"),
                    optionalInt(json, "nextMinPoints"), FactionSettings.string(json, "nextStateId", ""),
                    FactionSettings.string(json, "nextStateName", ""), FactionSettings.string(json, "nextStateColor", ""),
                    FactionSettings.decimal(json, "progress"), FactionSettings.integer(json, "pointsToNext", 0),
                    FactionSettings.Media.fromJson(FactionSettings.object(json, "iconMedia"), "", "Faction icon"),
                    FactionSettings.Media.fromJson(FactionSettings.object(json, "bannerMedia"), "", "Faction banner"),
                    description, FactionSettings.integer(json, "sortOrder", 0), FactionSettings.string(json, "category", ""),
                    FactionTextStyleSupport.styles(FactionSettings.array(json, "descriptionStyles"), description.length()),
                    TextBoxAlignment.from(json, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT));
        }

        /**
         * Only a present primitive counts: a JSON null or an absent key gives null, while a
         * primitive that is not a number (such as "abc") falls back to 0 through
         * FactionSettings.integer.
         */
        private static Integer optionalInt(JsonObject json, String key) {
            return json.has(key) && json.get(key).isJsonPrimitive() ? FactionSettings.integer(json, key, 0) : null;
        }
    }
}
