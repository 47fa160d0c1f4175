// Stand-in for Cobblemon's AbilityPool: the abilities a species or form may have.
package com.cobblemon.mod.common.api.abilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbilityPool implements Iterable<PotentialAbility> {
    private final List<PotentialAbility> abilities = new ArrayList<>();

    public void add(PotentialAbility ability) {
        abilities.add(ability);
    }

    public boolean isEmpty() {
        return abilities.isEmpty();
    }

    /** The first non-hidden ability, else the first one; null for an empty pool. */
    public PotentialAbility first() {
        for (PotentialAbility ability : abilities) if (!ability.isHidden()) return ability;
        return abilities.isEmpty() ? null : abilities.get(0);
    }

    @Override
    public Iterator<PotentialAbility> iterator() {
        return abilities.iterator();
    }
}
