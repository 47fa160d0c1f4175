// Stand-in for Cobblemon's PCStore: a player's PC boxes (30 boxes of 30).
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;

public class PCStore extends PokemonStore<Integer> {
    public PCStore(UUID uuid) {
        // Flat slots, unlike Cobblemon's box-and-slot PC positions.
        super(uuid, 30 * 30);
    }

    @Override
    public boolean add(Pokemon pokemon) {
        boolean added = super.add(pokemon);
        if (added) pokemon.setOwnerUUID(getUuid());
        return added;
    }
}
