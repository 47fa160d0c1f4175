/*
 * Reads a player's reputation in a relation group from an NPC mod reached only through reflection,
 * so the bank runs without it. A blank group gives available with score 0, while an unlisted group
 * or any reflective failure gives unavailable. Otherwise the result is the stored Integer score,
 * or failing that the group policy's initial value, or 0 when there is no policy.
 */
package net.pelrevel.dce.core.bank;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Optional adapter for DochiNpc's registered relation policies. */
public final class BankRelations {
    public record Reputation(boolean available, int score) {}
    private BankRelations() {}

    /** Resolve score/policy through reflection so Dochi remains an optional runtime peer. */
    public static Reputation read(MinecraftServer server, UUID player, String group) {
        if (group.isBlank()) return new Reputation(true, 0);
        try {
            Class<?> world = Class.forName("net.dochi.npc.NpcWorldData");
            Class<?> global = Class.forName("net.dochi.npc.NpcGlobalStore");
            Object groups = world.getMethod("relationGroups", MinecraftServer.class).invoke(null, server);
            // The group must be listed by the mod, or it counts as unavailable.
            if (!(groups instanceof List<?> list) || !list.contains(group)) return new Reputation(false, 0);
            Object score = world.getMethod("score", MinecraftServer.class, UUID.class, String.class)
                    .invoke(null, server, player, group);
            if (score instanceof Integer i) return new Reputation(true, i);
            Object store = global.getMethod("get", MinecraftServer.class).invoke(null, server);
            Object policy = ((Map<?, ?>) store.getClass().getField("playerRelations").get(store)).get(group);
            int initial = policy == null ? 0 : policy.getClass().getField("initial").getInt(policy);
            return new Reputation(true, initial);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            return new Reputation(false, 0);
        }
    }
}
