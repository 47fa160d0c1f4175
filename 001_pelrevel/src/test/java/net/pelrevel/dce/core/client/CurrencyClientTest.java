/*
 * Drives the currency features end to end on one client boot that every test shares: the server is
 * started once, a client player joins, and all tests then use the same ServerPlayer, config
 * directory and currency store. State such as the "gold" definition and wallet balances therefore
 * carries from test to test. Tests act through editor screens clicked at canvas points, network
 * requests, posted NeoForge events and direct storage calls. After each action they advance the
 * loader with tick, so that packets, file writes and screen changes have landed before the asserts
 * run.
 */
package net.pelrevel.dce.core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import com.google.gson.JsonObject;
import net.pelrevel.dce.core.bank.BankNetwork;
import net.pelrevel.dce.core.bank.BankService;
import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencySyncService;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.shop.NpcShopStorage;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import noppes.npcs.entity.EntityCustomNpc;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.hud.CurrencyHudChangeTracker;
import net.pelrevel.dce.core.layout.EditorViewport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Currency jobs on a client boot: the definition editor, wallets and their HUD, physical items, payments, the bank. */
class CurrencyClientTest {
    static StandInLoader loader;
    static ServerPlayer player;
    static LocalPlayer me;
    static Path dir;

    /**
     * Runs once for the class, so the temporary directory doubles as the game directory and every
     * config path in the tests resolves under it.
     */
    @BeforeAll
    static void boot(@TempDir Path tmp) {
        dir = tmp;
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        // Order matters: the server must be running before a client can join, and clientPlayer is
        // only read after the join.
        loader.startServer();
        me = loader.joinClient("Dev");
        // player is the server-side player; every storage, event and inventory check in the tests
        // goes through it.
        player = loader.clientPlayer();
    }

