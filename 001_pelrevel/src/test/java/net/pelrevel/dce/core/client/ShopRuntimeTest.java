package net.pelrevel.dce.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import net.minecraft.client.Minecraft;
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
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.shop.NpcShopStorage;
import net.pelrevel.dce.core.shop.ShopDocument;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shop jobs: the editor's save/load round trip, buying and selling at an NPC, live stock refresh. */
class ShopRuntimeTest {
    static StandInLoader loader;
    static ServerPlayer player;
    static LocalPlayer me;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        me = loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    static EntityCustomNpc npc() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        return npc;
    }

    static void click(EntityCustomNpc npc) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, npc));
        loader.tick(2);
    }

    @Test
    void editorSavesShopOnNpcAndReopensIt() {
        EntityCustomNpc npc = npc();
        ShopDocument doc = ShopDocument.defaults();
        doc.root().addProperty("title", "Rock Shop");
        DochiGameEditorNetwork.saveShop(npc.getId(), doc);
        loader.tick(2);
        assertTrue(NpcShopStorage.hasShop(npc));
        assertEquals("Rock Shop", NpcShopStorage.load(npc).root().get("title").getAsString());
        DochiGameEditorNetwork.requestShop(npc.getId());
        loader.tick(2);
        assertInstanceOf(NpcShopSelectScreen.class, Minecraft.getInstance().screen);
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
        JsonObject entry = doc.items().get(0).getAsJsonObject().deepCopy();
        entry.addProperty("price", price);
        entry.addProperty("stock", stock);
        entry.addProperty("count", count);
        doc.items().add(entry);
        return entry;
    }

    static int stock(EntityCustomNpc npc, int index) {
        return NpcShopStorage.load(npc).items().get(index).getAsJsonObject().get("stock").getAsInt();
    }

    @Test
    void buyClampsToStockAndRefusesShortFundsOrFullInventory() {
        EntityCustomNpc npc = npc();
        ShopDocument doc = ShopDocument.defaults();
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
        doc.items().get(0).getAsJsonObject().add("requiredItems", costs);
        NpcShopStorage.save(npc, doc);
        player.getInventory().clearContent();
        player.getInventory().setItem(10, new ItemStack(Items.PAPER, 2));
        player.getInventory().setItem(11, new ItemStack(Items.EMERALD, 9));
        click(npc);
        player.getInventory().offhand.set(0, new ItemStack(Items.PAPER, 5));
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 0, 2, "bound");
        loader.tick(2);
        assertEquals(2, player.getInventory().countItem(Items.STONE));
        assertTrue(player.getInventory().getItem(10).isEmpty());
        assertEquals(1, player.getInventory().offhand.get(0).getCount());
        assertEquals(9, player.getInventory().countItem(Items.EMERALD));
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
        assertEquals(3, saved.get("stock").getAsInt());
        assertEquals(now + 5, saved.getAsJsonObject("restock").get("nextGameTime").getAsLong());
    }
}
