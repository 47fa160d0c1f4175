/*
 * Flat, bounded description of one spawner source for listings. It is built by the soul stone
 * adapter and by NpcSpawnerTemplate.summary, and round-trips through NBT with one key per
 * component. The constructor strips and truncates strings, normalizes the classification id and
 * clamps the numbers. fromTag applies no checks of its own and relies on these. Unlike
 * NpcSpawnerSourceRef, it accepts a blank source id.
 */
package net.pelrevel.dce.core.spawner;

import net.pelrevel.dce.core.api.NpcClassification;
import net.minecraft.nbt.CompoundTag;

public record NpcSpawnerSourceSummary(String sourceId, String classificationId,
        NpcSpawnerSourceRef.Origin origin, int inventorySlot, String name,
        String displayName, String subject, int partySize, int level, String entityType)
{
    /**
     * 64 sources times 17, which is 1088 entries.
     */
    public static final int MAX_CATALOG_ENTRIES =
            NpcSpawnerSourceEntry.MAX_SOURCES * 17;

    public NpcSpawnerSourceSummary
    {
        sourceId = clean(sourceId, 160);
        classificationId = NpcClassification.normalizeId(classificationId);
        origin = origin == null ? NpcSpawnerSourceRef.Origin.LIBRARY : origin;
        // Clamped into -1 to 4096, so -5 becomes -1 and 5000 becomes 4096.
        inventorySlot = Math.max(-1, Math.min(4096, inventorySlot));
        name = clean(name, 96);
        displayName = clean(displayName, 160);
        subject = clean(subject, 160);
        partySize = Math.max(0, Math.min(128, partySize));
        level = Math.max(0, Math.min(10_000, level));
        entityType = clean(entityType, 160);
    }

    public CompoundTag toTag()
    {
        CompoundTag tag = new CompoundTag();
        tag.putString("SourceId", sourceId);
        tag.putString("ClassificationId", classificationId);
        tag.putString("Origin", origin.id());
        tag.putInt("InventorySlot", inventorySlot);
        tag.putString("Name", name);
        tag.putString("DisplayName", displayName);
        tag.putString("Subject", subject);
        tag.putInt("PartySize", partySize);
        tag.putInt("Level", level);
        tag.putString("EntityType", entityType);
        return tag;
    }

    public static NpcSpawnerSourceSummary fromTag(CompoundTag tag)
    {
        return new NpcSpawnerSourceSummary(tag.getString("SourceId"),
                tag.getString("ClassificationId"),
                NpcSpawnerSourceRef.Origin.parse(tag.getString("Origin")),
                tag.getInt("InventorySlot"), tag.getString("Name"),
                tag.getString("DisplayName"), tag.getString("Subject"),
                tag.getInt("PartySize"), tag.getInt("Level"),
                tag.getString("EntityType"));
    }

    /**
     * Strips whitespace, then cuts to max characters; null becomes blank.
     */
    private static String clean(String value, int max)
    {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }
}
