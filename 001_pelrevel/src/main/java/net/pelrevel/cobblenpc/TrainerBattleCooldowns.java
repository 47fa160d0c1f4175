/*
 * Tracks battle cooldowns between players and trainer NPCs as absolute overworld game-time
 * deadlines. With scope "npc" the deadline lives in the NPC's own data and applies to every
 * player. Any other scope stores one deadline per NPC identity in a compound inside the player's
 * persistent data. register copies that compound onto the new player object whenever the player
 * entity is copied.
 */
package net.pelrevel.cobblenpc;

import java.util.Set;

import net.pelrevel.cobblenpc.platform.event.ServerPlayerEvents;
import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class TrainerBattleCooldowns {

    private static final String PLAYER_KEY = "CobbleNpcTrainerCooldowns";
    private static final String NPC_KEY = "CobbleNpcBattleCooldownUntil";

    private TrainerBattleCooldowns() {
    }

    public static void register() {
        ServerPlayerEvents.COPY_FROM.register((before, after, alive) -> {
            if (DochiPersistentData.get(before).contains(PLAYER_KEY)) {
                DochiPersistentData.get(after).put(PLAYER_KEY, DochiPersistentData.get(before).getCompound(PLAYER_KEY).copy());
            }
        });
    }

    /**
     * Returns the ticks left, e.g. a deadline of 1200 at game time 1000 gives 200. Once the
     * deadline is reached the entry is removed and 0 is returned. A configured duration of zero or
     * less turns the cooldown off.
     */
    public static long remaining(ServerPlayer player, LivingEntity npc, CobbleTrainerOptions.Cooldown settings) {
        if (player == null || npc == null || settings.ticks() <= 0) return 0L;
        CompoundTag data = "npc".equals(settings.scope()) ? CobbleNpcActorData.extra(npc) : DochiPersistentData.get(player).getCompound(PLAYER_KEY);
        if (data == null) return 0L;
        String key = "npc".equals(settings.scope()) ? NPC_KEY : identity(npc);
        long remaining = Math.max(0L, data.getLong(key) - player.getServer().overworld().getGameTime());
        if (remaining == 0L) data.remove(key);
        return remaining;
    }

    public static void finished(ServerPlayer player, LivingEntity npc, CobbleTrainerOptions.Cooldown settings, String outcome) {
        // Only completed outcomes start a cooldown. The deadline is the current overworld game
        // time plus the configured ticks, e.g. 5000 + 600 = 5600.
        if (player == null || npc == null || settings.ticks() <= 0 || !completed(outcome)) return;
        long until = player.getServer().overworld().getGameTime() + settings.ticks();
        if ("npc".equals(settings.scope())) {
            CompoundTag data = CobbleNpcActorData.extra(npc);
            if (data != null) data.putLong(NPC_KEY, until);
        } else {
            CompoundTag root = DochiPersistentData.get(player);
            if (!root.contains(PLAYER_KEY)) root.put(PLAYER_KEY, new CompoundTag());
            CompoundTag entries = root.getCompound(PLAYER_KEY);
            long now = player.getServer().overworld().getGameTime();
            // Drop expired per-NPC entries before recording the new one.
            for (String key : Set.copyOf(entries.getAllKeys())) {
                // The keys are copied before this loop because entries are removed from the same
                // compound inside it.
                if (entries.getLong(key) <= now) entries.remove(key);
            }
            entries.putLong(identity(npc), until);
        }
    }

    static boolean completed(String outcome) {
        return "win".equals(outcome)
                || "loss".equals(outcome)
                || "flee".equals(outcome)
                || "capture".equals(outcome);
    }

    /**
     * Player-scope entries are keyed by the scheduler's progress identity for the NPC, not its raw
     * UUID.
     */
    private static String identity(LivingEntity npc) {
        return BattleSchedulerService.progressIdentity(npc.getUUID()).toString();
    }
}