    /** Clicks a point given in the 960x540 editor canvas, as the editors scale it. */
    static void clickEditor(Screen screen, double x, double y) {
        // The scale maps a 960x540 canvas point to screen pixels for this window and GUI scale; at
        // a scale of 2, canvas (150,20) becomes a click at (300,40).
        double scale = EditorViewport.scale(screen.width, screen.height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
        screen.mouseClicked(x * scale, y * scale, 0);
        // Three ticks give the click's request time to reach the server and come back before the
        // caller asserts.
        loader.tick(3);
    }

    /** Sets what a picker would have handed the editor. */
    static void set(Object owner, String field, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // on the concrete screen class and not on a superclass; setAccessible lets a private field
        // be written.
        var f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    @Test
    void editorSavesNewCurrency() throws Exception {
        // The test expects openEditor to report that it opened a screen; the following lines then
        // require that screen to be the currency editor.
        assertTrue(DochiRpgMakerClientApi.openEditor("currency", -1, DialogueDocument.defaults()));
        Screen screen = Minecraft.getInstance().screen;
        assertInstanceOf(CurrencyEditorScreen.class, screen);
        set(screen, "itemIcon", "minecraft:emerald");
        // Canvas (150,20) is the Save button in the top bar, the same point the HUD test uses.
        clickEditor(screen, 150, 20);
        // An unnamed currency is saved as new_currency.json; finding the icon id in that file
        // shows the field reached the saved JSON, and the next line shows the store loaded it.
        assertTrue(Files.readString(dir.resolve("config/dochi_rpg_maker/currency/definitions/new_currency.json")).contains("minecraft:emerald"));
        assertNotNull(CurrencyStorage.get("new_currency"));
    }

    /** Saved as the currency editor saves: a wallet currency "gold" whose physical coin is worth 1 and that absorbs paper at 5 each. */
    static void gold() {
        // Tests may run in any order and each calls gold(), so only the first call writes the file
        // and every later call leaves the saved definition untouched.
        if (CurrencyStorage.exists("gold")) {
            return;
        }
        // Paper converts at 5 per item, which gives the worked numbers later on: 2 paper add 10
        // and 3 paper add 15. The physical coin is named "Gold Coin".
        DochiGameEditorNetwork.saveServerJson("currency", "gold.json", "{\"id\":\"gold\",\"name\":\"Gold\",\"itemIcon\":\"minecraft:emerald\","
                + "\"physicalItem\":{\"enabled\":true,\"name\":\"Gold Coin\",\"id\":\"gold_coin\"},"
                + "\"conversionItems\":[{\"itemId\":\"minecraft:paper\",\"unitValue\":5}]}");
        // Two ticks let the server store the file, so CurrencyStorage knows "gold" before the
        // caller uses it.
        loader.tick(2);
    }

    @Test
    void walletSyncsToHudAndSurvivesRespawn() {
        gold();
        // add instead of set, so the balance is whatever earlier tests left plus 25; the asserts
        // compare against the stored value rather than a fixed number.
        CurrencyBalanceStorage.add(player, "gold", 25);
        // The sync is sent by hand, and the ticks let the client HUD receive it before
        // balanceForId is read.
        CurrencySyncService.sendBalanceSync(player);
        loader.tick(2);
        assertEquals(CurrencyBalanceStorage.getBalance(player, "gold"), CurrencyHudOverlay.balanceForId("gold"));
        ServerPlayer respawned = loader.joinPlayer("Respawned", 0);
        // A Clone with true is a death; gold has no death rule, so the respawned player must keep
        // the full balance.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, true));
        assertEquals(CurrencyBalanceStorage.getBalance(player, "gold"), CurrencyBalanceStorage.getBalance(respawned, "gold"));
    }

    @Test
    void physicalCoinIssuedAndHeldCurrencyAbsorbedAtLogin() {
        gold();
        // Clearing the inventory lets the issued coin land in slot 0, where the next lines look
        // for it.
        player.getInventory().clearContent();
        DochiGameEditorNetwork.requestPhysicalCurrencyItem("gold");
        loader.tick(2);
        ItemStack coin = player.getInventory().getItem(0);
        assertEquals("Gold Coin", coin.getHoverName().getString());
        long before = CurrencyBalanceStorage.getBalance(player, "gold");
        // Two paper in slot 5 should be absorbed at login at 5 each, so the balance grows by
        // exactly 10 and no paper is left. The coin's count stays 1, so the coin itself is not
        // absorbed.
        player.getInventory().setItem(5, new ItemStack(Items.PAPER, 2));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(before + 10, CurrencyBalanceStorage.getBalance(player, "gold"));
        assertEquals(0, player.getInventory().countItem(Items.PAPER));
        assertEquals(1, coin.getCount());
    }

    @Test
    void shopPricedInWalletCurrencyDebitsWallet() {
        gold();
        // A fixed balance of 10 gives the worked numbers that follow: one item at 4 leaves 6, and
        // two more would cost 8.
        CurrencyBalanceStorage.set(player, "gold", 10);
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        // The NPC stands one block beside the player, so the interact event that follows is made
        // within reach.
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        ShopDocument doc = ShopDocument.defaults();
        // These two properties price the shop in the "gold" wallet instead of items; only the
        // first item's price is changed, to 4.
        doc.root().addProperty("currencyType", "currency");
        doc.root().addProperty("currencyId", "gold");
        doc.items().get(0).getAsJsonObject().addProperty("price", 4);
        NpcShopStorage.save(npc, doc);
        player.getInventory().clearContent();
        // The interact event opens the shop for the player; the buy request that follows names the
        // NPC by its entity id and buys item index 0.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, npc));
        loader.tick(2);
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 0, 1, "bound");
        loader.tick(2);
        // The default shop's first item is stone, so one stone arriving and the wallet dropping
        // from 10 to 6 show a single purchase. The HUD showing 6 shows the purchase was synced to
        // the client.
        assertEquals(1, player.getInventory().countItem(Items.STONE));
        assertEquals(6, CurrencyBalanceStorage.getBalance(player, "gold"));
        assertEquals(6, CurrencyHudOverlay.balanceForId("gold"));
        // Not enough left for two more: refused, wallet untouched.
        DochiGameEditorNetwork.buyShopItem(npc.getId(), 0, 2, "bound");
        loader.tick(2);
        assertEquals(6, CurrencyBalanceStorage.getBalance(player, "gold"));
    }

    static Object get(Object owner, String field) throws ReflectiveOperationException {
        // The read counterpart of set, with the same rule that the field must be declared on the
        // runtime class.
        var f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Clicks the widget whose label ends with the text, where a screen drawn at that scale shows it. */
    static void clickLabel(String label, double scale) {
        Screen shown = Minecraft.getInstance().screen;
        // Matches by label suffix and takes the first widget in children order. If no label
        // matches, it fails with the label and the screen in the message, so a missing button
        // shows up clearly.
        AbstractWidget row = shown.children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().endsWith(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError(label + " " + shown));
        // Widget positions are in GUI units; one unit inside the top-left corner, times the scale,
        // gives the pointer point. With scale 1 the raw widget position is clicked.
        shown.mouseClicked((row.getX() + 1) * scale, (row.getY() + 1) * scale, 0);
        loader.tick(3);
    }

    @Test
    void bankBindOpenAndDeposit() throws Exception {
        gold();
        assertTrue(DochiRpgMakerClientApi.openEditor("bank", -1, DialogueDocument.defaults()));
        assertInstanceOf(BankScreen.class, Minecraft.getInstance().screen);
        loader.tick(3);
        // On a fresh world the bank editor accepts gold and saves the bank as new_bank.json.
        Screen editor = Minecraft.getInstance().screen;
        // Each label is looked up again on whatever screen is current, so a click that swaps the
        // screen is followed by a search on the new one.
        for (String label : java.util.List.of("Currencies", "Accepted", "Save", "Save")) {
            // The scale comes from the editor captured before the loop, which assumes every screen
            // opened in the loop has the same size.
            clickLabel(label, EditorScale.renderScale(editor.width, editor.height, 960, 540));
        }
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        // The NPC editor's bank target binds the file, as an editor does on that screen.
        loader.runCommand(player, "/dce editor " + npc.getUUID());
        loader.tick(3);
        for (String label : java.util.List.of("Bank", "new_bank.json", "Apply")) {
            clickLabel(label, 1);
        }
        // Closing the editor comes before the check, and the server-side binding is then read from
        // the NPC.
        Minecraft.getInstance().screen.onClose();
        loader.tick(2);
        assertEquals("new_bank.json", BankService.binding(npc));
        CurrencyBalanceStorage.set(player, "gold", 10);
        JsonObject open = new JsonObject();
        open.addProperty("entityId", npc.getId());
        // The open request names the NPC by entity id; the bank screen that comes back holds a
        // snapshot carrying the session id used by every later request.
        BankNetwork.request("open", open);
        loader.tick(3);
        Screen bank = Minecraft.getInstance().screen;
        JsonObject quote = new JsonObject();
        // The session is read from the screen's private snapshot field, because the tests send the
        // requests themselves instead of using the screen's buttons.
        quote.addProperty("session", ((JsonObject) get(bank, "snapshot")).get("session").getAsString());
        quote.addProperty("action", "deposit");
        quote.addProperty("currency", "gold");
        // Depositing 7 of a 10 wallet should leave 3 in the wallet and 7 as the first cash balance
        // in the refreshed snapshot.
        quote.addProperty("amount", 7);
        BankNetwork.request("quote", quote);
        loader.tick(3);
        JsonObject confirm = new JsonObject();
        confirm.add("session", quote.get("session"));
        // The confirm must carry the token the server returned for the quote, which the bank
        // screen keeps in quoteToken.
        confirm.addProperty("token", (String) get(bank, "quoteToken"));
        BankNetwork.request("confirm", confirm);
        loader.tick(3);
        assertEquals(3, CurrencyBalanceStorage.getBalance(player, "gold"));
        // The current screen is read again after the confirm, and the snapshot's first cash entry
        // is expected to be gold.
        JsonObject cash = ((JsonObject) get(Minecraft.getInstance().screen, "snapshot")).getAsJsonArray("cash").get(0).getAsJsonObject();
        assertEquals(7, cash.get("balance").getAsLong());
        // A quote is single-use: replaying the confirm moves nothing.
        BankNetwork.request("confirm", confirm);
        loader.tick(3);
        assertEquals(3, CurrencyBalanceStorage.getBalance(player, "gold"));
        // A wallet change after the quote voids it.
        quote.addProperty("amount", 2);
        BankNetwork.request("quote", quote);
        loader.tick(3);
        confirm.addProperty("token", (String) get(Minecraft.getInstance().screen, "quoteToken"));
        // Changing the wallet from 3 to 9 between quote and confirm must void the quote, so the
        // wallet stays at 9.
        CurrencyBalanceStorage.set(player, "gold", 9);
        BankNetwork.request("confirm", confirm);
        loader.tick(3);
        assertEquals(9, CurrencyBalanceStorage.getBalance(player, "gold"));
    }

    /** Presses the i-th button of a screen where it stands. */
    static void press(Screen screen, int index) {
        // The index follows the order of children(), and the cast fails if that child is not a
        // widget. This helper does not tick; callers tick themselves.
        var button = (net.minecraft.client.gui.components.AbstractWidget) screen.children().get(index);
        // Clicks the raw widget position with no canvas scaling.
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }

    @Test
    void hudLayoutEditorSavesVisibilityAndScale() throws Exception {
        // Back opens the HUD maker on the server's layout file, which a fresh server already holds.
        assertTrue(DochiRpgMakerClientApi.openEditor("currency_hud", -1, DialogueDocument.defaults()));
        // Child 0 is the Back button; the test then checks that no "load failed" message came back
        // for the layout folder.
        press(Minecraft.getInstance().screen, 0);
        loader.tick(3);
        assertFalse(player.getReceivedMessages().toString().contains("load failed: config/dochi_rpg_maker/currency/hud_layouts"));
        assertTrue(DochiRpgMakerClientApi.openEditor("currency_hud", -1, DialogueDocument.defaults()));
        Screen screen = Minecraft.getInstance().screen;
        var before = CurrencyHudOverlay.settingsSnapshot();
        // A drag by (+50,+30) moves the HUD by the drag.
        screen.mouseClicked(before.x() + 1, before.y() + 1, 0);
        screen.mouseDragged(before.x() + 51, before.y() + 31, 0, 50, 30);
        screen.mouseReleased(before.x() + 51, before.y() + 31, 0);
        // Together these three presses must flip visibility, raise the scale by 0.1 and write the
        // layout file; the asserts check those effects, not which button does which.
        press(screen, 2);
        press(screen, 4);
        press(screen, 1);
        assertEquals(!before.visible(), CurrencyHudOverlay.settingsSnapshot().visible());
        Path file = dir.resolve("config/dochi_rpg_maker/currency/hud_layouts/hud_components.json");
        JsonObject saved = com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(!before.visible(), saved.get("hudVisible").getAsBoolean());
        // Float addition of 0.1 is not exact, hence the 0.001 tolerance.
        assertEquals(before.scale() + 0.1F, saved.get("hudScale").getAsFloat(), 0.001F);
        assertEquals(before.x() + 50, saved.get("hudX").getAsInt());
        assertEquals(before.y() + 30, saved.get("hudY").getAsInt());
        // A user's file holds the settings with the page in a layout block; /dce -> HUD Maker shows its element.
        String installed = Files.readString(file);
        // The hand-written file holds the settings at top level and one amber_list element inside
        // the layout block, at hudX 40 and hudY 30.
        Files.writeString(file, "{\"hudX\":40,\"hudY\":30,\"hudScale\":1.0,\"hudAlpha\":1.0,\"hudVisible\":true,\"layout\":{\"guiType\":\"currency_hud\","
                + "\"id\":\"hud_components\",\"stage\":{\"width\":960,\"height\":540},"
                + "\"elements\":[{\"id\":\"amber_list\",\"type\":\"currency_list\",\"x\":0,\"y\":0,\"w\":300,\"h\":120}]}}");
        // Clearing the remembered editor makes /dce show the chooser instead of reopening the last
        // editor.
        EditorSessionMemory.forgetActiveEditor();
        loader.runCommand(player, "/dce");
        loader.tick(3);
        // In the chooser's Visual list a double click on the row opens the editor.
        Screen chooser = Minecraft.getInstance().screen;
        // Computed once from the first chooser and reused for the second chooser below, so both
        // must have the same size.
        double chooserScale = EditorScale.renderScale(chooser.width, chooser.height, 960, 540);
        clickLabel("Visual", chooserScale);
        clickLabel("HUD Maker", chooserScale);
        // The second click on the same row is the double click that opens the HUD maker.
        clickLabel("HUD Maker", chooserScale);
        Screen maker = Minecraft.getInstance().screen;
        assertInstanceOf(HudMakerScreen.class, maker);
        GuiGraphics shown = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        // Rendering into a fresh GuiGraphics records the drawn text, so the maker is expected to
        // show the file's amber_list element.
        maker.render(shown, 0, 0, 0);
        assertTrue(shown.drawnText().contains("amber_list"), shown.drawnText()::toString);
        // Add, then Save in the top bar.
        clickEditor(maker, 40, 260);
        clickEditor(maker, 150, 20);
        // Both the HUD settings and the file are captured now but asserted only at the end, after
        // the installed file has been restored.
        var hud = CurrencyHudOverlay.settingsSnapshot();
        JsonObject root = com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The currency editor's HUD GUI button opens the same file's page.
        EditorSessionMemory.forgetActiveEditor();
        loader.runCommand(player, "/dce");
        loader.tick(3);
        clickLabel("General", chooserScale);
        clickLabel("Currency", chooserScale);
        clickLabel("Currency", chooserScale);
        // Canvas (300,20) is the currency editor's HUD GUI button, which should open the same
        // layout and draw amber_list.
        clickEditor(Minecraft.getInstance().screen, 300, 20);
        shown = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        Minecraft.getInstance().screen.render(shown, 0, 0, 0);
        assertTrue(shown.drawnText().contains("amber_list"), shown.drawnText()::toString);
        // Restores the installed layout through a server save, so later HUD tests draw the file
        // they expect.
        DochiGameEditorNetwork.saveServerJson("currency_hud_layout", "hud_components.json", installed);
        loader.tick(3);
        // Save keeps the settings and changes only the layout; the HUD takes the file's place.
        assertEquals(40, root.get("hudX").getAsInt());
        assertFalse(root.has("elements"));
        assertEquals(2, root.getAsJsonObject("layout").getAsJsonArray("elements").size());
        assertTrue(hud.visible() && hud.x() == 40 && hud.y() == 30, hud::toString);
    }
    @Test
    void touchedCurrencyItemGoesToWalletOtherItemsToInventory() {
        gold();
        player.getInventory().clearContent();
        long before = CurrencyBalanceStorage.getBalance(player, "gold");
        // Three paper at 5 each should become 15 in the wallet when touched; the entity is removed
        // and the chat reports "Auto-converted 15".
        ItemEntity paper = new ItemEntity(player.serverLevel(), player.getX(), player.getY(), player.getZ(), new ItemStack(Items.PAPER, 3));
        player.serverLevel().addFreshEntity(paper);
        paper.playerTouch(player);
        assertEquals(before + 15, CurrencyBalanceStorage.getBalance(player, "gold"));
        assertTrue(paper.isRemoved());
        assertEquals(0, player.getInventory().countItem(Items.PAPER));
        assertTrue(player.getReceivedMessages().toString().contains("Auto-converted 15"));
        // Stone has no conversion rule, so touching it fills the inventory and leaves the wallet
        // at its earlier value.
        ItemEntity stone = new ItemEntity(player.serverLevel(), player.getX(), player.getY(), player.getZ(), new ItemStack(Items.STONE, 2));
        player.serverLevel().addFreshEntity(stone);
        stone.playerTouch(player);
        assertEquals(2, player.getInventory().countItem(Items.STONE));
        assertEquals(before + 15, CurrencyBalanceStorage.getBalance(player, "gold"));
    }

    @Test
    void deathTakesLoseCurrencyShareOnlyOnDeath() {
        gold();
        // The second currency loses 10 percent on death, while gold has no rule and keeps its
        // balance.
        DochiGameEditorNetwork.saveServerJson("currency", "ore.json", "{\"id\":\"ore\",\"name\":\"Ore\",\"deathRule\":\"lose\",\"deathLossPercent\":10}");
        loader.tick(2);
        CurrencyBalanceStorage.set(player, "ore", 250);
        CurrencyBalanceStorage.set(player, "gold", 40);
        ServerPlayer reborn = loader.joinPlayer("Reborn", 0);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, player, true));
        // 10% of 250, rounded up per started unit: 25 lost; the KEEP currency stays whole.
        assertEquals(225, CurrencyBalanceStorage.getBalance(reborn, "ore"));
        assertEquals(40, CurrencyBalanceStorage.getBalance(reborn, "gold"));
        // Coming back from the End is no death.
        ServerPlayer traveller = loader.joinPlayer("Traveller", 0);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(traveller, player, false));
        assertEquals(250, CurrencyBalanceStorage.getBalance(traveller, "ore"));
    }

    /** The HUD's change tracker: a change joins the burst only while that burst is still showing for the element. */
    @Test
    void changeAfterTheShownBurstEndedShowsOnItsOwn() {
        CurrencyHudChangeTracker tracker = new CurrencyHudChangeTracker();
        // Times are in milliseconds: +20 at 0 and -14 at 4500. The window given to active is in
        // ticks, 80 ticks being 4000 ms and 100 ticks 5000 ms.
        tracker.record("gold", 20, 0);
        tracker.record("gold", -14, 4500);
        // The default delta element shows a change for 80 ticks (4 s): the +20 has ended.
        assertEquals(-14, tracker.active("gold", 4600, 80).delta());
        // An element showing changes for 100 ticks still shows the +20, so the payment joins it.
        assertEquals(6, tracker.active("gold", 4600, 100).delta());
        // The merged burst keeps the start time of its first change, 0.
        assertEquals(0, tracker.active("gold", 4600, 100).startMs());
        // At 8500 the -14 is exactly 4000 ms old; null means a window of 80 ticks no longer shows
        // it at that boundary.
        assertNull(tracker.active("gold", 8500, 80));
    }

    @Test
    void hudWithoutLayoutElementsDrawsFallbackPanel() {
        gold();
        CurrencyBalanceStorage.set(player, "gold", 777);
        CurrencySyncService.sendBalanceSync(player);
        // The installed HUD layout has no elements; the HUD is shown as its edit screen's switch shows it.
        CurrencyHudOverlay.setSettings(CurrencyHudOverlay.settingsSnapshot().withVisible(true));
        loader.tick(3);
        // With no screen open, posting RenderGuiEvent.Post directly drives the HUD listener into
        // the recording GuiGraphics.
        Minecraft.getInstance().setScreen(null);
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
        // With no layout elements, the fallback panel must still draw the synced balance of 777.
        assertTrue(graphics.drawnText().stream().anyMatch(text -> text.contains("777")), graphics.drawnText()::toString);
    }

    @Test
    void hudDrawsWalletBalanceFromTheLayout() throws Exception {
        gold();
        CurrencyBalanceStorage.set(player, "gold", 4321);
        CurrencySyncService.sendBalanceSync(player);
        Path file = dir.resolve("config/dochi_rpg_maker/currency/hud_layouts/hud_components.json");
        // The installed layout is kept so it can be written back after the single render below.
        String installed = Files.readString(file);
        // The server's HUD layout as the HUD maker saves it: one balance list, shown.
        DochiGameEditorNetwork.saveServerJson("currency_hud_layout", "hud_components.json", "{\"hudVisible\":true,\"layout\":{\"guiType\":\"currency_hud\","
                + "\"id\":\"hud_components\",\"stage\":{\"width\":960,\"height\":540},"
                + "\"elements\":[{\"id\":\"list\",\"type\":\"currency_list\",\"x\":0,\"y\":0,\"w\":300,\"h\":120}]}}");
        loader.tick(3);
        Minecraft.getInstance().setScreen(null);
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
        // The other HUD tests draw the installed layout again.
        DochiGameEditorNetwork.saveServerJson("currency_hud_layout", "hud_components.json", installed);
        loader.tick(3);
        // Either plain or grouped digits are accepted, so the check does not depend on how the
        // number is formatted.
        assertTrue(graphics.drawnText().stream().anyMatch(text -> text.contains("4321") || text.contains("4,321")), graphics.drawnText()::toString);
    }
}
