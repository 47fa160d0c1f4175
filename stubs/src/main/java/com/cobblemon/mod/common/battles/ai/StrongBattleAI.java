// Stand-in for Cobblemon's StrongBattleAI: a plain AI that uses its strongest usable move.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;

public class StrongBattleAI implements BattleAI {
    private final int skill;

    public StrongBattleAI(int skill) {
        this.skill = skill;
    }

    /**
     * Forced out: the first party member able to come in. Otherwise the usable move with the
     * highest base power (the first move at skill 0), aimed at the first foe it may target.
     */
    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide aiSide,
            ShowdownMoveset moveset, boolean forceSwitch) {
        if (forceSwitch) {
            for (BattlePokemon pokemon : active.getActor().getPokemonList()) {
                if (pokemon.canBeSentOut()) {
                    pokemon.setWillBeSwitchedIn(true);
                    return new SwitchActionResponse(pokemon.getUuid());
                }
            }
            return PassActionResponse.INSTANCE;
        }
        if (moveset == null) return PassActionResponse.INSTANCE;
        InBattleMove best = null;
        double bestPower = -1;
        for (InBattleMove move : moveset.getMoves()) {
            if (!move.canBeUsed()) continue;
            if (move.mustBeUsed()) {
                best = move;
                break;
            }
            MoveTemplate template = Moves.getByName(move.getId());
            double power = template == null ? 0 : template.getPower();
            // Cobblemon's StrongBattleAI also weighs things such as type matchups and switching
            // out by choice. This stub only compares base power, and at skill 0 the first usable
            // move is kept because bestPower is never raised after it.
            if (best == null || (skill > 0 && power > bestPower)) {
                best = move;
                bestPower = power;
            }
        }
        if (best == null) return new MoveActionResponse("struggle", null, null);
        List<Targetable> targets = best.getTargets(active);
        Targetable target = targets == null ? null
                : targets.stream().filter(t -> !t.isAllied(active)).findFirst().orElse(targets.isEmpty() ? null : targets.get(0));
        return new MoveActionResponse(best.getId(), target == null ? null : target.getPNX(), null);
    }
}
