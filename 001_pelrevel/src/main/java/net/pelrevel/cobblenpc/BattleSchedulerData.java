/*
 * Holds one battle schedule as public fields with working defaults, and moves it to and from
 * pretty-printed JSON through Gson. fromJson checks the raw document, binds it, upgrades older
 * trainer-only documents and then runs validate(false); toJson validates before writing, so copy
 * and fork round-trip through both sets of checks. validate normalizes the conditions and rebuilds
 * each position through its record constructor, which rejects bad coordinates. With playable set,
 * it adds the checks that the actor, area and points can be run. progressIdentity turns id, and in
 * room scope also dimension and room, into a name-based UUID.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;

/**
 * Durable schedule snapshot. Progress identity is derived from id, room and progressScope.
 */
public final class BattleSchedulerData {
    public static final String SCHEMA = "dochi.cobble.battle_scheduler.v1";
    public static final String EDITOR = "cobble_npc:battle_scheduler";
    public static final String KIND = EDITOR;
    /**
     * Caps both the text accepted by fromJson and the text produced by toJson; the network codecs
     * reuse it as their string limit.
     */
    public static final int MAX_JSON = 65536;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String schema = SCHEMA;
    public String id = UUID.randomUUID().toString();
    public String name = "Battle Scheduler";
    public boolean enabled = true;
    public boolean hideActorUntilBattle = false;
    public boolean ignoreCreative = false;
    public boolean smoothTransitions = false;
    /**
     * Replaced by a normalized copy on every validate, so reading it after validation gives the
     * normalized form.
     */
    public JsonObject conditions = DialogueConditionGroup.defaults();
    public String actorType = "trainer";
    public String profileMode = "existing";
    public int cloneTab = 1;
    public String cloneName = "";
    public String source = "server_clone";
    public String cloneReference = "";
    public String trainer = "";
    public String dimension = "minecraft:overworld";
    public String room = "boss_room";
    public boolean areaEnabled = true;
    /**
     * Default box spans x -8..8, y 60..80, z -8..8 (16 by 20 by 16, under the 128 limit). It holds
     * spawn and player, while exit at z 12.5 lies outside, so the defaults pass the playable point
     * checks.
     */
    public Bounds area = new Bounds(-8, 60, -8, 8, 80, 8);
    public Point spawn = new Point(0.5, 64, 0.5, 0F);
    public Point player = new Point(0.5, 64, 4.5, 180F);
    public Point exit = new Point(0.5, 64, 12.5, 180F);
    public boolean teleportPlayer = true;
    public boolean exitOnFinish = true;
    public String trigger = "command";
    public String admission = "solo";
    public boolean cancelOnLeave = true;
    /**
     * Validate keeps this in 0..72000.
     */
    public int cooldownTicks = 40;
    /**
     * Validate keeps this in 40..12000.
     */
    public int startTimeoutTicks = 400;
    /**
     * Either "scheduler" or "room"; only "room" adds the room key to progressIdentity.
     */
    public String progressScope = "scheduler";

    public String introScene = "";
    public String presentation = "";
    public String winScene = "";
    public String lossScene = "";
    public String fleeScene = "";

