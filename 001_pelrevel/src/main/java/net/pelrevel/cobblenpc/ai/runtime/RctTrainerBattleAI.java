/*
 * Builds a move-choosing battle AI once per trainer brain, then hands every choice request
 * straight to it; the brain's AI skill only decides how the RCT AI is configured.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;

import net.pelrevel.cobblenpc.ai.compile.CompiledTrainerBrain;

/**
 * Delegates move selection to the RCT battle AI, with the maximum selection
 * margin chosen by the trainer's AI skill level.
 */
public final class RctTrainerBattleAI implements BattleAI {
    /**
     * Indexed by aiSkill, so skill must be 0 to 5 or construction throws
     * ArrayIndexOutOfBoundsException; skill 0 gets 0.40, and each step lowers it by 0.08, down to
     * 0.0 at skill 5.
     */
    private static final double[] RCT_SELECTION_MARGINS =
            { 0.40, 0.32, 0.24, 0.16, 0.08, 0.0 };
    private final BattleAI delegate;

    public RctTrainerBattleAI(CompiledTrainerBrain brain) {
        var config = new RCTBattleAIConfig.Builder()
                .withMaxSelectMargin(RCT_SELECTION_MARGINS[brain.aiSkill()])
                .build();
        delegate = new RCTBattleAI(config);
    }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon pokemon, PokemonBattle battle, BattleSide side,
                                         ShowdownMoveset moveset, boolean forceSwitch) {
        // Passes all arguments through unchanged.
        return delegate.choose(pokemon, battle, side, moveset, forceSwitch);
    }
}
