/*
 * Immutable settings for one Nurse Joy NPC: its id, shown name, machine distance limit and
 * dialogue. The compact constructor runs on every path, including the with-methods, so each
 * instance is normalized: the schema is forced to the current value, the id is reduced to a token,
 * the name is trimmed and capped, the distance is clamped and a null dialogue is replaced with
 * defaults. Each with-method copies the other fields and rebuilds through that constructor.
 */
package net.pelrevel.cobblenpc.nursejoy;

import java.util.Locale;

public record NurseJoyDocument(
        int schema,
        String id,
        String displayName,
        int maxMachineDistance,
        NurseJoyDialogue dialogue
) {
    public static final int CURRENT_SCHEMA = 2;
    public static final int MIN_MACHINE_DISTANCE = 1;
    public static final int MAX_MACHINE_DISTANCE = 16;
    public static final int DEFAULT_MACHINE_DISTANCE = 16;

    public NurseJoyDocument {
        // Any schema passed in is discarded, so a document always reports CURRENT_SCHEMA.
        schema = CURRENT_SCHEMA;
        id = token(id, "nurse_joy", 64);
        displayName = clean(displayName, "Nurse Joy", 96);
        maxMachineDistance = clampMachineDistance(maxMachineDistance);
        dialogue = dialogue == null ? NurseJoyDialogue.defaults() : dialogue;
    }

    /**
     * Four-argument form for callers without dialogue; it supplies the default dialogue.
     */
    public NurseJoyDocument(int schema, String id, String displayName, int maxMachineDistance) {
        this(schema, id, displayName, maxMachineDistance, NurseJoyDialogue.defaults());
    }

    public static NurseJoyDocument defaults() {
        return new NurseJoyDocument(
                CURRENT_SCHEMA,
                "default_nurse_joy",
                "Default Nurse Joy",
                DEFAULT_MACHINE_DISTANCE,
                NurseJoyDialogue.defaults()
        );
    }

    public static NurseJoyDocument empty() {
        return new NurseJoyDocument(
                CURRENT_SCHEMA,
                "new_nurse_joy",
                "New Nurse Joy",
                DEFAULT_MACHINE_DISTANCE,
                NurseJoyDialogue.defaults()
        );
    }

    public NurseJoyDocument withIdentity(String valueId, String valueName) {
        return new NurseJoyDocument(
                schema,
                valueId,
                valueName,
                maxMachineDistance,
                dialogue
        );
    }

    public NurseJoyDocument withMaxMachineDistance(int value) {
        return new NurseJoyDocument(
                schema,
                id,
                displayName,
                value,
                dialogue
        );
    }

    public NurseJoyDocument withDialogue(NurseJoyDialogue value) {
        return new NurseJoyDocument(
                schema,
                id,
                displayName,
                maxMachineDistance,
                value
        );
    }

    /**
     * Clamps into 1..16, so 0 gives 1 and 40 gives 16.
     */
    public static int clampMachineDistance(int value) {
        return Math.max(MIN_MACHINE_DISTANCE, Math.min(MAX_MACHINE_DISTANCE, value));
    }

    /**
     * Characters outside a-z, 0-9, _, ., : and - become underscores; for example " My Joy!! "
     * becomes "my joy!!", then "my_joy__", is collapsed to "my_joy_" and is trimmed to "my_joy".
     */
    private static String token(String value, String fallback, int maxLength) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_.:-]", "_");
        while (clean.contains("__")) clean = clean.replace("__", "_");
        clean = trimUnderscores(clean);
        // The blank check comes after trimming underscores, so an input of only symbols such as
        // "!!" ends up empty and takes the fallback id.
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    private static String clean(String value, String fallback, int maxLength) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    private static String trimUnderscores(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && value.charAt(start) == '_') start++;
        while (end > start && value.charAt(end - 1) == '_') end--;
        return value.substring(start, end);
    }
}
