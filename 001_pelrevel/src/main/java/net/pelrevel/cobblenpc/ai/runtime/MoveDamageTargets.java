/*
 * Works out which living Pokémon a chosen damaging move would hit and how its damage is scaled.
 * The two shorter resolve overloads fill in defaults, the second one working out ability,
 * effective weather and attack type from the move template, and both end in the full overload.
 * That overload asks TerrainDamageRules.expandingForce whether the move should hit all adjacent
 * foes, then picks targets from the candidate's chosen target or the move's target kind. redirect
 * may swap a single chosen target for an adjacent holder of a redirecting ability.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.Targetable;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.pelrevel.cobblenpc.ai.score.TeamTactics;
import net.pelrevel.cobblenpc.ai.score.WeatherTactics;

/**
 * The living Pokémon a damaging move strikes, with its spread damage multiplier
 * and the outcome weight for randomly chosen targets.
 */
public record MoveDamageTargets(
    List<ActiveBattlePokemon> pokemon,
    double damageMultiplier,
    double outcomeWeight
) {
    public static MoveDamageTargets resolve(ActiveBattlePokemon pokemon,
                                            LegalActionCollector.LegalMove move) {
        // With no snapshot, weather falls back to UNKNOWN and memory stays null.
        return resolve(pokemon, move, null);
    }
    public static MoveDamageTargets resolve(ActiveBattlePokemon pokemon,
                                            LegalActionCollector.LegalMove move,
                                            BattleSnapshot battleSnapshot) {
        var template = GimmickMovePower.template(move);
        var ability = BattleAbilities.current(pokemon);
        var weather = battleSnapshot == null ? BattleWeather.UNKNOWN
            : WeatherTactics.effective(pokemon.getSide(), battleSnapshot.weather(),
            null, "", null);
        // A missing template gives an empty type, which turns off redirection.
        var type = template == null ? ""
            : template.attackTyping(pokemon.getBattlePokemon().getEffectedPokemon(),
            ability, weather).type();
        return resolve(pokemon, move, battleSnapshot, null, ability, type);
    }
    public static MoveDamageTargets resolve(ActiveBattlePokemon pokemon,
                                            LegalActionCollector.LegalMove move,
                                            BattleSnapshot battleSnapshot,
                                            BattleMemory memory,
                                            String ability, String type) {
        var target = move.move().getTarget();
        var expanding = TerrainDamageRules.expandingForce(
            pokemon, move.move().getId(), battleSnapshot, memory);
        // This override also changes the spread check below, since allAdjacentFoes counts as
        // spread.
        if (expanding) {
            target = MoveTarget.allAdjacentFoes;
        }
        List<Targetable> targets;
        if (expanding) {
            targets = pokemon.getAdjacentOpponents();
        } else if (move.target() != null) {
            targets = List.of(redirect(pokemon, move, ability, type));
        } else if (target == MoveTarget.randomNormal) {
            targets = pokemon.getAdjacentOpponents();
        } else if (target == MoveTarget.allAdjacent
            || target == MoveTarget.allAdjacentFoes
            || target == MoveTarget.all || target == MoveTarget.foeSide) {
            targets = pokemon.getMultiTargetList(target);
        } else {
            // Other target kinds, such as self or ally moves, strike nobody here.
            targets = List.of();
        }
        // Non-Pokémon targets and empty, fainted or departed slots are dropped, and duplicates are
        // removed.
        var active = targets == null ? List.<ActiveBattlePokemon>of() : targets.stream()
            .filter(ActiveBattlePokemon.class::isInstance)
            .map(ActiveBattlePokemon.class::cast)
            .filter(value -> value.hasPokemon() && value.isAlive() && !value.isGone())
            .distinct()
            .toList();
        // The spread reduction needs either expansion or no chosen target, plus one of three kinds
        // (foeSide is not among them). e.g. allAdjacentFoes against two living foes gives 0.75,
        // and against one gives 1.
        var spread = (expanding || move.target() == null)
            && (target == MoveTarget.allAdjacent
            || target == MoveTarget.allAdjacentFoes || target == MoveTarget.all);
        return new MoveDamageTargets(
            active,
            spread && active.size() > 1 ? 0.75 : 1,
            target == MoveTarget.randomNormal && !active.isEmpty()
                ? 1 / (double) active.size() : 1
        );
    }

    /**
     * Only normal, any and adjacentFoe targets can be redirected, and abilityBypass, stalwart,
     * propellertail and snipeshot keep the chosen target. Electric moves look for lightningrod and
     * water moves for stormdrain. Among the adjacent living Pokémon other than the source that
     * have that ability, the fastest by TeamTactics.speed wins, and if none have it the chosen
     * target stays.
     */
    private static Targetable redirect(ActiveBattlePokemon source,
                                       LegalActionCollector.LegalMove move,
                                       String ability, String type) {
        var target = move.move().getTarget();
        if (target != MoveTarget.normal && target != MoveTarget.any
            && target != MoveTarget.adjacentFoe) {
            return move.target();
        }
        if (MoveMechanics.abilityBypass(ability, move.move().getId())
            || Set.of("stalwart", "propellertail").contains(ability)
            || move.move().getId().equals("snipeshot")) {
            return move.target();
        }
        var redirector = type.equalsIgnoreCase("electric")
            ? "lightningrod" : type.equalsIgnoreCase("water") ? "stormdrain" : "";
        if (redirector.isEmpty()) {
            return move.target();
        }
        return source.getAdjacent().stream()
            .filter(ActiveBattlePokemon.class::isInstance)
            .map(ActiveBattlePokemon.class::cast)
            .filter(value -> value != source && value.hasPokemon() && value.isAlive()
                && !value.isGone()
                && BattleAbilities.current(value).equals(redirector))
            .max(Comparator.comparingDouble(value -> TeamTactics.speed(value.getBattlePokemon())))
            .map(Targetable.class::cast)
            .orElse(move.target());
    }
}
