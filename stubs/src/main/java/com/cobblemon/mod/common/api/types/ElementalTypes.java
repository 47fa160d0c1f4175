// Stand-in for Cobblemon's ElementalTypes: the registry of the eighteen types.
package com.cobblemon.mod.common.api.types;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ElementalTypes {
    private static final Map<String, ElementalType> TYPES = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"normal", "fire", "water", "grass", "electric", "ice", "fighting",
                "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"}) {
            TYPES.put(name, new ElementalType(name));
        }
    }

    private ElementalTypes() {
    }

    /** Case-insensitive lookup; null when the name is unknown. */
    public static ElementalType get(String name) {
        return name == null ? null : TYPES.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public static Collection<ElementalType> all() {
        return Collections.unmodifiableCollection(TYPES.values());
    }
}
