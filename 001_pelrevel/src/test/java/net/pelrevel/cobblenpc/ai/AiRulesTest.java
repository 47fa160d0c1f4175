/*
 * Calls the trainer AI's pure scoring helpers directly, with no server boot. It covers the damage
 * estimate, ability and item immunities, the type chart, and how weather, abilities and move
 * exceptions change a move's type and power. It also covers multi-hit counts, gimmick bonuses, a
 * stat-stage tracker fed raw battle-protocol lines, and the role and support class of bag items.
 * Each test stands alone, except that the bag-item test registers items into the game's global
 * item registry.
 */
package net.pelrevel.cobblenpc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.BagItems;
import com.cobblemon.mod.common.item.battle.BagItem;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.pelrevel.cobblenpc.ai.runtime.TrainerBattleItemRules;
import net.pelrevel.cobblenpc.ai.runtime.TrainerBattleItemRules.Role;
import net.pelrevel.cobblenpc.ai.runtime.TrainerBattleItemRules.Support;
import net.pelrevel.cobblenpc.ai.runtime.BattleWeather;
import net.pelrevel.cobblenpc.ai.runtime.GimmickDecisionRules;
import net.pelrevel.cobblenpc.ai.runtime.MoveAttackRules;
import net.pelrevel.cobblenpc.ai.runtime.MoveAttackRules.Hits;
import net.pelrevel.cobblenpc.ai.runtime.MoveAttackRules.Typing;
import net.pelrevel.cobblenpc.ai.runtime.StatStageTracker;
import net.pelrevel.cobblenpc.ai.runtime.TypeChart;
import net.pelrevel.cobblenpc.ai.score.DamageEstimator;
import net.pelrevel.cobblenpc.ai.score.DamageImmunityRules;
import org.junit.jupiter.api.Test;

/** Pure scoring rules the trainer AI rests on (no boot): damage, immunities, typing, hit counts, gimmicks, stat stages. */
class AiRulesTest {
    /**
     * Negative infinity is what the gimmick rules return for a gimmick they rule out, rather than
     * a low finite score.
     */
    static final double NO = Double.NEGATIVE_INFINITY;

    @Test
    void damageEstimateUsesFormulaRollAndAccuracy() {
        // At level 50, power 80 and equal attack and defense, the base is (2·50/5+2)·80/50+2 =
        // 37.2. Times 1.5 and 2.0 this gives the 111.6 maximum. The minimum applies the 0.85 low
        // roll, and the expected value applies the 0.925 mean roll and then the 85% accuracy.
        var hit = DamageEstimator.estimate(50, 80, 100, 100, 1.5, 2.0, 85);
        assertEquals(111.6, hit.maximum(), 1e-9);
        assertEquals(111.6 * 0.85, hit.minimum(), 1e-9);
        assertEquals(111.6 * 0.925 * 0.85, hit.expected(), 1e-9);
        assertEquals(0.66, hit.confidence());
        // Accuracy 0 adds no accuracy factor, so only the mean roll is left. An effectiveness of 0
        // zeroes every figure and lowers confidence to 0.35.
        assertEquals(37.2 * 0.925, DamageEstimator.estimate(50, 80, 100, 100, 1, 1, 0).expected(), 1e-9);
        assertEquals(new DamageEstimator.Estimate(0, 0, 0, 0.35), DamageEstimator.estimate(50, 80, 100, 100, 1, 0, 1));
    }

    @Test
    void immunitiesFollowBalloonBypassAndWonderGuardOrder() {
        // Mold Breaker gets the ground move past Levitate, but the air balloon still grants
        // immunity, so only the item-free case keeps 2.0.
        assertEquals(0.0, DamageImmunityRules.apply("earthquake", "ground", 2, "moldbreaker", "levitate", "cobblemon:air_balloon"));
        assertEquals(2.0, DamageImmunityRules.apply("earthquake", "ground", 2, "moldbreaker", "levitate", null));
        // Ability names still match with a namespace prefix, a space and capitals, so
        // cobblemon:Volt Absorb absorbs the electric move.
        assertEquals(0.0, DamageImmunityRules.apply("thunderbolt", "Electric", 1, null, "cobblemon:Volt Absorb", null));
        // Under Wonder Guard only a multiplier above 1 gets through: neutral Tackle drops to 0 and
        // the 2.0 fighting hit stays. Sunsteel Strike keeps its 0.5 because it gets past the
        // ability.
        assertEquals(0.5, DamageImmunityRules.apply("sunsteelstrike", "steel", 0.5, "", "wonderguard", null));
        assertEquals(0.0, DamageImmunityRules.apply("tackle", "normal", 1, "", "Wonder Guard", ""));
        assertEquals(2.0, DamageImmunityRules.apply("tackle", "fighting", 2, "", "wonderguard", ""));
    }

