/*
 * Drives the phone's client screens on a booted client with an integrated server: the conversation
 * editor, the NPC phone profile editor, the phone screen with its contacts and error lines, the
 * trainer policy screen and the skin picker in the config screen. The helpers turn layout
 * coordinates into screen clicks by multiplying by each screen's scale. They read private fields
 * and call private methods by reflection, with get walking up the superclass chain. One loader and
 * one server player serve all tests, and every input is followed by ticks so that server round
 * trips finish.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.phone.PhoneItems;
import net.pelrevel.cobblenpc.phone.PhoneUiPolicy;
import net.pelrevel.dce.core.client.DochiRpgMakerConfigScreen;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The phone's two editors, driven from the client. */
class PhoneClientTest {
    @TempDir
    static Path dir;
    static StandInLoader loader;
    /**
     * The server-side player of the joined client "Dev"; tests set its held item and read its
     * level and server from it.
     */
    static ServerPlayer server;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        server = loader.clientPlayer();
        // Two ticks after joining let the connection settle before any test runs.
        loader.tick(2);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static void open(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
        // Three ticks after opening give the screen time to init and to receive any server reply
        // it asked for.
        loader.tick(3);
    }

    static void click(Screen screen, String label) {
        // Matches the resolved label exactly. When several active widgets share a label, the
        // reduce keeps the last one in children order. The click goes to the widget's centre times
        // the layout scale, and its result is not checked.
        AbstractWidget widget = screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.active
                && w.getMessage().getString().equals(label)).map(AbstractWidget.class::cast)
                .reduce((first, last) -> last).orElseThrow(() -> new AssertionError(label));
        double scale = AddonEditorViewport.renderScale(screen.width, screen.height);
        screen.mouseClicked((widget.getX() + widget.getWidth() / 2.0) * scale, (widget.getY() + widget.getHeight() / 2.0) * scale, 0);
        loader.tick(3);
    }

    @Test
    void dialogueEditorSavesAConversationFile() {
        // "create_new" opens an editor with no file behind it yet.
        PhoneDialogueEditorScreen editor = new PhoneDialogueEditorScreen(null, "create_new");
        open(editor);
        // A new conversation has no file yet, so saving asks for a name first.
        click(editor, PhoneDialogueEditorScreen.tr("save").getString());
        // Its caption is drawn whole beside the name field at 427x240.
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        // Renders at mouse (0, 0) so that drawnText collects every string the frame drew.
        editor.render(graphics, 0, 0, 0f);
        assertTrue(graphics.drawnText().contains(PhoneDialogueEditorScreen.tr("file_name").getString()), graphics.drawnText()::toString);
        // The test takes the last EditBox among the children as the file-name box.
        EditBox name = editor.children().stream().filter(c -> c instanceof EditBox).map(EditBox.class::cast)
                .reduce((first, last) -> last).orElseThrow();
        // Vanilla EditBox accepts typed characters only while it has focus, so focus is set before
        // typing.
        name.setFocused(true);
        "intro".chars().forEach(ch -> name.charTyped((char) ch, 0));
        // The second save, now with a name, must write intro.json under
        // config/dochi_rpg_maker/cobble_npc/phone in the game directory.
        click(editor, PhoneDialogueEditorScreen.tr("save").getString());
        assertTrue(Files.isRegularFile(dir.resolve("config/dochi_rpg_maker/cobble_npc/phone/intro.json")));
    }

    @Test
    void profileEditorStoresTheNpcProfile() {
        // This NPC exists only on the server; the editor is opened with its id alone.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), server.serverLevel());
        npc.moveTo(server.getX() + 1, server.getY(), server.getZ());
        server.serverLevel().addFreshEntity(npc);
        PhoneEditorScreen editor = new PhoneEditorScreen(null, npc.getId());
        open(editor);
        // Ctrl+S saves the profile. Three ticks later the NPC's extra data must hold a
        // CobbleNpcPhoneProfile entry.
        editor.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);
        loader.tick(3);
        assertTrue(CobbleNpcActorData.extra(npc).contains("CobbleNpcPhoneProfile"));
    }

    @Test
    void phoneButtonsShowWholeLabelsAndPolicyFiltersLeaveTheTabsFree() throws Exception {
        JsonObject contact = JsonParser.parseString("{\"id\":\"a\",\"name\":\"Bob\"}").getAsJsonObject();
        // A phone answer with one contact, id "a" and name "Bob", whose detail view shows the
        // buttons checked below.
        PhoneScreen phone = new PhoneScreen(JsonParser.parseString("{\"contacts\":[" + contact + "]}").getAsJsonObject());
        open(phone);
        // The private methods openApp(int) and select(JsonObject) are called by reflection.
        // openApp is called with 0 and held in the variable named contacts, then the single
        // contact is selected.
        Method contacts = PhoneScreen.class.getDeclaredMethod("openApp", int.class), select = PhoneScreen.class.getDeclaredMethod("select", JsonObject.class);
        contacts.setAccessible(true);
        select.setAccessible(true);
        contacts.invoke(phone, 0);
        select.invoke(phone, contact);
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        phone.render(graphics, 0, 0, 0f);
        // Each of the call, favorite and remove captions must appear whole in the drawn text; the
        // message shows everything drawn, for the case where one comes out cut.
        for (String key : List.of("call", "favorite", "remove"))
            assertTrue(graphics.drawnText().contains(PhoneClient.tr(key).getString()), key + " cut: " + graphics.drawnText());
        PhoneTrainerPolicyScreen policy = new PhoneTrainerPolicyScreen(null, "world");
        open(policy);
        click(policy, PhoneClient.tr("trainers.tab.incoming").getString());
        // After the click on the incoming tab, the private tab field must read 1, so the source
        // filter must leave that tab free to click.
        assertEquals(1, get(policy, "tab"), "a source filter covers the incoming tab");
    }

    /** Draws a frame of the phone, then clicks its glass at layout coordinates where that frame put them. */
    static void tap(PhoneScreen phone, int x, int y) throws Exception {
        phone.render(new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), 0, 0, 0f);
        // Screen position = (origin + layout offset) * scale. For example, ox = 10, x = 271 and
        // scale 0.5 give screen x 140.5.
        float scale = (float) get(phone, "scale");
        phone.mouseClicked(((int) get(phone, "ox") + x) * scale, ((int) get(phone, "oy") + y) * scale, 0);
        loader.tick(3);
    }

    @Test
    void askingAPlayerForTheirNumberShowsAnEnglishNotice() throws Exception {
        ItemStack phone = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("dochi_cobblemon_editor:cobblephone")));
        // A second player, "Pal", holds a copy of the phone, so it shows up in the picker that the
        // taps below open.
        loader.joinPlayer("Pal", 0).setItemInHand(InteractionHand.MAIN_HAND, phone.copy());
        server.setItemInHand(InteractionHand.MAIN_HAND, phone);
        Minecraft.getInstance().setScreen(null);
        // Using the phone on the server side must open a PhoneScreen on the client within three
        // ticks.
        phone.getItem().use(server.level(), server, InteractionHand.MAIN_HAND);
        loader.tick(3);
        PhoneScreen screen = assertInstanceOf(PhoneScreen.class, Minecraft.getInstance().screen);
        tap(screen, 271, 170); // the Contacts app
        tap(screen, 542, 105); // Find
        tap(screen, 220, 135); // Pal, the first row of the picker
        String notice = PhoneClient.tr("player.requested").getString();
        // tr must resolve to real text; getting the raw key back would mean the translation is
        // missing.
        assertNotEquals("phone.cobble_npc.player.requested", notice);
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        screen.render(graphics, 0, 0, 0f);
        assertTrue(graphics.shownText().contains(notice), graphics.shownText()::toString);
    }

    @Test
    void errorLineShowsWholeInEveryTheme() {
        server.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("dochi_cobblemon_editor:cobblephone"))));
        // The request goes out with "nobody" and empty strings for the other arguments; one tick
        // later PhoneClient.state must carry the error player_unavailable.
        PhoneClient.request("player_exchange", "nobody", "", ""); // asks an unknown player for their number
        loader.tick(1);
        // Takes a deep copy, so overwriting its error below leaves PhoneClient.state untouched.
        JsonObject answer = PhoneClient.state.deepCopy();
        assertEquals("player_unavailable", answer.get("error").getAsString());
        // For each theme, the client player holds that theme's phone item. Each of the seven error
        // codes is then rendered on a new screen, and its text must be shown whole.
        for (String theme : PhoneItems.THEMES) {
            Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("dochi_cobblemon_editor", PhoneItems.itemId(theme)))));
            for (String error : List.of("no_phone", "contacts_full", "unavailable", "invalid", "no_answer", "player_busy", "player_unavailable")) {
                answer.addProperty("error", error);
                PhoneScreen screen = new PhoneScreen(answer); // as PhoneClient opens it on this answer
                Minecraft.getInstance().setScreen(screen);
                GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
                screen.render(graphics, 0, 0, 0f);
                String text = PhoneClient.tr("error." + error).getString();
                assertTrue(graphics.shownText().contains(text), theme + " cuts " + text + ": " + graphics.shownText());
            }
        }
        // Empties the client player's hand and closes the screen, so later tests do not inherit a
        // themed phone.
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Minecraft.getInstance().setScreen(null);
    }

    static Object get(Object owner, String name) throws ReflectiveOperationException {
        // Starts at the runtime class and moves up one superclass for each miss. The miss on the
        // topmost class, whose superclass is null, is rethrown.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException next) {
                if (c.getSuperclass() == null) throw next;
            }
        }
    }

    /** Clicks the settings screen's button with this label where it is drawn (layout space times the layout scale). */
    static void pressConfig(String label) throws Exception {
        Screen s = Minecraft.getInstance().screen;
        // layout() is looked up on the screen's own class only, while scale() on its result is
        // found by getMethod, so it must be public.
        Method layout = s.getClass().getDeclaredMethod("layout");
        layout.setAccessible(true);
        Object view = layout.invoke(s);
        double scale = (double) view.getClass().getMethod("scale").invoke(view);
        // Walks the private buttons list and compares each one's label field by equals. It clicks
        // 2 layout units inside the matching button's top-left corner, scaled to the screen, and
        // fails if no label matches.
        for (Object b : (java.util.List<?>) get(s, "buttons")) {
            if (label.equals(get(b, "label"))) {
                s.mouseClicked(((int) get(b, "x") + 2) * scale, ((int) get(b, "y") + 2) * scale, 0);
                loader.tick(3);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    void skinPickerSetsTheWorldPhoneSkinOnApply() throws Exception {
        open(new DochiRpgMakerConfigScreen(null));
        // Opens the Phone section and then presses the button with that label string, which must
        // bring up the skin picker.
        pressConfig("Phone");
        pressConfig("\uD83D\uDD0D");
        Screen picker = Minecraft.getInstance().screen;
        // The picker class is checked by simple name only.
        assertEquals("PhoneSkinPickerScreen", picker.getClass().getSimpleName());
        float scale = (float) get(picker, "scale");
        // A click at layout (20, 64) from the picker's origin must pick a skin and return to the
        // config screen.
        picker.mouseClicked(((int) get(picker, "ox") + 20) * scale, ((int) get(picker, "oy") + 64) * scale, 0);
        assertInstanceOf(DochiRpgMakerConfigScreen.class, Minecraft.getInstance().screen);
        // Apply saves the world phone UI policy, which must then read mode custom with the
        // dochi.json profile.
        pressConfig("Apply");
        var saved = PhoneUiPolicy.get(server.getServer()).snapshot();
        assertEquals("custom", saved.get("mode").getAsString());
        assertEquals("cobble_npc:phone_ui/dochi.json", saved.get("customProfile").getAsString());
    }
}
