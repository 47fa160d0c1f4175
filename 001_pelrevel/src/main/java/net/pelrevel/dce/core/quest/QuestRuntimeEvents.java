/*
 * Feeds game events into quest progress: kills credited to a player, items that newly appear in a
 * player's inventory, and periodic polls. register hooks the event bus once. When legacy DRM quest
 * data is available it adds only the logout hook and leaves kill, tick and login events unhandled
 * here. Item gains are found by comparing each tracked player's inventory snapshot with a baseline
 * in INVENTORY_BASELINES. A baseline is filled on first sight, refreshed on each check, and
 * cleared when tracking is no longer needed or the player logs out.
 */
package net.pelrevel.dce.core.quest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.dce.core.quest.compat.CustomNpcQuestEventBridge;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class QuestRuntimeEvents {
    /**
     * Maps player UUID to the last inventory snapshot. Only players whose quests need acquire
     * tracking have an entry.
     */
    private static final Map<UUID, Map<String, Integer>> INVENTORY_BASELINES = new HashMap<>();
    /**
     * Stops the listeners being added twice if register runs again.
     */
    private static boolean registered;

    private QuestRuntimeEvents() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Bootstrap and dialogue integration run whichever branch is taken below.
        QuestProgressService.bootstrap();
        QuestDialogueIntegration.register();
        NeoForge.EVENT_BUS.addListener(QuestRuntimeEvents::onPlayerLogout);
        if (LegacyDrmQuestData.available()) {
            return;
        }
        CustomNpcQuestEventBridge.register();
        NeoForge.EVENT_BUS.addListener(QuestRuntimeEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(QuestRuntimeEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(QuestRuntimeEvents::onPlayerLogin);
    }

    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            updateInventoryTracking(player);
            // Polling right after login lets quests re-check their state without waiting for the
            // next poll tick. The tracking call above normally only records a baseline at this
            // point.
            QuestProgressService.processEvent(player, QuestProgressEvent.poll(), null);
        }
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dropping the baseline means the next login starts from a fresh snapshot, so items
            // gained while offline aren't counted.
            INVENTORY_BASELINES.remove(player.getUUID());
            QuestNetwork.closeViewer(player);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Work runs every 10 ticks of the overworld clock, and polling runs on every second such
        // pass, i.e. every 20 ticks.
        if (server.overworld() == null || server.overworld().getGameTime() % 10L != 0L) {
            return;
        }
        boolean pollTick = server.overworld().getGameTime() % 20L == 0L;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            updateInventoryTracking(player);
            if (pollTick && QuestProgressService.needsPoll(player)) {
                QuestProgressService.processEvent(player, QuestProgressEvent.poll(), null);
            }
        }
    }

    /**
     * The first check for a player records a baseline without reporting anything; later checks
     * report the difference.
     */
    private static void updateInventoryTracking(ServerPlayer player) {
        if (!QuestProgressService.needsInventoryAcquireTracking(player)) {
            INVENTORY_BASELINES.remove(player.getUUID());
            return;
        }
        if (!INVENTORY_BASELINES.containsKey(player.getUUID())) {
            INVENTORY_BASELINES.put(player.getUUID(), QuestItemService.snapshot(player));
            return;
        }

        detectAcquiredItems(player);
    }

    /**
     * Resets the baseline to the current inventory, so items already held at this moment are never
     * counted as acquired later.
     */
    static void beginInventoryTracking(ServerPlayer player) {
        if (player == null || !QuestProgressService.needsInventoryAcquireTracking(player)) {
            return;
        }
        INVENTORY_BASELINES.put(player.getUUID(), QuestItemService.snapshot(player));
    }

    /**
     * The new snapshot becomes the baseline before gains are reported. Only increases are
     * reported, one event per key: a baseline of 3 and a current count of 5 yields
     * itemAcquire(key, 2). Drops and keys that vanished report nothing.
     */
    private static void detectAcquiredItems(ServerPlayer player) {
        Map<String, Integer> current = QuestItemService.snapshot(player);
        Map<String, Integer> previous = INVENTORY_BASELINES.put(player.getUUID(), current);
        if (previous == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : current.entrySet()) {
            int gained = entry.getValue() - previous.getOrDefault(entry.getKey(), 0);
            if (gained > 0) {
                QuestProgressService.processEvent(player, QuestProgressEvent.itemAcquire(entry.getKey(), gained), null);
            }
        }
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target == null || source == null) {
            return;
        }
        // Only kills credited to a player advance quests; other deaths are ignored.
        ServerPlayer killer = killer(source, target);
        if (killer != null) {
            QuestProgressService.processEvent(killer, QuestProgressEvent.kill(target), target);
        }
    }

    /**
     * Tries the causing entity first and falls back to the direct entity when no player is found
     * through it.
     */
    private static ServerPlayer killer(DamageSource damageSource, LivingEntity target) {
        Entity source = damageSource.getEntity();
        Entity direct = damageSource.getDirectEntity();
        ServerPlayer player = owningPlayer(source, target);
        return player != null ? player : owningPlayer(direct, target);
    }

    /**
     * Finds the player directly, through a projectile's owner, or through a tamed animal's owner.
     * A projectile owned by a tamed animal falls through to the tame check. An owner who isn't in
     * the server's player list gives null.
     */
    private static ServerPlayer owningPlayer(Entity source, LivingEntity target) {
        if (source instanceof ServerPlayer player) {
            return player;
        }
        if (source instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner instanceof ServerPlayer player) {
                return player;
            }
            source = owner;
        }
        if (source instanceof TamableAnimal tamable
                && tamable.getOwnerUUID() != null
                && target.level() instanceof ServerLevel level) {
            return level.getServer().getPlayerList().getPlayer(tamable.getOwnerUUID());
        }
        return null;
    }
}
