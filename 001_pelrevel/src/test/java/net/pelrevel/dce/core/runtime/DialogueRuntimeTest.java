/*
 * Exercises the dialogue runtime for CustomNPCs NPCs on a booted client and server with one shared
 * player. npc() spawns an NPC one block along x from the player and stores a dialogue from compact
 * single-quoted JSON. click() posts the interact event and returns the client screen; press()
 * clicks a button and returns the screen that follows. Assertions read private screen fields by
 * reflection, such as currentNodeName, document, model and buttons, along with the last chat line.
 * Later tests drive the dialogue, quest and condition editors by mouse, key codes and private
 * methods, and several tests undo the tags, items and screens they leave behind.
 */
package net.pelrevel.dce.core.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.NpcRuntimeInteractionProvider.Result;
import net.pelrevel.dce.core.api.NpcRuntimeInteractionRegistry;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Talking to a CustomNPCs NPC: the click, the runtime screen on the client and the choices sent back. */
class DialogueRuntimeTest {
    /**
     * Shared by every test; boot sets both once.
     */
    static StandInLoader loader;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    /** An NPC beside the player whose dialogue has the given nodes (JSON object body). */
    static EntityCustomNpc npc(String nodes) {
        // The NPC must be in the level before its dialogue is saved onto it.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        // Single quotes become double quotes and the body is wrapped as {"nodes":{...}}. An empty
        // argument therefore stores a document with no nodes.
        DialogueStorage.save(npc, DialogueDocument.fromJson(true, "{\"nodes\":{" + nodes.replace('\'', '"') + "}}"));
        return npc;
    }

    static Screen click(EntityCustomNpc npc) {
        // Posts the interact event directly, as a main-hand right click on the NPC would.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, npc));
        loader.tick(2);
        return Minecraft.getInstance().screen;
    }

    /** Presses the i-th button of the runtime screen (the default GUI shows one per visible choice) once its text has typed out. */
    static Screen press(int index) throws InterruptedException {
        // Real time passes here, not ticks, before the button is clicked.
        Thread.sleep(300);
        // Assumes the child at this index is a widget and clicks one pixel inside its top-left
        // corner.
        AbstractWidget button = (AbstractWidget) Minecraft.getInstance().screen.children().get(index);
        Minecraft.getInstance().screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        loader.tick(2);
        // This is null when the pressed choice closed the dialogue.
        return Minecraft.getInstance().screen;
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass would not be found.
        Field field = owner.getClass().getDeclaredField(name);
        // Needed because the fields read here are private.
        field.setAccessible(true);
        return field.get(owner);
    }

