// Stand-in for RCT API's RCTBattleAI: picks actions through Cobblemon's battle AI at a skill set by the margin.
package com.gitlab.srcmc.rctapi.api.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;

public class RCTBattleAI implements BattleAI {
    private final RCTBattleAIConfig config;
    private final BattleAI delegate;

    /** Every 0.08 of margin costs one skill level below the top skill 5; 0.40 or more gives 0. */
    public RCTBattleAI(RCTBattleAIConfig config) {
        this.config = config;
        int skill = (int) Math.round(5 - Math.max(0.0, config.getMaxSelectMargin()) / 0.08);
        this.delegate = new StrongBattleAI(Math.max(0, Math.min(5, skill)));
    }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon pokemon, PokemonBattle battle, BattleSide side,
                                         ShowdownMoveset moveset, boolean forceSwitch) {
        return delegate.choose(pokemon, battle, side, moveset, forceSwitch);
    }
}
