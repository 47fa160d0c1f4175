/*
 * Scans a player's inventory for filled soul stones and reports each one that holds an NPC. For
 * each slot, list calls read, which rebuilds the stored entity in the player's level as a
 * temporary probe, checks that it is an NPC, classifies it and then discards it. read hands back
 * an Entry that keeps its own copy of the entity NBT. list turns each Entry into a snapshot
 * summary tagged with its slot.
 */
package net.pelrevel.cobblenpc.clone;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcClones;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.component.CustomData;

import noppes.npcs.items.ItemDataComponents;

public final class CobbleSoulStoneAdapter {
    /**
     * Compared against the string form of the stack item's registry key.
     */
    public static final String FILLED_SOULSTONE_ID = "customnpcs:npcsoulstonefilled";

    private CobbleSoulStoneAdapter() {
    }

    public static List<CobbleCloneSourceSummary> list(ServerPlayer player) {
        List<CobbleCloneSourceSummary> result = new ArrayList<>();
        // Slot indices are kept in each summary so a caller can read the same slot again later.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            try {
                Entry entry = read(player, slot).orElse(null);
                if (entry == null) {
                    continue;
                }
                var classification = entry.classification();
                CobbleCloneSummary summary = new CobbleCloneSummary(
                    "",
                    "",
                    classification.kind(),
                    classification.displayName(),
                    entry.entityType(),
                    CobbleCloneBindingPolicy.SNAPSHOT,
                    classification.subject(),
                    classification.partySize(),
                    classification.level()
                );
                result.add(new CobbleCloneSourceSummary(
                    CobbleCloneSourceSummary.SourceKind.SOULSTONE,
                    "",
                    slot,
                    summary
                ));
            } catch (RuntimeException | LinkageError exception) {
                // Catching per slot means one unreadable stone is logged and skipped instead of
                // ending the scan; LinkageError also covers classes that fail to link at runtime.
                CobbleNpcMod.LOGGER.warn(
                    "Skipped incompatible Filled Soul Stone in inventory slot {}",
                    slot,
                    exception
                );
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    public static Optional<Entry> read(ServerPlayer player, int slot) {
        // Each early return here, and those below, yields empty rather than throwing: bad slot,
        // wrong or empty item, no soul stone data, or no Entity tag.
        if (player == null || slot < 0 || slot >= player.getInventory().getContainerSize()) {
            return Optional.empty();
        }
        ItemStack stack = player.getInventory().getItem(slot);
        if (stack.isEmpty() || !FILLED_SOULSTONE_ID.equals(
            BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
        )) {
            return Optional.empty();
        }
        CustomData component = stack.get(ItemDataComponents.SOULSTONE_DATA);
        if (component == null) {
            return Optional.empty();
        }
        // copyTag returns a copy, so nothing below changes the data on the stack.
        CompoundTag soulData = component.copyTag();
        if (!soulData.contains("Entity")) {
            return Optional.empty();
        }
        CompoundTag entityNbt = soulData.getCompound("Entity").copy();
        // Temporary entity used only to check and classify the stored NPC; always discarded.
        Entity probe = CobbleNpcClones.create(entityNbt, (ServerLevel) player.level());
        // The probe may be null when the NBT cannot be turned into an entity; a non-null probe
        // that is not an NPC is still discarded.
        if (!(probe instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)) {
            if (probe != null) {
                probe.discard();
            }
            return Optional.empty();
        }
        // Held as Entity so finally can discard it even when classify throws.
        Entity npcEntity = npc;
        try {
            var classification = CobbleCloneClassifier.classify(npc);
            String entityType = BuiltInRegistries.ENTITY_TYPE.getKey(npcEntity.getType()).toString();
            return Optional.of(new Entry(entityNbt, entityType, classification));
        } finally {
            npcEntity.discard();
        }
    }

    public record Entry(
        CompoundTag entityNbt,
        String entityType,
        CobbleCloneClassifier.Classification classification
    ) {
        public Entry {
            // A null tag becomes an empty one. The tag is copied here and again in the accessor,
            // so callers never share the stored tag.
            entityNbt = entityNbt == null ? new CompoundTag() : entityNbt.copy();
            entityType = entityType == null ? "" : entityType;
            // Every Entry must carry a classification; entityType alone may be empty.
            if (classification == null) {
                throw new IllegalArgumentException("Soul Stone classification is required");
            }
        }

        @Override
        public CompoundTag entityNbt() {
            return entityNbt.copy();
        }
    }
}
