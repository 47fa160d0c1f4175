/*
 * Feeds quest progress from server events, with joins, deaths and a periodic tick reaching
 * QuestProgressService.processEvent as poll, kill or item-acquire events. Item gains are found by
 * comparing per-player inventory snapshots kept in INVENTORY_BASELINES, which the tick, join and
 * disconnect handlers share and which beginInventoryTracking can reset. register must run before
 * any of this fires. When LegacyDrmQuestData reports itself available, only dialogue integration
 * and disconnect cleanup are wired.
 */
package net.pelrevel.dce.core.quest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.pelrevel.dce.core.quest.compat.CustomNpcQuestEventBridge;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1676;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class QuestRuntimeEvents {
    /**
     * Last inventory snapshot per player UUID, mapping item key to count. An entry is dropped on
     * disconnect and whenever tracking is found unneeded. It is a plain HashMap shared by the tick
     * and connection callbacks.
     */
    private static final Map<UUID, Map<String, Integer>> INVENTORY_BASELINES = new HashMap<>();
    private static boolean registered;

    private QuestRuntimeEvents() {
    }

    public static synchronized void register() {
        // The flag makes repeated calls do nothing, so listeners are never attached twice.
        if (registered) {
            return;
        }
        registered = true;
        QuestProgressService.bootstrap();
        QuestDialogueIntegration.register();
        // Disconnect cleanup is attached before the early return below, so baselines and viewers
        // are released in both modes.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> onPlayerLogout(handler.method_32311()));
        if (LegacyDrmQuestData.available()) {
            return;
        }
        CustomNpcQuestEventBridge.register();
        ServerLivingEntityEvents.AFTER_DEATH.register(QuestRuntimeEvents::onLivingDeath);
        ServerTickEvents.END_SERVER_TICK.register(QuestRuntimeEvents::onServerTick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                onPlayerLogin(handler.method_32311()));
    }

    private static void onPlayerLogin(class_3222 player) {
        updateInventoryTracking(player);
        QuestProgressService.processEvent(player, QuestProgressEvent.poll(), null);
    }

    private static void onPlayerLogout(class_3222 player) {
        INVENTORY_BASELINES.remove(player.method_5667());
        QuestNetwork.closeViewer(player);
    }

    private static void onServerTick(MinecraftServer server) {
        // Runs only when the value from method_8510 is a multiple of 10, and not at all while
        // method_30002 is null.
        if (server.method_30002() == null || server.method_30002().method_8510() % 10L != 0L) {
            return;
        }
        // Polls on every second pass. At 30 only tracking runs, while at 40 tracking runs and
        // players that need a poll get one.
        boolean pollTick = server.method_30002().method_8510() % 20L == 0L;
        for (class_3222 player : server.method_3760().method_14571()) {
            updateInventoryTracking(player);
            if (pollTick && QuestProgressService.needsPoll(player)) {
                QuestProgressService.processEvent(player, QuestProgressEvent.poll(), null);
            }
        }
    }

    private static void updateInventoryTracking(class_3222 player) {
        // Dropping the baseline here means a later restart of tracking takes a fresh snapshot
        // instead of counting everything gained in between.
        if (!QuestProgressService.needsInventoryAcquireTracking(player)) {
            INVENTORY_BASELINES.remove(player.method_5667());
            return;
        }
        // The first tracked pass only records a baseline, so items already held are not reported
        // as acquired.
        if (!INVENTORY_BASELINES.containsKey(player.method_5667())) {
            INVENTORY_BASELINES.put(player.method_5667(), QuestItemService.snapshot(player));
            return;
        }
        detectAcquiredItems(player);
    }

    static void beginInventoryTracking(class_3222 player) {
        if (player != null && QuestProgressService.needsInventoryAcquireTracking(player)) {
            // Overwrites any existing baseline, so only items gained after this call count.
            INVENTORY_BASELINES.put(player.method_5667(), QuestItemService.snapshot(player));
        }
    }

    private static void detectAcquiredItems(class_3222 player) {
        Map<String, Integer> current = QuestItemService.snapshot(player);
        // put swaps in the new snapshot and returns the old one, so each gain is reported once.
        Map<String, Integer> previous = INVENTORY_BASELINES.put(player.method_5667(), current);
        if (previous == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : current.entrySet()) {
            // Missing keys count as 0, and only increases fire events. With previous {a:3} and
            // current {a:5, b:1}, it sends a +2 and b +1, and decreases are ignored.
            int gained = entry.getValue() - previous.getOrDefault(entry.getKey(), 0);
            if (gained > 0) {
                QuestProgressService.processEvent(player, QuestProgressEvent.itemAcquire(entry.getKey(), gained), null);
            }
        }
    }

    private static void onLivingDeath(class_1309 target, class_1282 source) {
        if (target == null || source == null) {
            return;
        }
        class_3222 killer = killer(source, target);
        if (killer != null) {
            // The dead entity is passed along as the event's context.
            QuestProgressService.processEvent(killer, QuestProgressEvent.kill(target), target);
        }
    }

    private static class_3222 killer(class_1282 damageSource, class_1309 target) {
        class_1297 source = damageSource.method_5529();
        class_1297 direct = damageSource.method_5526();
        class_3222 player = owningPlayer(source, target);
        // The source from method_5529 is tried first, then the one from method_5526.
        return player != null ? player : owningPlayer(direct, target);
    }

    // Resolves the player behind a damage source: the player itself, a projectile's owner, or a tamed animal's owner.
    private static class_3222 owningPlayer(class_1297 source, class_1309 target) {
        if (source instanceof class_3222 player) {
            return player;
        }
        if (source instanceof class_1676 projectile) {
            class_1297 owner = projectile.method_24921();
            if (owner instanceof class_3222 player) {
                return player;
            }
            // A non-player owner falls through to the check below, so a projectile shot by a tamed
            // animal is credited to that animal's owner.
            source = owner;
        }
        if (source instanceof class_1321 tamable
                && tamable.method_6139() != null
                && target.method_37908() instanceof class_3218 level) {
            // The owner is looked up through the server player list reached from the target's
            // level, which must be a class_3218.
            return level.method_8503().method_3760().method_14602(tamable.method_6139());
        }
        return null;
    }
}
