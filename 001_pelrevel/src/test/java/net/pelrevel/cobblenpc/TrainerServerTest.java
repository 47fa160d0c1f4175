/*
 * Boots a dedicated server once for the class and joins one player, who is shared by all three
 * tests. The tests check that trainer JSON saved through the shared JSON storage lands under a
 * cobblemon/trainers folder and decodes back, and that another JSON kind refuses an invalid
 * document without listing it. They also check that the NPC registry gives the add-on's editor id
 * to a challengeable Cobblemon NPC with a party but not to a plain one, and that the battle lock
 * makes a custom NPC ignore damage until it is released.
 */
package net.pelrevel.cobblenpc;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server boot: trainer JSON domains, the native NPC provider and NPC protection in battle. */
class TrainerServerTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        // The temp dir is the game folder, so the storage writes its files under it; that is why
        // the save check can walk dir to find the trainer file.
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
        op = loader.joinPlayer("Tester");
    }

    @Test
    void trainerJsonDomainSavesAndValidates() throws Exception {
        String json = "{\"name\":\"Erika\",\"rounds\":[{\"party\":[{\"species\":\"cobblemon:oddish\"}]}]}";
        ServerJsonStorage.save(CobbleNpcMod.TRAINER_JSON_KIND, "gym/erika.json", json);
        try (var files = Files.walk(dir)) {
            assertTrue(files.anyMatch(p -> p.endsWith(Path.of("cobblemon", "trainers", "gym", "erika.json"))));
        }
        assertEquals("Erika", CobbleTrainerJsonCodec.decode(
                ServerJsonStorage.load(CobbleNpcMod.TRAINER_JSON_KIND, "gym/erika.json")).name());
        // This is one round whose after-actions hold two dialogue entries; this kind's validation
        // refuses it, and the failed save leaves no entry for list to report.
        String twoDialogues = "{\"rounds\":[{\"afterActions\":{\"list\":[{\"type\":\"dialogue\",\"key\":\"a\"},{\"type\":\"dialogue\",\"key\":\"b\"}]}}]}";
        assertThrows(Exception.class, () -> ServerJsonStorage.save(CobbleNpcMod.POKEMON_ITSELF_JSON_KIND, "bad.json", twoDialogues));
        assertFalse(ServerJsonStorage.list(CobbleNpcMod.POKEMON_ITSELF_JSON_KIND).contains("bad.json"));
    }

    @Test
    void nativeNpcProviderOpensEditorForChallengeableTrainers() {
        NPCEntity plain = new NPCEntity(CobblemonEntities.NPC, op.level());
        NPCEntity trainer = new NPCEntity(CobblemonEntities.NPC, op.level());
        trainer.getBattleConfiguration().setCanChallenge(true);
        NPCPartyStore party = new NPCPartyStore(trainer);
        party.add(new com.cobblemon.mod.common.pokemon.Pokemon());
        trainer.setParty(party);
        assertTrue(NpcActorRegistry.isNpc(plain));
        // The plain NPC is still registered as an NPC actor but gets an empty editor id, while the
        // challengeable trainer holding one Pokémon gets the add-on's editor.
        assertEquals("", NpcActorRegistry.find(plain).orElseThrow().access().directEditorId());
        assertEquals(CobbleNpcMod.EDITOR_ID, NpcActorRegistry.find(trainer).orElseThrow().access().directEditorId());
    }

    @Test
    void lockedTrainerNpcTakesNoDamage() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        // Health is read after the NPC joins the level, so both checks measure from it; after
        // release a 5-point hit leaves health − 5.
        float health = npc.getHealth();
        assertTrue(TrainerBattleNpcLockService.tryLock(npc, op));
        assertFalse(npc.hurt(new DamageSource("player", op, op), 5.0F));
        assertEquals(health, npc.getHealth());
        TrainerBattleNpcLockService.release(npc.getUUID());
        assertTrue(npc.hurt(new DamageSource("player", op, op), 5.0F));
        assertEquals(health - 5.0F, npc.getHealth());
    }
}
