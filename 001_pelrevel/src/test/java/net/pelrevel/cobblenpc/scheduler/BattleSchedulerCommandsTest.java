/*
 * Boots a dedicated server, joins an operator and writes a schedule file named boss.json whose
 * actor clone is gym_leader and whose trigger is area, then checks the battle scheduler commands
 * and dialogue action against it. Each check looks at the command's return code and at the last
 * chat message the player got, turned into a flat string of translation keys and arguments so
 * parts of the key can be matched with contains. No clone named gym_leader is stored, so starting
 * the schedule is expected to fail.
 */
package net.pelrevel.cobblenpc.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.BattleSchedulerData;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Battle scheduler commands and dialogue action on a stored schedule file. */
class BattleSchedulerCommandsTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
        op = loader.joinPlayer("Tester");
        BattleSchedulerData data = new BattleSchedulerData();
        data.cloneName = "gym_leader";
        data.trigger = "area";
        // The file is written under the battle_schedulers folder that the commands read schedule
        // names from.
        Path file = dir.resolve("config/dochi_rpg_maker/cobblemon/battle_schedulers/boss.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, data.toJson());
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static String last(ServerPlayer player) {
        var messages = player.getReceivedMessages();
        // Throws if the player has received no messages yet.
        return flat(messages.get(messages.size() - 1));
    }

    /** A message as its key with its arguments, nested ones flattened the same way. */
    static String flat(Object part) {
        // A command failure arrives wrapped in a red empty component: flatten the wrapped one.
        if (part instanceof MutableComponent w && !w.isTranslatable() && w.getSiblings().size() == 1) return flat(w.getSiblings().get(0));
        // Non-translatable components give their plain string and other objects their
        // String.valueOf text.
        if (!(part instanceof MutableComponent c) || !c.isTranslatable()) return String.valueOf(part instanceof MutableComponent c ? c.getString() : part);
        // Translatable components give their key followed by their flattened arguments as a list,
        // so a key k with one argument a reads k[a].
        return c.getKey() + java.util.Arrays.stream(c.getArgs()).map(BattleSchedulerCommandsTest::flat).toList();
    }

    @Test
    void areaSwitchesOffAndOnAndReportsItsState() {
        assertEquals(1, loader.runCommand(op, "/drm battle_scheduler area off boss.json"));
        String off = last(op);
        assertEquals(1, loader.runCommand(op, "/drm battle_scheduler area status boss.json"));
        // The status message matches the message from switching off, so status reports the current
        // state.
        assertEquals(off, last(op));
        assertEquals(1, loader.runCommand(op, "/drm battle_scheduler area on boss.json"));
        assertTrue(off.contains("area_state.off"), off);
        assertTrue(last(op).contains("area_state.on"), last(op));
        // A missing actor clone fails the start; a normal player may not run the tree at all.
        assertEquals(0, loader.runCommand(op, "/drm battle_scheduler start boss.json"));
        assertTrue(last(op).contains("scheduler.error"));
        ServerPlayer guest = loader.joinPlayer("Guest", 0);
        // A player joined with level 0 gets 0 even for cancel.
        assertEquals(0, loader.runCommand(guest, "/drm battle_scheduler cancel"));
    }

    @Test
    void dialogueActionKeepsTheDialogueOpenWhenTheScheduleCannotStart() {
        var action = new com.google.gson.JsonObject();
        action.addProperty("scheduler", "missing.json");
        // Runs with a null NPC and a scheduler file that does not exist.
        var outcome = DialogueActionRegistry.flowExecutor("cobble_npc:battle_scheduler").orElseThrow().execute(op, null, action);
        // Failing to start keeps the dialogue open and still sends the error to the player.
        assertEquals(DialogueActionOutcome.KEEP_DIALOGUE, outcome);
        assertTrue(last(op).contains("scheduler.error"));
    }
}
