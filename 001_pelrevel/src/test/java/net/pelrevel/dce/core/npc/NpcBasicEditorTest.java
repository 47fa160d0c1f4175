/*
 * Drives the NPC basic editor on a booted client and server with CustomNPCs registered. The tests
 * open the editor by request, press its buttons by reflection, save edits, clone and delete NPCs,
 * store display hitboxes, and push render-visibility and model settings to the client. All tests
 * share one loader and one player, set up once in boot, and each test spawns its own NPC beside
 * the player. Requests and saves take effect only after the loader ticks, so each one is followed
 * by a few ticks before its result is checked. Clicks are given in editor units and multiplied by
 * the screen's own scale method.
 */
package net.pelrevel.dce.core.npc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.NpcBasicDataBridge;
import net.pelrevel.dce.core.client.NpcRenderVisibilityClient;
import net.pelrevel.dce.core.hitbox.NpcDisplayHitbox;
import net.pelrevel.dce.core.client.npcmodel.NpcModelClientState;
import net.pelrevel.dce.core.npcmodel.NpcModelApi;
import noppes.npcs.client.renderer.RenderCustomNpc;
import noppes.npcs.controllers.ServerCloneController;
import noppes.npcs.entity.DisplayHitboxNpc;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NPC basic editor, delete/clone, display hitbox and render visibility, client boot. */
class NpcBasicEditorTest {
    /**
     * Shared by every test. The server, the client and the player's received messages therefore
     * carry over from one test to the next.
     */
    static StandInLoader loader;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        // CustomNPCs is installed beside the mod.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        // Boots the client side with the cobblenpc mod class in the temporary directory. The
        // customnpcs container must be added before this call.
        loader = StandInLoader.boot(Dist.CLIENT, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    /**
     * Spawns a fresh CustomNPCs entity one block east of the player, so each test works on its own
     * NPC id.
     */
    static EntityCustomNpc npc() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        return npc;
    }

    /**
     * The whole list of chat messages the player received, given as assertion text so a failed
     * check shows what the server replied.
     */
    static String messages() {
        return player.getReceivedMessages().toString();
    }

    @Test
    void requestOpensEditorAndSaveWritesNpc() throws ReflectiveOperationException {
        EntityCustomNpc npc = npc();
        DochiGameEditorNetwork.requestNpcBasic(npc.getId());
        loader.tick(2);
        // After two ticks the requested editor is the open client screen.
        Screen editor = Minecraft.getInstance().screen;
        assertEquals("NpcBasicEditorScreen", editor.getClass().getSimpleName());
        // The Faction tab's death-rules button counts the rules, also after nine are added in its list.
        press(editor, "Faction");
        // The death-rules button shows its count as its label and opens a separate list screen;
        // the list screen replaces the open screen, so it is read again.
        press(editor, "0 rules");
        Screen rules = Minecraft.getInstance().screen;
        // Nine presses on the list's add control give nine rules. Apply then returns to the
        // editor, whose button must now read "9 rules".
        for (int i = 0; i < 9; i++) press(rules, "addX", "toolsY");
        press(rules, "applyX", "footer");
        press(editor, "9 rules");
        // Reads the NPC's current data, changes two fields and sends the whole object back, the
        // way the editor's save does.
        JsonObject data = NpcBasicDataBridge.read(npc);
        data.getAsJsonObject("display").addProperty("name", "Guard Kim");
        data.getAsJsonObject("combat").addProperty("maxHealth", 45);
        DochiGameEditorNetwork.saveNpcBasic(npc.getId(), data.toString());
        loader.tick(2);
        assertEquals("Guard Kim", npc.display.getName(), messages());
        assertTrue(messages().contains("NPC basic settings saved."));
        assertEquals(45, NpcBasicDataBridge.read(npc).getAsJsonObject("combat").get("maxHealth").getAsInt());
        // A saved maxHealth of 45 must reach both the stored data and the entity's live maximum
        // health.
        assertEquals(45.0F, npc.getMaxHealth());
    }

    @Test
    void valueTypedOnCombatTabSurvivesWheelAndIsSaved() throws ReflectiveOperationException {
        // Clears any screen left by an earlier test, so the screen read after the request is this
        // test's editor.
        Minecraft.getInstance().setScreen(null);
        EntityCustomNpc npc = npc();
        DochiGameEditorNetwork.requestNpcBasic(npc.getId());
        loader.tick(2);
        Screen editor = Minecraft.getInstance().screen;
        press(editor, "Combat & AI");
        // The editor keeps its text boxes in a private map keyed as section.field. Setting the
        // value there acts like typing 45 into the Combat & AI form.
        var boxes = editor.getClass().getDeclaredField("boxes");
        boxes.setAccessible(true);
        ((net.minecraft.client.gui.components.EditBox) ((java.util.Map<?, ?>) boxes.get(editor)).get("combat.maxHealth")).setValue("45");
        // The wheel turned beside the form, left of its scrolling region, scrolls the Combat & AI page.
        var scale = editor.getClass().getDeclaredMethod("renderScale");
        scale.setAccessible(true);
        double z = (double) scale.invoke(editor);
        // A scroll of −1 must be handled. The later save must then still find the typed 45, not a
        // value the scroll reset.
        assertTrue(editor.mouseScrolled(210 * z, 300 * z, 0, -1));
        press(editor, "Save");
        loader.tick(2);
        assertEquals(45, NpcBasicDataBridge.read(npc).getAsJsonObject("combat").get("maxHealth").getAsInt(), messages());
    }