    @Test
    void typeChartMultipliesAndScrappySkipsGhostOnly() {
        // Effectiveness multiplies across both defending types, 2 × 2 = 4. Type names are trimmed
        // and case-folded, and an unknown attacking type is neutral at 1.0. Scrappy lifts only the
        // ghost immunity, so rock's 0.5 remains.
        assertEquals(4.0, TypeChart.effectiveness("ice", List.of("dragon", "flying")));
        assertEquals(2.0, TypeChart.effectiveness(" Fire ", "GRASS"));
        assertEquals(0.0, TypeChart.effectiveness("normal", List.of("ghost", "rock"), ""));
        assertEquals(0.5, TypeChart.effectiveness("normal", List.of("ghost", "rock"), "scrappy"));
        assertEquals(1.0, TypeChart.effectiveness("shadow", "grass"));
    }

    @Test
    void moveTypingAppliesWeatherExceptionsAndAbilitiesInOrder() {
        // In rain Weather Ball becomes water with a doubled power factor. Strong winds, or sun
        // with the last flag set, leave it normal at 1.0.
        assertEquals(new Typing("water", 2.0), MoveAttackRules.typing("weatherball", "normal", "", BattleWeather.RAIN, false));
        assertEquals(new Typing("normal", 1.0), MoveAttackRules.typing("weatherball", "normal", "", BattleWeather.STRONG_WINDS, false));
        assertEquals(new Typing("normal", 1.0), MoveAttackRules.typing("weatherball", "normal", "", BattleWeather.SUN, true));
        // Judgment is exempt from Pixilate. Normalize makes any move normal with a 1.2 factor, and
        // Pixilate turns only normal moves into fairy at 1.2.
        assertEquals(new Typing("normal", 1.0), MoveAttackRules.typing("judgment", "normal", "pixilate", BattleWeather.CLEAR, false));
        assertEquals(new Typing("normal", 1.2), MoveAttackRules.typing("flamethrower", "fire", "normalize", BattleWeather.CLEAR, false));
        assertEquals(new Typing("fairy", 1.2), MoveAttackRules.typing("tackle", "normal", "pixilate", BattleWeather.CLEAR, false));
        assertEquals(new Typing("fire", 1.0), MoveAttackRules.typing("flamethrower", "fire", "pixilate", BattleWeather.CLEAR, false));
    }

    @Test
    void hitCountsFollowAbilityItemAndAccuracy() {
        // Hits hold the minimum, maximum and expected count. Skill Link fixes 5, and Loaded Dice
        // gives 4 to 5 with mean 4.5. The plain 2–5 spread's 3.1 matches weights of 35/35/15/15
        // percent: 0.7 + 1.05 + 0.6 + 0.75.
        assertEquals(new Hits(5, 5, 5), MoveAttackRules.hits("bulletseed", "skilllink", "", 1));
        assertEquals(new Hits(4, 5, 4.5), MoveAttackRules.hits("bulletseed", "", "loadeddice", 1));
        assertEquals(new Hits(2, 5, 3.1), MoveAttackRules.hits("bulletseed", "", "", 1));
        assertEquals(new Hits(2, 2, 2), MoveAttackRules.hits("doublekick", "", "", 1));
        assertEquals(new Hits(3, 3, 3), MoveAttackRules.hits("surgingstrikes", "", "", 1));
        // Triple Axel counts in units of its first hit, worth 1, 2 and 3, and each later hit needs
        // another accuracy check: 1 + 2·0.9 + 3·0.81 = 5.23. Loaded Dice gives the full 1 + 2 + 3
        // = 6.
        assertEquals(5.23, MoveAttackRules.hits("tripleaxel", "", "", 0.9).expected(), 1e-9);
        assertEquals(new Hits(6, 6, 6), MoveAttackRules.hits("tripleaxel", "", "loadeddice", 0.9));
        // Skill Link with Loaded Dice gives Population Bomb a 4 to 10 range and an expected 7 at
        // 0.9 accuracy, while single-hit Tackle ignores both.
        assertEquals(new Hits(4, 10, 7), MoveAttackRules.hits("populationbomb", "skilllink", "loadeddice", 0.9));
        assertEquals(new Hits(10, 10, 10), MoveAttackRules.hits("populationbomb", "", "", 1));
        // With each later hit needing another 0.9 check, the expected count is 1 + 0.9 + … + 0.9⁹
        // = (1 − 0.9¹⁰)/0.1 ≈ 6.51.
        assertEquals((1 - Math.pow(0.9, 10)) / 0.1, MoveAttackRules.hits("populationbomb", "", "", 0.9).expected(), 1e-9);
        assertEquals(new Hits(1, 1, 1), MoveAttackRules.hits("tackle", "skilllink", "loadeddice", 1));
    }

