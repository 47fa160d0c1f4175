// Stand-in for Cobblemon's CustomPokemonProperty: an extra property that can be applied to a Pokemon.
package com.cobblemon.mod.common.api.properties;

import com.cobblemon.mod.common.pokemon.Pokemon;

public interface CustomPokemonProperty {
    /** The property as written in a properties string, e.g. "uncatchable". */
    String asString();

    void apply(Pokemon pokemon);
}
