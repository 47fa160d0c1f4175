/*
 * Covers the clone library, battle scheduler validation, scheduled runs and the client area guide,
 * all on one booted client and server. Before boot it turns on the area guide switch and registers
 * CustomNPCs as a loaded mod, then gives the player a Pikachu. Trainer NPCs are made on the
 * server, mirrored into the client level and given a profile with the trainer editor's apply_draft
 * action. They are then saved to the clone library by sending the same payloads the library screen
 * sends. schedule builds scheduler data around a saved clone and a saved presentation, which the
 * validation, run and guide tests reuse. Clones, saved files and spawned entities persist across
 * tests.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattleSchedulerData;
import net.pelrevel.cobblenpc.BattleSchedulerNetworking;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.clone.CobbleCloneNetworking;
import net.pelrevel.cobblenpc.clone.CobbleCloneStorage;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: clone library, battle scheduler editor requests, scheduled runs and the area guide. */
class SchedulerCloneClientTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        // The area guide reads its switch once at client start.
        Path guide = dir.resolve("config/dochi_rpg_maker/cobblemon/client_area_guide.properties");
        Files.createDirectories(guide.getParent());
        Files.writeString(guide, "enabled=true\n");
        // CustomNPCs is installed beside the mod.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        for (String name : new String[] {"geodude", "pikachu"}) {
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        }
        Pokemon mine = new Pokemon();
        mine.setSpecies(PokemonSpecies.getByName("pikachu"));
        mine.setLevel(10);
        PlayerExtensionsKt.party(op).add(mine);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static EntityCustomNpc npc() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        mirror();
        return npc;
    }

    /** Entity tracking, as the host does it: server NPCs near the player show up in the client level. */
    static void mirror() {
        var level = Minecraft.getInstance().level;
        for (EntityCustomNpc npc : op.serverLevel().getEntitiesOfClass(EntityCustomNpc.class, op.getBoundingBox().inflate(32))) {
            if (level.getEntity(npc.getId()) != null) continue;
            EntityCustomNpc seen = new EntityCustomNpc(EntityCustomNpc.type(), level);
            seen.setId(npc.getId());
            seen.setPos(npc.getX(), npc.getY(), npc.getZ());
            level.addEntity(seen);
        }
    }

    /** A trainer NPC (profile saved by the trainer editor) beside the player. */
    static EntityCustomNpc trainer() {
        EntityCustomNpc npc = npc();
        // apply_draft takes the profile JSON directly, with no target id or file path.
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, npc.getId(), "apply_draft",
                "{\"enabled\":true,\"name\":\"Brock\",\"rounds\":[{\"party\":[{\"species\":\"cobblemon:geodude\",\"level\":12}]}]}");
        loader.tick(1);
        return npc;
    }

    /** A trainer NPC saved to the clone library by the library screen's save request; returns the clone id. */
    static String savedTrainerClone(String name) throws Exception {
        EntityCustomNpc npc = trainer();
        // The final false means no overwrite, so this name must not already be in the library.
        ClientPlayNetworking.send(new CobbleCloneNetworking.SaveTargetPayload(npc.getId(), name, "snapshot", false));
        loader.tick(2);
        // Finds the clone id by name; orElseThrow fails the test if the save did not land.
        return CobbleCloneStorage.list().stream().filter(c -> c.name().equals(name)).findFirst().orElseThrow().cloneId();
    }

    static Object field(Object owner, String name) throws Exception {
        // Also accepts a Class: the field is then read with a null receiver, which works for
        // static fields.
        var field = (owner instanceof Class<?> c ? c : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class<?> ? null : owner);
    }

    @Test
    void cloneLibrarySavesListsSpawnsAndDeletes() throws Exception {
        EntityCustomNpc target = trainer();
        assertTrue(DochiClientEditorRegistry.open(CobbleNpcMod.CLONE_LIBRARY_EDITOR_ID, target.getId(), null));
        CobbleCloneLibraryScreen screen = assertInstanceOf(CobbleCloneLibraryScreen.class, Minecraft.getInstance().screen);
        ClientPlayNetworking.send(new CobbleCloneNetworking.SaveTargetPayload(target.getId(), "guard", "snapshot", false));
        loader.tick(2);
        String id = CobbleCloneStorage.list().stream().filter(c -> c.name().equals("guard")).findFirst().orElseThrow().cloneId();
        // The open library screen refreshed its sources and lists exactly one clone named guard.
        assertEquals(1, ((List<?>) field(screen, "sources")).stream().filter(s -> s.toString().contains("guard")).count());
        // Saving the same name again is refused unless overwriting.
        ClientPlayNetworking.send(new CobbleCloneNetworking.SaveTargetPayload(target.getId(), "guard", "snapshot", false));
        loader.tick(2);
        assertTrue(field(screen, "status").toString().contains("exists"), field(screen, "status").toString());
        // Counts NPCs within 8 blocks of the player, so the test spawn must add exactly one.
        int before = op.serverLevel().getEntitiesOfClass(EntityCustomNpc.class, op.getBoundingBox().inflate(8)).size();
        ClientPlayNetworking.send(new CobbleCloneNetworking.TestSpawnPayload(id));
        loader.tick(1);
        assertEquals(before + 1, op.serverLevel().getEntitiesOfClass(EntityCustomNpc.class, op.getBoundingBox().inflate(8)).size());
        ClientPlayNetworking.send(new CobbleCloneNetworking.DeletePayload(id));
        loader.tick(2);
        assertTrue(CobbleCloneStorage.list().stream().noneMatch(c -> c.cloneId().equals(id)));
        // A filled soul stone in the inventory imports, and a native Cobblemon NPC saves, into the library too.
        var entity = new net.minecraft.nbt.CompoundTag();
        // The trainer's NBT goes under Entity inside the soul stone data, the same layout a filled
        // soul stone carries.
        trainer().save(entity);
        var soul = new net.minecraft.nbt.CompoundTag();
        soul.put("Entity", entity);
        ItemStack stone = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("customnpcs:npcsoulstonefilled")));
        stone.set(noppes.npcs.items.ItemDataComponents.SOULSTONE_DATA, net.minecraft.world.item.component.CustomData.of(soul));
        op.getInventory().setItem(5, stone);
        // The slot argument is the same 5 the stone was placed in.
        ClientPlayNetworking.send(new CobbleCloneNetworking.ImportSoulStonePayload(5, "stoned", "snapshot", false));
        loader.tick(2);
        assertTrue(CobbleCloneStorage.list().stream().anyMatch(c -> c.name().equals("stoned")), field(screen, "status").toString());
        // This Cobblemon NPC, two blocks west of the player, gets a trainer draft before it is
        // saved.
        var cobblemonNpc = new com.cobblemon.mod.common.entity.npc.NPCEntity(com.cobblemon.mod.common.CobblemonEntities.NPC, op.level());
        cobblemonNpc.setPos(op.getX() - 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(cobblemonNpc);
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, cobblemonNpc.getId(), "apply_draft",
                "{\"enabled\":true,\"name\":\"Joey\",\"rounds\":[{\"party\":[{\"species\":\"cobblemon:pikachu\",\"level\":9}]}]}");
        loader.tick(1);
        ClientPlayNetworking.send(new CobbleCloneNetworking.SaveTargetPayload(cobblemonNpc.getId(), "native", "snapshot", false));
        loader.tick(2);
        assertTrue(CobbleCloneStorage.list().stream().anyMatch(c -> c.name().equals("native")), field(screen, "status").toString());
    }

    /** A schedule for a library clone, with a presentation saved by the presentation editor. */
    static BattleSchedulerData schedule(String clone) {
        // Saves the default custom presentation as custom/short.json, the name the schedule refers
        // to.
        DochiGameEditorNetwork.saveServerJson(CobbleNpcMod.PRESENTATION_JSON_KIND, "custom/short.json",
                BattlePresentationData.customDefault().toJson());
        loader.tick(1);
        BattleSchedulerData data = new BattleSchedulerData();
        data.source = "addon_clone";
        data.cloneReference = clone;
        data.cloneName = "actor";
        data.presentation = "custom/short.json";
        double x = op.getX(), y = op.getY(), z = op.getZ();
        // The area runs 8 blocks out on x and z and from 4 below to 8 above the player. The spawn
        // faces 0 three blocks to the north and the player point faces 180 one block south. The
        // exit, 12 blocks south, lies outside the area's z+8 edge.
        data.area = new BattleSchedulerData.Bounds(x - 8, y - 4, z - 8, x + 8, y + 8, z + 8);
        data.spawn = new BattleSchedulerData.Point(x, y, z - 3, 0F);
        data.player = new BattleSchedulerData.Point(x, y, z + 1, 180F);
        data.exit = new BattleSchedulerData.Point(x, y, z + 12, 180F);
        return data;
    }

    @Test
    void schedulerEditorValidatesThroughTheServer() throws Exception {
        assertTrue(DochiClientEditorRegistry.open("cobble_npc:battle_scheduler", -1, null));
        BattleSchedulerEditorScreen screen = assertInstanceOf(BattleSchedulerEditorScreen.class, Minecraft.getInstance().screen);
        // The editor's validate button sends its draft (no actor chosen yet) to the server.
        var request = BattleSchedulerEditorScreen.class.getDeclaredMethod("request", String.class, String.class);
        request.setAccessible(true);
        request.invoke(screen, "validate", new BattleSchedulerData().toJson());
        loader.tick(2);
        assertFalse((Boolean) field(screen, "requesting"));
        // An empty draft has no actor and fails with missing_actor.
        assertEquals("Failed: missing_actor", field(screen, "status"));
        request.invoke(screen, "validate", schedule(savedTrainerClone("validated")).toJson());
        loader.tick(2);
        assertEquals("Done: validated", field(screen, "status"));
        // Clears the screen so the following tests do not start with it open.
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void scheduledRunSpawnsTheClonedTrainerAndStartsItsBattle() throws Exception {
        BattleSchedulerData data = schedule(savedTrainerClone("boss"));
        DochiGameEditorNetwork.saveServerJson("cobble_npc:battle_scheduler", "run.json", data.toJson());
        loader.tick(2);
        // Clears earlier messages, so the started message found below can only come from this run.
        op.getReceivedMessages().clear();
        double z = op.getZ();
        ClientPlayNetworking.send(new BattleSchedulerNetworking.Request(7, "start", "run.json"));
        loader.tick(1);
        // Mirrors the spawned clone into the client level.
        mirror();
        assertTrue(op.getReceivedMessages().stream().anyMatch(m -> m.toString().contains("scheduler.started")), op.getReceivedMessages().toString());
        // The run moved the player to the schedule's player point, one block south.
        assertEquals(z + 1, op.getZ(), 0.01);
        loader.tick(1);
        assertInstanceOf(BattlePresentationScreen.class, Minecraft.getInstance().screen);
        // Waits up to 80 ticks for the battle to appear, then ends it so later tests do not start
        // in a battle.
        for (int i = 0; i < 80 && BattleRegistry.getBattleByParticipatingPlayer(op) == null; i++) loader.tick(1);
        var battle = BattleRegistry.getBattleByParticipatingPlayer(op);
        assertNotNull(battle);
        assertTrue(battle.getActors().stream().anyMatch(a -> a.getName().getString().contains("Brock")));
        battle.end();
        loader.tick(2);
    }

    @Test
    void areaGuideOutlinesNearbySchedulerAreasForCreativeEditors() throws Exception {
        // No real clone is needed, since only the area guide's outline is checked.
        BattleSchedulerData data = schedule("none");
        data.name = "Gym";
        data.trigger = "area";
        DochiGameEditorNetwork.saveServerJson("cobble_npc:battle_scheduler", "guide.json", data.toJson());
        loader.tick(2);
        // The command returns 1 when it succeeds.
        assertEquals(1, loader.runCommand(op, "/drm battle_scheduler area on guide.json"));
        Minecraft.getInstance().setScreen(null);
        // Both the server player and the client's player info are set to creative, and both sides
        // hold the editor item, so the guide sees a creative player holding it.
        op.setGameMode(GameType.CREATIVE);
        Minecraft.getInstance().getConnection().getPlayerInfo(op.getUUID()).setGameMode(GameType.CREATIVE);
        ItemStack wand = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("dochi_cobblemon_editor:dce_core")));
        op.setItemInHand(InteractionHand.MAIN_HAND, wand);
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, wand.copy());
        loader.tick(3);
        // Reads the static areas list by passing the class itself.
        List<?> areas = (List<?>) field(BattleSchedulerAreaGuideClient.class, "areas");
        assertEquals(1, areas.size());
        assertTrue(areas.get(0).toString().contains("state=on"), areas.toString());
    }
}
