// Stand-in for Cobblemon's PassActionResponse object: the slot does nothing this turn.
package com.cobblemon.mod.common.battles;

public final class PassActionResponse extends ShowdownActionResponse {
    public static final PassActionResponse INSTANCE = new PassActionResponse();

    private PassActionResponse() {
    }

    @Override
    public boolean isValid(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        return true;
    }

    @Override
    public String toShowdownString(ActiveBattlePokemon active, ShowdownMoveset moveset) {
        return "pass";
    }
}
