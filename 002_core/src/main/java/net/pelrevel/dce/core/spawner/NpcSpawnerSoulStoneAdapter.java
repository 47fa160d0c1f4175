package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.api.NpcClassification;
import net.pelrevel.dce.core.api.NpcClassificationRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9331;

/** Reads a Filled Soul Stone without exposing DCE to CustomNPCs internals. */
public final class NpcSpawnerSoulStoneAdapter
{
    public static final String FILLED_SOULSTONE_ID = "customnpcs:npcsoulstonefilled";

    /**
     * Set before the lookup runs, so a failed lookup is never retried and read() keeps returning
     * empty for the rest of the run.
     */
    private static volatile class_9331<?> soulStoneDataType;
    private static volatile boolean lookupAttempted;

    private NpcSpawnerSoulStoneAdapter() {}

    public record Entry(class_2487 entityNbt, String entityType, NpcClassification classification)
    {
        public Entry(class_2487 entityNbt, String entityType, NpcClassification classification)
        {
            // Null payload or type become empty values so the check below throws
            // IllegalArgumentException instead of failing later.
            entityNbt = entityNbt == null ? new class_2487() : entityNbt.method_10553();
            entityType = entityType == null ? "" : entityType.strip();
            if (classification == null || entityType.isBlank()
                    || entityNbt.method_33133())
                throw new IllegalArgumentException("Soul Stone NPC payload is incomplete");
            this.entityNbt = entityNbt;
            this.entityType = entityType;
            this.classification = classification;
        }

        /**
         * Hands out method_10553() of the stored payload, the same call the constructor applies on
         * input.
         */
        public class_2487 entityNbt()
        {
            return entityNbt.method_10553();
        }
    }

    /**
     * One summary per slot holding a readable Filled Soul Stone; slot 5 gets source id
     * "soulstone/5" and name "soulstone_5". A slot that throws is skipped so one bad stone does
     * not hide the rest. Null player gives an empty list.
     */
    public static List<NpcSpawnerSourceSummary> list(class_3222 player)
    {
        if (player == null) return List.of();
        ArrayList<NpcSpawnerSourceSummary> result = new ArrayList<>();
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++)
        {
            try
            {
                Entry entry = read(player, slot).orElse(null);
                if (entry == null) continue;
                var classification = entry.classification();
                result.add(new NpcSpawnerSourceSummary(
                        "soulstone/" + slot,
                        classification.id(),
                        NpcSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT,
                        slot,
                        "soulstone_" + slot,
                        classification.displayName(),
                        classification.subject(),
                        classification.partySize(),
                        classification.level(),
                        entry.entityType()));
            }
            catch (RuntimeException | LinkageError ignored) {}
        }
        return List.copyOf(result);
    }

    public static Optional<Entry> read(class_3222 player, int slot)
    {
        // Null player or an out-of-range slot gives empty rather than an exception.
        if (player == null || slot < 0 || slot >= player.method_31548().method_5439())
            return Optional.empty();
        class_1799 stack = player.method_31548().method_5438(slot);
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (stack.method_7960() || itemId == null
                || !FILLED_SOULSTONE_ID.equals(itemId.toString()))
            return Optional.empty();

        class_9331<?> type = dataType();
        if (type == null) return Optional.empty();
        Object component = getComponent(stack, type);
        // Stones without a component of the looked-up type, or of another shape, are not treated
        // as filled.
        if (!(component instanceof class_9279 customData)) return Optional.empty();
        class_2487 soulData = customData.method_57461();
        if (!soulData.method_10545("Entity")) return Optional.empty();
        class_2487 entityNbt = soulData.method_10562("Entity").method_10553();

        // The probe exists only to classify the payload; every path that creates one calls
        // method_31472() on it, and the finally covers classify throwing.
        class_1297 probe = class_1299.method_17842(
                entityNbt, player.method_37908(), entity -> entity);
        if (probe instanceof class_1309 living
                && DochiGameEditorUtil.isCustomNpc(living))
        {
            try
            {
                NpcClassification classification = NpcClassificationRegistry.classify(probe);
                class_2960 entityType = class_7923.field_41177.method_10221(probe.method_5864());
                return Optional.of(new Entry(entityNbt,
                        entityType == null ? "" : entityType.toString(),
                        classification));
            }
            finally
            {
                probe.method_31472();
            }
        }
        if (probe != null) probe.method_31472();
        return Optional.empty();
    }

    /**
     * Throws IOException when the slot does not read as a Filled Soul Stone. The template carries
     * "snapshot/pending" as its source id; the returned ref uses the id that storage assigns.
     */
    public static NpcSpawnerSourceRef snapshot(class_3222 player, int slot) throws IOException
    {
        Entry entry = read(player, slot)
                .orElseThrow(() -> new IOException("Invalid Filled Soul Stone"));
        NpcClassification classification = entry.classification();
        NpcSpawnerTemplate template = new NpcSpawnerTemplate(
                1,
                "snapshot/pending",
                "soulstone_" + slot,
                classification.id(),
                entry.entityType(),
                "1.21.1",
                List.of("customnpcs"),
                "snapshot",
                classification.displayName(),
                classification.subject(),
                classification.partySize(),
                classification.level(),
                entry.entityNbt());
        String snapshotId = NpcSpawnerSnapshotStorage.save(template);
        return new NpcSpawnerSourceRef(snapshotId,
                classification.id(), NpcSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT);
    }

    private static Object getComponent(class_1799 stack, class_9331<?> type)
    {
        return stack.method_57824(type);
    }

    /**
     * The first caller does the lookup under the class lock and concurrent callers wait for it;
     * later calls skip the lock.
     */
    private static class_9331<?> dataType()
    {
        if (lookupAttempted) return soulStoneDataType;
        synchronized (NpcSpawnerSoulStoneAdapter.class)
        {
            if (lookupAttempted) return soulStoneDataType;
            lookupAttempted = true;
            try
            {
                // Looked up by name so a missing class or field only leaves the type null.
                Class<?> owner = Class.forName("noppes.npcs.items.ItemDataComponents");
                Field field = owner.getField("SOULSTONE_DATA");
                Object value = field.get(null);
                if (value instanceof class_9331<?> type) soulStoneDataType = type;
            }
            catch (ReflectiveOperationException | LinkageError ignored) {}
            return soulStoneDataType;
        }
    }
}
