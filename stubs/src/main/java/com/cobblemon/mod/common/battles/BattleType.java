// Stand-in for Cobblemon's BattleType: a battle type's name and how many Pokémon each side has out.
package com.cobblemon.mod.common.battles;

public class BattleType {
    private final String name;
    private final int pokemonPerSide;
    private final int slotsPerActor;

    public BattleType(String name, int pokemonPerSide, int slotsPerActor) {
        this.name = name;
        this.pokemonPerSide = pokemonPerSide;
        this.slotsPerActor = slotsPerActor;
    }

    public String getName() {
        return name;
    }

    public int getPokemonPerSide() {
        return pokemonPerSide;
    }

    public int getSlotsPerActor() {
        return slotsPerActor;
    }

    @Override
    public String toString() {
        return name;
    }
}