    @Test
    void gimmickBonusesGateAndScore() {
        // Both the eight- and nine-argument forms of bonus are exercised here; NO marks a blocked
        // gimmick, and the other results are finite scores that can be negative.
        assertEquals(18.0, GimmickDecisionRules.bonus("ultra", false, true, 0.1, 0, true, 0, 0));
        assertEquals(NO, GimmickDecisionRules.bonus("terastal", true, true, 1, 1, false, 5, 0.4));
        assertEquals(1.0, GimmickDecisionRules.bonus("terastal", true, true, 1, 1, false, 0, 0.5));
        assertEquals(NO, GimmickDecisionRules.bonus("terastal", true, false, 1, 1, false, 0, 0, 0));
        assertEquals(-4.0, GimmickDecisionRules.bonus("terastal", true, false, 1, 1, true, 0, 1, 4));
        assertEquals(NO, GimmickDecisionRules.bonus("max", true, false, 0.14, 1, false, 0, 0));
        assertEquals(0.0, GimmickDecisionRules.bonus("max", true, true, 0.25, 1, false, 0, 0));
        assertEquals(6.0, GimmickDecisionRules.bonus("max", true, false, 0.30, 1, true, 0, 0));
        assertEquals(NO, GimmickDecisionRules.bonus("zmove", false, false, 1, 1, false, 0, 0, 0));
        assertEquals(-7.0, GimmickDecisionRules.bonus("zmove", false, false, 1, 1, true, 0, 0, 15));
        assertEquals(NO, GimmickDecisionRules.bonus("dynamax", true, false, 1, 1, false, 9, 9, 9));
    }

    @Test
    void statStagesClampPassAndResetOnSwitches() {
        String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString(), c = UUID.randomUUID().toString();
        StatStageTracker t = new StatStageTracker();
        // Player a is switched in with its id in capitals but read back in lower case, so matching
        // ignores case. Atk +5 then +2 clamps at 6, the bogus stat is dropped, and the def boost
        // sent twice after the split line counts once.
        t.observe("|switch|p1a: " + a.toUpperCase() + "|X|100/100\n|switch|p2a: " + c + "|Z|100/100\n"
                + "|-boost|p1a: " + a + "|atk|5\n|-boost|p1a|atk|2\n|-unboost|p1a|spe|2\n|-boost|p1a|bogus|1\n"
                + "|split|p1\n|-boost|p1a|def|1\n|-boost|p1a|def|1\n|-boost|p2a|spa|3\n"
                + "|-swapboost|p1a|p2a: " + c + "|spa, spe");
        // Swapboost exchanges spa and spe. Before it, a had spa 0 and spe −2, and c had spa 3 and
        // spe 0; afterwards a holds spa 3 and c holds spe −2.
        assertEquals(6, t.stage(a, "atk"));
        assertEquals(1, t.stage(a, "def"));
        assertEquals(3, t.stage(a, "spa"));
        assertEquals(-2, t.stage(c, "spe"));
        // Baton Pass followed by a switch hands a's stages to b, and a leaves with its stages
        // reset.
        t.observe("|move|p1a|Baton Pass|p1a\n|switch|p1a: " + b + "|Y|100/100");
        assertEquals(6, t.stage(b, "atk"));
        assertEquals(0, t.stage(a, "atk"));
        // A turn line between Baton Pass and the switch cancels the pass, so a returns at 0 and b,
        // switched out, is reset too.
        t.observe("|move|p1a|Baton Pass|p1a\n|turn|3\n|switch|p1a: " + a + "|X|100/100");
        assertEquals(0, t.stage(a, "atk"));
        assertEquals(0, t.stage(b, "atk"));
        // Setboost fixes atk at 4, then invertboost flips it to −4.
        t.observe("|-setboost|p1a|atk|4\n|-invertboost|p1a");
        assertEquals(-4, t.stage(a, "atk"));
        // A drag counts as a plain switch-in, so b arrives with no stages.
        t.observe("|drag|p1a: " + b + "|Y|100/100");
        assertEquals(0, t.stage(b, "atk"));
        // Clearallboost resets c's stages while the tracker still knows c.
        t.observe("|-clearallboost");
        assertEquals(0, t.stage(c, "spe"));
        assertTrue(t.knows(c));
    }

