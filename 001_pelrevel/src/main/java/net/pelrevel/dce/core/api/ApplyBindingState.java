/*
 * Immutable per-target record of whether a binding is applied and where it came from. The compact
 * constructor normalizes every input, so registries can key states by target id without further
 * cleanup, and displayValue turns a state into a short label.
 */
package net.pelrevel.dce.core.api;

import java.util.Locale;

public record ApplyBindingState(
        String targetId,
        String bindingGroup,
        boolean applied,
        String sourceKind,
        String sourcePath,
        String displayName
) {
    public ApplyBindingState {
        // Target id is trimmed and lowercased, and any character outside a-z, 0-9, _ . : - becomes
        // an underscore, so " Hat Slot " becomes "hat_slot"; a null or blank id throws.
        targetId = normalizeId(targetId);
        bindingGroup = normalizeOptional(bindingGroup);
        sourceKind = normalizeOptional(sourceKind);
        // Path and name are only trimmed, keeping their case; null becomes an empty string.
        sourcePath = clean(sourcePath);
        displayName = clean(displayName);
    }

    public static ApplyBindingState none(String targetId, String bindingGroup) {
        return new ApplyBindingState(targetId, bindingGroup, false, "", "", "");
    }

    public String displayValue() {
        if (!applied) return "";
        if (!displayName.isBlank()) return displayName;
        // Backslashes become slashes before the last segment is taken, so packs\Red.JSON yields
        // "Red"; the 5 characters cut off are ".json", matched case-insensitively.
        if (!sourcePath.isBlank()) {
            String normalized = sourcePath.replace('\\', '/');
            int slash = normalized.lastIndexOf('/');
            String leaf = slash >= 0 ? normalized.substring(slash + 1) : normalized;
            if (leaf.toLowerCase(Locale.ROOT).endsWith(".json")) return leaf.substring(0, leaf.length() - 5);
            return leaf;
        }
        return "(applied)";
    }

    private static String normalizeId(String value) {
        String clean = normalizeOptional(value).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("apply binding target id is blank");
        return clean;
    }

    private static String normalizeOptional(String value) {
        return clean(value).toLowerCase(Locale.ROOT);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
