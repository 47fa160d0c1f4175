// Stand-in for Cobblemon's AIBattleActor: an actor whose choices come from a BattleAI.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AIBattleActor extends BattleActor {
    private final BattleAI battleAI;

    protected AIBattleActor(UUID uuid, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(uuid, pokemonList);
        this.battleAI = battleAI;
    }

    /** Asks the AI once per active slot; queued passes answer their slots first. */
    @Override
    public void onChoiceRequested() {
        ShowdownActionRequest request = getRequest();
        if (request == null || request.getWait()) return;
        List<ShowdownActionResponse> chosen = new ArrayList<>();
        List<ActiveBattlePokemon> slots = getActivePokemon();
        for (int i = 0; i < slots.size(); i++) {
            ShowdownMoveset moveset = request.getActive() == null || i >= request.getActive().size()
                    ? null : request.getActive().get(i);
            boolean forceSwitch = i < request.getForceSwitch().size() && request.getForceSwitch().get(i);
            if (!getExpectingPassActions().isEmpty()) {
                chosen.add(getExpectingPassActions().remove(0));
                continue;
            }
            if (!forceSwitch && moveset == null) {
                chosen.add(PassActionResponse.INSTANCE);
                continue;
            }
            chosen.add(battleAI.choose(slots.get(i), getBattle(), getSide(), moveset, forceSwitch));
        }
        setActionResponses(chosen);
    }
}
