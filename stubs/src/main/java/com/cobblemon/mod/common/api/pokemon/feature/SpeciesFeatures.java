// Stand-in for Cobblemon's SpeciesFeatures: the registry of feature providers.
package com.cobblemon.mod.common.api.pokemon.feature;

import java.util.ArrayList;
import java.util.List;

public final class SpeciesFeatures {
    private static final List<SpeciesFeatureProvider> FEATURES = new ArrayList<>();

    private SpeciesFeatures() {
    }

    public static void register(SpeciesFeatureProvider provider) {
        FEATURES.add(provider);
    }

    public static List<SpeciesFeatureProvider> getFeatures() {
        return List.copyOf(FEATURES);
    }
}