    /**
     * Compact constructor rejects NaN or infinite values, |x| or |z| above 29,999,984 and |y|
     * above 20,000,000, so every Point that exists is in range.
     */
    public record Point(double x, double y, double z, float yaw) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw)
                    || Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984 || Math.abs(y) > 20_000_000) throw new IllegalArgumentException("invalid_position");
        }
    }

    /**
     * Half-open box: each axis needs max greater than min, a span of at most 128 and finite
     * corners within 29,999,984.
     */
    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Bounds {
            for (double v : new double[] { minX, minY, minZ, maxX, maxY, maxZ }) if (!Double.isFinite(v) || Math.abs(v) > 29_999_984) throw new IllegalArgumentException("invalid_area");
            if (maxX <= minX || maxY <= minY || maxZ <= minZ || maxX - minX > 128 || maxY - minY > 128 || maxZ - minZ > 128) throw new IllegalArgumentException("invalid_area");
        }

        /**
         * Corners may be given in any order, and the +1 makes both corner blocks inside. Example:
         * (3,64,-2) and (-1,70,5) give min (-1,64,-2) and max (4,71,6).
         */
        public static Bounds fromBlockCorners(int ax, int ay, int az, int bx, int by, int bz) {
            return new Bounds(Math.min(ax, bx), Math.min(ay, by), Math.min(az, bz), Math.max(ax, bx) + 1D, Math.max(ay, by) + 1D, Math.max(az, bz) + 1D);
        }

        public boolean contains(double x, double y, double z) {
            // Max edges are exclusive, which matches the +1 in fromBlockCorners; a point exactly
            // at maxX is outside.
            return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
        }

        public boolean contains(Point p) {
            return contains(p.x(), p.y(), p.z());
        }

        public boolean overlaps(Bounds other) {
            // Strict comparisons, so boxes that only touch, one with maxX 8 and the next with minX
            // 8, do not overlap.
            return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY && minZ < other.maxZ && maxZ > other.minZ;
        }
    }

    public static BattleSchedulerData fromJson(String json) {
        // Rejects null, oversized text and any top level that is not an object; text that does not
        // parse makes the Gson parser throw its own exception.
        if (json == null || json.length() > MAX_JSON || !JsonParser.parseString(json).isJsonObject()) throw new IllegalArgumentException("invalid_document");
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Must be explicit because Gson leaves field initializers in place for absent keys, so a
        // missing id would otherwise become a fresh random one and change the progress identity.
        if (!root.has("schema") || !root.has("id")) throw new IllegalArgumentException("missing_identity");
        if (root.has("source") && !java.util.List.of("server_clone", "addon_clone", "actor_template").contains(root.get("source").getAsString())) throw new IllegalArgumentException("unsupported_clone_source");
        // Keys absent from the document keep the defaults declared above.
        BattleSchedulerData value = GSON.fromJson(root, BattleSchedulerData.class);
        // Pre-profileMode trainer-only shape explicitly replaces that one actor; empty means a clone.
        if (!root.has("profileMode") && !nonNull(value.trainer).isBlank()) value.profileMode = "replace";
        // Only structural checks here; callers that play the schedule must call validate(true)
        // themselves.
        value.validate(false);
        return value;
    }

    /**
     * validate can rewrite conditions and rebuild positions, so serializing changes this object as
     * a side effect.
     */
    public String toJson() {
        validate(false);
        String json = GSON.toJson(this);
        if (json.length() > MAX_JSON) throw new IllegalArgumentException("invalid_document");
        return json;
    }

    /**
     * Deep copy by JSON round trip; id is kept, so the copy shares the original's progress
     * identity.
     */
    public BattleSchedulerData copy() {
        return fromJson(toJson());
    }

    /** Copy with a fresh id, so the copy gets its own progress identity. */
    public BattleSchedulerData fork() {
        BattleSchedulerData result = copy();
        result.id = UUID.randomUUID().toString();
        return result;
    }

    public void validate(boolean playable) {
        conditions = DialogueConditionGroup.normalizeCopy(conditions);
        if (!SCHEMA.equals(schema)) throw new IllegalArgumentException("unsupported_schema");
        // id must be at most 36 characters and parse as a UUID; UUID.fromString throws
        // IllegalArgumentException like the other checks.
        text(id, 36); UUID.fromString(id); text(name, 80); text(cloneName, 128); text(room, 80); text(dimension, 128);
        // Validate one stored clone-file name, not a path.
        if (cloneName.indexOf('/') >= 0 || cloneName.indexOf('\\') >= 0 || cloneName.equals("..")) throw new IllegalArgumentException("invalid_clone_name");
        // Example: "minecraft:overworld" matches namespace:path in lower case, and "boss_room"
        // matches the room pattern; upper-case letters are allowed only in the room.
        if (name.isBlank() || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+") || !room.matches("[a-zA-Z0-9_.-]+")) throw new IllegalArgumentException("invalid_identity");
        choice(source, "server_clone", "addon_clone", "actor_template"); text(cloneReference, 256);
        // Server-local clones may omit the reference.
        if (!source.equals("server_clone") && (cloneReference.isBlank() || cloneReference.contains(".."))) throw new IllegalArgumentException("invalid_clone_name");
        choice(actorType, "trainer", "pokemon"); choice(profileMode, "existing", "replace"); choice(trigger, "command", "area", "both"); choice(admission, "solo", "first", "spectators"); choice(progressScope, "scheduler", "room");
        // cloneTab must be 0..9; the tick limits match the field notes above.
        if (cloneTab < 0 || cloneTab > 9 || cooldownTicks < 0 || cooldownTicks > 72000 || startTimeoutTicks < 40 || startTimeoutTicks > 12000) throw new IllegalArgumentException("invalid_number");
        if (area == null || spawn == null || player == null || exit == null) throw new IllegalArgumentException("invalid_position");
        // Rebuilding each record runs its constructor checks again on the current values.
        area = new Bounds(area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ()); spawn = checked(spawn); player = checked(player); exit = checked(exit);
        // nonNull turns a null from the document into invalid_document; blank entries mean unset
        // and skip the path rules.
        for (String path : java.util.List.of(nonNull(trainer), nonNull(introScene), nonNull(presentation), nonNull(winScene), nonNull(lossScene), nonNull(fleeScene))) if (!path.isBlank()) path(path);
        if (playable) {
            // Extra checks that only apply to a schedule about to be played.
            if (!enabled) throw new IllegalArgumentException("disabled");
            // Without an area, only a command trigger with spectators admission is playable.
            if (!areaEnabled && (!trigger.equals("command") || exclusiveAdmission())) throw new IllegalArgumentException("area_required");
            // A clone name is always needed, and replace mode also needs the trainer path.
            if (cloneName.isBlank() || (profileMode.equals("replace") && trainer.isBlank())) throw new IllegalArgumentException("missing_actor");
            if (areaEnabled && (!area.contains(spawn) || !area.contains(player))) throw new IllegalArgumentException("points_outside_area");
            // Compared squared against 225, so 15 blocks. The defaults differ only by 4 on z,
            // giving 16.
            if (spawnDistanceSquared() > 15D * 15D) throw new IllegalArgumentException("battle_positions_too_far");
            // Exclusive runs need the exit outside the area, so the player really leaves it.
            if (areaEnabled && exclusiveAdmission() && area.contains(exit)) throw new IllegalArgumentException("exit_inside_area");
        }
    }

    public boolean exclusiveAdmission() {
        // "solo" and "first" count as exclusive; only "spectators" does not.
        return !admission.equals("spectators");
    }

    public double spawnDistanceSquared() {
        double x = spawn.x() - player.x();
        double y = spawn.y() - player.y();
        double z = spawn.z() - player.z();
        return x * x + y * y + z * z;
    }

    /** Key combining dimension and room. */
    public String roomKey() {
        // For the defaults this gives "minecraft:overworld|boss_room".
        return dimension + "|" + room;
    }

    /** Stable progress identity: scheduler-wide by default, room-specific only when requested. */
    public UUID progressIdentity() {
        // Scheduler scope hashes "cobble_npc:scheduler:<id>"; room scope appends
        // "|minecraft:overworld|boss_room". The result is a type 3 UUID, so the same inputs always
        // give the same identity.
        String key = "cobble_npc:scheduler:" + id + (progressScope.equals("room") ? "|" + roomKey() : "");
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    public String outcomeScene(String outcome) {
        // Any other outcome string, such as "capture", maps to no scene.
        return switch (outcome) { case "win" -> winScene; case "loss" -> lossScene; case "flee" -> fleeScene; default -> ""; };
    }

    public static String path(String path) {
        // Rules out blank, over 256 characters, a leading slash, backslashes, control characters
        // and : ? * " < > |.
        text(path, 256); if (path.isBlank() || path.startsWith("/") || path.indexOf('\\') >= 0 || path.matches(".*[\\x00-\\x1f:?*\"<>|].*")) throw new IllegalArgumentException("invalid_path");
        // The -1 limit keeps trailing empty segments, so "a//b.json", "a/" and "scenes/../x.json"
        // all fail, while "scenes/intro.json" passes.
        for (String part : path.split("/", -1)) if (part.isBlank() || part.equals(".") || part.equals("..")) throw new IllegalArgumentException("invalid_path");
        // Returns its input unchanged, so it can check a value inline.
        if (!path.endsWith(".json")) throw new IllegalArgumentException("invalid_path");
        return path;
    }

    private static String nonNull(String value) {
        if (value == null) throw new IllegalArgumentException("invalid_document");
        return value;
    }

    /**
     * Builds the same point again so the constructor checks run on it.
     */
    private static Point checked(Point p) {
        return new Point(p.x(), p.y(), p.z(), p.yaw());
    }

    private static void text(String value, int max) {
        // Rejects null, overlong text and any character below 32, which covers tabs and newlines.
        if (value == null || value.length() > max || value.chars().anyMatch(c -> c < 32)) throw new IllegalArgumentException("invalid_text");
    }

    private static void choice(String value, String... choices) {
        // Exact, case-sensitive match against the allowed values.
        if (!java.util.List.of(choices).contains(value)) throw new IllegalArgumentException("invalid_option");
    }
}
