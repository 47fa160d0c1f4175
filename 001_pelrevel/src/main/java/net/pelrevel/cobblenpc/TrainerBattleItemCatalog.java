/*
 * Builds a sorted list of every registry item that TrainerBattleItemRules marks as automatically
 * supported, once per load call. It then serves case-insensitive, paged searches over that list by
 * item id or displayed name.
 */
package net.pelrevel.cobblenpc;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.pelrevel.cobblenpc.ai.runtime.TrainerBattleItemRules;
import net.minecraft.core.registries.BuiltInRegistries;

public final class TrainerBattleItemCatalog {

    private final List<TrainerBattleItemRules.Inspection> supported;

    private TrainerBattleItemCatalog(List<TrainerBattleItemRules.Inspection> supported) {
        this.supported = List.copyOf(supported);
    }

    public static TrainerBattleItemCatalog load() {
        return new TrainerBattleItemCatalog(BuiltInRegistries.ITEM.keySet().stream()
                .map(id -> TrainerBattleItemRules.inspect(id.toString()))
                .filter(TrainerBattleItemRules.Inspection::automaticSupported)
                .sorted(Comparator.comparing(TrainerBattleItemRules.Inspection::itemId)).toList());
    }

    /**
     * A null or blank query matches everything. The page size is clamped to 1..100, e.g. 25
     * matches, size 10 and offset 47 give lastPage 2 and start 20, returning entries 20 to 24. The
     * returned offset is this snapped start, not the requested one.
     */
    public Page search(String query, int offset, int pageSize) {
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        List<TrainerBattleItemRules.Inspection> matches = supported.stream().filter(item ->
                needle.isEmpty()
                        || item.itemId().toLowerCase(Locale.ROOT).contains(needle)
                        || item.stack().getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle)
        ).toList();
        int size = Math.max(1, Math.min(100, pageSize));
        int lastPage = matches.isEmpty() ? 0 : (matches.size() - 1) / size;
        // Snap the offset to a page boundary, clamped to the last page.
        int start = Math.min(Math.max(0, offset) / size, lastPage) * size;
        return new Page(matches.subList(start, Math.min(start + size, matches.size())), matches.size(), start);
    }

    public record Page(List<TrainerBattleItemRules.Inspection> entries, int total, int offset) {
        /**
         * Copies the entries, so the page does not remain a view of the search's match list.
         */
        public Page {
            entries = List.copyOf(entries);
        }
    }
}
