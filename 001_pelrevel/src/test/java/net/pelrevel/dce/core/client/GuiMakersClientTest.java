package net.pelrevel.dce.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorViewport;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.hudmaker.CustomNpcScriptHudValueProvider;
import net.pelrevel.dce.core.hudmaker.HudBinding;
import net.pelrevel.dce.core.layout.UiRenderStyle;
import net.pelrevel.dce.core.popup.PopupDefinition;
import noppes.npcs.api.NpcAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HUD, layout, UI skin and GUI maker jobs on a client boot. */
class GuiMakersClientTest {
    static StandInLoader loader;
    static ServerPlayer player;
    static LocalPlayer me;
    static Path dir;

    @BeforeAll
    static void boot(@TempDir Path tmp) {
        dir = tmp;
        // CustomNPCs installed beside the mod.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        me = loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    static void clickEditor(Screen screen, double x, double y) {
        double scale = EditorViewport.scale(screen.width, screen.height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
        screen.mouseClicked(x * scale, y * scale, 0);
        loader.tick(3);
    }

    @Test
    void guiMakerAddsElementAndSavesLayout() throws Exception {
        assertTrue(DochiRpgMakerClientApi.openEditor("gui_maker", -1, DialogueDocument.defaults()));
        Screen screen = Minecraft.getInstance().screen;
        assertInstanceOf(GuiMakerScreen.class, screen);
        clickEditor(screen, 35, 257);
        // The suggested file is a protected default, so a plain save is refused; Save As names a new file.
        screen.keyPressed(83, 0, 2);
        loader.tick(3);
        assertTrue(player.getReceivedMessages().toString().contains("protected default"));
        assertFalse(Files.exists(dir.resolve("config/dochi_rpg_maker/gui/my_gui.json")));
        clickEditor(screen, 176, 20);
        EditBox name = screen.children().stream().filter(c -> c instanceof EditBox box && box.getValue().startsWith("default_dialogue_gui"))
                .map(EditBox.class::cast).findFirst().orElseThrow();
        name.setValue("my_gui");
        // The flyout's first button confirms.
        AbstractWidget confirm = (AbstractWidget) screen.children().get(screen.children().indexOf(name) + 1);
        clickEditor(screen, confirm.getX() + 1, confirm.getY() + 1);
        assertTrue(Files.readString(dir.resolve("config/dochi_rpg_maker/gui/my_gui.json")).contains("element_1"));
    }

    @Test
    void colourPickerHandsValueToOwner() {
        Screen owner = Minecraft.getInstance().screen;
        AtomicReference<String> picked = new AtomicReference<>();
        EditorColorPickerScreen.open(owner, Component.literal("Colour"), "#112233", picked::set);
        Screen picker = Minecraft.getInstance().screen;
        ((EditBox) picker.children().get(0)).setValue("AABBCC");
        AbstractWidget apply = (AbstractWidget) picker.children().get(1);
        double scale = Math.min(1.0, Math.min(picker.width / 360.0, picker.height / 248.0));
        picker.mouseClicked((apply.getX() + 2 + (picker.width / scale - 360) / 2) * scale, (apply.getY() + 2 + (picker.height / scale - 248) / 2) * scale, 0);
        assertEquals("#AABBCC", picked.get());
        assertSame(owner, Minecraft.getInstance().screen);
    }

    @Test
    void hudGaugeReadsCustomNpcsStoredData() {
        NpcAPI.Instance().getIEntity(player).getStoreddata().put("mana", 30);
        var provider = new CustomNpcScriptHudValueProvider("custom_npcs_storeddata", "storeddata");
        var binding = new HudBinding("custom_npcs_storeddata", "formatted", Map.of("key", "mana", "max", "120"), "");
        provider.getValue(me, binding, null);
        loader.tick(3);
        var value = provider.getValue(me, binding, null);
        assertEquals("30/120", value.field("formatted"));
    }

    /** One HUD frame as the host posts it; returns what was drawn. */
    static List<String> frame() {
        var graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
        return graphics.drawnText();
    }

    @Test
    void popupMakerOpensAndPopupShowsOnHud() {
        assertTrue(DochiRpgMakerClientApi.openEditor("popup_maker", -1, DialogueDocument.defaults()));
        assertInstanceOf(PopupMakerScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
        var definition = PopupDefinition.defaults();
        definition.getAsJsonObject("content").addProperty("text", "Welcome to town");
        PopupClientRuntime.show("greeting", me.level().getGameTime(), definition.toString(), "{}");
        loader.tick(15);
        assertTrue(String.join(" ", frame()).contains("Welcome to town"));
    }

    @Test
    void tooltipMakerOpensAndGlobalTooltipReplacesVanilla() throws Exception {
        assertTrue(DochiRpgMakerClientApi.openEditor("tooltip_maker", -1, DialogueDocument.defaults()));
        assertInstanceOf(TooltipMakerScreen.class, Minecraft.getInstance().screen);
        Path templates = DochiEditorPaths.itemTooltipTemplates(dir);
        Files.createDirectories(templates);
        Files.writeString(templates.resolve("fancy.json"), "{\"id\":\"fancy\",\"layout\":{\"width\":200,\"height\":60,"
                + "\"elements\":[{\"id\":\"t\",\"type\":\"text\",\"x\":4,\"y\":4,\"w\":190,\"h\":12,\"text\":\"Legendary\"}]}}");
        ItemStack stone = new ItemStack(Items.STONE);
        String vanilla = Screen.getTooltipFromItem(Minecraft.getInstance(), stone).get(0).getString();
        // The host draws an item tooltip: the custom layout takes its place, vanilla's is cancelled.
        ClientUiStyleSettings.saveGlobalTooltip(dir, true, "fancy");
        var graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        graphics.renderTooltip(Minecraft.getInstance().font, stone, 10, 10);
        assertFalse(graphics.drawnText().contains(vanilla), graphics.drawnText()::toString);
        ClientUiStyleSettings.saveGlobalTooltip(dir, false, "fancy");
        graphics.renderTooltip(Minecraft.getInstance().font, stone, 10, 10);
        assertTrue(graphics.drawnText().contains(vanilla));
    }

    @Test
    void hudMakerDefinitionDrawsBoundHealth() throws Exception {
        Path folder = DochiEditorPaths.hudDefinitions(dir);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("life.json"), "{\"id\":\"life\",\"elements\":[{\"type\":\"TEXT\",\"x\":4,\"y\":4,"
                + "\"text\":\"HP {current}\",\"binding\":{\"type\":\"VANILLA_HEALTH\"}}]}");
        me.setHealth(17);
        Minecraft.getInstance().setScreen(null);
        String drawn = "";
        for (int i = 0; i < 50 && !drawn.contains("HP"); i++) {
            Thread.sleep(20);
            drawn = String.join(" ", frame());
        }
        assertTrue(drawn.contains("HP 17"), drawn);
    }

    @Test
    void componentGroupsRenderTheirOwnElements() {
        var graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        var context = new GuiComponentRenderContext(graphics, new JsonObject(), 0, 0, 200, 40,
                UiRenderStyle.DRAWING, "");
        assertTrue(GuiComponentClientRegistry.renderRuntime("faction_points", "faction", context));
        assertTrue(GuiComponentClientRegistry.renderPreview("popup_title", "popup", context));
        assertFalse(GuiComponentClientRegistry.renderRuntime("popup_title", "popup", context));
    }

    @Test
    void editorSkinDrawsControlsOnFixedCanvas() {
        assertTrue(DochiRpgMakerClientApi.openEditor("currency", -1, DialogueDocument.defaults()));
        Screen screen = Minecraft.getInstance().screen;
        var graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        screen.render(graphics, 0, 0, 0);
        // The 960x540 canvas is scaled down to the small window, and the skinned buttons still draw their labels.
        assertTrue(screen.width < 960);
        assertTrue(graphics.drawnText().contains(DochiGameEditorText.translate("dochi.hud_maker.button.save")));
    }
}
