package net.pelrevel.dce.core.stat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Faction editor and overview, stat builder, stat allocation and stat equipment rules (jobs 86-90), client boot. */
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

    @Test
    void job86_factionEditorAppliesCatalog() {
        assertTrue(DochiClientEditorRegistry.open("faction", -1, DialogueDocument.empty()));
        assertEquals("FactionEditorScreen", screen());
        DochiGameEditorNetwork.editorAction("faction", -1, "apply_catalog", "{\"factions\":[{\"id\":-1,\"name\":\"Guards\",\"color\":\"#3366FF\"}]}");
        loader.tick(2);
        assertNotNull(FactionController.instance.getFactionFromName("Guards"), player.getReceivedMessages().toString());
        assertEquals(0x3366FF, FactionController.instance.getFactionFromName("Guards").color);
    }

    /** The factions key, bound by the player, opens the overview once its switch is on; while off it does nothing. */
    @Test
    void job87_factionKeyOpensOverview() throws Exception {
        Minecraft.getInstance().setScreen(null);
        KeyMapping key = loader.keyMappings().stream()
                .filter(k -> k.getName().equals("key.dochi_rpg_maker.open_factions")).findFirst().orElseThrow();
        key.setKey(InputConstants.Type.KEYSYM.getOrCreate(org.lwjgl.glfw.GLFW.GLFW_KEY_J));
        KeyMapping.click(key.getKey());
        loader.tick(3);
        assertEquals("none", screen());
        DrmKeybindSettings.save(Minecraft.getInstance().gameDirectory.toPath(), false, true, false);
        KeyMapping.click(key.getKey());
        loader.tick(3);
        assertEquals("FactionOverviewScreen", screen(), player.getReceivedMessages().toString());
    }

    @Test
    void job88_statBuilderActivatesSet() {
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

    @Test
    void job89_allocationScreenInvestsPoint() {
        StatSetIndex.setActive("warrior");
        StatRuntimeViewService.open(player);
        loader.tick(2);
        assertEquals("StatRuntimeScreen", screen());
        assertEquals(investVitality() + 1, StatPlayerData.allocated(player, "vitality"));
    }

    @Test
    void job90_statAddsAttributeAndUnmetRequirementUnequips() throws Exception {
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
