package net.pelrevel.dce.core.spawner;

import net.pelrevel.dce.core.api.NpcClassification;
import net.minecraft.class_2487;

public record NpcSpawnerSourceSummary(String sourceId, String classificationId,
        NpcSpawnerSourceRef.Origin origin, int inventorySlot, String name,
        String displayName, String subject, int partySize, int level, String entityType)
{
    /**
     * 64 × 17 = 1088 entries.
     */
    public static final int MAX_CATALOG_ENTRIES =
            NpcSpawnerSourceEntry.MAX_SOURCES * 17;

    /**
     * Every field is bounded: slot to -1..4096, partySize to 0..128, level to 0..10000; strings
     * are stripped and cut to their max length.
     */
    public NpcSpawnerSourceSummary
    {
        sourceId = clean(sourceId, 160);
        classificationId = NpcClassification.normalizeId(classificationId);
        origin = origin == null ? NpcSpawnerSourceRef.Origin.LIBRARY : origin;
        inventorySlot = Math.max(-1, Math.min(4096, inventorySlot));
        name = clean(name, 96);
        displayName = clean(displayName, 160);
        subject = clean(subject, 160);
        partySize = Math.max(0, Math.min(128, partySize));
        level = Math.max(0, Math.min(10_000, level));
        entityType = clean(entityType, 160);
    }

    public class_2487 toTag()
    {
        class_2487 tag = new class_2487();
        tag.method_10582("SourceId", sourceId);
        tag.method_10582("ClassificationId", classificationId);
        tag.method_10582("Origin", origin.id());
        tag.method_10569("InventorySlot", inventorySlot);
        tag.method_10582("Name", name);
        tag.method_10582("DisplayName", displayName);
        tag.method_10582("Subject", subject);
        tag.method_10569("PartySize", partySize);
        tag.method_10569("Level", level);
        tag.method_10582("EntityType", entityType);
        return tag;
    }

    public static NpcSpawnerSourceSummary fromTag(class_2487 tag)
    {
        // Values pass through the constructor, so out-of-range stored numbers are clamped on read.
        return new NpcSpawnerSourceSummary(tag.method_10558("SourceId"),
                tag.method_10558("ClassificationId"),
                NpcSpawnerSourceRef.Origin.parse(tag.method_10558("Origin")),
                tag.method_10550("InventorySlot"), tag.method_10558("Name"),
                tag.method_10558("DisplayName"), tag.method_10558("Subject"),
                tag.method_10550("PartySize"), tag.method_10550("Level"),
                tag.method_10558("EntityType"));
    }

    private static String clean(String value, int max)
    {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }
}
