/*
 * Tests the battle-scheduler rules without booting a game: how the area index finds the schedules
 * whose area covers a column, and which refusal message validate gives for each bad schedule or
 * document. playable() starts from a default schedule named "boss", applies one edit and returns
 * "ok" or the refusal message, so each assertion changes exactly one thing.
 */
package net.pelrevel.cobblenpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.function.Consumer;
import net.pelrevel.cobblenpc.BattleSchedulerData.Bounds;
import net.pelrevel.cobblenpc.BattleSchedulerData.Point;
import org.junit.jupiter.api.Test;

/** Pure battle-scheduler rules (no boot): the area column index and the checks a schedule must pass to be played. */
class SchedulerRulesTest {

    @Test
    void areaIndexCoversEveryOverlappedColumnUpToTheExclusiveEdge() {
        BattleSchedulerData data = new BattleSchedulerData();
        // The area spans x from -16.5 to 32.0 and z from 0 to 1.
        data.area = new Bounds(-16.5, 0, 0, 32.0, 10, 1);
        BattleSchedulerAreaIndex index = new BattleSchedulerAreaIndex();
        index.add("a.json", data);
        assertEquals(1, index.size());
        // A point on the lower x edge counts as inside.
        assertEquals(List.of("a.json"), index.candidates("minecraft:overworld", -16.5, 0.5).stream().map(BattleSchedulerAreaIndex.Entry::path).toList());
        assertEquals(1, index.candidates("minecraft:overworld", 31.9, 0.5).size());
        // x 32.0 is the exclusive upper edge, so it finds nothing, while 31.9 just below it still
        // does.
        assertEquals(0, index.candidates("minecraft:overworld", 32.0, 0.5).size());
        // x -32.1 lies outside the area on the low side.
        assertEquals(0, index.candidates("minecraft:overworld", -32.1, 0.5).size());
        // The same column in another dimension gives no candidates.
        assertEquals(0, index.candidates("minecraft:the_nether", 0, 0.5).size());
    }

    @Test
    void playableScheduleChecksAreaActorPointsDistanceAndExit() {
        // The defaults plus a clone name pass every check.
        assertEquals("ok", playable(d -> { }));
        assertEquals("area_required", playable(d -> d.areaEnabled = false));
        // Turning the area off is refused unless admission is "spectators".
        assertEquals("ok", playable(d -> { d.areaEnabled = false; d.admission = "spectators"; }));
        assertEquals("missing_actor", playable(d -> d.cloneName = ""));
        // A "replace" profile mode is refused as a missing actor even though the clone name is
        // set.
        assertEquals("missing_actor", playable(d -> d.profileMode = "replace"));
        // z 8.0 lies outside the default area.
        assertEquals("points_outside_area", playable(d -> d.player = new Point(0.5, 64, 8.0, 0)));
        // Inside a 128-wide area, z 15.6 puts the battle positions too far apart, while z 15.5
        // passes that check and then fails because the exit lies inside the area.
        assertEquals("battle_positions_too_far", playable(d -> { d.area = new Bounds(-64, 60, -64, 64, 80, 64); d.player = new Point(0.5, 64, 15.6, 0); }));
        assertEquals("exit_inside_area", playable(d -> { d.area = new Bounds(-64, 60, -64, 64, 80, 64); d.player = new Point(0.5, 64, 15.5, 0); }));
        assertEquals("disabled", playable(d -> d.enabled = false));
    }

    @Test
    void documentsWithoutIdentityOrWithBadSourcesAndAreasAreRefused() {
        assertEquals("missing_identity", assertThrows(IllegalArgumentException.class, () -> BattleSchedulerData.fromJson("{\"schema\":\"x\"}")).getMessage());
        String json = new BattleSchedulerData().toJson();
        // A default document serializes its source as "server_clone"; swapping in "web" is
        // refused.
        assertEquals("unsupported_clone_source", assertThrows(IllegalArgumentException.class,
                () -> BattleSchedulerData.fromJson(json.replace("\"server_clone\"", "\"web\""))).getMessage());
        // Bounds refuses a span of 128.5 along x in its own constructor, before validate runs.
        assertEquals("invalid_area", assertThrows(IllegalArgumentException.class, () -> new Bounds(0, 0, 0, 128.5, 1, 1)).getMessage());
        assertEquals("invalid_clone_name", playable(d -> d.cloneName = ".."));
        // A ".." path step is refused both as a plain clone name and inside an addon clone
        // reference.
        assertEquals("invalid_clone_name", playable(d -> { d.source = "addon_clone"; d.cloneReference = "a/../b"; }));
    }

    static String playable(Consumer<BattleSchedulerData> edit) {
        BattleSchedulerData data = new BattleSchedulerData();
        data.cloneName = "boss";
        edit.accept(data);
        try {
            // Only IllegalArgumentException is turned into a result, so any other exception fails
            // the test.
            data.validate(true);
            return "ok";
        } catch (IllegalArgumentException refused) {
            return refused.getMessage();
        }
    }
}