    static String last() {
        var messages = player.getReceivedMessages();
        // Returns "" when nothing has been received, so callers can compare without a size check.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    @Test
    void talkToNpc() throws Exception {
        EntityCustomNpc npc = npc("'hi':{'type':'general','text':'Hello','choice':[{'label':'Bye','actions':[{'type':'close'}]}]}");
        Screen screen = click(npc);
        assertEquals("DialogueRuntimeScreen", screen.getClass().getSimpleName());
        assertEquals("hi", field(screen, "currentNodeName"));
        // One choice gives exactly one button.
        assertEquals(1, screen.children().size());
        Screen s2 = press(0);
        // The only action is close, so no screen remains.
        assertNull(s2);
    }

    @Test
    void navigationActions() throws Exception {
        // The start node tries routes in order. The shop route needs tag vip; without it the goto
        // route moves to node a.
        EntityCustomNpc npc = npc("'s':{'type':'start','routes':[{'actionType':'go_shop','value':'nowhere','conditions':[{'type':'tag','key':'vip'}]},{'actionType':'goto','goto':'a'}]},"
                + "'a':{'type':'general','choice':[{'label':'Next','actions':[{'type':'goto','value':'b'}]},{'label':'Port','actions':[{'type':'go_teleporter','value':'none'}]}]},"
                + "'b':{'type':'general','choice':[{'label':'End','actions':[{'type':'close'}]}]}");
        assertEquals("a", field(click(npc), "currentNodeName"));
        int before = player.getReceivedMessages().size();
        // Index 1 is Port, whose teleporter cannot open. The node stays a and a chat message is
        // sent, so the count grows.
        assertEquals("a", field(press(1), "currentNodeName"), "a teleporter that cannot open keeps the node");
        assertTrue(player.getReceivedMessages().size() > before);
        assertEquals("b", field(press(0), "currentNodeName"));
        assertNull(press(0));
        // With vip the start node now takes the shop route. Its shop file is missing, so an error
        // message arrives and no screen opens. The tag is removed straight after the click because
        // the routes run during it.
        player.addTag("vip");
        click(npc);
        player.removeTag("vip");
        assertEquals("[system] shop JSON not found: nowhere", last());
        assertNull(Minecraft.getInstance().screen);
    }

    /** A tracked dialogue whose start route opens the bank tells its listener the bank took over. */
    @Test
    void trackedStartIntoBankReportsHandoff() throws Exception {
        EntityCustomNpc npc = npc("'s':{'type':'start','routes':[{'actionType':'go_bank'}]},'a':{'type':'general','text':'Hi'}");
        // The bank file must exist before bind refers to it.
        net.pelrevel.dce.core.ServerJsonStorage.save("bank", "route_bank.json",
                net.pelrevel.dce.core.bank.BankDefinition.defaults().root().toString());
        net.pelrevel.dce.core.bank.BankService.bind(player, npc.getId(), "route_bank.json");
        java.util.List<String> outcomes = new java.util.ArrayList<>();
        // startTracked reports outcomes to the list. The start route goes straight to the bank, so
        // the only outcome is "handoff".
        DialogueRuntimeManager.startTracked(player, npc, DialogueStorage.load(npc), outcomes::add);
        assertEquals(java.util.List.of("handoff"), outcomes);
        // Releases the bank binding and clears the screen so later tests start clean.
        net.pelrevel.dce.core.bank.BankService.release(player);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void sideEffectActions() throws Exception {
        // Runs tag met, gives 5 emeralds, takes 2, then closes; the tag after close never runs. 5
        // - 2 leaves 3 emeralds, as asserted below.
        EntityCustomNpc npc = npc("'a':{'type':'general','choice':[{'label':'Take','actions':[{'type':'tag','key':'met'},"
                + "{'type':'item','itemId':'minecraft:emerald','count':5},{'type':'item','itemId':'minecraft:emerald','itemOp':'take','count':2},"
                + "{'type':'close'},{'type':'tag','key':'after_close'}]}]}");
        click(npc);
        assertNull(press(0));
        assertTrue(player.getTags().contains("met"));
        assertFalse(player.getTags().contains("after_close"), "actions after a navigating one never run");
        assertEquals(3, player.getInventory().countItem(Items.EMERALD));
        player.getInventory().clearContent();
    }

    @Test
    void commandAction() throws Exception {
        // The command carries a leading slash and targets @npc; the editor lock asserted below
        // shows it ran against this NPC.
        EntityCustomNpc npc = npc("'a':{'type':'general','choice':[{'label':'Edit me','actions':[{'type':'command','command':'/dce editor @npc'}]}]}");
        click(npc);
        Screen after = press(0);
        assertTrue(EditorLockManager.owns(npc, player), "the mod's /dce command ran as the player against @npc");
        assertNotEquals("DialogueRuntimeScreen", after.getClass().getSimpleName());
        EditorLockManager.release(npc, player);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void conditions() throws Exception {
        player.addTag("gold");
        // Exactly 2 emeralds in slot 9, the edge for the >= and > choices.
        player.getInventory().setItem(9, new ItemStack(Items.EMERALD, 2));
        // With tag gold and 2 emeralds: Gold passes, NotGold fails, Rich (2 >= 2) passes, Richer
        // (2 > 2) fails. Either is an or-group that passes on gold, while Both needs x as well and
        // fails. Unknown fails, Ftb fails and NoFtb passes, leaving "Gold Rich Either NoFtb ".
        EntityCustomNpc npc = npc("'a':{'type':'general','choice':["
                + "{'label':'Gold','conditions':[{'type':'tag','key':'gold'}]},"
                + "{'label':'NotGold','conditions':[{'type':'tag','key':'gold','op':'not'}]},"
                + "{'label':'Rich','conditions':[{'type':'item','key':'minecraft:emerald','op':'>=','value':2}]},"
                + "{'label':'Richer','conditions':[{'type':'item','key':'minecraft:emerald','op':'>','value':2}]},"
                + "{'label':'Either','conditionMode':'or','conditions':[{'type':'tag','key':'x'},{'type':'tag','key':'gold'}]},"
                + "{'label':'Both','conditions':[{'type':'tag','key':'x'},{'type':'tag','key':'gold'}]},"
                + "{'label':'Unknown','conditions':[{'type':'no_such_type'}]},"
                + "{'label':'Ftb','conditions':[{'type':'ftb','quest':'0A1B'}]},"
                + "{'label':'NoFtb','conditions':[{'type':'ftb','quest':'0A1B','value':false}]}]}");
        Screen screen = click(npc);
        // The screen's document holds only the choices that passed, which is why its labels are
        // compared.
        DialogueDocument shown = (DialogueDocument) field(screen, "document");
        StringBuilder labels = new StringBuilder();
        DialogueDocument.array(shown.nodes().getAsJsonObject("a"), "choice")
                .forEach(choice -> labels.append(choice.getAsJsonObject().get("label").getAsString()).append(' '));
        assertEquals("Gold Rich Either NoFtb ", labels.toString(), "FTB Quests absent: no quest counts as completed");
        player.removeTag("gold");
        player.getInventory().clearContent();
        // Closes through onClose so the runtime ends the dialogue before later tests run.
        screen.onClose();
        loader.tick(2);
    }

    static com.google.gson.JsonObject json(String text) {
        // The same quote swap as npc(), for single rule objects.
        return com.google.gson.JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    @Test
    void failingAddonActionsAndConditions() throws Exception {
        // A flow action that throws, a plain action that throws, and a condition whose evaluator
        // throws.
        net.pelrevel.dce.core.api.DialogueActionRegistry.registerRuntimeOnlyFlow(new net.pelrevel.dce.core.api.DialogueActionType("test_boom", "Boom", ""),
                (p, n, a) -> { throw new IllegalStateException("boom"); });
        net.pelrevel.dce.core.api.DialogueActionRegistry.registerRuntimeOnly(new net.pelrevel.dce.core.api.DialogueActionType("test_oops", "Oops", ""),
                (p, n, a) -> { throw new IllegalStateException("oops"); });
        net.pelrevel.dce.core.api.DialogueConditionRegistry.register(new net.pelrevel.dce.core.api.DialogueConditionType("test_bad", "Bad", "", 1));
        net.pelrevel.dce.core.api.DialogueConditionRegistry.registerEvaluator("test_bad", (p, n, c) -> { throw new IllegalStateException("bad"); });
        EntityCustomNpc npc = npc("'a':{'type':'general','choice':[{'label':'Boom','actions':[{'type':'test_boom'},{'type':'tag','key':'late'}]},"
                + "{'label':'Oops','actions':[{'type':'test_oops'},{'type':'tag','key':'went_on'}]},{'label':'Bad','conditions':[{'type':'test_bad'}]}]}");
        // Of three choices, Bad's throwing condition hides it, leaving two buttons.
        assertEquals(2, click(npc).children().size(), "a throwing condition hides its choice");
        assertEquals("a", field(press(0), "currentNodeName"), "a throwing flow action keeps the node and ends the list");
        assertFalse(player.getTags().contains("late"));
        assertNull(press(1), "a choice without navigation closes");
        // remove returns true only if the tag was set, and it also clears the tag for later tests.
        assertTrue(player.getTags().remove("went_on"), "a throwing plain action lets the list go on");
    }

    @Test
    void sideEffectAndConditionRules() {
        EntityCustomNpc npc = npc("");
        player.addTag("t");
        // Toggling removes the present tag; the second toggle below adds it back.
        DialogueRuleRuntime.executeAction(player, npc, json("{'type':'tag','key':'t','op':'toggle'}"));
        assertFalse(player.getTags().contains("t"));
        DialogueRuleRuntime.executeAction(player, npc, json("{'type':'tag','key':'t','op':'toggle'}"));
        assertTrue(player.getTags().remove("t"));
        player.getInventory().setItem(9, new ItemStack(Items.EMERALD, 5));
        // Set replaces any count: 5 becomes 2.
        DialogueRuleRuntime.executeAction(player, npc, json("{'type':'item','itemId':'minecraft:emerald','itemOp':'set','count':2}"));
        assertEquals(2, player.getInventory().countItem(Items.EMERALD));
        // 70 is over one 64-item stack, yet the inventory ends with 70, so set spreads the count
        // over slots.
        DialogueRuleRuntime.executeAction(player, npc, json("{'type':'item','itemId':'minecraft:emerald','itemOp':'set','count':70}"));
        assertEquals(70, player.getInventory().countItem(Items.EMERALD));
        player.getInventory().clearContent();
        // A null NPC with @npc in the command must be refused with the message key checked below.
        DialogueRuleRuntime.executeAction(player, null, json("{'type':'command','command':'dce editor @npc'}"));
        assertEquals("message.dochi.command.npc_context_missing", ((net.minecraft.network.chat.MutableComponent) player.getReceivedMessages()
                .get(player.getReceivedMessages().size() - 1)).getKey(), "@npc without an NPC is refused");
        // The objective exists but the player has no score in it.
        player.getScoreboard().addObjective("pts");
        assertTrue(DialogueRuleRuntime.conditionPass(player, npc, json("{'type':'scoreboard','objective':'pts','op':'<','value':1}")), "no score counts as 0");
        assertFalse(DialogueRuleRuntime.conditionPass(player, npc, json("{'type':'scoreboard','objective':'none','op':'<','value':1}")), "a missing objective fails");
    }

    @Test
    void itemActionDropsWhatAFullInventoryCannotHold() {
        EntityCustomNpc npc = npc("");
        // Slots 0 to 35 are the main inventory and hotbar; full stone stacks leave no room for the
        // emeralds.
        for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        DialogueRuleRuntime.executeAction(player, npc, json("{'type':'item','itemId':'minecraft:emerald','count':5}"));
        player.getInventory().clearContent();
        // Searches within 4 blocks for emerald item entities. They are discarded afterwards so
        // later tests do not count them.
        var dropped = player.serverLevel().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(4.0D),
                item -> item.getItem().is(Items.EMERALD));
        assertEquals(5, dropped.stream().mapToInt(item -> item.getItem().getCount()).sum(), "emeralds that do not fit land at the player");
        dropped.forEach(ItemEntity::discard);
    }

    @Test
    void addonInteractionProviders() {
        // Both providers consume for a guarded NPC. The last message, "Busy", is the priority 100
        // provider's, and no screen opens.
        NpcRuntimeInteractionRegistry.register("test_low", 1, (p, n) -> n.getTags().contains("guarded")
                ? Result.consume(DochiGameEditorText.literal("low")) : Result.pass());
        NpcRuntimeInteractionRegistry.register("test_high", 100, (p, n) -> n.getTags().contains("guarded")
                ? Result.consume(DochiGameEditorText.literal("Busy")) : Result.pass());
        EntityCustomNpc npc = npc("'a':{'type':'general','text':'plain'}");
        npc.addTag("guarded");
        assertNull(click(npc));
        assertEquals("Busy", last());
    }

    @Test
    void saveAndClearNpcDialogue() {
        EntityCustomNpc npc = npc("");
        // Cleared first so the save below is what makes hasDialogue true.
        DialogueStorage.clear(npc);
        DialogueDocument doc = DialogueDocument.defaults();
        DialogueDocument.putString(doc.nodes().getAsJsonObject("general"), "text", "Saved line");
        // The path is given with a backslash and is read back with a forward slash.
        net.pelrevel.dce.core.DochiGameEditorNetwork.saveDialogue(npc.getId(), doc, "dialogue_set", "sets\\town.json");
        loader.tick(2);
        assertEquals("Dialogue saved.", last());
        assertTrue(DialogueStorage.hasDialogue(npc));
        assertEquals("sets/town.json", net.pelrevel.dce.core.DochiPersistentData.get(npc).getString(DialogueStorage.KEY_SOURCE_PATH));
        assertEquals("Saved line", DialogueDocument.string(DialogueStorage.load(npc).nodes().getAsJsonObject("general"), "text", ""));
        net.pelrevel.dce.core.DochiGameEditorNetwork.clearDialogue(npc.getId());
        loader.tick(2);
        assertEquals("Dialogue removed.", last());
        assertFalse(DialogueStorage.hasDialogue(npc));
    }

    /** Clicks the editor control whose text starts with this where it is drawn (the 960x540 canvas scaled to the window). */
    static void pressControl(String text) {
        Screen editor = Minecraft.getInstance().screen;
        // Controls sit on a 960x540 canvas; the scale maps it to the window. Adding 2 to the
        // control's corner before scaling lands the click just inside it.
        double scale = net.pelrevel.dce.core.layout.EditorViewport.scale(editor.width, editor.height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
        // Every child is cast to AbstractWidget, so this expects only widgets on the editor.
        AbstractWidget control = editor.children().stream().map(AbstractWidget.class::cast)
                .filter(widget -> widget.getMessage().getString().startsWith(text)).findFirst().orElseThrow();
        editor.mouseClicked((control.getX() + 2) * scale, (control.getY() + 2) * scale, 0);
        loader.tick(2);
    }

    /** Clicks the quest editor button drawn with this label (its widgets carry no text; the editor lists the drawn buttons). */
    static void pressButton(String label) throws ReflectiveOperationException {
        Screen editor = Minecraft.getInstance().screen;
        double scale = net.pelrevel.dce.core.layout.EditorViewport.scale(editor.width, editor.height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
        // Reads the private button list and each button's label, x and y by reflection. The first
        // label match is clicked and returns; no match fails the test.
        for (Object button : (java.util.List<?>) field(editor, "buttons")) {
            if (label.equals(field(button, "label"))) {
                editor.mouseClicked(((int) field(button, "x") + 2) * scale, ((int) field(button, "y") + 2) * scale, 0);
                loader.tick(3);
                return;
            }
        }
        fail("no button " + label);
    }

    /** Picks this label in the open dropdown by keyboard (down to the last option, up to the label, Enter); returns the texts then drawn. */
    static java.util.List<String> pick(String label) {
        Screen editor = Minecraft.getInstance().screen;
        // GLFW key codes: 264 is Down, 265 is Up and 257 is Enter. 99 Down presses reach the last
        // option of any list shorter than 100.
        for (int i = 0; i < 99; i++) editor.keyPressed(264, 0, 0);
        java.util.List<String> shown = drawn(editor);
        // Steps Up once per drawn text, counting back from the last, until it reaches the label.
        for (int i = shown.size() - 1; !shown.get(i).equals(label); i--) editor.keyPressed(265, 0, 0);
        editor.keyPressed(257, 0, 0);
        loader.tick(2);
        return drawn(Minecraft.getInstance().screen);
    }

    static java.util.List<String> drawn(Screen screen) {
        var graphics = new net.minecraft.client.gui.GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        // Renders once at mouse 0,0 and returns the texts that render recorded.
        screen.render(graphics, 0, 0, 0);
        return graphics.drawnText();
    }

    @Test
    void dialogueEditor() throws Exception {
        EntityCustomNpc npc = npc("");
        assertTrue(net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi.openEditor("dialogue", npc.getId(), DialogueDocument.defaults()));
        Screen editor = Minecraft.getInstance().screen;
        assertEquals("DialogueEditorScreen", editor.getClass().getSimpleName());
        // Opens the Routes tab, then the route's Action dropdown, before picking Play Scene.
        pressControl("Routes");
        pressControl("Action:");
        assertTrue(pick("Play Scene").containsAll(java.util.List.of("On Skip", "On Failure")), "the start route's scene continuation labels");
        editor = Minecraft.getInstance().screen;
        // addNode and save are private, so they are called by reflection.
        var addNode = editor.getClass().getDeclaredMethod("addNode", String.class);
        addNode.setAccessible(true);
        addNode.invoke(editor, "general");
        var save = editor.getClass().getDeclaredMethod("save");
        save.setAccessible(true);
        save.invoke(editor);
        loader.tick(2);
        assertEquals("Dialogue saved.", last());
        // One node was added to the defaults before saving, giving three in all.
        assertEquals(3, DialogueStorage.load(npc).nodes().size());
        Minecraft.getInstance().setScreen(null);
        assertTrue(net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi.openEditor("quest", -1, null));
        // The buttons are pressed in this order, opening the quest action's command dropdown.
        for (String label : java.util.List.of("+ Quest", "Actions", "Add", "Command")) pressButton(label);
        assertTrue(pick("Play Scene").containsAll(java.util.List.of("On Skip", "On Failure")), "the quest action's scene continuation labels");
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void conditionGroupEditor() throws Exception {
        // A one-slot array lets the lambda store the group handed to it.
        com.google.gson.JsonObject[] applied = {null};
        assertTrue(net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi.openConditionEditor(
                net.pelrevel.dce.core.api.client.ConditionEditorOpenRequest.create(new com.google.gson.JsonObject(), null, group -> applied[0] = group)));
        Screen editor = Minecraft.getInstance().screen;
        assertEquals("ConditionGroupEditorScreen", editor.getClass().getSimpleName());
        var model = (net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel) field(editor, "model");
        // Adds one condition, which the asserts show is of type tag, and switches the mode to or.
        model.add();
        model.toggleMode();
        var apply = editor.getClass().getDeclaredMethod("applyAndClose");
        apply.setAccessible(true);
        apply.invoke(editor);
        assertEquals(1, DialogueDocument.array(applied[0], "conditions").size());
        assertEquals("tag", DialogueDocument.array(applied[0], "conditions").get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("or", DialogueDocument.string(applied[0], "mode", ""));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void actionPickersRegisteredAtBoot() {
        // Boot must have registered the scene JSON picker and the badge target picker.
        assertEquals("scene", net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry.find("dochi:scene").orElseThrow().serverJsonKind());
        assertTrue(net.pelrevel.dce.core.api.client.DialogueActionTargetPickerRegistry.find("cobble_npc:badge_give").isPresent());
    }
}
