// Stand-in for RCT API's RCTApi: one instance per using mod, with its trainer registry and battle manager.
package com.gitlab.srcmc.rctapi.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.gitlab.srcmc.rctapi.api.battle.BattleManager;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.google.gson.GsonBuilder;

public class RCTApi {
    private static final Map<String, RCTApi> INSTANCES = new ConcurrentHashMap<>();

    private final String modId;
    private final TrainerRegistry trainerRegistry = new TrainerRegistry();
    private final BattleManager battleManager = new BattleManager();

    private RCTApi(String modId) {
        this.modId = modId;
    }

    public static RCTApi initInstance(String modId) {
        return INSTANCES.computeIfAbsent(modId, RCTApi::new);
    }

    public TrainerRegistry getTrainerRegistry() {
        return trainerRegistry;
    }

    public BattleManager getBattleManager() {
        return battleManager;
    }

    public GsonBuilder gsonBuilder() {
        return new GsonBuilder();
    }
}
