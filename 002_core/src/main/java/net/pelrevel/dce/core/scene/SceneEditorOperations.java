package net.pelrevel.dce.core.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The scene maker's edits that go beyond setting one field: adding a clip of a type with its
 * starting values, and storing a camera pose as a keyframe in the clip's own coordinates.
 */
public final class SceneEditorOperations {
    /** How long a new clip runs, in ticks (three seconds). */
    public static final double DEFAULT_LENGTH = 60D;

    private SceneEditorOperations() {
    }

    /** The root list a clip type is stored in. */
    public static String kind(String type) {
        return switch (type == null ? "" : type) {
            case "camera" -> "cameras";
            case "sound" -> "audio";
            case "event" -> "events";
            default -> "overlays";
        };
    }

    /**
     * Adds a clip of the type starting at time (an event happens at time). A clip that would run
     * past the scene's end lengthens the scene to fit it. sampleText is the subtitle's starting
     * text.
     */
    public static void add(JsonObject root, String type, String id, double time, String sampleText) {
        String kind = kind(type);
        double start = SceneTimeline.clamp(time, 0D, SceneDocument.MAX_TIME - 1D);
        double end = Math.min(SceneDocument.MAX_TIME, start + DEFAULT_LENGTH);
        JsonObject clip = new JsonObject();
        clip.addProperty("id", id);
        clip.addProperty("enabled", true);
        if (kind.equals("events")) {
            clip.addProperty("time", start);
            clip.addProperty("type", "dochi:command");
            clip.addProperty("command", "");
            end = start;
        } else {
            clip.addProperty("start", start);
            clip.addProperty("end", end);
        }
        switch (type) {
            case "camera" -> {
                clip.addProperty("mode", "path");
                clip.addProperty("space", "local");
                clip.addProperty("target", "");
                clip.addProperty("lookAt", false);
                JsonArray spots = new JsonArray();
                JsonObject spot = new JsonObject();
                spot.addProperty("time", 0);
                spot.addProperty("x", 0);
                spot.addProperty("y", 0);
                spot.addProperty("z", 0);
                spot.addProperty("yaw", 0);
                spot.addProperty("pitch", 0);
                spot.addProperty("roll", 0);
                spot.addProperty("fov", 70);
                spot.addProperty("curve", "linear");
                spot.addProperty("easing", "linear");
                spots.add(spot);
                clip.add("spots", spots);
            }
            case "subtitle" -> {
                clip.addProperty("type", "subtitle");
                clip.addProperty("text", sampleText == null ? "" : sampleText);
                clip.addProperty("speaker", "");
                clip.addProperty("color", "#FFFFFF");
                clip.addProperty("x", 0.5);
                clip.addProperty("y", 0.85);
                clip.addProperty("width", 0.8);
                clip.addProperty("height", 0.2);
            }
            case "fade" -> {
                clip.addProperty("type", "fade");
                clip.addProperty("color", "#000000");
                clip.addProperty("fadeIn", 10);
                clip.addProperty("fadeOut", 10);
            }
            case "letterbox" -> {
                clip.addProperty("type", "letterbox");
                clip.addProperty("color", "#000000");
                clip.addProperty("height", 0.2);
                clip.addProperty("slideIn", 10);
                clip.addProperty("slideOut", 10);
            }
            case "image" -> {
                clip.addProperty("type", "image");
                clip.addProperty("resource", "");
                clip.addProperty("x", 0.5);
                clip.addProperty("y", 0.5);
                clip.addProperty("width", 0.8);
                clip.addProperty("height", 0.2);
            }
            case "shake" -> {
                clip.addProperty("type", "shake");
                clip.addProperty("amplitude", 1);
                clip.addProperty("frequency", 4);
            }
            case "sound" -> {
                clip.addProperty("type", "sound");
                clip.addProperty("resource", "");
                clip.addProperty("volume", 1);
                clip.addProperty("pitch", 1);
                clip.addProperty("loop", false);
            }
            default -> {
                if (!kind.equals("events")) clip.addProperty("type", type);
            }
        }
        if (!root.has(kind) || !root.get(kind).isJsonArray()) root.add(kind, new JsonArray());
        root.getAsJsonArray(kind).add(clip);
        double duration = SceneDocument.number(root, "duration", 200D, 1D, SceneDocument.MAX_TIME);
        if (end > duration) root.addProperty("duration", end);
    }

