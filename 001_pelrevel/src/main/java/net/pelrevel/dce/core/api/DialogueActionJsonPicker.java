/*
 * Validated picker metadata that ties a dialogue action id to one of its JSON properties and the
 * kind of server JSON to pick from.
 */
package net.pelrevel.dce.core.api;

import java.util.Locale;

public record DialogueActionJsonPicker(
        String actionId,
        String property,
        String label,
        String serverJsonKind,
        String defaultValue
) {
    public DialogueActionJsonPicker {
        // Ids are lowercased with invalid characters turned into underscores. The property must
        // look like a Java identifier, so "item id" or "1st" throws, and a blank label falls back
        // to the property name.
        actionId = normalizeIdentifier(actionId, "dialogue action id");
        property = property == null ? "" : property.trim();
        if (!property.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("dialogue action JSON property is invalid: " + property);
        }
        label = label == null || label.isBlank() ? property : label.trim();
        serverJsonKind = normalizeIdentifier(serverJsonKind, "server JSON kind");
        defaultValue = defaultValue == null ? "" : defaultValue.trim();
    }

    private static String normalizeIdentifier(String value, String name) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException(name + " is blank");
        return clean;
    }
}
