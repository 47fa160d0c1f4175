// Stand-in for Cobblemon's FormData: one form of a species; unset values fall back to the species.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.entity.EntityDimensions;

public class FormData {
    private final String name;
    private final List<String> aspects;
    private Species species;
    ElementalType primaryType;
    ElementalType secondaryType;
    Map<Stat, Integer> baseStats;
    AbilityPool abilities;
    Learnset moves;
    EntityDimensions hitbox;
    Float baseScale;
    Float maleRatio;
    boolean battleOnly;

    public FormData(String name, List<String> aspects) {
        this.name = name;
        this.aspects = List.copyOf(aspects);
    }

    void attach(Species species) {
        this.species = species;
    }

    public String getName() {
        return name;
    }

    public List<String> getAspects() {
        return aspects;
    }

    /** The form name as a Showdown id, e.g. "Alola" gives "alola". */
    public String formOnlyShowdownId() {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Species id followed by the form id; the standard form is the species id alone. */
    public String showdownId() {
        String base = species == null ? "" : species.showdownId();
        return species != null && species.getStandardForm() == this ? base : base + formOnlyShowdownId();
    }

    public ElementalType getPrimaryType() {
        return primaryType != null ? primaryType : species.getPrimaryType();
    }

    public ElementalType getSecondaryType() {
        return primaryType != null ? secondaryType : species.getSecondaryType();
    }

    public Iterable<ElementalType> getTypes() {
        List<ElementalType> types = new ArrayList<>();
        types.add(getPrimaryType());
        if (getSecondaryType() != null) types.add(getSecondaryType());
        return types;
    }

    public Map<Stat, Integer> getBaseStats() {
        return baseStats != null ? baseStats : species.getBaseStats();
    }

    public AbilityPool getAbilities() {
        return abilities != null ? abilities : species.getAbilities();
    }

    public Learnset getMoves() {
        return moves != null ? moves : species.getMoves();
    }

    public EntityDimensions getHitbox() {
        return hitbox != null ? hitbox : species.getHitbox();
    }

    public float getBaseScale() {
        return baseScale != null ? baseScale : species.getBaseScale();
    }

    public float getMaleRatio() {
        return maleRatio != null ? maleRatio : species.getMaleRatio();
    }

    public Set<Gender> getPossibleGenders() {
        return Species.genders(getMaleRatio());
    }

    @Override
    public String toString() {
        return name;
    }
}
