package net.pelrevel.dce.core.teleporter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import net.pelrevel.dce.core.item.DrmItemStackData;
import net.pelrevel.dce.core.item.ItemDefinition;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Database items, the item editor's test give, the teleporter editor and teleporting through an NPC, client boot. */
class ItemTeleporterTest {
    static StandInLoader loader;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        loader = StandInLoader.boot(Dist.CLIENT, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    static String said() {
        return player.getReceivedMessages().toString();
    }

    /** Clicks the editor's top-bar button with this label at its centre; the 960x540 editor is drawn scaled to the screen. */
    static void clickTopBar(Screen editor, String label) throws Exception {
        for (Object styled : (java.util.List<?>) field(editor.getClass().getSuperclass(), "styledButtons").get(editor)) {
            if (!label.equals(field(styled.getClass(), "label").get(styled))) continue;
            AbstractWidget b = (AbstractWidget) field(styled.getClass(), "button").get(styled);
            double scale = editor.height / 540.0;
            editor.mouseClicked((b.getX() + b.getWidth() / 2.0) * scale, (b.getY() + b.getHeight() / 2.0) * scale, 0);
            loader.tick(3);
            return;
        }
        fail(label);
    }

    static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void savedDefinitionIsGivenAsDatabaseItem() throws Exception {
        // The item editor opens on a fresh server without a settings load failure.
        assertTrue(DochiClientEditorRegistry.open("item_editor", -1, DialogueDocument.empty()));
        loader.tick(3);
        assertFalse(said().contains("load failed"), said());
        // Its Load and Save As panels draw their captions whole at 427x240, not cut to the form column under them.
        Screen editor = Minecraft.getInstance().screen;
        for (var panel : java.util.Map.of("Load", java.util.List.of("Load File", "Path item_definition"), "Save As", java.util.List.of("Name", "Path")).entrySet()) {
            clickTopBar(editor, panel.getKey());
            GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
            editor.render(graphics, 0, 0, 0);
            assertTrue(graphics.drawnText().containsAll(panel.getValue()), graphics.drawnText()::toString);
            editor.keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, 0, 0);
        }
        DochiGameEditorNetwork.saveServerJson("item_definition", "iron_blade.json",
                ItemDefinition.create("iron_blade", "Iron Blade", "weapon").toJson());
        loader.tick(2);
        DochiGameEditorNetwork.editorAction("item_editor", -1, "give_test", "{\"id\":\"iron_blade\"}");
        loader.tick(2);
        ItemStack given = player.getInventory().items.stream().filter(DrmItemStackData::isDrmItem).findFirst().orElseThrow(() -> new AssertionError(said()));
        assertEquals("iron_blade", DrmItemStackData.definitionId(given));
        // The stack is the weapon carrier item, named by its definition.
        assertEquals("cobble_npc_core:database_weapon", BuiltInRegistries.ITEM.getKey(given.getItem()).toString());
        assertEquals("Iron Blade", given.getHoverName().getString());
    }

    @Test
    void teleporterEditorSavesSet() {
        assertTrue(DochiClientEditorRegistry.open("teleporter", -1, DialogueDocument.empty()));
        Screen screen = Minecraft.getInstance().screen;
        assertEquals("TeleporterEditorScreen", screen.getClass().getSimpleName());
        screen.keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_S, 0, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL);
        // The new set has no file yet, so Save As asks for a name; its primary button saves.
        AbstractWidget confirm = (AbstractWidget) screen.children().get(1);
        confirm.mouseClicked(confirm.getX() + 1, confirm.getY() + 1, 0);
        loader.tick(3);
        assertFalse(ServerJsonStorage.list("teleporter_set").isEmpty(), said());
    }

    @Test
    void defaultSetThatFailsToLoadLeavesEditorUsable() {
        // No default set is stored on a fresh server, so the load fails; the editor still builds its toolbar.
        assertTrue(DochiClientEditorRegistry.openSource("teleporter", -1, DialogueDocument.empty(), "use_default"));
        loader.tick(3);
        Screen screen = Minecraft.getInstance().screen;
        assertEquals("TeleporterEditorScreen", screen.getClass().getSimpleName());
        assertFalse(screen.children().isEmpty(), said());
        // The load failure it was told of is not one of the later tests' messages.
        player.getReceivedMessages().clear();
    }

    @Test
    void boundNpcTeleportsPlayerToChosenDestination() throws Exception {
        Minecraft.getInstance().setScreen(null);
        player.getInventory().clearContent();
        ServerJsonStorage.save("teleporter_set", "town.json", "{\"setId\":\"town\",\"destinations\":[{\"id\":\"plaza\",\"name\":\"Plaza\","
                + "\"target\":{\"x\":100.5,\"y\":70,\"z\":-20.5}}]}");
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        // The NPC editor's teleporter target binds the file, as an editor does on that screen.
        loader.runCommand(player, "/dce editor " + npc.getUUID());
        loader.tick(3);
        for (String label : java.util.List.of("Teleporter", "town.json", "Apply")) {
            Screen shown = Minecraft.getInstance().screen;
            AbstractWidget row = shown.children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().endsWith(label))
                    .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError(label + " " + shown));
            shown.mouseClicked(row.getX() + 1, row.getY() + 1, 0);
            loader.tick(3);
        }
        Minecraft.getInstance().screen.onClose();
        loader.tick(2);
        assertEquals("town.json", TeleporterBindingStorage.path(npc), said());
        DialogueStorage.save(npc, DialogueDocument.fromJson(true, ("{'nodes':{'a':{'type':'general','text':'Where to?',"
                + "'choice':[{'label':'Travel','actions':[{'type':'go_teleporter','value':'bound'}]}]}}}").replace('\'', '"')));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, npc));
        loader.tick(2);
        Thread.sleep(300);
        AbstractWidget travel = (AbstractWidget) Minecraft.getInstance().screen.children().get(0);
        Minecraft.getInstance().screen.mouseClicked(travel.getX() + 1, travel.getY() + 1, 0);
        loader.tick(2);
        Screen menu = Minecraft.getInstance().screen;
        assertEquals("TeleporterRuntimeScreen", menu.getClass().getSimpleName(), said());
        // The installed default travel GUI lists the destination, its cost and the Travel button.
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        menu.render(graphics, 0, 0, 0);
        assertTrue(graphics.drawnText().containsAll(java.util.List.of("Plaza", I18n.get("screen.dochi.teleporter_runtime.travel"))),
                graphics.drawnText()::toString);
        // Enter travels to the selected (first) destination.
        menu.keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0, 0);
        loader.tick(40);
        assertEquals(100.5, player.getX(), 1e-6, said());
        assertEquals(-20.5, player.getZ(), 1e-6);
    }
}
