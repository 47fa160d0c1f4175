/*
 * Tracks short battle cooldowns for each NPC as a Java object in its temp data, measured in server
 * tick counts. With scope npc there is one shared deadline; otherwise each player UUID has its
 * own. start writes a deadline and remainingTicks reads one, and both prune expired entries while
 * holding a lock on the CooldownState. Each access first strips an old shared-cooldown value from
 * the NPC's model extra data.
 */
package net.pelrevel.cobblenpc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleTrainerOptions.Cooldown;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

import noppes.npcs.api.entity.data.IData;
import noppes.npcs.entity.EntityCustomNpc;

public final class CobbleTrainerCooldownStore {
    private static final String TEMP_KEY = "cobble_npc:trainer_cooldowns";
    private static final String LEGACY_RUNTIME_KEY = "CobbleTrainerRuntime";
    private static final String LEGACY_SHARED_KEY = "SharedCooldownUntil";

    private CobbleTrainerCooldownStore() {
    }

    public static void start(EntityCustomNpc npc, UUID playerUuid, Cooldown cooldown) {
        // A zero or negative cooldown length never starts anything.
        if (npc == null || cooldown == null || cooldown.ticks() <= 0) {
            return;
        }
        MinecraftServer server = npc.getServer();
        IData data = tempData(npc);
        if (server == null || data == null) {
            return;
        }

        CooldownState state = state(data, true);
        if (state == null) {
            return;
        }
        // Example: tick count 1000 with 200 cooldown ticks stores a deadline of 1200.
        int now = server.getTickCount();
        int until = now + cooldown.ticks();
        // The same CooldownState instance lives in temp data and is shared by every call for this
        // NPC, so mutation happens under its lock.
        synchronized (state) {
            prune(state, now);
            if ("npc".equals(cooldown.scope())) {
                state.sharedUntilTick = until;
            } else if (playerUuid != null) {
                state.playerUntilTicks.put(playerUuid, until);
            }
        }
    }

    public static int remainingTicks(EntityCustomNpc npc, UUID playerUuid, Cooldown cooldown) {
        if (npc == null || cooldown == null || cooldown.ticks() <= 0) {
            return 0;
        }
        MinecraftServer server = npc.getServer();
        IData data = tempData(npc);
        if (server == null || data == null) {
            return 0;
        }

        // Reading never creates state, so an NPC without cooldowns keeps no temp entry.
        CooldownState state = state(data, false);
        if (state == null) {
            return 0;
        }
        int now = server.getTickCount();
        synchronized (state) {
            prune(state, now);
            int until = "npc".equals(cooldown.scope()) ? state.sharedUntilTick
                    : (playerUuid == null ? 0
                            : state.playerUntilTicks.getOrDefault(playerUuid, 0));
            // Example: a deadline of 1200 at tick 1150 leaves 50; a pruned or absent deadline of 0
            // leaves 0.
            int remaining = Math.max(0, until - now);
            // Once every deadline has expired, the empty holder is dropped from temp data.
            if (state.sharedUntilTick == 0 && state.playerUntilTicks.isEmpty()) {
                data.remove(TEMP_KEY);
            }
            return remaining;
        }
    }

    public static boolean isBlocked(EntityCustomNpc npc, UUID playerUuid, Cooldown cooldown) {
        return remainingTicks(npc, playerUuid, cooldown) > 0;
    }

    private static IData tempData(EntityCustomNpc npc) {
        removeLegacyNpcCooldown(npc);
        return npc.wrappedNPC == null ? null : npc.wrappedNPC.getTempdata();
    }

    private static CooldownState state(IData data, boolean create) {
        Object saved = data.has(TEMP_KEY) ? data.get(TEMP_KEY) : null;
        // Only a CooldownState is accepted; any other object under the key counts as absent.
        if (saved instanceof CooldownState state) {
            return state;
        }
        if (!create) {
            // A foreign value under the key is removed so later reads do not meet it again.
            if (saved != null) {
                data.remove(TEMP_KEY);
            }
            return null;
        }
        CooldownState created = new CooldownState();
        data.put(TEMP_KEY, created);
        return created;
    }

    private static void prune(CooldownState state, int now) {
        // Testing the difference rather than comparing raw ticks keeps expiry correct if the tick
        // count wraps past Integer.MAX_VALUE; a deadline of 0 always counts as expired at positive
        // ticks.
        if (state.sharedUntilTick - now <= 0) {
            state.sharedUntilTick = 0;
        }
        Iterator<Map.Entry<UUID, Integer>> iterator = state.playerUntilTicks.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() - now <= 0) {
                iterator.remove();
            }
        }
    }

    private static void removeLegacyNpcCooldown(EntityCustomNpc npc) {
        // Only the old shared key is removed, and the runtime compound itself is dropped if
        // nothing else remains in it.
        if (npc.modelData == null || npc.modelData.extra == null
                || !npc.modelData.extra.contains(LEGACY_RUNTIME_KEY)) {
            return;
        }
        CompoundTag runtime = npc.modelData.extra.getCompound(LEGACY_RUNTIME_KEY);
        if (!runtime.contains(LEGACY_SHARED_KEY)) {
            return;
        }
        runtime.remove(LEGACY_SHARED_KEY);
        if (runtime.isEmpty()) {
            npc.modelData.extra.remove(LEGACY_RUNTIME_KEY);
        } else {
            npc.modelData.extra.put(LEGACY_RUNTIME_KEY, runtime);
        }
    }

    /**
     * A sharedUntilTick of 0 means no shared cooldown, and player entries are removed once they
     * expire.
     */
    private static final class CooldownState {
        private int sharedUntilTick;
        private final Map<UUID, Integer> playerUntilTicks = new HashMap<>();
    }
}
