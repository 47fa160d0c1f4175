// Stand-in for Cobblemon's MoveTarget: the Showdown target kinds of a move.
package com.cobblemon.mod.common.battles;

public enum MoveTarget {
    normal,
    self,
    adjacentAlly,
    adjacentAllyOrSelf,
    adjacentFoe,
    allAdjacent,
    allAdjacentFoes,
    allies,
    allySide,
    allyTeam,
    any,
    all,
    foeSide,
    randomNormal,
    scripted;

    /** Parses a Showdown target name; unknown names give normal. */
    public static MoveTarget fromName(String name) {
        for (MoveTarget target : values()) {
            if (target.name().equalsIgnoreCase(name)) return target;
        }
        return normal;
    }
}
