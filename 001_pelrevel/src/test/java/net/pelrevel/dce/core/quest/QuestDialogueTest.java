/*
 * Runs the sample quest through NPC dialogue choices on a booted client and server, and checks the
 * quest journal, the quest pack editor, the quest picker, CustomNPCs quest import, the quest
 * conditions and actions, and pack validation. boot writes an extra pack qp before the server
 * starts. The static loader and player are shared, so quest state and messages carry across tests.
 * Dialogue choices are found by label in the screen's document and clicked by position. Conditions
 * and actions are evaluated straight through the dialogue rule runtime, and quest states are read
 * as their serialized names.
 */
package net.pelrevel.dce.core.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled sample quest run from an NPC's dialogue: start, progress, turn-in, reward, and the quest conditions. */
class QuestDialogueTest {
    /**
     * A quest id is the pack id and the quest id joined by a colon.
     */
    static final String QUEST = "default_sample_quest_pack:gather_apples";
    static StandInLoader loader;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) throws Exception {
        // CustomNPCs is installed beside the mod (its NPCs carry the dialogues; its quests can be imported).
        net.neoforged.fml.ModList.get().add(new net.neoforged.fml.ModContainer("customnpcs", "1.21.1", net.neoforged.bus.api.BusBuilder.builder().build()));
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        // Pack "qp" (listed after the sample pack): "talk" ends by itself after two "greet" signals and may be repeated; "next" waits on it.
        Path pack = dir.resolve("config/dochi_rpg_maker/quests/qp");
        // The qp pack files are written before startServer is called.
        java.nio.file.Files.createDirectories(pack.resolve("quests"));
        // The index maps each quest id to its file and dependencies, and next depends on talk. The
        // single quotes are turned into double quotes to make JSON.
        java.nio.file.Files.writeString(pack.resolve("pack.json"), ("{'schemaVersion':1,'id':'qp','title':'Q','order':1,'questIndex':{"
                + "'talk':{'file':'quests/talk.json','dependencies':[]},'next':{'file':'quests/next.json','dependencies':['talk']}}}").replace('\'', '"'));
        // talk completes automatically once greet has been signalled twice, may be repeated
        // always, and tags the player talked when it is turned in.
        java.nio.file.Files.writeString(pack.resolve("quests/talk.json"), ("{'id':'talk','title':'Light the Saltmarsh Beacon at Low Tide','description':'Climb the old lighthouse stair, trim the wick and keep the lamp lit until the boats are home.','completionMode':'automatic','repeat':{'mode':'always'},"
                + "'actions':{'onTurnIn':[{'type':'tag','key':'talked'}]},"
                + "'objectives':{'children':[{'id':'greet','type':'dochi_rpg_maker:dialogue_signal','signal':'greet','required':2}]}}").replace('\'', '"'));
        // next gives its objectives as one objective object, not a children list, and lists talk
        // as a prerequisite quest.
        java.nio.file.Files.writeString(pack.resolve("quests/next.json"), ("{'id':'next','prerequisites':{'quests':['talk']},"
                + "'objectives':{'id':'x','type':'dochi_rpg_maker:dialogue_signal','signal':'x','required':1}}").replace('\'', '"'));
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    /**
     * Posts a main-hand entity interaction, as a right-click would, then ticks twice. The result
     * is the client's open screen, or null if none opened.
     */
    static Screen click(EntityCustomNpc npc) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, npc));
        loader.tick(2);
        return Minecraft.getInstance().screen;
    }

    /** The labels of the choices the server let through to the runtime screen. */
    static String shown(Screen screen) throws ReflectiveOperationException {
        // Reads the private dialogue document held by the runtime screen. The labels come from
        // node q's choice array in their stored order, joined by spaces.
        Field field = screen.getClass().getDeclaredField("document");
        field.setAccessible(true);
        StringBuilder labels = new StringBuilder();
        DialogueDocument.array(((DialogueDocument) field.get(screen)).nodes().getAsJsonObject("q"), "choice")
                .forEach(choice -> labels.append(choice.getAsJsonObject().get("label").getAsString()).append(' '));
        return labels.toString().trim();
    }

    /** Runs a private no-argument method of the screen, as its button would. */
    static Object call(Object owner, String method) throws ReflectiveOperationException {
        // Finds the method only on the object's own class, so a method that is only inherited is
        // not found.
        var found = owner.getClass().getDeclaredMethod(method);
        found.setAccessible(true);
        return found.invoke(owner);
    }

    /**
     * Evaluates one condition JSON for the player, with null as the runtime's second argument.
     */
    static boolean rule(String condition) {
        return net.pelrevel.dce.core.runtime.DialogueRuleRuntime.conditionPass(player, null,
                com.google.gson.JsonParser.parseString(condition.replace('\'', '"')).getAsJsonObject());
    }

    static void act(String action) {
        net.pelrevel.dce.core.runtime.DialogueRuleRuntime.executeAction(player, null,
                com.google.gson.JsonParser.parseString(action.replace('\'', '"')).getAsJsonObject());
    }

    static String state(String quest) {
        return QuestProgressService.state(player, quest).serialized();
    }

    /**
     * Waits 300 ms before reading the screen. The label's position among the shown choices is used
     * as the child index, so the children must follow the same order. A label that is not shown
     * gives index −1 and throws.
     */
    static Screen press(String label) throws Exception {
        Thread.sleep(300);
        Screen screen = Minecraft.getInstance().screen;
        AbstractWidget button = (AbstractWidget) screen.children().get(java.util.List.of(shown(screen).split(" ")).indexOf(label));
        // Clicks one pixel inside the button's top-left corner, then ticks so the server can
        // answer.
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        loader.tick(2);
        return Minecraft.getInstance().screen;
    }

    @Test
    void questFromDialogue() throws Exception {
        // Spawns a CustomNPCs NPC beside the player and stores a dialogue on it with four choices,
        // each gated by quest conditions.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        // The fragment is spliced into each condition and action as the quest key.
        String q = "'quest':'" + QUEST + "'";
        DialogueStorage.save(npc, DialogueDocument.fromJson(true, ("{'nodes':{'q':{'type':'general','text':'Apples?','choice':["
                + "{'label':'Accept','conditions':[{'type':'quest_can_start'," + q + "}],'actions':[{'type':'quest_start'," + q + "},{'type':'close'}]},"
                + "{'label':'Deliver','conditions':[{'type':'quest_can_turn_in'," + q + "}],'actions':[{'type':'quest_turn_in'," + q + "},{'type':'close'}]},"
                + "{'label':'Done','conditions':[{'type':'quest_state','value':'completed'," + q + "}]},"
                + "{'label':'Force','conditions':[{'type':'quest_state','value':'completed','op':'!='," + q + "}],'actions':[{'type':'quest_turn_in'," + q + "}]}]}}}")
                .replace('\'', '"')));

        // Before the start, only Accept (can start) and Force (not completed) pass. Deliver and
        // Done are filtered out.
        assertEquals("Accept Force", shown(click(npc)));
        // Force's turn-in fails, so the screen is still open and the player's last message has the
        // not_ready key.
        assertNotNull(press("Force"), "a failed turn-in keeps the dialogue open");
        assertEquals("dochi.dialogue.quest.error.not_ready", ((net.minecraft.network.chat.MutableComponent) player.getReceivedMessages().get(player.getReceivedMessages().size() - 1)).getKey());
        // Accept starts the quest and its close action leaves no screen.
        assertNull(press("Accept"));
        assertEquals("active", QuestProgressService.state(player, QUEST).serialized());

        // Three apples go into inventory slot 9. The forty ticks that follow give the quest time
        // to see them.
        player.getInventory().setItem(9, new ItemStack(Items.APPLE, 3));
        loader.tick(40);
        // Now Deliver passes and Accept no longer does.
        assertEquals("Deliver Force", shown(click(npc)));
        assertNull(press("Deliver"));
        assertEquals("completed", QuestProgressService.state(player, QUEST).serialized());
        assertEquals(0, player.getInventory().countItem(Items.APPLE), "delivery takes the apples");
        // The turn-in takes all three apples and grants 10 experience.
        assertEquals(10, player.totalExperience, "xp reward");
        // Only Done is left, since Force needs a state other than completed.
        assertEquals("Done", shown(click(npc)));
    }

    @Test
    void journal() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // The journal key is off until the player turns it on in the settings.
        net.pelrevel.dce.core.client.DrmKeybindSettings.save(mc.gameDirectory.toPath(), false, false, true);
        // Sends a U key press (action 1) to the window. Three ticks later the journal must be the
        // open screen.
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), org.lwjgl.glfw.GLFW.GLFW_KEY_U, 0, 1, 0);
        loader.tick(3);
        Screen screen = mc.screen;
        assertEquals("QuestJournalScreen", screen.getClass().getSimpleName());
        // At GUI scale 1 and at the default window (427x240) the installed journal page shows every line whole (the six tabs,
        // the rows, the last row's two-line title with its pack and state line and its three-line description, the buttons),
        // and each list row takes its own click: no tab lies over the list.
        Field rows = screen.getClass().getDeclaredField("journalHitRows"), filter = screen.getClass().getDeclaredField("filter"), selected = screen.getClass().getDeclaredField("selectedId");
        rows.setAccessible(true); filter.setAccessible(true); selected.setAccessible(true);
        // The page is checked at GUI scale 1 and 2, with a resize to the scaled window size before
        // each render.
        for (double scale : new double[] {1, 2}) {
            mc.getWindow().setGuiScale(scale);
            screen.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            net.minecraft.client.gui.GuiGraphics frame = new net.minecraft.client.gui.GuiGraphics(mc, mc.renderBuffers().bufferSource());
            screen.render(frame, 0, 0, 0);
            assertTrue(frame.shownText().containsAll(java.util.List.of("Failed (0)", "Gather Apples", "Accept from NPC", "Refresh", "Close")), frame.shownText()::toString);
            // Walks a copy of the rows, so the loop does not depend on the live list if a click
            // changes it.
            for (Object row : java.util.List.copyOf((java.util.List<?>) rows.get(screen))) {
                Object rect = call(row, "rect");
                String quest = (String) call(row, "questId");
                // A header folds on the first click and opens again on the second.
                for (int click = quest.isEmpty() ? 2 : 1; click > 0; click--) screen.mouseClicked((int) call(rect, "x") + 1, (int) call(rect, "y") + 1, 0);
                // The filter must still be all after every click, proving no row click landed on a
                // tab. Quest rows must select their own quest.
                assertEquals("all", filter.get(screen));
                if (!quest.isEmpty()) assertEquals(quest, selected.get(screen));
            }
            // A fresh frame is rendered after the clicks, and the text drawn must equal the text
            // shown.
            frame = new net.minecraft.client.gui.GuiGraphics(mc, mc.renderBuffers().bufferSource());
            screen.render(frame, 0, 0, 0);
            assertEquals(frame.drawnText(), frame.shownText());
        }
        // A click on the search box focuses it, so typing reaches it.
        Field search = screen.getClass().getDeclaredField("searchBox");
        search.setAccessible(true);
        net.minecraft.client.gui.components.EditBox box = (net.minecraft.client.gui.components.EditBox) search.get(screen);
        // Clicks the search box's corner and types z. The box must receive it, and it is then
        // emptied.
        screen.mouseClicked(box.getX() + 1, box.getY() + 1, 0);
        screen.charTyped('z', 0);
        assertEquals("z", box.getValue());
        box.setValue("");
        Field model = screen.getClass().getDeclaredField("model");
        model.setAccessible(true);
        // The screen's view model knows the sample quest by its title.
        assertEquals("Gather Apples", ((QuestJournalViewModel) model.get(screen)).quest(QUEST).title());
        // Tracking goes through the network. The tracked id is then read from whatever screen is
        // open after three ticks.
        QuestNetwork.trackQuest(QUEST);
        loader.tick(3);
        assertEquals(QUEST, ((QuestJournalViewModel) model.get(mc.screen)).trackedQuest());
        mc.setScreen(null);
    }

    @Test
    void questPackEditor() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        assertTrue(net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi.openEditor("quest", -1, null));
        Screen editor = mc.screen;
        assertEquals("QuestEditorScreen", editor.getClass().getSimpleName());
        Field status = editor.getClass().getDeclaredField("status");
        status.setAccessible(true);
        // Loads the bundled sample pack by id through the editor's private loader, then ticks so
        // the server's reply can arrive.
        var load = editor.getClass().getDeclaredMethod("requestNativeNow", String.class);
        load.setAccessible(true);
        load.invoke(editor, "default_sample_quest_pack");
        loader.tick(3);
        assertEquals("Quest pack loaded.", status.get(editor));
        Path pack = QuestPackStorage.root().resolve("default_sample_quest_pack/pack.json");
        // Appends a newline to pack.json, so the content differs from what a save writes. The
        // inequality below therefore shows the file was written again.
        java.nio.file.Files.writeString(pack, java.nio.file.Files.readString(pack) + "\n");
        String before = java.nio.file.Files.readString(pack);
        var save = editor.getClass().getDeclaredMethod("save", boolean.class);
        save.setAccessible(true);
        // Calls the editor's save with false, then ticks so the server's reply can set the status.
        save.invoke(editor, false);
        loader.tick(3);
        assertEquals("Quest pack saved.", status.get(editor));
        assertNotEquals(before, java.nio.file.Files.readString(pack), "the pack is written again");
        assertTrue(java.nio.file.Files.readString(pack).contains("gather_apples"));
        mc.setScreen(null);
    }

    @Test
    void questPicker() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        // A one-slot array gives the callback a value it can set from inside the lambda.
        String[] picked = {""};
        net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi.openQuestPicker(null, "", id -> picked[0] = id);
        loader.tick(3);
        Screen picker = mc.screen;
        assertEquals("DrmQuestPickerScreen", picker.getClass().getSimpleName());
        Field applyField = picker.getClass().getDeclaredField("applyButton");
        applyField.setAccessible(true);
        AbstractWidget apply = (AbstractWidget) applyField.get(picker);
        // Pressing apply at once hands the sample quest id to the callback and closes the picker.
        picker.mouseClicked(apply.getX() + 1, apply.getY() + 1, 0);
        assertEquals(QUEST, picked[0]);
        assertNull(mc.screen);
    }

    @Test
    void importCustomNpcQuests() throws Exception {
        // Builds CustomNPCs category 4 with Fetch (four apples, 5 experience, followed by quest 2)
        // and Hunt (kill three zombies).
        noppes.npcs.controllers.data.QuestCategory town = new noppes.npcs.controllers.data.QuestCategory(4, "Town");
        noppes.npcs.controllers.data.Quest fetch = new noppes.npcs.controllers.data.Quest(1, "Fetch");
        noppes.npcs.quests.QuestItem bring = new noppes.npcs.quests.QuestItem();
        bring.items.add(new ItemStack(Items.APPLE, 4));
        fetch.questInterface = bring;
        fetch.rewardExp = 5;
        fetch.nextQuestid = 2;
        noppes.npcs.controllers.data.Quest hunt = new noppes.npcs.controllers.data.Quest(2, "Hunt");
        hunt.type = "kill";
        noppes.npcs.quests.QuestKill kill = new noppes.npcs.quests.QuestKill();
        kill.targets.put("minecraft:zombie", 3);
        hunt.questInterface = kill;
        town.quests.put(1, fetch);
        town.quests.put(2, hunt);
        // Clears the controller's categories, so only category 4 is offered for import.
        noppes.npcs.controllers.QuestController.instance.categories.clear();
        noppes.npcs.controllers.QuestController.instance.categories.put(4, town);

        Minecraft mc = Minecraft.getInstance();
        assertTrue(net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi.openEditor("quest", -1, null));
        Screen editor = mc.screen;
        // Switches the load dialog to the external source, selects every external quest, asks for
        // a preview and opens it as a draft. Each reflective call matches an editor button.
        call(editor, "openLoad");
        call(editor, "switchLoadSource");
        loader.tick(3);
        call(editor, "toggleAllExternal");
        call(editor, "requestExternalPreview");
        loader.tick(3);
        call(editor, "requestOpenExternalDraft");
        call(editor, "confirmAction"); // the open editor holds an unsaved draft: replace it
        Field status = editor.getClass().getDeclaredField("status");
        status.setAccessible(true);
        assertEquals("CustomNPCs definitions opened as a disabled draft.", status.get(editor));
        Field session = editor.getClass().getDeclaredField("session");
        session.setAccessible(true);
        QuestEditorDocument draft = (QuestEditorDocument) call(session.get(editor), "document");
        // Imported quests are named cnpc plus their CustomNPCs id, and the category becomes
        // chapter category_4.
        assertEquals("customnpcs_import", draft.packId());
        assertEquals(java.util.List.of("cnpc_1", "cnpc_2"), draft.questIds());
        assertEquals("category_4", draft.chapterIdForQuest("cnpc_2"));
        com.google.gson.JsonObject second = draft.quest("cnpc_2");
        // Fetch's next quest 2 becomes Hunt's prerequisite, qualified with the import pack id.
        // Hunt's kill target is kept as the objective's entity.
        assertEquals("customnpcs_import:cnpc_1", second.getAsJsonObject("prerequisites").getAsJsonArray("quests").get(0).getAsString());
        assertEquals("minecraft:zombie", second.getAsJsonObject("objectives").getAsJsonArray("children").get(0).getAsJsonObject().get("entity").getAsString());
        mc.setScreen(null);
    }

    @Test
    void questStateRules() {
        String signal = "{'type':'quest_signal','quest':'qp:talk','signal':'greet'}";
        // next starts locked because talk is not completed. Its can-start condition fails, and op
        // not turns that into a pass.
        assertEquals("locked", state("qp:next"), "its prerequisite is not completed");
        assertFalse(rule("{'type':'quest_can_start','quest':'qp:next'}"));
        assertTrue(rule("{'type':'quest_can_start','quest':'qp:next','op':'not'}"));
        act(signal);
        // The greet signal sent before the quest starts records no progress.
        assertFalse(rule("{'type':'quest_objective','quest':'qp:talk','objective':'greet','op':'>','value':0}"), "no progress before the start");
        act("{'type':'quest_start','quest':'qp:talk'}");
        act(signal);
        // After the start one greet counts, and the wave signal matches no objective, so the count
        // is exactly 1 while the quest is active.
        act("{'type':'quest_signal','quest':'qp:talk','signal':'wave'}");
        assertTrue(rule("{'type':'quest_objective','quest':'qp:talk','objective':'greet','op':'==','value':1}"));
        assertTrue(rule("{'type':'quest_state','quest':'qp:talk','value':'active'}"));
        // The second greet reaches the required 2, so the quest completes by itself and runs its
        // onTurnIn actions.
        act(signal);
        // remove clears the tag and returns true only if it was there.
        assertTrue(player.getTags().remove("talked"), "onTurnIn actions run on the automatic completion");
        // Repeat always reopens talk as available. next unlocks because talk has been completed
        // once, and the repeat count is 1.
        assertEquals("available", state("qp:talk"), "repeat 'always' reopens a completed quest");
        assertEquals("available", state("qp:next"));
        assertTrue(rule("{'type':'quest_repeat','quest':'qp:talk','op':'==','value':1}"));

        // Restarting counts the earlier run. Failing then reopens the quest, and reset sets the
        // run count back to 0.
        act("{'type':'quest_start','quest':'qp:talk'}");
        assertTrue(rule("{'type':'quest_repeat','quest':'qp:talk','op':'==','value':1}"), "one earlier run");
        act("{'type':'quest_fail','quest':'qp:talk'}");
        assertEquals("available", state("qp:talk"), "a failed repeatable quest reopens too");
        act("{'type':'quest_reset','quest':'qp:talk'}");
        assertTrue(rule("{'type':'quest_repeat','quest':'qp:talk','op':'==','value':0}"), "a reset forgets the runs");
        // quest_start from an action starts next even though talk has no completed run since the
        // reset.
        act("{'type':'quest_start','quest':'qp:next'}");
        assertEquals("active", state("qp:next"), "the dialogue start is forced past prerequisites");
        // Abandoning drops next back to locked, as talk was reset.
        act("{'type':'quest_abandon','quest':'qp:next'}");
        assertEquals("locked", state("qp:next"));
        // An unknown quest id sends a message with the missing key.
        act("{'type':'quest_complete','quest':'qp:nope'}");
        assertEquals("dochi.dialogue.quest.error.missing", ((net.minecraft.network.chat.MutableComponent) player.getReceivedMessages().get(player.getReceivedMessages().size() - 1)).getKey());
    }

    @Test
    void packValidationErrors() throws Exception {
        String signal = "'type':'dochi_rpg_maker:dialogue_signal'";
        // Quest a has duplicate objective and reward ids. b needs 3 objectives but has one. c
        // names itself d, uses an unknown mode, has an untyped objective, and requires itself and
        // a missing zz. a and b require each other.
        String snapshot = ("{'packId':'pk','pack':{'id':'pk'},'quests':{"
                + "'a':{'prerequisites':{'quests':['b']},'objectives':{'children':[{'id':'k'," + signal + "},{'id':'k'," + signal + "}]},"
                + "'rewards':[{'id':'r','type':'dochi_rpg_maker:xp'},{'id':'r','type':'dochi_rpg_maker:xp'}]},"
                + "'b':{'prerequisites':{'quests':['a']},'objectives':{'mode':'required_count','requiredCount':3,'children':[{'id':'s'," + signal + "}]}},"
                + "'c':{'id':'d','prerequisites':{'quests':['c','zz']},'objectives':{'mode':'weird','children':[{'id':'t'}]}}}}").replace('\'', '"');
        // The snapshot is parsed and saved. A validation failure returns the validation code and
        // writes no pack folder.
        QuestPackStorage.SaveResult saved = QuestPackStorage.save(QuestPackSnapshot.parse(snapshot), "");
        assertEquals("validation", saved.code());
        assertFalse(java.nio.file.Files.exists(QuestPackStorage.root().resolve("pk")), "nothing is written");
        StringBuilder errors = new StringBuilder();
        // Only error-severity messages are joined, each followed by a bar. The expected string
        // fixes their order as well as their text.
        saved.validation().toJson().getAsJsonArray("issues").forEach(issue -> {
            if ("error".equals(issue.getAsJsonObject().get("severity").getAsString())) errors.append(issue.getAsJsonObject().get("message").getAsString()).append('|');
        });
        assertEquals("Objective id 'k' is used twice.|Reward id 'r' is used twice.|Group 'objectives' needs 3 objectives but has 1.|"
                + "Quest id 'd' does not match its entry 'c'.|Group 'objectives' has unknown mode 'weird'.|Objective 't' has no type.|"
                + "Quest 'c' requires itself.|Prerequisite 'pk:zz' does not exist.|Quest 'a' is part of a prerequisite cycle.|", errors.toString());
    }

    @Test
    void importConversionRules() {
        // Builds category 7: Talk is a dialog quest, completed instantly, repeated daily and
        // chained to quest 1, which is not in the category. Area is an area_kill quest for two
        // Bandits. Empty has nothing set.
        noppes.npcs.controllers.data.QuestCategory misc = new noppes.npcs.controllers.data.QuestCategory(7, "Misc");
        noppes.npcs.controllers.data.Quest talk = new noppes.npcs.controllers.data.Quest(5, "Talk");
        talk.type = "dialog";
        talk.completion = "instant";
        talk.repeat = "daily";
        talk.nextQuestid = 1;
        noppes.npcs.controllers.data.Quest area = new noppes.npcs.controllers.data.Quest(6, "Area");
        area.type = "area_kill";
        noppes.npcs.quests.QuestKill kill = new noppes.npcs.quests.QuestKill();
        kill.targets.put("Bandit", 2);
        area.questInterface = kill;
        misc.quests.put(5, talk);
        misc.quests.put(6, area);
        misc.quests.put(8, new noppes.npcs.controllers.data.Quest(8, "Empty"));
        noppes.npcs.controllers.QuestController.instance.categories.clear();
        noppes.npcs.controllers.QuestController.instance.categories.put(7, misc);

        // Previews the import of ids 5, 6 and 8 through the adapter registered as customnpcs.
        QuestImportPreview preview = net.pelrevel.dce.core.api.QuestImportAdapterRegistry.find("customnpcs").orElseThrow().preview(java.util.Set.of("5", "6", "8"));
        var quests = preview.snapshot().quests();
        // Keys keep the selected order, and the chain to quest 1 leaves no extra quest.
        assertEquals(java.util.List.of("cnpc_5", "cnpc_6", "cnpc_8"), java.util.List.copyOf(quests.keySet()), "only the selected quests; a chain to another is dropped");
        // Instant completion becomes automatic, and the dialog task becomes an unresolved external
        // placeholder objective.
        assertEquals("automatic", quests.get("cnpc_5").get("completionMode").getAsString());
        assertEquals("dochi_rpg_maker:external_unresolved", quests.get("cnpc_5").getAsJsonObject("objectives").getAsJsonArray("children").get(0).getAsJsonObject().get("type").getAsString());
        // A target given by name, not by entity id, is kept as entityName.
        assertEquals("Bandit", quests.get("cnpc_6").getAsJsonObject("objectives").getAsJsonArray("children").get(0).getAsJsonObject().get("entityName").getAsString());
        StringBuilder statuses = new StringBuilder();
        // Only report lines whose path is quest are collected, as source id = status.
        for (QuestImportPreview.Diagnostic line : preview.report()) if (line.path().equals("quest")) statuses.append(line.sourceId()).append('=').append(line.status()).append(' ');
        assertEquals("5=partial 6=partial 8=partial ", statuses.toString(), "placeholders, a dropped area and an item task without items");
        // The imported pack is marked as not enabled.
        assertFalse(preview.snapshot().pack().get("enabled").getAsBoolean(), "an import is a disabled draft");
    }
}
