// Stand-in for Cobblemon's Ability: the ability a Pokemon has, from its template.
package com.cobblemon.mod.common.api.abilities;

public class Ability {
    private final AbilityTemplate template;
    private final boolean forced;

    public Ability(AbilityTemplate template, boolean forced) {
        this.template = template;
        this.forced = forced;
    }

    public String getName() {
        return template.getName();
    }
}
