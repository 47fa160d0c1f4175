// Stand-in for Cobblemon's DefaultActionResponse: let the battle pick the default choice.
package com.cobblemon.mod.common.battles;

public class DefaultActionResponse extends ShowdownActionResponse {
    @Override
    public boolean isValid(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        return true;
    }

    @Override
    public String toShowdownString(ActiveBattlePokemon active, ShowdownMoveset moveset) {
        return "default";
    }
}
