/*
 * One page of item search results, with the limit clamped to between 1 and 20.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;

public record ItemCatalogPage(List<ItemCatalogEntry> entries, int offset, int limit, int total) {
    public ItemCatalogPage {
        int safeLimit = Math.max(1, Math.min(20, limit));
        List<ItemCatalogEntry> safeEntries = entries == null ? List.of() : List.copyOf(entries);
        entries = safeEntries.size() <= safeLimit ? safeEntries : safeEntries.subList(0, safeLimit);
        // For example, limit 50 with 30 entries keeps 20 entries, limit becomes 20, and a total of
        // 0 is raised to 20.
        offset = Math.max(0, offset); limit = safeLimit; total = Math.max(entries.size(), total);
    }
    public static ItemCatalogPage empty(int offset, int limit) {
        return new ItemCatalogPage(List.of(), offset, limit, 0);
    }
}
