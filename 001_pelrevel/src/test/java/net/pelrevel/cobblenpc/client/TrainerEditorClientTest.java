/*
 * Runs the trainer editor, the random party generator and the appearance editor against a client
 * joined to an in-process server, and checks the results on both the server and client copies of
 * an NPC. One boot serves the whole class, so the loader, the player, the spawned NPCs and any
 * open screen carry over from test to test. Each test acts through a screen or a network payload.
 * It then alternates server and client ticks with run until the round trip completes, and reads
 * the NPC's data back from one side or the other. Widgets are found by their message key and
 * clicked in the screen's scaled coordinates.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: the trainer editor, the random party generator and the appearance editor over the loopback. */
class TrainerEditorClientTest {
    /**
     * Static, so one folder serves every test; boot passes it to the loader as the game directory.
     */
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        // The order matters: the server must start before a client can join, and clientPlayer only
        // has a player after the join.
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        // Each species gets only an hp base stat, which is enough to load it; the random party
        // test accepts exactly these three names.
        for (String name : new String[] {"geodude", "pikachu", "eevee"}) {
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        }
    }

    /**
     * Spawns the NPC on the server and adds a client copy under the same entity id, then returns
     * the client copy. Payloads and editor calls that name seen.getId() therefore reach the server
     * entity, which tests fetch again through op.serverLevel().getEntity.
     */
    static EntityCustomNpc npc() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        EntityCustomNpc seen = new EntityCustomNpc(EntityCustomNpc.type(), Minecraft.getInstance().level);
        seen.setId(npc.getId());
        Minecraft.getInstance().level.addEntity(seen);
        return seen;
    }

    /**
     * Each pass ticks the server once and then the client once, so run(2) interleaves two full
     * exchanges between the two sides.
     */
    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            loader.tick(1);
            Minecraft.getInstance().tick();
        }
    }

    @Test
    void trainerEditorLoadsServerProfile() {
        EntityCustomNpc seen = npc();
        // The draft is sent as an editor action; one run lets the server apply it before the
        // editor opens.
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, seen.getId(), "apply_draft",
                "{\"enabled\":true,\"name\":\"Misty\",\"rounds\":[{\"party\":[{\"species\":\"cobblemon:eevee\"}]}]}");
        run(1);
        assertTrue(DochiClientEditorRegistry.open(CobbleNpcMod.EDITOR_ID, seen.getId(), null));
        run(2);
        assertInstanceOf(CobbleTrainerEditorScreen.class, Minecraft.getInstance().screen);
        // Reads the client copy, so these asserts also check that the server synced the applied
        // draft back.
        assertEquals("Misty", CobbleTrainerData.fromNpc(seen).name());
        assertEquals("cobblemon:eevee", CobbleTrainerData.fromNpc(seen).round(0).party().get(0).species());
        // Trainer > Encounter draws no raw key, e.g. for the battle position mode hint.
        click(Minecraft.getInstance().screen, "screen.cobble_npc.trainer.category.trainer");
        click(Minecraft.getInstance().screen, "screen.cobble_npc.trainer.category.section.encounter");
        // A fresh GuiGraphics per frame, so drawnText holds only what this render drew.
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        // Any drawn text that still starts with "screen." is a translation key shown raw; the
        // supplier prints every drawn string if this fails.
        assertTrue(graphics.drawnText().stream().noneMatch(text -> text.startsWith("screen.")), graphics.drawnText()::toString);
        // Its Save As panel draws each caption whole beside its field at 427x240.
        click(Minecraft.getInstance().screen, "screen.cobble_npc.trainer.save_as");
        graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        // The match is exact, so a caption cut short to fit beside its field fails the check.
        assertTrue(graphics.drawnText().containsAll(List.of("File name", "File path")), graphics.drawnText()::toString);
    }

    @Test
    void randomPartyIsGeneratedOnTheServer() {
        List<CobbleTrainerData.PokemonSlot> applied = new ArrayList<>();
        // No parent and no existing slots; the callback collects whatever slots Apply hands back.
        RandomTrainerPartyScreen screen = new RandomTrainerPartyScreen(null, List.of(), applied::addAll);
        Minecraft.getInstance().setScreen(screen);
        click(screen, "screen.cobble_npc.random_party.generate");
        // Generate sends a request to the server; the two passes let the generated party come back
        // before Apply is pressed.
        run(2);
        click(screen, "screen.cobble_npc.random_party.apply");
        assertFalse(applied.isEmpty());
        assertTrue(applied.stream().allMatch(slot -> List.of("cobblemon:geodude", "cobblemon:pikachu", "cobblemon:eevee")
                .contains(slot.species())), applied.toString());
    }

    @Test
    void appearanceUpdateIsSavedAndSynced() {
        EntityCustomNpc seen = npc();
        // The later asserts read species, scale (1.5) and shiny back from these positional values.
        CobbleNpcData look = new CobbleNpcData(true, "cobblemon:pikachu", "", true, false, 1.5F, "AUTO", "", 0L);
        ClientPlayNetworking.send(new CobbleNpcNetworking.UpdateNpcPayload(seen.getId(), look.toNbt()));
        run(2);
        var server = (EntityCustomNpc) op.serverLevel().getEntity(seen.getId());
        assertEquals("cobblemon:pikachu", CobbleNpcData.fromNpc(server).species());
        // Scale and shiny are read from the client copy, so the save has to travel back from the
        // server as well.
        assertEquals(1.5F, CobbleNpcData.fromNpc(seen).scale());
        assertTrue(CobbleNpcData.fromNpc(seen).shiny());
    }

    @Test
    void appearanceEditorAppliesStoredAspectNamesUnchanged() {
        EntityCustomNpc seen = npc();
        CobbleNpcData look = new CobbleNpcData(true, "cobblemon:eevee", "dusk_form", false, false, 1F, "AUTO", "", 0L);
        ClientPlayNetworking.send(new CobbleNpcNetworking.UpdateNpcPayload(seen.getId(), look.toNbt()));
        run(2);
        // The editor is built from the client copy after the synced update. Pressing Apply with no
        // edits must send "dusk_form" back unchanged.
        Minecraft.getInstance().setScreen(new CobbleNpcEditorScreen(seen));
        click(Minecraft.getInstance().screen, "screen.cobble_npc.apply");
        run(2);
        var server = (EntityCustomNpc) op.serverLevel().getEntity(seen.getId());
        assertEquals("dusk_form", CobbleNpcData.fromNpc(server).aspects());
        // Closes the screen so later tests on this shared client start with none open.
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Clicks the first child widget whose message text contains the key, one pixel inside its
     * top-left corner. The position is multiplied by the viewport render scale to turn layout
     * coordinates into the mouse coordinates the screen receives. It asserts the click was handled
     * and fails with the child list if no widget matches.
     */
    static void click(Screen screen, String key) {
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage().toString().contains(key)) {
                double scale = AddonEditorViewport.renderScale(screen.width, screen.height);
                assertTrue(screen.mouseClicked((widget.getX() + 1) * scale, (widget.getY() + 1) * scale, 0), key);
                return;
            }
        }
        fail("no button " + key + " in " + screen.children());
    }
}
