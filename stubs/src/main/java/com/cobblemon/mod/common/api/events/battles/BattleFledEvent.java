// Stand-in for Cobblemon's BattleFledEvent: a player ran from a battle.
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;

public class BattleFledEvent {
    private final PokemonBattle battle;
    private final PlayerBattleActor player;

    public BattleFledEvent(PokemonBattle battle, PlayerBattleActor player) {
        this.battle = battle;
        this.player = player;
    }

    public PokemonBattle getBattle() {
        return battle;
    }

    public PlayerBattleActor getPlayer() {
        return player;
    }
}
