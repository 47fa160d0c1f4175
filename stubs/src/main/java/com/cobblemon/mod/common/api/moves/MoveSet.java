// Stand-in for Cobblemon's MoveSet: up to four moves of a Pokemon.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MoveSet implements Iterable<Move> {
    public static final int MOVE_COUNT = 4;

    private final Move[] moves = new Move[MOVE_COUNT];

    /** The moves present, in slot order, without empty slots. */
    public List<Move> getMoves() {
        List<Move> result = new ArrayList<>();
        for (Move move : moves) if (move != null) result.add(move);
        return result;
    }

    public Move get(int slot) {
        return slot < 0 || slot >= MOVE_COUNT ? null : moves[slot];
    }

    public void setMove(int slot, Move move) {
        if (slot >= 0 && slot < MOVE_COUNT) moves[slot] = move;
    }

    /** Puts the move in the first empty slot; returns false when all four are taken. */
    public boolean add(Move move) {
        for (int i = 0; i < MOVE_COUNT; i++) {
            if (moves[i] == null) {
                moves[i] = move;
                return true;
            }
        }
        return false;
    }

    public void clear() {
        for (int i = 0; i < MOVE_COUNT; i++) moves[i] = null;
    }

    /** Replaces every slot with a copy of the other set's slot. */
    public void copyFrom(MoveSet other) {
        for (int i = 0; i < MOVE_COUNT; i++) moves[i] = other.moves[i] == null ? null : other.moves[i].copy();
    }

    @Override
    public Iterator<Move> iterator() {
        return getMoves().iterator();
    }
}
