// Stand-in for Cobblemon's PokemonState: where a Pokemon is (inactive, sent out, on a shoulder).
package com.cobblemon.mod.common.pokemon.activestate;

public abstract class PokemonState {
}
