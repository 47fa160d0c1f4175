package net.pelrevel.dce.core.api.client;

/** Client-side paged item search. */
@FunctionalInterface
public interface ItemCatalogPageQueryAction {
    /**
     * The returned page caps entries at its clamped limit of at most 20.
     */
    ItemCatalogPage page(String query, int offset, int limit);
}
