/*
 * Static helpers that the evaluators combine into move scores. Low-level pieces come first: live
 * opposing actives, stage multipliers, effective stats and speed, typing, and held-item and
 * ability ids. The scorers build on them: screen for Reflect, Light Screen and Aurora Veil,
 * trickRoom, setup for the stat-boost moves in BOOSTS, incoming damage estimates, lostBoosts and
 * terrainEntry. BattleMemory supplies revealed information such as the last opponent move, the
 * Tera type and held items. BattleSnapshot supplies context strings, the phase and the turn.
 */
package net.pelrevel.cobblenpc.ai.score;

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.cobblenpc.ai.compile.CompiledTrainerBrain;
import net.pelrevel.cobblenpc.ai.runtime.BattleAbilities;
import net.pelrevel.cobblenpc.ai.runtime.BattleMemory;
import net.pelrevel.cobblenpc.ai.runtime.BattleSnapshot;
import net.pelrevel.cobblenpc.ai.runtime.BattleStatStages;
import net.pelrevel.cobblenpc.ai.runtime.BattleWeather;
import net.pelrevel.cobblenpc.ai.runtime.GimmickMovePower;
import net.pelrevel.cobblenpc.ai.runtime.MoveAttackRules;
import net.pelrevel.cobblenpc.ai.runtime.MoveMechanics;
import net.pelrevel.cobblenpc.ai.runtime.TypeChart;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** Team-relationship primitives shared by the action evaluators. */
public final class TeamTactics {
    private TeamTactics() {}

    public static List<ActiveBattlePokemon> opponents(ActiveBattlePokemon active) {
        // Returns an empty list when active or its actor is null. Otherwise null slots and
        // fainted, gone or empty slots are dropped.
        if (active == null || active.getActor() == null) return List.of();
        return active.getSide().getOppositeSide().getActivePokemon().stream()
                .filter(p -> p != null && p.isAlive() && !p.isGone() && p.getBattlePokemon() != null)
                .toList();
    }

    /**
     * Same clamped stage formula as elsewhere: +1 gives 1.5, -2 gives 0.5.
     */
    public static double stage(int value) {
        int clamped = Math.max(-6, Math.min(6, value));
        return clamped >= 0 ? (2 + clamped) / 2.0 : 2.0 / (2 - clamped);
    }

    /**
     * Stat times the stage multiplier only, with no item or status effects; speed adds those.
     */
    public static double stat(BattlePokemon pokemon, Stats stat) {
        return pokemon.getEffectedPokemon().getStat(stat) * stage(BattleStatStages.stage(pokemon, stat));
    }

    /** Recomputes the stat from the given form's base stats, falling back to the current stat. */
    public static double stat(BattlePokemon member, Stats stat, FormData form) {
        // Falls back to the current stat when there is no form or the form lacks that base stat.
        if (form == null || !form.getBaseStats().containsKey(stat)) return stat(member, stat);
        Pokemon pokemon = member.getEffectedPokemon();
        int base = form.getBaseStats().get(stat);
        // Uses integer arithmetic, so the multiplication happens before /100 truncates. Base 100,
        // IV 31, 252 EVs at level 50: (200 + 31 + 63) * 50 / 100 + 5 = 152.
        int raw = (2 * base + pokemon.getIvs().getEffectiveBattleIV(stat)
                + pokemon.getEvs().getOrDefault(stat) / 4) * pokemon.getLevel() / 100 + 5;
        Nature nature = pokemon.getEffectiveNature();
        // A nature that raises and lowers the same stat is neutral. Otherwise the raised stat gets
        // 1.1 and the lowered stat gets 0.9.
        double natureBoost = nature.getIncreasedStat() == nature.getDecreasedStat() ? 1
                : nature.getIncreasedStat() == stat ? 1.1
                : nature.getDecreasedStat() == stat ? 0.9 : 1;
        // The nature product is floored before the stage multiplier applies, so 152 * 1.1 becomes
        // 167.
        return Math.floor(raw * natureBoost) * stage(BattleStatStages.stage(member, stat));
    }

    /**
     * Adds Choice Scarf (x1.5) and paralysis (x0.5) to the staged stat, with a minimum of 1.
     */
    public static double speed(BattlePokemon pokemon) {
        double value = stat(pokemon, Stats.SPEED);
        if (item(pokemon.getEffectedPokemon()).equals("choice_scarf")) value *= 1.5;
        PersistentStatusContainer status = pokemon.getEffectedPokemon().getStatus();
        if (status != null && status.getStatus().getShowdownName().equals("par")) value *= 0.5;
        return Math.max(1, value);
    }

