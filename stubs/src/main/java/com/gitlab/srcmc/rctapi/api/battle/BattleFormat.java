// Stand-in for RCT API's BattleFormat: the formats a trainer battle can take, mapped onto Cobblemon's.
package com.gitlab.srcmc.rctapi.api.battle;

public enum BattleFormat {
    GEN_9_SINGLES,
    GEN_9_DOUBLES,
    GEN_9_TRIPLES,
    GEN_9_MULTI;

    /** Multi battles are held as doubles. */
    public com.cobblemon.mod.common.battles.BattleFormat toCobblemon() {
        return switch (this) {
            case GEN_9_SINGLES -> com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_SINGLES();
            case GEN_9_DOUBLES, GEN_9_MULTI -> com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_DOUBLES();
            case GEN_9_TRIPLES -> com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_TRIPLES();
        };
    }
}
