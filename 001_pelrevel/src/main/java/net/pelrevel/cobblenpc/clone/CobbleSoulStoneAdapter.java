package net.pelrevel.cobblenpc.clone;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcClones;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9279;

import noppes.npcs.items.ItemDataComponents;

/**
 * Reads filled Soul Stones from the player inventory. Each read creates a probe entity and always
 * discards it.
 */
public final class CobbleSoulStoneAdapter {
    public static final String FILLED_SOULSTONE_ID = "customnpcs:npcsoulstonefilled";

    private CobbleSoulStoneAdapter() {
    }

    public static List<CobbleCloneSourceSummary> list(class_3222 player) {
        List<CobbleCloneSourceSummary> result = new ArrayList<>();
        // Every slot is scanned. A failing stone is logged and skipped so the rest still list.
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            try {
                Entry entry = read(player, slot).orElse(null);
                if (entry == null) {
                    continue;
                }
                var classification = entry.classification();
                // Ids stay empty because stones are not stored clones. SNAPSHOT is reported since
                // a stone holds a fixed copy.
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
                // The slot index is kept so a later import can read the same slot again.
                result.add(new CobbleCloneSourceSummary(
                    CobbleCloneSourceSummary.SourceKind.SOULSTONE,
                    "",
                    slot,
                    summary
                ));
            } catch (RuntimeException | LinkageError exception) {
                CobbleNpcMod.LOGGER.warn(
                    "Skipped incompatible Filled Soul Stone in inventory slot {}",
                    slot,
                    exception
                );
            }
        }
        return List.copyOf(result);
    }

    public static Optional<Entry> read(class_3222 player, int slot) {
        // A null player or out-of-range slot yields empty rather than an exception.
        if (player == null || slot < 0 || slot >= player.method_31548().method_5439()) {
            return Optional.empty();
        }
        class_1799 stack = player.method_31548().method_5438(slot);
        // The item is matched by its registry id string.
        if (stack.method_7960() || !FILLED_SOULSTONE_ID.equals(
            class_7923.field_41178.method_10221(stack.method_7909()).toString()
        )) {
            return Optional.empty();
        }
        class_9279 component = stack.method_57824(ItemDataComponents.SOULSTONE_DATA);
        if (component == null) {
            return Optional.empty();
        }
        class_2487 soulData = component.method_57461();
        // A stone without an "Entity" tag counts as not filled.
        if (!soulData.method_10545("Entity")) {
            return Optional.empty();
        }
        class_2487 entityNbt = soulData.method_10562("Entity").method_10553();
        // Temporary entity used only to check and classify the stored NPC; always discarded.
        class_1297 probe = CobbleNpcClones.create(entityNbt, (class_3218) player.method_37908());
        if (!(probe instanceof class_1309 npc) || !CobbleNpcActorData.isNpc(npc)) {
            if (probe != null) {
                probe.method_31472();
            }
            return Optional.empty();
        }
        // Held as class_1297 so finally can discard it even when classify throws.
        class_1297 npcEntity = npc;
        try {
            var classification = CobbleCloneClassifier.classify(npc);
            String entityType = class_7923.field_41177.method_10221(npcEntity.method_5864()).toString();
            return Optional.of(new Entry(entityNbt, entityType, classification));
        } finally {
            npcEntity.method_31472();
        }
    }

    public record Entry(
        class_2487 entityNbt,
        String entityType,
        CobbleCloneClassifier.Classification classification
    ) {
        public Entry {
            // A null tag becomes an empty compound. The tag is copied in and copied again on every
            // entityNbt() call, so callers never share the stored tag.
            entityNbt = entityNbt == null ? new class_2487() : entityNbt.method_10553();
            entityType = entityType == null ? "" : entityType;
            if (classification == null) {
                throw new IllegalArgumentException("Soul Stone classification is required");
            }
        }

        @Override
        public class_2487 entityNbt() {
            return entityNbt.method_10553();
        }
    }
}
