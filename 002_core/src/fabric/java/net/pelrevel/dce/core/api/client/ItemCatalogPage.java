/*
 * Holds one page of catalog entries with its offset, limit and total, all clamped in the
 * constructor. The limit is held to 1..20 and extra entries are dropped, e.g. limit 50 with 30
 * entries keeps 20. The offset is at least 0, and the total is never below the entries kept.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One bounded page from the active item catalog. */
@Environment(EnvType.CLIENT)
public record ItemCatalogPage(List<ItemCatalogEntry> entries, int offset, int limit,
                              int total) {

    public ItemCatalogPage {
        int safeLimit = Math.max(1, Math.min(20, limit));
        List<ItemCatalogEntry> safeEntries = entries == null
                ? List.of() : List.copyOf(entries);
        entries = safeEntries.size() <= safeLimit
                ? safeEntries : safeEntries.subList(0, safeLimit);
        offset = Math.max(0, offset);
        limit = safeLimit;
        total = Math.max(entries.size(), total);
    }

    public static ItemCatalogPage empty(int offset, int limit) {
        return new ItemCatalogPage(List.of(), offset, limit, 0);
    }
}
