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
}
