// Stand-in for Cobblemon's ForfeitActionResponse: the actor gives up the battle.
package com.cobblemon.mod.common.battles;

public class ForfeitActionResponse extends ShowdownActionResponse {
    @Override
    public boolean isValid(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        return true;
    }

    @Override
    public String toShowdownString(ActiveBattlePokemon active, ShowdownMoveset moveset) {
        return "forfeit";
    }
}
