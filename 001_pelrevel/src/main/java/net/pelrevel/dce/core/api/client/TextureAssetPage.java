/*
 * An immutable page of texture asset ids whose constructor normalizes every field: a null query
 * becomes empty, a negative offset or total becomes zero, and limit is clamped to the range 1 to
 * PAGE_SIZE.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;

public record TextureAssetPage(String query, int offset, int limit, int total, List<String> entries, boolean loading) {
    public TextureAssetPage {
        query = query == null ? "" : query;
        offset = Math.max(0, offset);
        limit = Math.max(1, Math.min(TextureAssetClient.PAGE_SIZE, limit));
        total = Math.max(0, total);
        // Entries are cut to the clamped limit and then copied. For example, limit 50 becomes 20,
        // so a 30-entry list keeps its first 20.
        entries = entries == null ? List.of() : List.copyOf(entries.subList(0, Math.min(entries.size(), limit)));
    }

    public static TextureAssetPage empty(String query, int offset, int limit) {
        return new TextureAssetPage(query, offset, limit, 0, List.of(), false);
    }
}
