// Stand-in for Cobblemon's Abilities: the ability registry, filled as species data names abilities.
package com.cobblemon.mod.common.api.abilities;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Abilities {
    private static final Map<String, AbilityTemplate> ABILITIES = new LinkedHashMap<>();

    private Abilities() {
    }

    private static String normalize(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        return (colon >= 0 ? key.substring(colon + 1) : key).replaceAll("[^a-z0-9]", "");
    }

    /** Registers an ability by id, or returns the one already registered under it. */
    public static AbilityTemplate register(String name) {
        return ABILITIES.computeIfAbsent(normalize(name), AbilityTemplate::new);
    }

    public static AbilityTemplate get(String name) {
        return name == null ? null : ABILITIES.get(normalize(name));
    }

    public static Collection<AbilityTemplate> all() {
        return Collections.unmodifiableCollection(ABILITIES.values());
    }
}
