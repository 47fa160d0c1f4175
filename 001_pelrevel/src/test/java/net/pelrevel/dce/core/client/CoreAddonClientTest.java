package net.pelrevel.dce.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.ReloadPolicySettings;
import net.pelrevel.dce.core.api.DialogueActionExecutor;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.DialogueConditionType;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.api.client.DochiConfigTab;
import net.pelrevel.dce.core.api.client.DochiConfigTabContext;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.PresentationCanvas;
import net.pelrevel.dce.core.api.client.PresentationRendererRegistry;
import net.pelrevel.dce.core.api.client.TextureAssetClient;
import net.pelrevel.dce.core.api.client.TextureAssetPage;
import net.pelrevel.dce.core.api.client.TextureAssetReference;
import net.pelrevel.dce.core.api.presentation.PresentationPlayback;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Add-on facing core jobs on a client boot: settings screen, texture catalog, server and client add-on APIs, presentations. */
class CoreAddonClientTest {
    /**
     * JUnit fills this static directory once for the class before boot runs; the loader roots its
     * config there, so every file path below resolves against it.
     */
    @TempDir
    static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        // The server is started before the client joins, and the joined client's player on the
        // server becomes op, whom the NPC and dialogue tests act as.
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        loader.tick(2);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /**
     * getDeclaredField only sees fields declared on one class, so the loop climbs the superclasses
     * until a class declares the name; the first match wins, so a subclass field hides a
     * superclass field of the same name. NoSuchFieldException is thrown only when no class in the
     * chain has it.
     */
    static Object get(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException next) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Clicks the settings screen's button with this label where it is drawn (layout space times the layout scale). */
    static void pressConfig(String label) throws Exception {
        // The buttons keep layout-space coordinates, so the private layout() view supplies the
        // scale that maps them to screen space.
        Screen s = screen();
        Method layout = s.getClass().getDeclaredMethod("layout");
        layout.setAccessible(true);
        Object view = layout.invoke(s);
        double scale = (double) view.getClass().getMethod("scale").invoke(view);
        for (Object b : (List<?>) get(s, "buttons")) {
            if (label.equals(get(b, "label"))) {
                // The click lands 2 layout units inside the button's top-left corner; for a button
                // at x 10, y 20 with scale 1.5 the click goes to (18, 33). The first button with
                // the label is pressed.
                s.mouseClicked(((int) get(b, "x") + 2) * scale, ((int) get(b, "y") + 2) * scale, 0);
                return;
            }
        }
        fail("no button " + label);
    }

