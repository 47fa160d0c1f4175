/*
 * Names the trainer AI engines by lowercase id and maps free-form text to one of those ids.
 */
package net.pelrevel.cobblenpc.ai.model;

import java.util.Locale;

public enum TrainerAiEngine {
    DRM("drm"),
    RCT("rct"),
    COBBLEMON("cobblemon");

    private final String id;

    TrainerAiEngine(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static String normalize(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (TrainerAiEngine engine : values()) {
            if (engine.id.equals(normalized)) return normalized;
        }
        // Null, blank or unknown input falls back to drm; " RCT " matches as rct.
        return DRM.id;
    }
}
