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
    static final String QUEST = "default_sample_quest_pack:gather_apples";
    static StandInLoader loader;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    static Screen click(EntityCustomNpc npc) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, npc));
        loader.tick(2);
        return Minecraft.getInstance().screen;
    }

    /** The labels of the choices the server let through to the runtime screen. */
    static String shown(Screen screen) throws ReflectiveOperationException {
        Field field = screen.getClass().getDeclaredField("document");
        field.setAccessible(true);
        StringBuilder labels = new StringBuilder();
        DialogueDocument.array(((DialogueDocument) field.get(screen)).nodes().getAsJsonObject("q"), "choice")
                .forEach(choice -> labels.append(choice.getAsJsonObject().get("label").getAsString()).append(' '));
        return labels.toString().trim();
    }

    static Screen press(String label) throws Exception {
        Thread.sleep(300);
        Screen screen = Minecraft.getInstance().screen;
        AbstractWidget button = (AbstractWidget) screen.children().get(java.util.List.of(shown(screen).split(" ")).indexOf(label));
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        loader.tick(2);
        return Minecraft.getInstance().screen;
    }

    @Test
    void questFromDialogue() throws Exception {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        String q = "'quest':'" + QUEST + "'";
        DialogueStorage.save(npc, DialogueDocument.fromJson(true, ("{'nodes':{'q':{'type':'general','text':'Apples?','choice':["
                + "{'label':'Accept','conditions':[{'type':'quest_can_start'," + q + "}],'actions':[{'type':'quest_start'," + q + "},{'type':'close'}]},"
                + "{'label':'Deliver','conditions':[{'type':'quest_can_turn_in'," + q + "}],'actions':[{'type':'quest_turn_in'," + q + "},{'type':'close'}]},"
                + "{'label':'Done','conditions':[{'type':'quest_state','value':'completed'," + q + "}]},"
                + "{'label':'Force','conditions':[{'type':'quest_state','value':'completed','op':'!='," + q + "}],'actions':[{'type':'quest_turn_in'," + q + "}]}]}}}")
                .replace('\'', '"')));

        assertEquals("Accept Force", shown(click(npc)));
        assertNotNull(press("Force"), "a failed turn-in keeps the dialogue open");
        assertEquals("dochi.dialogue.quest.error.not_ready", player.getReceivedMessages().get(player.getReceivedMessages().size() - 1).getString());
        assertNull(press("Accept"));
        assertEquals("active", QuestProgressService.state(player, QUEST).serialized());

        player.getInventory().setItem(9, new ItemStack(Items.APPLE, 3));
        loader.tick(40);
        assertEquals("Deliver Force", shown(click(npc)));
        assertNull(press("Deliver"));
        assertEquals("completed", QuestProgressService.state(player, QUEST).serialized());
        assertEquals(0, player.getInventory().countItem(Items.APPLE), "delivery takes the apples");
        assertEquals(10, player.totalExperience, "xp reward");
        assertEquals("Done", shown(click(npc)));
    }

    @Test
    void journal() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // The journal key is off until the player turns it on in the settings.
        net.pelrevel.dce.core.client.DrmKeybindSettings.save(mc.gameDirectory.toPath(), false, false, true);
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), org.lwjgl.glfw.GLFW.GLFW_KEY_U, 0, 1, 0);
        loader.tick(3);
        Screen screen = mc.screen;
        assertEquals("QuestJournalScreen", screen.getClass().getSimpleName());
        Field model = screen.getClass().getDeclaredField("model");
        model.setAccessible(true);
        assertEquals("Gather Apples", ((QuestJournalViewModel) model.get(screen)).quest(QUEST).title());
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
        var load = editor.getClass().getDeclaredMethod("requestNativeNow", String.class);
        load.setAccessible(true);
        load.invoke(editor, "default_sample_quest_pack");
        loader.tick(3);
        assertEquals("Quest pack loaded.", status.get(editor));
        Path pack = QuestPackStorage.root().resolve("default_sample_quest_pack/pack.json");
        java.nio.file.Files.writeString(pack, java.nio.file.Files.readString(pack) + "\n");
        String before = java.nio.file.Files.readString(pack);
        var save = editor.getClass().getDeclaredMethod("save", boolean.class);
        save.setAccessible(true);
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
        String[] picked = {""};
        net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi.openQuestPicker(null, "", id -> picked[0] = id);
        loader.tick(3);
        Screen picker = mc.screen;
        assertEquals("DrmQuestPickerScreen", picker.getClass().getSimpleName());
        Field applyField = picker.getClass().getDeclaredField("applyButton");
        applyField.setAccessible(true);
        AbstractWidget apply = (AbstractWidget) applyField.get(picker);
        picker.mouseClicked(apply.getX() + 1, apply.getY() + 1, 0);
        assertEquals(QUEST, picked[0]);
        assertNull(mc.screen);
    }
}
