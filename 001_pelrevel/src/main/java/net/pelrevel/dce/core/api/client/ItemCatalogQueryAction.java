package net.pelrevel.dce.core.api.client;

import java.util.List;

/** Client-side item catalog query. */
@FunctionalInterface
public interface ItemCatalogQueryAction {
    /**
     * Each entry trims its id and uses the id as name when the name is blank.
     */
    List<ItemCatalogEntry> search(String query);
}
