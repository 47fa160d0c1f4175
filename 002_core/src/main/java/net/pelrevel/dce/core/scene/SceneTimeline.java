package net.pelrevel.dce.core.scene;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Evaluates a scene at a time: the camera pose, overlay opacity and letterbox size, and the
 * events a playback step passes. Server and client both use it, so the server checks the same
 * camera positions the client will show. Angles are in degrees with Minecraft's convention: yaw 0
 * faces +z and grows clockwise seen from above, positive pitch looks down.
 */
public final class SceneTimeline {
    private SceneTimeline() {
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Yaw blended along the shorter way round, so 350 to 10 passes through 0, not 180. */
    public static double angle(double from, double to, double amount) {
        double delta = ((to - from) % 360D + 540D) % 360D - 180D;
        return from + delta * amount;
    }

    /** The unit vector a camera with this yaw and pitch looks along. */
    public static SceneDocument.Vec direction(double yaw, double pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRad);
        return new SceneDocument.Vec(-Math.sin(yawRad) * horizontal, -Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }

    /**
     * Turns a local offset (x right, y up, z forward) of something facing yaw into a world
     * offset. At yaw 0 forward is +z and right is -x.
     */
    public static SceneDocument.Vec localToWorld(SceneDocument.Vec local, double yaw) {
        double sin = Math.sin(Math.toRadians(yaw));
        double cos = Math.cos(Math.toRadians(yaw));
        return new SceneDocument.Vec(-local.x() * cos - local.z() * sin, local.y(), -local.x() * sin + local.z() * cos);
    }

    /** The inverse of {@link #localToWorld}. */
    public static SceneDocument.Vec worldToLocal(SceneDocument.Vec world, double yaw) {
        double sin = Math.sin(Math.toRadians(yaw));
        double cos = Math.cos(Math.toRadians(yaw));
        return new SceneDocument.Vec(-(world.x() * cos + world.z() * sin), world.y(), -world.x() * sin + world.z() * cos);
    }

    /** A keyframe's pose in world coordinates, reading its numbers in its own space. */
    public static SceneDocument.Pose world(SceneDocument.Spot spot, SceneDocument.Anchor anchor) {
        SceneDocument.Pose pose = spot.pose();
        return switch (spot.space()) {
            case ABSOLUTE -> pose;
            case OFFSET -> new SceneDocument.Pose(anchor.position().add(pose.position()), pose.yaw(), pose.pitch(),
                    pose.roll(), pose.fov());
            case LOCAL -> new SceneDocument.Pose(anchor.position().add(localToWorld(pose.position(), anchor.yaw())),
                    pose.yaw() + anchor.yaw(), pose.pitch(), pose.roll(), pose.fov());
        };
    }

    /**
     * The camera at time, or null when no enabled camera clip covers it (the player's own view
     * then shows) or the clip follows a target that cannot be found. When clips overlap, the one
     * listed last wins. Active shake overlays then jitter the view.
     */
    public static SceneDocument.Pose camera(SceneDocument scene, SceneDocument.Anchor anchor, double time,
            Function<String, SceneDocument.Pose> targets) {
        if (scene == null || anchor == null) return null;
        SceneDocument.CameraClip active = null;
        for (SceneDocument.CameraClip clip : scene.cameras()) {
            if (clip.active(time)) active = clip;
        }
        if (active == null) return null;
        SceneDocument.Pose pose = cameraPose(active, anchor, time, targets);
        if (pose == null) return null;
        return shake(scene, pose, time);
    }

    /**
     * Opacity of an overlay or the volume envelope of a sound: its opacity, faded in over fadeIn
     * ticks after the start and out over fadeOut ticks before the end; 0 while inactive.
     */
    public static double alpha(SceneDocument.Clip clip, double time) {
        if (clip == null || !clip.active(time)) return 0D;
        JsonObject data = clip.data();
        double opacity = SceneDocument.number(data, "opacity", 1D, 0D, 1D);
        double fadeIn = SceneDocument.number(data, "fadeIn", 0D, 0D, SceneDocument.MAX_TIME);
        double fadeOut = SceneDocument.number(data, "fadeOut", 0D, 0D, SceneDocument.MAX_TIME);
        double factor = 1D;
        if (fadeIn > 0D) factor = Math.min(factor, (time - clip.start()) / fadeIn);
        if (fadeOut > 0D) factor = Math.min(factor, (clip.end() - time) / fadeOut);
        return opacity * clamp(factor, 0D, 1D);
    }

    /**
     * The fraction of the screen height a letterbox covers (both bars together): its height,
     * growing over slideIn ticks and shrinking over slideOut ticks with the slide easing.
     */
    public static double letterboxHeight(SceneDocument.Clip clip, double time) {
        if (clip == null || !clip.active(time)) return 0D;
        JsonObject data = clip.data();
        double height = SceneDocument.number(data, "height", 0.2D, 0D, 1D);
        double slideIn = SceneDocument.number(data, "slideIn", 0D, 0D, SceneDocument.MAX_TIME);
        double slideOut = SceneDocument.number(data, "slideOut", 0D, 0D, SceneDocument.MAX_TIME);
        String easing = SceneDocument.string(data, "slideEasing", "linear", 16);
        double factor = 1D;
        if (slideIn > 0D) factor = Math.min(factor, ease(easing, clamp((time - clip.start()) / slideIn, 0D, 1D)));
        if (slideOut > 0D) factor = Math.min(factor, ease(easing, clamp((clip.end() - time) / slideOut, 0D, 1D)));
        return height * factor;
    }

    /**
     * The enabled events with previous &lt; time &lt;= elapsed, in time order: what one playback
     * step from previous to elapsed passes. Each event fires once as long as steps do not overlap.
     */
    public static List<SceneDocument.Cue> crossed(SceneDocument scene, double previous, double elapsed) {
        List<SceneDocument.Cue> out = new ArrayList<>();
        for (SceneDocument.Cue cue : scene.events()) {
            if (cue.enabled() && cue.time() > previous && cue.time() <= elapsed) out.add(cue);
        }
        out.sort(Comparator.comparingDouble(SceneDocument.Cue::time));
        return out;
    }

    /**
     * The frame a camera clip's keyframes are read in. Path cameras use the scene anchor; follow
     * and orbit cameras with a target use the target (its position plus targetOffset, turned by
     * its yaw), so their keyframes move with it.
     */
    static SceneDocument.Anchor frame(SceneDocument.CameraClip clip, SceneDocument.Anchor anchor,
            Function<String, SceneDocument.Pose> targets, boolean[] missing) {
        if (clip.mode().equals("path") || clip.target().isBlank()) return anchor;
        SceneDocument.Pose target = targets == null ? null : targets.apply(clip.target());
        if (target == null) {
            missing[0] = true;
            return anchor;
        }
        SceneDocument.Vec offset = SceneDocument.vector(SceneDocument.object(clip.options(), "targetOffset"), SceneDocument.Vec.ZERO);
        return new SceneDocument.Anchor(anchor.dimension(), target.position().add(offset), target.yaw());
    }

    private static SceneDocument.Pose cameraPose(SceneDocument.CameraClip clip, SceneDocument.Anchor anchor, double time,
            Function<String, SceneDocument.Pose> targets) {
        boolean[] missing = new boolean[1];
        SceneDocument.Anchor frame = frame(clip, anchor, targets, missing);
        if (missing[0]) return null;
        double sampleStart = SceneDocument.number(clip.options(), "sampleStart", 0D, -SceneDocument.MAX_TIME, SceneDocument.MAX_TIME);
        double local = time - clip.start() + sampleStart;
        SceneDocument.Pose keyed = keyframes(clip.spots(), frame, local);
        if (clip.mode().equals("orbit")) return orbit(clip, frame, keyed, time);
        if (keyed == null) return null;
        if (!clip.mode().equals("path") && SceneDocument.bool(clip.options(), "lookAt", false)) {
            return lookAt(keyed, frame.position());
        }
        return keyed;
    }

    /** The keyframed pose at local time; before the first and after the last keyframe it holds. */
    private static SceneDocument.Pose keyframes(List<SceneDocument.Spot> spots, SceneDocument.Anchor frame, double time) {
        if (spots.isEmpty()) return null;
        if (time <= spots.get(0).time()) return world(spots.get(0), frame);
        int last = spots.size() - 1;
        if (time >= spots.get(last).time()) return world(spots.get(last), frame);
        int index = 0;
        while (index < last && spots.get(index + 1).time() <= time) index++;
        SceneDocument.Spot from = spots.get(index);
        SceneDocument.Spot to = spots.get(index + 1);
        SceneDocument.Pose a = world(from, frame);
        SceneDocument.Pose b = world(to, frame);
        if (from.curve().equals("hold")) return a;
        double span = to.time() - from.time();
        double amount = ease(from.easing(), span <= 0D ? 1D : clamp((time - from.time()) / span, 0D, 1D));
        SceneDocument.Vec position;
        if (from.curve().equals("smooth")) {
            // Catmull-Rom through the neighbouring keyframes; at the ends the segment's own point
            // stands in for the missing neighbour.
            SceneDocument.Vec before = index > 0 ? world(spots.get(index - 1), frame).position() : a.position();
            SceneDocument.Vec after = index + 2 <= last ? world(spots.get(index + 2), frame).position() : b.position();
            position = catmullRom(before, a.position(), b.position(), after, amount);
        } else {
            position = a.position().lerp(b.position(), amount);
        }
        return new SceneDocument.Pose(position, angle(a.yaw(), b.yaw(), amount),
                a.pitch() + (b.pitch() - a.pitch()) * amount,
                a.roll() + (b.roll() - a.roll()) * amount,
                a.fov() + (b.fov() - a.fov()) * amount);
    }

    /**
     * Circles the frame's centre at distance blocks, turning orbitDegrees (or a full turn with
     * fullRotation) over the clip, starting behind the frame's facing, always looking at the
     * centre. Keyframes, when present, only supply the height above the centre, roll and field of
     * view.
     */
    private static SceneDocument.Pose orbit(SceneDocument.CameraClip clip, SceneDocument.Anchor frame,
            SceneDocument.Pose keyed, double time) {
        JsonObject options = clip.options();
        double distance = SceneDocument.number(options, "distance", 4D, 0D, 1024D);
        double degrees = SceneDocument.bool(options, "fullRotation", false) ? 360D
                : SceneDocument.number(options, "orbitDegrees", 90D, -3600D, 3600D);
        double progress = clamp((time - clip.start()) / (clip.end() - clip.start()), 0D, 1D);
        double heading = frame.yaw() + degrees * progress;
        double height = keyed == null ? 0D : keyed.position().y() - frame.position().y();
        SceneDocument.Vec position = frame.position()
                .add(direction(heading, 0D).scale(-distance))
                .add(new SceneDocument.Vec(0D, height, 0D));
        SceneDocument.Pose pose = new SceneDocument.Pose(position, heading, 0D,
                keyed == null ? 0D : keyed.roll(), keyed == null ? 70D : keyed.fov());
        return lookAt(pose, frame.position());
    }

    /** The pose turned to look at a point; a point at the camera itself leaves it as it is. */
    private static SceneDocument.Pose lookAt(SceneDocument.Pose pose, SceneDocument.Vec point) {
        SceneDocument.Vec delta = point.subtract(pose.position());
        double horizontal = Math.sqrt(delta.x() * delta.x() + delta.z() * delta.z());
        if (horizontal < 1.0E-6D && Math.abs(delta.y()) < 1.0E-6D) return pose;
        double yaw = Math.toDegrees(Math.atan2(-delta.x(), delta.z()));
        double pitch = Math.toDegrees(-Math.atan2(delta.y(), horizontal));
        return new SceneDocument.Pose(pose.position(), yaw, pitch, pose.roll(), pose.fov());
    }

    /**
     * Active shake overlays turn the view by up to amplitude degrees, frequency times a second,
     * scaled by the clip's fade. Two sines of unrelated rates keep the motion from looking like a
     * plain swing.
     */
    private static SceneDocument.Pose shake(SceneDocument scene, SceneDocument.Pose pose, double time) {
        double yaw = 0D;
        double pitch = 0D;
        for (SceneDocument.Clip clip : scene.overlays()) {
            if (!clip.type().equals("shake") || !clip.active(time)) continue;
            double strength = SceneDocument.number(clip.data(), "amplitude", 1D, 0D, 45D) * alpha(clip, time);
            double frequency = SceneDocument.number(clip.data(), "frequency", 4D, 0D, 60D);
            double phase = 2D * Math.PI * frequency * (time - clip.start()) / 20D;
            yaw += strength * Math.sin(phase);
            pitch += strength * 0.5D * Math.sin(phase * 1.37D + 1.1D);
        }
        if (yaw == 0D && pitch == 0D) return pose;
        return new SceneDocument.Pose(pose.position(), pose.yaw() + yaw, clamp(pose.pitch() + pitch, -90D, 90D),
                pose.roll(), pose.fov());
    }

    /** linear, in (slow start), out (slow end) or in_out; unknown names are linear. */
    static double ease(String easing, double amount) {
        double t = clamp(amount, 0D, 1D);
        return switch (easing == null ? "linear" : easing) {
            case "in" -> t * t;
            case "out" -> 1D - (1D - t) * (1D - t);
            case "in_out" -> t < 0.5D ? 2D * t * t : 1D - Math.pow(-2D * t + 2D, 2D) / 2D;
            default -> t;
        };
    }

    private static SceneDocument.Vec catmullRom(SceneDocument.Vec p0, SceneDocument.Vec p1, SceneDocument.Vec p2,
            SceneDocument.Vec p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return new SceneDocument.Vec(
                spline(p0.x(), p1.x(), p2.x(), p3.x(), t, t2, t3),
                spline(p0.y(), p1.y(), p2.y(), p3.y(), t, t2, t3),
                spline(p0.z(), p1.z(), p2.z(), p3.z(), t, t2, t3));
    }

    private static double spline(double p0, double p1, double p2, double p3, double t, double t2, double t3) {
        return 0.5D * (2D * p1 + (-p0 + p2) * t + (2D * p0 - 5D * p1 + 4D * p2 - p3) * t2
                + (-p0 + 3D * p1 - 3D * p2 + p3) * t3);
    }
}