    /** Clicks the editor's button with this label where it is drawn (editor units times the editor's render scale). */
    static void press(Screen editor, String label) throws ReflectiveOperationException {
        // Takes the first child widget whose label matches exactly. When none matches, the error
        // lists every label on the screen.
        AbstractWidget button = editor.children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError(label + " in " + editor.children().stream()
                        .filter(c -> c instanceof AbstractWidget).map(c -> ((AbstractWidget) c).getMessage().getString()).toList()));
        // Aims at the button's horizontal middle, 10 units below its top.
        click(editor, "renderScale", button.getX() + button.getWidth() / 2.0, button.getY() + 10);
    }

    /** Clicks the list editor's 20-high control whose left and top it keeps in these fields. */
    static void press(Screen list, String left, String top) throws ReflectiveOperationException {
        // The list screen keeps the control's left and top in int fields. Adding 10 to each hits
        // the middle of the 20-high control.
        click(list, "scale", field(list, left) + 10, field(list, top) + 10);
    }

    /**
     * Each screen names its scale method differently: renderScale on the editor, scale on the
     * rules list. The name is passed in, and one tick follows the click so its effects run.
     */
    static void click(Screen screen, String scaleMethod, double x, double y) throws ReflectiveOperationException {
        var scale = screen.getClass().getDeclaredMethod(scaleMethod);
        scale.setAccessible(true);
        double z = (double) scale.invoke(screen);
        screen.mouseClicked(x * z, y * z, 0);
        loader.tick(1);
    }

    /**
     * Reads a private int field by reflection. A missing field throws, so a renamed field fails
     * the test.
     */
    static int field(Object owner, String name) throws ReflectiveOperationException {
        var f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(owner);
    }

    /** Saves one edit of the NPC's basic data the way the editor's save button does. */
    static void save(EntityCustomNpc npc, String section, String key, com.google.gson.JsonElement value) {
        // Reads the full data object and replaces one key in one section before sending it. The
        // save's checks therefore see every other field unchanged.
        JsonObject data = NpcBasicDataBridge.read(npc);
        data.getAsJsonObject(section).add(key, value);
        DochiGameEditorNetwork.saveNpcBasic(npc.getId(), data.toString());
        loader.tick(2);
    }

    /** A switch sent as text, such as "on", is saved as on rather than parsed as false. */
    @Test
    void switchSentAsTextIsSavedAsOn() {
        EntityCustomNpc npc = npc();
        save(npc, "display", "livingAnimation", new com.google.gson.JsonPrimitive("on"));
        // disableLivingAnimation is the inverse of the sent switch, so "on" must leave it false.
        assertFalse(npc.display.disableLivingAnimation, messages());
    }

    @Test
    void cloneSavesToCloneTabAndDeleteRemovesNpc() {
        EntityCustomNpc npc = npc();
        // Asks the server to clone the NPC under the name Guard. The JSON's tab 3 is then read
        // back from tab 2 of the clone controller.
        DochiGameEditorNetwork.editorAction("npc_basic", npc.getId(), "clone", "{\"name\":\"Guard\",\"tab\":3}");
        loader.tick(2);
        assertEquals(java.util.List.of("Guard"), ServerCloneController.Instance.getClones(2), messages());
        DochiGameEditorNetwork.editorAction("npc_basic", npc.getId(), "delete", "");
        loader.tick(2);
        // Delete must both mark the entity removed and take it out of the server level.
        assertTrue(npc.isRemoved());
        assertNull(player.serverLevel().getEntity(npc.getId()));
    }

    @Test
    void hitboxIsStoredClampedAndShapesBounds() {
        EntityCustomNpc npc = npc();
        JsonObject data = NpcBasicDataBridge.read(npc);
        // A width of 2 is kept, while a height of 20 is cut to 8 in both the bounds and the stored
        // data.
        data.getAsJsonObject("display").addProperty("hitboxWidth", 2.0);
        data.getAsJsonObject("display").addProperty("hitboxHeight", 20.0);
        DochiGameEditorNetwork.saveNpcBasic(npc.getId(), data.toString());
        loader.tick(2);
        net.minecraft.world.phys.AABB box = NpcDisplayHitbox.bounds(npc);
        assertEquals(2.0, box.getXsize(), 1e-4);
        assertEquals(8.0, box.getYsize(), 1e-4, "height is clamped to 8");
        assertEquals(8.0, NpcBasicDataBridge.read(npc).getAsJsonObject("display").get("hitboxHeight").getAsDouble(), 1e-4);
    }

    /** The saved box sizes the NPC and comes back on load, through core's hitbox mixin as the host weaves it. */
    @Test
    void savedHitboxSizesTheNpc() {
        // Uses the NPC class that carries the display-hitbox fields. This lets the test check the
        // entity's own size and eye height, not only the stored JSON.
        DisplayHitboxNpc npc = new DisplayHitboxNpc(player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        JsonObject data = NpcBasicDataBridge.read(npc);
        data.getAsJsonObject("display").addProperty("hitboxWidth", 1.5);
        data.getAsJsonObject("display").addProperty("hitboxHeight", 3.2);
        data.getAsJsonObject("display").addProperty("hitboxDepth", 0.8);
        data.getAsJsonObject("display").addProperty("hitboxEyeHeight", 2.72);
        DochiGameEditorNetwork.saveNpcBasic(npc.getId(), data.toString());
        loader.tick(2);
        assertEquals(1.5, npc.getBbWidth(), 1e-4, messages());
        assertEquals(3.2, npc.getBoundingBox().getYsize(), 1e-4);
        assertEquals(2.72, npc.getEyeHeight(), 1e-4);
        // A second NPC loaded from the first one's saved NBT must get the same height and eye
        // height back without any new save.
        DisplayHitboxNpc loaded = new DisplayHitboxNpc(player.serverLevel());
        loaded.load(npc.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
        assertEquals(3.2, loaded.getBbHeight(), 1e-4);
        assertEquals(2.72, loaded.getEyeHeight(), 1e-4);
        // The hitbox JSON kept on the loaded entity still holds the depth of 0.8, which has no
        // size accessor checked here.
        assertTrue(loaded.dochiRpgMaker$getDisplayHitboxJson().contains("\"hitboxDepth\":0.8"), "synced for clients");
    }

    @Test
    void visibilityProfileReachesClientAndHidesNpc() {
        EntityCustomNpc npc = npc();
        // One tick lets the new NPC reach the client. With no profile it is drawn.
        loader.tick(1);
        assertTrue(NpcRenderVisibilityClient.shouldRender(npc, Minecraft.getInstance().player));
        JsonObject profile = new JsonObject();
        // A profile with mode 1 is saved. The twenty ticks that follow let it reach the client,
        // which must then list the NPC as managed by id and UUID.
        profile.addProperty("mode", 1);
        save(npc, "display", "renderVisibility", profile);
        loader.tick(20);
        assertTrue(NpcRenderVisibilityClient.isManaged(npc.getId(), npc.getUUID()));
        // A night profile: CustomNPCs' renderer draws nothing by day and the NPC at night.
        Minecraft.getInstance().level.setDayTime(6000);
        assertFalse(NpcRenderVisibilityClient.shouldRender(npc, Minecraft.getInstance().player));
        assertEquals(0, drawn(npc));
        Minecraft.getInstance().level.setDayTime(18000);
        assertEquals(1, drawn(npc));
    }

    /** Draws the NPC with CustomNPCs' renderer; returns how many buffers it drew into. */
    static int drawn(EntityCustomNpc npc) {
        Minecraft mc = Minecraft.getInstance();
        // Builds a renderer context from the client's live dispatcher, renderers, resources,
        // models and font. One argument is passed as null.
        var context = new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.getItemRenderer(), mc.getBlockRenderer(),
                null, mc.getResourceManager(), mc.getEntityModels(), mc.font);
        java.util.List<Object> drawn = new java.util.ArrayList<>();
        // Wraps the buffer source so that each render type requested is recorded before the real
        // buffer is returned; the list size is the count.
        new RenderCustomNpc<EntityCustomNpc>(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER))).render(npc, 0, 0,
                new PoseStack(), type -> { drawn.add(type); return mc.renderBuffers().bufferSource().getBuffer(type); }, 0);
        return drawn.size();
    }

    @Test
    void geckoModelReachesClientAndAnimationPlays() {
        EntityCustomNpc npc = npc();
        save(npc, "display", "modelRenderer", com.google.gson.JsonParser.parseString(
                "{\"provider\":\"geckolib\",\"model\":\"dochi:geo/guard.geo.json\",\"animation\":\"dochi:animations/guard.animation.json\"}"));
        // The received-messages list must end with the save confirmation, so no error was sent
        // after it.
        assertTrue(messages().endsWith("NPC basic settings saved.}]"), messages());
        // After the save the client holds the geckolib provider for this NPC id.
        assertEquals("geckolib", NpcModelClientState.settings(npc.getId()).provider);
        // Asks for 40 ticks of wave. One tick later the client must have an animation in slot 0
        // for the NPC.
        assertTrue(NpcModelApi.playAnimation(npc, "geckolib", "wave", 1.0, 40));
        loader.tick(1);
        assertNotNull(NpcModelClientState.animation(npc.getId(), 0));
        // 601 ticks is refused, so a longer request does not play.
        assertFalse(NpcModelApi.playAnimation(npc, "geckolib", "wave", 1.0, 601), "at most 600 ticks");
    }
}
