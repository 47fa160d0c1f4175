/*
 * Gathers a point-in-time summary of a battle from one side's point of view: the acting Pokémon,
 * the first living opposing active Pokémon, HP totals for both sides, a coarse phase label and a
 * set of scoped context tags. capture first brings per-battle tracked state up to date from the
 * message log. It then summarizes each side once and uses those summaries both for the phase label
 * and for the snapshot's ratio and remaining-count fields. Context tags go into an
 * insertion-ordered set in battle, allied, opposing order, so duplicates collapse and the order
 * stays stable.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.interpreter.ContextManager;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class BattleSnapshotFactory {
    private BattleSnapshotFactory() {}

    public static BattleSnapshot capture(
        ActiveBattlePokemon active,
        PokemonBattle battle,
        BattleSide side
    ) {
        // Called before anything is read, so trackers such as the stat-stage replay have consumed
        // every message logged so far.
        BattleStatStages.capture(battle);
        BattleAbilities.capture(battle);
        var opponent = firstLiving(side.getOppositeSide().getActivePokemon());
        var allied = summarize(side);
        var opposing = summarize(side.getOppositeSide());
        // With no active Pokémon or no actor, the party is empty and any party index in the state
        // would stay -1.
        var party = active != null && active.getActor() != null ? active.getActor().getPokemonList() : List.<BattlePokemon>of();
        var activeState = state(active, party);
        // The opponent's party index is looked up in the opponent's own actor's list, not in the
        // allied party.
        var opponentState = opponent != null ? state(opponent, opponent.getActor().getPokemonList()) : null;
        var phase = phase(battle.getTurn(), allied, opposing);
        var contexts = new LinkedHashSet<String>();
        collectContexts(contexts, battle.getContextManager(), "battle");
        collectContexts(contexts, side.getContextManager(), "allied");
        collectContexts(contexts, side.getOppositeSide().getContextManager(), "opposing");
        return new BattleSnapshot(
            battle.getBattleId(), battle.getTurn(), phase, activeState, opponentState,
            allied.healthRatio(), opposing.healthRatio(), allied.remaining(), opposing.remaining(), contexts
        );
    }

    /**
     * Returns null if any link from the slot to the effected Pokémon is absent. The index is the
     * position in party matched by UUID, or -1 if no member matches.
     */
    private static BattleSnapshot.PokemonState state(ActiveBattlePokemon active, List<BattlePokemon> party) {
        if (active == null) return null;
        var battlePokemon = active.getBattlePokemon();
        if (battlePokemon == null) return null;
        var pokemon = battlePokemon.getEffectedPokemon();
        if (pokemon == null) return null;
        var types = new ArrayList<String>();
        pokemon.getTypes().forEach(type -> types.add(type.getName()));
        int index = -1;
        for (var i = 0; i < party.size(); i++) {
            if (party.get(i).getUuid().equals(battlePokemon.getUuid())) {
                index = i;
                break;
            }
        }
        return new BattleSnapshot.PokemonState(
            battlePokemon.getUuid(), pokemon.getLevel(),
            battlePokemon.getHealth(), battlePokemon.getMaxHealth(),
            pokemon.getStat(Stats.SPEED), types, index
        );
    }

    private record PartySummary(int remaining, double healthRatio) {}

    /**
     * Sums current HP, with negatives clamped to 0, and max HP, with each member counted as at
     * least 1, across every actor's whole party, so fainted members stay in the denominator.
     * Example: members at 50/100 and 0/80 give ratio 50/180 ≈ 0.28 and remaining 1.
     */
    private static PartySummary summarize(BattleSide side) {
        var remaining = 0;
        long health = 0;
        long max = 0;
        for (var actor : side.getActors()) {
            for (var pokemon : actor.getPokemonList()) {
                health += Math.max(0, pokemon.getHealth());
                max += Math.max(1, pokemon.getMaxHealth());
                if (pokemon.getHealth() > 0 && !pokemon.getGone()) remaining++;
            }
        }
        // max can only be 0 when the side has no Pokémon at all, which yields ratio 0.0.
        return new PartySummary(remaining, max <= 0 ? 0.0 : (double) health / (double) max);
    }

    /**
     * Prefers the first non-null slot that is alive and not gone. Otherwise it falls back to the
     * first non-null slot even if it has fainted, so an opponent state can still be built. It
     * returns null only for an empty or all-null list.
     */
    private static ActiveBattlePokemon firstLiving(List<ActiveBattlePokemon> values) {
        for (var value : values) {
            if (value != null && value.isAlive() && !value.isGone()) return value;
        }
        if (values.isEmpty()) return null;
        for (var value : values) if (value != null) return value;
        return null;
    }

    /**
     * The checks run in order: turns 1–2 are always "opening" even with few Pokémon left. Example:
     * turn 5, remaining 4 vs 3, ratios 0.8 vs 0.5 gives a delta of 0.3, so "advantage".
     */
    private static String phase(
        int turn, PartySummary allied, PartySummary opposing
    ) {
        if (turn <= 2) return "opening";
        if (allied.remaining() <= 2 || opposing.remaining() <= 2) return "endgame";
        var delta = allied.healthRatio() - opposing.healthRatio();
        if (delta >= 0.25) return "advantage";
        if (delta <= -0.25) return "disadvantage";
        return "midgame";
    }

    /**
     * Adds tags shaped scope:type:id, with the type name lowercased and the id lowercased and
     * stripped to a–z and 0–9, so "Sticky Web" becomes "stickyweb". Ids left empty by stripping
     * are skipped.
     */
    private static void collectContexts(
        Set<String> target, ContextManager manager, String scope
    ) {
        if (manager == null) return;
        for (var type : BattleContext.Type.values()) {
            var values = manager.get(type);
            if (values == null || values.isEmpty()) continue;
            for (var context : values) {
                if (context == null) continue;
                var id = context.getId() == null ? "" :
                    context.getId().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                if (!id.isBlank()) {
                    target.add(scope + ":" + type.name().toLowerCase(Locale.ROOT) + ":" + id);
                }
            }
        }
    }
}
