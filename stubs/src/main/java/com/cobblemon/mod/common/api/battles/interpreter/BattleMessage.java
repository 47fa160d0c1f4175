// Stand-in for Cobblemon's BattleMessage: one Showdown protocol line split into its arguments.
package com.cobblemon.mod.common.api.battles.interpreter;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.ArrayList;
import java.util.List;
import kotlin.Pair;

public class BattleMessage {
    private final String rawMessage;
    private final String id;
    private final List<String> args;

    /** Parses "|switch|p1a: 1234-uuid|Pikachu, L50|100/100" into id "switch" and its arguments. */
    public BattleMessage(String rawMessage) {
        this.rawMessage = rawMessage;
        String[] parts = rawMessage.split("\\|", -1);
        this.id = parts.length > 1 ? parts[1] : "";
        this.args = new ArrayList<>();
        for (int i = 2; i < parts.length; i++) args.add(parts[i]);
    }

    public String getId() {
        return id;
    }

    public String argumentAt(int index) {
        return index >= 0 && index < args.size() ? args.get(index) : null;
    }

    /** Splits an argument "p1a: uuid" into its position and the battler's UUID text; null if not of that form. */
    public Pair<String, String> pnxAndUuid(int index) {
        String value = argumentAt(index);
        if (value == null || !value.contains(": ")) return null;
        int colon = value.indexOf(": ");
        return new Pair<>(value.substring(0, colon).trim(), value.substring(colon + 2).trim());
    }

    /** The battler an argument "p1a: uuid" names, found among the battle's actors. */
    public BattlePokemon battlePokemon(int index, PokemonBattle battle) {
        Pair<String, String> pnx = pnxAndUuid(index);
        if (pnx == null) return null;
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (pokemon.getUuid().toString().equals(pnx.getSecond())) return pokemon;
            }
        }
        return null;
    }
}