    @Test
    void bagItemsAreClassifiedByRoleAndSupport() {
        // One converter that allows every use, so each registered item is battle-compatible. The
        // roles asserted below can differ only through the item ids.
        BagItem bag = new BagItem() {
            public String getItemName() { return "x"; }
            public boolean canUse(net.minecraft.world.item.ItemStack s, com.cobblemon.mod.common.api.battles.model.PokemonBattle b,
                    com.cobblemon.mod.common.battles.pokemon.BattlePokemon t) { return true; }
        };
        for (String path : new String[] {"potion", "max_ether", "max_elixir", "revival_herb", "x_attack", "fancy_charm"}) {
            Item item = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", path), new Item(new Item.Properties()));
            BagItems.register(stack -> stack.is(item), stack -> bag);
        }
        // Inspect trims and lower-cases the input and adds the cobblemon namespace, the same
        // namespace the items were registered under, so " Potion " becomes cobblemon:potion.
        var potion = TrainerBattleItemRules.inspect(" Potion ");
        assertEquals(List.of("cobblemon:potion", Role.HEALING, Support.SUPPORTED), List.of(potion.itemId(), potion.role(), potion.support()));
        assertTrue(potion.automaticSupported());
        // Max Ether is marked as needing a move selection, while Max Elixir covers all moves and
        // is supported as is.
        assertEquals(List.of(Role.REQUIRES_MOVE_SELECTION, Support.REQUIRES_MOVE_SELECTION), roleAndSupport("max_ether"));
        assertEquals(List.of(Role.PP_ALL, Support.SUPPORTED), roleAndSupport("max_elixir"));
        assertEquals(List.of(Role.REVIVE, Support.SUPPORTED), roleAndSupport("revival_herb"));
        assertEquals(List.of(Role.BATTLE_BOOST, Support.SUPPORTED), roleAndSupport("x_attack"));
        // Fancy Charm is registered and battle-compatible but has no known role, so automatic use
        // is unsupported.
        var charm = TrainerBattleItemRules.inspect("fancy_charm");
        assertEquals(List.of(Role.UNKNOWN, Support.UNSUPPORTED_AUTOMATIC), List.of(charm.role(), charm.support()));
        assertTrue(charm.battleCompatible() && !charm.automaticSupported());
        // The apple exists but has no bag-item converter. An unregistered id is still normalised
        // before being reported missing, and a space makes an id invalid.
        assertEquals(Support.NOT_BATTLE_ITEM, TrainerBattleItemRules.inspect("minecraft:apple").support());
        var missing = TrainerBattleItemRules.inspect("Nothing_Here");
        assertEquals(List.of("cobblemon:nothing_here", Support.MISSING_ITEM), List.of(missing.itemId(), missing.support()));
        assertEquals(Support.INVALID_ID, TrainerBattleItemRules.inspect("bad id").support());
    }

    static List<Object> roleAndSupport(String id) {
        var inspection = TrainerBattleItemRules.inspect(id);
        return List.of(inspection.role(), inspection.support());
    }
}
