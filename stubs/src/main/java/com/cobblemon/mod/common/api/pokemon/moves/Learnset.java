// Stand-in for Cobblemon's Learnset: the moves a species or form learns, by level and by source.
package com.cobblemon.mod.common.api.pokemon.moves;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Learnset {
    private final Map<Integer, List<MoveTemplate>> levelUpMoves = new TreeMap<>();
    private final Set<MoveTemplate> tmMoves = new LinkedHashSet<>();
    private final Set<MoveTemplate> eggMoves = new LinkedHashSet<>();
    private final Set<MoveTemplate> tutorMoves = new LinkedHashSet<>();
    private final Set<MoveTemplate> evolutionMoves = new LinkedHashSet<>();
    private final Set<MoveTemplate> legacyMoves = new LinkedHashSet<>();
    private final Set<MoveTemplate> specialMoves = new LinkedHashSet<>();

    /**
     * Adds one entry in the species-data form "level:move", "tm:move", "egg:move", "tutor:move",
     * "evolution:move", "legacy:move" or "special:move". Entries naming an unregistered move are
     * skipped.
     */
    public void addEntry(String entry) {
        if (entry == null) return;
        int colon = entry.indexOf(':');
        if (colon < 0) return;
        String source = entry.substring(0, colon).trim();
        MoveTemplate move = Moves.getByName(entry.substring(colon + 1).trim());
        if (move == null) return;
        switch (source) {
            case "tm" -> tmMoves.add(move);
            case "egg" -> eggMoves.add(move);
            case "tutor" -> tutorMoves.add(move);
            case "evolution" -> evolutionMoves.add(move);
            case "legacy" -> legacyMoves.add(move);
            case "special" -> specialMoves.add(move);
            default -> {
                try {
                    levelUpMoves.computeIfAbsent(Integer.parseInt(source), k -> new ArrayList<>()).add(move);
                } catch (NumberFormatException ignored) {
                    // an unknown source is not a learnable move
                }
            }
        }
    }

    /** Level-up moves learned at or below the level, in level order, without repeats. */
    public Set<MoveTemplate> getLevelUpMovesUpTo(int level) {
        Set<MoveTemplate> result = new LinkedHashSet<>();
        levelUpMoves.forEach((at, moves) -> {
            if (at <= level) result.addAll(moves);
        });
        return result;
    }

    /** Level-up, TM, egg, tutor and evolution moves. */
    public Set<MoveTemplate> getAllLegalMoves() {
        Set<MoveTemplate> result = new LinkedHashSet<>();
        levelUpMoves.values().forEach(result::addAll);
        result.addAll(evolutionMoves);
        result.addAll(tmMoves);
        result.addAll(eggMoves);
        result.addAll(tutorMoves);
        return result;
    }

    public Set<MoveTemplate> getLegacyMoves() {
        return legacyMoves;
    }

    public Set<MoveTemplate> getSpecialMoves() {
        return specialMoves;
    }
}
