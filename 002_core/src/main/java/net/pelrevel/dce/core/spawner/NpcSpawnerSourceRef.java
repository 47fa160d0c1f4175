/*
 * Identifies where a spawner's template comes from: a source id, the classification id the
 * template must still have, and an Origin that says which storage holds it. resolve loads from
 * snapshot or template storage according to the origin. It fails with IOException if the stored
 * classification no longer matches, and DNPC_LIBRARY refs can't be resolved here. Tags are written
 * with both current and older key names, and fromTag prefers the current ones.
 */
package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.util.Locale;

import net.pelrevel.dce.core.api.NpcClassification;
import net.minecraft.nbt.CompoundTag;

/** Source metadata for a spawner that can select from multiple exact NPC payloads. */
public record NpcSpawnerSourceRef(String sourceId, String expectedClassificationId,
        NpcSpawnerSourceRef.Origin origin)
{
    public enum Origin
    {
        LIBRARY("library"),
        SOULSTONE_SNAPSHOT("soulstone_snapshot"),
        DNPC_LIBRARY("dnpc_library");

        private final String id;

        Origin(String id)
        {
            this.id = id;
        }

        public String id()
        {
            return id;
        }

        /**
         * Unknown, null or blank text maps to LIBRARY. " Soulstone_Snapshot " parses to
         * SOULSTONE_SNAPSHOT after stripping and lowercasing.
         */
        public static Origin parse(String value)
        {
            return switch (value == null ? "" : value.strip().toLowerCase(Locale.ROOT))
            {
                case "soulstone_snapshot" -> SOULSTONE_SNAPSHOT;
                case "dnpc_library" -> DNPC_LIBRARY;
                default -> LIBRARY;
            };
        }
    }

    /**
     * A blank or over-160-character source id is rejected instead of truncated, unlike in the
     * summary and template records. A null origin becomes LIBRARY.
     */
    public NpcSpawnerSourceRef
    {
        sourceId = sourceId == null ? "" : sourceId.strip();
        if (sourceId.isBlank() || sourceId.length() > 160)
            throw new IllegalArgumentException("Invalid spawner source id");
        // Passing the id through legacyClassification makes older bare kinds and current ids
        // compare equal in resolve.
        expectedClassificationId = legacyClassification(expectedClassificationId);
        origin = origin == null ? Origin.LIBRARY : origin;
    }

    public NpcSpawnerTemplate resolve() throws IOException
    {
        if (origin == Origin.DNPC_LIBRARY)
            throw new IOException("DNPC sources use the actor template provider");
        NpcSpawnerTemplate template = origin == Origin.SOULSTONE_SNAPSHOT
                ? NpcSpawnerSnapshotStorage.load(sourceId)
                : NpcSpawnerTemplateStorage.load(sourceId);
        if (!expectedClassificationId.equals(template.classificationId()))
            throw new IOException("Spawner source classification changed");
        return template;
    }

    /**
     * Only snapshot storage is touched; library templates are never deleted through a ref.
     */
    public void deleteIfOwnedSnapshot()
    {
        if (origin == Origin.SOULSTONE_SNAPSHOT) NpcSpawnerSnapshotStorage.delete(sourceId);
    }

    public CompoundTag toTag()
    {
        CompoundTag tag = new CompoundTag();
        tag.putString("SourceId", sourceId);
        tag.putString("ExpectedClassification", expectedClassificationId);
        tag.putString("Origin", origin.id());
        // Also write the legacy keys that fromTag falls back to.
        tag.putString("CloneId", sourceId);
        tag.putString("ExpectedKind", legacyKind(expectedClassificationId));
        return tag;
    }

    /**
     * Missing keys fall back to the legacy CloneId and ExpectedKind. A tag with neither source key
     * ends up with a blank id, and the constructor throws IllegalArgumentException.
     */
    public static NpcSpawnerSourceRef fromTag(CompoundTag tag)
    {
        String source = tag.contains("SourceId")
                ? tag.getString("SourceId") : tag.getString("CloneId");
        String classification = tag.contains("ExpectedClassification")
                ? tag.getString("ExpectedClassification") : tag.getString("ExpectedKind");
        return new NpcSpawnerSourceRef(source, classification,
                Origin.parse(tag.getString("Origin")));
    }

    /**
     * Maps the two old bare kinds to prefixed ids, so "Trainer" becomes cobble_npc:trainer. Other
     * values are lowercased and passed through NpcClassification.normalizeId.
     */
    public static String legacyClassification(String value)
    {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        if ("trainer".equals(normalized) || "pokemon".equals(normalized))
            return "cobble_npc:" + normalized;
        return NpcClassification.normalizeId(normalized);
    }

    /**
     * Reverses the prefix for ExpectedKind: cobble_npc:pokemon is written as pokemon, and other
     * ids are written unchanged.
     */
    private static String legacyKind(String classificationId)
    {
        if (classificationId != null && classificationId.startsWith("cobble_npc:"))
            return classificationId.substring("cobble_npc:".length());
        return classificationId == null ? "npc" : classificationId;
    }
}
