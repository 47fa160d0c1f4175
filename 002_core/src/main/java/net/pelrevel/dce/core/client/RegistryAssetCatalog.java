/*
 * Lists item and block registry ids for a picker, plus two placeholder types, DEFAULT and HIDDEN,
 * that each have a single empty id. For each type, ids are gathered once and sorted
 * case-insensitively. Entries with display names are resolved only when asked for and cached, so
 * page() resolves just the visible slice while entries() resolves every id of a type. Id search
 * always matches the id, but it matches the display name only for entries already resolved, so the
 * same query can return more as resolution proceeds. The static helpers resolve without touching
 * any cache.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;

@Environment(EnvType.CLIENT)
final class RegistryAssetCatalog {
    @Environment(EnvType.CLIENT)
    enum Type {
        DEFAULT("default"),
        ITEM("item"),
        BLOCK("block"),
        HIDDEN("hidden");

        private final String id;

        Type(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }

        /**
         * Trims and lowercases before matching, so " Block " gives BLOCK. Null or unknown text,
         * such as "entity", gives DEFAULT.
         */
        static Type fromId(String raw) {
            if (raw != null) {
                String clean = raw.trim().toLowerCase(Locale.ROOT);
                for (Type type : values()) {
                    if (type.id.equals(clean)) {
                        return type;
                    }
                }
            }
            return DEFAULT;
        }
    }

    /**
     * searchText is the lowercased "name id", for example "stone minecraft:stone" for name "Stone"
     * and id "minecraft:stone".
     */
    @Environment(EnvType.CLIENT)
    record Entry(Type type, String id, String displayName, String searchText) {
    }

    @Environment(EnvType.CLIENT)
    record Page(List<Entry> entries, int total) {
        /**
         * total is the size of the whole filtered id list, not of this page. entries is copied
         * into an immutable list.
         */
        Page {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    /**
     * Full resolved entry list per type, built by the first entries() call for that type.
     */
    private final Map<Type, List<Entry>> entriesByType = new EnumMap<>(Type.class);
    /**
     * Per-type cache of id to entry. It holds only successful resolutions, so failed ids are
     * looked up again later.
     */
    private final Map<Type, Map<String, Entry>> entriesById = new EnumMap<>(Type.class);
    /**
     * Sorted, immutable id lists per type, built once.
     */
    private final Map<Type, List<String>> idsByType = new EnumMap<>(Type.class);

    List<Entry> entries(Type type) {
        Type safeType = type == null ? Type.DEFAULT : type;
        return entriesByType.computeIfAbsent(safeType, this::buildEntries);
    }

    /**
     * An id that does not resolve falls back to its trimmed raw text.
     */
    String displayName(Type type, String rawId) {
        Type safeType = type == null ? Type.DEFAULT : type;
        Entry entry = resolveCached(safeType, rawId);
        return entry == null ? cleanId(rawId) : entry.displayName();
    }

    Page page(Type type, String rawQuery, int offset, int limit) {
        Type safeType = type == null ? Type.DEFAULT : type;
        List<String> ids = filteredIds(safeType, rawQuery);
        int safeOffset = Math.max(0, offset);
        // Example: 45 matching ids, offset 40 and limit 50 clamp the limit to 20, so start is 40,
        // end is 45, and the page holds 5 entries with total 45. An offset past the end gives an
        // empty page that still reports the total.
        int safeLimit = Math.max(1, Math.min(20, limit));
        int start = Math.min(ids.size(), safeOffset);
        int end = Math.min(ids.size(), start + safeLimit);
        List<Entry> entries = new ArrayList<>(end - start);
        // Only the visible slice is resolved, keeping large registries cheap to page through.
        for (int index = start; index < end; index++) {
            Entry entry = resolveCached(safeType, ids.get(index));
            if (entry != null) {
                entries.add(entry);
            }
        }
        return new Page(entries, ids.size());
    }

    int indexOf(Type type, String rawQuery, String rawId) {
        String target = cleanId(rawId);
        // A blank id gives 0, which also matches the single empty id of DEFAULT and HIDDEN. An id
        // missing from the filtered list gives -1.
        if (target.isBlank()) {
            return 0;
        }
        return filteredIds(type == null ? Type.DEFAULT : type, rawQuery).indexOf(target);
    }

    List<Entry> filtered(Type type, String rawQuery) {
        // Unlike page(), this resolves every entry of the type and matches names as well as ids. A
        // blank query returns the cached list itself.
        List<Entry> source = entries(type);
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return source;
        }
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : source) {
            if (entry.searchText().contains(query)) {
                matches.add(entry);
            }
        }
        return List.copyOf(matches);
    }

    static String displayNameFor(String rawType, String rawId) {
        Type type = Type.fromId(rawType);
        if (type == Type.HIDDEN) {
            return hiddenName();
        }
        if (type == Type.DEFAULT) {
            return DochiGameEditorText.translateOrFallback(
                    "screen.dochi_rpg_maker.remnant.model.default",
                    "Default icon"
            );
        }
        // This path is uncached, so every call repeats the registry lookup.
        Entry entry = resolve(type, rawId);
        return entry == null ? cleanId(rawId) : entry.displayName();
    }

    /**
     * DEFAULT and HIDDEN entries have no preview. An id that does not parse or is not registered
     * gives EMPTY.
     */
    static ItemStack previewStack(Entry entry) {
        if (entry == null || entry.type() == Type.DEFAULT || entry.type() == Type.HIDDEN) {
            return ItemStack.EMPTY;
        }
        ResourceLocation id = ResourceLocation.tryParse(entry.id());
        if (id == null) {
            return ItemStack.EMPTY;
        }
        try {
            if (entry.type() == Type.ITEM) {
                // Checking containsKey first keeps an unregistered id from giving the registry's
                // default entry instead.
                Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
                return item == null ? ItemStack.EMPTY : new ItemStack(item);
            }
            Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
            return block == null ? ItemStack.EMPTY : new ItemStack(block);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private List<Entry> buildEntries(Type type) {
        List<Entry> result = new ArrayList<>();
        for (String id : ids(type)) {
            Entry entry = resolveCached(type, id);
            if (entry != null) {
                result.add(entry);
            }
        }
        return List.copyOf(result);
    }

    /**
     * With a blank query, this returns the cached id list unfiltered.
     */
    private List<String> filteredIds(Type type, String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return ids(type);
        }
        // Display names are only matched for entries that have already been resolved.
        Map<String, Entry> resolved = entriesById.getOrDefault(type, Map.of());
        return ids(type).stream()
                .filter(id -> {
                    if (id.toLowerCase(Locale.ROOT).contains(query)) {
                        return true;
                    }
                    Entry entry = resolved.get(id);
                    return entry != null && entry.searchText().contains(query);
                })
                .toList();
    }

    private List<String> ids(Type type) {
        return idsByType.computeIfAbsent(type, this::buildIds);
    }

    private List<String> buildIds(Type type) {
        if (type == Type.DEFAULT || type == Type.HIDDEN) {
            // The single empty id gives each placeholder type exactly one entry.
            return List.of("");
        }
        List<String> ids = new ArrayList<>();
        try {
            Iterable<ResourceLocation> keys = type == Type.ITEM
                    ? BuiltInRegistries.ITEM.keySet()
                    : BuiltInRegistries.BLOCK.keySet();
            for (ResourceLocation id : keys) {
                // Air is left out here, and resolve also rejects it.
                if (id != null && !"minecraft:air".equals(id.toString())) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
        ids.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(ids);
    }

    private Entry resolveCached(Type type, String rawId) {
        String id = cleanId(rawId);
        Map<String, Entry> cache = entriesById.computeIfAbsent(type, ignored -> new LinkedHashMap<>());
        // A containsKey test is enough, since null entries are never stored.
        if (cache.containsKey(id)) {
            return cache.get(id);
        }
        Entry entry;
        // Placeholder types ignore the requested id. Their entry always has id "" but is cached
        // under the cleaned requested id.
        if (type == Type.HIDDEN) {
            entry = entry(type, "", hiddenName());
        } else if (type == Type.DEFAULT) {
            String name = DochiGameEditorText.translateOrFallback(
                    "screen.dochi_rpg_maker.remnant.model.default",
                    "Default icon"
            );
            entry = entry(type, "", name);
        } else {
            entry = resolve(type, id);
        }
        if (entry != null) {
            cache.put(id, entry);
        }
        return entry;
    }

    /**
     * Gives null for unparsable ids, for air, for unregistered ids and for placeholder types. Item
     * names come from ItemDisplayNameResolver with the id as fallback.
     */
    private static Entry resolve(Type type, String rawId) {
        String clean = cleanId(rawId);
        ResourceLocation id = ResourceLocation.tryParse(clean);
        if (id == null || "minecraft:air".equals(id.toString())) {
            return null;
        }
        try {
            if (type == Type.ITEM) {
                Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
                if (item == null) {
                    return null;
                }
                ItemStack stack = new ItemStack(item);
                return entry(type, id.toString(), ItemDisplayNameResolver.displayName(stack, id.toString()));
            }
            if (type != Type.BLOCK) {
                return null;
            }
            Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
            if (block == null) {
                return null;
            }
            String name = "";
            try {
                name = block.getName().getString();
            } catch (RuntimeException ignored) {
            }
            // A block name that is blank or fails to load falls back to the name of its item form.
            if (name.isBlank()) {
                name = ItemDisplayNameResolver.displayName(new ItemStack(block), id.toString());
            }
            return entry(type, id.toString(), name);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String hiddenName() {
        return DochiGameEditorText.translateOrFallback(
                "screen.dochi_rpg_maker.remnant.model.hidden",
                "Hidden"
        );
    }

    private static Entry entry(Type type, String id, String displayName) {
        String cleanId = cleanId(id);
        // A null or blank name is replaced by the id, so searchText always contains something that
        // can be matched.
        String cleanName = displayName == null || displayName.isBlank() ? cleanId : displayName.trim();
        return new Entry(type, cleanId, cleanName, (cleanName + " " + cleanId).toLowerCase(Locale.ROOT));
    }

    private static String cleanId(String raw) {
        return raw == null ? "" : raw.trim();
    }
}
