package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One selectable item in the shared client-side item picker. */
@Environment(EnvType.CLIENT)
public record ItemCatalogEntry(String itemId, String displayName) {
    /**
     * The id is trimmed, and null becomes "". A null or blank display name falls back to the
     * trimmed id.
     */
    public ItemCatalogEntry {
        itemId = itemId == null ? "" : itemId.trim();
        displayName = displayName == null || displayName.isBlank()
                ? itemId : displayName.trim();
    }
}
