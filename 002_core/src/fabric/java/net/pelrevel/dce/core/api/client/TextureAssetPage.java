/*
 * Immutable page of texture-id search results whose compact constructor normalises every input.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record TextureAssetPage( String query, int offset, int limit, int total,
                                List<String> entries, boolean loading )
{
  /**
   * A null query becomes empty, offset and total floor at 0, and limit is clamped to 1..PAGE_SIZE;
   * entries are cut to limit and copied, so limit 50 with 30 entries keeps 20.
   */
  public TextureAssetPage
  {
    query = query == null ? "" : query;
    offset = Math.max(0, offset);
    limit = Math.max(1, Math.min(TextureAssetClient.PAGE_SIZE, limit));
    total = Math.max(0, total);
    entries = entries == null ? List.of()
        : List.copyOf(entries.subList(0, Math.min(entries.size(), limit)));
  }

  public static TextureAssetPage empty( String query, int offset, int limit )
  {
    return new TextureAssetPage(query, offset, limit, 0, List.of(), false);
  }
}
