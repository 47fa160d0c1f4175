/*
 * Loads and saves availability State per NPC, either in a server-wide saved table when the scope
 * is global, or in each player's persistent data under one root compound keyed by the NPC UUID
 * string. check resolves the stored state and passes it to BattleAvailabilityPolicy.evaluate with
 * overworld game time. recordOutcome runs complete and writes back only when the state changed.
 * register must run once so per-player entries carry over when the server copies an old player
 * into a new one.
 */
package net.pelrevel.cobblenpc;

import java.util.UUID;

import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.cobblenpc.CobbleTrainerOptions.Availability;
import net.pelrevel.cobblenpc.platform.event.ServerPlayerEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import noppes.npcs.entity.EntityCustomNpc;

public final class CobbleNpcAvailabilityStore {
    private static final String ROOT_KEY = "CobbleNpcBattleAvailability";

    private CobbleNpcAvailabilityStore() {
    }

    public static void register() {
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            CompoundTag oldRoot = DochiPersistentData.get(oldPlayer);
            if (oldRoot.contains(ROOT_KEY)) {
                // copy() gives the new player its own compound, so the two players do not share
                // one mutable tag.
                DochiPersistentData.get(newPlayer).put(ROOT_KEY, oldRoot.getCompound(ROOT_KEY).copy());
            }
        });
    }

    public static BattleAvailabilityPolicy.Decision check(ServerPlayer player, EntityCustomNpc npc,
            Availability policy) {
        // Without an NPC there is no UUID to key the state by, so the battle is refused.
        if (npc == null) {
            return new BattleAvailabilityPolicy.Decision(false, 0L, "missing_npc");
        }
        Availability safe = policy == null ? Availability.defaults() : policy;
        long gameTime = gameTime(npc);
        UUID npcUuid = npc.getUUID();
        return BattleAvailabilityPolicy.evaluate(safe, state(player, npc, npcUuid, safe),
                gameTime);
    }

    public static void recordOutcome(ServerPlayer player, EntityCustomNpc npc, Availability policy,
            String outcome) {
        // The same guard as in complete, applied early so nothing is read or created when no
        // record is due.
        if (npc == null || policy == null || policy.legacyPolicy() || !policy.completes(outcome)) {
            return;
        }
        UUID npcUuid = npc.getUUID();
        BattleAvailabilityPolicy.State before = state(player, npc, npcUuid, policy);
        BattleAvailabilityPolicy.State after = BattleAvailabilityPolicy.complete(policy, before,
                outcome, gameTime(npc));
        // Skipping unchanged states avoids needless writes and marking saved data dirty.
        if (after.equals(before)) {
            return;
        }
        if ("global".equals(policy.scope())) {
            MinecraftServer server = npc.getServer();
            // With no server, a global outcome is silently dropped.
            if (server != null) {
                CobbleNpcGlobalAvailabilityState.get(server).put(npcUuid, after);
            }
        } else if (player != null) {
            // create is true so the first recorded outcome makes the root compound.
            playerRoot(player, true).put(npcUuid.toString(), toNbt(after));
        }
    }

    private static BattleAvailabilityPolicy.State state(ServerPlayer player, EntityCustomNpc npc,
            UUID npcUuid, Availability policy) {
        if ("global".equals(policy.scope())) {
            MinecraftServer server = npc.getServer();
            return server == null ? BattleAvailabilityPolicy.State.defaults()
                    : CobbleNpcGlobalAvailabilityState.get(server).get(npcUuid);
        }
        // Any scope other than global is read per player; a null player, missing root or missing
        // entry yields defaults, meaning available.
        CompoundTag root = playerRoot(player, false);
        return root != null && root.contains(npcUuid.toString())
                ? fromNbt(root.getCompound(npcUuid.toString()))
                : BattleAvailabilityPolicy.State.defaults();
    }

    private static long gameTime(EntityCustomNpc npc) {
        MinecraftServer server = npc.getServer();
        // One clock, overworld time, is used for every NPC so stored availableAt values are
        // comparable; with no server or overworld the time is 0.
        return server != null && server.overworld() != null ? server.overworld().getGameTime() : 0L;
    }

    /**
     * With create false a missing root returns null instead of adding an empty compound to the
     * player's data.
     */
    private static CompoundTag playerRoot(ServerPlayer player, boolean create) {
        if (player == null)
            return null;
        CompoundTag data = DochiPersistentData.get(player);
        if (!data.contains(ROOT_KEY)) {
            if (!create)
                return null;
            data.put(ROOT_KEY, new CompoundTag());
        }
        return data.getCompound(ROOT_KEY);
    }

    private static CompoundTag toNbt(BattleAvailabilityPolicy.State state) {
        CompoundTag nbt = new CompoundTag();
        nbt.putBoolean("Completed", state.completed());
        nbt.putLong("AvailableAt", state.availableAt());
        return nbt;
    }

    private static BattleAvailabilityPolicy.State fromNbt(CompoundTag nbt) {
        return new BattleAvailabilityPolicy.State(nbt.getBoolean("Completed"),
                nbt.getLong("AvailableAt"));
    }
}
