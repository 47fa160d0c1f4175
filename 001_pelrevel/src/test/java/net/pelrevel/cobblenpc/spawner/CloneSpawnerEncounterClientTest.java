/*
 * Drives a client-side game session through three spawner paths: a clone spawner that spawns and
 * clears a saved NPC clone, a clone spawner screen whose unsaved edits must survive a tab switch,
 * and a core spawner that starts a wild battle when the player walks into grass. The boot method
 * runs once and leaves a server, a joined client player with a one-Pokemon party and two loaded
 * species in static fields. Every test uses that shared state, so each test builds at its own
 * offset from the player and closes any screen it opened.
 */
package net.pelrevel.cobblenpc.spawner;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.clone.CobbleCloneNetworking;
import net.pelrevel.cobblenpc.clone.CobbleCloneStorage;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.spawner.NpcSpawnerBlockEntity;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounter;
import net.pelrevel.dce.core.spawner.NpcSpawnerNetworking;
import net.pelrevel.dce.core.spawner.NpcSpawnerRegistry;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: the clone spawner block and the core spawner's wild Pokemon encounters. */
class CloneSpawnerEncounterClientTest {
    /**
     * JUnit fills this temporary folder once for the class, and the loader uses it as the game
     * directory.
     */
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        // Adds a mod container with the id customnpcs to the mod list before the loader boots,
        // since the NPC entities used below come from that mod.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        level = op.serverLevel();
        // Loads both species with only an hp base stat, which is enough for getByName and the
        // party and encounter lookups below to find them.
        for (String name : new String[] {"geodude", "pikachu"}) {
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        }
        // Gives the player a level 10 Pikachu, so the player has a party member for the battles
        // below.
        Pokemon mine = new Pokemon();
        mine.setSpecies(PokemonSpecies.getByName("pikachu"));
        mine.setLevel(10);
        PlayerExtensionsKt.party(op).add(mine);
    }

    /** Uses a block with the editor wand, as a player right-clicking it does. */
    static void useWand(BlockPos pos) {
        // Looks the wand up by registry id at each call, and the stack is used without being given
        // to the player.
        ItemStack wand = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("dochi_cobblemon_editor:dce_core")));
        // Calls the block state's item-use hook directly, with a hit on the block's top face at
        // its centre.
        level.getBlockState(pos).useItemOn(wand, level, op, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // One tick lets the server act and the client receive any screen the use opened.
        loader.tick(1);
    }

    @Test
    void cloneSpawnerSpawnsTheAssignedCloneAndClearsIt() throws Exception {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), level);
        npc.display.setName("Guard");
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        level.addFreshEntity(npc);
        // Applies a draft through the editor action with one round holding a level 12 Geodude, so
        // the NPC has something to save.
        net.pelrevel.dce.core.DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, npc.getId(), "apply_draft",
                "{\"enabled\":true,\"name\":\"Guard\",\"rounds\":[{\"party\":[{\"species\":\"cobblemon:geodude\",\"level\":12}]}]}");
        loader.tick(1);
        // Saves the NPC as a clone named "guard", and the two ticks after it let the request reach
        // the server and the store update.
        ClientPlayNetworking.send(new CobbleCloneNetworking.SaveTargetPayload(npc.getId(), "guard", "snapshot", false));
        loader.tick(2);
        // orElseThrow fails the test here if no clone called "guard" was stored.
        String clone = CobbleCloneStorage.list().stream().filter(c -> c.name().equals("guard")).findFirst().orElseThrow().cloneId();
        // Removes the source NPC, so the name count near the spawner can only match spawned
        // copies.
        npc.discard();
        BlockPos pos = op.blockPosition().offset(4, 0, 4);
        // Flag 3 is Minecraft's notify-neighbours plus send-to-clients update.
        level.setBlock(pos, CobbleSpawnerRegistry.CLONE_SPAWNER.get().defaultBlockState(), 3);
        useWand(pos);
        assertInstanceOf(net.pelrevel.cobblenpc.client.CobbleCloneSpawnerScreen.class, Minecraft.getInstance().screen);
        ClientPlayNetworking.send(new CobbleSpawnerNetworking.AssignPayload(pos, clone));
        loader.tick(3);
        var spawner = (CobbleCloneSpawnerBlockEntity) level.getBlockEntity(pos);
        // lastReason serves as the failure message, so a refused spawn reports why.
        assertEquals(1, spawner.activeCount(), spawner.lastReason());
        // inflate(8) grows the one-block box by 8 on each side, giving a 17-block cube around the
        // spawner.
        AABB around = new AABB(pos).inflate(8);
        assertEquals(1, level.getEntitiesOfClass(EntityCustomNpc.class, around, e -> "Guard".equals(e.display.getName())).size());
        ClientPlayNetworking.send(new CobbleSpawnerNetworking.ClearPayload(pos));
        loader.tick(2);
        assertNull(spawner.source());
        assertTrue(level.getEntitiesOfClass(EntityCustomNpc.class, around, e -> "Guard".equals(e.display.getName())).isEmpty());
        // Closes the screen, because the client is shared and the next test checks Minecraft's
        // current screen.
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void spawnerDraftSurvivesASourceTabChange() throws Exception {
        BlockPos pos = op.blockPosition().offset(4, 0, -4);
        level.setBlock(pos, CobbleSpawnerRegistry.CLONE_SPAWNER.get().defaultBlockState(), 3);
        useWand(pos);
        var screen = (net.pelrevel.cobblenpc.client.CobbleCloneSpawnerScreen) Minecraft.getInstance().screen;
        press(screen, "screen.cobble_npc.spawner.inspector.spawn");
        // maxActiveField is private, so reflection reaches the edit box and types 5 as a user
        // would.
        var field = screen.getClass().getDeclaredField("maxActiveField");
        field.setAccessible(true);
        ((net.minecraft.client.gui.components.EditBox) field.get(screen)).setValue("5");
        // Switching the source list asks the server for a new page before the draft is saved.
        press(screen, "screen.cobble_npc.spawner.tab.soulstones");
        loader.tick(2);
        press(screen, "screen.cobble_npc.spawner.save");
        loader.tick(2);
        // Reads the value saved on the block entity, which shows the typed 5 was kept across the
        // tab change.
        assertEquals(5, ((CobbleCloneSpawnerBlockEntity) level.getBlockEntity(pos)).settings().maxActive());
        Minecraft.getInstance().setScreen(null);
    }

    static void press(net.minecraft.client.gui.screens.Screen screen, String key) {
        // Returns after pressing the first Button whose message text contains the key; a
        // translatable message's string form includes its key.
        for (var child : screen.children()) {
            if (child instanceof net.minecraft.client.gui.components.Button button
                    && button.getMessage().toString().contains(key)) {
                button.onPress();
                return;
            }
        }
        // Lists the screen's children in the failure, so a renamed key shows what was there.
        fail("no button " + key + " in " + screen.children());
    }

    @Test
    void walkingThroughGrassStartsAWildBattle() {
        BlockPos pos = op.blockPosition().offset(-5, 0, -5);
        // Builds a 13 by 13 patch, stone below and short grass at the player's level, centred on
        // the spawner.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            level.setBlockAndUpdate(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(pos.offset(x, 0, z), Blocks.SHORT_GRASS.defaultBlockState());
        }
        // The spawner replaces the grass block at the centre of the patch.
        level.setBlock(pos, NpcSpawnerRegistry.NPC_SPAWNER.get().defaultBlockState(), 3);
        useWand(pos);
        var spawner = (NpcSpawnerBlockEntity) level.getBlockEntity(pos);
        CompoundTag encounter = NpcSpawnerEncounter.DEFAULT.toTag();
        encounter.putString("Mode", "WILD");
        // Corners are offsets from the spawner: -6 to 6 across and 0 to 1 high, covering the whole
        // grass patch, and Chance 100 triggers on any step.
        encounter.putIntArray("First", new int[] {-6, 0, -6});
        encounter.putIntArray("Second", new int[] {6, 1, 6});
        encounter.putInt("Chance", 100);
        CompoundTag row = new CompoundTag();
        // One entry with level range 5 to 5 and weight 1, so a spawned foe can only be a level 5
        // Geodude.
        row.putString("Species", "cobblemon:geodude");
        row.putInt("MinLevel", 5);
        row.putInt("MaxLevel", 5);
        row.putInt("Weight", 1);
        ListTag wild = new ListTag();
        wild.add(row);
        encounter.put("Wild", wild);
        // The editor stores a wild encounter's inherited intro scene as none.
        CompoundTag prelude = new CompoundTag();
        prelude.putString("Presentation", NpcSpawnerEncounter.INHERIT);
        encounter.put("Prelude", prelude);
        // Sends the settings and the encounter rebuilt from the tag, as the editor's save does.
        NpcSpawnerNetworking.updateSettings(pos, spawner.settings(), NpcSpawnerEncounter.fromTag(encounter));
        loader.tick(2);
        // Two teleports one block apart on separate ticks make the player move within the grass,
        // not just appear there.
        op.teleportTo(pos.getX() + 3.5, pos.getY(), pos.getZ() + 0.5);
        loader.tick(1);
        op.teleportTo(pos.getX() + 4.5, pos.getY(), pos.getZ() + 0.5);
        loader.tick(1);
        var battle = BattleRegistry.getBattleByParticipatingPlayer(op);
        // Prints the stored encounter on failure, so a setting lost in the update can be seen.
        assertNotNull(battle, spawner.encounter().toString());
        // Takes the first Pokemon entity within 8 blocks, which is the wild foe spawned for the
        // battle.
        PokemonEntity foe = level.getEntitiesOfClass(PokemonEntity.class, new AABB(pos).inflate(8)).get(0);
        assertEquals("geodude", foe.getPokemon().getSpecies().getName().toLowerCase());
        // Ends the battle from the test, and two ticks give the server time to remove the foe.
        battle.end();
        loader.tick(2);
        assertTrue(foe.isRemoved(), "the wild Pokemon leaves once its battle is over");
    }
}
