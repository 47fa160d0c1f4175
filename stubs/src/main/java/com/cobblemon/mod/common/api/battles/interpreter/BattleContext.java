// Stand-in for Cobblemon's BattleContext: a lasting battle condition (weather, terrain, room...).
package com.cobblemon.mod.common.api.battles.interpreter;

public interface BattleContext {
    enum Type {
        WEATHER, TERRAIN, ROOM, GRAVITY, HAZARD, SCREEN, TAILWIND, MISC, BOOST, UNBOOST, VOLATILE, STATUS
    }

    String getId();

    /** The turn the condition began. */
    int getTurn();

    Type getType();

    record Basic(String id, int turn, Type type) implements BattleContext {
        @Override
        public String getId() {
            return id;
        }

        @Override
        public int getTurn() {
            return turn;
        }

        @Override
        public Type getType() {
            return type;
        }
    }
}
