/*
 * Holds Poké Ball designs as a map from ball item id to Style, plus a registrations map, and reads
 * and writes them as JSON with length caps. Every record constructor validates its input and
 * throws, so an object that exists has passed these checks. Style hands its paint to
 * PokeBallPaint, its model to PokeBallGeometry and its two textures to textureId, and keeps the
 * normalized results. Part bounds its position, size, rotation and colour. designFile checks the
 * names used for single design files.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Complete, immutable Poké Ball design data. Partial or malformed input is rejected as a whole.
public record PokeBallDesigns(Map<String, Style> balls, Map<String, String> registrations) {
    public static final String EDITOR = "cobble_npc:pokeball_designs";
    public static final String FOLDER = "cobblemon/pokeball_designs";
    public static final String FILE = "styles.json";
    public static final String FILE_KIND = "cobble_npc:pokeball_design_files";
    public static final String FILE_FOLDER = FOLDER + "/designs";
    public static final String FILE_TARGET = "file:";
    public static final int MAX_CUSTOM_BALLS = 64;
    public static final int MAX_PARTS = 12;
    public static final int MAX_STYLE_LENGTH = 16_300;
    public static final int MAX_LIBRARY_LENGTH = 900_000;
    public static final String DEFAULT_BALL = "cobblemon:poke_ball";
    public static final List<String> BASE_BALLS = List.of(
            "cobblemon:poke_ball", "cobblemon:great_ball", "cobblemon:ultra_ball", "cobblemon:premier_ball",
            "cobblemon:luxury_ball", "cobblemon:dive_ball", "cobblemon:dusk_ball", "cobblemon:heal_ball",
            "cobblemon:friend_ball", "cobblemon:quick_ball", "cobblemon:timer_ball", "cobblemon:cherish_ball",
            "cobblemon:master_ball", "cobblemon:net_ball", "cobblemon:fast_ball", "cobblemon:love_ball",
            "cobblemon:moon_ball", "cobblemon:repeat_ball", "cobblemon:level_ball", "cobblemon:heavy_ball");
    public static final List<String> PRESETS = List.of(
            "dochi", "signal", "tide", "glacier", "magma", "sprout", "forge", "moon");
    private static final Set<String> LEGACY_SKINS = Set.of("relic", "gym");
    /**
     * Set form of BASE_BALLS, used for membership checks in the constructor.
     */
    private static final Set<String> SUPPORTED = Set.copyOf(BASE_BALLS);
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    // Original blank model with no skin or parts.
    public static final Style ORIGINAL = new Style("", List.of());
    public static final PokeBallDesigns EMPTY = new PokeBallDesigns(Map.of());

    public PokeBallDesigns {
        // The cap is 20 base balls plus 64 custom ones, so at most 84 entries.
        if (balls == null || balls.size() > BASE_BALLS.size() + MAX_CUSTOM_BALLS) {
            throw new IllegalArgumentException("invalid library");
        }
        balls = Map.copyOf(balls);
        // Ids outside the base list are passed to PokeBallRegistrations.itemId only for its
        // checks. Its result is discarded.
        balls.keySet().forEach(id -> { if (!SUPPORTED.contains(id)) PokeBallRegistrations.itemId(id); });
        // registrations must be non-null, because Map.copyOf rejects null. The one-argument
        // constructor supplies an empty map.
        registrations = Map.copyOf(registrations);
        PokeBallRegistrations.validateBases(registrations);
    }

    public PokeBallDesigns(Map<String, Style> balls) { this(balls, Map.of()); }

    /**
     * Balls with no entry render as ORIGINAL, the blank model.
     */
    public Style style(String ball) { return balls.getOrDefault(ball, ORIGINAL); }

    public String toJson() {
        // The size cap is applied to the encoded text, so a library that is valid in memory can
        // still fail here.
        var encoded = JSON.toJson(this);
        if (encoded.length() > MAX_LIBRARY_LENGTH) throw new IllegalArgumentException("library too large");
        return encoded;
    }

    public static PokeBallDesigns read(String input) {
        // Input that is not a JSON object fails in Gson's getAsJsonObject, which throws its own
        // exception type rather than IllegalArgumentException. The linked maps keep file order
        // until the constructor copies them.
        var value = parse(input, MAX_LIBRARY_LENGTH);
        if (!value.getAsJsonObject().has("balls")) throw new IllegalArgumentException("missing balls");
        var styles = new LinkedHashMap<String, Style>();
        value.getAsJsonObject().getAsJsonObject("balls")
                .entrySet().forEach(entry -> styles.put(entry.getKey(), readStyle(entry.getValue())));
        var registrations = new LinkedHashMap<String, String>();
        // registrations is optional and is read as empty when absent. Each value must be readable
        // as a string.
        var registered = value.getAsJsonObject().getAsJsonObject("registrations");
        if (registered != null) {
            registered.entrySet().forEach(entry -> registrations.put(entry.getKey(),
                    entry.getValue().getAsString()));
        }
        return new PokeBallDesigns(styles, registrations);
    }

    /**
     * A single style has a smaller cap (16,300 chars) than a whole library.
     */
    public static Style readStyle(String input) { return readStyle(parse(input, MAX_STYLE_LENGTH)); }

    // Normalizes and validates a design file name, returning it with a .json extension.
    public static String designFile(String input) {
        // Example: " My Ball.JSON " strips to "My Ball.JSON", loses the last five characters to
        // become "My Ball", passes the pattern and returns "My Ball.json".
        var name = input.strip();
        if (name.toLowerCase(Locale.ROOT).endsWith(".json"))
            name = name.substring(0, name.length() - 5);
        // The strip check catches names such as "x .json", which end in a space once the extension
        // is removed. Windows device names are rejected in any case.
        if (name.isBlank() || !name.equals(name.strip()) || !name.matches("[\\p{L}\\p{N}_ -]{1,44}")
                || name.matches("(?i)CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9]"))
            throw new IllegalArgumentException("invalid Poké Ball design file name");
        return name + ".json";
    }

    private static Style readStyle(JsonElement element) {
        var object = element.getAsJsonObject();
        var parts = object.getAsJsonArray("parts");
        // The parts array must be present and hold at most 12 entries before Gson maps the object.
        if (parts == null || parts.size() > MAX_PARTS) throw new IllegalArgumentException("invalid parts");
        return JSON.fromJson(object, Style.class);
    }

    private static JsonElement parse(String value, int limit) {
        // Length is counted in chars. A null value fails the same way as an oversized one.
        if (value == null || value.length() > limit) throw new IllegalArgumentException("invalid size");
        return JsonParser.parseString(value);
    }

    public record Style(String skin, List<Part> parts, String paint,
                        String model, String thrownTexture, String iconTexture) {
        public Style {
            // The skin must be empty, one of the presets, or one of the legacy names.
            if (skin == null || !(skin.isEmpty() || PRESETS.contains(skin) || LEGACY_SKINS.contains(skin))
                    || parts == null || parts.size() > MAX_PARTS)
                throw new IllegalArgumentException("invalid style");
            parts = List.copyOf(parts);
            // Paint is stored in re-encoded form and the model as rebuilt geometry JSON. An empty
            // or null model becomes "".
            paint = PokeBallPaint.validated(paint);
            model = model == null || model.isEmpty() ? "" : PokeBallGeometry.read(model);
            thrownTexture = textureId(thrownTexture);
            iconTexture = textureId(iconTexture);
        }

        public Style(String skin, List<Part> parts) { this(skin, parts, "", "", "", ""); }

        public Style withPaint(String next) {
            return new Style(skin, parts, next, model, thrownTexture, iconTexture);
        }

        /**
         * thrown must be non-null, because equals is called on it.
         */
        public Style withTextures(String thrown, String icon) {
            // Paint is kept only while the thrown texture stays the same.
            return new Style(skin, parts, thrown.equals(thrownTexture) ? paint : "",
                    model, thrown, icon);
        }

        // Icon texture of the preset skin, or empty when no skin is set.
        public String presetIconTexture() {
            // Example: skin "tide" yields the path ending in pokeball_styles/tide.png.
            return skin.isEmpty() ? "" : "dochi_cobblemon_editor:textures/item/pokeball_styles/"
                    + skin + ".png";
        }

        /**
         * Unlike the library's toJson, this applies no length cap.
         */
        public String toJson() { return JSON.toJson(this); }
    }

    public static String textureId(String value) {
        if (value == null || value.isBlank()) return "";
        var id = value.strip();
        // Example: "cobblemon:textures/item/ball.png" passes. The character classes allow dots and
        // slashes, so ".." and "//" are rejected separately.
        if (id.length() > 200 || !id.matches("[a-z0-9_.-]+:textures/[a-z0-9_./-]+\\.png")
                || id.contains("..") || id.contains("//"))
            throw new IllegalArgumentException("invalid texture");
        return id;
    }

    public record Part(boolean lid, float x, float y, float z, float width, float height,
                       float depth, float rotateX, float rotateY, float rotateZ, int rgb) {
        public Part {
            // Bounds are in model units. y allows -2 to 14, and each size is at least 0.125.
            check(x, -8, 8);
            check(y, -2, 14);
            check(z, -8, 8);
            check(width, 0.125f, 8);
            check(height, 0.125f, 8);
            check(depth, 0.125f, 8);
            check(rotateX, -180, 180);
            check(rotateY, -180, 180);
            check(rotateZ, -180, 180);
            // rgb is a 24-bit colour with no alpha.
            if (rgb < 0 || rgb > 0xFFFFFF) throw new IllegalArgumentException("invalid color");
        }

        public static Part defaults() {
            // The default is a 2x1x2 lid part at height 8.5 with a fixed colour.
            return new Part(true, 0, 8.5f, 0, 2, 1, 2, 0, 0, 0, 0xC39167);
        }
    }

    private static void check(float n, float min, float max) {
        // Float.isFinite rejects NaN. NaN fails every comparison, so the range test alone would
        // not catch it.
        if (!Float.isFinite(n) || n < min || n > max) throw new IllegalArgumentException("invalid part bounds");
    }
}
