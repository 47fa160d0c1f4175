/*
 * Names a config tab and holds the factory for it. The constructor normalizes the id, falls back
 * to the id for the title, and rejects a null factory. create calls the factory on every call, and
 * a null result is replaced by an empty tab that uses only the defaults.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Locale;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record DochiConfigTabDescriptor(String id, String title, int sortOrder,
                                       Supplier<DochiConfigTab> factory) {
    public DochiConfigTabDescriptor {
        id = normalizeId(id);
        title = title == null || title.isBlank() ? id : title.trim();
        if (factory == null) throw new IllegalArgumentException("config tab factory is null");
    }

    public DochiConfigTab create() {
        DochiConfigTab tab = factory.get();
        // The empty anonymous tab keeps callers from ever receiving null.
        return tab == null ? new DochiConfigTab() { } : tab;
    }

    private static String normalizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        // Characters outside a-z, 0-9 and _ . : - become "_", so "My Tab" gives "my_tab".
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("config tab id is blank");
        return clean;
    }
}
