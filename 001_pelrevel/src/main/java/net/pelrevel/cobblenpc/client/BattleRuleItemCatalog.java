/*
 * Holds a sorted snapshot of every registered item id except air, along with their namespaces, and
 * serves paged, filtered searches over it. A search drops excluded ids, keeps only the selected
 * namespaces, and matches a case-insensitive query against the id or the display name, with paging
 * done by BoundedPage. Entries are built lazily and memoised for the life of the catalog, so
 * display names are resolved only for ids that a search actually inspects.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.util.BoundedPage;
import net.minecraft.core.registries.BuiltInRegistries;

final class BattleRuleItemCatalog {
    private final List<String> itemIds;
    private final List<String> namespaces;
    private final Map<String, BattleRuleItemList.Entry> entries = new LinkedHashMap<>();

    private BattleRuleItemCatalog(List<String> itemIds, List<String> namespaces) {
        this.itemIds = List.copyOf(itemIds);
        this.namespaces = List.copyOf(namespaces);
    }

    static BattleRuleItemCatalog load() {
        // Read once at load time and sorted case-insensitively, so the order of search results
        // follows this list.
        List<String> ids = BuiltInRegistries.ITEM.keySet().stream()
                .map(Object::toString)
                .filter(id -> !"minecraft:air".equals(id))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        // The set removes duplicate namespaces, and the list is then sorted in natural,
        // case-sensitive order.
        Set<String> namespaceSet = new LinkedHashSet<>();
        for (String id : ids) namespaceSet.add(namespace(id));
        List<String> namespaces = new ArrayList<>(namespaceSet);
        namespaces.sort(Comparator.naturalOrder());
        return new BattleRuleItemCatalog(ids, namespaces);
    }

    List<String> namespaces() { return namespaces; }

    Page search(String rawQuery, Set<String> selectedNamespaces,
                Set<String> excludedIds, int requestedOffset, int pageSize) {
        // A null or blank query becomes empty and matches every id that passes the other filters.
        String query = rawQuery == null ? "" : rawQuery.strip().toLowerCase(Locale.ROOT);
        Set<String> filters = normalize(selectedNamespaces);
        Set<String> excluded = excludedIds == null ? Set.of() : excludedIds;
        BoundedPage.Result<String> page = BoundedPage.collect(itemIds, requestedOffset, pageSize,
                20, id -> {
                    if (excluded.contains(id)) return false;
                    // An empty filter set means every namespace is allowed.
                    if (!filters.isEmpty() && !filters.contains(namespace(id))) return false;
                    if (query.isEmpty()) return true;
                    // The id is tested first, so the display-name lookup, which builds and caches
                    // an entry, runs only when the id does not match.
                    return id.toLowerCase(Locale.ROOT).contains(query)
                            || entry(id).name().toLowerCase(Locale.ROOT).contains(query);
                });
        return new Page(page.values().stream().map(this::entry).toList(), page.offset(), page.total());
    }

    private BattleRuleItemList.Entry entry(String id) {
        return entries.computeIfAbsent(id, BattleRuleItemList.Entry::of);
    }

    private static Set<String> normalize(Set<String> values) {
        if (values == null || values.isEmpty()) return Set.of();
        Set<String> normalized = new LinkedHashSet<>();
        for (String value : values) {
            // Values are stripped and lowercased, and null or blank values are dropped, so a set
            // of only blanks turns off namespace filtering.
            String clean = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
            if (!clean.isEmpty()) normalized.add(clean);
        }
        return Set.copyOf(normalized);
    }

    private static String namespace(String id) {
        int split = id.indexOf(':');
        // Ids with no colon or a leading colon count as "minecraft": "Foo:bar" gives "foo" and
        // "stone" gives "minecraft".
        return split <= 0 ? "minecraft" : id.substring(0, split).toLowerCase(Locale.ROOT);
    }

    record Page(List<BattleRuleItemList.Entry> entries, int offset, int total) {
        Page {
            // Null entries become an empty list, the offset is floored at 0, and total is raised
            // to at least the number of entries returned.
            entries = entries == null ? List.of() : List.copyOf(entries);
            offset = Math.max(0, offset);
            total = Math.max(entries.size(), total);
        }
    }
}