    public static List<String> types(Pokemon pokemon) {
        List<String> result = new ArrayList<>();
        pokemon.getTypes().forEach(type -> result.add(type.getName().toLowerCase(Locale.ROOT)));
        return result;
    }

    public static List<String> defendingTypes(BattlePokemon pokemon, BattleMemory memory) {
        // A revealed Tera type replaces the Pokémon's own types unless it is empty or Stellar;
        // Stellar keeps the original typing.
        String tera = memory.teraType(pokemon.getUuid());
        return !tera.isEmpty() && !tera.equals("stellar") ? List.of(tera) : types(pokemon.getEffectedPokemon());
    }

    /**
     * Treats Trick Room as lasting five turns from the turn its context was recorded. Set on turn
     * 3 and read on turn 5, it gives 5 - 2 = 3. The result is the maximum over entries, or 0 when
     * there are none. active and its actor must be non-null.
     */
    public static int roomTurns(ActiveBattlePokemon active, BattleSnapshot snapshot) {
        return active.getActor().getBattle().getContextManager()
                .get(BattleContext.Type.ROOM).stream()
                .filter(c -> c.getId().equalsIgnoreCase("trickroom"))
                .mapToInt(c -> Math.max(0, 5 - (snapshot.turn() - c.getTurn())))
                .max().orElse(0);
    }

