/*
 * Edits scene JSON in place. find locates a clip by id in a lane array. split cuts a clip into two
 * clips at a given time. space rewrites a keyframe's position and yaw into another coordinate
 * space around an anchor. Numeric fields are read through n, which passes bounds 0 and 72000 to
 * SceneDocument.number.
 */
package net.pelrevel.dce.core.scene;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Clip and keyframe editing operations on scene JSON. */
public final class SceneClipEditing {
    private SceneClipEditing() {}

    /**
     * Example: a clip spanning 10 to 30 with sampleStart 2, split at 15. The left part keeps its
     * id and becomes 10 to 15 with sampleStart 2. The right part gets the new id and spans 15 to
     * 30 with sampleStart 2 + 15 - 10 = 7. Both parts store sourceDuration, which defaults to 30 -
     * 10 = 20. The new id is not checked for duplicates.
     */
    public static void split(JsonObject root, String lane, String id, double at, String right) {
        if (lane.equals("events") || lane.equals("audio"))
            throw SceneDocument.invalid("this track cannot be split");
        JsonObject clip = find(root, lane, id);
        double start = n(clip, "start", 0), end = n(clip, "end", 0);
        // Strict bounds keep either half from having zero length.
        if (at <= start || at >= end) throw SceneDocument.invalid("split outside clip");
        double sourceDuration = n(clip, "sourceDuration", end - start);
        double sourceStart = n(clip, "sampleStart", 0);
        // The copy is taken before the left clip is modified, so the right half inherits the
        // original end and every other property.
        JsonObject split = clip.deepCopy();
        clip.addProperty("sourceDuration", sourceDuration);
        clip.addProperty("sampleStart", sourceStart);
        clip.addProperty("end", at);
        split.addProperty("id", right);
        split.addProperty("sourceDuration", sourceDuration);
        split.addProperty("sampleStart", sourceStart + at - start);
        split.addProperty("start", at);
        // The right half is appended at the end of the lane array, not placed next to the clip it
        // came from.
        root.getAsJsonArray(lane).add(split);
    }

    public static JsonObject find(JsonObject root, String lane, String id) {
        // Returns the first clip whose id matches. A missing lane or id throws the same invalid
        // error.
        if (root.has(lane)) for (JsonElement element : root.getAsJsonArray(lane)) {
            JsonObject clip = element.getAsJsonObject();
            if (clip.get("id").getAsString().equals(id)) return clip;
        }
        throw SceneDocument.invalid("clip missing");
    }

    public static void space(JsonObject key, String to, SceneDocument.Anchor anchor) {
        // The source space comes from the key's "space" field and defaults to "local". valueOf
        // throws IllegalArgumentException for a name that is not a Space constant.
        String from = SceneDocument.string(key, "space", "local", 16);
        // The key is turned into a world pose through a one-spot timeline at time 0 with linear
        // easing.
        var world = SceneTimeline.world(new SceneDocument.Spot(
                0,
                SceneDocument.Space.valueOf(from.toUpperCase(Locale.ROOT)),
                SceneDocument.pose(key),
                "linear",
                "linear"), anchor);
        var position = world.position();
        double yaw = world.yaw();
        // Every target except "absolute" becomes an offset from the anchor. "local" is then also
        // rotated into the anchor's frame, and the anchor's yaw is subtracted. Any other target
        // name keeps the unrotated offset.
        if (!to.equals("absolute")) position = position.subtract(anchor.position());
        if (to.equals("local")) {
            position = SceneTimeline.worldToLocal(position, anchor.yaw());
            yaw -= anchor.yaw();
        }
        key.addProperty("space", to);
        key.addProperty("x", position.x());
        key.addProperty("y", position.y());
        key.addProperty("z", position.z());
        key.addProperty("yaw", yaw);
    }

    private static double n(JsonObject o, String k, double d) {
        return SceneDocument.number(o, k, d, 0, 72000);
    }
}
