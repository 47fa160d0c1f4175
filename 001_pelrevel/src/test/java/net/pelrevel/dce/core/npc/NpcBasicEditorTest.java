package net.pelrevel.dce.core.npc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.NpcBasicDataBridge;
import net.pelrevel.dce.core.client.NpcRenderVisibilityClient;
import net.pelrevel.dce.core.hitbox.NpcDisplayHitbox;
import net.pelrevel.dce.core.client.npcmodel.NpcModelClientState;
import net.pelrevel.dce.core.npcmodel.NpcModelApi;
import noppes.npcs.controllers.ServerCloneController;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NPC basic editor, delete/clone, display hitbox and render visibility (jobs 57, 58, 60, 61), client boot. */
class NpcBasicEditorTest {
    static StandInLoader loader;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        // CustomNPCs is installed beside the mod.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        loader = StandInLoader.boot(Dist.CLIENT, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
    }

    static EntityCustomNpc npc() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), player.serverLevel());
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(npc);
        return npc;
    }

    static String messages() {
        return player.getReceivedMessages().toString();
    }

    @Test
    void job57_requestOpensEditorAndSaveWritesNpc() {
        EntityCustomNpc npc = npc();
        DochiGameEditorNetwork.requestNpcBasic(npc.getId());
        loader.tick(2);
        assertEquals("NpcBasicEditorScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        JsonObject data = NpcBasicDataBridge.read(npc);
        data.getAsJsonObject("display").addProperty("name", "Guard Kim");
        DochiGameEditorNetwork.saveNpcBasic(npc.getId(), data.toString());
        loader.tick(2);
        assertEquals("Guard Kim", npc.display.getName(), messages());
        assertTrue(messages().contains("NPC basic settings saved."));
    }

    /** Saves one edit of the NPC's basic data the way the editor's save button does. */
    static void save(EntityCustomNpc npc, String section, String key, com.google.gson.JsonElement value) {
        JsonObject data = NpcBasicDataBridge.read(npc);
        data.getAsJsonObject(section).add(key, value);
        DochiGameEditorNetwork.saveNpcBasic(npc.getId(), data.toString());
        loader.tick(2);
    }

    @Test
    void job58_cloneSavesToCloneTabAndDeleteRemovesNpc() {
        EntityCustomNpc npc = npc();
        DochiGameEditorNetwork.editorAction("npc_basic", npc.getId(), "clone", "{\"name\":\"Guard\",\"tab\":3}");
        loader.tick(2);
        assertEquals(java.util.List.of("Guard"), ServerCloneController.Instance.getClones(2), messages());
        DochiGameEditorNetwork.editorAction("npc_basic", npc.getId(), "delete", "");
        loader.tick(2);
        assertTrue(npc.isRemoved());
        assertNull(player.serverLevel().getEntity(npc.getId()));
    }

    @Test
    void job60_hitboxIsStoredClampedAndShapesBounds() {
        EntityCustomNpc npc = npc();
        JsonObject data = NpcBasicDataBridge.read(npc);
        data.getAsJsonObject("display").addProperty("hitboxWidth", 2.0);
        data.getAsJsonObject("display").addProperty("hitboxHeight", 20.0);
        DochiGameEditorNetwork.saveNpcBasic(npc.getId(), data.toString());
        loader.tick(2);
        net.minecraft.world.phys.AABB box = NpcDisplayHitbox.bounds(npc);
        assertEquals(2.0, box.getXsize(), 1e-4);
        assertEquals(8.0, box.getYsize(), 1e-4, "height is clamped to 8");
        assertEquals(8.0, NpcBasicDataBridge.read(npc).getAsJsonObject("display").get("hitboxHeight").getAsDouble(), 1e-4);
    }

    @Test
    void job61_visibilityProfileReachesClientAndHidesNpc() {
        EntityCustomNpc npc = npc();
        loader.tick(1);
        assertTrue(NpcRenderVisibilityClient.shouldRender(npc, Minecraft.getInstance().player));
        JsonObject profile = new JsonObject();
        profile.addProperty("mode", 0);
        profile.addProperty("inverted", true);
        save(npc, "display", "renderVisibility", profile);
        loader.tick(20);
        assertTrue(NpcRenderVisibilityClient.isManaged(npc.getId(), npc.getUUID()));
        assertFalse(NpcRenderVisibilityClient.shouldRender(npc, Minecraft.getInstance().player));
    }

    @Test
    void job59_geckoModelReachesClientAndAnimationPlays() {
        EntityCustomNpc npc = npc();
        save(npc, "display", "modelRenderer", com.google.gson.JsonParser.parseString(
                "{\"provider\":\"geckolib\",\"model\":\"dochi:geo/guard.geo.json\",\"animation\":\"dochi:animations/guard.animation.json\"}"));
        assertTrue(messages().endsWith("NPC basic settings saved.}]"), messages());
        assertEquals("geckolib", NpcModelClientState.settings(npc.getId()).provider);
        assertTrue(NpcModelApi.playAnimation(npc, "geckolib", "wave", 1.0, 40));
        loader.tick(1);
        assertNotNull(NpcModelClientState.animation(npc.getId(), 0));
        assertFalse(NpcModelApi.playAnimation(npc, "geckolib", "wave", 1.0, 601), "at most 600 ticks");
    }
}
