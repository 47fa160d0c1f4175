package net.pelrevel.dce.core.api.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Lets the data model keep item ownership while the reusable client picker
 * owns search UX.
 */
@FunctionalInterface
@Environment(EnvType.CLIENT)
public interface ItemCatalogQueryAction {
    /**
     * Returns all matches in one call, with no offset or limit.
     */
    List<ItemCatalogEntry> search(String query);
}
