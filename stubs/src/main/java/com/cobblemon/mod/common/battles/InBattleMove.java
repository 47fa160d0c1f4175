// Stand-in for Cobblemon's InBattleMove: one move slot of a battle request (id, PP, target, flags).
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.moves.Move;
import java.util.List;
import java.util.Locale;

public class InBattleMove {
    private String id = "";
    private String move = "";
    private int pp;
    private int maxpp;
    private MoveTarget target = MoveTarget.normal;
    private boolean disabled;
    private InBattleGimmickMove gimmickMove;

    /** A slot for the given move as the Pokemon currently has it. */
    public static InBattleMove of(Move move) {
        InBattleMove slot = new InBattleMove();
        slot.id = move.getName();
        slot.move = move.getName();
        slot.pp = move.getCurrentPp();
        slot.maxpp = move.getMaxPp();
        slot.target = move.getTemplate().getTarget();
        slot.disabled = move.getCurrentPp() <= 0;
        return slot;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMove() {
        return move;
    }

    public void setMove(String move) {
        this.move = move;
    }

    public int getPp() {
        return pp;
    }

    public void setPp(int pp) {
        this.pp = pp;
    }

    public int getMaxpp() {
        return maxpp;
    }

    public void setMaxpp(int maxpp) {
        this.maxpp = maxpp;
    }

    public MoveTarget getTarget() {
        return target;
    }

    public void setTarget(MoveTarget target) {
        this.target = target;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public InBattleGimmickMove getGimmickMove() {
        return gimmickMove;
    }

    public void setGimmickMove(InBattleGimmickMove gimmickMove) {
        this.gimmickMove = gimmickMove;
    }

    /** Struggle and recharge are forced: they are the only choice when offered. */
    public boolean mustBeUsed() {
        String key = id.toLowerCase(Locale.ROOT);
        return key.equals("struggle") || key.equals("recharge");
    }

    public boolean canBeUsed() {
        return mustBeUsed() || (!disabled && pp > 0);
    }

    /**
     * The slots the user may aim this move at (in singles, the one foe); null when the move takes
     * no chosen target.
     */
    public List<Targetable> getTargets(ActiveBattlePokemon user) {
        return switch (target) {
            case normal -> user.getAdjacent();
            case any -> user.getAllActivePokemon().stream().filter(other -> other != user).toList();
            case adjacentFoe -> user.getAdjacentOpponents();
            case adjacentAlly -> user.getAdjacent().stream().filter(user::isAllied).toList();
            case adjacentAllyOrSelf -> java.util.stream.Stream.concat(java.util.stream.Stream.of((Targetable) user),
                    user.getAdjacent().stream().filter(user::isAllied)).toList();
            default -> null;
        };
    }
}
