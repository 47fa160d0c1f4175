/*
 * Enforces stat requirements on equipped item-database items and keeps stat effects in step with
 * what a player wears. A right-click listener cancels use of wearable items whose requirements are
 * not met. A per-tick check compares each player's equipment with a stored snapshot and acts only
 * when something changed. In that case it moves disallowed items to the inventory or drops them,
 * then reapplies stats. Login refreshes item data and builds the first snapshot; logout discards
 * the player's snapshot and correction flag.
 */
package net.pelrevel.dce.core.stat;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.item.DrmItemStackData;
import net.pelrevel.dce.core.item.ItemDefinition;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class StatEquipmentEvents {
    /**
     * Holds players whose equipment is being corrected right now. validateEquipped skips them, so
     * changes made during a correction do not start another correction.
     */
    private static final Set<UUID> CORRECTING = ConcurrentHashMap.newKeySet();
    /**
     * Cached once so every snapshot uses the same slot order and array length.
     */
    private static final EquipmentSlot[] TRACKED_SLOTS = EquipmentSlot.values();
    private static final Map<UUID, EquipmentSnapshot> EQUIPMENT_SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * Guarded by the synchronized register method, so the listener is added at most once.
     */
    private static boolean registered;

    private StatEquipmentEvents() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem event) -> {
            ItemStack stack = event.getItemStack();
            // Only the server decides; client-side events and non-server players pass through
            // unchanged.
            if (event.getLevel().isClientSide || !(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
            ItemDefinition definition = StatValueService.serverDefinition(stack);
            // Only carriers listed in isWearable are blocked here. Other items with unmet
            // requirements are caught by validateEquipped once they sit in an equipment slot.
            if (definition != null && isWearable(definition) && !StatValueService.meetsRequirements(serverPlayer, definition)) {
                serverPlayer.displayClientMessage(DochiGameEditorText.translatable("dochi.item_database.equip_denied"), true);
                event.setCancellationResult(InteractionResult.FAIL);
                event.setCanceled(true);
            }
        });
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            EquipmentSnapshot previous = EQUIPMENT_SNAPSHOTS.get(id);
            // An unchanged snapshot means no validation or stat reapply this tick. A player with
            // no snapshot yet is always processed.
            if (previous != null && previous.matches(player)) continue;
            validateEquipped(player);
            StatRuntimeService.reapply(player);
            // The snapshot is taken after validation, so items just removed are not recorded and
            // do not trigger another pass on the next tick.
            EQUIPMENT_SNAPSHOTS.put(id, EquipmentSnapshot.capture(player));
        }
    }

    public static void onLogin(ServerPlayer player) {
        if (player == null) return;
        // Stored item data is refreshed first, so validation and stat reapply see the current
        // definitions.
        refreshInventory(player.getInventory());
        validateEquipped(player);
        StatRuntimeService.reapply(player);
        EQUIPMENT_SNAPSHOTS.put(player.getUUID(), EquipmentSnapshot.capture(player));
    }

    public static void onLogout(ServerPlayer player) {
        if (player != null) {
            // Removing both entries keeps the maps from holding players who have left; the next
            // login rebuilds the snapshot.
            EQUIPMENT_SNAPSHOTS.remove(player.getUUID());
            CORRECTING.remove(player.getUUID());
        }
    }

    public static void validateEquipped(ServerPlayer player) {
        if (player == null || CORRECTING.contains(player.getUUID())) return;
        // Every equipment slot is checked, including the hands, not only armor.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            ItemDefinition definition = StatValueService.serverDefinition(stack);
            if (definition != null && !StatValueService.meetsRequirements(player, definition)) {
                correctInvalidEquipment(player, slot, stack);
            }
        }
    }

    private static void correctInvalidEquipment(ServerPlayer player, EquipmentSlot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        UUID id = player.getUUID();
        CORRECTING.add(id);
        try {
            // The copy is taken before the slot is cleared, so the returned item does not depend
            // on the slot's stack. If the inventory cannot take the item, it is dropped into the
            // world.
            ItemStack returned = stack.copy();
            player.setItemSlot(slot, ItemStack.EMPTY);
            if (!ShopInventoryService.insertStack(player, returned)) player.drop(returned, false);
            player.displayClientMessage(DochiGameEditorText.translatable("dochi.item_database.equip_denied"), true);
        } finally {
            // This runs in finally so the guard is cleared even if insertion or dropping throws.
            CORRECTING.remove(id);
        }
    }

    private static void refreshInventory(Inventory inventory) {
        if (inventory == null) return;
        for (ItemStack stack : inventory.items) refresh(stack);
        for (ItemStack stack : inventory.armor) refresh(stack);
        for (ItemStack stack : inventory.offhand) refresh(stack);
    }

    private static void refresh(ItemStack stack) {
        // Only stacks recognized as DRM items are refreshed; others are left as they are.
        if (DrmItemStackData.isDrmItem(stack)) DrmItemStackData.refresh(stack);
    }

    private static boolean isWearable(ItemDefinition definition) {
        return switch (definition.carrier()) {
            case "helmet", "chestplate", "leggings", "boots" -> true;
            default -> false;
        };
    }

    /**
     * Holds per-slot arrays indexed like TRACKED_SLOTS. An empty slot keeps a null item, zero
     * count, null id and zero hash.
     */
    private static final class EquipmentSnapshot {
        private final Item[] items;
        private final int[] counts;
        private final String[] definitionIds;
        private final int[] componentHashes;

        private EquipmentSnapshot(
                Item[] items,
                int[] counts,
                String[] definitionIds,
                int[] componentHashes
        ) {
            this.items = items;
            this.counts = counts;
            this.definitionIds = definitionIds;
            this.componentHashes = componentHashes;
        }

        private static EquipmentSnapshot capture(ServerPlayer player) {
            Item[] items = new Item[TRACKED_SLOTS.length];
            int[] counts = new int[TRACKED_SLOTS.length];
            String[] definitionIds = new String[TRACKED_SLOTS.length];
            int[] componentHashes = new int[TRACKED_SLOTS.length];
            for (int i = 0; i < TRACKED_SLOTS.length; i++) {
                ItemStack stack = player.getItemBySlot(TRACKED_SLOTS[i]);
                if (stack == null || stack.isEmpty()) continue;
                items[i] = stack.getItem();
                counts[i] = stack.getCount();
                definitionIds[i] = DrmItemStackData.definitionId(stack);
                // Component data is compared by the hash of its patch rather than stored, which
                // keeps the snapshot small.
                componentHashes[i] = stack.getComponentsPatch().hashCode();
            }
            return new EquipmentSnapshot(items, counts, definitionIds, componentHashes);
        }

        private boolean matches(ServerPlayer player) {
            for (int i = 0; i < TRACKED_SLOTS.length; i++) {
                ItemStack stack = player.getItemBySlot(TRACKED_SLOTS[i]);
                if (stack == null || stack.isEmpty()) {
                    // A slot that is empty now but held an item before counts as a change.
                    if (items[i] != null) return false;
                    continue;
                }
                // Any difference in item, count, component hash or definition id marks the
                // equipment as changed.
                if (items[i] != stack.getItem()
                        || counts[i] != stack.getCount()
                        || componentHashes[i] != stack.getComponentsPatch().hashCode()
                        || !Objects.equals(definitionIds[i], DrmItemStackData.definitionId(stack))) {
                    return false;
                }
            }
            return true;
        }
    }
}
