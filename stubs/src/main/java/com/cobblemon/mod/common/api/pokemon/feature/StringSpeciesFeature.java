// Stand-in for Cobblemon's StringSpeciesFeature: a feature key with a text value.
package com.cobblemon.mod.common.api.pokemon.feature;

public class StringSpeciesFeature {
    private final String name;
    private final String value;

    public StringSpeciesFeature(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
