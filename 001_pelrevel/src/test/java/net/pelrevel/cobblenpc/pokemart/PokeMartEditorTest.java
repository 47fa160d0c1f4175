package net.pelrevel.cobblenpc.pokemart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PokeMart editor (job 142): the client saves a mart file and applies it to an NPC over the loopback. */
class PokeMartEditorTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer dev;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        dev = loader.clientPlayer();
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    @Test
    void savesTheMartFileAndAppliesThenClearsItOnAnNpc() throws Exception {
        String json = PokeMartJsonCodec.encode(PokeMartDocument.defaults());
        DochiGameEditorNetwork.saveServerJson(CobbleNpcMod.POKEMART_JSON_KIND, "town/mart.json", json);
        loader.tick(2);
        Path file = dir.resolve("config/dochi_rpg_maker/cobblemon/pokemarts/town/mart.json");
        assertEquals(PokeMartJsonCodec.parse(json).displayName(), PokeMartJsonCodec.parse(Files.readString(file)).displayName());

        NPCEntity npc = new NPCEntity(CobblemonEntities.NPC, dev.level());
        npc.moveTo(dev.getX() + 2, dev.getY(), dev.getZ());
        dev.level().addFreshEntity(npc);
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.POKEMART_EDITOR_ID, npc.getId(), "apply", json);
        loader.tick(2);
        assertTrue(PokeMartBinding.fromNpc(npc).enabled());
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.POKEMART_EDITOR_ID, npc.getId(), "clear", "");
        loader.tick(2);
        assertFalse(PokeMartBinding.fromNpc(npc).enabled());
    }
}
