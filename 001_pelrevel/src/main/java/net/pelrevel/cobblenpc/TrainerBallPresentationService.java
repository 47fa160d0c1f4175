/*
 * Shows a Poké Ball as held by a trainer NPC by recording a lease per NPC UUID and syncing a
 * display packet to clients, then syncs a clear packet when the lease is restored. showLeadBall
 * restores any earlier lease first, resolves the ball stack, and for CustomNPCs entities removes
 * leftover offhand residue before storing the new lease. register hooks two things: a per-tick
 * sweep that drops leases of removed NPCs without sending anything, and a server-stopping hook
 * that restores every lease and clears both shared sets. The residue check in repairLegacyResidue
 * runs at most once per NPC UUID until the server stops.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.pokeball.PokeBall;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.event.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import noppes.npcs.entity.EntityCustomNpc;

final class TrainerBallPresentationService {

    /**
     * Active displays keyed by NPC UUID. The map is concurrent, so the tick sweep and restoreAll
     * can remove entries while iterating.
     */
    private static final ConcurrentMap<UUID, HeldBallLease> LEASES = new ConcurrentHashMap<>();
    /**
     * UUIDs of NPCs already checked by repairLegacyResidue; cleared only when the server stops.
     */
    private static final Set<UUID> LEGACY_REPAIR_CHECKED = ConcurrentHashMap.newKeySet();

    private TrainerBallPresentationService() {
    }

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> tick());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> restoreAll());
    }

    /**
     * Returns false when the NPC is gone or no ball stack can be made. The earlier lease is
     * restored before that check, so a failed call still leaves the NPC without a shown ball. The
     * id sent to clients is the registry key of the resolved item, which can differ from
     * pokeballId when the default ball was used.
     */
    static boolean showLeadBall(LivingEntity npc, ServerPlayer priorityPlayer, String pokeballId) {
        if (npc == null || npc.isRemoved()) return false;
        restore(npc);
        ItemStack shown = stack(pokeballId);
        if (shown.isEmpty()) return false;
        if (CustomNpcIntegration.isLoaded() && npc instanceof EntityCustomNpc custom) {
            repairLegacyInjectedSlot(custom, shown);
        }
        String resolvedId = BuiltInRegistries.ITEM.getKey(shown.getItem()).toString();
        UUID priorityPlayerUuid = priorityPlayer == null ? null : priorityPlayer.getUUID();
        LEASES.put(npc.getUUID(), new HeldBallLease(npc, priorityPlayerUuid, resolvedId));
        CobbleNpcNetworking.syncTrainerBallDisplay(npc, priorityPlayer, true, resolvedId);
        return true;
    }

    static void restore(LivingEntity npc) {
        if (npc == null) return;
        restore(npc.getUUID());
    }

    static void repairLegacyResidue(EntityCustomNpc npc, CobbleTrainerData trainer) {
        CustomNpcAccess.repairLegacyResidue(npc, trainer);
    }

    /**
     * Ids that do not resolve to a registered ball fall back to the default ball. An exception
     * while building the stack is logged and gives an empty stack.
     */
    private static ItemStack stack(String pokeballId) {
        ResourceLocation id = ResourceLocation.tryParse(pokeballId == null ? "" : pokeballId);
        PokeBall ball = id == null ? null : PokeBalls.getPokeBall(id);
        if (ball == null) ball = PokeBalls.getPokeBall();
        try {
            return ball == null ? ItemStack.EMPTY : ball.stack(1);
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Could not create trainer presentation Poke Ball {}", pokeballId, exception);
            return ItemStack.EMPTY;
        }
    }

    /**
     * Only forgets leases of removed NPCs, and sends no clear packet since the entity is gone.
     * remove(key, lease) leaves alone a lease that was replaced meanwhile.
     */
    private static void tick() {
        for (Map.Entry<UUID, HeldBallLease> entry : LEASES.entrySet()) {
            HeldBallLease lease = entry.getValue();
            LivingEntity npc = lease.npc();
            if (npc.isRemoved()) LEASES.remove(entry.getKey(), lease);
        }
    }

    /**
     * The lease is removed before syncing, so repeated restores send at most one clear packet per
     * lease. The priority player is looked up again by UUID because they may have logged out; in
     * that case null is passed to the sync.
     */
    private static void restore(UUID npcUuid) {
        HeldBallLease lease = LEASES.remove(npcUuid);
        if (lease == null || lease.npc().isRemoved()) return;
        ServerPlayer priorityPlayer = null;
        if (lease.priorityPlayerUuid() != null
                && lease.npc().level() instanceof ServerLevel world) {
            priorityPlayer = world.getServer().getPlayerList().getPlayer(lease.priorityPlayerUuid());
        }
        CobbleNpcNetworking.syncTrainerBallDisplay(lease.npc(), priorityPlayer, false, "");
    }

    /**
     * The final clear drops any lease added while the loop ran.
     */
    private static void restoreAll() {
        for (UUID npcUuid : LEASES.keySet()) restore(npcUuid);
        LEASES.clear();
        LEGACY_REPAIR_CHECKED.clear();
    }

    private static void repairLegacyInjectedSlot(EntityCustomNpc npc, ItemStack shown) {
        CustomNpcAccess.repairLegacyInjectedSlot(npc, shown);
    }

    private static final class CustomNpcAccess {

        /**
         * Only enabled NPCs with battle type "trainer" are checked, once per UUID per server run.
         * An empty offhand still leads to slot removal. A non-empty offhand is cleared only if it
         * equals the lead ball of a round that has a party.
         */
        static void repairLegacyResidue(EntityCustomNpc npc, CobbleTrainerData trainer) {
            if (npc == null || trainer == null || !trainer.enabled() || !"trainer".equals(trainer.battleType())) return;
            UUID npcUuid = npc.getUUID();
            if (!LEGACY_REPAIR_CHECKED.add(npcUuid)) return;
            ItemStack current = npc.getOffhandItem();
            if (current.isEmpty()) {
                repairLegacyInjectedSlot(npc, ItemStack.EMPTY);
                return;
            }
            for (CobbleTrainerRound round : trainer.rounds()) {
                if (round.party().isEmpty()) continue;
                ItemStack leadBall = stack(round.party().getFirst().pokeball());
                if (!leadBall.isEmpty() && ItemStack.matches(current, leadBall)) {
                    repairLegacyInjectedSlot(npc, leadBall);
                    return;
                }
            }
        }

        // Removes a leftover offhand entry (weapons slot 2) from the NPC inventory via reflection.
        private static void repairLegacyInjectedSlot(EntityCustomNpc npc, ItemStack shown) {
            // A different item in the offhand is left untouched; an empty offhand or one equal to
            // the shown ball allows removal.
            ItemStack current = npc.getOffhandItem();
            if (!current.isEmpty() && !ItemStack.matches(current, shown)) return;
            try {
                Field inventoryField = findField(npc.getClass(), "inventory");
                if (inventoryField == null) return;
                Object inventory = inventoryField.get(npc);
                if (inventory == null) return;
                Field weaponsField = findField(inventory.getClass(), "weapons");
                if (weaponsField == null) return;
                Object weapons = weaponsField.get(inventory);
                // updateClient runs only when an entry was actually removed. Reflection or runtime
                // failures are logged rather than thrown.
                if (weapons instanceof Map<?, ?> map && map.containsKey(2)) {
                    map.remove(2);
                    npc.updateClient();
                    CobbleNpcMod.LOGGER.info(
                            "Removed legacy trainer presentation residue from NPC {} offhand",
                            npc.getUUID()
                    );
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                CobbleNpcMod.LOGGER.warn(
                        "Could not repair legacy trainer presentation slot for NPC {}",
                        npc.getUUID(),
                        exception
                );
            }
        }
    }

    /**
     * Walks up the superclass chain and returns the first declared field with that name. It
     * returns null if no class declares it, or if the nearest one cannot be made accessible, in
     * which case superclasses are not searched further.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                if (!field.trySetAccessible()) return null;
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private record HeldBallLease(LivingEntity npc, UUID priorityPlayerUuid, String pokeballId) {
    }
}
