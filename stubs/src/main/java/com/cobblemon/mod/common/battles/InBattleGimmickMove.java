// Stand-in for Cobblemon's InBattleGimmickMove: the max or Z move a move slot turns into.
package com.cobblemon.mod.common.battles;

public class InBattleGimmickMove {
    private String move = "";
    private MoveTarget target = MoveTarget.normal;
    private boolean disabled;

    public InBattleGimmickMove() {
    }

    public InBattleGimmickMove(String move, MoveTarget target, boolean disabled) {
        this.move = move;
        this.target = target;
        this.disabled = disabled;
    }

    public String getMove() {
        return move;
    }

    public MoveTarget getTarget() {
        return target;
    }

    public boolean getDisabled() {
        return disabled;
    }
}
