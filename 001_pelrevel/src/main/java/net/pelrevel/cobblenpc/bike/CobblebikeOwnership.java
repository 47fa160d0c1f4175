/*
 * Keeps one player's deployed bikes and the items that return to that player. Each deployment
 * holds the kit and an optional mounted phone. Deploying, mounting, unmounting and recalling
 * change the deployment map. Recalls move items into a FIFO queue, and deliver drains that queue
 * into empty inventory slots, keeping whatever does not fit. write and read persist both
 * structures, but read turns every saved deployment straight into queued items and sets a flag, so
 * the next tick runs recallAll. transferFrom copies another instance's state.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class CobblebikeOwnership {
    /**
     * NBT key written by write and read back by read; the rest of the root compound is left
     * untouched.
     */
    private static final String TAG = "DochiCobblebikes";

    /**
     * Phone is ItemStack.EMPTY while nothing is mounted; copy() gives transferFrom stacks that are
     * not shared with the old instance.
     */
    private record Deployment(ItemStack kit, ItemStack phone) {
        Deployment copy() {
            return new Deployment(kit.copy(), phone.copy());
        }
    }

    /* Implemented by every server player. */
    public interface Holder {
        CobblebikeOwnership cobblebikeOwnership();
    }

    /**
     * The cast only works for players that implement Holder; any other player throws
     * ClassCastException.
     */
    public static CobblebikeOwnership of(ServerPlayer player) {
        return ((Holder) player).cobblebikeOwnership();
    }

    /**
     * Keyed by bike entity UUID. Insertion order is kept, so write and recallAll handle the bikes
     * in the order they were deployed.
     */
    private final Map<UUID, Deployment> deployed = new LinkedHashMap<>();
    private final Deque<ItemStack> pending = new ArrayDeque<>();
    /**
     * Set by read and cleared by the first tick that follows it.
     */
    private boolean justLoaded;
    /**
     * Stops the full-inventory message from repeating until the queue has been fully drained.
     */
    private boolean fullInventoryNotice;

    void deploy(CobblebikeEntity bike, ServerPlayer owner, ItemStack kit) {
        bike.setOwner(owner.getUUID());
        // Stores a one-item copy, so a stack of 3 kits records a single kit; this method does not
        // change the caller's stack.
        deployed.put(bike.getUUID(), new Deployment(kit.copyWithCount(1), ItemStack.EMPTY));
    }

    boolean ownsDeployment(CobblebikeEntity bike) {
        return deployed.containsKey(bike.getUUID());
    }

    ItemStack mountedPhone(CobblebikeEntity bike) {
        var entry = deployed.get(bike.getUUID());
        return entry == null ? ItemStack.EMPTY : entry.phone();
    }

    boolean mountPhone(CobblebikeEntity bike, ItemStack hand) {
        var entry = deployed.get(bike.getUUID());
        // Refuses bikes this player did not deploy and docks that already hold a phone.
        if (entry == null || !entry.phone().isEmpty()) return false;
        // split(1) takes one item out of the held stack, shrinking it, so the dock now owns that
        // phone.
        deployed.put(bike.getUUID(), new Deployment(entry.kit(), hand.split(1)));
        bike.syncMountedPhone(mountedPhone(bike));
        return true;
    }

    void unmountPhone(CobblebikeEntity bike, ServerPlayer owner) {
        // An empty result is ignored by queue, so this only delivers items that are already
        // pending.
        queue(removeMountedPhone(bike));
        deliver(owner);
    }

    ItemStack removeMountedPhone(CobblebikeEntity bike) {
        var entry = deployed.get(bike.getUUID());
        // The kit stays in the deployment; only the phone slot is cleared and synced to the
        // entity.
        if (entry == null || entry.phone().isEmpty()) return ItemStack.EMPTY;
        deployed.put(bike.getUUID(), new Deployment(entry.kit(), ItemStack.EMPTY));
        bike.syncMountedPhone(ItemStack.EMPTY);
        return entry.phone();
    }

    /**
     * Drops the record without queueing its kit or phone, so those items are not returned.
     */
    void cancelDeployment(CobblebikeEntity bike) {
        deployed.remove(bike.getUUID());
        bike.discard();
    }

    void recall(CobblebikeEntity bike, ServerPlayer owner) {
        if (!bike.isOwnedBy(owner)) return;
        returnDeployment(bike);
        bike.discard();
        deliver(owner);
    }

    void returnDeployment(CobblebikeEntity bike) {
        // remove yields null for an unknown bike, which queueDeployment ignores. The entity itself
        // is not discarded here.
        queueDeployment(deployed.remove(bike.getUUID()));
    }

    private void queueDeployment(Deployment entry) {
        if (entry == null) return;
        queue(entry.kit());
        // Kit is queued before phone, so it is delivered first.
        queue(entry.phone());
    }

    /* Queues the items of every deployed bike for return and removes those bikes from all levels. */
    public static void recallAll(ServerPlayer player, boolean returnNow) {
        var ownership = of(player);
        if (player.getVehicle() instanceof CobblebikeEntity bike && bike.isWorldBike()) {
            player.stopRiding();
        }
        if (!ownership.deployed.isEmpty()) {
            // The ids are snapshotted because the map is cleared before the entity search below.
            var ids = new ArrayList<>(ownership.deployed.keySet());
            ownership.deployed.values().forEach(ownership::queueDeployment);
            ownership.deployed.clear();
            // Every level is searched for every id. Only bikes still owned by this player are
            // discarded.
            for (var level : player.getServer().getAllLevels()) {
                for (var id : ids) {
                    if (level.getEntity(id) instanceof CobblebikeEntity bike && bike.isOwnedBy(player)) {
                        bike.discard();
                    }
                }
            }
        }
        // With returnNow false the items wait for the next tick's deliver.
        if (returnNow) ownership.deliver(player);
    }

    public void tick(ServerPlayer player) {
        if (justLoaded) {
            justLoaded = false;
            recallAll(player, false); // once after loading saved data
        }
        // Retried every tick, so items queued while the inventory was full arrive once a slot
        // frees up.
        deliver(player);
    }

    private void queue(ItemStack stack) {
        // Null and empty stacks are dropped here, so an empty phone slot never adds a queue entry.
        if (stack != null && !stack.isEmpty()) pending.addLast(stack);
    }

    private void deliver(ServerPlayer player) {
        // Delivery waits while the player is dead; the queue is kept.
        if (pending.isEmpty() || !player.isAlive()) return;
        var inventory = player.getInventory();
        while (!pending.isEmpty()) {
            // getFreeSlot returns -1 when no slot is empty. Items go only into empty slots and are
            // never merged into existing stacks.
            int slot = inventory.getFreeSlot();
            if (slot < 0) {
                if (!fullInventoryNotice) {
                    player.displayClientMessage(Component.translatable(
                        "message.cobble_npc.cobblebike.return_pending"), true);
                }
                fullInventoryNotice = true; // notify once; items stay queued, nothing drops
                return;
            }
            inventory.setItem(slot, pending.removeFirst());
            inventory.setChanged();
        }
        // Reached only when the queue is empty, so a later full inventory shows the message again.
        fullInventoryNotice = false;
    }

    public void write(ServerPlayer player, CompoundTag root) {
        // When there is nothing to save, no key is written at all.
        if (deployed.isEmpty() && pending.isEmpty()) return;
        var data = new CompoundTag();
        var active = new ListTag();
        deployed.forEach((bike, entry) -> {
            var tag = new CompoundTag();
            tag.putUUID("Bike", bike);
            // Empty kit or phone stacks are omitted, which is why read checks contains before
            // parsing.
            if (!entry.kit().isEmpty()) tag.put("Kit", entry.kit().save(player.registryAccess()));
            if (!entry.phone().isEmpty()) tag.put("Phone", entry.phone().save(player.registryAccess()));
            active.add(tag);
        });
        var returns = new ListTag();
        for (var stack : pending) returns.add(stack.save(player.registryAccess()));
        data.put("Deployed", active);
        data.put("Pending", returns);
        root.put(TAG, data);
    }

    public void read(ServerPlayer player, CompoundTag root) {
        // A missing key yields an empty compound and empty lists, which leaves both structures
        // empty.
        deployed.clear();
        pending.clear();
        fullInventoryNotice = false;
        var data = root.getCompound(TAG);
        var returns = data.getList("Pending", Tag.TAG_COMPOUND);
        for (int i = 0; i < returns.size(); i++) {
            // Stacks that fail to parse are skipped.
            ItemStack.parse(player.registryAccess(), returns.getCompound(i)).ifPresent(this::queue);
        }
        var active = data.getList("Deployed", Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            var tag = active.getCompound(i);
            // Entries without a Bike UUID are skipped, and their items are not queued.
            if (!tag.hasUUID("Bike")) continue;
            // Saved deployments are not restored; their kit and phone join the queue behind the
            // saved pending items.
            if (tag.contains("Kit")) {
                ItemStack.parse(player.registryAccess(), tag.getCompound("Kit")).ifPresent(this::queue);
            }
            if (tag.contains("Phone")) {
                ItemStack.parse(player.registryAccess(), tag.getCompound("Phone")).ifPresent(this::queue);
            }
        }
        justLoaded = true;
    }

    public void transferFrom(CobblebikeOwnership previous) {
        deployed.clear();
        pending.clear();
        // Stacks and entries are copied, so the two instances share no ItemStack. Both flags
        // reset, so no load-time recall follows.
        previous.pending.stream().map(ItemStack::copy).forEach(this::queue);
        previous.deployed.forEach((id, entry) -> deployed.put(id, entry.copy()));
        fullInventoryNotice = false;
        justLoaded = false;
    }
}
