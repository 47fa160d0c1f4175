/*
 * Exercises scene playback end to end on one client-and-server loader shared by every test.
 * Commands list, start and stop scenes, and scene events run server commands. The client takes
 * over the camera and screen while a scene plays, and a dialogue choice can play a scene and then
 * resume at its next node. A script API plays and stops scenes, and the scene maker saves files
 * and lays out its timeline. The loader and player are set once in boot, so saved scene files, the
 * "mark" command and the received chat carry over between tests. Time moves only through explicit
 * ticks, so each assertion rests on tick counts measured against scene durations.
 */
package net.pelrevel.dce.core.scene;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scene maker, scene commands, scene events, client playback and the script API, client boot. */
class SceneTest {
    /**
     * Shared by every test and set once in boot, so what one test leaves behind, such as playing
     * scenes or saved files, is visible to later ones.
     */
    static StandInLoader loader;
    static ServerPlayer player;

    /**
     * Runs once before all tests. The player can only be read after joinClient, so the order of
     * the calls matters.
     */
    @BeforeAll
    static void boot(@TempDir Path dir) {
        loader = StandInLoader.boot(Dist.CLIENT, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    /**
     * Joins every chat message the player has received so far into one string. It serves as the
     * failure message and as the text searched for listed scene names, and it keeps growing across
     * tests.
     */
    static String said() {
        return player.getReceivedMessages().toString();
    }

    @Test
    void commandListsPlaysAndStopsScene() {
        // With no file argument the command lists scenes, and a positive result is taken to mean
        // the list is not empty.
        int listed = loader.runCommand(player, "/drm scene");
        assertTrue(listed > 0, said());
        assertTrue(said().contains("sample_intro.json"), said());
        assertEquals(1, loader.runCommand(player, "/drm scene sample_intro.json"), said());
        // The client takes over a few ticks after the server starts the scene, so the client check
        // waits three ticks.
        loader.tick(3);
        assertTrue(SceneClientRuntime.active(), "client took over the camera");
        assertTrue(SceneService.active(player));
        // A stop that names a scene which is not playing returns 0 and leaves the running one
        // alone, as the next stop shows by still returning 1.
        assertEquals(0, loader.runCommand(player, "/drm scene other.json stop Dev"), "only that scene stops");
        assertEquals(1, loader.runCommand(player, "/drm scene sample_intro.json stop Dev"));
        loader.tick(2);
        assertFalse(SceneService.active(player));
        assertFalse(SceneClientRuntime.active());
    }

    /**
     * Counts runs of "mark" across all tests and is never reset, so a test reads it before playing
     * and compares against that value.
     */
    static final AtomicInteger MARKS = new AtomicInteger();

    /** A one-second scene whose event at tick 2 runs the command "mark"; written as the scene maker saves it. */
    static void commandScene() throws Exception {
        // Needs permission level 2, and its result is the new count. It is registered again on
        // every call of this helper.
        loader.server().getCommands().getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal("mark")
                .requires(source -> source.hasPermission(2)).executes(context -> MARKS.incrementAndGet()));
        var scene = SceneDocument.defaults();
        // 20 ticks is the one second, so the event at tick 2 falls well inside the scene.
        scene.addProperty("duration", 20);
        scene.add("events", com.google.gson.JsonParser.parseString(
                "[{\"id\":\"e\",\"time\":2,\"type\":\"dochi:command\",\"command\":\"mark\"}]"));
        // Saved under the "scene" category as cmd.json, the name that the command, the dialogue
        // action and the script API load.
        ServerJsonStorage.save("scene", "cmd.json", scene.toString());
    }

    @Test
    void sceneEventRunsCommandOnceAndSceneCompletes() throws Exception {
        commandScene();
        int before = MARKS.get();
        assertTrue(SceneService.play(player, null, "cmd.json", null));
        // 30 ticks covers the 20-tick duration, so by now the tick-2 event has been crossed and
        // the scene has ended.
        loader.tick(30);
        // Exactly one more mark shows that the event fires once, not on every tick after its time.
        assertEquals(before + 1, MARKS.get());
        assertFalse(SceneService.active(player));
    }

    @Test
    void clientPlaybackHidesHudLocksInputAndMovesCamera() {
        loader.runCommand(player, "/drm scene sample_intro.json");
        loader.tick(5);
        assertTrue(SceneClientRuntime.hidesHud());
        assertEquals("ScenePlaybackScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        assertNotNull(SceneClientRuntime.camera(0));
        // The test relies on sample_intro ending within these 115 ticks in all. Once it does, the
        // client drops the playback screen and reports inactive.
        loader.tick(110);
        assertFalse(SceneClientRuntime.active(), "the scene ran to its end");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void dialogueSceneActionContinuesToNextNode() throws Exception {
        commandScene();
        noppes.npcs.entity.EntityCustomNpc npc = new noppes.npcs.entity.EntityCustomNpc(noppes.npcs.entity.EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        // Node a's Go choice plays cmd.json and names b as next, and node b ends with close.
        // Single quotes become double quotes before parsing.
        net.pelrevel.dce.core.dialogue.DialogueStorage.save(npc, DialogueDocument.fromJson(true, ("{'nodes':{"
                + "'a':{'type':'general','text':'Watch','choice':[{'label':'Go','actions':[{'type':'dochi:scene','scene':'cmd.json','next':'b'}]}]},"
                + "'b':{'type':'general','text':'After','choice':[{'label':'End','actions':[{'type':'close'}]}]}}}").replace('\'', '"')));
        // Posting the interact event straight to the bus opens the NPC's dialogue without
        // simulating a click in the world.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(
                player, net.minecraft.world.InteractionHand.MAIN_HAND, npc));
        loader.tick(2);
        // Real time passes as well as ticks before the screen is read.
        Thread.sleep(300);
        // The first child is taken to be the Go button, and the click lands one pixel inside its
        // corner.
        AbstractWidget go = (AbstractWidget) Minecraft.getInstance().screen.children().get(0);
        Minecraft.getInstance().screen.mouseClicked(go.getX() + 1, go.getY() + 1, 0);
        loader.tick(3);
        assertTrue(SceneService.active(player), said());
        // 30 ticks finishes the 20-tick scene. The dialogue screen's private node name then shows
        // that it moved on to b.
        loader.tick(30);
        var screen = Minecraft.getInstance().screen;
        var node = screen.getClass().getDeclaredField("currentNodeName");
        node.setAccessible(true);
        assertEquals("b", node.get(screen));
    }

    @Test
    void scriptApiPlaysAndStopsForPlayer() throws Exception {
        commandScene();
        // The API object is looked up in the script container's data map under "drmScene".
        SceneScriptApi api = (SceneScriptApi) noppes.npcs.controllers.ScriptContainer.Data.get("drmScene");
        assertTrue(api.play(player, "cmd.json"), api.lastError());
        assertTrue(api.isPlaying(player));
        assertTrue(api.stop(player));
        assertFalse(api.isPlaying(player));
        // A missing file makes play return false and leaves lastError naming the file.
        assertFalse(api.play(player, "missing.json"));
        assertEquals("load failed: missing.json", api.lastError());
    }

    @Test
    void sceneMakerSavesSceneFile() throws Exception {
        assertTrue(DochiClientEditorRegistry.open("scene_maker", -1, DialogueDocument.empty()));
        var screen = Minecraft.getInstance().screen;
        assertEquals("SceneMakerScreen", screen.getClass().getSimpleName());
        // Ctrl+S, the editor's save shortcut.
        screen.keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_S, 0, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL);
        loader.tick(3);
        // The new file is any listed scene other than the samples and cmd.json, which other tests
        // may have written.
        assertTrue(ServerJsonStorage.list("scene").stream().anyMatch(p -> !p.startsWith("sample") && !p.equals("cmd.json")),
                ServerJsonStorage.list("scene").toString());
        // The status text is declared on the screen's superclass, so reflection looks one level
        // up.
        var status = screen.getClass().getSuperclass().getDeclaredField("status");
        status.setAccessible(true);
        assertEquals("Saved: scene.json", status.get(screen));
        // The time ruler shows every label of the 10 s scene at 427x240 and at GUI scale 1.
        var mc = Minecraft.getInstance();
        try {
            // For GUI scale 1 and 2, each resize recomputes the scaled size before a fresh frame
            // is drawn. The labels 0 through 10 must then appear consecutively in the shown text.
            for (double gui : new double[] {1, 2}) {
                mc.getWindow().setGuiScale(gui);
                screen.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
                var frame = new net.minecraft.client.gui.GuiGraphics(mc, mc.renderBuffers().bufferSource());
                screen.render(frame, 0, 0, 0);
                assertTrue(java.util.Collections.indexOfSubList(frame.shownText(), java.util.stream.IntStream.rangeClosed(0, 10)
                        .mapToObj(String::valueOf).toList()) >= 0, gui + " " + frame.shownText());
            }
            // Zoomed in, the horizontal wheel pans the timeline only with the pointer on its drawn panel.
            double scale = net.pelrevel.dce.core.layout.EditorViewport.scale(screen.width, screen.height, 960, 540, 2);
            var timelineY = screen.getClass().getDeclaredMethod("timelineY");
            timelineY.setAccessible(true);
            // top is the timeline's layout y: top + 30 lies on the panel, top - 10 just above it.
            int top = (int) timelineY.invoke(screen);
            mc.getWindow().setKeyDown(com.mojang.blaze3d.platform.InputConstants.KEY_LCONTROL, true);
            screen.mouseScrolled(600 * scale, (top + 30) * scale, 0, 1);
            mc.getWindow().setKeyDown(com.mojang.blaze3d.platform.InputConstants.KEY_LCONTROL, false);
            var windowStart = screen.getClass().getDeclaredField("windowStart");
            windowStart.setAccessible(true);
            // Horizontal wheel input above the panel must leave windowStart at 0.
            screen.mouseScrolled(600 * scale, (top - 10) * scale, 1, 0);
            assertEquals(0D, windowStart.get(screen));
            screen.mouseScrolled(600 * scale, (top + 30) * scale, 1, 0);
            assertTrue((double) windowStart.get(screen) > 0D);
        } finally {
            // Runs even if an assertion fails, putting the window back at GUI scale 2 and
            // re-laying the screen.
            mc.getWindow().setGuiScale(2);
            screen.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }
    }
}
