/*
 * Boots a client and server world once, opens three editor screens and checks their layout and
 * drawn text. The NPC basic editor is opened by a network request for a spawned NPC. The spawner
 * screen is opened by using the dialogue editor item on a placed spawner whose clone template file
 * was written first. The shop editor is opened directly. The loader and player are static and
 * shared by all tests, and each test closes its screen so the next one starts with none open. The
 * helpers collect widgets, test rectangle overlap and gather the text a render pass drew.
 */
package net.pelrevel.dce.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.DochiGameEditorItems;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.spawner.NpcSpawnerRegistry;
import net.pelrevel.dce.core.spawner.NpcSpawnerTemplate;
import net.pelrevel.dce.core.spawner.NpcSpawnerTemplateCodec;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screens sized from their translated text: the NPC editor, spawner picker and shop editor tabs keep their layout, and no raw key is drawn. */
class TranslatedLayoutClientTest {
    static StandInLoader loader;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        // This runs before boot, so the mod list already holds a customnpcs container when the
        // loader starts.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        // The server must start before the client joins, and the player can only be read after the
        // join.
        loader = StandInLoader.boot(Dist.CLIENT, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    /**
     * Renders once with the mouse at 0,0 and partial tick 0, then returns the strings this
     * GuiGraphics recorded during that pass.
     */
    static List<String> render(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        screen.render(graphics, 0, 0, 0f);
        return graphics.drawnText();
    }

    /**
     * Keeps only the children that are AbstractWidget, in the order children() lists them, and
     * skips other listeners.
     */
    static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> out = new ArrayList<>();
        for (var child : screen.children()) if (child instanceof AbstractWidget w) out.add(w);
        return out;
    }

    /**
     * Tests rectangle intersection with strict comparisons, so widgets that only share an edge do
     * not count. For example, a at x 0 with width 50 and b at x 50 give 50 < 50, which is false,
     * so there is no overlap.
     */
    static boolean overlap(AbstractWidget a, AbstractWidget b) {
        return a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
                && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight();
    }

    /**
     * The (?s) flag lets the pattern span newlines. Any text that contains a dotted id starting
     * with dochi., screen.dochi. or dochi_rpg_maker. fails, for example dochi.npc.name.
     */
    static void assertNoRawKeys(List<String> drawn) {
        for (String text : drawn) {
            assertFalse(text.matches("(?s).*\\b(dochi|screen\\.dochi|dochi_rpg_maker)\\.[a-z0-9_.]+.*"), "raw key drawn: " + text + " in " + drawn);
        }
    }

    @Test
    void npcBasicResetBoxLeavesEyeHeightFieldFree() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        // The NPC must be added to the level first, because the request names it only by entity
        // id.
        DochiGameEditorNetwork.requestNpcBasic(npc.getId());
        // The two ticks give the request time to be handled and the editor screen to open before
        // it is inspected.
        loader.tick(2);
        Screen screen = Minecraft.getInstance().screen;
        assertEquals("NpcBasicEditorScreen", screen.getClass().getSimpleName());
        // If the button is missing, the failure message lists every widget label.
        AbstractWidget reset = widgets(screen).stream().filter(w -> w.getMessage().getString().equals("Reset Box")).findFirst()
                .orElseThrow(() -> new AssertionError(widgets(screen).stream().map(w -> w.getMessage().getString()).toList().toString()));
        // The eye height box is found by its message, which holds a key-like id and not translated
        // text.
        AbstractWidget eye = widgets(screen).stream().filter(w -> w instanceof EditBox && w.getMessage().getString().equals("display.hitboxEyeHeight"))
                .findFirst().orElseThrow();
        assertFalse(overlap(reset, eye), "Reset Box " + reset.getX() + "+" + reset.getWidth() + " covers eye height at " + eye.getX());
        assertNoRawKeys(render(screen));
        // Closes the screen so the next test starts with none open.
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void spawnerSourcePickerShowsClassificationAndOrigin() throws Exception {
        EntityCustomNpc template = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        template.display.setName("Bob");
        CompoundTag nbt = new CompoundTag();
        // The saved NBT becomes the template body written to the clone file below.
        template.save(nbt);
        // The template sits in the guard folder of the clone library. The picker is expected to
        // label it NPC · Clone Library.
        Path file = FMLPaths.CONFIGDIR.get().resolve("dochi_rpg_maker/npc_spawner/entity_clones/guard/bob.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, NpcSpawnerTemplateCodec.encode(new NpcSpawnerTemplate(1, "guard/bob", "bob", "dochi_rpg_maker:npc",
                "customnpcs:customnpc", "1.21.1", List.of(), "", "Bob", "", 0, 0, nbt)));
        BlockPos pos = player.blockPosition().offset(3, 0, 0);
        var level = player.serverLevel();
        // Flag 3 is the standard block-update flag pair: it notifies neighbours and sends the
        // change to clients.
        level.setBlock(pos, NpcSpawnerRegistry.NPC_SPAWNER.get().defaultBlockState(), 3);
        // Uses the dialogue editor item on the top face of the spawner, which should open
        // NpcSpawnerScreen.
        level.getBlockState(pos).useItemOn(new ItemStack(DochiGameEditorItems.DIALOGUE_EDITOR.get()), level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        loader.tick(2);
        Screen screen = Minecraft.getInstance().screen;
        assertEquals("NpcSpawnerScreen", screen.getClass().getSimpleName());
        assertNoRawKeys(render(screen));
        // openSourcePicker is not public, so it is reached by reflection. If it is renamed, this
        // line throws NoSuchMethodException.
        var open = screen.getClass().getDeclaredMethod("openSourcePicker");
        open.setAccessible(true);
        open.invoke(screen);
        loader.tick(2);
        List<String> drawn = render(screen);
        // The label must match exactly, including the middle dot.
        assertTrue(drawn.stream().anyMatch(t -> t.contains("NPC · Clone Library")), drawn::toString);
        assertNoRawKeys(drawn);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void shopEditorTabsDoNotOverlap() {
        // The screen is built with id -1 and the default dialogue document, then set directly. One
        // tick lets it lay out its widgets.
        NpcShopEditorScreen screen = new NpcShopEditorScreen(-1, DialogueDocument.defaults());
        Minecraft.getInstance().setScreen(screen);
        loader.tick(1);
        List<String> tabs = List.of("Buy Items", "Sell Items", "Shop", "Product", "Payment", "Restock");
        List<AbstractWidget> found = widgets(screen).stream().filter(w -> tabs.contains(w.getMessage().getString())).toList();
        // The test expects six matching widgets. The failure message lists every widget label.
        assertEquals(tabs.size(), found.size(), widgets(screen).stream().map(w -> w.getMessage().getString()).toList().toString());
        // Checks each pair once, i before j, which makes 15 pairs for six tabs.
        for (int i = 0; i < found.size(); i++)
            for (int j = i + 1; j < found.size(); j++)
                assertFalse(overlap(found.get(i), found.get(j)), found.get(i).getMessage().getString() + " overlaps " + found.get(j).getMessage().getString());
        assertNoRawKeys(render(screen));
        Minecraft.getInstance().setScreen(null);
    }
}
