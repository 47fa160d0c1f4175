/*
 * Checks that three Cobblemon quest objectives are met through real game events. Before the server
 * starts, boot writes a trainer registry and a quest pack holding one quest per objective type: a
 * victory over the registered trainer, two Pikachu captures and one Eevee delivery. It also
 * registers minimal species and gives the player a Pikachu. Each test force-starts its own quest,
 * plays out the event on the shared player, and expects the quest to leave ACTIVE. The NPC helper
 * adds the same entity id to both the server and client levels, so screens opened for it can
 * resolve it.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.ShowdownInterpreter;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.quest.PokemonDeliveryQuest;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.quest.QuestProgressService;
import net.pelrevel.dce.core.quest.QuestState;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: the Cobblemon quest objectives met by beating a trainer, catching and handing over a Pokémon. */
class QuestObjectiveClientTest {
    /**
     * Appears both in the trainer registry and in the victory quest's target, which ties the
     * trainer profile applied in the test to that objective.
     */
    static final String KEY = "00000000-0000-4000-8000-0000000000b1";
    @TempDir
    static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        // Everything under the config root is written before startServer, so it is already in
        // place when the server starts.
        Path root = dir.resolve("config/dochi_rpg_maker");
        Files.createDirectories(root.resolve("cobblemon"));
        Files.writeString(root.resolve("cobblemon/trainer_registry.json"), "{\"revision\":\"r\",\"entries\":[{\"key\":\"" + KEY
                + "\",\"trainerId\":\"brock\"}]}");
        Path pack = root.resolve("quests/qp");
        Files.createDirectories(pack.resolve("quests"));
        StringBuilder index = new StringBuilder();
        // Each row holds the quest id, the objective type under the cobble_npc namespace, the
        // target JSON and the required count.
        String[][] quests = {{"beat", "trainer_victory", "{\"trainerKey\":\"" + KEY + "\"}", "1"},
                {"catch", "pokemon_capture", "{\"species\":\"Pikachu\"}", "2"}, {"give", "pokemon_delivery", "{\"species\":\"eevee\"}", "1"}};
        for (String[] q : quests) {
            // Appends one index entry per quest, separated by commas after the first. For beat the
            // entry is "beat":{"file":"quests/beat.json","dependencies":[]}.
            index.append(index.isEmpty() ? "" : ",").append("\"").append(q[0]).append("\":{\"file\":\"quests/").append(q[0]).append(".json\",\"dependencies\":[]}");
            Files.writeString(pack.resolve("quests/" + q[0] + ".json"), "{\"id\":\"" + q[0] + "\",\"title\":\"Q\",\"objectives\":{\"type\":"
                    + "\"cobble_npc:" + q[1] + "\",\"target\":" + q[2] + ",\"required\":" + q[3] + "}}");
        }
        Files.writeString(pack.resolve("pack.json"), "{\"schemaVersion\":1,\"id\":\"qp\",\"title\":\"Q\",\"questIndex\":{" + index + "}}");
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        // The species definitions carry only base HP, just enough to build Pokémon of these
        // species.
        for (String name : new String[] {"geodude", "pikachu", "eevee"}) {
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        }
        // The player starts with one Pikachu in the party; it is added directly and is not
        // reported as a capture.
        PlayerExtensionsKt.party(op).add(pokemon("pikachu"));
        loader.tick(2);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static Pokemon pokemon(String species) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(PokemonSpecies.getByName(species));
        pokemon.setLevel(10);
        return pokemon;
    }

    static QuestState started(String quest) {
        // The start must succeed; the method then returns the quest state right after starting.
        assertTrue(QuestProgressService.forceStart(op, null, "qp:" + quest).success(), quest);
        return QuestProgressService.state(op, "qp:" + quest);
    }

    /** A CustomNPCs NPC beside the player, on the server and as the client sees it. */
    static EntityCustomNpc npc() {
        // The server NPC stands two blocks east of the player. A client copy with the same id and
        // position is then added to the client level.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        EntityCustomNpc seen = new EntityCustomNpc(EntityCustomNpc.type(), Minecraft.getInstance().level);
        seen.setId(npc.getId());
        seen.setPos(npc.getX(), npc.getY(), npc.getZ());
        Minecraft.getInstance().level.addEntity(seen);
        return npc;
    }

    /** Clicks the screen's first button: the first candidate, or "give" on the confirmation. */
    static void clickFirst(Screen screen) {
        // Assumes the first child is a widget, clicks two pixels inside its corner, and waits two
        // ticks for the server round trip.
        AbstractWidget widget = (AbstractWidget) screen.children().get(0);
        screen.mouseClicked(widget.getX() + 2, widget.getY() + 2, 0);
        loader.tick(2);
    }

    @Test
    void beatingTheRegisteredTrainerMeetsTheVictoryObjective() {
        assertEquals(QuestState.ACTIVE, started("beat"));
        EntityCustomNpc npc = npc();
        // Applies a trainer profile through the editor action: Brock, with the shared key and one
        // round of a level 12 Geodude.
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, npc.getId(), "apply", "{\"targetId\":\"cobblemon_trainer\","
                + "\"path\":\"gym/brock.json\",\"json\":{\"enabled\":true,\"name\":\"Brock\",\"trainerKey\":\"" + KEY + "\",\"rounds\":"
                + "[{\"party\":[{\"species\":\"cobblemon:geodude\",\"level\":12}]}]}}");
        loader.tick(2);
        // Starts the battle with an empty flow JSON, then allows 80 ticks for it to be set up.
        DialogueActionRegistry.flowExecutor("cobble_npc:go_battle").orElseThrow().execute(op, npc, new JsonObject());
        loader.tick(80);
        // Feeds the interpreter a win line naming the player's UUID, so the battle ends as the
        // player's victory.
        ShowdownInterpreter.INSTANCE.interpret(BattleRegistry.getBattleByParticipatingPlayer(op), "|win|" + op.getUUID());
        loader.tick(3);
        assertNotEquals(QuestState.ACTIVE, QuestProgressService.state(op, "qp:beat"));
    }

    @Test
    void capturesOfTheSpeciesCountOncePerPokemon() {
        assertEquals(QuestState.ACTIVE, started("catch"));
        Pokemon pikachu = pokemon("pikachu");
        // The Geodude is the wrong species, and the same Pikachu reported twice counts only once,
        // so one of the two required captures is met.
        CobblemonEvents.POKEMON_CAPTURED.emit(new PokemonCapturedEvent(pokemon("geodude"), op));
        CobblemonEvents.POKEMON_CAPTURED.emit(new PokemonCapturedEvent(pikachu, op));
        CobblemonEvents.POKEMON_CAPTURED.emit(new PokemonCapturedEvent(pikachu, op));
        assertEquals(QuestState.ACTIVE, QuestProgressService.state(op, "qp:catch"), "one Pikachu caught, twice reported");
        // A second, distinct Pikachu meets the required count of two.
        CobblemonEvents.POKEMON_CAPTURED.emit(new PokemonCapturedEvent(pokemon("pikachu"), op));
        assertNotEquals(QuestState.ACTIVE, QuestProgressService.state(op, "qp:catch"));
    }

    @Test
    void deliveringAPartyPokemonHandsItOver() {
        assertEquals(QuestState.ACTIVE, started("give"));
        EntityCustomNpc npc = npc();
        JsonObject action = new JsonObject();
        action.addProperty("quest", "qp:give");
        // Names the objective key used in the quest file.
        action.addProperty("objective", "objectives");
        var deliver = DialogueActionRegistry.flowExecutor(PokemonDeliveryQuest.ACTION).orElseThrow();
        // With no Eevee in the party nothing is offered.
        deliver.execute(op, npc, action);
        loader.tick(2);
        // The first call has no Eevee to offer, so no screen opens.
        assertNull(Minecraft.getInstance().screen);
        Pokemon eevee = pokemon("eevee");
        PlayerExtensionsKt.party(op).add(eevee);
        deliver.execute(op, npc, action);
        loader.tick(2);
        Screen list = Minecraft.getInstance().screen;
        assertInstanceOf(PokemonDeliveryScreen.class, list);
        clickFirst(list);
        Screen confirm = Minecraft.getInstance().screen;
        assertInstanceOf(ConfirmScreen.class, confirm);
        clickFirst(confirm);
        // The delivered Eevee is no longer in the player's party.
        assertFalse(PlayerExtensionsKt.party(op).get(eevee.getUuid()) != null);
        assertNotEquals(QuestState.ACTIVE, QuestProgressService.state(op, "qp:give"));
    }
}
