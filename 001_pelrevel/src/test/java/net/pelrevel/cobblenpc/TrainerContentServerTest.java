/*
 * Lays out an old config tree before a dedicated-server boot, then checks what startup did to it
 * and how the NPC hitbox follows a Pokémon appearance. A pokemon_itself sample is placed under
 * trainers so startup has to move it, and a plain trainer file is placed to show that startup
 * leaves it in place.
 */
package net.pelrevel.cobblenpc;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server boot: default content and folder migration at start, and the NPC hitbox override. */
class TrainerContentServerTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;
    static Path cobblemon;

    @BeforeAll
    static void boot() throws Exception {
        // All files live under the temp config root that is handed to the loader at boot.
        cobblemon = dir.resolve("config/dochi_rpg_maker/cobblemon");
        Files.createDirectories(cobblemon.resolve("trainers/samples/pokemon_itself"));
        Files.writeString(cobblemon.resolve("trainers/samples/pokemon_itself/mew.json"), "{\"battleType\":\"Pokemon\"}");
        Files.writeString(cobblemon.resolve("trainers/gym.json"), "{\"battleType\":\"trainer\"}");
        // Files are written before boot because the migration runs at server start.
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
        op = loader.joinPlayer("Tester");
    }

    @Test
    void startInstallsDefaultsAndMovesPokemonItselfFiles() throws Exception {
        assertTrue(Files.exists(cobblemon.resolve("pokemon_itself/samples/mew.json")));
        // The moved file is gone from its old place, while the trainer file is untouched.
        assertFalse(Files.exists(cobblemon.resolve("trainers/samples/pokemon_itself/mew.json")));
        assertTrue(Files.exists(cobblemon.resolve("trainers/gym.json")));
        // The backup keeps the file's path relative to trainers, so it ends in
        // samples/pokemon_itself/mew.json.
        try (var backups = Files.walk(cobblemon.resolve("_migration_backups"))) {
            assertTrue(backups.anyMatch(p -> p.endsWith(Path.of("samples", "pokemon_itself", "mew.json"))));
        }
        // Startup also installs the default starter selector GUI file.
        assertTrue(Files.exists(dir.resolve("config/dochi_rpg_maker/gui/starter_selector_gui.json")));
    }

    @Test
    void npcHitboxFollowsPokemonAppearance() {
        // Registers a species whose hitbox is 2 wide and 8 tall.
        PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", "onix"),
                JsonParser.parseString("{\"hitbox\":{\"width\":2,\"height\":8}}").getAsJsonObject());
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        op.serverLevel().addFreshEntity(npc);
        EntityDimensions vanilla = EntityDimensions.scalable(0.6F, 1.8F);
        // Without saved appearance data the vanilla dimensions object itself is returned.
        assertSame(vanilla, CobbleNpcHitbox.dimensionsFor(npc, vanilla));
        // With the onix appearance saved, the 0.5F value scales the species box: 2 × 0.5 = 1.0
        // wide, 8 × 0.5 = 4.0 tall.
        new CobbleNpcData(true, "cobblemon:onix", "", false, false, 0.5F, "AUTO", "", 0L).saveToNpc(npc);
        EntityDimensions box = CobbleNpcHitbox.dimensionsFor(npc, vanilla);
        assertEquals(1.0F, box.width());
        assertEquals(4.0F, box.height());
        // At 100F the height would be 800, but 64 is expected, so the height is capped.
        new CobbleNpcData(true, "cobblemon:onix", "", false, false, 100F, "AUTO", "", 0L).saveToNpc(npc);
        assertEquals(64.0F, CobbleNpcHitbox.dimensionsFor(npc, vanilla).height());
    }
}
