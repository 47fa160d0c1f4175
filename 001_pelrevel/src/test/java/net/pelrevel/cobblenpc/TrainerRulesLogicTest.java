/*
 * Checks the trainer rule helpers as plain functions with no game boot: availability decisions,
 * battle rule parsing, Pokémon category blocking, the condition and reward schema, after-action
 * validation, trainer JSON decoding limits, import of old NBT saves and random party filtering.
 * Rule inputs are written in Gson's lenient syntax, with unquoted keys and single-quoted strings.
 * Each assertion pins a normalised value or the exact error message a helper must produce.
 */
package net.pelrevel.cobblenpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.util.List;
import java.util.Set;
import net.pelrevel.cobblenpc.BattleAvailabilityPolicy.Decision;
import net.pelrevel.cobblenpc.BattleAvailabilityPolicy.State;
import net.pelrevel.cobblenpc.CobbleTrainerOptions.Availability;
import org.junit.jupiter.api.Test;

/** Pure trainer rules (no boot): availability, battle rule settings, condition/reward schema and trainer JSON errors. */
class TrainerRulesLogicTest {

    @Test
    void availabilityOnceBlocksForeverAndCooldownUntilItsTick() {
        // A once rule whose state is already marked used refuses, with zero ticks to wait and
        // reason once.
        Availability once = new Availability("once", "player", "win", 0);
        assertEquals(new Decision(false, 0, "once"), BattleAvailabilityPolicy.evaluate(once, new State(true, 0), 5));
        // A win against a once rule marks the state used, with no end tick.
        assertEquals(new State(true, 0), BattleAvailabilityPolicy.complete(once, State.defaults(), "win", 5));
        Availability cool = new Availability("cooldown", "player", "battle_end", 600);
        // A battle_end cooldown applies on a flee and accepts a null state: finishing at tick 1000
        // with 600 ticks gives an end tick of 1600.
        State used = BattleAvailabilityPolicy.complete(cool, null, "flee", 1000);
        assertEquals(new State(false, 1600), used);
        // One tick before 1600 the decision reports 1 tick remaining; at 1600 it is available.
        assertEquals(new Decision(false, 1, "cooldown"), BattleAvailabilityPolicy.evaluate(cool, used, 1599));
        assertEquals(new Decision(true, 0, "available"), BattleAvailabilityPolicy.evaluate(cool, used, 1600));
        State untouched = new State(false, 7);
        // A tie, a rule with a blank scope and the default rule each hand back the very same state
        // object.
        assertSame(untouched, BattleAvailabilityPolicy.complete(cool, untouched, "tie", 1000));
        assertSame(untouched, BattleAvailabilityPolicy.complete(new Availability("cooldown", "", "win", 600), untouched, "loss", 1000));
        assertSame(untouched, BattleAvailabilityPolicy.complete(Availability.defaults(), untouched, "win", 1000));
        // A negative end tick is clamped to 0.
        assertEquals(0, new State(false, -9).availableAt());
    }

