// Stand-in for Cobblemon's SpeciesFeatureProvider: a kind of feature a species may have.
package com.cobblemon.mod.common.api.pokemon.feature;

public interface SpeciesFeatureProvider {
}
