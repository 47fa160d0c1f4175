// Stand-in for Cobblemon's ErroredBattleStart: why a battle did not start, per actor and in general.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ErroredBattleStart implements BattleStartResult {
    private final Map<BattleActor, Set<BattleStartError>> actorErrors = new LinkedHashMap<>();
    private final Set<BattleStartError> generalErrors = new LinkedHashSet<>();

    public Map<BattleActor, Set<BattleStartError>> getActorErrors() {
        return actorErrors;
    }

    public Set<BattleStartError> getGeneralErrors() {
        return generalErrors;
    }

    /** All errors, general and per actor. */
    public Set<BattleStartError> getErrors() {
        Set<BattleStartError> all = new HashSet<>(generalErrors);
        actorErrors.values().forEach(all::addAll);
        return all;
    }

    @Override
    public String toString() {
        return "ErroredBattleStart" + getErrors();
    }
}