    @Test
    void battleRuleSettingsNormalizeAndGateItems() {
        // Raw values to normalise: padded mixed-case format and item ids, a duplicate, an invalid
        // id, a number, an oversized limit, a slot order with a repeat and an out-of-range slot,
        // and a zero flee distance.
        BattleRuleSettings rules = BattleRuleSettings.fromJson(JsonParser.parseString("{format:' Doubles ',bannedItems:["
                + "' Minecraft:Emerald ','minecraft:emerald','bad id',5],itemLimit:5000,itemMinTurn:2,itemMaxHpPercent:50,"
                + "trainerSlotOrder:[1,1,3,9],fleeMode:'Distance',fleeDistance:0,megaAllowed:false}").getAsJsonObject());
        // The format is trimmed and lowercased, and it overrides the singles default passed in.
        assertEquals("doubles", rules.effectiveFormat("singles"));
        // Ids are trimmed and lowercased, duplicates collapse, and the invalid id and the number
        // are dropped.
        assertEquals(List.of("minecraft:emerald"), rules.bannedItems());
        // The item limit is capped at 999.
        assertEquals(999, rules.itemLimit());
        // Slot order is padded to six entries; the repeated 1 and the out-of-range 9 become -1.
        assertEquals(List.of(1, -1, 3, -1, -1, -1), rules.trainerSlotOrder());
        // For a party of four, the fixed slots hold members 1 and 3, and the unassigned members 0
        // and 2 fill the free slots in order: [1, 0, 3, 2].
        assertEquals(List.of(1, 0, 3, 2), rules.trainerPartyOrder(4));
        // The flee mode is lowercased and a distance of 0 is raised to 1.
        assertEquals(List.of("distance", 1), List.of(rules.fleeMode(), rules.fleeDistance()));
        // As these cases show, the arguments are item id, items used, turn, current HP and max HP:
        // the banned emerald fails, 30/60 sits exactly at the 50% cap and passes, 31/60 goes over
        // it, and turn 1 is before itemMinTurn 2.
        assertFalse(rules.allowsItem("minecraft:emerald", 0, 2, 30, 60));
        assertTrue(rules.allowsItem("minecraft:apple", 0, 2, 30, 60));
        assertFalse(rules.allowsItem("minecraft:apple", 0, 2, 31, 60));
        assertFalse(rules.allowsItem("minecraft:apple", 0, 1, 30, 60));
        // With megaAllowed false the test expects ultra to be refused and terastal to stay
        // allowed.
        assertFalse(rules.allowsGimmick("ultra"));
        assertTrue(rules.allowsGimmick("terastal"));
        BattleRuleSettings limited = BattleRuleSettings.fromJson(JsonParser.parseString("{itemLimit:1,leadDuel:true,format:'triples',"
                + "trainerSlotOrder:[0,1,2,3,4,5]}").getAsJsonObject());
        // With itemLimit 1 an item passes at zero used and fails once one has been used.
        assertTrue(limited.allowsItem("minecraft:apple", 0, 0, 1, 0) && !limited.allowsItem("minecraft:apple", 1, 0, 0, 0));
        // leadDuel forces singles over both the triples setting and the doubles default, and it
        // wipes the fixed slot order.
        assertEquals("singles", limited.effectiveFormat("doubles"));
        assertEquals(List.of(-1, -1, -1, -1, -1, -1), limited.trainerSlotOrder());
    }

    @Test
    void pokemonCategoriesOverrideLegacyLegendaryFlag() {
        // An explicit category list, even an empty one, wins over legendaryAllowed false.
        var open = BattleRuleSettings.fromJson(JsonParser.parseString("{legendaryAllowed:false,blockedPokemonCategories:[]}").getAsJsonObject());
        assertTrue(open.legendaryAllowed() && open.blockedPokemonCategories().isEmpty());
        var legacy = BattleRuleSettings.fromJson(JsonParser.parseString("{legendaryAllowed:false}").getAsJsonObject());
        // With only the old flag set, both legendary and restricted are blocked.
        assertEquals(Set.of(BattlePokemonCategory.LEGENDARY, BattlePokemonCategory.RESTRICTED), legacy.blockedPokemonCategories());
        var rules = BattleRuleSettings.fromJson(JsonParser.parseString("{blockedPokemonCategories:['legendary','mythical','x']}").getAsJsonObject());
        // A list that contains legendary makes legendaryAllowed report false.
        assertFalse(rules.legendaryAllowed());
        // blockedCategory is given a predicate for the tags a Pokémon has: one tagged legendary
        // and restricted passes here, while one tagged legendary and mythical is reported as
        // LEGENDARY.
        assertNull(rules.blockedCategory(Set.of("legendary", "restricted")::contains));
        assertEquals(BattlePokemonCategory.LEGENDARY, rules.blockedCategory(Set.of("legendary", "mythical")::contains));
    }

