// Stand-in for Cobblemon's ShowdownActionResponse: one choice an actor makes for one active slot.
package com.cobblemon.mod.common.battles;

public abstract class ShowdownActionResponse {
    /** Whether this choice is allowed for the slot, given its moveset and whether it must switch. */
    public abstract boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet,
            boolean forceSwitch);

    /** The choice in Showdown's input form, e.g. "move 1 2" or "switch 3". */
    public abstract String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet);
}
