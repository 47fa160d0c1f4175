/*
 * Boots a client with its integrated server and a joined client player, then uses the editor
 * network calls as the client would, ticking twice so the server receives and handles them before
 * results are checked. Results are read back from mart files under the temp folder's config path
 * and from the NPC's mart binding. The second test drives the real editor screen with clicks and
 * key presses, resizing the GUI scale between steps, to show typed values are kept and then saved.
 */
package net.pelrevel.cobblenpc.pokemart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.math.BigInteger;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.client.AddonEditorViewport;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PokeMart editor: the client saves a mart file and applies it to an NPC over the loopback. */
class PokeMartEditorTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer dev;

    @BeforeAll
    static void boot() {
        // The CLIENT dist is needed so that Minecraft.getInstance() and its screens exist for the
        // GUI test.
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        dev = loader.clientPlayer();
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    @Test
    void savesTheMartFileAndAppliesThenClearsItOnAnNpc() throws Exception {
        String json = PokeMartJsonCodec.encode(PokeMartDocument.defaults());
        DochiGameEditorNetwork.saveServerJson(CobbleNpcMod.POKEMART_JSON_KIND, "town/mart.json", json);
        loader.tick(2);
        Path file = dir.resolve("config/dochi_rpg_maker/cobblemon/pokemarts/town/mart.json");
        // Comparing the parsed display names checks a round trip through save and file without
        // depending on how the text is formatted.
        assertEquals(PokeMartJsonCodec.parse(json).displayName(), PokeMartJsonCodec.parse(Files.readString(file)).displayName());

        NPCEntity npc = new NPCEntity(CobblemonEntities.NPC, dev.level());
        npc.moveTo(dev.getX() + 2, dev.getY(), dev.getZ());
        dev.level().addFreshEntity(npc);
        // The NPC is addressed by its numeric entity id; apply takes the mart JSON and clear takes
        // an empty string.
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.POKEMART_EDITOR_ID, npc.getId(), "apply", json);
        loader.tick(2);
        assertTrue(PokeMartBinding.fromNpc(npc).enabled());
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.POKEMART_EDITOR_ID, npc.getId(), "clear", "");
        loader.tick(2);
        assertFalse(PokeMartBinding.fromNpc(npc).enabled());
    }

    /** Clicks the active widget labelled with the key, or the named field, at its place on the screen. */
    static void click(Screen screen, String key) throws Exception {
        AbstractWidget target = null;
        // A key without a dot names a field of the screen, read by reflection; a dotted key is a
        // translation key looked up among the children.
        if (!key.contains(".")) { var f = screen.getClass().getDeclaredField(key); f.setAccessible(true); target = (AbstractWidget) f.get(screen); }
        else for (var child : screen.children())
            if (target == null && child instanceof AbstractWidget w && w.active && w.getMessage().toString().matches("(?s).*\\{" + key.replace(".", "\\.") + "[},].*")) target = w;
        // Widget positions are scaled by the editor's render scale to get the point the screen
        // expects, and the click lands 2 pixels inside the widget's corner.
        double k = AddonEditorViewport.renderScale(screen.width, screen.height);
        assertTrue(screen.mouseClicked((target.getX() + 2) * k, (target.getY() + 2) * k, 0), key);
    }

    static void type(Screen screen, String field, String text) throws Exception {
        // Focuses the field by clicking it, then sends the key presses below before typing each
        // character through charTyped.
        click(screen, field);
        screen.keyPressed(269, 0, 0);
        for (int i = 0; i < 20; i++) screen.keyPressed(259, 0, 0);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    /** Typed product fields and a typed Save As name survive a GUI scale 2 -> 1 -> 2 resize, and Save As writes them. */
    @Test
    void typedFieldsSurviveAResizeAndSave() throws Exception {
        // Opened with -1 and null, so no entity is attached to the editor.
        assertTrue(DochiClientEditorRegistry.open(CobbleNpcMod.POKEMART_EDITOR_ID, -1, null));
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        // Each run switches the GUI scale to 1 and then back to 2, resizing the screen to the new
        // scaled size both times.
        Runnable resize = () -> { for (double gui : new double[] {1, 2}) { mc.getWindow().setGuiScale(gui); screen.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight()); } };
        click(screen, "screen.cobble_npc.pokemart.tab.catalog");
        click(screen, "screen.cobble_npc.pokemart.catalog.add");
        type(screen, "productId", "abra_cushion");
        type(screen, "price", "6");
        resize.run();
        click(screen, "screen.cobble_npc.pokemart.editor.save_as");
        type(screen, "jsonName", "abra_mart");
        resize.run();
        click(screen, "screen.cobble_npc.pokemart.editor.save");
        loader.tick(2);
        var saved = PokeMartJsonCodec.parse(Files.readString(dir.resolve("config/dochi_rpg_maker/cobblemon/pokemarts/abra_mart.json")));
        // The saved price is compared as a BigInteger, the type products keep it in.
        assertEquals(BigInteger.valueOf(6), saved.products().stream().filter(p -> p.productId().equals("abra_cushion")).findFirst().orElseThrow().price());
    }
}
