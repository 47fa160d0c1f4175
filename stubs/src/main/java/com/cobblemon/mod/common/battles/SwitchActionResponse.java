// Stand-in for Cobblemon's SwitchActionResponse: switch the slot to another party member.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.UUID;

public class SwitchActionResponse extends ShowdownActionResponse {
    private final UUID newPokemonId;

    public SwitchActionResponse(UUID newPokemonId) {
        this.newPokemonId = newPokemonId;
    }

    public UUID getNewPokemonId() {
        return newPokemonId;
    }

    /** Not while trapped (unless forced out); the incoming member must be in the party and able to come in. */
    @Override
    public boolean isValid(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        if (!forceSwitch && moveset != null && moveset.getTrapped()) return false;
        for (BattlePokemon pokemon : active.getActor().getPokemonList()) {
            if (pokemon.getUuid().equals(newPokemonId)) return pokemon.canBeSentOut();
        }
        return false;
    }

    @Override
    public String toShowdownString(ActiveBattlePokemon active, ShowdownMoveset moveset) {
        List<BattlePokemon> party = active.getActor().getPokemonList();
        for (int i = 0; i < party.size(); i++) {
            if (party.get(i).getUuid().equals(newPokemonId)) return "switch " + (i + 1);
        }
        return "switch 0";
    }
}
