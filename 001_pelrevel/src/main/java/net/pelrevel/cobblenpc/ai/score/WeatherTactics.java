/*
 * Scores weather decisions for the NPC battle AI: whether to use a weather move, how much a
 * weather change is worth to a side, and whether to switch a weather setter out or back in.
 * `change` compares each living Pokémon's `value` before and after the change. `effective` turns
 * the weather to CLEAR when a Cloud Nine or Air Lock holder is active. `value` adds an offensive
 * power ratio to a payoff from ability and type. `preserveSetter` and `reclaimOnReentry` reduce
 * their bonus by hazard damage from `reentryDamage` and by how many teammates could set the same
 * weather.
 */
package net.pelrevel.cobblenpc.ai.score;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.EnumSet;
import java.util.List;

import net.pelrevel.cobblenpc.ai.runtime.BattleAbilities;
import net.pelrevel.cobblenpc.ai.runtime.BattleMemory;
import net.pelrevel.cobblenpc.ai.runtime.BattleSnapshot;
import net.pelrevel.cobblenpc.ai.runtime.BattleWeather;
import net.pelrevel.cobblenpc.ai.runtime.GimmickMovePower;
import net.pelrevel.cobblenpc.ai.runtime.MoveAttackRules;
import net.pelrevel.cobblenpc.ai.runtime.TerrainDamageRules;
import net.pelrevel.cobblenpc.ai.runtime.TypeChart;

public final class WeatherTactics {
    private WeatherTactics() {}

    /**
     * Returns -85 when the weather cannot be set or a living ally already plans a move for the
     * same weather this turn. Otherwise it returns the side's `change` minus a fixed cost of 24. A
     * positive score is cut to 55% when the estimated incoming damage would faint the user; for
     * example, a change of 50 gives 26, or 14.3 if the user would faint.
     */
    public static double move(ActiveBattlePokemon active, BattleSnapshot snapshot, BattleMemory memory, BattleWeather target) {
        if (!snapshot.weather().canSet(target)) return -85;
        BattlePokemon user = active.getBattlePokemon();
        BattleSide side = active.getSide();
        for (ActiveBattlePokemon ally : side.getActivePokemon()) {
            if (ally == active || !living(ally)) continue;
            // The lookup is keyed by the ally's UUID and the current turn, so plans recorded for
            // earlier turns are ignored.
            ShowdownActionResponse planned = memory.plannedAction(ally.getBattlePokemon().getUuid(), snapshot.turn());
            if (planned instanceof MoveActionResponse move && BattleWeather.fromMove(move.getMoveName()) == target) return -85;
        }
        // Null outgoing and entering Pokémon with an empty ability mean the field is judged as it
        // stands, with no switch.
        double score = change(side, snapshot, memory, null, null, "", target) - 24;
        if (score > 0 && TeamTactics.incoming(active, snapshot, memory) >= user.getHealth()) score *= 0.55;
        return score;
    }

    /**
     * Sums the value change for every living, not-gone team member, then subtracts 0.8 times the
     * change for each living foe. The result is clamped to the range -100 to 110, and it is 0 when
     * the current weather cannot be replaced by the target.
     */
    public static double change(
        BattleSide side,
        BattleSnapshot snapshot,
        BattleMemory memory,
        BattlePokemon outgoing,
        BattlePokemon entering,
        String enteringAbility,
        BattleWeather target
    ) {
        BattleWeather current = snapshot.weather();
        if (!current.canSet(target)) return 0;
        // `before` is the weather on the field as it stands. `after` applies the entering
        // Pokémon's ability and skips the entering and outgoing Pokémon when looking for a
        // suppressor on this side.
        BattleWeather before = effective(side, current, null, "", null);
        BattleWeather after = effective(side, target, entering, enteringAbility, outgoing);
        double benefit = 0;
        for (BattleActor actor : side.getActors()) {
            for (BattlePokemon member : actor.getPokemonList()) {
                if (member.getHealth() <= 0 || member.getGone()) continue;
                ActiveBattlePokemon active = slot(side, member);
                // Active members (other than the one leaving) and the entering Pokémon count
                // fully; benched members count at 0.42. For example, a benched member gaining 20
                // adds 8.4.
                double role = member == entering || active != null && member != outgoing ? 1 : 0.42;
                String ability = member == entering ? enteringAbility : BattleAbilities.current(member);
                benefit += role * (value(member, ability, after, true, "") - value(member, ability, before, true, ""));
            }
        }
        // Foes are scored with known=false, so only their last revealed move, or their types,
        // stand in for their moveset.
        for (ActiveBattlePokemon foe : side.getOppositeSide().getActivePokemon()) {
            if (!living(foe)) continue;
            BattlePokemon member = foe.getBattlePokemon();
            String ability = BattleAbilities.current(member);
            String revealed = memory.lastOpponentMove(foe.getPNX());
            benefit -= 0.8 * (value(member, ability, after, false, revealed) - value(member, ability, before, false, revealed));
        }
        return Math.clamp(benefit, -100, 110);
    }

