package net.pelrevel.dce.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.client.PhoneEditorScreen;
import net.pelrevel.dce.core.DochiGameEditorItems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.EditorActionRegistry;
import net.pelrevel.dce.core.api.ServerJsonDomain;
import net.pelrevel.dce.core.api.ServerJsonDomainRegistry;
import net.pelrevel.dce.core.api.client.ApplyTargetDescriptor;
import net.pelrevel.dce.core.api.client.ApplyTargetRegistry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import java.util.Collections;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import net.pelrevel.dce.core.shop.NpcShopStorage;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.runtime.EditorLockManager;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Core editor jobs driven from the stand-in client over the payload loopback. */
class CoreEditorClientTest {
    @TempDir
    static Path dir;
    static StandInLoader loader;
    static LocalPlayer me;
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        me = loader.joinClient("Dev");
        op = loader.clientPlayer();
        loader.tick(2);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    /** Each test starts with a fresh server JSON read budget (file lists), as a new connection has. */
    @BeforeEach
    void freshReadBudget() throws Exception {
        var budget = DochiGameEditorNetwork.class.getDeclaredField("SERVER_JSON_READ_BUDGET");
        budget.setAccessible(true);
        ((ServerRequestBudget) budget.get(null)).clear(op.getUUID());
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    static void command(String line) {
        // Each test starts a fresh session; resuming the last editor has its own test.
        EditorSessionMemory.forgetActiveEditor();
        me.connection.sendCommand(line);
        loader.tick(3);
    }

    static EntityCustomNpc npc() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.serverLevel());
        npc.moveTo(op.getX() + 2, op.getY(), op.getZ(), 0, 0);
        op.serverLevel().addFreshEntity(npc);
        return npc;
    }

    static String said(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(Component::getString).toList().toString();
    }

    /** Clicks the widget whose label contains the text, at its centre on the screen, as the mouse does. */
    static void click(String label) throws Exception {
        Screen screen = screen();
        Minecraft mc = Minecraft.getInstance();
        // A frame lays the editor rows out, as the client renders one before any click.
        screen.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0, 0, 0);
        double scale = 1;
        Map<AbstractWidget, String> shown = new LinkedHashMap<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) shown.put(widget, widget.getMessage().getString());
        }
        try {
            // Editor screens draw their own labels: styledButtons pairs each label with its widget.
            for (Object styled : (List<?>) field(screen.getClass(), "styledButtons").get(screen)) {
                shown.put((AbstractWidget) field(styled.getClass(), "button").get(styled),
                        String.valueOf(field(styled.getClass(), "label").get(styled)));
            }
        } catch (NoSuchFieldException plain) {
            // plain screens carry their labels on the widgets
        }
        AbstractWidget target = shown.entrySet().stream().filter(e -> e.getValue().replaceFirst("^> ", "").equals(label))
                .map(Map.Entry::getKey).findFirst().orElse(shown.entrySet().stream()
                        .filter(e -> e.getValue().contains(label)).map(Map.Entry::getKey).reduce((x, y) -> y).orElse(null));
        try {
            // Editor screens lay out in a fixed editor space drawn at renderScale().
            Method renderScale = screen.getClass().getDeclaredMethod("renderScale");
            renderScale.setAccessible(true);
            scale = (double) renderScale.invoke(screen);
        } catch (NoSuchMethodException unscaled) {
            // plain screens take screen coordinates
        }
        assertNotNull(target, "no widget " + label + " on " + screen);
        if (scale == 1) {
            double x = target.getX() + target.getWidth() / 2.0, y = target.getY() + target.getHeight() / 2.0;
            assertTrue(x < screen.width && y < screen.height, label + " lies off the screen");
            screen.mouseClicked(x, y, 0);
            screen.mouseReleased(x, y, 0);
        } else {
            // Editor-space rows are laid out by the viewports the real frame draws; press directly.
            ((Button) target).onPress();
        }
        loader.tick(3);
    }

    static List<String> labels() throws Exception {
        Screen screen = screen();
        try {
            Field list = field(screen.getClass(), "styledButtons");
            return ((List<?>) list.get(screen)).stream().map(s -> {
                try { return String.valueOf(field(s.getClass(), "label").get(s)); } catch (Exception e) { throw new RuntimeException(e); }
            }).toList();
        } catch (NoSuchFieldException none) {
            return screen.children().stream().filter(c -> c instanceof AbstractWidget)
                    .map(c -> ((AbstractWidget) c).getMessage().getString()).toList();
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException next) {
                // keep looking in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static ItemStack wand() {
        return new ItemStack(DochiGameEditorItems.DIALOGUE_EDITOR.get());
    }

    /** Opens the inline dropdown of the button and moves to the option with the arrow keys, then Enter. */
    static void choose(String button, String id) throws Exception {
        click(button);
        Object dropdown = field(EditorDropdownLayer.class, "dropdown").get(null);
        List<String> ids = ((List<?>) field(dropdown.getClass(), "options").get(dropdown)).stream()
                .map(o -> ((EditorInlineDropdown.Option) o).id()).toList();
        int from = (int) field(dropdown.getClass(), "focus").get(dropdown), to = ids.indexOf(id);
        assertTrue(to >= 0, id + " is not offered in " + ids);
        for (int i = from; i != to; i += Integer.signum(to - from)) screen().keyPressed(to > from ? 264 : 265, 0, 0);
        screen().keyPressed(257, 0, 0);
        loader.tick(3);
    }

    /** Clicks the open select flyout's entry for the value at its centre, as the mouse does. */
    static void pick(String value) throws Exception {
        Screen screen = screen();
        Minecraft mc = Minecraft.getInstance();
        screen.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0, 0, 0);
        Method renderScale = screen.getClass().getDeclaredMethod("renderScale");
        renderScale.setAccessible(true);
        double scale = (double) renderScale.invoke(screen);
        for (Object card : (List<?>) field(screen.getClass(), "selectEntryCards").get(screen)) {
            if (!value.equals(field(card.getClass(), "value").get(card))) continue;
            double x = ((int) field(card.getClass(), "x").get(card) + (int) field(card.getClass(), "width").get(card) / 2.0) * scale;
            double y = ((int) field(card.getClass(), "y").get(card) + (int) field(card.getClass(), "height").get(card) / 2.0) * scale;
            assertTrue(x < screen.width && y < screen.height, value + " lies off the screen");
            screen.mouseClicked(x, y, 0);
            screen.mouseReleased(x, y, 0);
            loader.tick(3);
            return;
        }
        fail(value + " is not offered");
    }

    /** /dce opens the chooser, /dce editor NPC the NPC's editor under its lock; other targets are refused. */
    @Test
    void dceCommandOpensEditors() {
        command("dce");
        assertInstanceOf(EditorSelectScreen.class, screen());
        EntityCustomNpc npc = npc();
        command("dce editor " + npc.getUUID());
        assertInstanceOf(NpcApplyTargetScreen.class, screen());
        assertTrue(EditorLockManager.owns(npc, op));
        command("dce editor Dev");
        assertTrue(said(op).contains("Target a supported NPC."));
        screen().onClose();
        loader.tick(2);
        assertFalse(EditorLockManager.owns(npc, op));
    }

    /** The wand used in the air opens the local editor; a player who may not edit is told so. */
    @Test
    void wandOpensLocalEditor() {
        Minecraft.getInstance().setScreen(null);
        me.setItemInHand(InteractionHand.MAIN_HAND, wand());
        me.getMainHandItem().getItem().use(me.level(), me, InteractionHand.MAIN_HAND);
        loader.tick(2);
        assertInstanceOf(EditorSelectScreen.class, screen());
        ServerPlayer guest = loader.joinPlayer("Guest", 0);
        wand().getItem().use(guest.level(), guest, InteractionHand.MAIN_HAND);
        assertTrue(said(guest).contains("You do not have permission to edit."));
    }

    /** A wand click on an NPC opens its editor and cancels the vanilla interaction; an empty hand passes. */
    @Test
    void wandClickOnNpcOpensItsEditor() {
        Minecraft.getInstance().setScreen(null);
        EntityCustomNpc npc = npc();
        op.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc)).isCanceled());
        op.setItemInHand(InteractionHand.MAIN_HAND, wand());
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc)).isCanceled());
        loader.tick(2);
        assertInstanceOf(NpcApplyTargetScreen.class, screen());
        screen().onClose();
        op.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** The chooser filters editors by category and opens the selected one from its source choice. */
    @Test
    void chooserFiltersAndOpensEditors() throws Exception {
        command("dce");
        click("Visual");
        assertTrue(labels().toString().contains("GUI Maker"), labels()::toString);
        assertFalse(labels().stream().anyMatch(l -> l.replaceFirst("^> ", "").equals("Dialogue")), labels()::toString);
        click("All");
        // At the default window (427x240, drawn scaled) the rows are drawn inside the list's clip.
        GuiGraphics frame = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        screen().render(frame, 0, 0, 0);
        assertEquals(427, screen().width);
        assertTrue(frame.shownText().stream().map(t -> t.replaceFirst("^> ", "")).toList()
                .containsAll(List.of("Built-in Editors", "NPC Shop", "Quest")), frame.shownText()::toString);
        click("Currency");
        click("Open");
        assertInstanceOf(CurrencyEditorScreen.class, screen());
        loader.tick(3);
        // A fresh server holds the editor defaults every editor loads.
        assertFalse(said(op).contains("settings/defaults.json"), said(op));
    }
    /** A wand click on a block sets where the chooser's spawn-NPC button summons; without one it is refused. */
    @Test
    void chooserSpawnsNpcAtWandTarget() throws Exception {
        ServerPlayer guest = loader.joinPlayer("Builder");
        EditorActionRegistry.dispatch(guest, -1, "npc_basic", "spawn_npc", "{}");
        assertTrue(said(guest).contains("Right-click a block"));
        BlockPos block = new BlockPos(5, 64, 5);
        Minecraft.getInstance().setScreen(null);
        EditorSessionMemory.forgetActiveEditor();
        loader.tick(3);
        // The server runs useOn for the clicked block; its PASS lets the client's use open the chooser.
        wand().getItem().useOn(new UseOnContext(op, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(block), Direction.UP, block, false)));
        wand().getItem().use(me.level(), me, InteractionHand.MAIN_HAND);
        click("Currency");
        click("Spawn NPC");
        loader.tick(1);
        assertTrue(said(op).contains("CustomNPCs NPC summoned."));
        assertTrue(StreamSupport.stream(op.serverLevel().getAllEntities().spliterator(), false)
                .anyMatch(e -> e instanceof EntityCustomNpc && e.blockPosition().equals(block.above())));
    }

    /**
     * On the NPC screen a dialogue file is picked and applied, which binds it to the NPC; its
     * row shows the bound file, also after reopening, and Remove clears it. The shop row shows its
     * bound file too.
     */
    @Test
    void applyTargetBindsDialogueFile() throws Exception {
        EntityCustomNpc npc = npc();
        NpcShopStorage.save(npc, ShopDocument.defaults(), "npc_shop", "default_sample_shop_npc.json");
        command("dce editor " + npc.getUUID());
        click("default_set/2.json");
        click("Apply");
        assertTrue(DialogueStorage.hasDialogue(npc));
        assertTrue(said(op).contains("Dialogue saved."));
        assertTrue(labels().contains("> Dialogue: 2"), labels()::toString);
        assertTrue(labels().contains("Shop: default_sample_shop_npc"), labels()::toString);
        screen().onClose();
        command("dce editor " + npc.getUUID());
        assertTrue(labels().contains("> Dialogue: 2"), labels()::toString);
        click("Remove");
        assertFalse(DialogueStorage.hasDialogue(npc));
        assertTrue(said(op).contains("Dialogue removed."));
        assertTrue(labels().contains("> Dialogue"), labels()::toString);
        click("Edit");
        assertEquals("DialogueEditorScreen", screen().getClass().getSimpleName());
        command("dce editor " + npc.getUUID());
        click("Editors");
        assertInstanceOf(EditorSelectScreen.class, screen());
        screen().onClose();
    }

    /** An add-on target's apply goes out as an acknowledged editor action; its handler and result come back. */
    @Test
    void editorActionDispatchesToRegisteredHandler() throws Exception {
        List<String> got = new ArrayList<>();
        EditorActionRegistry.register("t_core", "apply", context -> got.add(context.entityId() + " " + context.payloadJson()));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles("t_core", "t_core", 1, true));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("t_core_target", "T Core", "t", "t_core", "t_core",
                "apply", "missing", "t_core", 900));
        ServerJsonStorage.save("t_core", "one", "{}");
        EntityCustomNpc npc = npc();
        command("dce editor " + npc.getUUID());
        for (int i = 0; i < 10; i++) screen().mouseScrolled(20, 100, 0, -1);
        click("T Core");
        click("one.json");
        click("Apply");
        assertEquals(1, got.size());
        assertTrue(got.get(0).startsWith(npc.getId() + " ") && got.get(0).contains("\"path\":\"one.json\""), got.toString());
        assertTrue(field(NpcApplyTargetScreen.class, "status").get(screen()).toString().contains("Done."));
        click("Remove");
        screen().onClose();
    }

    /** Server JSON save, list, load and delete over the network; a path out of the folder is refused. */
    @Test
    void serverJsonBrowser() {
        List<String> results = new ArrayList<>();
        class Browser extends Screen implements ServerJsonClientReceiver {
            Browser() { super(Component.literal("browser")); }
            @Override public void receiveServerJsonList(String kind, List<String> names) { results.add("list " + names); }
            @Override public void receiveServerJsonLoadResult(long id, String kind, String path, boolean ok, String json, String message) { results.add("load " + ok + " " + json); }
            @Override public void receiveServerJsonSaveResult(long id, String kind, String path, boolean ok, String message) { results.add("save " + ok); }
        }
        Minecraft.getInstance().setScreen(new Browser());
        DochiGameEditorNetwork.saveServerJson("gui", "t/menu", "{\"a\":1}");
        DochiGameEditorNetwork.saveServerJson("gui", "../escape", "{}");
        DochiGameEditorNetwork.requestServerJsonList("gui");
        DochiGameEditorNetwork.requestServerJsonLoad("gui", "t/menu");
        loader.tick(3);
        assertTrue(Files.exists(dir.resolve("config/dochi_rpg_maker/gui/t/menu.json")));
        assertFalse(Files.exists(dir.resolve("config/dochi_rpg_maker/escape.json")));
        assertTrue(results.containsAll(List.of("save true", "save false")), results.toString());
        assertTrue(results.stream().anyMatch(r -> r.startsWith("list") && r.contains("t/menu.json")), results.toString());
        assertTrue(results.contains("load true {\"a\":1}"), results.toString());
        DochiGameEditorNetwork.deleteServerJson("gui", "t/menu");
        loader.tick(3);
        assertFalse(Files.exists(dir.resolve("config/dochi_rpg_maker/gui/t/menu.json")));
    }

    /** An NPC being edited is locked against a second editor until the first closes it. */
    @Test
    void editLockRefusesSecondEditor() {
        EntityCustomNpc npc = npc();
        command("dce editor " + npc.getUUID());
        ServerPlayer other = loader.joinPlayer("Other");
        loader.runCommand(other, "/dce editor " + npc.getUUID());
        assertTrue(said(other).contains("being edited by Dev"), said(other));
        screen().onClose();
        loader.tick(2);
        loader.runCommand(other, "/dce editor " + npc.getUUID());
        assertTrue(EditorLockManager.owns(npc, other));
    }

    /** The NPC screen's tool buttons open their editor on that NPC; the last is reached by scrolling the column. */
    @Test
    void npcToolOpensItsEditor() throws Exception {
        EntityCustomNpc npc = npc();
        // The client level holds the NPC, as the host's entity tracking sends it.
        EntityCustomNpc seen = new EntityCustomNpc(EntityCustomNpc.type(), Minecraft.getInstance().level);
        seen.setId(npc.getId());
        Minecraft.getInstance().level.addEntity(seen);
        Minecraft.getInstance().setScreen(null);
        EditorSessionMemory.forgetActiveEditor();
        op.setItemInHand(InteractionHand.MAIN_HAND, wand());
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc));
        op.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        loader.tick(3);
        for (int i = 0; i < 10; i++) screen().mouseScrolled(20, 100, 0, -1);
        click(I18n.get("phone.cobble_npc.editor.title"));
        assertInstanceOf(PhoneEditorScreen.class, screen());
    }

    /** Reopening goes back to the last editor with its JSON source; a failed load forgets the source. */
    @Test
    void resumesLastEditorSession() {
        Minecraft.getInstance().setScreen(null);
        EditorSessionMemory.rememberActiveEditor("dialogue", -1);
        EditorSessionMemory.rememberJsonSource("dialogue", -1, "dialogue_set", "gone/set", "");
        me.connection.sendCommand("dce");
        loader.tick(3);
        assertInstanceOf(DialogueEditorScreen.class, screen());
        assertFalse(EditorSessionMemory.resumableJsonSource("dialogue", -1).present());
        EditorSessionMemory.forgetActiveEditor();
    }

    /**
     * A teleporter set picked in the select flyout of a route that opens a teleporter is written
     * into the route: the rebuilt button shows it and the draft holds it.
     */
    @Test
    void routeTeleporterPickIsWritten() throws Exception {
        command("dce");
        click("Dialogue");
        click("New Dialogue");
        click("Routes");
        choose("Action: ", "go_teleporter");
        click("Teleporter: ");
        pick("default_teleporter_set.json");
        assertTrue(labels().stream().anyMatch(l -> l.startsWith("Teleporter: default_teleporter_set")), labels()::toString);
        Object draft = field(screen().getClass(), "draft").get(screen());
        assertTrue(draft.getClass().getMethod("root").invoke(draft).toString()
                .contains("\"teleporter\":\"default_teleporter_set.json\""));
    }

    /**
     * A fresh server holds no teleporter set: the teleporter select flyout asks for the list once,
     * and the empty reply does not make the screen ask again on every rebuild.
     */
    @Test
    void emptyTeleporterListIsRequestedOnce() throws Exception {
        assertEquals(List.of(), ServerJsonStorage.list("teleporter_set"));
        command("dce");
        click("Dialogue");
        click("New Dialogue");
        click("Routes");
        choose("Action: ", "go_teleporter");
        Field sender = field(DochiNetChannel.class, "clientPacketSender");
        DochiNetChannel.ClientPacketSender real = (DochiNetChannel.ClientPacketSender) sender.get(null);
        List<String> asked = new ArrayList<>();
        sender.set(null, new DochiNetChannel.ClientPacketSender() {
            @Override public boolean canSend(CustomPacketPayload.Type<?> type) { return real.canSend(type); }
            @Override public void send(CustomPacketPayload payload) {
                try {
                    Object message = payload instanceof DochiNetChannel.Payload ? field(payload.getClass(), "message").get(payload) : payload;
                    if (message instanceof DochiGameEditorNetwork.ServerJsonListRequestPacket) asked.add(String.valueOf(field(message.getClass(), "kind").get(message)));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                real.send(payload);
            }
        });
        try {
            click("Teleporter: ");
            Minecraft mc = Minecraft.getInstance();
            for (int i = 0; i < 20; i++) {
                screen().render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0, 0, 0);
                loader.tick(1);
            }
        } finally {
            sender.set(null, real);
        }
        assertEquals(1, Collections.frequency(asked, "teleporter_set"), asked::toString);
        assertTrue(labels().contains("Close"), labels()::toString);
    }
}
