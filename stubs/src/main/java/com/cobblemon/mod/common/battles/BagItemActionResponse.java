// Stand-in for Cobblemon's BagItemActionResponse: use a bag item on a party member instead of moving.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.battle.BagItem;

public class BagItemActionResponse extends ShowdownActionResponse {
    private final BagItem bagItem;
    private final BattlePokemon target;
    private final String data;

    public BagItemActionResponse(BagItem bagItem, BattlePokemon target, String data) {
        this.bagItem = bagItem;
        this.target = target;
        this.data = data;
    }

    public BattlePokemon getTarget() {
        return target;
    }

    @Override
    public boolean isValid(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        return !forceSwitch && bagItem != null && target != null;
    }

    @Override
    public String toShowdownString(ActiveBattlePokemon active, ShowdownMoveset moveset) {
        String pnx = target.getActor() == null ? "" : target.getActor().getShowdownId();
        return "useitem " + bagItem.getItemName() + " " + pnx + " " + target.getUuid() + (data == null ? "" : " " + data);
    }
}
