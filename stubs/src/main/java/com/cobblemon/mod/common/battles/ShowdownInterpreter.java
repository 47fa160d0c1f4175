// Stand-in for Cobblemon's ShowdownInterpreter: applies Showdown protocol lines to a battle.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.battles.interpreter.instructions.SwitchInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.ArrayList;
import java.util.List;

/**
 * The simulator is not rebuilt: battles move only on the lines given here. Understood lines are
 * turn, switch/drag, faint, win and tie; every line is kept in the battle's message log.
 */
public final class ShowdownInterpreter {
    public static final ShowdownInterpreter INSTANCE = new ShowdownInterpreter();

    private ShowdownInterpreter() {
    }

    public void interpret(PokemonBattle battle, String rawMessage) {
        for (String line : rawMessage.split("\n")) {
            if (line.isBlank()) continue;
            battle.getShowdownMessages().add(line);
            BattleMessage message = new BattleMessage(line);
            switch (message.getId()) {
                case "turn" -> battle.setTurn(Integer.parseInt(message.argumentAt(0).trim()));
                case "switch", "drag" -> {
                    var pnx = message.pnxAndUuid(0);
                    BattleActor actor = pnx == null ? null : battle.getActorAndActiveSlotFromPNX(pnx.getFirst()).getFirst();
                    if (actor != null) new SwitchInstruction(message, actor).invoke(battle);
                }
                case "faint" -> {
                    BattlePokemon fainted = message.battlePokemon(0, battle);
                    if (fainted != null) {
                        fainted.getEffectedPokemon().setCurrentHealth(0);
                        CobblemonEvents.BATTLE_FAINTED.emit(new BattleFaintedEvent(battle, fainted));
                    }
                }
                case "win" -> {
                    String winner = message.argumentAt(0);
                    List<BattleActor> winners = new ArrayList<>();
                    for (BattleActor actor : battle.getActors()) {
                        if (actor.getShowdownId().equals(winner) || actor.getName().getString().equals(winner)
                                || actor.getUuid().toString().equals(winner)) {
                            winners.addAll(List.of(actor.getSide().getActors()));
                            break;
                        }
                    }
                    battle.win(winners);
                }
                case "tie" -> battle.win(List.of());
                // Any other line, such as move or -damage, changes nothing here, unlike
                // Cobblemon's own interpreter, which also acts on those. So a Pokémon's health
                // only changes when a faint line sets it to zero.
                default -> {
                }
            }
            if (battle.getEnded()) break;
        }
    }
}
