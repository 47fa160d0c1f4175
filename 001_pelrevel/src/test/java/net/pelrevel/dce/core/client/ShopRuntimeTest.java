/*
 * Boots a client and server, spawns CustomNPCs NPCs beside the player and checks the shop path
 * from end to end. Shop documents are either saved with NpcShopStorage or sent through
 * DochiGameEditorNetwork, and an NPC is right-clicked by posting an interact event. Buy and sell
 * requests then go over the network, and the tests check the server player's inventory and the
 * stored stock. Editor tests click in the editor's 960x540 canvas, scaled by the screen's own
 * renderScale found by reflection. Each test spawns a new NPC, but all tests share one boot, one
 * player and the editor session memory, and every request needs loader ticks before its effect
 * shows.
 */
package net.pelrevel.dce.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.shop.NpcShopStorage;
import net.pelrevel.dce.core.shop.ShopDocument;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shop jobs: the editor's save/load round trip, buying and selling at an NPC, live stock refresh. */
class ShopRuntimeTest {
    static StandInLoader loader;
    /**
     * Server-side player whose inventory and received messages the trade tests check.
     */
    static ServerPlayer player;
    /**
     * Client-side player, kept from joinClient.
     */
    static LocalPlayer me;

    /**
     * Runs once: the boot, the server start, then the join, after which the server-side player is
     * fetched.
     */
    @BeforeAll
    static void boot(@TempDir Path dir) {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        me = loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    /**
     * Spawns a new CustomNPCs NPC in the player's server level, one block along x from the player,
     * so each test has an owner whose shop it sets up itself.
     */
    static EntityCustomNpc npc() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        return npc;
    }

