package net.pelrevel.dce.core.scene;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** What a playback step of a scene evaluates: the camera between keyframes and the events it passes. */
class SceneTimelineTest {
    static final SceneDocument.Anchor ANCHOR = new SceneDocument.Anchor("", new SceneDocument.Vec(100, 64, 100), 90);

    static SceneDocument scene(String json) {
        return SceneDocument.parse(json.replace('\'', '"'));
    }

    /** Keyframes hold outside their span, blend position and yaw (the short way round) between, and a hold segment jumps; the clip ends exclusively and the last listed clip wins. */
    @Test
    void cameraBetweenKeyframes() {
        SceneDocument scene = scene("{'cameras':[{'id':'c','start':0,'end':100,'space':'absolute','spots':["
                + "{'time':20,'x':10,'yaw':10,'fov':90},{'time':0,'x':0,'yaw':350,'fov':70},{'time':40,'x':20,'curve':'hold'},{'time':60,'x':30}]},"
                + "{'id':'late','start':80,'end':90,'space':'offset','spots':[{'time':0,'x':1}]}]}");
        SceneDocument.Pose start = SceneTimeline.camera(scene, ANCHOR, 0, null);
        assertEquals(0, start.position().x(), 1e-9);
        SceneDocument.Pose mid = SceneTimeline.camera(scene, ANCHOR, 10, null);
        assertEquals(5, mid.position().x(), 1e-9);
        assertEquals(360, mid.yaw(), 1e-9);
        assertEquals(80, mid.fov(), 1e-9);
        assertEquals(20, SceneTimeline.camera(scene, ANCHOR, 55, null).position().x(), 1e-9);
        assertEquals(30, SceneTimeline.camera(scene, ANCHOR, 70, null).position().x(), 1e-9);
        assertEquals(101, SceneTimeline.camera(scene, ANCHOR, 85, null).position().x(), 1e-9);
        assertNull(SceneTimeline.camera(scene, ANCHOR, 100, null));
    }

    /** Local keyframes turn with the anchor: at yaw 90 forward is -x; a follow camera whose target is gone shows no camera. */
    @Test
    void localSpaceAndMissingTarget() {
        SceneDocument scene = scene("{'cameras':[{'id':'c','start':0,'end':10,'spots':[{'time':0,'z':2,'yaw':5}]},"
                + "{'id':'f','start':10,'end':20,'mode':'follow','target':'npc','spots':[{'time':0}]}]}");
        SceneDocument.Pose pose = SceneTimeline.camera(scene, ANCHOR, 1, null);
        assertEquals(98, pose.position().x(), 1e-9);
        assertEquals(100, pose.position().z(), 1e-9);
        assertEquals(95, pose.yaw(), 1e-9);
        assertNull(SceneTimeline.camera(scene, ANCHOR, 15, name -> null));
    }

    /** A step from previous to elapsed passes the enabled events with previous < time <= elapsed, in time order. */
    @Test
    void eventsCrossedOncePerStep() {
        SceneDocument scene = scene("{'events':[{'id':'e30','time':30},{'id':'e5','time':5},{'id':'off','time':20,'enabled':false},"
                + "{'id':'e10','time':10},{'id':'e31','time':31}]}");
        assertEquals(List.of("e10", "e30"), SceneTimeline.crossed(scene, 5, 30).stream().map(SceneDocument.Cue::id).toList());
        assertEquals(List.of("e31"), SceneTimeline.crossed(scene, 30, 31).stream().map(SceneDocument.Cue::id).toList());
    }
}
