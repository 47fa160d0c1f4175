package net.pelrevel.dce.core.faction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.text.TextBoxAlignment;

/**
 * The faction settings the faction editor saves (factions/settings.json) and the overview and
 * dialogue hover read: which relation states a faction's points map to, how each faction is
 * presented (icon, banner, description, order, category), which GUI the overview uses and which
 * factions a player sees.
 *
 * <p>States come in two modes. "native" keeps CustomNPCs' own three relations (unfriendly below
 * the faction's neutral points, friendly from its friendly points) and only renames and colours
 * them; "custom" replaces them by a list of states, each starting at its minPoints. The global
 * profile lives at the root; a faction may carry its own profile under "stateOverrides".</p>
 *
 * <p>{@link #fromJson} normalizes a copy and throws {@link IllegalArgumentException} for a draft
 * that cannot be used (a picture path leaving the image folder), so the editor can refuse to save
 * it. A custom profile without states resolves like the native one until states are added.</p>
 */
public final class FactionSettings {
    public static final String DEFAULT_GUI = "default_faction_gui.json";
    public static final List<String> NATIVE_STATES = List.of("unfriendly", "neutral", "friendly");
    private static final Map<String, String> NATIVE_NAMES = Map.of(
            "unfriendly", "Unfriendly", "neutral", "Neutral", "friendly", "Friendly");
    private static final Map<String, String> NATIVE_COLORS = Map.of(
            "unfriendly", "#FF5555", "neutral", "#FFFF55", "friendly", "#55FF55");

    private final JsonObject root;

    private FactionSettings(JsonObject root) {
        this.root = root;
    }

    /** Native states, known factions only, the default faction GUI and no hover in dialogues. */
    public static FactionSettings defaults() {
        return fromJson(new JsonObject());
    }

