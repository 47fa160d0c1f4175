package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Returns one bounded page from an item catalog. */
@FunctionalInterface
@Environment(EnvType.CLIENT)
public interface ItemCatalogPageQueryAction {
    /**
     * The page clamps its own size, so asking for more than 20 entries still yields at most 20.
     */
    ItemCatalogPage page(String query, int offset, int limit);
}
