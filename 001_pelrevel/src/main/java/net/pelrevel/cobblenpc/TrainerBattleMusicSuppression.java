/*
 * Holds one battle id for which trainer music is suppressed.
 */
package net.pelrevel.cobblenpc;

import java.util.UUID;

public final class TrainerBattleMusicSuppression {
    private UUID battleId;

    public void activate(UUID id) {
        if (id != null) battleId = id;
    }

    /**
     * A query with any other id, including null, clears the stored id, so suppression ends as soon
     * as the battle changes.
     */
    public boolean activeFor(UUID currentBattleId) {
        if (battleId == null) return false;
        if (!battleId.equals(currentBattleId)) {
            battleId = null;
            return false;
        }
        return true;
    }

    public UUID battleId() {
        return battleId;
    }

    public void clear() {
        battleId = null;
    }
}
