/*
 * Finds filled soul stones in a player's inventory, turns the entity tag each one stores into an
 * Entry, and can save one as a spawner snapshot. Both list and snapshot go through read. read
 * checks the item id, fetches the custom-data component whose type dataType looks up once by
 * reflection and caches in two static volatile fields, then loads a throwaway probe entity to
 * classify the payload. list skips any slot whose read throws. snapshot builds a template from the
 * Entry, saves it through NpcSpawnerSnapshotStorage and returns a ref that carries the stored id
 * and the expected classification.
 */
package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.api.NpcClassification;
import net.pelrevel.dce.core.api.NpcClassificationRegistry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.core.component.DataComponentType;

/** Reads a Filled Soul Stone without exposing DCE to CustomNPCs internals. */
public final class NpcSpawnerSoulStoneAdapter
{
    /**
     * Compared with the full registry key string of the stack's item in read.
     */
    public static final String FILLED_SOULSTONE_ID = "customnpcs:npcsoulstonefilled";

    /**
     * Cached result of the reflective lookup. It stays null when the lookup fails, and read then
     * returns empty for every slot.
     */
    private static volatile DataComponentType<?> soulStoneDataType;
    /**
     * Set before the lookup runs, so a failed lookup is never retried.
     */
    private static volatile boolean lookupAttempted;

    private NpcSpawnerSoulStoneAdapter() {}

    /**
     * Validated, copied payload of one soul stone: a non-empty entity tag, a stripped non-blank
     * entity type id and a classification.
     */
    public record Entry(CompoundTag entityNbt, String entityType, NpcClassification classification)
    {
        /**
         * Written out so the tag is copied and checked before it is assigned. A null tag becomes
         * empty and a null type becomes blank, and either then fails the check with
         * IllegalArgumentException, as does a null classification.
         */
        public Entry(CompoundTag entityNbt, String entityType, NpcClassification classification)
        {
            entityNbt = entityNbt == null ? new CompoundTag() : entityNbt.copy();
            entityType = entityType == null ? "" : entityType.strip();
            if (classification == null || entityType.isBlank()
                    || entityNbt.isEmpty())
                throw new IllegalArgumentException("Soul Stone NPC payload is incomplete");
            this.entityNbt = entityNbt;
            this.entityType = entityType;
            this.classification = classification;
        }

        /**
         * Hands out copy() of the stored payload, the same call the constructor applies on
         * input.
         */
        public CompoundTag entityNbt()
        {
            return entityNbt.copy();
        }
    }

    /**
     * Scans every slot from 0 up to the container size and returns an unmodifiable list with one
     * summary per readable soul stone. Source id and name are built from the slot, so slot 7 gives
     * soulstone/7 and soulstone_7 and each stays unique per slot. A null player yields an empty
     * list.
     */
    public static List<NpcSpawnerSourceSummary> list(ServerPlayer player)
    {
        if (player == null) return List.of();
        ArrayList<NpcSpawnerSourceSummary> result = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
        {
            // A failure in one slot, including a linkage error from the reflected component class,
            // drops only that slot rather than the whole list.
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

    /**
     * Returns empty for a null player, an out-of-range slot, an empty or different item, a missing
     * component or Entity key, or a payload whose loaded entity is not a living entity accepted by
     * isCustomNpc.
     */
    public static Optional<Entry> read(ServerPlayer player, int slot)
    {
        if (player == null || slot < 0 || slot >= player.getInventory().getContainerSize())
            return Optional.empty();
        ItemStack stack = player.getInventory().getItem(slot);
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (stack.isEmpty() || itemId == null
                || !FILLED_SOULSTONE_ID.equals(itemId.toString()))
            return Optional.empty();

        // Without the reflected component type, no soul stone can be read.
        DataComponentType<?> type = dataType();
        if (type == null) return Optional.empty();
        Object component = getComponent(stack, type);
        if (!(component instanceof CustomData customData)) return Optional.empty();
        CompoundTag soulData = customData.copyTag();
        if (!soulData.contains("Entity")) return Optional.empty();
        // The Entity sub-tag is copied with copy() before it is passed to loadEntityRecursive and
        // kept in the Entry.
        CompoundTag entityNbt = soulData.getCompound("Entity").copy();

        // The probe exists only to classify the payload; every path that creates one calls
        // discard() on it, and the finally covers classify throwing.
        Entity probe = EntityType.loadEntityRecursive(
                entityNbt, player.level(), entity -> entity);
        // Only living entities that isCustomNpc accepts are classified. Anything else loaded from
        // the tag is discarded below, and read returns empty.
        if (probe instanceof LivingEntity living
                && DochiGameEditorUtil.isCustomNpc(living))
        {
            try
            {
                NpcClassification classification = NpcClassificationRegistry.classify(probe);
                // A null registry key becomes a blank type, which the Entry constructor rejects
                // with IllegalArgumentException. list swallows that exception, while in snapshot
                // it propagates.
                ResourceLocation entityType = BuiltInRegistries.ENTITY_TYPE.getKey(probe.getType());
                return Optional.of(new Entry(entityNbt,
                        entityType == null ? "" : entityType.toString(),
                        classification));
            }
            finally
            {
                probe.discard();
            }
        }
        if (probe != null) probe.discard();
        return Optional.empty();
    }

    /**
     * Reads the slot again rather than relying on an earlier list call, so a stone that has since
     * been moved or emptied fails with IOException. The template gets a fixed source id string and
     * the slot-based name. The id returned by save becomes the ref's source id with
     * SOULSTONE_SNAPSHOT origin, so resolve later loads it from snapshot storage and checks its
     * classification.
     */
    public static NpcSpawnerSourceRef snapshot(ServerPlayer player, int slot) throws IOException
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

    /**
     * Typed as Object so read can pattern-match the result against CustomData.
     */
    private static Object getComponent(ItemStack stack, DataComponentType<?> type)
    {
        return stack.get(type);
    }

    /**
     * Double-checked lookup. The first call reads the static SOULSTONE_DATA field of the named
     * class by reflection. Every later call returns the cached value, which is null if the class,
     * the field or the type check failed.
     */
    private static DataComponentType<?> dataType()
    {
        if (lookupAttempted) return soulStoneDataType;
        synchronized (NpcSpawnerSoulStoneAdapter.class)
        {
            if (lookupAttempted) return soulStoneDataType;
            lookupAttempted = true;
            try
            {
                Class<?> owner = Class.forName("noppes.npcs.items.ItemDataComponents");
                Field field = owner.getField("SOULSTONE_DATA");
                Object value = field.get(null);
                // A field that exists but holds something other than a DataComponentType leaves
                // the cache null.
                if (value instanceof DataComponentType<?> type) soulStoneDataType = type;
            }
            catch (ReflectiveOperationException | LinkageError ignored) {}
            return soulStoneDataType;
        }
    }
}
