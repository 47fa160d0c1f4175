/*
 * One item result whose display name falls back to the trimmed id when it is null or blank.
 */
package net.pelrevel.dce.core.api.client;

/** One paged item-picker result. */
public record ItemCatalogEntry(String itemId, String displayName) {
    public ItemCatalogEntry {
        itemId = itemId == null ? "" : itemId.trim();
        displayName = displayName == null || displayName.isBlank() ? itemId : displayName.trim();
    }
}
