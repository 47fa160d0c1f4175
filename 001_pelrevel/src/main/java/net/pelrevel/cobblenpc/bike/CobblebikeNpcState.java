/*
 * Holds the cobblebike kit item taken from an NPC's inventory for a ride, the slot it came from,
 * and the bike the NPC currently rides. take removes one item and keeps it. Once the NPC is off
 * its NPC bike, tick tries every ten ticks to put the item back, first in its original slot and
 * otherwise in the first free usable slot. save and load carry a pending kit through entity saves,
 * and dropOnPermanentDeath spills it into the world.
 */
package net.pelrevel.cobblenpc.bike;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import net.pelrevel.dce.core.api.npc.NpcActor;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class CobblebikeNpcState {

    private static final String KEY = "DceCobblebikeKit";

    private ItemStack kit = ItemStack.EMPTY;
    private int originalSlot = -1;
    /**
     * Ticks left before the next return attempt.
     */
    private int returnDelay;
    /**
     * Set while a ride owns the actor. It blocks both new starts and kit return.
     */
    CobblebikeEntity activeBike;

    /**
     * Implemented by the actor entity. of casts to it, so an actor that isn't a Holder throws
     * ClassCastException.
     */
    public interface Holder {
        CobblebikeNpcState cobblebikeNpcState();
    }

    static CobblebikeNpcState of(LivingEntity actor) {
        return ((Holder) actor).cobblebikeNpcState();
    }

    boolean waitingForReturn() {
        return !kit.isEmpty();
    }

    boolean take(Container inventory, int slot, CobblebikeStyle style) {
        // Refuses a second kit while one is pending, and rechecks the slot's item before removing
        // one.
        if (waitingForReturn() || !inventory.getItem(slot).is(CobblebikeItems.item(style))) return false;
        kit = inventory.removeItem(slot, 1);
        originalSlot = slot;
        inventory.setChanged();
        return !kit.isEmpty();
    }

    public void tick(LivingEntity actor) {
        if (!waitingForReturn() || activeBike != null || !actor.isAlive() || actor.isRemoved()
                || actor.level().isClientSide()
                || actor.getVehicle() instanceof CobblebikeEntity bike && bike.isNpcBike()) return;
        if (returnDelay > 0) {
            returnDelay--;
            return;
        }
        // Retry returning the kit every ten ticks.
        returnDelay = 9;
        NpcActorRegistry.find(actor).ifPresent(npc -> npc.access().inventory()
                .ifPresent(inventory -> returnTo(inventory, usableSlots(npc, inventory.getContainerSize()))));
    }

    /**
     * A setting of 40 with capacity 27 gives 27. A missing or non-numeric setting gives 0, so no
     * slot is searched.
     */
    static int usableSlots(NpcActor npc, int capacity) {
        JsonElement configured = npc.access().settings().get("inventorySlots");
        return configured instanceof JsonPrimitive size && size.isNumber()
                ? Math.clamp(size.getAsInt(), 0, capacity)
                : 0;
    }

    private void returnTo(Container inventory, int slots) {
        // If no usable slot is free and accepts the item, the kit stays pending for the next
        // attempt.
        if (originalSlot >= 0 && originalSlot < slots && insert(inventory, originalSlot)) return;
        for (int slot = 0; slot < slots; slot++) if (insert(inventory, slot)) return;
    }

    public void dropOnPermanentDeath(LivingEntity actor) {
        // The kit stays held if spawning it returned null.
        if (!waitingForReturn() || actor.spawnAtLocation(kit) == null) return;
        kit = ItemStack.EMPTY;
        originalSlot = -1;
    }

    private boolean insert(Container inventory, int slot) {
        // Only fills an empty slot and never merges into an existing stack.
        if (slot < 0 || slot >= inventory.getContainerSize()
                || !inventory.getItem(slot).isEmpty() || !inventory.canPlaceItem(slot, kit)) return false;
        inventory.setItem(slot, kit);
        kit = ItemStack.EMPTY;
        originalSlot = -1;
        inventory.setChanged();
        return true;
    }

    public void save(LivingEntity actor, CompoundTag root) {
        if (!waitingForReturn()) return;
        CompoundTag tag = new CompoundTag();
        tag.put("Stack", kit.save(actor.registryAccess()));
        tag.putInt("Slot", originalSlot);
        root.put(KEY, tag);
    }

    public static CobblebikeNpcState load(LivingEntity actor, CompoundTag root) {
        if (!root.contains(KEY, Tag.TAG_COMPOUND)) return null;
        CompoundTag tag = root.getCompound(KEY);
        ItemStack stack = ItemStack.parse(actor.registryAccess(), tag.getCompound("Stack"))
                .orElse(ItemStack.EMPTY);
        if (stack.isEmpty()) return null;
        CobblebikeNpcState state = new CobblebikeNpcState();
        // The count is forced to 1 whatever was stored.
        state.kit = stack.copyWithCount(1);
        state.originalSlot = tag.getInt("Slot");
        return state;
    }
}
