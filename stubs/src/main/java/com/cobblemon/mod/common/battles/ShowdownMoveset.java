// Stand-in for Cobblemon's ShowdownMoveset: what one active slot may do this turn (moves, gimmicks).
package com.cobblemon.mod.common.battles;

import java.util.ArrayList;
import java.util.List;

public class ShowdownMoveset {
    public enum Gimmick {
        MEGA_EVOLUTION("mega"),
        Z_POWER("zmove"),
        DYNAMAX("max"),
        TERASTALLIZATION("terastal");

        private final String id;

        Gimmick(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private List<InBattleMove> moves = new ArrayList<>();
    private boolean trapped;
    private boolean canMegaEvo;
    private List<InBattleGimmickMove> canZMove;
    private List<InBattleGimmickMove> maxMoves;
    private boolean canDynamax;
    private String canTerastallize;
    /** The gimmicks the request offered when the mapping was set; blocking one clears its flag. */
    private final List<Gimmick> mapped = new ArrayList<>();

    public List<InBattleMove> getMoves() {
        return moves;
    }

    public boolean getTrapped() {
        return trapped;
    }

    public boolean getCanMegaEvo() {
        return canMegaEvo;
    }

    public void setCanMegaEvo(boolean canMegaEvo) {
        this.canMegaEvo = canMegaEvo;
    }

    public List<InBattleGimmickMove> getCanZMove() {
        return canZMove;
    }

    public List<InBattleGimmickMove> getMaxMoves() {
        return maxMoves;
    }

    public void setMaxMoves(List<InBattleGimmickMove> maxMoves) {
        this.maxMoves = maxMoves;
    }

    public boolean getCanDynamax() {
        return canDynamax;
    }

    /** The tera type offered, or null when terastallizing is not offered. */
    public String getCanTerastallize() {
        return canTerastallize;
    }

    public void setCanTerastallize(String canTerastallize) {
        this.canTerastallize = canTerastallize;
    }

    /** A new list of the mapped gimmicks still offered, so a caller may block while it walks it. */
    public List<Gimmick> getGimmicks() {
        List<Gimmick> result = new ArrayList<>();
        for (Gimmick gimmick : mapped) {
            if (offers(gimmick)) result.add(gimmick);
        }
        return result;
    }

    /** A slot already dynamaxed gets max moves without being offered Dynamax again. */
    public boolean hasActiveGimmick() {
        return maxMoves != null && !maxMoves.isEmpty() && !canDynamax;
    }

    /** Rebuilds the offered gimmicks from the flags and lists. */
    public void setGimmickMapping() {
        mapped.clear();
        for (Gimmick gimmick : Gimmick.values()) {
            if (offers(gimmick)) mapped.add(gimmick);
        }
    }

    private boolean offers(Gimmick gimmick) {
        return switch (gimmick) {
            case MEGA_EVOLUTION -> canMegaEvo;
            case Z_POWER -> canZMove != null && canZMove.stream().anyMatch(move -> move != null);
            case DYNAMAX -> canDynamax && maxMoves != null;
            case TERASTALLIZATION -> canTerastallize != null;
        };
    }

    /** Withdraws the offer of one gimmick by clearing its flag. */
    public void blockGimmick(Gimmick gimmick) {
        switch (gimmick) {
            case MEGA_EVOLUTION -> canMegaEvo = false;
            case Z_POWER -> canZMove = null;
            case DYNAMAX -> canDynamax = false;
            case TERASTALLIZATION -> canTerastallize = null;
        }
    }
}
