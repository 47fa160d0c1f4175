// Stand-in for Cobblemon's NPCBattleConfiguration: whether players may challenge an NPC.
package com.cobblemon.mod.common.api.npc.configuration;

public class NPCBattleConfiguration {
    private boolean canChallenge;

    public boolean getCanChallenge() {
        return canChallenge;
    }

    public void setCanChallenge(boolean canChallenge) {
        this.canChallenge = canChallenge;
    }
}
