// Stand-in for Cobblemon's PokemonRenderer: the Pokemon entity renderer; draws nothing.
package com.cobblemon.mod.common.client.render.pokemon;

public class PokemonRenderer {
}