    public static String item(Pokemon pokemon) {
        ItemStack stack = pokemon.heldItem();
        // Returns the registry path, such as choice_scarf, or an empty string for an empty hand.
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    public static double physicalBias(ActiveBattlePokemon foe, BattleMemory memory) {
        // Gives a 0-1 weight for how likely this foe is to attack physically. A remembered
        // damaging move settles it at 0.95 or 0.05.
        MoveTemplate known = Moves.getByName(memory.lastOpponentMove(foe.getPNX()));
        if (known != null && known.getPower() > 0) {
            return known.getDamageCategory().getName().equalsIgnoreCase("physical") ? 0.95 : 0.05;
        }
        double attack = stat(foe.getBattlePokemon(), Stats.ATTACK);
        double special = stat(foe.getBattlePokemon(), Stats.SPECIAL_ATTACK);
        // Needs a 15% margin to lean either way. Attack 120 against special attack 100 gives 120 >
        // 115, so 0.85; anything closer is 0.5.
        return attack > special * 1.15 ? 0.85 : special > attack * 1.15 ? 0.15 : 0.5;
    }

    public static double screen(ActiveBattlePokemon active, String id, BattleSnapshot snapshot,
                                CompiledTrainerBrain brain, BattleMemory memory) {
        List<ActiveBattlePokemon> foes = opponents(active);
        if (foes.isEmpty()) return -40;
        double relevance = 0;
        for (ActiveBattlePokemon foe : foes) {
            double physical = physicalBias(foe, memory);
            // Aurora Veil covers both categories, so it counts a full 1 per foe. Reflect counts
            // the physical weight and Light Screen the remainder.
            relevance += id.equals("auroraveil") ? 1
                    : id.equals("reflect") ? physical
                    : 1 - physical;
        }
        // Averages over the foes: Reflect against foes weighted 0.85 and 0.15 gives 0.5. Below
        // 0.25 the screen is judged not worth it.
        relevance /= foes.size();
        if (relevance < 0.25) return -35;
        // Counts living party members that have any move tagged SETUP; at most three of them add
        // to the score.
        long sweepers = active.getActor().getPokemonList().stream()
                .filter(p -> p.getHealth() > 0 && !p.getGone())
                .filter(p -> p.getMoveSet().getMoves().stream().anyMatch(m -> MoveSemanticRegistry.tags(m.getName(), false, 0).contains(MoveSemanticRegistry.Tag.SETUP)))
                .count();
        // With relevance 0.5 and two such members: 16 + 30 + 16 = 62. Light Clay adds 12, and the
        // screen_offense strategy adds 20 in the opening phase.
        return 16 + relevance * 60 + Math.min(3, sweepers) * 8
                + (item(active.getBattlePokemon().getEffectedPokemon()).equals("light_clay") ? 12 : 0)
                + (brain.strategy("screen_offense") && snapshot.phase().equals("opening") ? 20 : 0);
    }

    public static double trickRoom(ActiveBattlePokemon active, BattleSnapshot snapshot,
                                   CompiledTrainerBrain brain) {
        List<ActiveBattlePokemon> foes = opponents(active);
        if (foes.isEmpty()) return -50;
        boolean current = snapshot.contexts().contains("battle:room:trickroom");
        int onField = 0;
        int onBench = 0;
        int regressions = 0;
        for (BattleActor actor : active.getSide().getActors()) {
            for (BattlePokemon p : actor.getPokemonList()) {
                if (p.getHealth() <= 0 || p.getGone()) continue;
                // An allied Tailwind doubles own speed before comparison; an opposing one doubles
                // the foes' speed below.
                double own = speed(p) * (snapshot.hasContext("allied", "tailwind") ? 2 : 1);
                // Positive when the slower side of the comparison dominates, which Trick Room rewards.
                int order = 0;
                for (ActiveBattlePokemon foe : foes) {
                    double value = speed(foe.getBattlePokemon())
                            * (snapshot.hasContext("opposing", "tailwind") ? 2 : 1);
                    // order is the number of faster foes minus the number of slower foes; equal
                    // speeds leave it unchanged.
                    if (own < value) order++;
                    else if (own > value) order--;
                }
                // When Trick Room is already up, the sign is inverted, so members currently helped
                // by it count as regressions.
                if (current) order = -order;
                if (order > 0) {
                    // A member counts as on the field only if it is the very object held in one of
                    // its actor's active slots.
                    if (actor.getActivePokemon().stream().anyMatch(a -> a != null
                            && a.getBattlePokemon() == p)) onField++;
                    else onBench++;
                } else if (order < 0) {
                    regressions++;
                }
            }
        }
        // Returns -100 when nobody gains, or when only benched members gain and they do not
        // outnumber the members who would lose.
        if (onField + onBench == 0 || onField == 0 && onBench <= regressions)
            return -100;
        // One field gainer, two bench gainers, one regression and the trick_room strategy with no
        // room up: 28 + 30 + 24 - 8 + 28 = 102.
        return 28 + Math.min(2, onField) * 30 + Math.min(3, onBench) * 12
                - Math.min(3, regressions) * 8
                + (brain.strategy("trick_room") && !current ? 28 : 0);
    }

    public static double incoming(ActiveBattlePokemon active, BattleSnapshot snapshot,
                                  BattleMemory memory) {
        // Defends with the Tera-aware typing from defendingTypes.
        return incoming(active, snapshot, memory, defendingTypes(active.getBattlePokemon(), memory));
    }

    /**
     * Sums, over the live foes, each foe's worst expected damage against active. A remembered
     * damaging move supplies its type, power, accuracy and hit count. Without one, every attacker
     * type is tried at 80 power with accuracy 1 and a single hit.
     */
    public static double incoming(ActiveBattlePokemon active, BattleSnapshot snapshot,
                                  BattleMemory memory, List<String> defendingTypes) {
        double total = 0;
        // The weather is resolved for this side, and its per-type damage multiplier scales the
        // base power below.
        BattleWeather weather = WeatherTactics.effective(active.getSide(), snapshot.weather(), null, "", null);
        for (ActiveBattlePokemon foe : opponents(active)) {
            MoveTemplate known = Moves.getByName(memory.lastOpponentMove(foe.getPNX()));
            boolean hasKnown = known != null && known.getPower() > 0;
            double physicalChance = physicalBias(foe, memory);
            // The remembered move's category wins; otherwise the bias decides, with 0.5 counting
            // as physical.
            boolean physical = hasKnown
                    ? known.getDamageCategory().getName().equalsIgnoreCase("physical")
                    : physicalChance >= 0.5;
            Pokemon attacker = foe.getBattlePokemon().getEffectedPokemon();
            String attackerAbility = BattleAbilities.current(foe);
            GimmickMovePower.Profile knownProfile =
                    hasKnown ? GimmickMovePower.of(known) : null;
            MoveAttackRules.Typing typing = hasKnown
                    ? knownProfile.attackTyping(attacker, attackerAbility, weather)
                    : null;
            List<String> attackingTypes = hasKnown ? List.of(typing.type()) : types(attacker);
            double accuracy = hasKnown ? MoveMechanics.accuracy(foe, active, knownProfile, attackerAbility, weather) : 1;
            double basePower = hasKnown ? known.getPower() * typing.powerMultiplier() : 80;
            double hits = hasKnown ? MoveAttackRules.hits(known.getName(),
                    attackerAbility,
                    memory.heldItem(foe.getBattlePokemon()),
                    accuracy).expected() : 1;
            String defenderItem = memory.heldItem(active.getBattlePokemon());
            // Under Gravity an Air Balloon does not lift its holder, so the item is dropped before
            // the immunity rules see it.
            if (snapshot.hasContext("battle", "gravity") && defenderItem.equals("airballoon")) {
                defenderItem = "";
            }
            double worst = 0;
            for (String revealedType : attackingTypes) {
                double typeScale = DamageImmunityRules.apply(
                        hasKnown ? known.getName() : "",
                        revealedType,
                        TypeChart.effectiveness(revealedType, defendingTypes,
                                attackerAbility),
                        attackerAbility,
                        BattleAbilities.current(active),
                        defenderItem);
                // Same-type attack bonus is 1.5 when the attacker's own types include the
                // attacking type.
                double stab = types(attacker).contains(revealedType) ? 1.5 : 1;
                double damage = DamageEstimator.estimate(attacker.getLevel(),
                        basePower * weather.damageMultiplier(revealedType),
                        stat(foe.getBattlePokemon(), physical ? Stats.ATTACK : Stats.SPECIAL_ATTACK),
                        stat(active.getBattlePokemon(), physical ? Stats.DEFENCE : Stats.SPECIAL_DEFENCE),
                        stab, typeScale, accuracy).expected() * hits;
                boolean screened = snapshot.hasContext("allied", "auroraveil")
                        || snapshot.hasContext("allied", physical ? "reflect" : "lightscreen");
                // Screens cut damage to 2/3 when the side's active list has more than one slot,
                // and to half otherwise.
                if (screened) damage *= active.getSide().getActivePokemon().size() > 1 ? 2.0 / 3.0 : 0.5;
                worst = Math.max(worst, damage);
            }
            total += worst;
        }
        return total;
    }

    /**
     * Maps each setup move id to the stats it raises; ids missing from the map score -15 in setup.
     */
    private static final Map<String, List<Stats>> BOOSTS = Map.ofEntries(
            Map.entry("swordsdance", List.of(Stats.ATTACK)),
            Map.entry("nastyplot", List.of(Stats.SPECIAL_ATTACK)),
            Map.entry("calmmind", List.of(Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE)),
            Map.entry("stockpile", List.of(Stats.DEFENCE, Stats.SPECIAL_DEFENCE)),
            Map.entry("dragondance", List.of(Stats.ATTACK, Stats.SPEED)),
            Map.entry("quiverdance", List.of(Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED)),
            Map.entry("shellsmash", List.of(Stats.ATTACK, Stats.SPECIAL_ATTACK, Stats.SPEED)),
            Map.entry("bulkup", List.of(Stats.ATTACK, Stats.DEFENCE)),
            Map.entry("coil", List.of(Stats.ATTACK, Stats.DEFENCE)),
            Map.entry("irondefense", List.of(Stats.DEFENCE)),
            Map.entry("agility", List.of(Stats.SPEED)),
            Map.entry("rockpolish", List.of(Stats.SPEED)),
            Map.entry("bellydrum", List.of(Stats.ATTACK)));

    public static double setup(ActiveBattlePokemon active, String id, BattleSnapshot snapshot,
                               CompiledTrainerBrain brain, BattleMemory memory) {
        List<Stats> desired = BOOSTS.getOrDefault(id, List.of());
        if (desired.isEmpty()) return -15;
        BattlePokemon pokemon = active.getBattlePokemon();
        // Checks whether the moveset has any damaging physical move, and separately any special
        // one, to decide which attack boosts matter.
        boolean physical = pokemon.getMoveSet().getMoves().stream().anyMatch(m ->
                m.getPower() > 0 && m.getTemplate().getDamageCategory().getName().equalsIgnoreCase("physical"));
        boolean special = pokemon.getMoveSet().getMoves().stream().anyMatch(m ->
                m.getPower() > 0 && m.getTemplate().getDamageCategory().getName().equalsIgnoreCase("special"));
        // Keeps only the stats that would pay off: no Attack without physical moves, no Special
        // Attack without special moves, and no Speed under Trick Room.
        List<Stats> useful = desired.stream()
                .filter(s -> s != Stats.ATTACK || physical)
                .filter(s -> s != Stats.SPECIAL_ATTACK || special)
                .filter(s -> s != Stats.SPEED || !snapshot.contexts().contains("battle:room:trickroom"))
                .toList();
        // Returns -10000 when nothing useful remains or every useful stat is already at +6.
        if (useful.isEmpty() || useful.stream().allMatch(s -> BattleStatStages.stage(pokemon, s) >= 6)) {
            return -10000;
        }
        double hp = pokemon.getHealth();
        double danger = incoming(active, snapshot, memory);
        // Shell Smash also lowers the user's defenses, so danger rises by half unless a White Herb
        // is held.
        if (id.equals("shellsmash") && !item(pokemon.getEffectedPokemon()).equals("white_herb")) danger *= 1.5;
        // Belly Drum costs half the maximum HP, so the check uses what would remain.
        if (id.equals("bellydrum")) hp -= pokemon.getMaxHealth() * 0.5;
        // Returns -90 when the move would faint the user or the expected hit takes at least 90% of
        // the remaining HP.
        if (hp <= 0 || danger >= hp * 0.9) return -90;
        // The highest positive stage among the useful stats costs 22 per stage. Swords Dance at +2
        // with low danger scores 36 + 8 - 44 + 18 = 18.
        int investment = useful.stream().mapToInt(s -> Math.max(0, BattleStatStages.stage(pokemon, s))).max().orElse(0);
        double value = 36 + Math.min(3, useful.size()) * 8 - investment * 22;
        if (danger < hp * 0.45) value += 18;
        if (snapshot.hasContext("allied", "reflect") || snapshot.hasContext("allied", "lightscreen")
                || snapshot.hasContext("allied", "auroraveil")) value += 20;
        if (brain.strategy("screen_offense") || brain.strategy("setup_sweep")) value += 14;
        return value;
    }

    /**
     * Sums positive stages over five stats at 12 each, capped at 60; negative stages and null give
     * nothing. +2 Attack and +1 Speed give 36.
     */
    public static double lostBoosts(BattlePokemon pokemon) {
        if (pokemon == null) return 0;
        int investment = 0;
        for (Stats stat : List.of(Stats.ATTACK, Stats.SPECIAL_ATTACK, Stats.DEFENCE,
                Stats.SPECIAL_DEFENCE, Stats.SPEED)) {
            investment += Math.max(0, BattleStatStages.stage(pokemon, stat));
        }
        return Math.min(60, investment * 12.0);
    }

    public static double terrainEntry(BattlePokemon incoming, BattleSnapshot snapshot) {
        Pokemon pokemon = incoming.getEffectedPokemon();
        String seedTerrain = switch (item(pokemon)) {
            case "grassy_seed" -> "grassyterrain";
            case "electric_seed" -> "electricterrain";
            case "psychic_seed" -> "psychicterrain";
            case "misty_seed" -> "mistyterrain";
            default -> "";
        };
        List<BattlePokemon> party = incoming.getActor().getPokemonList();
        if (!seedTerrain.isEmpty()) {
            // The incoming Pokémon's seed activates at once if its terrain is already up, which
            // scores 24.
            if (snapshot.hasContext("battle", seedTerrain)) return 24;
            // Turns a terrain id into its setter's ability id, such as grassyterrain into
            // grassysurge.
            String setter = seedTerrain.replace("terrain", "surge");
            // A living teammate flagged to switch in with the matching surge will set the terrain,
            // which scores 20. If the setter is in the party but not switching in, the score is
            // -30.
            if (party.stream().anyMatch(p -> p.getHealth() > 0 && !p.getGone()
                    && p.getWillBeSwitchedIn() && ability(p.getEffectedPokemon()).equals(setter))) return 20;
            if (party.stream().anyMatch(p -> p.getHealth() > 0 && !p.getGone()
                    && ability(p.getEffectedPokemon()).equals(setter))) return -30;
        }
        // The incoming Pokémon may itself set a terrain that is not up yet. Any living party
        // member holding the matching seed, such as grassy_seed, then scores 28; this includes the
        // incoming Pokémon.
        String terrain = switch (ability(pokemon)) {
            case "grassysurge" -> "grassyterrain";
            case "electricsurge" -> "electricterrain";
            case "psychicsurge" -> "psychicterrain";
            case "mistysurge" -> "mistyterrain";
            default -> "";
        };
        if (!terrain.isEmpty() && !snapshot.hasContext("battle", terrain)) {
            String seed = terrain.replace("terrain", "_seed");
            if (party.stream().anyMatch(p -> p.getHealth() > 0 && !p.getGone()
                    && item(p.getEffectedPokemon()).equals(seed))) return 28;
        }
        return 0;
    }

    private static String ability(Pokemon pokemon) {
        // Returns the normalized ability name, or an empty string when there is no ability.
        return pokemon.getAbility() == null ? ""
                : MoveSemanticRegistry.normalize(pokemon.getAbility().getName());
    }
}
