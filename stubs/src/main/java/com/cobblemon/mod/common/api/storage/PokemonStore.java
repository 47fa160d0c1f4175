// Stand-in for Cobblemon's PokemonStore: a numbered store of Pokemon (party or PC).
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public abstract class PokemonStore<P> implements Iterable<Pokemon> {
    private final UUID uuid;
    /**
     * Only this array holds the Pokemon: unlike Cobblemon's stores, nothing is saved and no change
     * observers are notified.
     */
    private final Pokemon[] slots;

    protected PokemonStore(UUID uuid, int size) {
        this.uuid = uuid;
        this.slots = new Pokemon[size];
    }

    public UUID getUuid() {
        return uuid;
    }

    public int size() {
        return slots.length;
    }

    public Pokemon get(int slot) {
        return slot < 0 || slot >= slots.length ? null : slots[slot];
    }

    public Pokemon get(UUID pokemonId) {
        for (Pokemon pokemon : slots) if (pokemon != null && pokemon.getUuid().equals(pokemonId)) return pokemon;
        return null;
    }

    public void set(int slot, Pokemon pokemon) {
        if (slot >= 0 && slot < slots.length) slots[slot] = pokemon;
    }

    /** Puts the Pokemon in the first free slot; false when the store is full. */
    public boolean add(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = pokemon;
                return true;
            }
        }
        return false;
    }

    public boolean remove(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == pokemon || slots[i] != null && slots[i].getUuid().equals(pokemon.getUuid())) {
                slots[i] = null;
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        for (Pokemon pokemon : slots) if (pokemon != null) return false;
        return true;
    }

    /** The Pokemon present, in slot order. */
    @Override
    public Iterator<Pokemon> iterator() {
        List<Pokemon> present = new ArrayList<>();
        for (Pokemon pokemon : slots) if (pokemon != null) present.add(pokemon);
        return present.iterator();
    }
}
