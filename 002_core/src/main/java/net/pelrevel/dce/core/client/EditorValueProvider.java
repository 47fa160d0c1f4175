/*
 * Supplies the client-side editors with choice lists and labels: registry ids for items,
 * attributes, entity types and sounds, advancement ids from the current connection's advancement
 * tree, shop, teleporter and GUI names from server lists or local JSON files, and faction entries
 * parsed from JSON. Registry lists are gathered into insertion-ordered sets, usually seeded with a
 * few fixed ids, then sorted case-insensitively, while file- and server-based lists keep insertion
 * order. Advancement ids take two steps: advancementIdSnapshot captures the connection, tree and
 * either cached ids or a copied node array, and advancementIds(snapshot) builds the list and
 * writes it to the shared static cache under the class lock. Currency queries are passed on to
 * CurrencyEditorValueProvider.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.api.client.CurrencyEditorValueProvider;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.core.component.DataComponents;

@Environment(EnvType.CLIENT)
final class EditorValueProvider {
    /**
     * How long cached advancement ids may be reused, e.g. ids captured at 10_000 ms are served
     * until 14_999 ms and rebuilt from 15_000 ms.
     */
    private static final long ADVANCEMENT_CACHE_MILLIS = 5_000L;
    /**
     * Identity of the connection and advancement tree the cached ids came from; they are compared
     * with ==, so a new connection or a replaced tree forces a rebuild.
     */
    private static Object cachedAdvancementConnection;
    private static Object cachedAdvancementManager;
    /**
     * An empty array means there is no cached list, because the cache check requires at least one
     * id.
     */
    private static String[] cachedAdvancementIds = new String[0];
    private static long cachedAdvancementIdsAt;

    /**
     * All members are static, so the class is never instantiated.
     */
    private EditorValueProvider() {}

    static String[] itemIds() {
        // The two fixed ids stay in the list even if iterating ITEM throws, because that
        // exception is swallowed.
        Set<String> ids = new LinkedHashSet<>();
        ids.add("minecraft:stone");
        ids.add("minecraft:emerald");
        try {
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
        return sortedArray(ids);
    }

    /**
     * A null id becomes "" and other ids are trimmed; a malformed id makes tryParse return null,
     * so the trimmed input comes back as the label without any exception.
     */
    static String itemDisplayName(String itemId) {
        String fallback = itemId == null ? "" : itemId.trim();
        try {
            ResourceLocation id = ResourceLocation.tryParse(fallback);
            Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
            return item == null ? fallback : ItemDisplayNameResolver.displayName(new ItemStack(item), fallback);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Unlike the other registry lists, this has no fixed seed ids and no catch, so a
     * RuntimeException from the registry reaches the caller.
     */
    static String[] attributeIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (ResourceLocation id : BuiltInRegistries.ATTRIBUTE.keySet()) {
            if (id != null) {
                ids.add(id.toString());
            }
        }
        return sortedArray(ids);
    }

    /**
     * The attribute's translated name, as the item and item-set editors list it. An unknown id, or
     * a RuntimeException during lookup, falls back to the trimmed id, like itemDisplayName.
     */
    static String attributeDisplayName(String attributeId) {
        String fallback = attributeId == null ? "" : attributeId.trim();
        try {
            ResourceLocation id = ResourceLocation.tryParse(fallback);
            Attribute attribute = id == null ? null : BuiltInRegistries.ATTRIBUTE.get(id);
            return attribute == null ? fallback : Component.translatable(attribute.getDescriptionId()).getString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Built on the first call and kept for the rest of the process; callers always get a clone so
     * they cannot change the shared array.
     */
    private static String[] cachedEntityTypeIds;

    /**
     * Synchronized so that concurrent first calls build the list once and never see a
     * half-assigned cache.
     */
    static synchronized String[] entityTypeIds() {
        if (cachedEntityTypeIds != null) {
            return cachedEntityTypeIds.clone();
        }
        Set<String> ids = new LinkedHashSet<>();
        ids.add("minecraft:zombie");
        ids.add("minecraft:skeleton");
        try {
            for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
                if (id != null) ids.add(id.toString());
            }
        } catch (RuntimeException ignored) {
        }
        cachedEntityTypeIds = sortedArray(ids);
        return cachedEntityTypeIds.clone();
    }

    /**
     * Seeded with a single fixed sound id, which stays in the list even if reading the registry
     * fails.
     */
    static String[] soundIds() {
        Set<String> ids = new LinkedHashSet<>();
        ids.add("minecraft:block.note_block.pling");
        try {
            for (ResourceLocation id : BuiltInRegistries.SOUND_EVENT.keySet()) {
                if (id != null) ids.add(id.toString());
            }
        } catch (RuntimeException ignored) {
        }
        return sortedArray(ids);
    }

    /**
     * Runs both steps at once: takes a snapshot, then resolves it into ids, refreshing the cache
     * if needed.
     */
    static String[] advancementIds() {
        return advancementIds(advancementIdSnapshot());
    }

    static AdvancementIdSnapshot advancementIdSnapshot() {
        // Each link of the getter chain is null-checked, so with no client, connection or tree
        // this ends with a null tree and an empty entry array.
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        ClientAdvancements clientAdvancements = connection == null ? null : connection.getAdvancements();
        AdvancementTree advancements = clientAdvancements == null ? null : clientAdvancements.getTree();
        long now = System.currentTimeMillis();
        synchronized (EditorValueProvider.class) {
            // Reuse the cached ids while the same connection and manager are active and the cache is fresh.
            if (connection != null && connection == cachedAdvancementConnection
                    && advancements == cachedAdvancementManager
                    && cachedAdvancementIds.length > 0
                    && now >= cachedAdvancementIdsAt
                    && now - cachedAdvancementIdsAt < ADVANCEMENT_CACHE_MILLIS) {
                // Cache hit: the snapshot carries no entries and a copy of the cached ids, which
                // advancementIds(snapshot) returns without walking the tree.
                return new AdvancementIdSnapshot(connection, advancements, now,
                        new Object[0], cachedAdvancementIds.clone());
            }
            // With no connection the cache is reset, so ids left over from an earlier connection
            // cannot survive to the next one.
            if (connection == null) {
                cachedAdvancementConnection = null;
                cachedAdvancementManager = null;
                cachedAdvancementIds = new String[0];
                cachedAdvancementIdsAt = 0L;
            }
        }
        // Entries are copied into an array here, so later iteration does not walk the live value
        // returned by nodes.
        Object all = advancements == null ? List.of() : advancements.nodes();
        return new AdvancementIdSnapshot(connection, advancements, now, snapshotValues(all), new String[0]);
    }

    /**
     * Builds the list outside the lock from the entries copied earlier, so walking the tree never
     * blocks other callers.
     */
    static String[] advancementIds(AdvancementIdSnapshot snapshot) {
        if (snapshot != null && snapshot.cachedIds().length > 0) {
            return snapshot.cachedIds().clone();
        }
        Set<String> ids = new LinkedHashSet<>();
        // The four root ids are always present, so even an empty snapshot or a null one yields
        // four entries.
        ids.add("minecraft:story/root");
        ids.add("minecraft:adventure/root");
        ids.add("minecraft:nether/root");
        ids.add("minecraft:end/root");
        if (snapshot != null) {
            for (Object entry : snapshot.entries()) {
                collectResourceLocations(entry, ids);
            }
        }
        String[] result = sortedArray(ids);
        // Only a snapshot with a connection is stored; capturedAt is used instead of the current
        // time, so the five-second window runs from when the tree was read. If two calls overlap,
        // the later write wins.
        if (snapshot != null && snapshot.connection() != null) {
            synchronized (EditorValueProvider.class) {
                cachedAdvancementConnection = snapshot.connection();
                cachedAdvancementManager = snapshot.manager();
                cachedAdvancementIds = result;
                cachedAdvancementIdsAt = snapshot.capturedAt();
            }
        }
        return result.clone();
    }

    /**
     * The list always begins with "bound", then the trimmed current value. With serverJson set,
     * only the server names follow and the local folder is not read.
     */
    static String[] shopIds(Path gameDirectory, boolean serverJson, String[] serverShopIds, String current) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add("bound");
        if (current != null && !current.isBlank()) {
            ids.add(current.trim());
        }
        if (serverJson) {
            addJsonNames(ids, serverShopIds);
            return ids.toArray(new String[0]);
        }
        Path folder = DochiEditorPaths.npcShops(gameDirectory);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> stream = Files.list(folder)) {
                // Files are visited in lowercase name order, e.g. "b.json" then "Shop.json", but
                // the set keeps insertion order, so the result as a whole is not sorted.
                stream.filter(path -> Files.isRegularFile(path) && path.getFileName() != null
                                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(path -> addShopFileId(ids, path));
            } catch (IOException ignored) {
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * The default set name comes first, then the resolved current path, then every server name
     * both with and without its ".json" suffix.
     */
    static String[] teleporterIds(String[] serverTeleporterIds, String current) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add("default_teleporter_set.json");
        String selected = TeleporterDocument.resolveSetPath(current);
        if (!selected.isBlank()) ids.add(selected);
        addJsonNames(ids, serverTeleporterIds);
        return ids.toArray(new String[0]);
    }

    /**
     * Order is default, then current, then server values, all trimmed, with blanks and duplicates
     * dropped; unlike addJsonNames, no ".json" suffix is stripped here.
     */
    static String[] serverJsonIds(String[] serverJsonIds, String current, String defaultValue) {
        Set<String> ids = new LinkedHashSet<>();
        if (defaultValue != null && !defaultValue.isBlank()) ids.add(defaultValue.trim());
        if (current != null && !current.isBlank()) ids.add(current.trim());
        if (serverJsonIds != null) {
            for (String value : serverJsonIds) {
                if (value != null && !value.isBlank()) ids.add(value.trim());
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * No fixed seed here; for local files both the full file name and its stem are offered, e.g.
     * "menu.json" gives "menu.json" and "menu".
     */
    static String[] guiIds(Path gameDirectory, boolean serverJson, String[] serverGuiIds, String current) {
        Set<String> ids = new LinkedHashSet<>();
        if (current != null && !current.isBlank()) {
            ids.add(current.trim());
        }
        if (serverJson) {
            addJsonNames(ids, serverGuiIds);
            return ids.toArray(new String[0]);
        }
        Path folder = DochiEditorPaths.gui(gameDirectory);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> stream = Files.list(folder)) {
                stream.filter(path -> Files.isRegularFile(path) && path.getFileName() != null
                                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(path -> {
                            String fileName = path.getFileName().toString();
                            ids.add(fileName);
                            ids.add(stripJson(fileName));
                        });
            } catch (IOException ignored) {
            }
        }
        return ids.toArray(new String[0]);
    }

    static List<CurrencyDefinition> currencyDefinitions(
        boolean serverJson, List<CurrencyDefinition> serverEntries
    ) {
        return CurrencyEditorValueProvider.currencyDefinitions(serverJson, serverEntries);
    }

    static String[] currencyIds(boolean serverJson, List<CurrencyDefinition> serverEntries, String current) {
        return CurrencyEditorValueProvider.currencyIds(serverJson, serverEntries, current);
    }

    /**
     * Copies each entry into this class's own record type, keeping the order
     * CurrencyEditorValueProvider gives.
     */
    static List<InventoryItemEntry> inventoryCurrencyItems() {
        List<InventoryItemEntry> entries = new ArrayList<>();
        for (CurrencyEditorValueProvider.InventoryItemEntry entry
            : CurrencyEditorValueProvider.inventoryCurrencyItems()) {
            entries.add(new InventoryItemEntry(entry.itemId(), entry.itemNbt(), entry.count(), entry.displayName()));
        }
        return entries;
    }

    /**
     * Elements that are not JSON objects are skipped; 0 and "Faction " + id are passed as the
     * defaults for a missing id and name.
     */
    static List<FactionEntry> factionEntries(JsonArray options) {
        List<FactionEntry> entries = new ArrayList<>();
        if (options == null) {
            return entries;
        }
        for (JsonElement element : options) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject option = element.getAsJsonObject();
            int id = DialogueDocument.intValue(option, "id", 0);
            String name = DialogueDocument.string(option, "name", "Faction " + id);
            entries.add(new FactionEntry(id, name, option));
        }
        // Sorted by id, then by name ignoring case; entries with the same id are all kept.
        entries.sort(Comparator.comparingInt(FactionEntry::id)
                .thenComparing(FactionEntry::name, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    /**
     * A file adds its stem and, if it parses, its non-blank "id" field; an unreadable or invalid
     * file adds only its stem, and a file named just ".json" adds only a parsed id.
     */
    private static void addShopFileId(Set<String> ids, Path path) {
        String fileName = path.getFileName().toString();
        String stem = stripJson(fileName);
        if (!stem.isBlank()) {
            ids.add(stem);
        }
        try {
            ShopDocument shop = ShopDocument.fromJson(Files.readString(path, StandardCharsets.UTF_8));
            String id = ShopDocument.string(shop.root(), "id", "");
            if (!id.isBlank()) {
                ids.add(id);
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Adds each non-blank value in trimmed and stripped form, e.g. "Main.json" adds "Main.json"
     * and "Main"; a value without the suffix gives the same string twice and the set keeps one.
     */
    private static void addJsonNames(Set<String> ids, String[] values) {
        if (values == null) {
            return;
        }
        for (String value : values) {
            if (value == null || value.isBlank()) continue;
            ids.add(value.trim());
            ids.add(stripJson(value.trim()));
        }
    }

    /**
     * Walks nested collections and iterables recursively; every other object, null included, goes
     * through resourceLocationFromObject and is dropped if no id comes back.
     */
    private static void collectResourceLocations(Object source, Set<String> ids) {
        if (source instanceof ResourceLocation location) {
            ids.add(location.toString());
            return;
        }
        if (source instanceof Collection<?> collection) {
            for (Object value : collection) collectResourceLocations(value, ids);
            return;
        }
        if (source instanceof Iterable<?> iterable) {
            for (Object value : iterable) collectResourceLocations(value, ids);
            return;
        }
        ResourceLocation id = resourceLocationFromObject(source);
        if (id != null) ids.add(id.toString());
    }

    /**
     * Turns the value into a detached array: a Collection by toArray, any other Iterable by
     * copying it element by element, a single object wrapped in a one-element array, null as an
     * empty array.
     */
    private static Object[] snapshotValues(Object source) {
        if (source instanceof Collection<?> collection) return collection.toArray();
        if (source instanceof Iterable<?> iterable) {
            List<Object> values = new ArrayList<>();
            for (Object value : iterable) values.add(value);
            return values.toArray();
        }
        return source == null ? new Object[0] : new Object[]{source};
    }

    /**
     * Nodes and holders give their ids directly; text is parsed, and malformed text gives null.
     */
    private static ResourceLocation resourceLocationFromObject(Object value) {
        if (value instanceof AdvancementNode node) return node.holder().id();
        if (value instanceof AdvancementHolder holder) return holder.id();
        if (value instanceof CharSequence text) return ResourceLocation.tryParse(text.toString());
        return null;
    }

    /**
     * Returns the item's custom data tag as text, or "" when the stack, the data or the tag is
     * missing, when the tag is empty, or when reading fails.
     */
    private static String nbtString(ItemStack stack) {
        try {
            CustomData data = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
            CompoundTag tag = data == null ? null : data.copyTag();
            return tag == null || tag.isEmpty() ? "" : tag.toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static String displayName(ItemStack stack, String fallback) {
        return ItemDisplayNameResolver.displayName(stack, fallback);
    }

    /**
     * The suffix check ignores case, e.g. " Shop.JSON " becomes "Shop"; 5 is the length of
     * ".json".
     */
    private static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * Strings that differ only in case, such as "A" and "a", keep their set order because
     * List.sort is stable.
     */
    private static String[] sortedArray(Set<String> ids) {
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted.toArray(new String[0]);
    }

    /**
     * Holds either copied tree entries with an empty cachedIds, or cached ids with no entries;
     * connection and manager are stored only for identity checks against the cache.
     */
    @Environment(EnvType.CLIENT)
    record AdvancementIdSnapshot(Object connection, Object manager, long capturedAt,
            Object[] entries, String[] cachedIds) {}

    /**
     * source is the faction's JSON object taken from the options array.
     */
    @Environment(EnvType.CLIENT)
    record FactionEntry(int id, String name, JsonObject source) {}

    @Environment(EnvType.CLIENT)
    record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {}
}
