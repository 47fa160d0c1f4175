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

    /**
     * The incoming member must be in the party, have health left (the host also takes a fainted
     * one while the slot is reviving, which no request here asks for), not be active already, and
     * the slot must not be trapped unless it is forced out. Whether the member is already marked
     * to switch in is not checked: the AI marks its pick before it answers.
     */
    @Override
    public boolean isValid(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        for (BattlePokemon pokemon : active.getActor().getPokemonList()) {
            if (!pokemon.getUuid().equals(newPokemonId)) continue;
            if (pokemon.getHealth() <= 0) return false;
            if (active.getActor().getActivePokemon().stream()
                    .anyMatch(slot -> slot.getBattlePokemon() != null && slot.getBattlePokemon().getUuid().equals(newPokemonId))) {
                return false;
            }
            return forceSwitch || moveset == null || !moveset.getTrapped();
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
