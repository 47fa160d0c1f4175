package net.pelrevel.dce.core.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The points that bound where a camera clip can take the view, so the server can check them
 * (world limits, view distance, loaded chunks) before a scene starts.
 */
public final class ScenePathBounds {
    private ScenePathBounds() {
    }

    /**
     * The world positions of the clip's keyframes, read in the frame the timeline uses. An orbit
     * adds the four points of its circle (the camera stays inside that square). A follow or orbit
     * camera whose target cannot be found contributes nothing, since the timeline shows no camera
     * for it either.
     */
    public static List<SceneDocument.Vec> controls(SceneDocument.CameraClip clip, SceneDocument.Anchor anchor,
            Function<String, SceneDocument.Pose> targets) {
        List<SceneDocument.Vec> points = new ArrayList<>();
        boolean[] missing = new boolean[1];
        SceneDocument.Anchor frame = SceneTimeline.frame(clip, anchor, targets, missing);
        if (missing[0]) return points;
        double lowest = 0D;
        double highest = 0D;
        for (SceneDocument.Spot spot : clip.spots()) {
            SceneDocument.Vec position = SceneTimeline.world(spot, frame).position();
            points.add(position);
            lowest = Math.min(lowest, position.y() - frame.position().y());
            highest = Math.max(highest, position.y() - frame.position().y());
        }
        if (clip.mode().equals("orbit")) {
            double distance = SceneDocument.number(clip.options(), "distance", 4D, 0D, 1024D);
            for (double[] corner : new double[][] {{distance, 0D}, {-distance, 0D}, {0D, distance}, {0D, -distance}}) {
                for (double height : new double[] {lowest, highest}) {
                    points.add(frame.position().add(new SceneDocument.Vec(corner[0], height, corner[1])));
                }
            }
        }
        return points;
    }
}
