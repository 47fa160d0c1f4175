/*
 * Tests badges through a client host: boot starts the server, joins the client player "Dev" and
 * keeps both the local player and its server-side counterpart. Tests open screens by sending
 * commands on the client connection, press buttons by simulated mouse clicks, or send requests
 * through BadgeClient. Each step is followed by a few ticks so payloads can cross between client
 * and server. One server, one badge repository and one temporary directory serve every test, and
 * the request budget is cleared before each test.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions;
import net.pelrevel.cobblenpc.badge.BadgeNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.pelrevel.dce.core.api.GuiTypeRegistry;
import net.pelrevel.cobblenpc.badge.BadgeRepository;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Badges as a player with the client sees them: case, editor, earned notice, presentations, GUI types, switch. */
class BadgeClientTest {
    @TempDir
    static Path dir;
    static StandInLoader loader;
    static LocalPlayer me;
    static ServerPlayer server;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        me = loader.joinClient("Dev");
        // The server-side player for the joined client, used to read its chat lines, send it
        // commands and clear its budget.
        server = loader.clientPlayer();
        loader.tick(2);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    /** Each test starts with a fresh request budget, as a new connection has. */
    @BeforeEach
    void freshBudget() throws Exception {
        // Read by reflection because BUDGET is a private static field; if it is renamed,
        // getDeclaredField throws and every test fails.
        var budget = BadgeNetworking.class.getDeclaredField("BUDGET");
        budget.setAccessible(true);
        ((ServerRequestBudget) budget.get(null)).clear(server.getUUID());
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    static void command(String line) {
        // Closing the current screen first means that screen() afterwards can only show what this
        // command opened.
        Minecraft.getInstance().setScreen(null);
        me.connection.sendCommand(line);
        // Three ticks let the command reach the server and the reply open its screen.
        loader.tick(3);
    }

    /** Clicks the active widget showing the label, as a mouse would, then lets the payloads travel. */
    static void click(Screen screen, String label) {
        // Only an active widget whose text exactly equals the label counts; with none, the
        // AssertionError names the missing label.
        AbstractWidget widget = screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.active
                && w.getMessage().getString().equals(label)).map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError(label));
        // Badge screens lay out in editor coordinates and scale the mouse back into them.
        double scale = AddonEditorViewport.renderScale(screen.width, screen.height);
        // Clicks the widget's centre in screen pixels: a widget at x 100 and 40 wide, at scale 2,
        // is clicked at x (100 + 20) * 2 = 240.
        screen.mouseClicked((widget.getX() + widget.getWidth() / 2.0) * scale, (widget.getY() + widget.getHeight() / 2.0) * scale, 0);
        loader.tick(3);
    }

    static String tr(String key) {
        // Labels are compared through the editor's own translation, so matches follow the loaded
        // language.
        return BadgeEditorScreen.tr(key).getString();
    }

    @Test
    void badgesCommandOpensTheCase() {
        command("badges");
        assertInstanceOf(BadgeCaseScreen.class, screen());
    }

    @Test
    void editorCreatesASetAndSavesTheCatalog() throws Exception {
        command("badges edit");
        Screen editor = screen();
        assertInstanceOf(BadgeEditorScreen.class, editor);
        // The set count before editing; new_set followed by save must add exactly one.
        int sets = BadgeRepository.catalog().sets().size();
        click(editor, tr("new_set"));
        click(editor, tr("save"));
        assertEquals(sets + 1, BadgeRepository.catalog().sets().size());
        // The saved catalog file must contain the catalog's new revision string.
        assertTrue(Files.readString(dir.resolve("config/dochi_rpg_maker/cobblemon/badges/catalog.json"))
                .contains(BadgeRepository.catalog().revision()));
    }

    @Test
    void editorsButtonAsksBeforeLeavingUnsavedEdits() {
        command("badges edit");
        Screen editor = screen();
        click(editor, tr("new_set"));
        click(editor, tr("editors"));
        // With an unsaved new set, the editors button leaves the same editor instance open instead
        // of moving on.
        assertSame(editor, screen());
    }

    @Test
    void presentationEditorSavesANewPresentation() {
        String[] saved = {null};
        // The callback stores the id the screen reports on save, so the test can find the file it
        // wrote.
        var editor = new BadgePresentationEditorScreen(null, new JsonObject(), "", false, false, id -> saved[0] = id);
        Minecraft.getInstance().setScreen(editor);
        loader.tick(2);
        click(editor, tr("save"));
        assertNotNull(saved[0]);
        // A saved presentation is written as its own file named after that id.
        assertTrue(Files.isRegularFile(dir.resolve("config/dochi_rpg_maker/cobblemon/badges/presentations/" + saved[0] + ".json")));
    }

    @Test
    void badgeGuiTypesAreRegisteredAndListedByRole() {
        for (String role : new String[] {"case", "detail", "acquire"}) {
            // Each of the three roles has a GUI type registered.
            assertTrue(GuiTypeRegistry.get(BadgeGuiDefinitions.type(role)).isPresent(), role);
        }
        String[] reply = {null};
        // grid is not one of those roles, so the request comes back with the badge_gui_type error.
        BadgeClient.request("v_guis", "", "{\"role\":\"grid\"}", r -> reply[0] = r.error());
        loader.tick(3);
        assertEquals("badge_gui_type", reply[0]);
    }

    @Test
    void earnedBadgeShowsItsPopupOnceScreensClose() throws Exception {
        // Edits a copy with one new set holding one badge, then saves it against the current
        // revision.
        BadgeCatalog next = BadgeRepository.catalog().copy();
        JsonObject set = BadgeCatalog.newSet("Johto");
        JsonObject badge = BadgeCatalog.newEntry("Zephyr", "badge", "x:textures/z.png");
        BadgeCatalog.entries(set).add(badge);
        next.sets().add(set);
        // Set after the set was added to the copy, yet still saved, because the copy holds this
        // same JsonObject.
        set.addProperty("host", "popup");
        BadgeRepository.save(BadgeRepository.catalog().revision(), next.json.toString());
        command("badges");
        // The badge is given by the id read from the new entry.
        loader.runCommand(server, "/badges give Dev " + BadgeCatalog.text(badge, "id"));
        loader.tick(3);
        // The notice waits while the case is open.
        assertInstanceOf(BadgeCaseScreen.class, screen());
        Minecraft.getInstance().setScreen(null);
        loader.tick(2);
        // Within two ticks of the case closing, the waiting notice opens.
        assertInstanceOf(BadgeAcquisitionScreen.class, screen());
    }

    @Test
    void switchingTheFeatureOffClosesTheCase() {
        String[] reply = {null};
        // The reply JSON echoes the new switch state.
        BadgeClient.request("f_set", "", "{\"enabled\":false}", r -> reply[0] = r.json());
        loader.tick(3);
        assertTrue(reply[0].contains("\"enabled\":false"));
        command("badges");
        // With the feature off, the command opens no screen and the server answers with a chat
        // line keyed as disabled.
        assertNull(screen());
        var last = server.getReceivedMessages().get(server.getReceivedMessages().size() - 1);
        assertEquals("badge.cobble_npc.feature.disabled", ((MutableComponent) last).getKey());
        // A string in place of a boolean is rejected with invalid_value.
        BadgeClient.request("f_set", "", "{\"enabled\":\"yes\"}", r -> reply[0] = r.error());
        loader.tick(3);
        assertEquals("invalid_value", reply[0]);
        // Turns the feature back on, since every test in this class shares the server, and checks
        // that the case opens again.
        BadgeClient.request("f_set", "", "{\"enabled\":true}", r -> reply[0] = r.json());
        loader.tick(3);
        command("badges");
        assertInstanceOf(BadgeCaseScreen.class, screen());
    }
}
