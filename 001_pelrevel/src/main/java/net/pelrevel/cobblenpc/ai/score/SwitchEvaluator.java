/*
 * Scores one legal switch candidate for the trainer AI and returns an ActionProposal whose score
 * equals the sum of its recorded contributions. evaluate collects the opposing active battlers,
 * works out the weather before and after the candidate enters, and measures the type pressure on
 * the candidate. For voluntary switches it compares that pressure with what the current active
 * faces and weighs switching habits, churn, weather setters, boosts and unfinished team support.
 * Offensive coverage, health, residual-support kits and the brain's slot, ace and phase roles are
 * then added whether or not the switch is forced. The private helpers derive pressure and coverage
 * from TypeChart and DamageImmunityRules.
 */
package net.pelrevel.cobblenpc.ai.score;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.ai.compile.CompiledTrainerBrain;
import net.pelrevel.cobblenpc.ai.runtime.ActionProposal;
import net.pelrevel.cobblenpc.ai.runtime.BattleAbilities;
import net.pelrevel.cobblenpc.ai.runtime.BattleMemory;
import net.pelrevel.cobblenpc.ai.runtime.BattleSnapshot;
import net.pelrevel.cobblenpc.ai.runtime.BattleWeather;
import net.pelrevel.cobblenpc.ai.runtime.GimmickMovePower;
import net.pelrevel.cobblenpc.ai.runtime.LegalActionCollector;
import net.pelrevel.cobblenpc.ai.runtime.ScoreContribution;
import net.pelrevel.cobblenpc.ai.runtime.TypeChart;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class SwitchEvaluator {
    /**
     * forced raises the base score and skips both the whole !forced block and the preserve_slot
     * penalty.
     */
    public ActionProposal evaluate(LegalActionCollector.LegalSwitch candidate,
                                   BattleSnapshot snapshot,
                                   CompiledTrainerBrain brain,
                                   BattleMemory memory,
                                   boolean forced) {
        List<ScoreContribution> contributions = new ArrayList<>();
        // Each add records a contribution and returns its amount, so score always matches the sum
        // of the list. A forced switch starts at 10100 instead of 76.
        double score = add(contributions, "switch_base", forced ? 10_100.0 : 76.0);
        Pokemon incoming = candidate.pokemon().getEffectedPokemon();
        BattleActor owner = candidate.pokemon().getActor();
        BattleSide side = owner.getSide();
        // Only living, present opponents with a battler count. When none remain, the pressure and
        // coverage helpers fall back to snapshot.opponent().
        List<ActiveBattlePokemon> opposing = side.getOppositeSide().getActivePokemon().stream()
                .filter(p -> p != null && p.isAlive() && !p.isGone() && p.getBattlePokemon() != null)
                .toList();
        // The party member whose UUID matches the snapshot's active, or null when the snapshot has
        // no active.
        BattlePokemon outgoing = owner.getPokemonList().stream()
                .filter(p -> snapshot.active() != null && p.getUuid().equals(snapshot.active().uuid()))
                .findFirst().orElse(null);
        String incomingAbility = BattleAbilities.current(candidate.pokemon());
        // projectedWeather keeps the current weather when canSet rejects the weather from the
        // candidate's ability.
        BattleWeather desired = BattleWeather.fromAbility(incomingAbility);
        // The weather as the current active experiences it, worked out with no incoming Pokémon.
        BattleWeather currentWeather = WeatherTactics.effective(
                side, snapshot.weather(), null, "", null);
        BattleWeather projectedWeather = snapshot.weather().canSet(desired)
                ? desired : snapshot.weather();
        BattleWeather incomingWeather = WeatherTactics.effective(
                side, projectedWeather, candidate.pokemon(), incomingAbility, outgoing);
        // The highest type pressure any opposing battler puts on the candidate, under the weather
        // it would face.
        double incomingPressure = defensivePressure(
                opposing, snapshot.opponent(), types(incoming), incomingAbility, incomingWeather);
        if (snapshot.weather().canSet(desired)) {
            double value = WeatherTactics.change(
                    side, snapshot, memory, outgoing, candidate.pokemon(), incomingAbility, desired);
            // If the candidate would take 2× pressure or more, a positive weather gain is cut to
            // 45%; a negative value keeps its full size.
            double safety = incomingPressure >= 2.0 ? 0.45 : 1.0;
            if (value > 0.0) {
                value *= safety;
            }
            score += add(contributions, "weather_switch", value,
                    Map.of("current", snapshot.weather().id(), "desired", desired.id()));
        }
        if (!forced) {
            // Centres the brain's switching trait on 50: a trait of 100 adds +24 and 0 adds -24.
            score += add(contributions, "switch_preference", (brain.switching() - 50) * 0.48);
            List<String> currentTypes = snapshot.active() == null
                    ? List.of()
                    : snapshot.active().types();
            String currentAbility = BattleAbilities.current(outgoing);
            // A recorded tera type replaces the current active's types unless it is stellar.
            if (snapshot.active() != null && !memory.teraType(snapshot.active().uuid()).isEmpty()
                    && !memory.teraType(snapshot.active().uuid()).equals("stellar")) {
                currentTypes = List.of(memory.teraType(snapshot.active().uuid()));
            }
            double currentPressure = defensivePressure(
                    opposing, snapshot.opponent(), currentTypes, currentAbility, currentWeather);
            // Positive when the candidate faces less pressure than the current active. For
            // example, current 2.0 against incoming 0.5 adds (2.0 − 0.5) × 14 = 21.
            score += add(contributions, "incoming_safety",
                    (currentPressure - incomingPressure) * 14.0,
                    Map.of("current", format(currentPressure), "incoming", format(incomingPressure)));
            // Runs only after the opponent has revealed a move. It compares pressure from actual
            // moves and weights each unit by 24 rather than 14.
            if (!memory.revealedOpponentMoves().isEmpty()) {
                double currentRevealed = revealedPressure(
                        memory, opposing, currentTypes, currentAbility, currentWeather);
                double incomingRevealed = revealedPressure(
                        memory, opposing, types(incoming), incomingAbility, incomingWeather);
                score += add(contributions, "revealed_move_safety",
                        (currentRevealed - incomingRevealed) * 24.0,
                        Map.of("current", format(currentRevealed), "incoming", format(incomingRevealed)));
            }
            // The bonus applies at 0.5 or less and the penalty at 2.0 or more; between them
            // neither applies.
            if (incomingPressure <= 0.5) {
                score += add(contributions, "resistant_entry", 12.0);
            }
            if (incomingPressure >= 2.0) {
                score += add(contributions, "unsafe_entry", -18.0);
            }
            if (snapshot.active() != null && snapshot.active().healthRatio() <= 0.30) {
                score += add(contributions, "preserve_low_health_active", 12.0);
            }
            if ("disadvantage".equals(snapshot.phase())) {
                score += add(contributions, "disadvantage_reposition", 6.0);
            }
            // Each earlier voluntary switch costs 8, or 12 with the avoid_switch_churn tactic, so
            // three switches cost -24 or -36.
            double churnPenalty = brain.tactic("avoid_switch_churn") ? -12.0 : -8.0;
            score += add(contributions, "switch_churn", churnPenalty * memory.voluntarySwitches());
            // The live battler matching the snapshot's active among the owner's active slots; null
            // when none matches.
            ActiveBattlePokemon currentActive = candidate.pokemon().getActor().getActivePokemon().stream()
                    .filter(p -> p != null && p.getBattlePokemon() != null
                            && snapshot.active() != null
                            && p.getBattlePokemon().getUuid().equals(snapshot.active().uuid()))
                    .findFirst().orElse(null);
            double stayingDamage = currentActive == null ? 0.0 : TeamTactics.incoming(
                    currentActive, snapshot, memory);
            if (currentActive != null) {
                // Both weather-setter values are added only when positive, so they never lower the
                // score here.
                double preserve = WeatherTactics.preserveSetter(
                        currentActive, snapshot, memory, stayingDamage, incomingPressure);
                if (preserve > 0.0) {
                    score += add(contributions, "preserve_weather_setter", preserve);
                }
                double reclaim = WeatherTactics.reclaimOnReentry(
                        currentActive, candidate.pokemon(), snapshot, memory, incomingPressure);
                if (reclaim > 0.0) {
                    score += add(contributions, "reclaim_weather_on_reentry", reclaim);
                }
            }
            // These penalties apply only when the current active is projected to survive staying
            // in; if it would be knocked out, none of them are added.
            if (currentActive != null
                    && stayingDamage < currentActive.getBattlePokemon().getHealth()) {
                score += add(contributions, "preserve_setup_investment",
                        -TeamTactics.lostBoosts(currentActive.getBattlePokemon()));
                // Leaving is discouraged in two cases: a screen_offense strategy when the active
                // still has a screen move not yet in the allied context, or a trick_room strategy
                // when trick room is not up and the active knows it.
                boolean pendingSupport = brain.strategy("screen_offense")
                        && currentActive.getBattlePokemon().getMoveSet().getMoves().stream()
                        .anyMatch(m -> MoveSemanticRegistry
                                .tags(m.getName(), false, 0)
                                .contains(MoveSemanticRegistry.Tag.SCREEN)
                                && !snapshot.hasContext("allied", m.getName()));
                pendingSupport |= brain.strategy("trick_room")
                        && !snapshot.hasContext("battle", "trickroom")
                        && currentActive.getBattlePokemon().getMoveSet().getMoves().stream()
                        .anyMatch(m -> m.getName().equals("trickroom"));
                if (pendingSupport) {
                    score += add(contributions, "finish_team_support", -24.0);
                }
            }
        }
        // The best chart effectiveness of the candidate's damaging moves against the most
        // favourable opponent, or against the snapshot opponent when none are on the field; 2.0
        // adds 16.
        double coverage = opposing.isEmpty()
                ? offensiveCoverage(incoming, snapshot.opponent())
                : opposing.stream()
                .mapToDouble(p -> offensiveCoverage(incoming, state(p)))
                .max().orElse(0.0);
        score += add(contributions, "offensive_coverage", coverage * 8.0);
        score += add(contributions, "terrain_team_entry",
                TeamTactics.terrainEntry(candidate.pokemon(), snapshot));
        // The fraction is 0 when max health is non-positive. (health − 0.5) × 16 gives +8 at full,
        // -4 at a quarter and -8 at zero.
        double health = candidate.pokemon().getMaxHealth() <= 0 ? 0.0
                : (double) candidate.pokemon().getHealth() / candidate.pokemon().getMaxHealth();
        score += add(contributions, "entry_health", (health - 0.50) * 16.0);
        boolean recovery = false;
        boolean seed = false;
        for (Move move : incoming.getMoveSet()) {
            Set<MoveSemanticRegistry.Tag> tags = MoveSemanticRegistry.tags(
                    move.getName(), move.getPower() > 0.0, 0);
            recovery |= tags.contains(MoveSemanticRegistry.Tag.RECOVERY);
            seed |= move.getName().equals("leechseed");
        }
        // The residual bonus needs both a recovery move and leech seed, at least half health,
        // pressure no worse than neutral, and a known opponent that is not grass type.
        if (recovery && seed && health >= 0.50 && incomingPressure <= 1.0
                && snapshot.opponent() != null
                && !snapshot.opponent().types().contains("grass")) {
            score += add(contributions, "residual_support_entry", 16.0);
            // A rock-type candidate with a sandstorm context gets a further 6.
            if (types(incoming).contains("rock")
                    && snapshot.contexts().contains("battle:weather:sandstorm")) {
                score += add(contributions, "sand_special_bulk", 6.0);
            }
        }
        // Preserved slots are penalised only on voluntary switches.
        if (!forced && brain.preserveSlots().contains(candidate.partyIndex())) {
            score += add(contributions, "preserve_slot", -24.0);
        }
        if (candidate.partyIndex() == brain.aceSlot()
                && snapshot.phase().equals("endgame")) {
            score += add(contributions, "deploy_ace_endgame", 14.0);
        }
        Set<String> roles = brain.rolesForSlot(candidate.partyIndex());
        String phasePlan = brain.phasePlan(snapshot.phase());
        // Role bonuses depend on the phase and on the plan text for that phase; weather and hazard
        // setters are favoured only in the opening.
        if (snapshot.phase().equals("opening")
                && phasePlan.contains("weather")
                && roles.contains("weather_setter")) {
            score += add(contributions, "phase_weather_setter", 12.0);
        }
        if (snapshot.phase().equals("opening")
                && phasePlan.contains("hazard")
                && roles.contains("hazard_setter")) {
            score += add(contributions, "phase_hazard_setter", 12.0);
        }
        if (snapshot.phase().equals("endgame")
                && (roles.contains("cleaner") || roles.contains("setup_sweeper"))) {
            score += add(contributions, "phase_cleaner", 10.0);
        }
        return new ActionProposal("switch:" + candidate.partyIndex(), "switch",
                candidate.response(), score, 0.68, forced, contributions);
    }

    private static double defensivePressure(BattleSnapshot.PokemonState opponent,
                                            List<String> defendingTypes,
                                            String ability,
                                            BattleWeather weather) {
        if (opponent == null || opponent.types().isEmpty()) {
            return 1.0;
        }
        double result = 0.0;
        for (String attackType : opponent.types()) {
            result = Math.max(
                    result,
                    effectiveness(attackType, defendingTypes, ability)
                            * weather.damageMultiplier(attackType)
            );
        }
        return result;
    }

    /**
     * Builds a PokemonState from a live battler so field opponents can go through the same helpers
     * as the snapshot opponent; speed is truncated to an int.
     */
    private static BattleSnapshot.PokemonState state(ActiveBattlePokemon active) {
        BattlePokemon pokemon = active.getBattlePokemon();
        return new BattleSnapshot.PokemonState(
                pokemon.getUuid(),
                pokemon.getEffectedPokemon().getLevel(),
                pokemon.getHealth(),
                pokemon.getMaxHealth(),
                (int) TeamTactics.speed(pokemon),
                types(pokemon.getEffectedPokemon()),
                -1
        );
    }

    /**
     * The worst-case pressure over all opposing battlers, or the snapshot opponent's pressure when
     * none are on the field.
     */
    private static double defensivePressure(List<ActiveBattlePokemon> opponents,
                                            BattleSnapshot.PokemonState fallback,
                                            List<String> types,
                                            String ability,
                                            BattleWeather weather) {
        return opponents.isEmpty()
                ? defensivePressure(fallback, types, ability, weather)
                : opponents.stream()
                .mapToDouble(p -> defensivePressure(state(p), types, ability, weather))
                .max().orElse(1.0);
    }

    /**
     * Returns 0 for a null opponent or a candidate with no damaging moves.
     */
    private static double offensiveCoverage(Pokemon incoming,
                                            BattleSnapshot.PokemonState opponent) {
        if (opponent == null) {
            return 0.0;
        }
        double result = 0.0;
        for (Move move : incoming.getMoveSet()) {
            if (move == null || move.getPower() <= 0.0) {
                continue;
            }
            result = Math.max(result, TypeChart.effectiveness(
                    move.getType().getName(), opponent.types()));
        }
        return result;
    }

    /**
     * Pressure from moves the opponent actually used. With opponents on the field, it takes each
     * one's last move, so index lines up with opponents and foe supplies the attacker and its
     * ability. Otherwise it checks every revealed move with no attacker. Moves without power or
     * type are skipped.
     */
    private static double revealedPressure(BattleMemory memory,
                                           List<ActiveBattlePokemon> opponents,
                                           List<String> defendingTypes,
                                           String ability,
                                           BattleWeather weather) {
        double result = 0.0;
        boolean found = false;
        List<String> moves = opponents.isEmpty()
                ? memory.revealedOpponentMoves()
                : opponents.stream().map(p -> memory.lastOpponentMove(p.getPNX())).toList();
        for (int index = 0; index < moves.size(); index++) {
            MoveTemplate template = Moves.getByNameOrDummy(moves.get(index));
            if (template == null || template.getPower() <= 0.0
                    || template.getElementalType() == null) {
                continue;
            }
            found = true;
            ActiveBattlePokemon foe = opponents.isEmpty() ? null : opponents.get(index);
            String attackerAbility = BattleAbilities.current(foe);
            Pokemon attacker = foe == null ? null : foe.getBattlePokemon().getEffectedPokemon();
            // The attacking type comes from GimmickMovePower, given the attacker, its ability and
            // the weather, rather than straight from the template.
            String type = GimmickMovePower.of(template)
                    .attackTyping(attacker, attackerAbility, weather)
                    .type();
            // The chart value is passed through DamageImmunityRules with the move name and both
            // abilities, which can override it.
            double effect = DamageImmunityRules.apply(
                    template.getName(),
                    type,
                    TypeChart.effectiveness(type, defendingTypes, attackerAbility),
                    attackerAbility,
                    ability,
                    ""
            );
            result = Math.max(result, effect * weather.damageMultiplier(type));
        }
        // Returns a neutral 1.0 when no damaging move was found.
        return found ? result : 1.0;
    }

    /**
     * The chart value is adjusted only for the defender's ability; no move name or attacker
     * ability is given.
     */
    private static double effectiveness(String type, List<String> defendingTypes, String ability) {
        return DamageImmunityRules.apply(
                "", type, TypeChart.effectiveness(type, defendingTypes), "", ability, "");
    }

    private static List<String> types(Pokemon pokemon) {
        return TeamTactics.types(pokemon);
    }

    private static double add(List<ScoreContribution> values, String rule, double amount) {
        return add(values, rule, amount, Map.of());
    }

    private static double add(List<ScoreContribution> values,
                              String rule,
                              double amount,
                              Map<String, String> debug) {
        // The message key is the rule name with a battle_ai. prefix.
        values.add(new ScoreContribution(rule, amount, "battle_ai." + rule, debug));
        return amount;
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
