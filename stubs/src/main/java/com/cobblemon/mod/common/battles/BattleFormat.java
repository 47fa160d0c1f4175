// Stand-in for Cobblemon's BattleFormat: the mod and battle type (singles, doubles, triples).
package com.cobblemon.mod.common.battles;

public class BattleFormat {
    public static final Companion Companion = new Companion();

    private static final BattleFormat GEN_9_SINGLES = new BattleFormat("gen9", new BattleType("singles", 1, 1));
    private static final BattleFormat GEN_9_DOUBLES = new BattleFormat("gen9", new BattleType("doubles", 2, 2));
    private static final BattleFormat GEN_9_TRIPLES = new BattleFormat("gen9", new BattleType("triples", 3, 3));

    /**
     * This stub keeps only the mod and the battle type, while Cobblemon's format also carries a
     * rule set and a level adjustment.
     */
    private final String mod;
    private final BattleType battleType;

    public BattleFormat(String mod, BattleType battleType) {
        this.mod = mod;
        this.battleType = battleType;
    }

    public BattleType getBattleType() {
        return battleType;
    }

    /** Active slots each actor fills (with one actor per side). */
    public int getSlotsPerActor() {
        return battleType.getSlotsPerActor();
    }

    @Override
    public String toString() {
        return mod + battleType.getName();
    }

    public static final class Companion {
        private Companion() {
        }

        public BattleFormat getGEN_9_SINGLES() {
            return GEN_9_SINGLES;
        }

        public BattleFormat getGEN_9_DOUBLES() {
            return GEN_9_DOUBLES;
        }

        public BattleFormat getGEN_9_TRIPLES() {
            return GEN_9_TRIPLES;
        }
    }
}