    /**
     * Probes at most 100 times, ticking the loader once and sleeping 20 ms between probes so
     * network replies can arrive, and returns the first non-null value; fail throws, so its return
     * value is never used.
     */
    static <T> T until(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T value = probe.get();
            if (value != null) return value;
            loader.tick(1);
            Thread.sleep(20);
        }
        return fail("timed out");
    }

    static EntityCustomNpc npc(String nodes) {
        // The NPC stands one block east of op, within reach of the interact event that talk posts.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.serverLevel());
        npc.setPos(op.getX() + 1, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        // The nodes text is wrapped as {"nodes":{...}} after each single quote becomes a double
        // quote, so the test dialogues cannot contain an apostrophe.
        DialogueStorage.save(npc, DialogueDocument.fromJson(true, "{\"nodes\":{" + nodes.replace('\'', '"') + "}}"));
        return npc;
    }

    static Screen talk(EntityCustomNpc npc) {
        // Posting the interact event stands in for a right click on the NPC; two ticks later the
        // dialogue screen opened by it is returned.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc));
        loader.tick(2);
        return screen();
    }

    /** Presses the i-th choice of the dialogue runtime screen once its text has typed out. */
    static Screen choose(int index) throws InterruptedException {
        // The 300 ms wait lets the text finish typing before the click, and the choice is found by
        // its position among the screen's children.
        Thread.sleep(300);
        AbstractWidget button = (AbstractWidget) screen().children().get(index);
        screen().mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        loader.tick(2);
        return screen();
    }

    /** The mods list opens the settings screen; keybind and reload-policy switches are saved to their files. */
    @Test
    void settingsScreenSavesKeybindsAndReloadPolicy() throws Exception {
        // The settings screen is reached the way the mods list reaches it, through the config
        // screen factory the mod registers on its container.
        IConfigScreenFactory factory = ModList.get().getModContainerById("dochi_cobblemon_editor").orElseThrow()
                .getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        Minecraft.getInstance().setScreen(factory.createScreen(null, null));
        assertInstanceOf(DochiRpgMakerConfigScreen.class, screen());
        List<Object> labels = new ArrayList<>();
        for (Object b : (List<?>) get(screen(), "buttons")) labels.add(get(b, "label"));
        assertTrue(labels.containsAll(List.of("Keybinds", "Badges", "Phone", "Cobblemon")), labels.toString());
        // A single press flips the reload switch from its default, so after Save the stored
        // reloadOnTrigger reads false.
        pressConfig("Reload JSON on trigger");
        pressConfig("Save");
        assertFalse(ReloadPolicySettings.loadOrCreate().get("reloadOnTrigger").getAsBoolean());
        // admin is the opposite of the current admin keybind state, the value one press of Open
        // DRM Admin should save.
        boolean admin = !DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN);
        pressConfig("Keybinds");
        pressConfig("Open DRM Admin");
        pressConfig("Save");
        // The saved file is matched on the exact text "openAdmin": with a space after the colon,
        // so the check depends on how the settings file is formatted.
        assertTrue(Files.readString(DrmKeybindSettings.settingsFile(dir)).contains("\"openAdmin\": " + admin));
        assertEquals(admin, DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN));
        // The screen was created with a null parent, so Close leaves no screen open.
        pressConfig("Close");
        assertNull(screen());
    }

    /** An editor's texture client pages the server catalog and receives the PNG and its thumbnail in chunks. */
    @Test
    void textureCatalogFromServer() throws Exception {
        // A 6 by 4 PNG at t_core/gui/frame.png under the textures folder is listed as
        // t_core:textures/gui/frame.png: the first folder becomes the namespace and the rest
        // follows textures/.
        Path file = dir.resolve("config/dochi_rpg_maker/assets/textures/t_core/gui/frame.png");
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        String id = "t_core:textures/gui/frame.png";
        TextureAssetClient assets = DochiRpgMakerClientApi.createTextureAssetClient("t_core");
        // The first request for a page only starts the server request, so it reports loading.
        assertTrue(assets.page("frame", 0, 20).loading());
        TextureAssetPage page = until(() -> assets.page("frame", 0, 20).loading() ? null : assets.page("frame", 0, 20));
        assertTrue(page.entries().contains(id), page.toString());
        // The full texture reports a size only after all its chunks have arrived and it has been
        // registered.
        TextureAssetReference full = until(() -> assets.texture(id).hasSize() ? assets.texture(id) : null);
        assertEquals(List.of(id, 6, 4), List.of(full.textureId(), full.width(), full.height()));
        TextureAssetReference thumb = until(() -> assets.thumbnail(id).hasSize() ? assets.thumbnail(id) : null);
        assertEquals(List.of(6, 4), List.of(thumb.width(), thumb.height()));
        // The thumbnail has its own texture id but reports the same 6 by 4 size as the full image
        // here.
        assertNotEquals(id, thumb.textureId());
    }

    /** An add-on's dialogue condition gates a choice and its action runs when the player picks it. */
    @Test
    void addonDialogueConditionAndAction() throws Exception {
        DialogueConditionRegistry.register(new DialogueConditionType("t_addon:vip", "VIP", "", 900));
        // The evaluator passes only for players tagged vip, so without the tag the Vip choice is
        // hidden.
        DialogueConditionRegistry.registerEvaluator("t_addon:vip", (p, n, json) -> p.getTags().contains("vip"));
        DialogueActionRegistry.register(new DialogueActionType("t_addon:gift", "Gift", ""));
        List<String> ran = new ArrayList<>();
        DialogueActionRegistry.registerExecutor("t_addon:gift", (p, n, json) -> ran.add(json.get("value").getAsString()));
        EntityCustomNpc npc = npc("'a':{'type':'general','choice':[{'label':'Vip','conditions':[{'type':'t_addon:vip'}],"
                + "'actions':[{'type':'t_addon:gift','value':'cake'},{'type':'close'}]},{'label':'Bye','actions':[{'type':'close'}]}]}");
        // Without the vip tag only Bye is offered; with it both choices show.
        assertEquals(1, talk(npc).children().size());
        screen().onClose();
        loader.tick(1);
        op.addTag("vip");
        assertEquals(2, talk(npc).children().size());
        // Picking Vip runs the gift action, recording cake, and then close, so no screen remains.
        assertNull(choose(0));
        // The tag is removed here, after the pick, so later tests talk as an untagged player.
        op.removeTag("vip");
        assertEquals(List.of("cake"), ran);
    }

    /** The client API opens add-on editors (plain and by source mode) and core editors. */
    @Test
    void clientApiOpensEditors() {
        List<String> opened = new ArrayList<>();
        DochiClientEditorRegistry.register("t_addon:editor", (entity, doc) -> opened.add("plain " + entity));
        DochiClientEditorRegistry.registerSource("t_addon:editor", (entity, doc, mode) -> opened.add(mode + " " + entity));
        // The padded, mixed-case id still finds the editor registered as t_addon:editor, and the
        // source mode arrives trimmed and lower-cased as server.
        assertTrue(DochiRpgMakerClientApi.openEditor(" T_Addon:Editor", 7, DialogueDocument.defaults()));
        assertTrue(DochiRpgMakerClientApi.openEditorSource("t_addon:editor", 7, null, " Server "));
        assertEquals(List.of("plain 7", "server 7"), opened);
        // An id with no registered opener makes openEditor return false.
        assertFalse(DochiRpgMakerClientApi.openEditor("t_addon:none", 7, null));
        assertTrue(DochiRpgMakerClientApi.openHudMaker(-1, DialogueDocument.defaults()));
        assertInstanceOf(HudMakerScreen.class, screen());
        assertTrue(DochiRpgMakerClientApi.openCurrencyPicker(null, "", picked -> { }));
        assertInstanceOf(EditorCurrencyPickerScreen.class, screen());
        Minecraft.getInstance().setScreen(null);
    }

    /** A presentation plays on the canvas: an add-on renderer gets each layer's eased, faded transform; text binds values. */
    @Test
    void presentationPlaysThroughCanvas() {
        List<String> seen = new ArrayList<>();
        PresentationRendererRegistry.register("t_core:spark", c -> seen.add(c.tick() + " " + c.transform().alpha() + " " + c.transform().x()));
        // The spark track runs from tick 4 to 14 with a 2-tick fade-in while x moves from 0 to
        // 100; the text track sits at z -1 and binds {name}.
        VisualPresentation doc = VisualPresentation.parse(("{'durationTicks':20,'tracks':[{'id':'s','kind':'t_core:spark','startTick':4,"
                + "'endTick':14,'fadeInTicks':2,'from':{'x':0},'to':{'x':100}},{'id':'t','kind':'text','text':'Hi {name}','z':-1}]}").replace('\'', '"'));
        PresentationPlayback clock = new PresentationPlayback(doc.duration());
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        try (PresentationCanvas canvas = new PresentationCanvas()) {
            // One render per clock tick, with a fresh time read each frame, until the 20-tick
            // duration is used up.
            while (!clock.finished()) {
                canvas.render(graphics, doc, clock.time(0), 0, 0, 320, 240, Map.of("name", "Ash"));
                clock.tick();
            }
        }
        // Ticks here count from the track start: at tick 1, alpha is 1/2 of the 2-tick fade-in and
        // x is 100 × 1/10 = 10 over the 10-tick span; at tick 2, alpha is 1 and x is 20.
        assertEquals(List.of("1.0 0.5 10.0", "2.0 1.0 20.0"), seen.subList(0, 2));
        // Ten calls reach the add-on renderer, one for each rendered tick inside the spark track's
        // span.
        assertEquals(10, seen.size());
        // {name} is filled from the values map given to render, so Hi {name} is drawn as Hi Ash.
        assertTrue(graphics.drawnText().contains("Hi Ash"));
    }

    /** A keybind switched off in the settings ignores its key; switched on, the key opens its screen. */
    @Test
    void disabledKeybindIgnoresItsKey() throws Exception {
        KeyMapping admin = loader.keyMappings().stream()
                .filter(k -> k.getName().equals("key.dochi_cobblemon_editor.open_admin")).findFirst().orElseThrow();
        Minecraft.getInstance().setScreen(null);
        // The first flag is the admin keybind, so this save turns admin off and the second save
        // below turns it back on.
        DrmKeybindSettings.save(dir, false, false, false);
        KeyMapping.click(admin.getKey());
        loader.tick(3);
        assertNull(screen());
        // While disabled, the key's conflict context reports no conflict.
        assertFalse(admin.getKeyConflictContext().conflicts(null));
        DrmKeybindSettings.save(dir, true, false, false);
        loader.tick(1);
        // Re-enabling does not replay the click made while the key was disabled.
        assertNull(screen(), "clicks made while disabled are dropped");
        KeyMapping.click(admin.getKey());
        loader.tick(3);
        // The admin screen is checked by its simple class name, since the test does not refer to
        // its class.
        assertEquals("DrmAdminScreen", screen().getClass().getSimpleName());
        Minecraft.getInstance().setScreen(null);
    }

    /** An add-on tab keeps one session across tab switches, gets Apply when it asks, and is discarded on close. */
    @Test
    void addonConfigTabSessionLastsUntilClose() throws Exception {
        List<String> log = new ArrayList<>();
        // The factory logs new each time it builds a tab session and the tab logs each call, so
        // the log records the session's life.
        DochiRpgMakerClientApi.registerConfigTab("t_addon:tab", "T Tab", 900, () -> {
            log.add("new");
            return new DochiConfigTab() {
                @Override public boolean hasApplyButton() { return true; }
                @Override public void init(DochiConfigTabContext context) { log.add("init"); }
                @Override public void apply(DochiConfigTabContext context) { log.add("apply"); }
                @Override public void discard() { log.add("discard"); }
            };
        });
        Minecraft.getInstance().setScreen(new DochiRpgMakerConfigScreen(null));
        pressConfig("T Tab");
        pressConfig("Apply");
        pressConfig("Core");
        pressConfig("T Tab");
        pressConfig("Close");
        // One session is built for the screen's whole life; init runs on each visit to the tab,
        // apply runs once, and discard runs once on Close.
        assertEquals(List.of("new", "init", "apply", "init", "discard"), log);
    }

    /** The catalog filters to GUI textures with namespace facets; a file that is no PNG is refused and never registers. */
    @Test
    void textureCatalogFiltersAndRefusesNonPng() throws Exception {
        Path root = dir.resolve("config/dochi_rpg_maker/assets/textures");
        for (String path : List.of("t_cat/gui/a.png", "t_cat/items/b.png", "t_cat2/gui/c.png")) {
            Files.createDirectories(root.resolve(path).getParent());
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", root.resolve(path).toFile());
        }
        // A text file with a .png name is listed by name but never registers as a texture.
        Files.writeString(root.resolve("t_cat/gui/fake.png"), "not a png, only text of some length");
        DrmTextureAssetCache.CatalogPage page = until(() -> {
            DrmTextureAssetCache.CatalogPage p = DrmTextureAssetCache.catalogPage("t_cat", true, "t_cat", "", 0, 20);
            return p.loading() ? null : p;
        });
        // Only t_cat's gui files are listed: b.png lies outside gui and c.png belongs to t_cat2,
        // yet the namespace facets name both namespaces.
        assertEquals(List.of("t_cat:textures/gui/a.png", "t_cat:textures/gui/fake.png"), page.entries());
        assertEquals(List.of("t_cat", "t_cat2"), page.namespaces());
        String fake = "t_cat:textures/gui/fake.png";
        // Twenty requests with ticks between them give the refused file time to load; no size ever
        // appears.
        for (int i = 0; i < 20; i++) {
            DrmTextureAssetCache.texture(fake);
            loader.tick(1);
            Thread.sleep(10);
        }
        assertNull(DrmTextureAssetCache.size(fake));
        assertNull(DrmTextureAssetCache.texture("../escape"));
    }

    /** Built-in, unknown and taken action ids are refused; runtime-only types stay unlisted. */
    @Test
    void dialogueActionRegistrationRules() {
        DialogueActionExecutor one = (p, n, json) -> { };
        // goto is built in, so it takes no add-on executor; an id never registered as a type is
        // refused with IllegalStateException instead.
        assertThrows(IllegalArgumentException.class, () -> DialogueActionRegistry.registerExecutor("goto", one));
        assertThrows(IllegalStateException.class, () -> DialogueActionRegistry.registerExecutor("t_addon:unknown", one));
        DialogueActionRegistry.register(new DialogueActionType("t_addon:once", "", ""));
        // The padded, upper-case id reaches the same type, and giving the same executor again is
        // accepted, while a different executor or a flow executor for that id is refused.
        DialogueActionRegistry.registerExecutor("T_ADDON:ONCE ", one);
        DialogueActionRegistry.registerExecutor("t_addon:once", one);
        assertThrows(IllegalStateException.class, () -> DialogueActionRegistry.registerExecutor("t_addon:once", (p, n, json) -> { }));
        assertThrows(IllegalStateException.class, () -> DialogueActionRegistry.registerFlowExecutor("t_addon:once", (p, n, json) -> null));
        DialogueActionRegistry.registerRuntimeOnly(new DialogueActionType("t_addon:hidden", "", ""), one);
        assertTrue(DialogueActionRegistry.find("t_addon:hidden").isPresent());
        // A runtime-only type can be found but is left out of ids().
        assertFalse(List.of(DialogueActionRegistry.ids()).contains("t_addon:hidden"));
        assertTrue(List.of(DialogueActionRegistry.ids()).contains("t_addon:once"));
        // A null executor is refused, and the type registered with it is removed again.
        assertThrows(IllegalArgumentException.class, () -> DialogueActionRegistry.registerRuntimeOnly(new DialogueActionType("t_addon:nul", "", ""), null));
        assertTrue(DialogueActionRegistry.find("t_addon:nul").isEmpty(), "a refused runtime-only type is rolled back");
    }

    /** A refused runtime-only registration keeps the type that already had the id. */
    @Test
    void refusedRuntimeOnlyTypeKeepsTheEarlierType() {
        DialogueActionType go = DialogueActionRegistry.find("goto").orElseThrow();
        // The refused registration reuses the built-in goto id; find must still return the very
        // same earlier type object.
        assertThrows(IllegalArgumentException.class, () -> DialogueActionRegistry.registerRuntimeOnly(new DialogueActionType("goto", "", ""), (p, n, json) -> { }));
        assertSame(go, DialogueActionRegistry.find("goto").orElse(null));
        assertTrue(List.of(DialogueActionRegistry.ids()).contains("goto"));
    }

    /** A flow action keeping the dialogue holds the node; a failing flow action or condition does not break the talk. */
    @Test
    void addonFlowActionAndFailingCondition() throws Exception {
        DialogueActionRegistry.register(new DialogueActionType("t_addon:stay", "", ""));
        DialogueActionRegistry.registerFlowExecutor("t_addon:stay", (p, n, json) -> DialogueActionOutcome.KEEP_DIALOGUE);
        DialogueActionRegistry.register(new DialogueActionType("t_addon:boom", "", ""));
        DialogueActionRegistry.registerFlowExecutor("t_addon:boom", (p, n, json) -> { throw new IllegalStateException("boom"); });
        DialogueConditionRegistry.register(new DialogueConditionType("t_addon:broken", "", "", 900));
        DialogueConditionRegistry.registerEvaluator("t_addon:broken", (p, n, json) -> { throw new IllegalStateException("broken"); });
        // Hidden's condition throws, Stay keeps the dialogue before its goto to b, and Boom throws
        // before its goto to b.
        EntityCustomNpc npc = npc("'a':{'type':'general','choice':[{'label':'Hidden','conditions':[{'type':'t_addon:broken'}]},"
                + "{'label':'Stay','actions':[{'type':'t_addon:stay'},{'type':'goto','value':'b'}]},"
                + "{'label':'Boom','actions':[{'type':'t_addon:boom'},{'type':'goto','value':'b'}]}]},'b':{'type':'general','text':'B'}");
        // The throwing condition hides its choice rather than ending the talk, leaving Stay and
        // Boom.
        assertEquals(2, talk(npc).children().size());
        // Both choices leave the dialogue on node a, read from the runtime screen's
        // currentNodeName: Stay because its action keeps the dialogue, Boom because the goto to b
        // is not reached after its action throws.
        assertEquals("a", get(choose(0), "currentNodeName"));
        assertEquals("a", get(choose(1), "currentNodeName"));
        screen().onClose();
        loader.tick(1);
    }

    /** Opener slots take one opener; a source open falls back to the plain opener, a target open does not. */
    @Test
    void clientApiOpenerRules() {
        // The GUI Maker opener slot is already filled, so registering a second opener is refused.
        assertThrows(IllegalStateException.class, () -> DochiRpgMakerClientApi.registerGuiMakerOpener(request -> { }));
        List<String> opened = new ArrayList<>();
        DochiClientEditorRegistry.register("t_addon:plain", (entity, doc) -> opened.add("plain"));
        // The source open falls back to the plain opener and succeeds, while openTarget returns
        // false without calling it, so the opener runs once.
        assertTrue(DochiRpgMakerClientApi.openEditorSource("t_addon:plain", 1, null, "server"));
        assertFalse(DochiClientEditorRegistry.openTarget("t_addon:plain", 1, null));
        assertEquals(List.of("plain"), opened);
        // A null namespace still yields a texture client.
        assertNotNull(DochiRpgMakerClientApi.createTextureAssetClient(null));
    }

    /** Documents are validated; keyframes ease between keys; cues fire once a run; unknown kinds fall back to built-ins. */
    @Test
    void presentationRules() {
        // Refused in turn: duplicate track ids, schema version 2, a duration of 601 ticks, a track
        // starting at tick 50 with no duration given, and a kind with a space and capitals.
        for (String bad : List.of("{'tracks':[{'id':'a'},{'id':'a'}]}", "{'schemaVersion':2,'tracks':[]}",
                "{'durationTicks':601,'tracks':[]}", "{'tracks':[{'id':'a','startTick':50}]}", "{'tracks':[{'id':'a','kind':'Bad Kind'}]}")) {
            assertThrows(IllegalArgumentException.class, () -> VisualPresentation.parse(bad.replace('\'', '"')), bad);
        }
        // The keys are given out of order yet sample as if sorted by tick: before tick 10 x holds
        // 0 and after tick 30 it holds 100.
        VisualPresentation doc = VisualPresentation.parse(("{'durationTicks':40,'tracks':[{'id':'k','kind':'color','keys':["
                + "{'tick':30,'x':100,'easing':'ease_in'},{'tick':10,'x':0}]}]}").replace('\'', '"'));
        VisualPresentation.Track track = doc.tracks().get(0);
        assertEquals(0f, track.sample(5).x());
        // At tick 20 the segment is half done, and the ease_in on the tick-30 key gives 100 × 0.5²
        // = 25.
        assertEquals(25f, track.sample(20).x(), 0.001f);
        assertEquals(100f, track.sample(35).x());
        PresentationPlayback clock = new PresentationPlayback(4);
        List<Boolean> fired = new ArrayList<>();
        // With a 4-tick clock the hit cue fires only on the pass where the time is 2, and only
        // once in the run.
        for (int i = 0; i < 5; i++) { fired.add(clock.cue("hit", 2)); clock.tick(); }
        assertEquals(List.of(false, false, true, false, false), fired);
        // Playing again after the end starts a new run, so two ticks later the cue at tick 2 fires
        // again.
        clock.play();
        clock.tick();
        clock.tick();
        assertTrue(clock.cue("hit", 2), "replaying after the end re-arms the cue");
        // Seeking to tick 3 starts past the cue at tick 2, so the late cue does not fire.
        clock.seek(3);
        clock.play();
        assertFalse(clock.cue("late", 2));
        PresentationRendererRegistry.register("t_core:dup", c -> { });
        // A renderer id can be registered only once, and an id with a space and capitals is
        // refused outright.
        assertThrows(IllegalStateException.class, () -> PresentationRendererRegistry.register("t_core:dup", c -> { }));
        assertThrows(IllegalArgumentException.class, () -> PresentationRendererRegistry.register("Bad Id", c -> { }));
    }
}
