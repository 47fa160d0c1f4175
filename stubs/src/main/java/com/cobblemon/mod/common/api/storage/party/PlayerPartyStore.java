// Stand-in for Cobblemon's PlayerPartyStore: a player's party.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;

public class PlayerPartyStore extends PartyStore {
    private final UUID playerUUID;

    public PlayerPartyStore(UUID playerUUID) {
        super(playerUUID);
        this.playerUUID = playerUUID;
    }

    /** Members taken into the party belong to the player. */
    @Override
    public void set(int slot, Pokemon pokemon) {
        super.set(slot, pokemon);
        if (pokemon != null) pokemon.setOwnerUUID(playerUUID);
    }

    @Override
    public boolean add(Pokemon pokemon) {
        boolean added = super.add(pokemon);
        if (added) pokemon.setOwnerUUID(playerUUID);
        return added;
    }
}