    @Test
    void conditionAndRewardSchemaFallBackPerType() {
        // Namespaced condition types are kept after trimming and lowercasing; an unknown plain
        // type falls back to tag, and ADV resolves to advancement.
        assertEquals("mymod:rank", CobbleTrainerRuleSchema.normalizeConditionType(" MyMod:Rank "));
        assertEquals("tag", CobbleTrainerRuleSchema.normalizeConditionType("rank"));
        assertEquals("advancement", CobbleTrainerRuleSchema.normalizeConditionType("ADV"));
        // Reward types do not keep an unknown namespaced id; it falls back to item.
        assertEquals("item", CobbleTrainerRuleSchema.normalizeRewardType("mymod:rank"));
        assertEquals(List.of("has", "not"), CobbleTrainerRuleSchema.conditionOps("cobble_npc:badge_owned"));
        assertEquals("==", CobbleTrainerRuleSchema.conditionDefaultOp("cobble_npc:badge_count"));
        // Ops are trimmed, and an op the type does not accept is replaced by that type's default:
        // has becomes completed for ftb_quest, and give becomes apply for npc_hide.
        assertEquals(">=", CobbleTrainerRuleSchema.validConditionOp("item", " >= "));
        assertEquals("completed", CobbleTrainerRuleSchema.validConditionOp("ftb_quest", "has"));
        assertEquals("apply", CobbleTrainerRuleSchema.validRewardOp("npc_hide", "give"));
        assertEquals("run", CobbleTrainerRuleSchema.validRewardOp("command", "give"));
        // For badge rewards the op grant is not accepted, so it becomes give.
        assertEquals("give", CobbleTrainerRuleSchema.validRewardOp("badge", "grant"));
        // Comparisons need a value while has does not; reward ops are matched regardless of case,
        // so Remove needs no value while set does.
        assertTrue(CobbleTrainerRuleSchema.conditionNeedsValue("item", ">="));
        assertFalse(CobbleTrainerRuleSchema.conditionNeedsValue("item", "has"));
        assertFalse(CobbleTrainerRuleSchema.rewardNeedsValue("stored", "Remove"));
        assertTrue(CobbleTrainerRuleSchema.rewardNeedsValue("stored", "set"));
        // Per-type default values: 0, 5 and an empty string.
        assertEquals(List.of("0", "5", ""), List.of(CobbleTrainerRuleSchema.defaultConditionValue("ftb_task"),
                CobbleTrainerRuleSchema.defaultRewardValue("cobblemon_give"), CobbleTrainerRuleSchema.defaultRewardValue("drm_complete_objective")));
        // An unknown when value falls back to win.
        assertEquals("win", CobbleTrainerRuleSchema.normalizeAfterActionWhen("sometime"));
    }

    @Test
    void afterActionValidationNamesTheFirstBadRound() {
        String ok = "{party:[]}";
        // The second round holds two dialogue actions, and the error message names that round
        // counting from 1.
        var twoDialogues = assertThrows(IllegalArgumentException.class, () -> validate(ok,
                "{afterActions:{list:[{type:'dialogue',key:'a'},{type:'item'},{type:'dialogue',key:'b'}]}}"));
        assertTrue(twoDialogues.getMessage().startsWith("Round 2: only one dialogue"), twoDialogues.getMessage());
        // A drm_complete_objective action with a blank value fails in round 1.
        var objective = assertThrows(IllegalArgumentException.class, () -> validate(
                "{afterActions:{list:[{type:'drm_complete_objective',key:'quest',value:' '}]}}"));
        assertTrue(objective.getMessage().startsWith("Round 1: select a DRM quest"), objective.getMessage());
        // A quest completion with an empty value, alongside a single dialogue, passes validation.
        validate("{afterActions:{list:[{type:'drm_complete_quest',key:'quest',value:''},{type:'dialogue',key:'a'}]}}");
    }

    static void validate(String... rounds) {
        // Joins the given round objects into a rounds array, decodes it and validates the
        // resulting after-actions.
        CobbleTrainerRuleSchema.validateAfterActions(CobbleTrainerJsonCodec.decode("{rounds:[" + String.join(",", rounds) + "]}"));
    }

    @Test
    void trainerJsonDecodeRejectsBadRootVersionAndStatProfiles() {
        // A non-object root and schema versions 0 and 24 are rejected with these exact messages.
        assertEquals("trainer JSON root must be an object", error("[]"));
        assertEquals("unsupported trainer JSON schemaVersion: 0", error("{schemaVersion:0}"));
        assertEquals("unsupported trainer JSON schemaVersion: 24", error("{schemaVersion:24}"));
        // Unknown IV modes are rejected; " Custom " is accepted after trimming and case folding,
        // but a custom profile without speed is still refused.
        assertEquals("IV mode must be random or custom: perfect", error("{rounds:[{party:[{species:'a',ivs:{mode:'perfect'}}]}]}"));
        assertEquals("IV custom profile requires speed", error("{rounds:[{party:[{species:'a',ivs:{mode:' Custom ',hp:1,attack:1,"
                + "defence:1,specialAttack:1,specialDefence:1}}]}]}"));
        // EV values must be integers.
        assertEquals("EV hp must be an integer", error("{rounds:[{party:[{species:'a',evs:{mode:'custom',hp:'x'}}]}]}"));
        String slot = "{species:'cobblemon:a'}";
        String round = "{party:[" + String.join(",", java.util.Collections.nCopies(7, slot)) + "]}";
        // Seventeen rounds of seven members each, followed by a bare 1, decode without error to 16
        // rounds with 6 members in the first, so both lists are capped.
        var data = CobbleTrainerJsonCodec.decode("{rounds:[" + String.join(",", java.util.Collections.nCopies(17, round)) + ",1]}");
        assertEquals(16, data.rounds().size());
        assertEquals(6, data.round(0).party().size());
    }

