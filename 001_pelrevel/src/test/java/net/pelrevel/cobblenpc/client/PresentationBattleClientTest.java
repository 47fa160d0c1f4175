/*
 * Checks battle presentations on a booted client: an intro that holds a trainer battle until it is
 * skipped, a send-out presentation that stalls battle dispatch, an encounter presentation that
 * defers a wild battle's messages, and the scheduler curtain that hides the party HUD. Boot loads
 * three species, gives the player a pikachu and saves two presentation profiles that the tests
 * name by path. Each test drives the services directly or through NPC clicks. Skipping with the
 * space bar on the open presentation screen releases what was held. After each test, any battle is
 * ended and the screen closed, so the next test starts clean.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.dispatch.DispatchResultKt;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattleSchedulerNetworking;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.EncounterPresentationService;
import net.pelrevel.cobblenpc.TrainerPresentationService;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: presentations before trainer battles, at trainer send-outs and at wild encounters and the scheduler curtain. */
class PresentationBattleClientTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        for (String name : new String[] {"geodude", "onix", "pikachu"}) {
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        }
        // The player's only party member for all tests, since the battles below need one on the
        // player's side.
        PlayerExtensionsKt.party(op).add(pokemon("pikachu"));
        // Presentations saved by the presentation maker: a skippable intro and a send-out one.
        BattlePresentationData intro = BattlePresentationData.customDefault();
        DochiGameEditorNetwork.saveServerJson(CobbleNpcMod.PRESENTATION_JSON_KIND, "custom/intro.json", intro.toJson());
        DochiGameEditorNetwork.saveServerJson(CobbleNpcMod.PRESENTATION_JSON_KIND, "custom/sendout.json",
                intro.withType(BattlePresentationData.DURING_BATTLE).toJson());
        loader.tick(1);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    @AfterEach
    void endBattle() {
        // Ends whatever battle the player is still in, then ticks so the end is handled before the
        // next test challenges again.
        var battle = BattleRegistry.getBattleByParticipatingPlayer(op);
        if (battle != null) battle.end();
        Minecraft.getInstance().setScreen(null);
        loader.tick(2);
    }

    static Pokemon pokemon(String species) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(PokemonSpecies.getByName(species));
        // Every Pokémon built here is level 10, whatever the species.
        pokemon.setLevel(10);
        return pokemon;
    }

    /** A trainer NPC (profile applied by the trainer editor) challenged by click and a yes on the prompt. */
    static EntityCustomNpc challenge(String trainerJson) {
        // As in the other client tests, a server NPC and a client copy with the same id are
        // spawned, so client code can resolve the NPC from its id.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        EntityCustomNpc seen = new EntityCustomNpc(EntityCustomNpc.type(), Minecraft.getInstance().level);
        seen.setId(npc.getId());
        seen.setPos(npc.getX(), npc.getY(), npc.getZ());
        Minecraft.getInstance().level.addEntity(seen);
        // The trainer draft is applied through the main editor's apply_draft action before the
        // click that challenges it.
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, npc.getId(), "apply_draft", trainerJson);
        loader.tick(1);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc));
        loader.tick(1);
        var prompt = assertInstanceOf(CobbleNpcBattleConfirmScreen.class, Minecraft.getInstance().screen);
        // The prompt's first child is taken as the yes button. It is clicked 2 pixels inside its
        // corner, with no layout scale applied.
        AbstractWidget yes = (AbstractWidget) prompt.children().get(0);
        prompt.mouseClicked(yes.getX() + 2, yes.getY() + 2, 0);
        loader.tick(2);
        return npc;
    }

    /** The user skips the presentation showing on the client (space bar). */
    static void skip() {
        // Key code 32 is the GLFW code for the space bar.
        assertInstanceOf(BattlePresentationScreen.class, Minecraft.getInstance().screen).keyPressed(32, 0, 0);
        loader.tick(2);
    }

    @Test
    void skippingThePresentationStartsTheTrainerBattleAtOnce() {
        // Brock has an intro presentation and one round with a level 12 geodude. No battle exists
        // while the intro plays; skipping it must create one.
        challenge("{\"enabled\":true,\"name\":\"Brock\",\"presentationProfile\":\"custom/intro.json\","
                + "\"rounds\":[{\"party\":[{\"species\":\"cobblemon:geodude\",\"level\":12}]}]}");
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(op));
        skip();
        assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(op));
    }

    @Test
    void trainerSendoutHoldsTheBattleWhileItsPresentationPlays() {
        // A rule fires custom/sendout.json at party slot 2. The second listed member, onix at
        // index 1, fills that slot.
        challenge("{\"enabled\":true,\"name\":\"Brock\",\"presentationProfile\":\"custom/intro.json\",\"trainerOptions\":{\"battlePresentations\":"
                + "{\"rules\":[{\"trigger\":\"party_slot\",\"value\":2,\"profile\":\"custom/sendout.json\"}]}},"
                + "\"rounds\":[{\"party\":[{\"species\":\"cobblemon:geodude\",\"level\":12},{\"species\":\"cobblemon:onix\",\"level\":12}]}]}");
        skip();
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(op);
        var trainer = battle.getActors().stream().filter(a -> !(a instanceof PlayerBattleActor)).findFirst().orElseThrow();
        BattlePokemon onix = trainer.getPokemonList().get(1);
        // The send-out mixin calls this at the head of each switch instruction.
        TrainerPresentationService.enqueue(battle, trainer, new BattleMessage("|switch|" + trainer.getShowdownId() + "a: " + onix.getUuid() + "|Onix, L12|40/40"));
        boolean[] after = {false};
        // Queues a dispatch step that only flips the flag. While the send-out presentation shows,
        // the step must not run; skipping must let it run.
        battle.dispatch(() -> { after[0] = true; return DispatchResultKt.getGO(); });
        loader.tick(3);
        assertInstanceOf(BattlePresentationScreen.class, Minecraft.getInstance().screen);
        assertFalse(after[0]);
        skip();
        assertTrue(after[0]);
    }

    @Test
    void wildEncounterMessagesWaitForTheEncounterPresentation() {
        // Saves encounter settings that turn on the intro profile for wild battles only, leaving
        // the rct and pvp sections empty.
        DochiGameEditorNetwork.saveServerJson("cobble_npc:encounter_presentations", "settings.json",
                "{\"wild\":{\"enabled\":true,\"profile\":\"custom/intro.json\",\"rules\":{}},\"rct\":{},\"pvp\":{}}");
        loader.tick(1);
        // The wild geodude is placed on the server and copied to the client with the same id, as
        // the NPCs are in the other tests.
        PokemonEntity wild = new PokemonEntity(op.serverLevel(), pokemon("geodude"), CobblemonEntities.POKEMON);
        wild.setPos(op.getX() + 3, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(wild);
        PokemonEntity seen = new PokemonEntity(Minecraft.getInstance().level, pokemon("geodude"), CobblemonEntities.POKEMON);
        seen.setId(wild.getId());
        Minecraft.getInstance().level.addEntity(seen);
        var player = new PlayerBattleActor(op.getUUID(), List.of(BattlePokemon.Companion.playerOwned(PlayerExtensionsKt.party(op).get(0))));
        // The wild side is built with a 16F argument alongside its UUID and Pokémon.
        var opponent = new PokemonBattleActor(UUID.randomUUID(), BattlePokemon.Companion.playerOwned(wild.getPokemon()), 16F);
        // A battle as Cobblemon builds it, before Showdown's opening lines have started it.
        PokemonBattle battle = new PokemonBattle(BattleFormat.Companion.getGEN_9_SINGLES(), new BattleSide(player), new BattleSide(opponent));
        // The interpreter and tick mixins hand each line and tick to the service.
        assertTrue(EncounterPresentationService.deferMessage(battle, "|turn|4"));
        // The deferred turn line must be held after a tick; skipping the presentation must release
        // it.
        loader.tick(1);
        assertTrue(EncounterPresentationService.hold(battle));
        skip();
        assertFalse(EncounterPresentationService.hold(battle));
        // Turn 4 can only come from the deferred "|turn|4" line, so the battle must have processed
        // it once the hold ended.
        assertEquals(4, battle.getTurn());
    }

    @Test
    void schedulerCurtainCoversTheHudUntilReleasedAndFadedOut() throws Exception {
        // A scheduled run sends these states as its transition moves on.
        ServerPlayNetworking.send(op, new BattleSchedulerNetworking.Response(0L, true, "scheduler_transition", "arm"));
        // The arm state must hide the party HUD from the next tick on.
        loader.tick(1);
        assertTrue(BattleSchedulerTransitionClient.suppressPartyHud());
        ServerPlayNetworking.send(op, new BattleSchedulerNetworking.Response(0L, true, "scheduler_transition", "release"));
        loader.tick(1);
        // Right after release the curtain still covers the HUD on the next drawn frame.
        BattleSchedulerTransitionClient.renderFinalFrame();
        assertTrue(BattleSchedulerTransitionClient.suppressPartyHud());
        // After a 600 ms wait, the next frame must stop hiding the HUD, so the fade-out must end
        // within that time.
        Thread.sleep(600);
        BattleSchedulerTransitionClient.renderFinalFrame();
        assertFalse(BattleSchedulerTransitionClient.suppressPartyHud());
    }
}