    /**
     * Posts a main-hand EntityInteract for the server player on the NPC, as a right-click would,
     * then ticks twice so that any screen it opens reaches the client.
     */
    static void click(EntityCustomNpc npc) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, npc));
        loader.tick(2);
    }

    @Test
    void editorSavesShopOnNpcAndReopensIt() {
        EntityCustomNpc npc = npc();
        ShopDocument doc = ShopDocument.defaults();
        doc.root().addProperty("title", "Rock Shop");
        // Saves the shop over the network by entity id. After the ticks, the NPC holds a stored
        // shop with that title, and requesting it opens the select screen.
        DochiGameEditorNetwork.saveShop(npc.getId(), doc);
        loader.tick(2);
        assertTrue(NpcShopStorage.hasShop(npc));
        assertEquals("Rock Shop", NpcShopStorage.load(npc).root().get("title").getAsString());
        DochiGameEditorNetwork.requestShop(npc.getId());
        loader.tick(2);
        assertInstanceOf(NpcShopSelectScreen.class, Minecraft.getInstance().screen);
    }

    /** A shop JSON the editor loaded earlier does not stand in for the NPC's own shop on the select screen. */
    @Test
    void selectScreenOffersNpcShopBesideRememberedJson() throws Exception {
        EntityCustomNpc npc = npc();
        ShopDocument doc = ShopDocument.defaults();
        doc.root().addProperty("title", "Rock Shop");
        DochiGameEditorNetwork.saveShop(npc.getId(), doc);
        loader.tick(2);
        // Session memory now holds npc_shop as the active editor and rocks.json as its JSON source
        // for this NPC. The select screen must still hold the NPC's stored Rock Shop as
        // currentShop.
        EditorSessionMemory.rememberActiveEditorScreen("npc_shop", "source", npc.getId());
        EditorSessionMemory.rememberJsonSource("npc_shop", npc.getId(), "shop", "rocks.json", "");
        DochiGameEditorNetwork.requestShop(npc.getId());
        loader.tick(2);
        Screen select = Minecraft.getInstance().screen;
        assertInstanceOf(NpcShopSelectScreen.class, select);
        assertEquals("Rock Shop", ((ShopDocument) field(select, "currentShop")).root().get("title").getAsString());
        // Clears the active editor and closes the screen, so the remembered state does not carry
        // into later tests.
        EditorSessionMemory.forgetActiveEditor();
        select.onClose();
    }

    /** Draws a frame of the open screen, as the client does before a click; returns the text drawn. */
    static List<String> render() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        mc.screen.render(graphics, 0, 0, 0);
        return graphics.drawnText();
    }

    /** Clicks a point of the open editor's 960x540 space where the mouse would, at the editor's scale. */
    static void click(double x, double y) throws Exception {
        // Walks up from the screen's class to the first class that declares renderScale and uses
        // its value; if no class declares it, the scale stays 1. With a scale of 0.5, for example,
        // canvas (640, 300) becomes (320, 150). The assertion fails for points that would land off
        // the screen, and a press, a release and three ticks follow.
        Screen screen = Minecraft.getInstance().screen;
        double scale = 1;
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method renderScale = c.getDeclaredMethod("renderScale");
                renderScale.setAccessible(true);
                scale = (double) renderScale.invoke(screen);
                break;
            } catch (NoSuchMethodException next) {
                // the scale lives on a superclass
            }
        }
        assertTrue(x * scale < screen.width && y * scale < screen.height, "click off the screen");
        screen.mouseClicked(x * scale, y * scale, 0);
        screen.mouseReleased(x * scale, y * scale, 0);
        loader.tick(3);
    }

    static Object field(Object owner, String name) throws Exception {
        // Searches the object's class and then each superclass for a field with this name, and
        // returns null if none declares it.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException next) {
                // keep looking in the superclass
            }
        }
        return null;
    }

    /** The widget of the open screen with this label (editor screens pair them in styledButtons), or the text box with this key. */
    static AbstractWidget widget(String label) throws Exception {
        // styledButtons pairs a label with its button, and a match there is used first. Otherwise
        // the screen's children are matched by their message, which for text boxes is their key.
        Screen screen = Minecraft.getInstance().screen;
        for (Object styled : (List<?>) field(screen, "styledButtons")) {
            if (label.equals(String.valueOf(field(styled, "label"))) && field(styled, "button") instanceof AbstractWidget w) return w;
        }
        return screen.children().stream()
                .filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no " + label));
    }

    static void press(String label) throws Exception {
        // Renders before the lookup so that widgets are placed, then clicks the widget's centre. A
        // widget at x 100 with width 60 is clicked at x 130 in canvas space, which click then
        // scales.
        render();
        AbstractWidget w = widget(label);
        click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /**
     * Giving an NPC shop a custom GUI: the bundled shop page is loaded in the GUI maker, its Close
     * button retitled and the page saved under a new name; the shop editor's GUI picker takes the
     * bundled page and the saved one, and the NPC's shop screen draws the saved page.
     */
    @Test
    void shopEditorPicksGuiMakerPageAndShopDrawsIt() throws Exception {
        // Flyout positions computed for the 960x540 canvas; the load list's first row and the
        // footer's primary button are clicked relative to them.
        EditorFlyoutUi.LoadLayout flyout = EditorFlyoutUi.jsonLoadLayout(960, 540);
        assertTrue(DochiRpgMakerClientApi.openEditor("gui_maker", -1, DialogueDocument.defaults()));
        press("Load");
        ((EditBox) widget("loadSearch")).setValue("default_shop_gui");
        render();
        // Clicks the first row of the filtered load list, 20 and 10 pixels into it.
        click(flyout.listX() + 20, flyout.listY() + 10);
        // The 800x450 stage is drawn at 0.755 from (324, 133); the Close button sits at (700, 400).
        click(324 + 740 * 0.755, 133 + 412 * 0.755);
        // The selected element's text box shows Close, which confirms that the stage click hit the
        // button. The text is then changed to Exit, and the page is saved as my_shop through the
        // Save As flyout, whose confirm button carries the same label.
        assertEquals("Close", ((EditBox) widget("text")).getValue());
        ((EditBox) widget("text")).setValue("Exit");
        press("Save As");
        ((EditBox) widget("saveAsName")).setValue("my_shop");
        press("Save As");
        // The saved page lies under the FML config directory.
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("dochi_rpg_maker/gui/my_shop.json")).contains("Exit"));

        EntityCustomNpc npc = npc();
        assertTrue(DochiRpgMakerClientApi.openEditor("npc_shop", npc.getId(), DialogueDocument.defaults()));
        loader.tick(3);
        // In the shop editor, the current shop is used and the Shop page opened. Each GUI page is
        // then chosen from the GUI File flyout, filtered by its name and confirmed with the
        // footer's primary button.
        press("Use Current Shop");
        press("Shop");
        for (String page : List.of("default_shop_gui", "my_shop")) {
            press("GUI File");
            ((EditBox) widget("shopGuiSearch")).setValue(page);
            render();
            click(flyout.primaryX() + 10, flyout.footerY() + 8);
            press("Save");
            // After each Save, the stored shop's shopDefaultGui must name the page as a custom
            // source with its .json file name.
            JsonObject gui = NpcShopStorage.load(npc).root().getAsJsonObject("shopDefaultGui");
            assertEquals("custom", gui.get("guiSource").getAsString(), page);
            assertEquals(page + ".json", gui.get("guiJsonFileName").getAsString());
        }
        Minecraft.getInstance().setScreen(null);
        // With no screen open, right-clicking the NPC opens the runtime shop screen, which draws
        // the Exit label saved in my_shop.
        click(npc);
        assertInstanceOf(NpcShopRuntimeScreen.class, Minecraft.getInstance().screen);
        assertTrue(render().contains("Exit"), render()::toString);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void buyAndSellAtNpc() {
        EntityCustomNpc npc = npc();
        ShopDocument doc = ShopDocument.defaults();
        doc.root().addProperty("tradeMode", ShopDocument.TRADE_BUY_SELL);
        JsonObject item = doc.items().get(0).getAsJsonObject();
        item.addProperty("price", 3);
        item.addProperty("stock", 1);
        JsonObject sell = new JsonObject();
        sell.addProperty("item", "minecraft:paper");
        sell.addProperty("price", 2);
        doc.sellItems().add(sell);
        NpcShopStorage.save(npc, doc);
        player.getInventory().clearContent();
        player.getInventory().setItem(9, new ItemStack(Items.EMERALD, 4));
        player.getInventory().setItem(10, new ItemStack(Items.PAPER, 5));
        click(npc);
        assertInstanceOf(NpcShopRuntimeScreen.class, Minecraft.getInstance().screen);
        // Buys one unit of item 0 (stone, price 3, stock 1) and sells 3 paper from slot 10 at 2
        // emeralds each. Paper goes from 5 to 2, emeralds from 4 to 4 − 3 + 6 = 7, and stock from
        // 1 to 0.
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 0, 1, "bound");
        DochiGameEditorNetwork.sellShopItem(npc.getId(), 0, 10, 3, "bound");
        loader.tick(2);
        assertEquals(1, player.getInventory().countItem(Items.STONE));
        assertEquals(2, player.getInventory().countItem(Items.PAPER));
        assertEquals(4 - 3 + 3 * 2, player.getInventory().countItem(Items.EMERALD));
        assertEquals(0, NpcShopStorage.load(npc).items().get(0).getAsJsonObject().get("stock").getAsInt());
        // Sold out now: a second buy is refused and takes nothing.
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 0, 1, "bound");
        loader.tick(2);
        assertEquals(1, player.getInventory().countItem(Items.STONE));
    }

    @Test
    void openShopSeesRestockWithoutAsking() throws Exception {
        EntityCustomNpc npc = npc();
        ShopDocument doc = ShopDocument.defaults();
        JsonObject item = doc.items().get(0).getAsJsonObject();
        item.addProperty("stock", 0);
        item.addProperty("maxStock", 3);
        JsonObject restock = new JsonObject();
        restock.addProperty("enabled", true);
        restock.addProperty("amount", 3);
        restock.addProperty("intervalTicks", 10);
        // The empty item refills 3 at a time up to a cap of 3, first due 10 ticks from now. The 40
        // ticks after opening pass that time, and the open screen's document shows stock 3
        // although the test sends no further request.
        restock.addProperty("nextGameTime", player.serverLevel().getGameTime() + 10);
        item.add("restock", restock);
        NpcShopStorage.save(npc, doc);
        player.getInventory().clearContent();
        click(npc);
        loader.tick(40);
        Field shown = NpcShopRuntimeScreen.class.getDeclaredField("document");
        shown.setAccessible(true);
        ShopDocument seen = (ShopDocument) shown.get(Minecraft.getInstance().screen);
        assertEquals(3, seen.items().get(0).getAsJsonObject().get("stock").getAsInt());
    }
    /** A copy of the default stone entry with this price, stock and count per unit, added to the shop. */
    static JsonObject entry(ShopDocument doc, int price, int stock, int count) {
        // Deep-copies item 0 so changes leave it untouched, then appends the copy; the first
        // call's entry therefore becomes index 1 and the second's index 2.
        JsonObject entry = doc.items().get(0).getAsJsonObject().deepCopy();
        entry.addProperty("price", price);
        entry.addProperty("stock", stock);
        entry.addProperty("count", count);
        doc.items().add(entry);
        return entry;
    }

    static int stock(EntityCustomNpc npc, int index) {
        // Reads the stock of entry index from the shop stored on the NPC, so it shows what the
        // server saved.
        return NpcShopStorage.load(npc).items().get(index).getAsJsonObject().get("stock").getAsInt();
    }

    @Test
    void buyClampsToStockAndRefusesShortFundsOrFullInventory() {
        EntityCustomNpc npc = npc();
        ShopDocument doc = ShopDocument.defaults();
        // Index 1 has price 3, stock 2 and 16 per unit; index 2 has price 100, stock 5 and 1 per
        // unit. The player starts with 20 emeralds.
        entry(doc, 3, 2, 16);
        entry(doc, 100, 5, 1);
        NpcShopStorage.save(npc, doc);
        player.getInventory().clearContent();
        player.getInventory().setItem(9, new ItemStack(Items.EMERALD, 20));
        click(npc);
        // Five units asked, two in stock: two units of 16 for 2 x 3.
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 1, 5, "bound");
        loader.tick(2);
        assertEquals(32, player.getInventory().countItem(Items.STONE));
        assertEquals(14, player.getInventory().countItem(Items.EMERALD));
        assertEquals(0, stock(npc, 1));
        // Too dear: refused before any stock is reserved.
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 2, 1, "bound");
        loader.tick(2);
        assertEquals(5, stock(npc, 2));
        assertEquals(14, player.getInventory().countItem(Items.EMERALD));
        // No room: refused, nothing paid.
        player.getInventory().clearContent();
        player.getInventory().setItem(9, new ItemStack(Items.EMERALD, 14));
        // Fills each of the 36 main inventory slots except the emerald slot with a full stack of
        // sticks, so the bought stone cannot fit.
        for (int slot = 0; slot < 36; slot++) {
            if (slot != 9) player.getInventory().setItem(slot, new ItemStack(Items.STICK, 64));
        }
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 0, 1, "bound");
        loader.tick(2);
        assertEquals(14, player.getInventory().countItem(Items.EMERALD));
        assertTrue(player.getReceivedMessages().toString().contains("inventory is full"));
    }

    @Test
    void sellTakesWholeUnitsOfTheMatchingItemOnly() {
        EntityCustomNpc npc = npc();
        ShopDocument doc = ShopDocument.defaults();
        doc.root().addProperty("tradeMode", ShopDocument.TRADE_BUY_SELL);
        JsonObject sell = new JsonObject();
        sell.addProperty("item", "minecraft:paper");
        sell.addProperty("price", 2);
        sell.addProperty("count", 16);
        doc.sellItems().add(sell);
        NpcShopStorage.save(npc, doc);
        player.getInventory().clearContent();
        // Stone in slot 11 lets the test show that the paper offer pays nothing when pointed at a
        // slot holding another item.
        player.getInventory().setItem(10, new ItemStack(Items.PAPER, 40));
        player.getInventory().setItem(11, new ItemStack(Items.STONE, 40));
        click(npc);
        // 40 paper hold two units of 16; eight stay.
        DochiGameEditorNetwork.sellShopItem(npc.getId(), 0, 10, 5, "bound");
        // A stale offer index against another item pays nothing.
        DochiGameEditorNetwork.sellShopItem(npc.getId(), 0, 11, 1, "bound");
        loader.tick(2);
        assertEquals(8, player.getInventory().countItem(Items.PAPER));
        assertEquals(4, player.getInventory().countItem(Items.EMERALD));
        assertEquals(40, player.getInventory().countItem(Items.STONE));
        // Fewer than one unit left: nothing sold.
        DochiGameEditorNetwork.sellShopItem(npc.getId(), 0, 10, 1, "bound");
        loader.tick(2);
        assertEquals(8, player.getInventory().countItem(Items.PAPER));
        assertEquals(4, player.getInventory().countItem(Items.EMERALD));
    }

    @Test
    void barterTakesMainBeforeOffhandAndRefusesShortfall() {
        EntityCustomNpc npc = npc();
        ShopDocument doc = ShopDocument.defaults();
        JsonObject cost = new JsonObject();
        cost.addProperty("item", "minecraft:paper");
        cost.addProperty("count", 3);
        com.google.gson.JsonArray costs = new com.google.gson.JsonArray();
        costs.add(cost);
        // Item 0 now also requires 3 paper per unit.
        doc.items().get(0).getAsJsonObject().add("requiredItems", costs);
        NpcShopStorage.save(npc, doc);
        player.getInventory().clearContent();
        player.getInventory().setItem(10, new ItemStack(Items.PAPER, 2));
        player.getInventory().setItem(11, new ItemStack(Items.EMERALD, 9));
        click(npc);
        // The offhand stack is set after the screen opens. Buying 2 units needs 6 paper: the 2 in
        // main slot 10 are taken first, then 4 of the 5 in the offhand, which leaves 1. Emeralds
        // stay at 9.
        player.getInventory().offhand.set(0, new ItemStack(Items.PAPER, 5));
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 0, 2, "bound");
        loader.tick(2);
        assertEquals(2, player.getInventory().countItem(Items.STONE));
        assertTrue(player.getInventory().getItem(10).isEmpty());
        assertEquals(1, player.getInventory().offhand.get(0).getCount());
        assertEquals(9, player.getInventory().countItem(Items.EMERALD));
        // Another unit needs 3 paper, but only 1 is left, so nothing is bought and the offhand
        // keeps its 1.
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 0, 1, "bound");
        loader.tick(2);
        assertEquals(2, player.getInventory().countItem(Items.STONE));
        assertEquals(1, player.getInventory().offhand.get(0).getCount());
    }

    @Test
    void overdueRestockCatchesUpWholeIntervalsAndBuyingKeepsDueTime() {
        EntityCustomNpc npc = npc();
        loader.tick(20);
        long now = player.serverLevel().getGameTime();
        ShopDocument doc = ShopDocument.defaults();
        JsonObject item = doc.items().get(0).getAsJsonObject();
        item.addProperty("stock", 0);
        item.addProperty("maxStock", 5);
        JsonObject restock = new JsonObject();
        restock.addProperty("enabled", true);
        restock.addProperty("amount", 2);
        restock.addProperty("intervalTicks", 10);
        // Due 15 ticks before now, with a 10-tick interval, 2 per refill and a cap of 5.
        restock.addProperty("nextGameTime", now - 15);
        item.add("restock", restock);
        NpcShopStorage.save(npc, doc);
        player.getInventory().clearContent();
        player.getInventory().setItem(9, new ItemStack(Items.EMERALD, 5));
        click(npc);
        // Due 15 ticks before opening with a 10-tick interval: two refills (4), next due 5 ticks on.
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 0, 1, "bound");
        loader.tick(2);
        JsonObject saved = NpcShopStorage.load(npc).items().get(0).getAsJsonObject();
        // The two refills give 4, and the one bought leaves 3. The next due time stays at now + 5,
        // so the purchase leaves the restock schedule unchanged.
        assertEquals(3, saved.get("stock").getAsInt());
        assertEquals(now + 5, saved.getAsJsonObject("restock").get("nextGameTime").getAsLong());
    }
}
