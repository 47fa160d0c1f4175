/*
 * Boots a dedicated server with three moves and three species that share stats and differ only in
 * type, so type matchups alone decide the trainer's picks. The joined player gets a level-20
 * Bulbasaur. The battle helper starts a trainer battle through the add-on's adapter against a
 * fresh NPC and finds the trainer's actor. It then asks every actor for choices and ticks once, so
 * each test can read the trainer's responses. Two tests instead compile the trainer brain from the
 * same JSON and drive or inspect it directly.
 */
package net.pelrevel.cobblenpc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.cobblemon.mod.common.battles.BagItems;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleTrainerJsonCodec;
import net.pelrevel.cobblenpc.CobblemonBattleAdapter;
import net.pelrevel.cobblenpc.ai.compile.TrainerBrainCompiler;
import net.pelrevel.cobblenpc.ai.consultant.BattleConsultant;
import net.pelrevel.cobblenpc.ai.runtime.DrmTrainerBattleAI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trainer AI: a trainer battle started by the add-on, choices asked as Cobblemon asks them. */
class TrainerBattleAiTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        loader.startServer();
        // The moves come from lenient JSON with unquoted keys and single quotes. Tackle, Ember and
        // Water Gun all have power 40 and accuracy 100, so only type and category set them apart.
        Moves.load(JsonParser.parseString("[{name:'Tackle',type:'normal',category:'physical',power:40,accuracy:100},"
                + "{name:'Ember',type:'fire',category:'special',power:40,accuracy:100},"
                + "{name:'Water Gun',type:'water',category:'special',power:40,accuracy:100}]"));
        for (String s : new String[] {"bulbasaur:grass", "charmander:fire", "squirtle:water"}) {
            String[] p = s.split(":");
            // Each species gets the same base stats, ability and learnset, with its type taken
            // from the part after the colon.
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", p[0]), JsonParser.parseString(
                    "{primaryType:'" + p[1] + "',baseStats:{hp:45,attack:49,defence:49,special_attack:65,special_defence:65,speed:45},"
                    + "abilities:['overgrow'],moves:['1:tackle']}").getAsJsonObject());
        }
        player = loader.joinPlayer("Tester");
        Pokemon mine = new Pokemon();
        mine.setSpecies(PokemonSpecies.getByName("bulbasaur"));
        mine.setLevel(20);
        // The player's party holds one grass-type Bulbasaur, the opponent every trainer choice
        // here is scored against.
        PlayerExtensionsKt.party(player).add(mine.initialize());
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    /** Starts the add-on's trainer battle and asks every actor for its turn choices. */
    static BattleActor battle(String round) {
        return battle(round, null);
    }

    /** As above; before choices are asked, the trainer's lead is set to the given HP. */
    static BattleActor battle(String round, Integer leadHp) {
        // Battles left over from an earlier test are closed first, so only the battle started
        // below is live.
        List.copyOf(BattleRegistry.getBattles()).forEach(BattleRegistry::closeBattle);
        NPCEntity npc = new NPCEntity(CobblemonEntities.NPC, player.level());
        npc.moveTo(player.getX() + 2, player.getY(), player.getZ());
        player.level().addFreshEntity(npc);
        var data = CobbleTrainerJsonCodec.decode("{enabled:true,name:'Ace',rounds:[" + round + "]}");
        var start = CobblemonBattleAdapter.startTrainer(player, npc, data);
        PokemonBattle battle = assertInstanceOf(SuccessfulBattleStart.class, start).getBattle();
        // The trainer's actor is the one whose player UUIDs do not include the joined player.
        BattleActor trainer = battle.getActors().stream().filter(a -> !a.getPlayerUUIDs().contains(player.getUUID())).findFirst().orElseThrow();
        // Setting health before requestChoices makes the trainer decide for a lead at that HP;
        // with 0 the lead is fainted and must be switched.
        if (leadHp != null) trainer.getActivePokemon().get(0).getBattlePokemon().getEffectedPokemon().setCurrentHealth(leadHp);
        battle.requestChoices();
        // One tick lets the requested choices be answered before the caller reads the responses.
        loader.tick(1);
        return trainer;
    }

    static String mon(String species, String... moves) {
        // Builds one level-20 party member in the same lenient JSON; mon("charmander", "tackle",
        // "ember") gives moves ['tackle','ember'].
        return "{species:'cobblemon:" + species + "',level:20,moves:['" + String.join("','", moves) + "']}";
    }

    @Test
    void trainerPicksTheSuperEffectiveMove() {
        BattleActor trainer = battle("{aiSkill:5,party:[" + mon("charmander", "tackle", "ember") + "]}");
        // Both moves have power 40, but Ember is fire against the player's grass type, a 2× hit.
        assertEquals("ember", assertInstanceOf(MoveActionResponse.class, trainer.getResponses().get(0)).getMoveName());
    }

    @Test
    void slotOrderRuleSendsTheNextPartySlotNotTheBestMatchup() {
        String party = "party:[" + mon("charmander", "ember") + "," + mon("squirtle", "water gun") + "," + mon("charmander", "ember") + "]}";
        // The lead starts fainted, so the first response is a switch. slot_order sends party index
        // 1, the Squirtle, even though grass resists water.
        BattleActor trainer = battle("{battleConfigOverride:{rules:{trainerSwitch:'slot_order'}}," + party, 0);
        assertEquals(trainer.getPokemonList().get(1).getUuid(),
                assertInstanceOf(SwitchActionResponse.class, trainer.getResponses().get(0)).getNewPokemonId());
        // Without the rule the AI's own pick, the fire type against the player's grass type, is the one sent.
        trainer = battle("{aiSkill:5," + party, 0);
        assertEquals(trainer.getPokemonList().get(2).getUuid(),
                assertInstanceOf(SwitchActionResponse.class, trainer.getResponses().get(0)).getNewPokemonId());
    }

    @Test
    void hurtLeadGetsAPotionFromTheTrainerBag() {
        // Cobblemon's potion, as the host registers it: an item and its bag-item converter.
        Item potion = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "potion"), new Item(new Item.Properties()));
        // This converter allows the potion only on a Pokémon below full health, which the lead at
        // 3 HP is.
        BagItems.register(stack -> stack.is(potion), stack -> new BagItem() {
            public String getItemName() { return "potion"; }
            public boolean canUse(ItemStack s, PokemonBattle b, BattlePokemon target) { return target.getHealth() < target.getMaxHealth(); }
        });
        BattleActor trainer = battle("{trainerBrain:{Enabled:true,StrategyPlan:{ItemPolicy:'smart'}},trainerItems:[{item:'cobblemon:potion',quantity:1}],party:[" + mon("charmander", "ember") + "]}", 3);
        // Bag items are scored only within the AI's few-ms wall-clock budget, which a cold JVM can spend on class
        // loading or a GC pause; the trainer then attacks and keeps its potion, so the choice is asked again.
        for (int ask = 0; ask < 3 && trainer.getExpectingPassActions().isEmpty(); ask++) {
            trainer.getBattle().requestChoices();
            loader.tick(1);
        }
        // The potion choice is read from the expected pass actions rather than from getResponses.
        assertInstanceOf(BagItemActionResponse.class, trainer.getExpectingPassActions().get(0));
    }

    @Test
    void decisionIsTracedWithItsCandidatesAndPlanHash() {
        BattleActor trainer = battle("{aiSkill:5,party:[" + mon("charmander", "tackle", "ember") + "]}");
        // The same round is decoded and compiled again outside the battle, so the new AI's trace
        // can be compared with the compiled brain's plan hash.
        var round = CobbleTrainerJsonCodec.decode("{rounds:[{aiSkill:5,party:[" + mon("charmander", "tackle", "ember") + "]}]}").round(0);
        var brain = TrainerBrainCompiler.compile(round.trainerBrain(), round.aiSkill(), round.party(), round.trainerItems());
        DrmTrainerBattleAI ai = new DrmTrainerBattleAI(brain, trainer.getPokemonList());
        var active = trainer.getActivePokemon().get(0);
        // choose works from the live battle's side and request, and latestTrace then holds the
        // decision it just made.
        ai.choose(active, trainer.getBattle(), trainer.getSide(), trainer.getRequest().getActive().get(0), false);
        var trace = ai.latestTrace();
        assertEquals(brain.planHash(), trace.planHash());
        assertTrue(trace.selectedAction().contains("ember"), trace.selectedAction());
        // Tackle and Ember are the only moves, so exactly two move candidates are traced,
        // alongside any other action types.
        assertEquals(2, trace.candidates().stream().filter(c -> c.actionType().equals("move")).count());
    }

    @Test
    void brainCompilesToAPlanHashThatFollowsTheTuningAndTheConsultantAnalyses() {
        String party = "party:[" + mon("charmander", "ember") + "," + mon("squirtle", "water gun") + "]";
        var plain = CobbleTrainerJsonCodec.decode("{rounds:[{" + party + "}]}").round(0);
        var smart = CobbleTrainerJsonCodec.decode("{rounds:[{trainerBrain:{Enabled:true,StrategyPlan:{ItemPolicy:'smart'}}," + party + "}]}").round(0);
        long hash = TrainerBrainCompiler.compile(plain.trainerBrain(), 3, plain.party()).planHash();
        // Compiling the same input twice must give the same hash, while enabling the brain with a
        // smart item policy must change it.
        assertEquals(hash, TrainerBrainCompiler.compile(plain.trainerBrain(), 3, plain.party()).planHash());
        assertNotEquals(hash, TrainerBrainCompiler.compile(smart.trainerBrain(), 3, smart.party()).planHash());
        // The consultant's analysis has one member per party entry, two here, and at least one
        // strategy.
        var analysis = new BattleConsultant().analyze(plain.party(), plain.trainerBrain());
        assertEquals(2, analysis.members().size());
        assertTrue(!analysis.strategies().isEmpty());
    }
}
