/*
 * Flags a mega evolution event for suppression when BattleRuleRuntime owns its battle and the
 * evolving Pokémon has no entity.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.events.battles.instruction.MegaEvolutionEvent;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public final class StaleMegaEvolutionGuard {
    private StaleMegaEvolutionGuard() {
    }

    public static boolean shouldSuppress(Object value) {
        if (value instanceof MegaEvolutionEvent event && BattleRuleRuntime.owns(event.getBattle())) {
            BattlePokemon pokemon = event.getPokemon();
            // A null Pokémon yields false rather than suppression.
            return pokemon != null && pokemon.getEntity() == null;
        }
        return false;
    }
}
