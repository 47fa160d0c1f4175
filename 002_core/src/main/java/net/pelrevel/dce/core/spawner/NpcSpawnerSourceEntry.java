/*
 * Weighted entry in a spawner's source list: a source ref, a selection weight and an optional
 * display name, plus helpers that store lists as NBT and pick one entry at random by weight. The
 * constructor clamps the weight into 1 to 10 000 and trims the name to 160 characters. toListTag
 * and fromListTag both stop at 64 entries, and fromListTag also drops unreadable tags and later
 * duplicates of a source id. choose and totalWeight clamp weights again when they sum them.
 */
package net.pelrevel.dce.core.spawner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;

public record NpcSpawnerSourceEntry(NpcSpawnerSourceRef source, int weight, String displayName)
{
    public static final int DEFAULT_WEIGHT = 100;
    public static final int MIN_WEIGHT = 1;
    public static final int MAX_WEIGHT = 10_000;
    /**
     * Length cap applied by toListTag, fromListTag and choose. NpcSpawnerSourceSummary multiplies
     * it to size its catalog.
     */
    public static final int MAX_SOURCES = 64;

    /**
     * A null source fails with NullPointerException. Out-of-range weights are clamped rather than
     * rejected, so 0 becomes 1 and 20 000 becomes 10 000.
     */
    public NpcSpawnerSourceEntry
    {
        source = Objects.requireNonNull(source, "source");
        weight = clampWeight(weight);
        displayName = clean(displayName, 160);
    }

    public NpcSpawnerSourceEntry withWeight(int value)
    {
        return new NpcSpawnerSourceEntry(source, value, displayName);
    }

    public CompoundTag toTag()
    {
        CompoundTag tag = new CompoundTag();
        tag.put("Source", source.toTag());
        tag.putInt("Weight", weight);
        // A blank display name is not written.
        if (!displayName.isBlank()) tag.putString("DisplayName", displayName);
        return tag;
    }

    public static NpcSpawnerSourceEntry fromTag(CompoundTag tag)
    {
        if (tag == null) throw new IllegalArgumentException("Missing spawner source entry");
        // When Source isn't present with the checked tag type, the whole tag is read as a source
        // ref. A bare ref tag therefore also loads as an entry, with the default weight of 100.
        CompoundTag sourceTag = tag.contains("Source", 10)
                ? tag.getCompound("Source") : tag;
        int weight = tag.contains("Weight", 99)
                ? tag.getInt("Weight") : DEFAULT_WEIGHT;
        return new NpcSpawnerSourceEntry(NpcSpawnerSourceRef.fromTag(sourceTag), weight,
                tag.getString("DisplayName"));
    }

    public static ListTag toListTag(List<NpcSpawnerSourceEntry> entries)
    {
        ListTag result = new ListTag();
        if (entries == null) return result;
        for (NpcSpawnerSourceEntry entry : entries)
        {
            // Stops at the first null entry rather than skipping it, and after 64 written tags; no
            // later entries are written.
            if (entry == null || result.size() >= MAX_SOURCES) break;
            result.add(entry.toTag());
        }
        return result;
    }

    /**
     * Keeps the first entry for each source id, in list order. A tag that fails to parse, for
     * example one with a blank source id, is skipped. Reading stops once 64 unique entries are
     * held.
     */
    public static List<NpcSpawnerSourceEntry> fromListTag(ListTag tags)
    {
        if (tags == null || tags.isEmpty()) return List.of();
        Map<String, NpcSpawnerSourceEntry> unique = new LinkedHashMap<>();
        for (int i = 0; i < tags.size() && unique.size() < MAX_SOURCES; i++)
        {
            try
            {
                NpcSpawnerSourceEntry entry = fromTag(tags.getCompound(i));
                unique.putIfAbsent(entry.source().sourceId(), entry);
            }
            catch (RuntimeException ignored) {}
        }
        return List.copyOf(unique.values());
    }

    /**
     * Weighted pick: sum the clamped weights of up to 64 non-null entries, roll from 0 to total
     * minus 1, then subtract each weight until the roll goes negative. With weights 100 and 300
     * the total is 400. A roll of 150 drops to 50 after the first entry and below zero on the
     * second, so the second entry wins with chance 300 in 400. Returns null when there is no valid
     * entry.
     */
    public static NpcSpawnerSourceEntry choose(List<NpcSpawnerSourceEntry> entries,
            RandomSource random)
    {
        if (entries == null || entries.isEmpty() || random == null) return null;
        List<NpcSpawnerSourceEntry> valid = new ArrayList<>(Math.min(entries.size(), MAX_SOURCES));
        int total = 0;
        for (NpcSpawnerSourceEntry entry : entries)
        {
            // continue, not break: null entries are skipped and iteration goes on, but nothing is
            // added after 64 entries.
            if (entry == null || valid.size() >= MAX_SOURCES) continue;
            valid.add(entry);
            total += clampWeight(entry.weight());
        }
        if (valid.isEmpty() || total <= 0) return null;
        int roll = random.nextInt(total);
        for (NpcSpawnerSourceEntry entry : valid)
        {
            roll -= clampWeight(entry.weight());
            if (roll < 0) return entry;
        }
        return valid.getLast();
    }

    /**
     * Sums the clamped weights of all non-null entries without the 64-entry cap that choose
     * applies, so for longer lists the two totals differ.
     */
    public static int totalWeight(List<NpcSpawnerSourceEntry> entries)
    {
        if (entries == null) return 0;
        int total = 0;
        for (NpcSpawnerSourceEntry entry : entries)
        {
            if (entry != null) total += clampWeight(entry.weight());
        }
        return total;
    }

    /**
     * Reports whether a value already lies within the range that clampWeight leaves unchanged.
     */
    public static boolean validWeight(int value)
    {
        return value >= MIN_WEIGHT && value <= MAX_WEIGHT;
    }

    private static int clampWeight(int value)
    {
        return Math.max(MIN_WEIGHT, Math.min(MAX_WEIGHT, value));
    }

    private static String clean(String value, int max)
    {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }
}
