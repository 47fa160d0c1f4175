/*
 * Checks the Cobblemon party condition on a dedicated server, looking it up by type id in the
 * dialogue condition registry as the dialogue runtime would. The condition gets a player whose
 * party holds two Pikachu and one Eevee, plus JSON that names a species key, an operator and
 * sometimes a value.
 */
package net.pelrevel.cobblenpc.spawner;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server boot: the Cobblemon party condition that dialogues and spawners check. */
class CobbleSpawnerConditionTest {
    @TempDir static Path dir;
    static StandInLoader loader;

    @BeforeAll
    static void boot() {
        // Boots as a dedicated server, so no client code takes part.
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
    }

    @AfterAll
    static void stop() {
        // Stops the server once after all tests in the class.
        loader.stop();
    }

    @Test
    void partyConditionCountsMatchingSpecies() {
        ServerPlayer player = loader.joinPlayer("Ash", 0);
        // Loads each species before use and adds all three to one party, leaving two Pikachu and
        // one Eevee.
        for (String name : new String[] {"pikachu", "pikachu", "eevee"}) {
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
            Pokemon pokemon = new Pokemon();
            pokemon.setSpecies(PokemonSpecies.getByName(name));
            PlayerExtensionsKt.party(player).add(pokemon);
        }
        // Looked up by its type id, as the dialogue runtime evaluates a condition.
        var condition = DialogueConditionRegistry.evaluator(CobbleSpawnerConditionTypes.COBBLEMON_PARTY).orElseThrow();
        // The key has padding and a capital letter yet matches, and the value "2" is given as a
        // string; the two Pikachu make "==" true.
        assertTrue(condition.test(player, null, JsonParser.parseString("{\"key\":\" Pikachu \",\"op\":\"==\",\"value\":\"2\"}").getAsJsonObject()));
        // One Eevee is not greater than 1, so this is false, with the value given as a number.
        assertFalse(condition.test(player, null, JsonParser.parseString("{\"key\":\"eevee\",\"op\":\">\",\"value\":1}").getAsJsonObject()));
        // "not" takes no value and passes because the party has no Geodude.
        assertTrue(condition.test(player, null, JsonParser.parseString("{\"key\":\"geodude\",\"op\":\"not\"}").getAsJsonObject()));
    }
}
