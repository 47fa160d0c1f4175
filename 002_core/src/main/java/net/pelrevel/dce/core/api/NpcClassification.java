package net.pelrevel.dce.core.api;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Identity reported for an NPC entity. Text fields are stripped and truncated, and
 * numeric fields are clamped; a blank translation key falls back to the generic one.
 */
public record NpcClassification(
        String id,
        String translationKey,
        String displayName,
        String subject,
        int partySize,
        int level
) {
    public static final String GENERIC_ID = "dochi_rpg_maker:npc";
    public static final String GENERIC_TRANSLATION_KEY =
            "dochi.npc_spawner.classification.npc";

    /**
     * Text is stripped before the blank check, so a whitespace-only translation key also falls
     * back.
     */
    public NpcClassification {
        id = normalizeId(id);
        // Text longer than 160 characters is cut to its first 160 after stripping.
        translationKey = clean(translationKey, 160);
        displayName = clean(displayName, 160);
        subject = clean(subject, 160);
        // For example, partySize 200 becomes 128 and level -5 becomes 0.
        partySize = Math.max(0, Math.min(128, partySize));
        level = Math.max(0, Math.min(10000, level));
        if (translationKey.isBlank()) translationKey = GENERIC_TRANSLATION_KEY;
    }

    public static NpcClassification generic(String displayName) {
        return new NpcClassification(
                GENERIC_ID, GENERIC_TRANSLATION_KEY, displayName, "", 0, 0);
    }

    /**
     * Stripped and lower-cased before parsing, so " Foo:Bar " is parsed as "foo:bar".
     */
    public static String normalizeId(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        // Values that are not valid identifiers fall back to the generic id.
        ResourceLocation parsed = ResourceLocation.tryParse(normalized);
        return parsed == null ? GENERIC_ID : parsed.toString();
    }

    private static String clean(String value, int maxLength) {
        String cleaned = value == null ? "" : value.strip();
        return cleaned.length() <= maxLength
                ? cleaned : cleaned.substring(0, maxLength);
    }
}
