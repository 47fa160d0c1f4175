// Stand-in for Cobblemon's ChoiceSpeciesFeatureProvider: a feature with one of several text choices.
package com.cobblemon.mod.common.api.pokemon.feature;

import java.util.List;

public class ChoiceSpeciesFeatureProvider implements SpeciesFeatureProvider {
    private final List<String> keys;
    private final List<String> choices;
    private final boolean aspect;

    public ChoiceSpeciesFeatureProvider(List<String> keys, List<String> choices, boolean aspect) {
        this.keys = List.copyOf(keys);
        this.choices = List.copyOf(choices);
        this.aspect = aspect;
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<String> getChoices() {
        return choices;
    }

    /** Whether the chosen value shows as an aspect. */
    public boolean isAspect() {
        return aspect;
    }

    /** The aspect of a chosen value: the value itself, e.g. "striped". */
    public String getAspect(StringSpeciesFeature feature) {
        return feature.getValue();
    }
}
