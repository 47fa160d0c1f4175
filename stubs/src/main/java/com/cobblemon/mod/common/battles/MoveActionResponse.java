// Stand-in for Cobblemon's MoveActionResponse: use a move, maybe on a target and with a gimmick.
package com.cobblemon.mod.common.battles;

public class MoveActionResponse extends ShowdownActionResponse {
    private final String moveName;
    private final String targetPnx;
    private final String gimmickID;

    public MoveActionResponse(String moveName, String targetPnx, String gimmickID) {
        this.moveName = moveName;
        this.targetPnx = targetPnx;
        this.gimmickID = gimmickID;
    }

    public String getMoveName() {
        return moveName;
    }

    public String getTargetPnx() {
        return targetPnx;
    }

    public String getGimmickID() {
        return gimmickID;
    }

    private InBattleMove slot(ShowdownMoveset moveset) {
        if (moveset == null) return null;
        for (InBattleMove move : moveset.getMoves()) if (move.getId().equals(moveName)) return move;
        return null;
    }

    /** The move must be in the moveset and usable; a named target must be an active slot it may hit. */
    @Override
    public boolean isValid(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        if (forceSwitch) return false;
        InBattleMove move = slot(moveset);
        if (move == null || !move.canBeUsed()) return false;
        if (gimmickID != null && !gimmickID.isBlank()
                && moveset.getGimmicks().stream().noneMatch(g -> g.getId().equals(gimmickID))) return false;
        if (targetPnx == null) return true;
        var targets = move.getTargets(active);
        return targets == null || targets.stream().anyMatch(target -> target.getPNX().equals(targetPnx));
    }

    @Override
    public String toShowdownString(ActiveBattlePokemon active, ShowdownMoveset moveset) {
        int index = moveset == null ? 0 : moveset.getMoves().indexOf(slot(moveset));
        StringBuilder result = new StringBuilder("move ").append(index + 1);
        if (targetPnx != null && active != null) {
            // Showdown numbers foes positive and allies negative, from slot letter a = 1.
            int position = targetPnx.charAt(targetPnx.length() - 1) - 'a' + 1;
            boolean ally = active.getPNX().substring(0, 2).equals(targetPnx.substring(0, 2));
            result.append(' ').append(ally ? -position : position);
        }
        if (gimmickID != null && !gimmickID.isBlank()) result.append(' ').append(gimmickID);
        return result.toString();
    }
}
