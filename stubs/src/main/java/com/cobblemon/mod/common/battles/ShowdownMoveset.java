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
    private final List<Gimmick> gimmicks = new ArrayList<>();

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

    public List<Gimmick> getGimmicks() {
        return gimmicks;
    }

    /** A slot already dynamaxed gets max moves without being offered Dynamax again. */
    public boolean hasActiveGimmick() {
        return maxMoves != null && !maxMoves.isEmpty() && !canDynamax;
    }

    /** Rebuilds the offered gimmicks from the flags and lists. */
    public void setGimmickMapping() {
        gimmicks.clear();
        if (canMegaEvo) gimmicks.add(Gimmick.MEGA_EVOLUTION);
        if (canZMove != null && canZMove.stream().anyMatch(move -> move != null)) gimmicks.add(Gimmick.Z_POWER);
        if (canDynamax && maxMoves != null) gimmicks.add(Gimmick.DYNAMAX);
        if (canTerastallize != null) gimmicks.add(Gimmick.TERASTALLIZATION);
    }

    /** Withdraws the offer of one gimmick. */
    public void blockGimmick(Gimmick gimmick) {
        gimmicks.remove(gimmick);
        switch (gimmick) {
            case MEGA_EVOLUTION -> canMegaEvo = false;
            case Z_POWER -> canZMove = null;
            case DYNAMAX -> canDynamax = false;
            case TERASTALLIZATION -> canTerastallize = null;
        }
    }
}