    /**
     * CLEAR and UNKNOWN pass through unchanged. Otherwise the result is CLEAR if the given ability
     * suppresses weather, or if any living active Pokémon on either side has Cloud Nine or Air
     * Lock. On this side, the entering and leaving Pokémon are skipped in that check.
     */
    public static BattleWeather effective(BattleSide side, BattleWeather weather, BattlePokemon entering, String ability, BattlePokemon leaving) {
        if (weather == BattleWeather.CLEAR || weather == BattleWeather.UNKNOWN) return weather;
        if (suppresses(ability) || suppressor(side, entering, leaving) || suppressor(side.getOppositeSide(), null, null)) {
            return BattleWeather.CLEAR;
        }
        return weather;
    }

    /**
     * Gives a bonus for switching the weather setter out so it can set the weather again later.
     * `urgency` is 0 until `stayDamage` reaches half the setter's health and 1 at full health; for
     * example, 75 damage against 100 health gives (0.75-0.5)*2 = 0.5. The bonus is 0 when danger
     * is 2 or more, when the setter has no way to reset the weather, or when hazards would faint
     * it on re-entry.
     */
    static double preserveSetter(ActiveBattlePokemon active, BattleSnapshot snapshot, BattleMemory memory, double stayDamage, double danger) {
        BattlePokemon setter = active.getBattlePokemon();
        double urgency = Math.clamp(stayDamage / setter.getHealth() - 0.5, 0, 0.5) * 2;
        if (urgency == 0 || danger >= 2) return 0;
        EnumSet<BattleWeather> controls = resetOptions(setter);
        if (controls.isEmpty()) return 0;
        double reentry = reentryDamage(active, snapshot, memory);
        if (reentry >= setter.getHealth()) return 0;
        double best = 0;
        BattleSide side = active.getSide();
        for (BattleWeather weather : controls) {
            // Weathers that would be suppressed right now earn nothing.
            if (effective(side, weather, null, "", null) == BattleWeather.CLEAR) continue;
            double value = 0;
            int backups = 0;
            for (BattleActor actor : side.getActors()) {
                for (BattlePokemon member : actor.getPokemonList()) {
                    if (member == setter || member.getHealth() <= 0 || member.getGone()) continue;
                    if (resetOptions(member).contains(weather)) backups++;
                    value += recoveryBenefit(member, weather);
                }
            }
            // The teammates' gain is scaled by 0.8, capped at 38, and divided by 1 + 2 per backup
            // setter. For example, a value of 30 gives 24, or 8 with one backup.
            best = Math.max(best, Math.min(38, value * 0.8) / (1 + 2.0 * backups));
        }
        // The bonus shrinks by the share of health that re-entry hazards would take.
        return best * urgency * (1 - reentry / setter.getHealth());
    }

    /**
     * Values bringing the setter back in so its entry ability replaces the current weather.
     * Returns 0 when the field is CLEAR or UNKNOWN, when the weather cannot be replaced, when
     * danger is 2 or more, when the incoming Pokémon's ability already sets the same weather, or
     * when hazards would faint the setter.
     */
    static double reclaimOnReentry(ActiveBattlePokemon active, BattlePokemon incoming, BattleSnapshot snapshot, BattleMemory memory, double danger) {
        BattlePokemon setter = active.getBattlePokemon();
        BattleSide side = active.getSide();
        String ability = BattleAbilities.onEntry(setter);
        BattleWeather target = BattleWeather.fromAbility(ability);
        BattleWeather current = snapshot.weather();
        if (current == BattleWeather.CLEAR || current == BattleWeather.UNKNOWN || !current.canSet(target) || danger >= 2) return 0;
        if (BattleWeather.fromAbility(BattleAbilities.current(incoming)) == target) return 0;
        double reentry = reentryDamage(active, snapshot, memory);
        if (reentry >= setter.getHealth()) return 0;
        // The setter is treated as entering with its on-entry ability, so the suppressor check and
        // its own value use that ability.
        double value = change(side, snapshot, memory, null, setter, ability, target);
        if (value <= 0) return 0;
        int backups = 0;
        for (BattleActor actor : side.getActors()) {
            for (BattlePokemon member : actor.getPokemonList()) {
                if (member != setter && member.getHealth() > 0 && !member.getGone() &&
                    (BattleWeather.fromAbility(BattleAbilities.current(member)) == target || resetOptions(member).contains(target))) backups++;
            }
        }
        // For example, a value of 60 with no hazards and one backup gives min(56, 33.6) / 2 =
        // 16.8.
        return Math.min(56, value * 0.56) * (1 - reentry / setter.getHealth()) / (1 + backups);
    }

