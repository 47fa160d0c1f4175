package net.pelrevel.dce.core.stat;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.client.DrmKeybindSettings;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.item.DrmItemStackFactory;
import net.pelrevel.dce.core.item.ItemDefinition;
import net.pelrevel.dce.core.item.ItemDefinitionIndex;
import noppes.npcs.controllers.FactionController;
import noppes.npcs.controllers.data.PlayerData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Faction editor and overview, stat builder, stat allocation and stat equipment rules, client boot. The
 * world folder is fresh: the screens run on the defaults the mod installs. The jobs run in order (87 shows 86's faction).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class FactionStatTest {
    static StandInLoader loader;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) throws Exception {
        // CustomNPCs is installed beside the mod.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        loader = StandInLoader.boot(Dist.CLIENT, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
        // A stat set whose vitality adds 2 max health per point, made active with the stat builder.
        JsonObject set = com.google.gson.JsonParser.parseString(StatSetDefinition.defaults().toJson()).getAsJsonObject();
        set.addProperty("id", "warrior");
        ServerJsonStorage.save("stat_set", "warrior.json", set.toString());
    }

    static String screen() {
        return Minecraft.getInstance().screen == null ? "none" : Minecraft.getInstance().screen.getClass().getSimpleName();
    }

    /** One frame of the open screen (427x240, the default window), with the texts it drew and those shown whole. */
    static GuiGraphics frame() {
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        return graphics;
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Presses the editor's button captioned with the translation of key (the editor keeps captions beside its widgets). */
    static void press(Screen editor, String key) throws ReflectiveOperationException {
        for (Object styled : (List<?>) field(editor, "styledButtons")) {
            if (I18n.get(key).equals(field(styled, "label"))) {
                ((Button) field(styled, "button")).onPress();
                loader.tick(3);
                return;
            }
        }
        fail("no button " + key);
    }

    /** The editor loads the installed settings with the CustomNPCs factions; Add, a name and Apply create the faction. */
    @Test
    void factionEditorAppliesCatalog() throws Exception {
        FactionController.instance.create("Bandits", 0x884422);
        assertTrue(DochiClientEditorRegistry.open("faction", -1, DialogueDocument.empty()));
        loader.tick(3);
        Screen editor = Minecraft.getInstance().screen;
        assertEquals("FactionEditorScreen", screen());
        assertEquals(true, field(editor, "loaded"), player.getReceivedMessages().toString());
        assertEquals(true, field(editor, "customNpcsAvailable"));
        assertTrue(field(editor, "availableFactions").toString().contains("\"name\":\"Bandits\""), field(editor, "availableFactions")::toString);
        press(editor, "dochi.faction_editor.tab.manage");
        press(editor, "dochi.faction_editor.manage.add");
        ((java.util.Map<?, ?>) field(editor, "fields")).forEach((key, box) -> {
            String value = switch ((String) key) {
                case "manage.name" -> "River Guards";
                case "manage.neutralPoints" -> "500";
                case "manage.friendlyPoints" -> "1000";
                default -> null;
            };
            if (value != null) ((EditBox) box).setValue(value);
        });
        press(editor, "dochi.faction_editor.button.apply");
        assertNotNull(FactionController.instance.getFactionFromName("River Guards"), player.getReceivedMessages().toString());
        assertEquals(1000, FactionController.instance.getFactionFromName("River Guards").friendlyPoints);
        assertNotNull(FactionController.instance.getFactionFromName("Bandits"));
    }

    /** The factions key, bound by the player, opens the overview once its switch is on; while off it does nothing. */
    @Test
    void factionKeyOpensOverview() throws Exception {
        Minecraft.getInstance().setScreen(null);
        KeyMapping key = loader.keyMappings().stream()
                .filter(k -> k.getName().equals("key.dochi_rpg_maker.open_factions")).findFirst().orElseThrow();
        key.setKey(InputConstants.Type.KEYSYM.getOrCreate(org.lwjgl.glfw.GLFW.GLFW_KEY_J));
        KeyMapping.click(key.getKey());
        loader.tick(3);
        assertEquals("none", screen());
        DrmKeybindSettings.save(Minecraft.getInstance().gameDirectory.toPath(), false, true, false);
        int guards = FactionController.instance.getFactionFromName("River Guards").id;
        PlayerData.get(player).factionData.factionData.put(guards, 0);
        KeyMapping.click(key.getKey());
        loader.tick(3);
        assertEquals("FactionOverviewScreen", screen(), player.getReceivedMessages().toString());
        // The installed default overview GUI shows the faction's name, state, points and progress,
        // each whole at 427x240.
        GuiGraphics frame = frame();
        assertTrue(frame.drawnText().containsAll(List.of("River Guards", "Unfriendly", "0 points")), frame.drawnText()::toString);
        assertEquals(frame.drawnText(), frame.shownText());
        // The list row and the status row both name the state on one line.
        assertEquals(2, java.util.Collections.frequency(frame.shownText(), "Unfriendly"), frame.shownText()::toString);
    }

    @Test
    void statBuilderActivatesSet() {
        DochiGameEditorNetwork.editorAction("stat_builder", -1, "set_active", "{\"id\":\"warrior\"}");
        loader.tick(2);
        assertEquals("warrior", StatSetIndex.activeSetId(), player.getReceivedMessages().toString());
    }

    /** Buys one vitality point with experience, as the allocation screen's button does. */
    static int investVitality() {
        StatSetIndex.setActive("warrior");
        player.giveExperienceLevels(5);
        int before = StatPlayerData.allocated(player, "vitality");
        StatNetwork.invest("vitality");
        loader.tick(2);
        return before;
    }

    /**
     * The installed default allocation GUI lists the stats; its invest button buys a point of the selected (first)
     * stat, paid in the levels the balance shows (a part-filled bar is no extra level), and the spent balance reads
     * Unavailable whole.
     */
    @Test
    void allocationScreenInvestsPoint() throws Exception {
        StatSetIndex.setActive("warrior");
        player.giveExperienceLevels(1);
        player.giveExperiencePoints(3);
        StatRuntimeViewService.open(player);
        loader.tick(2);
        assertEquals("StatRuntimeScreen", screen());
        List<String> texts = frame().shownText();
        assertTrue(texts.containsAll(List.of("Strength", "Vitality", "Endurance")), texts::toString);
        // The points box shows the selected stat's name, value line and cost line whole (wrapped to its width).
        assertTrue(String.join(" ", texts).contains("Strength Value 0 / 99 · Effective 0 Cost 1  |  Balance 1  Experience"), texts::toString);
        int before = StatPlayerData.allocated(player, "strength");
        Object invest = field(Minecraft.getInstance().screen, "increaseRect");
        int x = (int) invest.getClass().getMethod("x").invoke(invest), y = (int) invest.getClass().getMethod("y").invoke(invest);
        Minecraft.getInstance().screen.mouseClicked(x + 2, y + 2, 0);
        loader.tick(2);
        assertEquals(before + 1, StatPlayerData.allocated(player, "strength"), player.getReceivedMessages().toString());
        texts = frame().shownText();
        assertTrue(String.join(" ", texts).contains("Balance 0  Experience"), texts::toString);
        assertTrue(texts.containsAll(List.of("Unavailable", "Close")), texts::toString);
    }

    @Test
    void statAddsAttributeAndUnmetRequirementUnequips() throws Exception {
        investVitality();
        assertEquals(20.0 + 2 * StatPlayerData.allocated(player, "vitality"), player.getAttributeValue(Attributes.MAX_HEALTH), 1e-6);
        ItemDefinition helmet = ItemDefinition.create("heavy_helm", "Heavy Helm", "helmet");
        helmet.root().addProperty("statSet", "warrior");
        JsonObject requirement = new JsonObject();
        requirement.addProperty("stat", "strength");
        requirement.addProperty("minimum", 3);
        helmet.requirements().add(requirement);
        ServerJsonStorage.save("item_definition", "heavy_helm.json", helmet.toJson());
        ItemDefinitionIndex.reload();
        player.getInventory().clearContent();
        player.setItemSlot(EquipmentSlot.HEAD, DrmItemStackFactory.create("heavy_helm", 1));
        loader.tick(2);
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertEquals(1, player.getInventory().items.stream().filter(s -> !s.isEmpty()).count(), "the helmet went back to the inventory");
    }
}