    public static FactionSettings fromJson(JsonObject source) {
        JsonObject root = source == null ? new JsonObject() : source.deepCopy();
        root.addProperty("revision", Math.max(0L, longValue(root, "revision", 0L)));
        String gui = string(root, "activeGui", "").trim();
        root.addProperty("activeGui", gui.isBlank() ? DEFAULT_GUI : gui);
        root.addProperty("visibilityMode", "all_visible".equals(string(root, "visibilityMode", "known")) ? "all_visible" : "known");
        root.addProperty("dialogueNpcFactionHover", bool(root, "dialogueNpcFactionHover", false));
        normalizeProfile(root);
        JsonObject overrides = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object(root, "stateOverrides").entrySet()) {
            int id = parseId(entry.getKey());
            if (id >= 0 && entry.getValue() != null && entry.getValue().isJsonObject()) {
                JsonObject profile = entry.getValue().getAsJsonObject().deepCopy();
                normalizeProfile(profile);
                overrides.add(Integer.toString(id), profile);
            }
        }
        root.add("stateOverrides", overrides);
        JsonObject factions = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object(root, "factions").entrySet()) {
            int id = parseId(entry.getKey());
            if (id >= 0 && entry.getValue() != null && entry.getValue().isJsonObject()) {
                factions.add(Integer.toString(id), entry.getValue().getAsJsonObject().deepCopy());
            }
        }
        root.add("factions", factions);
        JsonArray order = new JsonArray();
        Set<Integer> seen = new LinkedHashSet<>();
        for (JsonElement value : array(root, "factionOrder")) {
            try {
                int id = value.getAsInt();
                if (id >= 0 && seen.add(id)) {
                    order.add(id);
                }
            } catch (RuntimeException ignored) {
                // A non-number in the order list is dropped.
            }
        }
        root.add("factionOrder", order);
        FactionSettings settings = new FactionSettings(root);
        // Presentations are parsed once here so a broken media entry fails the load, not the overview.
        for (String key : factions.keySet()) {
            settings.presentation(Integer.parseInt(key));
        }
        return settings;
    }

    /** A copy of the normalized JSON. */
    public JsonObject toJson() {
        return this.root.deepCopy();
    }

    /** Counts saves, so an editor can tell that the file changed under it. */
    public long revision() {
        return longValue(this.root, "revision", 0L);
    }

    public FactionSettings withRevision(long revision) {
        JsonObject copy = this.root.deepCopy();
        copy.addProperty("revision", Math.max(0L, revision));
        return new FactionSettings(copy);
    }

    public String activeGui() {
        return string(this.root, "activeGui", DEFAULT_GUI);
    }

    /** True when the overview lists every faction, not only those the player has points with. */
    public boolean allVisible() {
        return "all_visible".equals(string(this.root, "visibilityMode", "known"));
    }

    public boolean dialogueNpcFactionHover() {
        return bool(this.root, "dialogueNpcFactionHover", false);
    }

    /** Faction ids in the order the editor arranged them; unlisted factions follow. */
    public List<Integer> factionOrder() {
        List<Integer> result = new ArrayList<>();
        for (JsonElement value : array(this.root, "factionOrder")) {
            result.add(value.getAsInt());
        }
        return List.copyOf(result);
    }

    /** How one faction is shown; a faction without an entry is shown plainly. */
    public Presentation presentation(int factionId) {
        JsonElement value = object(this.root, "factions").get(Integer.toString(factionId));
        if (value == null || !value.isJsonObject()) {
            return Presentation.empty();
        }
        JsonObject entry = value.getAsJsonObject();
        String description = string(entry, "description", "");
        return new Presentation(
                Media.fromJson(existingObject(entry, "iconMedia"), string(entry, "iconTexture", ""), "Faction icon"),
                Media.fromJson(existingObject(entry, "bannerMedia"), string(entry, "bannerTexture", ""), "Faction banner"),
                description,
                integer(entry, "sortOrder", 0),
                string(entry, "category", "").trim(),
                FactionTextStyleSupport.styles(array(entry, "descriptionStyles"), description.length()),
                TextBoxAlignment.from(entry, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT));
    }

    /** The state profile used for a faction: its override when it has one, else the global one. */
    JsonObject stateProfile(int factionId) {
        JsonElement value = object(this.root, "stateOverrides").get(Integer.toString(factionId));
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : this.root;
    }

    static boolean customMode(JsonObject profile) {
        return "custom".equals(string(profile, "mode", "native"));
    }

    /** Name, colour and description of a native state, with CustomNPCs' wording as the default. */
    static State nativeState(JsonObject profile, String id) {
        JsonObject state = object(object(profile, "nativeStates"), id);
        String name = string(state, "name", "").trim();
        return new State(id, 0, name.isBlank() ? NATIVE_NAMES.get(id) : name,
                color(string(state, "color", ""), NATIVE_COLORS.get(id)), string(state, "description", ""));
    }

    /** Custom states in ascending minPoints; equal thresholds keep their list order. */
    static List<State> customStates(JsonObject profile) {
        List<State> states = new ArrayList<>();
        for (JsonElement value : array(profile, "states")) {
            if (value == null || !value.isJsonObject()) {
                continue;
            }
            JsonObject state = value.getAsJsonObject();
            states.add(new State(string(state, "id", ""), integer(state, "minPoints", 0),
                    string(state, "name", "State"), color(string(state, "color", ""), "#FFFFFF"),
                    string(state, "description", "")));
        }
        states.sort((left, right) -> Integer.compare(left.minPoints(), right.minPoints()));
        return states;
    }

    private static void normalizeProfile(JsonObject profile) {
        profile.addProperty("mode", "custom".equals(string(profile, "mode", "native")) ? "custom" : "native");
        JsonObject nativeStates = object(profile, "nativeStates");
        for (String id : NATIVE_STATES) {
            JsonObject state = object(nativeStates, id);
            state.addProperty("name", string(state, "name", NATIVE_NAMES.get(id)));
            state.addProperty("color", string(state, "color", NATIVE_COLORS.get(id)));
            state.addProperty("description", string(state, "description", ""));
        }
        profile.add("nativeStates", nativeStates);
        JsonArray states = new JsonArray();
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement value : array(profile, "states")) {
            if (value == null || !value.isJsonObject()) {
                continue;
            }
            JsonObject state = value.getAsJsonObject().deepCopy();
            String id = string(state, "id", "").trim();
            if (id.isBlank() || !ids.add(id)) {
                id = "state_" + (states.size() + 1);
                while (!ids.add(id)) {
                    id = id + "_";
                }
            }
            state.addProperty("id", id);
            state.addProperty("minPoints", integer(state, "minPoints", 0));
            state.addProperty("name", string(state, "name", "State"));
            state.addProperty("color", string(state, "color", "#FFFFFF"));
            state.addProperty("description", string(state, "description", ""));
            states.add(state);
        }
        profile.add("states", states);
    }

    /** "#RRGGBB" in upper case; anything else (blank, names, short forms) gives the fallback. */
    static String color(String value, String fallback) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if (!clean.startsWith("#")) {
            clean = "#" + clean;
        }
        return clean.matches("#[0-9A-F]{6}") ? clean : fallback;
    }

    private static int parseId(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException invalid) {
            return -1;
        }
    }

    static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        if (value != null && value.isJsonObject()) {
            return value.getAsJsonObject();
        }
        JsonObject result = new JsonObject();
        if (parent != null) {
            parent.add(key, result);
        }
        return result;
    }

    /** The object under {@code key}, or null; reading settings never adds keys to them. */
    private static JsonObject existingObject(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    static JsonArray array(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    static long longValue(JsonObject object, String key, long fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    static double decimal(JsonObject object, String key) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? 0.0D : value.getAsDouble();
        } catch (RuntimeException ignored) {
            return 0.0D;
        }
    }

    static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** One relation state as the resolver walks them. */
    record State(String id, int minPoints, String name, String color, String description) {
    }

    /** How one faction is shown in the overview. */
    public record Presentation(Media icon, Media banner, String description, int sortOrder, String category,
                               List<TextStyle> descriptionStyles, TextBoxAlignment descriptionAlignment) {
        public Presentation {
            icon = icon == null ? Media.empty("stretch") : icon;
            banner = banner == null ? Media.empty("stretch") : banner;
            description = description == null ? "" : description;
            category = category == null ? "" : category;
            descriptionStyles = descriptionStyles == null ? List.of() : List.copyOf(descriptionStyles);
            descriptionAlignment = descriptionAlignment == null ? TextBoxAlignment.LEFT : descriptionAlignment;
        }

        public static Presentation empty() {
            return new Presentation(Media.empty("stretch"), Media.empty("stretch"), "", 0, "", List.of(),
                    TextBoxAlignment.LEFT);
        }
    }

    /**
     * A faction picture: an item (id, count, size in pixels) or an image file with its fit,
     * optional crop and source size, as the GUI maker's media picker hands it back. Older settings
     * held only an image path under "iconTexture"/"bannerTexture", which is still read.
     */
    public record Media(String mode, String image, String imageFit, boolean cropEnabled,
                        int cropX, int cropY, int cropW, int cropH, int sourceW, int sourceH,
                        String itemId, int itemCount, int itemSize) {
        public Media {
            mode = "item".equals(mode) ? "item" : "image";
            image = image == null ? "" : image.trim().replace('\\', '/');
            imageFit = "contain".equals(imageFit) ? "contain" : "stretch";
            cropX = Math.max(0, cropX);
            cropY = Math.max(0, cropY);
            cropW = Math.max(0, cropW);
            cropH = Math.max(0, cropH);
            sourceW = Math.max(0, sourceW);
            sourceH = Math.max(0, sourceH);
            itemId = itemId == null ? "" : itemId.trim();
            itemCount = Math.max(1, Math.min(999, itemCount));
            itemSize = Math.max(8, Math.min(256, itemSize));
        }

        /** No picture: image mode without an image, with the given fit. */
        public static Media empty(String imageFit) {
            return new Media("image", "", imageFit, false, 0, 0, 0, 0, 0, 0, "", 1, 16);
        }

        /**
         * Reads a media object; an empty one falls back to the legacy texture path. The label
         * names the picture in the error raised for an image path that leaves the image folder.
         */
        public static Media fromJson(JsonObject media, String legacyTexture, String label) {
            Media result;
            if (media != null && media.size() > 0) {
                result = new Media(string(media, "mode", "image"), string(media, "image", ""),
                        string(media, "imageFit", "stretch"), bool(media, "cropEnabled", false),
                        integer(media, "cropX", 0), integer(media, "cropY", 0),
                        integer(media, "cropW", 0), integer(media, "cropH", 0),
                        integer(media, "sourceW", 0), integer(media, "sourceH", 0),
                        string(media, "itemId", ""), integer(media, "itemCount", 1),
                        integer(media, "itemSize", 16));
            } else if (legacyTexture != null && !legacyTexture.isBlank()) {
                result = new Media("image", legacyTexture, "stretch", false, 0, 0, 0, 0, 0, 0, "", 1, 16);
            } else {
                return empty("stretch");
            }
            if (result.image().contains("..")) {
                throw new IllegalArgumentException((label == null ? "Media" : label) + " image path leaves the image folder: " + result.image());
            }
            return result;
        }

        /** True when there is nothing to draw. */
        public boolean emptyValue() {
            return "item".equals(this.mode) ? this.itemId.isBlank() : this.image.isBlank();
        }

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("mode", this.mode);
            json.addProperty("image", this.image);
            json.addProperty("imageFit", this.imageFit);
            json.addProperty("cropEnabled", this.cropEnabled);
            json.addProperty("cropX", this.cropX);
            json.addProperty("cropY", this.cropY);
            json.addProperty("cropW", this.cropW);
            json.addProperty("cropH", this.cropH);
            json.addProperty("sourceW", this.sourceW);
            json.addProperty("sourceH", this.sourceH);
            json.addProperty("itemId", this.itemId);
            json.addProperty("itemCount", this.itemCount);
            json.addProperty("itemSize", this.itemSize);
            return json;
        }
    }

    /** One styled range [start, end) of a faction description. */
    public record TextStyle(int start, int end, String color, boolean bold, boolean italic, boolean underline,
                            boolean strikethrough) {
        public TextStyle {
            color = color == null || color.isBlank() ? "#FFFFFF" : color.trim();
        }
    }
}