    /**
     * Collects the standard weathers the member can set through its current ability or a move with
     * PP left. Other constants, such as HARSH_SUN or HEAVY_RAIN, are excluded by
     * `standardWeather`.
     */
    private static EnumSet<BattleWeather> resetOptions(BattlePokemon member) {
        EnumSet<BattleWeather> result = EnumSet.noneOf(BattleWeather.class);
        BattleWeather ability = BattleWeather.fromAbility(BattleAbilities.current(member));
        if (standardWeather(ability)) result.add(ability);
        for (Move move : member.getMoveSet()) {
            if (move.getCurrentPp() <= 0) continue;
            BattleWeather weather = BattleWeather.fromMove(move.getName());
            if (standardWeather(weather)) result.add(weather);
        }
        return result;
    }

    private static boolean standardWeather(BattleWeather weather) {
        return switch (weather) {
            case SUN, RAIN, SAND, SNOW, HAIL -> true;
            default -> false;
        };
    }

    /**
     * The member's own value under the weather minus its value under CLEAR, plus a flat bonus for
     * weather-boosted moves with PP left. `copies` is assigned, not summed, so several matching
     * moves still add only one bonus.
     */
    private static double recoveryBenefit(BattlePokemon member, BattleWeather weather) {
        String ability = BattleAbilities.current(member);
        double copies = 0;
        for (Move move : member.getMoveSet()) {
            if (move.getCurrentPp() <= 0) continue;
            String id = move.getName();
            if (weather == BattleWeather.SUN && (id.equals("solarbeam") || id.equals("solarblade"))) copies = 22;
            if (weather == BattleWeather.RAIN && (id.equals("thunder") || id.equals("hurricane"))) copies = 16;
            if ((weather == BattleWeather.SNOW || weather == BattleWeather.HAIL) && id.equals("blizzard")) copies = 16;
        }
        return value(member, ability, weather, true, "") -
            value(member, ability, BattleWeather.CLEAR, true, "") + copies;
    }

    /**
     * Returns HP lost on entry from allied-side Stealth Rock (rock effectiveness / 8) and from
     * Spikes when the Pokémon is grounded. Spikes cost 1/6 for 2 layers, 1/4 for 3, and 1/8 for
     * any other count. Magic Guard or Heavy-Duty Boots make the damage 0. For example, a Pokémon
     * weak to rock on 2 layers with 300 max HP loses (0.25+0.1667)*300 = 125.
     */
    private static double reentryDamage(ActiveBattlePokemon active, BattleSnapshot snapshot, BattleMemory memory) {
        BattlePokemon member = active.getBattlePokemon();
        if (BattleAbilities.current(member).equals("magicguard") ||
            TeamTactics.item(member.getEffectedPokemon()).equals("heavy_duty_boots")) return 0;
        double damage = 0;
        if (snapshot.contexts().contains("allied:hazard:stealthrock")) {
            damage += TypeChart.effectiveness("rock", TeamTactics.defendingTypes(member, memory)) / 8.0;
        }
        if (snapshot.contexts().contains("allied:hazard:spikes") && TerrainDamageRules.grounded(active, snapshot, memory)) {
            damage += switch (memory.hazardLayers(active.getPNX(), "spikes")) {
                case 2 -> 1 / 6.0;
                case 3 -> 0.25;
                default -> 0.125;
            };
        }
        return damage * member.getMaxHealth();
    }

    private static boolean suppressor(BattleSide side, BattlePokemon entering, BattlePokemon leaving) {
        for (ActiveBattlePokemon active : side.getActivePokemon()) {
            if (!living(active)) continue;
            BattlePokemon member = active.getBattlePokemon();
            if (member != entering && member != leaving && suppresses(BattleAbilities.current(member))) return true;
        }
        return false;
    }

    private static boolean suppresses(String ability) {
        return ability.equals("cloudnine") || ability.equals("airlock");
    }

