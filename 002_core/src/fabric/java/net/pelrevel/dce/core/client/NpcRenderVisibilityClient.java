/*
 * Keeps a client-side table of NPC visibility rules, keyed by integer entity id, and answers
 * whether an NPC should be drawn for the local player. apply adds or drops rules from received
 * entries, and isManaged and shouldRender read them. Both readers also require the stored UUID to
 * match, so a rule never carries over to a different entity that reuses the id. register hooks
 * connection init and disconnect so the table is emptied for each session.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.pelrevel.dce.core.visibility.NpcRenderVisibilityNetwork;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

@Environment(EnvType.CLIENT)
public final class NpcRenderVisibilityClient {
    /**
     * Written by apply and read by the query methods, so it is a concurrent map.
     */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();
    /**
     * Only read and set inside the synchronized register, so the listeners are added once.
     */
    private static boolean registered;

    private NpcRenderVisibilityClient() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientPlayConnectionEvents.INIT.register((handler, client) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
    }

    public static void apply(List<NpcRenderVisibilityNetwork.Entry> entries) {
        if (entries == null) {
            return;
        }
        for (NpcRenderVisibilityNetwork.Entry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (!entry.managed()) {
                State current = STATES.get(entry.entityId());
                // A removal for a different UUID is ignored, so a stale entry for an old entity
                // cannot erase the rule of a newer one holding the same id.
                if (current != null && !current.uuid.equals(entry.entityUuid())) {
                    continue;
                }
                STATES.remove(entry.entityId());
                continue;
            }
            // A managed entry always replaces any earlier state for that id.
            STATES.put(entry.entityId(), new State(
                    entry.entityUuid(),
                    entry.mode(),
                    entry.inverted(),
                    entry.conditionVisible(),
                    entry.revision()
            ));
        }
    }

    public static boolean isManaged(int entityId, UUID uuid) {
        State state = STATES.get(entityId);
        return state != null && state.uuid.equals(uuid);
    }

    public static boolean shouldRender(class_1309 npc, class_1657 localPlayer) {
        if (npc == null || localPlayer == null) {
            return true;
        }
        State state = STATES.get(npc.method_5628());
        // With no matching rule, the NPC renders as normal.
        if (state == null || !state.uuid.equals(npc.method_5667())) {
            return true;
        }
        // 1: second half of the day cycle, 2: first half, 3: server-evaluated condition
        boolean modeVisible = switch (state.mode) {
            // With day time 13,000, mode 1 shows the NPC and mode 2 hides it.
            case 1 -> dayTime(localPlayer) >= 12_000L;
            case 2 -> dayTime(localPlayer) < 12_000L;
            case 3 -> state.conditionVisible;
            default -> true;
        };
        // For example, mode 3 with conditionVisible false and inverted true renders the NPC.
        return state.inverted ? !modeVisible : modeVisible;
    }

    public static void clear() {
        STATES.clear();
    }

    private static long dayTime(class_1657 player) {
        // floorMod keeps the result in 0 to 23,999 even for negative input: 30,000 gives 6,000 and
        // -1,000 gives 23,000.
        return Math.floorMod(player.method_37908().method_8532(), 24_000L);
    }

    @Environment(EnvType.CLIENT)
    private record State(UUID uuid, int mode, boolean inverted, boolean conditionVisible, long revision) {
    }
}
