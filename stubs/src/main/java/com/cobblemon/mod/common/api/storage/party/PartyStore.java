// Stand-in for Cobblemon's PartyStore: six party slots, and the battle team built from them.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PartyStore extends PokemonStore<Integer> {
    public PartyStore(UUID uuid) {
        super(uuid, 6);
    }

    /**
     * The party as battlers, the leading Pokemon first; with clone each is a safe copy, with
     * healFirst each is healed beforehand.
     */
    public List<BattlePokemon> toBattleTeam(boolean clone, boolean healPokemon, UUID leadingPokemon) {
        List<Pokemon> order = new ArrayList<>();
        for (Pokemon pokemon : this) {
            if (pokemon.getUuid().equals(leadingPokemon)) order.add(0, pokemon);
            else order.add(pokemon);
        }
        List<BattlePokemon> team = new ArrayList<>();
        for (Pokemon pokemon : order) {
            BattlePokemon battler = clone ? BattlePokemon.Companion.safeCopyOf(pokemon)
                    : BattlePokemon.Companion.playerOwned(pokemon);
            if (healPokemon) battler.getEffectedPokemon().heal();
            team.add(battler);
        }
        return team;
    }

    /** Heals every member. */
    public void heal() {
        for (Pokemon pokemon : this) pokemon.heal();
    }
}
