/*
 * Snapshots one actor's choice state so a tentative action can be tried and then undone. The
 * snapshot holds a copy of the queued pass actions, each party member's will-be-switched-in flag,
 * and a callback that restores item-use counts. commit resets the flags and reserves a switch
 * target, and restore rolls back all three.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.cobblenpc.BattleRuleRuntime;

record BattleChoiceCheckpoint(BattleActor actor,
                              List<ShowdownActionResponse> queued,
                              Map<BattlePokemon, Boolean> reservations,
                              Runnable restoreUses) {
    /**
     * Returns null for a null active Pokemon. It must be called before the choice being tested
     * changes the actor.
     */
    static BattleChoiceCheckpoint capture(ActiveBattlePokemon active) {
        if (active == null) return null;
        BattleActor actor = active.getActor();
        IdentityHashMap<BattlePokemon, Boolean> flags = new IdentityHashMap<>();
        // Identity keys make each distinct Pokemon object keep its own flag, even if two are
        // equal.
        for (BattlePokemon pokemon : actor.getPokemonList()) flags.put(pokemon, pokemon.getWillBeSwitchedIn());
        return new BattleChoiceCheckpoint(actor, List.copyOf(actor.getExpectingPassActions()), flags,
                BattleRuleRuntime.checkpointItemUses(actor));
    }

    void restoreReservations() {
        reservations.forEach(BattlePokemon::setWillBeSwitchedIn);
    }

    /** Restores the saved reservations, then reserves the incoming Pokemon of a switch. */
    boolean commit(ShowdownActionResponse response) {
        restoreReservations();
        // Any response other than a switch is accepted and reserves nothing.
        if (!(response instanceof SwitchActionResponse change)) return true;
        for (BattlePokemon pokemon : actor.getPokemonList()) {
            if (!pokemon.getUuid().equals(change.getNewPokemonId())) continue;
            if (!pokemon.canBeSentOut()) return false;
            pokemon.setWillBeSwitchedIn(true);
            return true;
        }
        // No party member has the requested UUID. The flags are left as they were captured.
        return false;
    }

    void restore() {
        // The queue is refilled in place, so the actor keeps the same list object.
        actor.getExpectingPassActions().clear();
        actor.getExpectingPassActions().addAll(queued);
        restoreReservations();
        restoreUses.run();
    }
}
