/*
 * Remembers where each player last used a healing machine and later teleports them back there when
 * asked. healed stores the dimension, packed block position and yaw in the player's persistent
 * data. queue turns that checkpoint into a Pending entry, and tick, given the server, carries it
 * out once it is due and nothing else holds the player. returnPlayer then checks the healer still
 * exists and looks for a safe spot beside it. PENDING and DIALOGUES are static per-player maps:
 * the hooks in register clear them, and dialogueFinished and schedulerFinished can drop a queued
 * return.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.block.entity.HealingMachineBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerPlayerEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.scene.SceneService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TrainerRecoveryService {
    public static final String ACTION = "return_to_heal";
    /**
     * Key of the checkpoint compound inside the player's persistent data.
     */
    private static final String KEY = "CobbleNpcRecoveryPoint";
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Maps each player to the token of their current dialogue. A newer dialogue replaces the
     * token, so finishing an older one changes nothing.
     */
    private static final Map<UUID, Object> DIALOGUES = new HashMap<>();

    private TrainerRecoveryService() {}

    public static void register() {
        // On player copy, any pending return and dialogue for that UUID are dropped. The
        // checkpoint is copied to the new player object so it is kept.
        ServerPlayerEvents.COPY_FROM.register((before, after, alive) -> {
            cancel(before.getUUID());
            if (DochiPersistentData.get(before).contains(KEY)) {
                DochiPersistentData.get(after).put(KEY, DochiPersistentData.get(before).getCompound(KEY).copy());
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> cancel(handler.getPlayer().getUUID()));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            PENDING.clear();
            DIALOGUES.clear();
        });
    }

    public static void healed(HealingMachineBlockEntity healer) {
        if (!(healer.getLevel() instanceof ServerLevel world) || healer.getCurrentUser() == null) return;
        ServerPlayer player = world.getServer().getPlayerList().getPlayer(healer.getCurrentUser());
        if (player == null) return;
        CompoundTag point = new CompoundTag();
        point.putString("Dimension", world.dimension().location().toString());
        // The position is packed into one long; BlockPos.of unpacks it in returnPlayer.
        point.putLong("Healer", healer.getBlockPos().asLong());
        point.putFloat("Yaw", player.getYRot());
        // Each heal overwrites the previous checkpoint.
        DochiPersistentData.get(player).put(KEY, point);
    }

    static boolean queue(ServerPlayer player, LivingEntity npc, UUID claim) {
        CompoundTag point = DochiPersistentData.get(player).getCompound(KEY);
        // Without a usable checkpoint the player is told so. The method still returns true, as it
        // does on every path.
        if (!point.contains("Healer") || ResourceLocation.tryParse(point.getString("Dimension")) == null) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.recovery.missing"), false);
            return true;
        }
        // putIfAbsent keeps the first queued return and ignores later ones while it is pending.
        // The due tick is two server ticks ahead, e.g. queued at tick 500, it runs no earlier than
        // 502. origin is the current dimension, and leaving it cancels the return.
        PENDING.putIfAbsent(player.getUUID(), new Pending(point.copy(),
                npc == null ? null : BattleSchedulerService.progressIdentity(npc.getUUID()), claim,
                player.level().dimension().location().toString(), player.getServer().getTickCount() + 2));
        return true;
    }

    public static boolean pending(UUID player) { return PENDING.containsKey(player); }
    static boolean dialogueActive(UUID player) { return DIALOGUES.containsKey(player); }

    static void schedulerFinished(ServerPlayer player, LivingEntity npc, boolean cancelled) {
        Pending pending = PENDING.get(player.getUUID());
        // When the scheduler for the same NPC identity finishes, cancelled or with the reward
        // claim still unpaid, the return is dropped and the player told it is unavailable.
        if (pending != null && Objects.equals(pending.npc(),
                BattleSchedulerService.progressIdentity(npc.getUUID())) && (cancelled || hasPendingClaim(player, pending))) {
            PENDING.remove(player.getUUID(), pending);
            player.displayClientMessage(Component.translatable("message.cobble_npc.recovery.unavailable"), false);
        }
    }

    static Object dialogueStarted(ServerPlayer player) {
        Object token = new Object();
        DIALOGUES.put(player.getUUID(), token);
        return token;
    }

    static void dialogueFinished(ServerPlayer player, Object token, String reason) {
        // The token must still match for the removal to count. A dialogue that ends for any reason
        // but "completed" also cancels the pending return.
        if (DIALOGUES.remove(player.getUUID(), token) && !"completed".equals(reason))
            PENDING.remove(player.getUUID());
    }

    static void tick(MinecraftServer server) {
        // The entries are copied because the loop removes from PENDING.
        for (var entry : List.copyOf(PENDING.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Pending pending = entry.getValue();
            // The entry is discarded if the player is offline, dead, removed or no longer in the
            // dimension where it was queued.
            if (player == null || !player.isAlive() || player.isRemoved() || !pending.origin().equals(player.level().dimension().location().toString())) {
                PENDING.remove(entry.getKey(), pending);
                continue;
            }
            // While any blocker holds, the entry stays queued and is checked again on the next
            // tick.
            if (server.getTickCount() < pending.dueTick()
                    || CobbleNpcBattleStarter.isPlayerReserved(player.getUUID())
                    || BattleRegistry.getBattleByParticipatingPlayer(player) != null
                    || CobbleNpcBattleStarter.hasPendingRecall(player.getUUID())
                    || TrainerActionSequence.isActive(player)
                    || DIALOGUES.containsKey(player.getUUID())
                    || SceneService.active(player)
                    || hasPendingClaim(player, pending))
                continue;
            // Only the exact Pending read above is consumed; if it was replaced or removed,
            // nothing happens.
            if (!PENDING.remove(entry.getKey(), pending)) continue;
            try {
                returnPlayer(player, pending.point());
            } catch (RuntimeException failure) {
                CobbleNpcMod.LOGGER.warn("Could not return player {} to their healing checkpoint", player.getUUID(), failure);
                player.displayClientMessage(Component.translatable("message.cobble_npc.recovery.unavailable"), false);
            }
        }
    }

    private static boolean hasPendingClaim(ServerPlayer player, Pending pending) {
        // True only when an NPC and claim were given and that NPC's progress still lists a pending
        // reward with this claim id.
        return pending.npc() != null && pending.claim() != null
                && CobbleTrainerProgressStore.get(player, pending.npc()).pendingRewards().stream()
                        .anyMatch(action -> pending.claim().toString().equals(action.claimId()));
    }

    private static void returnPlayer(ServerPlayer player, CompoundTag point) {
        ResourceLocation dimension = ResourceLocation.tryParse(point.getString("Dimension"));
        ServerLevel world = dimension == null ? null
                : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        BlockPos healer = BlockPos.of(point.getLong("Healer"));
        // Loading the chunk first lets the block entity check below see the healer.
        if (world != null && world.getWorldBorder().isWithinBounds(healer)) world.getChunkAt(healer);
        // The return is abandoned if the dimension is not loaded, the position is outside the
        // border or the healing machine is gone.
        if (world == null || !world.getWorldBorder().isWithinBounds(healer) || !(world.getBlockEntity(healer) instanceof HealingMachineBlockEntity)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.recovery.unavailable"), false);
            return;
        }
        Vec3 destination = destination(world, player, healer);
        if (destination == null) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.recovery.unsafe"), false);
            return;
        }
        // Dismounting and clearing velocity and fall distance before the teleport carries no
        // momentum or fall damage over; velocity is cleared again afterwards.
        player.stopRiding();
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        float yaw = point.getFloat("Yaw");
        // A non-finite saved yaw becomes 0; pitch is always 0.
        player.teleportTo(world, destination.x, destination.y, destination.z, Float.isFinite(yaw) ? yaw : 0.0F, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.displayClientMessage(Component.translatable("message.cobble_npc.recovery.returned"), false);
    }

    // Searches rings of growing radius around the healer for a safe, unobstructed standing spot.
    private static Vec3 destination(ServerLevel world, ServerPlayer player, BlockPos healer) {
        // The search goes by radius 1 to 3 and, for each radius, by height offsets 0, +1, -1, +2,
        // -2, so the nearest spot at healer level wins.
        for (int radius = 1; radius <= 3; radius++) for (int dy : new int[]{0, 1, -1, 2, -2})
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                // Only the square's outer ring is checked, e.g. radius 2 gives 25 - 9 = 16
                // positions.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                BlockPos feet = healer.offset(dx, dy, dz);
                // A spot is rejected when outside build height or the border, when the floor top
                // is not sturdy or is magma, when fire is at feet or head, or when fluid is at
                // feet or head.
                if (world.isOutsideBuildHeight(feet) || !world.getWorldBorder().isWithinBounds(feet)
                        || !world.getBlockState(feet.below()).isFaceSturdy(world, feet.below(), Direction.UP)
                        || world.getBlockState(feet.below()).is(Blocks.MAGMA_BLOCK) || world.getBlockState(feet).is(BlockTags.FIRE)
                        || world.getBlockState(feet.above()).is(BlockTags.FIRE)
                        || !world.getFluidState(feet).isEmpty() || !world.getFluidState(feet.above()).isEmpty()) continue;
                Vec3 target = Vec3.atBottomCenterOf(feet);
                // The player's real bounding box is moved to the candidate, so the collision test
                // covers the player's full size.
                AABB box = player.getBoundingBox().move(target.subtract(player.position()));
                if (world.getWorldBorder().isWithinBounds(box) && world.noCollision(player, box)) return target;
            }
        // No spot found within radius 3 yields the "unsafe" message.
        return null;
    }

    /**
     * Clears both the pending return and the dialogue token for the player.
     */
    private static void cancel(UUID player) { PENDING.remove(player); DIALOGUES.remove(player); }

    /**
     * npc holds the progress identity, not the entity UUID. origin is a dimension id, and dueTick
     * is a server tick count.
     */
    private record Pending(CompoundTag point, UUID npc, UUID claim, String origin, int dueTick) {}
}
