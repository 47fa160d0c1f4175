package net.pelrevel.dce.core.stat;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.item.DrmItemStackData;
import net.pelrevel.dce.core.item.ItemDefinition;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.minecraft.class_1271;
import net.minecraft.class_1304;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Enforces item requirements on equipment. Use of wearables is blocked up front, and equipped
 * stacks are checked whenever a player's equipment changes.
 */
public final class StatEquipmentEvents {
    /**
     * Holds the players whose equipment is being corrected, so validation does not run again for
     * them while that happens.
     */
    private static final Set<UUID> CORRECTING = ConcurrentHashMap.newKeySet();
    private static final class_1304[] TRACKED_SLOTS = class_1304.values();
    private static final Map<UUID, EquipmentSnapshot> EQUIPMENT_SNAPSHOTS = new ConcurrentHashMap<>();
    private static boolean registered;

    private StatEquipmentEvents() {
    }

    public static synchronized void register() {
        // Runs under synchronized, so the use listener is registered only once.
        if (registered) return;
        registered = true;
        UseItemCallback.EVENT.register((player, level, hand) -> {
            class_1799 stack = player.method_5998(hand);
            // Client-side calls and non-server players are never checked.
            if (level.field_9236 || !(player instanceof class_3222 serverPlayer)) return class_1271.method_22430(stack);
            ItemDefinition definition = StatValueService.serverDefinition(stack);
            // Only wearable carriers are blocked on use. Other items are caught by
            // validateEquipped once they reach an equipment slot.
            if (definition != null && isWearable(definition) && !StatValueService.meetsRequirements(serverPlayer, definition)) {
                serverPlayer.method_7353(DochiGameEditorText.translatable("dochi.item_database.equip_denied"), true);
                return class_1271.method_22431(stack);
            }
            return class_1271.method_22430(stack);
        });
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            UUID id = player.method_5667();
            EquipmentSnapshot previous = EQUIPMENT_SNAPSHOTS.get(id);
            // An unchanged snapshot skips both validation and stat reapplication, so the work
            // happens only when equipment changes.
            if (previous != null && previous.matches(player)) continue;
            validateEquipped(player);
            StatRuntimeService.reapply(player);
            // The snapshot is taken after correction, so the next tick compares against the
            // corrected equipment.
            EQUIPMENT_SNAPSHOTS.put(id, EquipmentSnapshot.capture(player));
        }
    }

    public static void onLogin(class_3222 player) {
        if (player == null) return;
        // DRM stacks are refreshed before validation so requirements are checked against current
        // item data.
        refreshInventory(player.method_31548());
        validateEquipped(player);
        StatRuntimeService.reapply(player);
        EQUIPMENT_SNAPSHOTS.put(player.method_5667(), EquipmentSnapshot.capture(player));
    }

    public static void onLogout(class_3222 player) {
        if (player != null) {
            // Dropping the snapshot makes the next session start from a full check.
            EQUIPMENT_SNAPSHOTS.remove(player.method_5667());
            CORRECTING.remove(player.method_5667());
        }
    }

    public static void validateEquipped(class_3222 player) {
        // Skips players already being corrected so the correction cannot trigger a nested one.
        if (player == null || CORRECTING.contains(player.method_5667())) return;
        // Checks every slot value, not just the wearable ones blocked on use.
        for (class_1304 slot : class_1304.values()) {
            class_1799 stack = player.method_6118(slot);
            ItemDefinition definition = StatValueService.serverDefinition(stack);
            if (definition != null && !StatValueService.meetsRequirements(player, definition)) {
                correctInvalidEquipment(player, slot, stack);
            }
        }
    }

    private static void correctInvalidEquipment(class_3222 player, class_1304 slot, class_1799 stack) {
        if (stack == null || stack.method_7960()) return;
        UUID id = player.method_5667();
        CORRECTING.add(id);
        try {
            // The stack is copied before the slot is cleared. The copy goes into the inventory, or
            // is dropped if it does not fit.
            class_1799 returned = stack.method_7972();
            player.method_5673(slot, class_1799.field_8037);
            if (!ShopInventoryService.insertStack(player, returned)) player.method_7328(returned, false);
            player.method_7353(DochiGameEditorText.translatable("dochi.item_database.equip_denied"), true);
        } finally {
            // In finally so the guard is cleared even if returning the item throws.
            CORRECTING.remove(id);
        }
    }

    private static void refreshInventory(class_1661 inventory) {
        if (inventory == null) return;
        for (class_1799 stack : inventory.field_7547) refresh(stack);
        for (class_1799 stack : inventory.field_7548) refresh(stack);
        for (class_1799 stack : inventory.field_7544) refresh(stack);
    }

    private static void refresh(class_1799 stack) {
        if (DrmItemStackData.isDrmItem(stack)) DrmItemStackData.refresh(stack);
    }

    private static boolean isWearable(ItemDefinition definition) {
        return switch (definition.carrier()) {
            case "helmet", "chestplate", "leggings", "boots" -> true;
            default -> false;
        };
    }

    /**
     * Records per-slot item, count, definition id and component hash. Empty slots keep a null
     * item.
     */
    private static final class EquipmentSnapshot {
        private final class_1792[] items;
        private final int[] counts;
        private final String[] definitionIds;
        private final int[] componentHashes;

        private EquipmentSnapshot(
                class_1792[] items,
                int[] counts,
                String[] definitionIds,
                int[] componentHashes
        ) {
            this.items = items;
            this.counts = counts;
            this.definitionIds = definitionIds;
            this.componentHashes = componentHashes;
        }

        private static EquipmentSnapshot capture(class_3222 player) {
            class_1792[] items = new class_1792[TRACKED_SLOTS.length];
            int[] counts = new int[TRACKED_SLOTS.length];
            String[] definitionIds = new String[TRACKED_SLOTS.length];
            int[] componentHashes = new int[TRACKED_SLOTS.length];
            for (int i = 0; i < TRACKED_SLOTS.length; i++) {
                class_1799 stack = player.method_6118(TRACKED_SLOTS[i]);
                if (stack == null || stack.method_7960()) continue;
                items[i] = stack.method_7909();
                counts[i] = stack.method_7947();
                definitionIds[i] = DrmItemStackData.definitionId(stack);
                // Component changes are detected by hash only, so changes with an equal hash read
                // as unchanged.
                componentHashes[i] = stack.method_57380().hashCode();
            }
            return new EquipmentSnapshot(items, counts, definitionIds, componentHashes);
        }

        private boolean matches(class_3222 player) {
            for (int i = 0; i < TRACKED_SLOTS.length; i++) {
                class_1799 stack = player.method_6118(TRACKED_SLOTS[i]);
                if (stack == null || stack.method_7960()) {
                    // A slot that was filled and is now empty counts as a change.
                    if (items[i] != null) return false;
                    continue;
                }
                if (items[i] != stack.method_7909()
                        || counts[i] != stack.method_7947()
                        || componentHashes[i] != stack.method_57380().hashCode()
                        || !Objects.equals(definitionIds[i], DrmItemStackData.definitionId(stack))) {
                    return false;
                }
            }
            return true;
        }
    }
}
