// Stand-in for Cobblemon's SwitchInstruction: a battler comes into an active slot.
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import kotlin.Pair;

public class SwitchInstruction {
    private final BattleMessage publicMessage;
    private final BattleActor battleActor;

    public SwitchInstruction(BattleMessage publicMessage, BattleActor battleActor) {
        this.publicMessage = publicMessage;
        this.battleActor = battleActor;
    }

    public BattleMessage getPublicMessage() {
        return publicMessage;
    }

    public BattleActor getBattleActor() {
        return battleActor;
    }

    /** Puts the named battler into the named slot. */
    public void invoke(PokemonBattle battle) {
        Pair<String, String> pnx = publicMessage.pnxAndUuid(0);
        BattlePokemon incoming = publicMessage.battlePokemon(0, battle);
        if (pnx == null || incoming == null) return;
        ActiveBattlePokemon slot = battle.getActorAndActiveSlotFromPNX(pnx.getFirst()).getSecond();
        if (slot != null) {
            slot.setBattlePokemon(incoming);
            incoming.setWillBeSwitchedIn(false);
        }
    }
}