    @Test
    void legacyWildSaveWithRewardsKeepsItsStoredPokemon() {
        // Builds an old save: wild battle type, a stored Pokémon, and one item reward nested under
        // Options.BattleRules.Rewards.List.
        var pokemon = new net.minecraft.nbt.CompoundTag();
        pokemon.putString("Species", "cobblemon:eevee");
        var reward = new net.minecraft.nbt.CompoundTag();
        reward.putString("Type", "item");
        var list = new net.minecraft.nbt.ListTag();
        list.add(reward);
        var rewards = new net.minecraft.nbt.CompoundTag();
        rewards.put("List", list);
        var battleRules = new net.minecraft.nbt.CompoundTag();
        battleRules.put("Rewards", rewards);
        var options = new net.minecraft.nbt.CompoundTag();
        options.put("BattleRules", battleRules);
        var nbt = new net.minecraft.nbt.CompoundTag();
        nbt.putString("BattleType", "wild");
        nbt.put("Pokemon", pokemon);
        nbt.put("Options", options);
        // Import renames wild to pokemon, keeps the stored species and moves the single reward
        // into round 0's after-actions.
        var data = CobbleTrainerData.fromNbt(nbt);
        assertEquals("pokemon", data.battleType());
        assertEquals("cobblemon:eevee", data.pokemon().species());
        assertEquals(1, data.round(0).afterActions().list().size());
    }

    static String error(String json) {
        // Returns the message of the IllegalArgumentException that decode must throw.
        return assertThrows(IllegalArgumentException.class, () -> CobbleTrainerJsonCodec.decode(json)).getMessage();
    }

    @Test
    void randomPartyFiltersByGenerationTypeRarityAndStage() {
        // The config is passed positionally; as the cases below show, it admits generation 1 and
        // the flying type.
        var config = new RandomTrainerPartyConfig(2, 5, 5, Set.of(1), Set.of("flying"), false, true, false, "middle", 0, "random", "none", false, false, false, 7);
        // Number 17, with a namespaced, mixed-case Flying type that still matches flying.
        var pidgeotto = new RandomTrainerPartyGenerator.Candidate("cobblemon:pidgeotto", 17, Set.of("normal", "Cobblemon:Flying"), false, false, true, true);
        assertTrue(RandomTrainerPartyGenerator.matches(pidgeotto, config));
        // Number 152 falls outside generation 1, a non-flying type fails, the first flag set
        // fails, the second flag set still passes, and the last flag cleared fails.
        assertFalse(RandomTrainerPartyGenerator.matches(new RandomTrainerPartyGenerator.Candidate("a", 152, Set.of("flying"), false, false, true, true), config));
        assertFalse(RandomTrainerPartyGenerator.matches(new RandomTrainerPartyGenerator.Candidate("a", 17, Set.of("normal"), false, false, true, true), config));
        assertFalse(RandomTrainerPartyGenerator.matches(new RandomTrainerPartyGenerator.Candidate("a", 17, Set.of("flying"), true, false, true, true), config));
        assertTrue(RandomTrainerPartyGenerator.matches(new RandomTrainerPartyGenerator.Candidate("a", 17, Set.of("flying"), false, true, true, true), config));
        assertFalse(RandomTrainerPartyGenerator.matches(new RandomTrainerPartyGenerator.Candidate("a", 17, Set.of("flying"), false, false, true, false), config));
        var pool = List.of(pidgeotto, new RandomTrainerPartyGenerator.Candidate("b", 1, Set.of(), false, false, false, false));
        // Asking for two from a two-entry pool returns both, whatever order the seeded random
        // gives.
        assertEquals(Set.copyOf(pool), Set.copyOf(RandomTrainerPartyGenerator.selectCandidates(pool, 2, false, new java.util.SplittableRandom(3))));
        // With nothing booted to draw species from, generate reports no_matching_species.
        assertEquals("no_matching_species", RandomTrainerPartyGenerator.generate(config).error());
    }
}