    public static void capture(JsonObject camera, int selected, double time, SceneDocument.Pose pose,
            SceneDocument.Anchor anchor) {
        capture(camera, selected, time, pose, anchor, null);
    }

    /**
     * Stores a world pose in a camera clip. With selected &gt;= 0 that keyframe takes the pose and
     * keeps its time; otherwise the keyframe at the clip time matching time (playback time, kept
     * inside the clip) takes it, or a new linear keyframe is added there. The pose is written in
     * the keyframe's space (its own, else the clip's), relative to the frame the timeline reads
     * it in: the anchor, or for a follow or orbit camera with a target, the target's pose. The
     * keyframes are left sorted by time.
     */
    public static void capture(JsonObject camera, int selected, double time, SceneDocument.Pose pose,
            SceneDocument.Anchor anchor, SceneDocument.Pose target) {
        if (camera == null || pose == null || anchor == null) throw SceneDocument.invalid("camera capture needs a pose and anchor");
        if (!camera.has("spots") || !camera.get("spots").isJsonArray()) camera.add("spots", new JsonArray());
        JsonArray spots = camera.getAsJsonArray("spots");
        String mode = SceneDocument.string(camera, "mode", "path", 16);
        boolean followsTarget = !mode.equals("path") && !SceneDocument.string(camera, "target", "", 128).isBlank();
        if (followsTarget && target == null) throw SceneDocument.invalid("camera target unavailable");
        SceneDocument.Anchor frame = anchor;
        if (followsTarget) {
            SceneDocument.Vec offset = SceneDocument.vector(SceneDocument.object(camera, "targetOffset"), SceneDocument.Vec.ZERO);
            frame = new SceneDocument.Anchor(anchor.dimension(), target.position().add(offset), target.yaw());
        }
        JsonObject spot;
        if (selected >= 0) {
            if (selected >= spots.size()) throw SceneDocument.invalid("keyframe missing");
            spot = spots.get(selected).getAsJsonObject();
        } else {
            double start = SceneDocument.number(camera, "start", 0D, 0D, SceneDocument.MAX_TIME);
            double end = SceneDocument.number(camera, "end", start, 0D, SceneDocument.MAX_TIME);
            double sampleStart = SceneDocument.number(camera, "sampleStart", 0D, -SceneDocument.MAX_TIME, SceneDocument.MAX_TIME);
            double semantic = SceneTimeline.clamp(time - start, 0D, Math.max(0D, end - start)) + sampleStart;
            spot = null;
            for (JsonElement element : spots) {
                JsonObject candidate = element.getAsJsonObject();
                if (Math.abs(SceneDocument.number(candidate, "time", Double.NaN, -SceneDocument.MAX_TIME, SceneDocument.MAX_TIME) - semantic) < 0.001D) {
                    spot = candidate;
                    break;
                }
            }
            if (spot == null) {
                spot = new JsonObject();
                spot.addProperty("time", semantic);
                spot.addProperty("curve", "linear");
                spot.addProperty("easing", "linear");
                spots.add(spot);
            }
        }
        String space = spot.has("space") ? SceneDocument.string(spot, "space", "local", 16)
                : SceneDocument.string(camera, "space", "local", 16);
        SceneDocument.Vec position = pose.position();
        double yaw = pose.yaw();
        if (!space.equals("absolute")) position = position.subtract(frame.position());
        if (space.equals("local")) {
            position = SceneTimeline.worldToLocal(position, frame.yaw());
            yaw -= frame.yaw();
        }
        spot.addProperty("x", position.x());
        spot.addProperty("y", position.y());
        spot.addProperty("z", position.z());
        spot.addProperty("yaw", yaw);
        spot.addProperty("pitch", SceneTimeline.clamp(pose.pitch(), -90D, 90D));
        spot.addProperty("roll", pose.roll());
        spot.addProperty("fov", SceneTimeline.clamp(pose.fov(), 1D, 170D));
        List<JsonElement> sorted = new ArrayList<>();
        spots.forEach(sorted::add);
        sorted.sort(Comparator.comparingDouble(element -> SceneDocument.number(element.getAsJsonObject(), "time", 0D,
                -SceneDocument.MAX_TIME, SceneDocument.MAX_TIME)));
        JsonArray ordered = new JsonArray();
        sorted.forEach(ordered::add);
        camera.add("spots", ordered);
    }
}
