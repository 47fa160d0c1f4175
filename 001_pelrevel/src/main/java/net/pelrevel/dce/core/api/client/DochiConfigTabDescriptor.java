/*
 * Immutable config tab description whose compact constructor cleans the id, falls back to the id
 * for a blank title and rejects a null factory.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Locale;
import java.util.function.Supplier;

public record DochiConfigTabDescriptor(String id, String title, int sortOrder,
        Supplier<DochiConfigTab> factory) {
    public DochiConfigTabDescriptor {
        id = normalizeId(id);
        title = title == null || title.isBlank() ? id : title.trim();
        if (factory == null) throw new IllegalArgumentException("config tab factory is null");
    }

    public DochiConfigTab create() {
        DochiConfigTab tab = factory.get();
        // A factory returning null yields an empty anonymous tab built only from the interface
        // defaults.
        return tab == null ? new DochiConfigTab() {} : tab;
    }

    private static String normalizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // For example, " My Tab!" is trimmed and lowercased, then the space and "!" become
        // underscores, giving "my_tab_".
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("config tab id is blank");
        return clean;
    }
}
