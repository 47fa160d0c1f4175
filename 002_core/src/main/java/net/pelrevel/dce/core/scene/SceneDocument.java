package net.pelrevel.dce.core.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A scene as the scene maker saves it and the server and client play it. Times are in ticks.
 * The root holds the scene settings (duration, anchor, conflict, skippable, hideHud, lockInput,
 * gui) and four clip lists: "cameras" (keyframed camera paths), "overlays" (subtitles, fades,
 * letterboxes, images, shakes), "audio" (sounds) and "events" (server cues at one time each).
 *
 * <p>A document is immutable: the constructor checks the JSON and keeps its own copy, and
 * {@link #json()} hands out a fresh copy. Editors therefore change a copy and build a new
 * document, which re-runs the checks, so an invalid edit never replaces a valid scene.</p>
 */
public final class SceneDocument {
    /** Upper bound of every time in a scene: one hour at 20 ticks per second. */
    public static final double MAX_TIME = 72_000D;
    private static final Set<String> SPACES = Set.of("local", "offset", "absolute");
    private static final Set<String> MODES = Set.of("path", "follow", "orbit");

    private final JsonObject root;
    private final double duration;
    private final List<CameraClip> cameras;
    private final List<Clip> overlays;
    private final List<Clip> audio;
    private final List<Cue> events;

    /**
     * Checks and copies the root. Every clip needs a non-blank id unique in the scene, and a span
     * (or, for events, a time) within 0..MAX_TIME; camera spots need a time, and spaces and modes
     * must be ones the timeline knows. The first problem found is thrown as
     * {@link #invalid}.
     */
    public SceneDocument(JsonObject source) {
        if (source == null) throw invalid("scene root missing");
        this.root = source.deepCopy();
        this.duration = requireNumber(root, "duration", 200D, 1D, MAX_TIME);
        Set<String> ids = new HashSet<>();
        List<CameraClip> cameraList = new ArrayList<>();
        for (JsonObject clip : objects(root, "cameras")) {
            String id = requireId(clip, ids);
            double start = requireNumber(clip, "start", 0D, 0D, MAX_TIME);
            double end = requireNumber(clip, "end", start, 0D, MAX_TIME);
            if (end <= start) throw invalid("clip ends before it starts: " + id);
            String mode = string(clip, "mode", "path", 16);
            if (!MODES.contains(mode)) throw invalid("unknown camera mode: " + mode);
            Space space = space(string(clip, "space", "local", 16));
            List<Spot> spots = new ArrayList<>();
            for (JsonObject spot : objects(clip, "spots")) {
                double time = requireNumber(spot, "time", Double.NaN, -MAX_TIME, MAX_TIME);
                Space spotSpace = spot.has("space") ? space(string(spot, "space", "local", 16)) : space;
                spots.add(new Spot(time, spotSpace, pose(spot), string(spot, "curve", "linear", 16),
                        string(spot, "easing", "linear", 16)));
            }
            spots.sort((a, b) -> Double.compare(a.time(), b.time()));
            cameraList.add(new CameraClip(id, start, end, bool(clip, "enabled", true), mode, space,
                    string(clip, "target", "", 128), Collections.unmodifiableList(spots), clip));
        }
        this.cameras = Collections.unmodifiableList(cameraList);
        this.overlays = clips(root, "overlays", "subtitle", ids);
        this.audio = clips(root, "audio", "sound", ids);
        List<Cue> cueList = new ArrayList<>();
        for (JsonObject cue : objects(root, "events")) {
            String id = requireId(cue, ids);
            double time = requireNumber(cue, "time", 0D, 0D, MAX_TIME);
            String type = string(cue, "type", "dochi:command", 128);
            if (type.isBlank()) throw invalid("event type missing: " + id);
            cueList.add(new Cue(id, time, bool(cue, "enabled", true), type, cue));
        }
        this.events = Collections.unmodifiableList(cueList);
    }

    /** Parses scene JSON; text that is not a JSON object is refused like any other invalid scene. */
    public static SceneDocument parse(String json) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException exception) {
            throw invalid("malformed scene JSON");
        }
        if (parsed == null || !parsed.isJsonObject()) throw invalid("scene JSON must be an object");
        return new SceneDocument(parsed.getAsJsonObject());
    }

    /**
     * A new scene: ten seconds long, anchored at the player's eyes, replacing a running scene,
     * skippable, with the HUD hidden and input locked, and no clips.
     */
    public static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("id", "scene");
        root.addProperty("name", "");
        root.addProperty("duration", 200);
        root.addProperty("anchor", "player");
        root.addProperty("origin", "eyes");
        root.addProperty("dimension", "");
        JsonObject anchorPosition = new JsonObject();
        anchorPosition.addProperty("x", 0);
        anchorPosition.addProperty("y", 64);
        anchorPosition.addProperty("z", 0);
        root.add("anchorPosition", anchorPosition);
        root.addProperty("anchorYaw", 0);
        root.addProperty("conflict", "replace");
        root.addProperty("skippable", true);
        root.addProperty("hideHud", true);
        root.addProperty("lockInput", true);
        root.addProperty("gui", "");
        root.add("tracks", new JsonArray());
        root.add("cameras", new JsonArray());
        root.add("overlays", new JsonArray());
        root.add("audio", new JsonArray());
        root.add("events", new JsonArray());
        return root;
    }

    /** The exception every scene check throws; callers show its message. */
    public static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    /** A copy of the root; changing it does not change this document. */
    public JsonObject json() {
        return root.deepCopy();
    }

    /** The compact JSON text, used to send the scene and to compare drafts with saved files. */
    public String serialize() {
        return root.toString();
    }

    public String text(String key, String fallback) {
        return string(root, key, fallback, 8192);
    }

    public boolean flag(String key, boolean fallback) {
        return bool(root, key, fallback);
    }

    public double duration() {
        return duration;
    }

    public List<CameraClip> cameras() {
        return cameras;
    }

    public List<Clip> overlays() {
        return overlays;
    }

    public List<Clip> audio() {
        return audio;
    }

    public List<Cue> events() {
        return events;
    }

    /**
     * Scenes are anchored at the player or at a fixed position. Older scenes could name other
     * anchors (an NPC); the editor asks for a new anchor and playback refuses them.
     */
    public boolean hasSupportedAnchor() {
        String anchor = text("anchor", "player");
        return anchor.equals("player") || anchor.equals("position");
    }

    public void requirePlayableAnchor() {
        if (!hasSupportedAnchor()) throw invalid("unsupported scene anchor: " + text("anchor", "player"));
    }

    /**
     * The text of a primitive value (numbers and booleans as written), cut to maxLength
     * characters, so a stored value never grows a packet, a command or a label past what the
     * caller allows. Missing or non-primitive values give the fallback.
     */
    public static String string(JsonObject owner, String key, String fallback, int maxLength) {
        if (owner == null || key == null || !owner.has(key) || !owner.get(key).isJsonPrimitive()) return fallback;
        String value = owner.get(key).getAsString();
        return value.length() > maxLength ? value.substring(0, Math.max(0, maxLength)) : value;
    }

    /**
     * A number (or numeric text) kept within min..max. Missing, unparsable and non-finite values
     * give the fallback.
     */
    public static double number(JsonObject owner, String key, double fallback, double min, double max) {
        if (owner == null || key == null || !owner.has(key) || !owner.get(key).isJsonPrimitive()) return fallback;
        JsonPrimitive value = owner.getAsJsonPrimitive(key);
        double number;
        try {
            number = value.isNumber() ? value.getAsDouble() : Double.parseDouble(value.getAsString().trim());
        } catch (RuntimeException invalid) {
            return fallback;
        }
        if (!Double.isFinite(number)) return fallback;
        return Math.max(min, Math.min(max, number));
    }

    /** Booleans and the texts "true"/"false" in any case; anything else is the fallback. */
    public static boolean bool(JsonObject owner, String key, boolean fallback) {
        if (owner == null || key == null || !owner.has(key) || !owner.get(key).isJsonPrimitive()) return fallback;
        JsonPrimitive value = owner.getAsJsonPrimitive(key);
        if (value.isBoolean()) return value.getAsBoolean();
        String text = value.getAsString().trim();
        if (text.equalsIgnoreCase("true")) return true;
        if (text.equalsIgnoreCase("false")) return false;
        return fallback;
    }

    /** The object under key, or a new detached empty object when there is none. */
    public static JsonObject object(JsonObject owner, String key) {
        if (owner == null || key == null || !owner.has(key) || !owner.get(key).isJsonObject()) return new JsonObject();
        return owner.getAsJsonObject(key);
    }

    /** The x, y and z of an object; each missing axis takes the fallback's value. */
    public static Vec vector(JsonObject owner, Vec fallback) {
        Vec base = fallback == null ? Vec.ZERO : fallback;
        return new Vec(number(owner, "x", base.x(), -3.0E7, 3.0E7),
                number(owner, "y", base.y(), -3.0E7, 3.0E7),
                number(owner, "z", base.z(), -3.0E7, 3.0E7));
    }

    /** A keyframe's pose as stored: position, yaw, pitch, roll and field of view (default 70). */
    public static Pose pose(JsonObject owner) {
        return new Pose(vector(owner, Vec.ZERO),
                number(owner, "yaw", 0D, -360_000D, 360_000D),
                number(owner, "pitch", 0D, -90D, 90D),
                number(owner, "roll", 0D, -360D, 360D),
                number(owner, "fov", 70D, 1D, 170D));
    }

    private static List<Clip> clips(JsonObject root, String key, String defaultType, Set<String> ids) {
        List<Clip> out = new ArrayList<>();
        for (JsonObject clip : objects(root, key)) {
            String id = requireId(clip, ids);
            double start = requireNumber(clip, "start", 0D, 0D, MAX_TIME);
            double end = requireNumber(clip, "end", start, 0D, MAX_TIME);
            if (end <= start) throw invalid("clip ends before it starts: " + id);
            out.add(new Clip(id, string(clip, "type", defaultType, 64), start, end, clip));
        }
        return Collections.unmodifiableList(out);
    }

    private static List<JsonObject> objects(JsonObject owner, String key) {
        if (!owner.has(key) || owner.get(key).isJsonNull()) return List.of();
        if (!owner.get(key).isJsonArray()) throw invalid(key + " must be a list");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : owner.getAsJsonArray(key)) {
            if (element == null || !element.isJsonObject()) throw invalid(key + " entries must be objects");
            out.add(element.getAsJsonObject());
        }
        return out;
    }

    private static String requireId(JsonObject clip, Set<String> ids) {
        String id = string(clip, "id", "", 128).trim();
        if (id.isBlank()) throw invalid("clip id missing");
        if (!ids.add(id)) throw invalid("duplicate clip id: " + id);
        return id;
    }

    /**
     * A stored time or size must be a finite number inside the bounds; unlike {@link #number}
     * it is refused, not clamped, so a typo never silently moves a clip. A missing value takes
     * the fallback, and a NaN fallback makes the value required.
     */
    private static double requireNumber(JsonObject owner, String key, double fallback, double min, double max) {
        if (!owner.has(key)) {
            if (Double.isNaN(fallback)) throw invalid(key + " missing");
            return fallback;
        }
        double value = number(owner, key, Double.NaN, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        if (Double.isNaN(value) || value < min || value > max) throw invalid(key + " out of range");
        return value;
    }

    private static Space space(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!SPACES.contains(clean)) throw invalid("unknown space: " + value);
        return Space.valueOf(clean.toUpperCase(Locale.ROOT));
    }

    /** A point or direction in world or scene space. */
    public record Vec(double x, double y, double z) {
        public static final Vec ZERO = new Vec(0D, 0D, 0D);

        public Vec add(Vec other) {
            return new Vec(x + other.x, y + other.y, z + other.z);
        }

        public Vec subtract(Vec other) {
            return new Vec(x - other.x, y - other.y, z - other.z);
        }

        public Vec scale(double factor) {
            return new Vec(x * factor, y * factor, z * factor);
        }

        public double length() {
            return Math.sqrt(x * x + y * y + z * z);
        }

        /** The point amount of the way from this one to other (0 gives this, 1 gives other). */
        public Vec lerp(Vec other, double amount) {
            return new Vec(x + (other.x - x) * amount, y + (other.y - y) * amount, z + (other.z - z) * amount);
        }
    }

    /** A camera or target pose: eye position, yaw and pitch in degrees, roll and field of view. */
    public record Pose(Vec position, double yaw, double pitch, double roll, double fov) {
    }

    /** The scene's origin in the world: dimension id, position and facing. */
    public record Anchor(String dimension, Vec position, double yaw) {
    }

    /**
     * How a keyframe's numbers are read: LOCAL is relative to the anchor and turned with its yaw
     * (x right, y up, z forward), OFFSET is relative to the anchor's position only, ABSOLUTE is
     * world coordinates.
     */
    public enum Space {
        LOCAL,
        OFFSET,
        ABSOLUTE
    }

    /**
     * One camera keyframe. time is in the clip's source time (see CameraClip); curve is how the
     * segment to the next keyframe runs (linear, smooth or hold) and easing how its time is paced.
     */
    public record Spot(double time, Space space, Pose pose, String curve, String easing) {
    }

    /**
     * A camera clip. Spot times count from the clip start shifted by sampleStart, so a clip that
     * was split keeps its keyframes in place. options is the clip's JSON (sampleStart, lookAt,
     * distance, orbitDegrees, targetOffset, fullRotation).
     */
    public record CameraClip(String id, double start, double end, boolean enabled, String mode, Space space,
                             String target, List<Spot> spots, JsonObject options) {
        public boolean active(double time) {
            return enabled && time >= start && time < end;
        }
    }

    /** An overlay or audio clip: its type, span and JSON data. */
    public record Clip(String id, String type, double start, double end, JsonObject data) {
        /** Enabled clips are active from their start up to, not including, their end. */
        public boolean active(double time) {
            return bool(data, "enabled", true) && time >= start && time < end;
        }
    }

    /** A server event at one time; data is the event's JSON, handed to its handler. */
    public record Cue(String id, double time, boolean enabled, String type, JsonObject data) {
    }
}
