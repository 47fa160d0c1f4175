// Stand-in for Cobblemon's ClientBattle: the battle the client shows, by id.
package com.cobblemon.mod.common.client.battle;

import java.util.UUID;

public class ClientBattle {
    private final UUID battleId;
    private boolean minimised;
    private final java.util.List<Object> pendingRequests = new java.util.ArrayList<>();

    public ClientBattle(UUID battleId) {
        this.battleId = battleId;
    }

    public UUID getBattleId() {
        return battleId;
    }

    /** The oldest choice request the player has not answered yet; null when none is pending. */
    public Object getFirstUnansweredRequest() {
        return pendingRequests.isEmpty() ? null : pendingRequests.get(0);
    }

    public void setMinimised(boolean minimised) {
        this.minimised = minimised;
    }
}
