/*
 * Immutable client-side description of an NPC tool button; the compact constructor normalizes the
 * id and editor id into lowercase tokens and uses the id as the label when the label is blank.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record NpcToolDescriptor(String id, String buttonLabel, String editorId, int sortOrder) {
    public NpcToolDescriptor {
        id = normalizeRequired(id, "NPC tool id");
        buttonLabel = buttonLabel == null || buttonLabel.isBlank() ? id : buttonLabel.trim();
        editorId = normalizeRequired(editorId, "NPC tool editor id");
    }

    private static String normalizeRequired(String value, String label) {
        // Characters outside a-z, 0-9, _ . : - become underscores, so " My Tool!" becomes
        // "my_tool_"; null or whitespace-only input throws.
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException(label + " is blank");
        }
        return clean;
    }
}