    /**
     * Returns the living active slot holding this member, or null if it is benched or fainted.
     */
    private static ActiveBattlePokemon slot(BattleSide side, BattlePokemon member) {
        for (ActiveBattlePokemon active : side.getActivePokemon()) if (living(active) && member.equals(active.getBattlePokemon())) return active;
        return null;
    }

    private static boolean living(ActiveBattlePokemon active) {
        return active != null && active.getBattlePokemon() != null && active.isAlive() && !active.isGone();
    }

    /**
     * Scores how good a weather is for one Pokémon as offense plus payoff. When its moves are
     * known, offense compares the best damaging move with PP under CLEAR and under the weather.
     * Power is capped at 120 and non-STAB moves are scaled by 0.7. Offense is 42*(active/clear -
     * 1); for example, a 90-power STAB Water move boosted 1.5 by rain gives 42*0.5 = 21.
     */
    private static double value(BattlePokemon member, String ability, BattleWeather weather, boolean known, String revealedMove) {
        Pokemon pokemon = member.getEffectedPokemon();
        List<String> types = TeamTactics.types(pokemon);
        double offense = 0;
        if (known) {
            double clear = 0;
            double active = 0;
            for (Move move : member.getMoveSet()) {
                if (move.getCurrentPp() <= 0 || move.getPower() <= 0) continue;
                GimmickMovePower.Profile profile = GimmickMovePower.of(move.getTemplate());
                MoveAttackRules.Typing base = profile.attackTyping(pokemon, ability, BattleWeather.CLEAR);
                MoveAttackRules.Typing current = profile.attackTyping(pokemon, ability, weather);
                double power = Math.min(120, move.getPower());
                clear = Math.max(clear, power * base.powerMultiplier() * (types.contains(base.type()) ? 1 : 0.7));
                active = Math.max(active, power * current.powerMultiplier() *
                    (types.contains(current.type()) ? 1 : 0.7) * weather.damageMultiplier(current.type()));
            }
            // With no damaging move that has PP, `clear` stays 0 and offense stays 0.
            if (clear > 0) offense = 42 * (active / clear - 1);
        } else {
            // For foes, a revealed damaging move gives 36*(weather ratio - 1). Otherwise each type
            // adds 24*(damage multiplier - 1), averaged over the number of types.
            MoveTemplate revealed = Moves.getByName(revealedMove);
            if (revealed != null && revealed.getPower() > 0) {
                GimmickMovePower.Profile profile = GimmickMovePower.of(revealed);
                MoveAttackRules.Typing base = profile.attackTyping(pokemon, ability, BattleWeather.CLEAR);
                MoveAttackRules.Typing current = profile.attackTyping(pokemon, ability, weather);
                offense = 36 * (current.powerMultiplier() / base.powerMultiplier() * weather.damageMultiplier(current.type()) - 1);
            } else {
                for (String type : types) offense += 24 * (weather.damageMultiplier(type) - 1);
                offense /= Math.max(1, types.size());
            }
        }
        // In sand, Rock types gain 12, while Ground, Steel, Magic Guard and Overcoat users take no
        // penalty and everyone else loses 10. In snow, Ice types gain 10. In hail, Ice types get 0
        // and others lose 10 unless they have Magic Guard or Overcoat.
        double payoff = switch (weather) {
            case SUN, HARSH_SUN -> switch (ability) {
                case "chlorophyll", "solarpower", "protosynthesis", "flowergift", "orichalcumpulse" -> 21;
                case "dryskin" -> -12;
                default -> 0;
            };
            case RAIN, HEAVY_RAIN -> switch (ability) {
                case "swiftswim" -> 21;
                case "dryskin", "raindish", "hydration" -> 12;
                default -> 0;
            };
            case SAND -> switch (ability) {
                case "sandrush", "sandforce", "sandveil" -> 21;
                default -> types.contains("rock") ? 12 :
                    types.contains("ground") || types.contains("steel") || ability.equals("magicguard") || ability.equals("overcoat") ? 0 : -10;
            };
            case SNOW, HAIL -> switch (ability) {
                case "slushrush" -> 21;
                case "icebody", "snowcloak" -> 12;
                default -> types.contains("ice") ? (weather == BattleWeather.SNOW ? 10 : 0) :
                    weather == BattleWeather.HAIL && !ability.equals("magicguard") && !ability.equals("overcoat") ? -10 : 0;
            };
            default -> 0;
        };
        return offense + payoff;
    }
}
