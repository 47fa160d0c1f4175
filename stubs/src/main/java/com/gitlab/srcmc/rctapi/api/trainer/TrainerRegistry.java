// Stand-in for RCT API's TrainerRegistry: the trainers registered for battles, by id.
package com.gitlab.srcmc.rctapi.api.trainer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class TrainerRegistry {
    private final Map<String, Trainer> trainers = new LinkedHashMap<>();
    private MinecraftServer server;

    /** Binds the registry to a server; trainers of an earlier server are dropped. */
    public synchronized void init(MinecraftServer server) {
        if (this.server != server) {
            trainers.clear();
        }
        this.server = server;
    }

    public synchronized TrainerNPC registerNPC(String id, TrainerModel model) {
        TrainerNPC trainer = new TrainerNPC(id, model);
        trainers.put(id, trainer);
        return trainer;
    }

    public synchronized TrainerPlayer registerPlayer(String id, ServerPlayer player) {
        TrainerPlayer trainer = new TrainerPlayer(id, player);
        trainers.put(id, trainer);
        return trainer;
    }

    public synchronized Trainer unregisterById(String id) {
        return trainers.remove(id);
    }

    public synchronized Trainer getById(String id) {
        return trainers.get(id);
    }

    public synchronized Set<String> getIds() {
        return Set.copyOf(trainers.keySet());
    }
}
