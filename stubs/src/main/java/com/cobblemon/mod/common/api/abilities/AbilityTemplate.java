// Stand-in for Cobblemon's AbilityTemplate: an ability's id and translation keys.
package com.cobblemon.mod.common.api.abilities;

public class AbilityTemplate {
    private final String name;

    public AbilityTemplate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Translation key of the ability's name. */
    public String getDisplayName() {
        return "cobblemon.ability." + name;
    }

    /** Translation key of the ability's description. */
    public String getDescription() {
        return "cobblemon.ability." + name + ".desc";
    }

    public Ability create() {
        return new Ability(this, false);
    }

    public Ability create(boolean forced) {
        return new Ability(this, forced);
    }
}
