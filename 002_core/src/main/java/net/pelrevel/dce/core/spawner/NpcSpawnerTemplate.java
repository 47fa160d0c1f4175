/*
 * Holds one NPC entity tag with the metadata a spawner needs, all normalized once in the
 * constructor. Strings are stripped and cut to fixed lengths, the mod list is deduplicated and
 * capped, numbers are clamped and the tag is copied. Construction fails unless the schema is 1 and
 * the source id, name, entity type and tag are all non-empty. summary projects the template into
 * an NpcSpawnerSourceSummary for a given origin and slot.
 */
package net.pelrevel.dce.core.spawner;

import java.util.List;

import net.pelrevel.dce.core.api.NpcClassification;
import net.minecraft.nbt.CompoundTag;

/** One exact NPC entity payload with the metadata a spawner needs. */
public record NpcSpawnerTemplate(int schemaVersion, String sourceId, String name,
        String classificationId, String entityType, String minecraftVersion,
        List<String> requiredMods, String bindingPolicy, String displayName,
        String subject, int partySize, int level, CompoundTag entityNbt)
{
    public static final int CURRENT_SCHEMA = 1;

    public NpcSpawnerTemplate(int schemaVersion, String sourceId, String name,
            String classificationId, String entityType, String minecraftVersion,
            List<String> requiredMods, String bindingPolicy, String displayName,
            String subject, int partySize, int level, CompoundTag entityNbt)
    {
        // Only schema 1 is accepted; any other version throws before any other field is read.
        if (schemaVersion != CURRENT_SCHEMA)
            throw new IllegalArgumentException("Unsupported spawner template schema");
        sourceId = clean(sourceId, 160);
        name = clean(name, 96);
        classificationId = NpcClassification.normalizeId(classificationId);
        entityType = clean(entityType, 160);
        minecraftVersion = clean(minecraftVersion, 32);
        // Strips each mod id, drops blanks and repeats, and keeps the first 32 in order, so [" a",
        // "a", "", "b"] becomes [a, b]. A null element fails at strip.
        requiredMods = requiredMods == null ? List.of() : requiredMods.stream()
                .map(String::strip).filter(value -> !value.isBlank())
                .distinct().limit(32).toList();
        bindingPolicy = clean(bindingPolicy, 32);
        displayName = clean(displayName, 160);
        subject = clean(subject, 160);
        partySize = Math.max(0, Math.min(128, partySize));
        level = Math.max(0, Math.min(10_000, level));
        entityNbt = entityNbt == null ? new CompoundTag() : entityNbt.copy();
        // Checked after cleaning, so a name of only spaces counts as blank. The classification id,
        // display name and subject may stay blank.
        if (sourceId.isBlank() || name.isBlank() || entityType.isBlank()
                || entityNbt.isEmpty())
            throw new IllegalArgumentException("Spawner template payload is incomplete");
        this.schemaVersion = schemaVersion;
        this.sourceId = sourceId;
        this.name = name;
        this.classificationId = classificationId;
        this.entityType = entityType;
        this.minecraftVersion = minecraftVersion;
        this.requiredMods = requiredMods;
        this.bindingPolicy = bindingPolicy;
        this.displayName = displayName;
        this.subject = subject;
        this.partySize = partySize;
        this.level = level;
        this.entityNbt = entityNbt;
    }

    /**
     * Returns copy() of the stored payload, the same call the constructor applies on
     * input.
     */
    public CompoundTag entityNbt()
    {
        return entityNbt.copy();
    }

    /**
     * The source id comes from the template itself, so callers supply only the origin and the
     * slot.
     */
    public NpcSpawnerSourceSummary summary(NpcSpawnerSourceRef.Origin origin,
            int inventorySlot)
    {
        return new NpcSpawnerSourceSummary(sourceId, classificationId, origin, inventorySlot,
                name, displayName, subject, partySize, level, entityType);
    }

    private static String clean(String value, int max)
    {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }
}
