// Stand-in for Cobblemon's PersistentStatus: a non-volatile status (burn, paralysis...) by Showdown name.
package com.cobblemon.mod.common.pokemon.status;

public class PersistentStatus {
    private final String showdownName;

    public PersistentStatus(String showdownName) {
        this.showdownName = showdownName;
    }

    /** brn, par, slp, frz, psn or tox. */
    public String getShowdownName() {
        return showdownName;
    }
}
