/*
 * Keeps each player's progress against trainer NPCs in the player's persistent NBT, under one root
 * compound with one child compound per trainer progress identity, keyed by its UUID string. get()
 * turns a child into an immutable Progress, and recordOutcome and replaceRewardState build a new
 * Progress from it and write it back through save(), which also refreshes the admin view of a
 * loaded NPC. The admin methods list, delete and reset entries, and return status strings instead
 * of throwing. register() hooks the logout, entity-load and player-copy events; the copy hook
 * carries the root compound over to the new player object so progress is kept.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.cobblenpc.platform.event.ServerEntityEvents;
import net.pelrevel.cobblenpc.platform.event.ServerPlayerEvents;
import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class CobbleTrainerProgressStore {
    private static final String ROOT_KEY = "CobbleNpcTrainerProgress";
    /**
     * Upper bound on queued pending rewards, enforced by canQueueActions.
     */
    public static final int MAX_PENDING_REWARDS = 512;

    private CobbleTrainerProgressStore() {
    }

    public static void register() {
        TrainerCommandActions.register();
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                TrainerActionSequence.cancelPlayer(player);
            }
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof LivingEntity living) {
                CobbleNpcActorTrainerState.get(level.getServer()).applyVisibilityReset(living);
            }
        });
        // The compound is copied so the new player does not share a tag with the old one; nothing
        // is written when the old player has no progress.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            TrainerActionSequence.cancelPlayer(oldPlayer);
            CompoundTag oldRoot = DochiPersistentData.get(oldPlayer);
            if (oldRoot.contains(ROOT_KEY)) {
                DochiPersistentData.get(newPlayer).put(ROOT_KEY, oldRoot.getCompound(ROOT_KEY).copy());
            }
        });
    }

    /**
     * Never creates the root: null arguments, a missing root or a missing key all give defaults. A
     * stored "CooldownUntil" entry is removed from the saved tag and written back, so reading also
     * drops it from the data.
     */
    public static Progress get(ServerPlayer player, UUID npcUuid) {
        if (player == null || npcUuid == null) {
            return Progress.defaults();
        }
        CompoundTag root = root(player, false);
        String key = BattleSchedulerService.progressIdentity(npcUuid).toString();
        if (root == null || !root.contains(key)) {
            return Progress.defaults();
        }
        CompoundTag saved = root.getCompound(key);
        if (saved.contains("CooldownUntil")) {
            saved.remove("CooldownUntil");
            root.put(key, saved);
        }
        return Progress.fromNbt(saved);
    }

    /**
     * Null arguments are ignored without error. The root is created on demand, and the admin
     * presentation is refreshed only when the NPC can be found on the server.
     */
    public static void save(ServerPlayer player, UUID npcUuid, Progress progress) {
        if (player == null || npcUuid == null || progress == null) {
            return;
        }
        root(player, true).put(BattleSchedulerService.progressIdentity(npcUuid).toString(), progress.toNbt());
        LivingEntity npc = TrainerAdminPresentation.find(player.getServer(), npcUuid);
        if (npc != null) {
            TrainerAdminPresentation.observe(player.getServer(), BattleSchedulerService.progressIdentity(npcUuid), npc, true);
        }
    }

    public static Progress recordOutcome(
            ServerPlayer player,
            UUID npcUuid,
            String result,
            int round,
            UUID battleId,
            boolean rewardGranted
    ) {
        return recordOutcome(player, npcUuid, result, round, battleId, rewardGranted, List.of());
    }

    /**
     * Results are trimmed and lower-cased, and only win, loss, flee and capture are kept; anything
     * else, null included, becomes "unknown". For example, " WIN " is stored as "win" and raises
     * clearCount by one, while "draw" is stored as "unknown" with no change to the count. Negative
     * rounds are clamped to 0 both for lastRound and for the rewarded set.
     */
    public static Progress recordOutcome(
            ServerPlayer player,
            UUID npcUuid,
            String result,
            int round,
            UUID battleId,
            boolean rewardCompleted,
            List<PendingReward> newPendingRewards
    ) {
        Progress before = get(player, npcUuid);
        String normalized = switch ((result == null ? "" : result.trim().toLowerCase())) {
            case "win", "loss", "flee", "capture" -> result.trim().toLowerCase();
            default -> "unknown";
        };
        int clears = before.clearCount() + ("win".equals(normalized) ? 1 : 0);
        Set<Integer> rewarded = new LinkedHashSet<>(before.rewardedRounds());
        if (rewardCompleted) {
            rewarded.add(Math.max(0, round));
        }
        // New pending rewards are appended after the existing ones, and duplicates are dropped by
        // identity.
        List<PendingReward> pending = mergePending(before.pendingRewards(), newPendingRewards);
        Progress next = new Progress(
                clears,
                Math.max(0, round),
                normalized,
                battleId == null ? "" : battleId.toString(),
                rewarded,
                pending
        );
        save(player, npcUuid, next);
        return next;
    }

    /**
     * Keeps the counters and the last result, and replaces both reward collections as a whole;
     * null collections become empty through the Progress constructor.
     */
    public static Progress replaceRewardState(
            ServerPlayer player,
            UUID npcUuid,
            List<PendingReward> pendingRewards,
            Set<Integer> rewardedRounds
    ) {
        Progress before = get(player, npcUuid);
        Progress next = new Progress(
                before.clearCount(),
                before.lastRound(),
                before.lastResult(),
                before.lastBattleId(),
                rewardedRounds,
                pendingRewards
        );
        save(player, npcUuid, next);
        return next;
    }

    public static JsonArray adminSnapshot(ServerPlayer player) {
        JsonArray rows = new JsonArray();
        if (player == null) {
            return rows;
        }
        CompoundTag root = root(player, false);
        if (root == null) {
            return rows;
        }
        // Keys are sorted as strings and capped at 4096 rows. A key is kept only if it parses as a
        // UUID whose canonical string equals it exactly, so upper-case or otherwise non-canonical
        // keys are skipped, and only if it holds a compound.
        root.getAllKeys().stream()
                .sorted()
                .limit(4096L)
                .forEach(key -> {
                    UUID id;
                    try {
                        id = UUID.fromString(key);
                        if (!id.toString().equals(key) || !root.contains(key, Tag.TAG_COMPOUND)) {
                            return;
                        }
                    } catch (IllegalArgumentException ignored) {
                        return;
                    }
                    CompoundTag progress = root.getCompound(key);
                    JsonObject row = TrainerAdminPresentation.row(player.getServer(), id);
                    row.addProperty("id", key);
                    row.addProperty("title", row.has("name") ? row.get("name").getAsString() : "");
                    // Clamped so that a negative stored count shows as 0.
                    row.addProperty("value", Math.max(0, progress.getInt("ClearCount")));
                    rows.add(row);
                });
        return rows;
    }

    /**
     * A malformed or null id gives an empty object instead of an exception.
     */
    public static JsonObject adminDetail(MinecraftServer server, String id) {
        try {
            return TrainerAdminPresentation.detail(server, UUID.fromString(id));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return new JsonObject();
        }
    }

    /**
     * Returns "unknown_trainer", "trainer_busy" or "removed". Only a canonical UUID string is
     * accepted, so id can be used as the NBT key directly. Deletion is refused while the player or
     * the trainer is reserved for a battle.
     */
    public static String adminDeleteProgress(ServerPlayer player, String id) {
        if (player == null) return "unknown_trainer";
        UUID trainer;
        try {
            trainer = UUID.fromString(id);
            if (!trainer.toString().equals(id)) return "unknown_trainer";
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return "unknown_trainer";
        }
        if (CobbleNpcBattleStarter.isPlayerReserved(player.getUUID())
                || CobbleNpcBattleStarter.isNpcReserved(trainer)) return "trainer_busy";
        CompoundTag root = root(player, false);
        if (root == null || !root.contains(id, Tag.TAG_COMPOUND)) return "unknown_trainer";
        root.remove(id);
        // The root is removed once it is empty, so get() on this player goes back to defaults
        // without an empty compound left behind.
        if (root.isEmpty()) DochiPersistentData.get(player).remove(ROOT_KEY);
        return "removed";
    }

    /**
     * Follows the same checks and status strings as adminDeleteProgress, but only zeroes the clear
     * count, keeping rewards and last result, then runs the lifecycle reset for that trainer.
     */
    public static String adminResetCount(ServerPlayer player, String id) {
        if (player == null) return "unknown_trainer";
        try {
            if (!UUID.fromString(id).toString().equals(id)) return "unknown_trainer";
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return "unknown_trainer";
        }
        if (CobbleNpcBattleStarter.isPlayerReserved(player.getUUID())
                || CobbleNpcBattleStarter.isNpcReserved(UUID.fromString(id))) return "trainer_busy";
        CompoundTag root = root(player, false);
        if (root == null || !root.contains(id, Tag.TAG_COMPOUND)) return "unknown_trainer";
        root.put(id, resetAdminCount(root.getCompound(id)));
        CobbleNpcLifecycle.resetAfterCountReset(player.getServer(), UUID.fromString(id));
        return "reset";
    }

    /**
     * Works on a copy, so the tag passed in is left unchanged.
     */
    static CompoundTag resetAdminCount(CompoundTag progress) {
        CompoundTag next = progress.copy();
        next.putInt("ClearCount", 0);
        return next;
    }

    /**
     * A "random" group adds at most one reward (none if its list is empty), and any other mode
     * adds the whole list. With 510 pending and a limit of 512, a fixed group of 3 fails (510 >
     * 509), while a random group passes (510 <= 511).
     */
    public static boolean canQueueActions(Progress progress, CobbleTrainerRound.RewardGroup actions) {
        int additions = "random".equals(actions.mode()) ? Math.min(1, actions.list().size()) : actions.list().size();
        return progress.pendingRewards().size() <= MAX_PENDING_REWARDS - additions;
    }

    /**
     * Existing entries come first, then additions; the first entry for each claimId|rewardId
     * identity wins and nulls are skipped. The result is an unmodifiable list.
     */
    private static List<PendingReward> mergePending(List<PendingReward> existing, List<PendingReward> additions) {
        List<PendingReward> merged = new ArrayList<>();
        Set<String> identities = new LinkedHashSet<>();
        for (PendingReward pending : existing == null ? List.<PendingReward>of() : existing) {
            if (pending != null && identities.add(pending.identity())) merged.add(pending);
        }
        for (PendingReward pending : additions == null ? List.<PendingReward>of() : additions) {
            if (pending != null && identities.add(pending.identity())) merged.add(pending);
        }
        return List.copyOf(merged);
    }

    /**
     * With create false this returns null when the root is absent, which is how read-only callers
     * avoid writing an empty compound.
     */
    private static CompoundTag root(ServerPlayer player, boolean create) {
        CompoundTag entity = DochiPersistentData.get(player);
        if (!entity.contains(ROOT_KEY)) {
            if (!create) return null;
            entity.put(ROOT_KEY, new CompoundTag());
        }
        return entity.getCompound(ROOT_KEY);
    }

    public record Progress(
            int clearCount,
            int lastRound,
            String lastResult,
            String lastBattleId,
            Set<Integer> rewardedRounds,
            List<PendingReward> pendingRewards
    ) {
        /**
         * Normalizes every field, so stored and built values agree: counts and round are clamped
         * to 0 or more, strings are trimmed (the result is also lower-cased), and collections
         * become unmodifiable copies. Set.copyOf does not keep the order of the set it is given.
         */
        public Progress {
            clearCount = Math.max(0, clearCount);
            lastRound = Math.max(0, lastRound);
            lastResult = lastResult == null ? "" : lastResult.trim().toLowerCase();
            lastBattleId = lastBattleId == null ? "" : lastBattleId.trim();
            rewardedRounds = rewardedRounds == null ? Set.of() : Set.copyOf(rewardedRounds);
            pendingRewards = pendingRewards == null ? List.of() : pendingRewards.stream().filter(Objects::nonNull).toList();
        }

        public static Progress defaults() {
            return new Progress(0, 0, "", "", Set.of(), List.of());
        }

        /**
         * A negative round is treated as round 0, the same clamp PendingReward applies when it is
         * built.
         */
        public boolean hasPendingRound(int round) {
            int safeRound = Math.max(0, round);
            return pendingRewards.stream().anyMatch(reward -> reward.round() == safeRound);
        }

        /**
         * Missing keys read as 0 or "" through NBT's defaults. Negative rewarded rounds are
         * dropped, and pending entries without a Reward compound are skipped.
         */
        static Progress fromNbt(CompoundTag nbt) {
            Set<Integer> rewarded = new LinkedHashSet<>();
            Arrays.stream(nbt.getIntArray("RewardedRounds"))
                    .filter(id -> id >= 0)
                    .forEach(rewarded::add);
            List<PendingReward> pending = new ArrayList<>();
            ListTag pendingNbt = nbt.getList("PendingRewards", Tag.TAG_COMPOUND);
            for (int i = 0; i < pendingNbt.size(); i++) {
                PendingReward value = PendingReward.fromNbt(pendingNbt.getCompound(i));
                if (value != null) pending.add(value);
            }
            return new Progress(
                    nbt.getInt("ClearCount"),
                    nbt.getInt("LastRound"),
                    nbt.getString("LastResult"),
                    nbt.getString("LastBattleId"),
                    rewarded,
                    pending
            );
        }

        /**
         * Written keys mirror those read by fromNbt, so a round trip keeps every field once it has
         * been normalized.
         */
        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putInt("ClearCount", clearCount);
            nbt.putInt("LastRound", lastRound);
            nbt.putString("LastResult", lastResult);
            nbt.putString("LastBattleId", lastBattleId);
            nbt.putIntArray("RewardedRounds", rewardedRounds.stream().mapToInt(Integer::intValue).toArray());
            ListTag pendingNbt = new ListTag();
            pendingRewards.forEach(value -> pendingNbt.add(value.toNbt()));
            nbt.put("PendingRewards", pendingNbt);
            return nbt;
        }
    }

    public record PendingReward(
            int round,
            String claimId,
            String grantPolicy,
            String rewardId,
            CobbleTrainerRound.Reward reward,
            boolean sequential
    ) {
        public PendingReward(
                int round,
                String claimId,
                String grantPolicy,
                String rewardId,
                CobbleTrainerRound.Reward reward
        ) {
            this(round, claimId, grantPolicy, rewardId, reward, false);
        }

        /**
         * Strings are trimmed and cut to fixed lengths (claimId 64, grantPolicy 32, rewardId 128);
         * a 70-character claim id keeps its first 64 characters. A null reward is replaced by a
         * default Reward built from fixed values.
         */
        public PendingReward {
            round = Math.max(0, round);
            claimId = clean(claimId, 64);
            grantPolicy = clean(grantPolicy, 32);
            rewardId = clean(rewardId, 128);
            reward = reward == null
                    ? new CobbleTrainerRound.Reward("item", "give", "", "1", 1.0F) : reward;
        }

        /**
         * Deduplication key used by mergePending; the round and the reward contents play no part
         * in it.
         */
        String identity() {
            return claimId + "|" + rewardId;
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putInt("Round", round);
            nbt.putString("ClaimId", claimId);
            nbt.putString("GrantPolicy", grantPolicy);
            nbt.putString("RewardId", rewardId);
            // Written only when true; reading a tag without it gives false, so the two match.
            if (sequential) nbt.putBoolean("Sequential", true);
            nbt.put("Reward", reward.toNbt());
            return nbt;
        }

        static PendingReward fromNbt(CompoundTag nbt) {
            // Returns null when the Reward compound is missing, and Progress.fromNbt skips such
            // entries.
            if (nbt == null || !nbt.contains("Reward", Tag.TAG_COMPOUND)) return null;
            return new PendingReward(
                    nbt.getInt("Round"),
                    nbt.getString("ClaimId"),
                    nbt.getString("GrantPolicy"),
                    nbt.getString("RewardId"),
                    CobbleTrainerRound.Reward.fromNbt(nbt.getCompound("Reward")),
                    nbt.getBoolean("Sequential")
            );
        }

        private static String clean(String value, int maxLength) {
            String clean = value == null ? "" : value.trim();
            return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
        }
    }
}
