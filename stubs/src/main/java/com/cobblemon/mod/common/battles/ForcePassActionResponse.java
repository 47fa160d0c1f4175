// Stand-in for Cobblemon's ForcePassActionResponse: a pass that is sent even where one is not asked for.
package com.cobblemon.mod.common.battles;

public class ForcePassActionResponse extends ShowdownActionResponse {
    @Override
    public boolean isValid(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        return true;
    }

    @Override
    public String toShowdownString(ActiveBattlePokemon active, ShowdownMoveset moveset) {
        return "pass";
    }
}
