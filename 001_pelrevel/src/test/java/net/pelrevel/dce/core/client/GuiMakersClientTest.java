/*
 * Boots one client and server with a CustomNPCs mod container registered, then drives the editor
 * screens the way a user would. Clicks given in the editors' 960x540 canvas are multiplied by
 * EditorViewport's scale before they reach the screen, keys and /dce go through the client, and
 * loader ticks let requests to the server and their replies complete. Private state such as the
 * maker's draft, selection, status line and choice rows is read by reflection, and saved files are
 * checked under the temporary folder's config tree. All tests share the boot, both players and the
 * editor session memory, so a test that needs the chooser first forgets the active editor.
 */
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
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.hudmaker.CustomNpcScriptHudValueProvider;
import net.pelrevel.dce.core.hudmaker.HudBinding;
import net.pelrevel.dce.core.layout.UiRenderStyle;
import net.pelrevel.dce.core.popup.PopupDefinition;
import noppes.npcs.api.NpcAPI;
import net.minecraft.client.gui.components.Button;
import net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions;
import com.google.gson.JsonArray;
import java.util.ArrayList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HUD, layout, UI skin and GUI maker jobs on a client boot. */
class GuiMakersClientTest {
    /**
     * Shared by every test; started once in boot and ticked after each simulated input so that
     * network round trips finish before anything is asserted.
     */
    static StandInLoader loader;
    /**
     * Server-side view of the joined player, used to read the chat messages the server sent and to
     * reach the player's CustomNPCs stored data.
     */
    static ServerPlayer player;
    /**
     * Client-side player whose connection sends /dce and whose health the HUD test sets.
     */
    static LocalPlayer me;
    /**
     * Temporary game folder; every file the tests check on disk is resolved against it.
     */
    static Path dir;

    /**
     * Runs once before all tests, in this order: the mod list entry, the boot, the server start,
     * then the join; clientPlayer is read only after the client has joined.
     */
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

