// Stand-in for Cobblemon's BattleSide: the actors on one side of a battle.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.interpreter.ContextManager;
import java.util.ArrayList;
import java.util.List;

public class BattleSide {
    private final BattleActor[] actors;
    private final ContextManager contextManager = new ContextManager();
    private PokemonBattle battle;

    public BattleSide(BattleActor... actors) {
        this.actors = actors;
        for (BattleActor actor : actors) actor.setSide(this);
    }

    public BattleActor[] getActors() {
        return actors;
    }

    public PokemonBattle getBattle() {
        return battle;
    }

    public void setBattle(PokemonBattle battle) {
        this.battle = battle;
    }

    public BattleSide getOppositeSide() {
        return battle.getSide1() == this ? battle.getSide2() : battle.getSide1();
    }

    /** Every active slot of every actor, in actor order. */
    public List<ActiveBattlePokemon> getActivePokemon() {
        List<ActiveBattlePokemon> result = new ArrayList<>();
        for (BattleActor actor : actors) result.addAll(actor.getActivePokemon());
        return result;
    }

    public ContextManager getContextManager() {
        return contextManager;
    }
}