    /**
     * Converts a point in the 960x540 editor canvas to screen coordinates. For example (35, 257),
     * the Add button, is sent as (35 × scale, 257 × scale), where the scale comes from the screen
     * size and the window's GUI scale. Only a press is sent, with no release, and three ticks
     * follow so that any request the click fires is answered.
     */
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
        // The refusal reaches the server player as a chat message, and no my_gui.json exists yet.
        assertTrue(player.getReceivedMessages().toString().contains("protected default"));
        assertFalse(Files.exists(dir.resolve("config/dochi_rpg_maker/gui/my_gui.json")));
        clickEditor(screen, 176, 20);
        EditBox name = screen.children().stream().filter(c -> c instanceof EditBox box && box.getValue().startsWith("default_dialogue_gui"))
                .map(EditBox.class::cast).findFirst().orElseThrow();
        name.setValue("my_gui");
        // The flyout's first button confirms.
        AbstractWidget confirm = (AbstractWidget) screen.children().get(screen.children().indexOf(name) + 1);
        // Clicks one pixel inside the confirm widget's corner; the widget's own coordinates go
        // through clickEditor, so they are treated as canvas coordinates.
        clickEditor(screen, confirm.getX() + 1, confirm.getY() + 1);
        assertTrue(Files.readString(dir.resolve("config/dochi_rpg_maker/gui/my_gui.json")).contains("element_1"));
        // Escape and /dce reopen the maker on the file it saved.
        assertEquals("my_gui.json", read(escapeAndReopen(), DatabaseJsonEditorScreen.class, "loadedPath"));
    }

    /** Escape, then /dce: the program's entry reopens the last editor. */
    static Screen escapeAndReopen() {
        // Closes the open screen, sends /dce, waits three ticks and returns whatever screen is
        // open at that point.
        Minecraft.getInstance().screen.keyPressed(256, 0, 0);
        me.connection.sendCommand("dce");
        loader.tick(3);
        return Minecraft.getInstance().screen;
    }

    @Test
    void colourPickerHandsValueToOwner() {
        Screen owner = Minecraft.getInstance().screen;
        AtomicReference<String> picked = new AtomicReference<>();
        EditorColorPickerScreen.open(owner, Component.literal("Colour"), "#112233", picked::set);
        Screen picker = Minecraft.getInstance().screen;
        ((EditBox) picker.children().get(0)).setValue("AABBCC");
        AbstractWidget apply = (AbstractWidget) picker.children().get(1);
        // The click assumes a 360x248 panel centred in unscaled space and scaled down but never
        // up. On a 427x240 screen the scale is min(1, 1.186, 0.968) = 0.968, the unscaled width is
        // 441.3 and the centring offset is (441.3 − 360) / 2 = 40.6, so a widget at x is clicked
        // at (x + 2 + 40.6) × 0.968.
        double scale = Math.min(1.0, Math.min(picker.width / 360.0, picker.height / 248.0));
        picker.mouseClicked((apply.getX() + 2 + (picker.width / scale - 360) / 2) * scale, (apply.getY() + 2 + (picker.height / scale - 248) / 2) * scale, 0);
        assertEquals("#AABBCC", picked.get());
        assertSame(owner, Minecraft.getInstance().screen);
    }

    @Test
    void hudGaugeReadsCustomNpcsStoredData() {
        // Stores 30 under mana in the player's CustomNPCs data; the binding asks for the formatted
        // field with a max of 120, which gives 30/120.
        NpcAPI.Instance().getIEntity(player).getStoreddata().put("mana", 30);
        var provider = new CustomNpcScriptHudValueProvider("custom_npcs_storeddata", "storeddata");
        var binding = new HudBinding("custom_npcs_storeddata", "formatted", Map.of("key", "mana", "max", "120"), "");
        // This first read's result is dropped; the ticks between the two reads let the provider's
        // lookup settle, and only the second read is asserted.
        provider.getValue(me, binding, null);
        loader.tick(3);
        var value = provider.getValue(me, binding, null);
        assertEquals("30/120", value.field("formatted"));
    }

    /** One HUD frame as the host posts it; returns what was drawn. */
    static List<String> frame() {
        // Posts only the RenderGuiEvent.Post event with a zero delta, so only that event's
        // listeners draw; drawnText lists the strings the graphics received.
        var graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
        return graphics.drawnText();
    }

    @Test
    void popupMakerOpensAndPopupShowsOnHud() {
        // Rendering the maker's screen starts its preview request. After the ticks, the server
        // must not have reported a load failure for default_popup_gui.json.
        assertTrue(DochiRpgMakerClientApi.openEditor("popup_maker", -1, DialogueDocument.defaults()));
        assertInstanceOf(PopupMakerScreen.class, Minecraft.getInstance().screen);
        // Its preview asks the server for the installed default popup GUI.
        Minecraft.getInstance().screen.render(new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), 0, 0, 0);
        loader.tick(3);
        assertFalse(player.getReceivedMessages().toString().contains("load failed: config/dochi_rpg_maker/gui/default_popup_gui.json"));
        Minecraft.getInstance().setScreen(null);
        var definition = PopupDefinition.defaults();
        definition.getAsJsonObject("content").addProperty("text", "Welcome to town");
        // With no screen open, the popup is shown under the key greeting at the current game time,
        // with the definition's JSON and an empty JSON object; 15 ticks pass before one HUD frame
        // is taken.
        PopupClientRuntime.show("greeting", me.level().getGameTime(), definition.toString(), "{}");
        loader.tick(15);
        assertTrue(String.join(" ", frame()).contains("Welcome to town"));
    }

    @Test
    void tooltipMakerOpensAndGlobalTooltipReplacesVanilla() throws Exception {
        assertTrue(DochiRpgMakerClientApi.openEditor("tooltip_maker", -1, DialogueDocument.defaults()));
        Screen maker = Minecraft.getInstance().screen;
        assertInstanceOf(TooltipMakerScreen.class, maker);
        // After Save As, Escape and /dce reopen the maker on that file; once it is deleted the
        // resume fails and is forgotten.
        clickEditor(maker, 176, 20);
        // The save-as box is found by its message key. The name typed with spaces and capitals is
        // stored as harbor_bell_tip.json.
        EditBox name = box(maker, "saveAsName");
        name.setValue("Harbor Bell Tip");
        AbstractWidget confirm = (AbstractWidget) maker.children().get(maker.children().indexOf(name) + 1);
        clickEditor(maker, confirm.getX() + 1, confirm.getY() + 1);
        assertEquals("harbor_bell_tip.json", read(escapeAndReopen(), DatabaseJsonEditorScreen.class, "loadedPath"));
        // Deleting the file makes the next resume fail. The maker still opens, but its status
        // starts with Load failed and the session memory no longer holds a resumable source for
        // tooltip_maker.
        Files.delete(dir.resolve("config/dochi_rpg_maker/gui/harbor_bell_tip.json"));
        Screen resumed = escapeAndReopen();
        assertInstanceOf(TooltipMakerScreen.class, resumed);
        assertTrue(((String) read(resumed, DatabaseJsonEditorScreen.class, "status")).startsWith("Load failed"));
        assertFalse(EditorSessionMemory.resumableJsonSource("tooltip_maker", -1).present());
        // After a Load, Save As names the loaded file, not the one the maker was resumed on.
        Files.writeString(dir.resolve("config/dochi_rpg_maker/gui/lighthouse_lens_tip.json"), "{\"guiType\":\"tooltip\"}");
        // Clicks the Load button at canvas (124, 20). After filtering by lighthouse, a frame is
        // rendered so that loadRows holds drawn positions, and the first row is clicked 4 pixels
        // inside its corner.
        clickEditor(resumed, 124, 20);
        box(resumed, "loadSearch").setValue("lighthouse");
        Object row = ((List<?>) read(render(), DatabaseJsonEditorScreen.class, "loadRows")).get(0);
        clickEditor(resumed, (int) read(row, row.getClass(), "x") + 4, (int) read(row, row.getClass(), "y") + 4);
        clickEditor(resumed, 176, 20);
        assertEquals("lighthouse_lens_tip", box(resumed, "saveAsName").getValue());
        // Writes a template into the item tooltip folder: id fancy, 200x60, with one text element
        // reading Legendary. saveGlobalTooltip then selects it by that id.
        Path templates = DochiEditorPaths.itemTooltipTemplates(dir);
        Files.createDirectories(templates);
        Files.writeString(templates.resolve("fancy.json"), "{\"id\":\"fancy\",\"layout\":{\"width\":200,\"height\":60,"
                + "\"elements\":[{\"id\":\"t\",\"type\":\"text\",\"x\":4,\"y\":4,\"w\":190,\"h\":12,\"text\":\"Legendary\"}]}}");
        ItemStack stone = new ItemStack(Items.STONE);
        // The first line of vanilla's tooltip for stone marks whether vanilla's tooltip was drawn.
        String vanilla = Screen.getTooltipFromItem(Minecraft.getInstance(), stone).get(0).getString();
        // The host draws an item tooltip: the custom layout takes its place, vanilla's is cancelled.
        ClientUiStyleSettings.saveGlobalTooltip(dir, true, "fancy");
        var graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        graphics.renderTooltip(Minecraft.getInstance().font, stone, 10, 10);
        assertFalse(graphics.drawnText().contains(vanilla), graphics.drawnText()::toString);
        // Turning the global tooltip off for the same template brings vanilla's line back on the
        // same graphics object. The first call drew no vanilla line, so the line found now comes
        // from the second call.
        ClientUiStyleSettings.saveGlobalTooltip(dir, false, "fancy");
        graphics.renderTooltip(Minecraft.getInstance().font, stone, 10, 10);
        assertTrue(graphics.drawnText().contains(vanilla));
    }

    @Test
    void hudMakerDefinitionDrawsBoundHealth() throws Exception {
        Path folder = DochiEditorPaths.hudDefinitions(dir);
        Files.createDirectories(folder);
        // The definition replaces vanilla's health part with Life {current} of {max}, bound to
        // vanilla health. With health set to 17 and the standard maximum of 20, it reads Life 17
        // of 20.
        Files.writeString(folder.resolve("life.json"), "{\"id\":\"life\",\"mode\":\"VANILLA_REPLACEMENT\",\"replaceVanilla\":\"HEALTH\","
                + "\"elements\":[{\"type\":\"TEXT\",\"x\":4,\"y\":4,\"text\":\"Life {current} of {max}\",\"binding\":{\"type\":\"VANILLA_HEALTH\"}}]}");
        me.setHealth(17);
        Minecraft.getInstance().setScreen(null);
        List<net.minecraft.resources.ResourceLocation> layers = new java.util.ArrayList<>();
        // Records the name of every GUI layer posted while rendering. The list is cleared on each
        // try, so only the last frame's layers are checked.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Post event) -> layers.add(event.getName()));
        String drawn = "";
        // Makes up to 50 tries, 20 ms apart, and stops once a frame draws Life; the test does not
        // count on the file written above being picked up in the first frame.
        for (int i = 0; i < 50 && !drawn.contains("Life"); i++) {
            Thread.sleep(20);
            var graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
            layers.clear();
            Minecraft.getInstance().gui.render(graphics, DeltaTracker.ZERO);
            drawn = String.join(" ", graphics.drawnText());
        }
        assertTrue(drawn.contains("Life 17 of 20"), drawn);
        // The vanilla health bar it replaces is not drawn under it; the other vanilla parts are.
        assertFalse(layers.contains(VanillaGuiLayers.PLAYER_HEALTH), layers::toString);
        assertTrue(layers.contains(VanillaGuiLayers.FOOD_LEVEL), layers::toString);
    }

    @Test
    void componentGroupsRenderTheirOwnElements() {
        var graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        // Builds a 200x40 area at the origin, with an empty element object and the drawing style.
        // The returned booleans tell the two paths apart: popup_title in the popup group draws on
        // the preview path but not the runtime path, while faction_points in the faction group
        // draws at runtime.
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
        assertTrue(graphics.drawnText().contains("HUD GUI"), graphics.drawnText()::toString);
    }

    // The GUI maker on a page of an add-on's GUI type, opened from the program's entry.

    static Screen render() {
        // Renders one frame of the open screen so that widgets and row positions are placed, then
        // returns that screen so calls can be chained.
        Screen screen = Minecraft.getInstance().screen;
        screen.render(new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), 0, 0, 0);
        return screen;
    }

    /** Presses the button showing the label, as the chooser and add-on editor tests do. */
    static void press(String label) {
        // Renders first, then takes the first Button whose label, with any leading "> " removed,
        // equals the given text. It calls onPress directly instead of clicking, so scale and
        // position play no part, and a missing label fails with an AssertionError.
        Button button = render().children().stream().filter(c -> c instanceof Button b
                && b.getMessage().getString().replaceFirst("^> ", "").equals(label)).map(Button.class::cast)
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        button.onPress();
        loader.tick(3);
    }

    /** /dce, then the editor from the chooser with its default document. */
    static void chooser(String editor) {
        // Forgets the active editor first, because otherwise /dce reopens the last editor and the
        // chooser does not appear. The editor's button is found by its key run through
        // DochiGameEditorText.translate.
        EditorSessionMemory.forgetActiveEditor();
        me.connection.sendCommand("dce");
        loader.tick(3);
        press(DochiGameEditorText.translate(editor));
        press("Use Default");
    }

    /**
     * Reads a field declared on exactly the given class, not an inherited one, so callers must
     * pass the declaring class, such as DatabaseJsonEditorScreen for loadedPath and status. A
     * wrong class throws NoSuchFieldException.
     */
    static Object read(Object owner, Class<?> type, String name) throws Exception {
        var field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns the draft's own elements array from Gson, not a copy, so later edits by the maker
     * show through it.
     */
    static JsonArray elements(Screen maker) throws Exception {
        return ((JsonObject) read(maker, GuiMakerScreen.class, "draft")).getAsJsonArray("elements");
    }

    static JsonObject selected(Screen maker) throws Exception {
        // Indexes elements with the maker's selected field. The returned object is the draft's
        // element itself, so inspector edits made afterwards are visible in it.
        return elements(maker).get((int) read(maker, GuiMakerScreen.class, "selected")).getAsJsonObject();
    }

    /** The values the open choice offers, in its order. */
    static List<String> choices(Screen maker) throws Exception {
        List<String> values = new ArrayList<>();
        // Each entry gives its value through a value() accessor, which is called by reflection.
        for (Object entry : (List<?>) read(maker, DatabaseJsonEditorScreen.class, "choiceEntries")) {
            var value = entry.getClass().getDeclaredMethod("value");
            value.setAccessible(true);
            values.add((String) value.invoke(entry));
        }
        return values;
    }

    /** Clicks the open choice's row of the value where a frame drew it. */
    static void pick(Screen maker, String value) throws Exception {
        // A frame must be rendered first so that choiceRows holds positions. The matching row is
        // clicked 4 pixels inside its top-left corner in canvas space, and the test fails if no
        // row holds the value.
        render();
        for (Object row : (List<?>) read(maker, DatabaseJsonEditorScreen.class, "choiceRows")) {
            Object entry = read(row, row.getClass(), "entry");
            if (value.equals(read(entry, entry.getClass(), "value"))) {
                clickEditor(maker, (int) read(row, row.getClass(), "x") + 4, (int) read(row, row.getClass(), "y") + 4);
                return;
            }
        }
        fail("no row " + value);
    }

    static EditBox box(Screen screen, String key) {
        // Finds an EditBox by its message, which the editors set to a key such as saveAsName or
        // inspect.gapY. It returns null when no box matches, which lets tests assert that a field
        // is not on screen.
        return screen.children().stream().filter(c -> c instanceof EditBox b && b.getMessage().getString().equals(key))
                .map(EditBox.class::cast).findFirst().orElse(null);
    }

    static List<String> frameText(Screen screen) {
        // Renders one frame of the given screen and returns the text drawn in it.
        var graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        screen.render(graphics, 0, 0, 0);
        return graphics.drawnText();
    }

    /** The maker's Add button; Delete is the third of the row. */
    static void addButton(Screen maker) {
        clickEditor(maker, 35, 257);
    }

    @Test
    void guiMakerPaletteOffersPokeMartComponentsAndPreviewsThem() throws Exception {
        chooser("editor.cobble_npc.pokemart.title");
        press("Edit UI");
        Screen maker = Minecraft.getInstance().screen;
        assertInstanceOf(GuiMakerScreen.class, maker);
        // Edit UI opens the maker with the Poké Mart header selected.
        assertEquals("cobble_npc:pokemart_header", selected(maker).get("type").getAsString());
        // At 427x240 the details preview's sample text shows inside its clip under the maker's scaled pose.
        GuiGraphics frame = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        maker.render(frame, 0, 0, 0);
        assertEquals(427, maker.width);
        assertTrue(frame.shownText().contains("The item's description appears here."), frame.shownText()::toString);
        // Delete the page's header.
        clickEditor(maker, 165, 257);
        assertFalse(frameText(maker).contains("Poké Mart"));
        // The page's own panel and the removed singleton header; the other singletons are placed.
        addButton(maker);
        // Only the page's panel and the deleted header are offered. Re-adding the header restores
        // its id without the prefix, width 520 and previewRole sales, and its title is drawn
        // again.
        assertEquals(List.of("panel", "cobble_npc:pokemart_header"), choices(maker));
        pick(maker, "cobble_npc:pokemart_header");
        JsonObject header = selected(maker);
        assertEquals("cobble_npc:pokemart_header", header.get("type").getAsString());
        assertEquals("pokemart_header", header.get("id").getAsString());
        assertEquals(520, header.get("w").getAsInt());
        assertEquals("sales", header.get("previewRole").getAsString());
        assertTrue(frameText(maker).contains("Poké Mart"));
        // Its type is picked from the palette; its inspector fields edit the element.
        assertNull(box(maker, "type"));
        box(maker, "inspect.titleColor").setValue("#112233");
        // A render follows before the draft is checked. A field that was never edited,
        // balanceColor, is not written into the element.
        render();
        assertEquals("#112233", header.get("titleColor").getAsString());
        assertFalse(header.has("balanceColor"));
        addButton(maker);
        // With the header placed again, the palette offers only panel, and picking it gives an
        // element with the id pokemart_panel.
        assertEquals(List.of("panel"), choices(maker));
        pick(maker, "panel");
        assertEquals("pokemart_panel", selected(maker).get("id").getAsString());
    }

    @Test
    void guiMakerPaletteOffersStarterAndBadgeComponents() throws Exception {
        chooser("editor.cobble_npc.starter.title");
        press("Dialogue");
        // The second Edit opens the starter GUI; the first is the dialogue GUI's.
        List<Button> edits = render().children().stream().filter(c -> c instanceof Button b
                && b.getMessage().getString().equals("Edit")).map(Button.class::cast).toList();
        // Presses the last Edit button found, which opens the starter GUI; a panel picked there
        // gets the id starter_panel.
        edits.get(edits.size() - 1).onPress();
        loader.tick(3);
        Screen maker = Minecraft.getInstance().screen;
        addButton(maker);
        assertEquals(List.of("panel"), choices(maker));
        pick(maker, "panel");
        assertEquals("starter_panel", selected(maker).get("id").getAsString());

        chooser("editor.cobble_npc.badges");
        press("New set");
        press("GUI");
        press("Open GUI editor");
        maker = Minecraft.getInstance().screen;
        // badge_case_gui.json does not exist yet: the page is the type's registered default layout,
        // with no load failure, and the heading draws its translated caption.
        assertEquals(BadgeGuiDefinitions.defaults("case").getAsJsonArray("elements"), elements(maker));
        assertFalse(player.getReceivedMessages().toString().contains("badge_case_gui"), player.getReceivedMessages()::toString);
        assertEquals("", read(maker, DatabaseJsonEditorScreen.class, "status"));
        assertTrue(frameText(maker).contains("Collection"), frameText(maker)::toString);
        addButton(maker);
        // For the badge case page, the palette offers each badge role's type in the order of
        // BadgeGuiDefinitions.ROLES.
        assertEquals(BadgeGuiDefinitions.ROLES.stream().map(BadgeGuiDefinitions::type).toList(), choices(maker));
        pick(maker, "cobble_npc:badge_grid");
        // The grid's fields run past the column; the wheel brings the later ones in.
        assertNull(box(maker, "inspect.gapY"));
        // Sends eight wheel steps down at canvas (100, 400), scaled the same way as clicks, to
        // bring inspect.gapY into view. After 99 is typed, the element stores 64.
        double scale = EditorViewport.scale(maker.width, maker.height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
        for (int i = 0; i < 8; i++) maker.mouseScrolled(100 * scale, 400 * scale, 0, -1);
        box(render(), "inspect.gapY").setValue("99");
        render();
        assertEquals(64, selected(maker).get("gapY").getAsInt());
        // Saved, the page goes to its own file and comes back on reopening; an unreadable file reports it.
        maker.keyPressed(83, 0, 2);
        loader.tick(3);
        maker.onClose();
        press("Open GUI editor");
        assertEquals(elements(maker), elements(Minecraft.getInstance().screen));
        Files.writeString(dir.resolve("config/dochi_rpg_maker/gui/badge_case_gui.json"), "{bad");
        Minecraft.getInstance().screen.onClose();
        press("Open GUI editor");
        assertEquals("Invalid JSON.", read(Minecraft.getInstance().screen, DatabaseJsonEditorScreen.class, "status"));
        // Quick list requests spend the read budget and the server drops the maker's list: the refusal is reported.
        for (int i = 0; i < 10; i++) DochiGameEditorNetwork.requestServerJsonList("gui");
        loader.tick(3);
        Minecraft.getInstance().screen.onClose();
        press("Open GUI editor");
        loader.tick(40);
        assertEquals("Load failed: rate limited", read(Minecraft.getInstance().screen, DatabaseJsonEditorScreen.class, "status"));
    }
}
