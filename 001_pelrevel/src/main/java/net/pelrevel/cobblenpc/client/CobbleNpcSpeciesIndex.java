/*
 * Builds a client-side, cached catalogue of species for an appearance selector, and answers id
 * lookups, text searches, filter option lists and paged searches over it. get() builds the index
 * once through load. load takes species from CobbleClientSpeciesAvailability first, then species
 * JSON files from the resource manager, then a five-species built-in sample. It then merges extra
 * aspects from CobbleVisualAspects, swaps in translated names and sorts by dex number, then id.
 * invalidate() drops the cache so the next get() rebuilds everything, and every lookup compares
 * strings through normalize.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class CobbleNpcSpeciesIndex {
    /**
     * Sorted by dex number, then id; search results and page contents follow this order.
     */
    private final List<Entry> entries;
    /**
     * Each entry is stored under several normalized keys, so a later entry whose key collides
     * overwrites an earlier one here, while both stay in entries.
     */
    private final Map<String, Entry> byId;
    private final String status;
    /**
     * True only when neither the species API nor resource files gave any species and the built-in
     * sample was used.
     */
    private final boolean fallback;
    /**
     * Holds the index built by the first get() until invalidate() clears it.
     */
    private static CobbleNpcSpeciesIndex cached;

    private CobbleNpcSpeciesIndex(List<Entry> entries, String status, boolean fallback) {
        this.entries = entries;
        this.status = status;
        this.fallback = fallback;
        this.byId = new LinkedHashMap<>();
        for (Entry entry : entries) {
            this.byId.put(normalize(entry.id()), entry);
            this.byId.put(normalize(entry.display()), entry);
            ResourceLocation rl = ResourceLocation.tryParse(entry.id());
            // For "cobblemon:bulbasaur" the keys are "cobblemon:bulbasaur", the normalized display
            // name and "bulbasaur"; an id that tryParse rejects gets only the first two.
            if (rl != null) this.byId.put(normalize(rl.getPath()), entry);
        }
    }

    public static CobbleNpcSpeciesIndex get() {
        Minecraft minecraft = Minecraft.getInstance();
        // The Minecraft instance is only used when the cache is empty and a build is needed.
        if (cached == null) cached = load(minecraft);
        return cached;
    }

    /**
     * Clears the visual-aspect cache as well, so the next build re-merges aspects from fresh data.
     */
    static void invalidate() {
        cached = null;
        CobbleVisualAspects.invalidate();
    }

    public String status() { return status; }
    public int size() { return entries.size(); }

    /**
     * Any spelling that normalizes to a stored key works, e.g. "Mr-Mime" and "mr mime" both become
     * "mrmime", the key made from the path "mr_mime"; a null or blank id returns null without a
     * lookup.
     */
    public Entry byId(String id) {
        if (id == null || id.isBlank()) return null;
        return byId.get(normalize(id));
    }

    public List<Entry> findSpecies(String query, int limit) {
        return findSpecies(query, Set.of(), Set.of(), limit);
    }

    public List<Entry> findSpecies(String query, Set<String> generations, Set<String> types, int limit) {
        return findSpeciesPage(query, generations, types, 0, limit).entries();
    }

    /**
     * Counts every match to get the total, but keeps only those from offset onward, up to limit.
     * If the offset lies past the last page, it re-runs once at the last page's start. Example: 45
     * matches, limit 20, offset 60 gives lastOffset 40, so the result is a page of 5 at offset 40.
     * With no matches it returns an empty page at offset 0.
     */
    public Page findSpeciesPage(String query, Set<String> generations, Set<String> types, int offset, int limit) {
        String q = normalize(query);
        Set<String> requestedGenerations = normalizeFilter(generations);
        Set<String> requestedTypes = normalizeFilter(types);
        // A limit of zero or less becomes 1, and a negative offset becomes 0.
        int max = Math.max(1, limit);
        int safeOffset = Math.max(0, offset);
        List<Entry> result = new ArrayList<>();
        int total = 0;
        for (Entry entry : entries) {
            // A blank query matches every entry. Otherwise the query is a substring test against
            // normalized fields.
            boolean queryMatches = q.isBlank() || entry.matches(q);
            if (!queryMatches || !entry.matchesFilters(requestedGenerations, requestedTypes)) continue;
            if (total >= safeOffset && result.size() < max) result.add(entry);
            total++;
        }
        // Start of the final page, always a multiple of max, e.g. (45 - 1) / 20 * 20 = 40.
        int lastOffset = total == 0 ? 0 : ((total - 1) / max) * max;
        if (safeOffset > lastOffset) return findSpeciesPage(query, generations, types, lastOffset, max);
        return new Page(result, safeOffset, max, total);
    }

    /**
     * Returns the distinct generation names, ordered by their number rather than as text, so
     * "gen10" follows "gen9"; entries with no generation are left out.
     */
    public List<String> generations() {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (Entry entry : entries) {
            String generation = entry.generation();
            if (!generation.isBlank()) values.add(generation);
        }
        return values.stream()
                .sorted(Comparator.comparingInt(CobbleNpcSpeciesIndex::generationNumber))
                .toList();
    }

    /**
     * Returns the distinct normalized type names across all entries, in alphabetical order.
     */
    public List<String> types() {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (Entry entry : entries) {
            for (String type : entry.types()) {
                String clean = normalizeToken(type);
                if (!clean.isBlank()) values.add(clean);
            }
        }
        return values.stream().sorted().toList();
    }

    /**
     * Each later source is tried only when the earlier ones produced nothing, and source records
     * which one supplied the entries for the status text.
     */
    private static CobbleNpcSpeciesIndex load(Minecraft minecraft) {
        LinkedHashMap<String, Entry> values = new LinkedHashMap<>();
        String source = tr("screen.cobble_npc.appearance.source.species");
        try {
            loadFromApi(values);
            if (!values.isEmpty()) source = tr("screen.cobble_npc.appearance.source.api");
        } catch (RuntimeException | LinkageError ex) {
            CobbleNpcMod.LOGGER.warn("Could not read Cobblemon species registry", ex);
        }
        if (values.isEmpty()) {
            try {
                if (minecraft != null && minecraft.getResourceManager() != null) {
                    loadFromResources(minecraft.getResourceManager(), values);
                    if (!values.isEmpty()) source = tr("screen.cobble_npc.appearance.source.resources");
                }
            } catch (RuntimeException ignored) {
                // Fall back to the small local sample when the resource manager is unavailable.
            }
        }

        boolean fallbackMode = values.isEmpty();
        if (fallbackMode) {
            source = tr("screen.cobble_npc.appearance.source.fallback");
            put(values, new Entry("cobblemon:bulbasaur", "Bulbasaur", 1, List.of("grass", "poison"), List.of("gen1"), List.of()));
            put(values, new Entry("cobblemon:charmander", "Charmander", 4, List.of("fire"), List.of("gen1"), List.of()));
            put(values, new Entry("cobblemon:squirtle", "Squirtle", 7, List.of("water"), List.of("gen1"), List.of()));
            put(values, new Entry("cobblemon:pikachu", "Pikachu", 25, List.of("electric"), List.of("gen1"), List.of()));
            put(values, new Entry("cobblemon:eevee", "Eevee", 133, List.of("normal"), List.of("gen1"), List.of()));
        }

        // replaceAll keeps the map keys and insertion order while swapping in aspect lists
        // combined by CobbleVisualAspects.merge for each id.
        values.replaceAll((id, entry) -> new Entry(
                entry.id(),
                entry.display(),
                entry.dex(),
                entry.types(),
                entry.labels(),
                CobbleVisualAspects.merge(entry.id(), entry.aspects())
        ));

        // Runs after the aspect merge, so translated names never affect merge keys.
        localizeSpeciesNames(values);

        List<Entry> sorted = new ArrayList<>(values.values());
        // Resource entries without a dex number carry 9999 and so sort after all numbered species.
        sorted.sort(Comparator.comparingInt(Entry::dex).thenComparing(Entry::id));
        // The status text is filled with the source label and the final entry count.
        return new CobbleNpcSpeciesIndex(sorted, Component.translatable(
                "screen.cobble_npc.appearance.source.status",
                source,
                sorted.size()
        ).getString(), fallbackMode);
    }

    /**
     * Scans every .json under "species" in all namespaces. A file that fails to read or parse is
     * skipped, and a duplicate id keeps the first entry stored.
     */
    private static void loadFromResources(ResourceManager manager, Map<String, Entry> values) {
        Map<ResourceLocation, Resource> resources = manager.listResources(
                "species",
                id -> id.getPath().endsWith(".json")
        );
        for (Map.Entry<ResourceLocation, Resource> resource : resources.entrySet()) {
            try (BufferedReader reader = resource.getValue().openAsReader()) {
                Entry parsed = parseSpecies(resource.getKey().getNamespace(), resource.getKey().getPath(), reader);
                if (parsed != null) put(values, parsed);
            } catch (Exception ignored) {
                // Keep the selector useful even if one species JSON is malformed.
            }
        }
    }

    /**
     * Stores a bare entry first, then replaces it with a detailed one. If reading types, forms or
     * labels throws, the bare entry remains. If an earlier species had the same normalized id, the
     * bare put does nothing but the detailed put overwrites it.
     */
    private static void loadFromApi(Map<String, Entry> values) {
        for (Species species : CobbleClientSpeciesAvailability.selectable()) {
            if (species == null) continue;
            ResourceLocation id = species.getResourceIdentifier();
            if (id == null) continue;
            put(values, new Entry(id.toString(), species.getName(), species.getNationalPokedexNumber(),
                    List.of(), List.of(), List.of()));
            try {
                List<String> types = new ArrayList<>();
                for (ElementalType elementalType : species.getTypes()) {
                    // Types with a null or blank name are skipped; the rest are lowercased.
                    if (elementalType == null || elementalType.getName() == null || elementalType.getName().isBlank()) continue;
                    types.add(elementalType.getName().toLowerCase(Locale.ROOT));
                }
                LinkedHashSet<String> aspects = new LinkedHashSet<>();
                for (FormData form : species.getForms()) {
                    if (form == null) continue;
                    // The form name counts as an aspect, except "normal", alongside the form's own
                    // aspect list.
                    addAspect(aspects, form.getName());
                    aspects.addAll(form.getAspects());
                }
                values.put(normalize(id.toString()), new Entry(
                        id.toString(),
                        species.getName(),
                        species.getNationalPokedexNumber(),
                        types,
                        new ArrayList<>(species.getLabels()),
                        cleanList(aspects)
                ));
            } catch (RuntimeException | LinkageError ex) {
                // Keep the basic entry added above when the details cannot be read.
                CobbleNpcMod.LOGGER.warn("Could not read appearance details for {}", id, ex);
            }
        }
    }

    /**
     * The id is the namespace plus the file name without folders or ".json". A species is kept
     * only when "implemented" is true or CobbleClientSpeciesAvailability reports a model for it. A
     * file whose root is not a JSON object throws, and the caller skips it.
     */
    private static Entry parseSpecies(String namespace, String path, Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        // A blank or null namespace becomes "cobblemon"; otherwise it is lowercased.
        String safeNamespace = namespace == null || namespace.isBlank() ? "cobblemon" : namespace.toLowerCase(Locale.ROOT);
        String id = safeNamespace + ":" + fileName(path);

        boolean implemented = root.has("implemented")
                && root.get("implemented").isJsonPrimitive()
                && root.get("implemented").getAsBoolean();
        if (!implemented && !CobbleClientSpeciesAvailability.hasModel(
                ResourceLocation.tryParse(id)
        )) return null;

        String display = text(root, "name", displayFromId(id));
        // 9999 is the marker for a missing number; label() and generationFromDex treat it as no
        // dex number.
        int dex = intValue(root, "nationalPokedexNumber", 9999);
        List<String> types = new ArrayList<>();
        // Types are normalized and repeats are dropped, so a primary and secondary type that are
        // both "fire" give one entry.
        addIfPresent(types, normalizeToken(text(root, "primaryType", "")));
        addIfPresent(types, normalizeToken(text(root, "secondaryType", "")));

        List<String> labels = strings(root.get("labels"));
        LinkedHashSet<String> aspects = new LinkedHashSet<>();
        aspects.addAll(strings(root.get("aspects")));
        JsonElement formsElement = root.get("forms");
        if (formsElement instanceof JsonArray formArray) {
            for (JsonElement formElement : formArray) {
                if (!formElement.isJsonObject()) continue;
                JsonObject form = formElement.getAsJsonObject();
                addAspect(aspects, text(form, "name", ""));
                aspects.addAll(strings(form.get("aspects")));
            }
        }
        return new Entry(id, display, dex, types, labels, cleanList(aspects));
    }

    /**
     * The first entry for a normalized id wins; later ones with the same key are ignored.
     */
    private static void put(Map<String, Entry> values, Entry entry) {
        values.putIfAbsent(normalize(entry.id()), entry);
    }

    /**
     * Iterates over a copy of the entries while writing replacements back under the same keys. If
     * lookup by identifier fails, it tries lookup by the id's path. A species that cannot be
     * found, or whose translation is blank or throws, keeps its current name.
     */
    private static void localizeSpeciesNames(Map<String, Entry> values) {
        List<Map.Entry<String, Entry>> entries = new ArrayList<>(values.entrySet());
        for (Map.Entry<String, Entry> indexed : entries) {
            Entry entry = indexed.getValue();
            try {
                ResourceLocation id = ResourceLocation.tryParse(entry.id());
                Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
                if (species == null && id != null) {
                    species = PokemonSpecies.getByName(id.getPath());
                }
                if (species == null) continue;
                String translated = species.getTranslatedName().getString();
                if (!translated.isBlank()) {
                    values.put(indexed.getKey(), new Entry(entry.id(), translated, entry.dex(), entry.types(),
                            entry.labels(), entry.aspects()));
                }
            } catch (RuntimeException ignored) {
                // Keep the original name when the species cannot be translated.
            }
        }
    }

    /**
     * Lowercases and strips spaces, underscores and hyphens, e.g. " Mr_Mime-X " becomes "mrmimex".
     * A null value becomes an empty string.
     */
    static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }

    private static String normalizeToken(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "").replace("-", "");
    }

    /**
     * A null or empty filter gives an empty set, which matchesFilters treats as no filter at all.
     */
    private static Set<String> normalizeFilter(Iterable<String> values) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (values == null) return result;
        for (String value : values) {
            String clean = normalizeToken(value);
            if (!clean.isBlank()) result.add(clean);
        }
        return result;
    }

    /**
     * "gen3" gives 3. Anything not of the form "gen" plus a number gives Integer.MAX_VALUE, which
     * sorts it last.
     */
    private static int generationNumber(String value) {
        String clean = normalizeToken(value);
        if (!clean.startsWith("gen")) return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(clean.substring(3));
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Returns the first generation whose last dex number is not below dex, e.g. 25 gives "gen1"
     * and 152 gives "gen2". Zero, negative numbers, 9999 and above, and numbers past the table's
     * end give "".
     */
    private static String generationFromDex(int dex) {
        if (dex <= 0 || dex >= 9999) return "";
        int[] lastDexByGeneration = {151, 251, 386, 493, 649, 721, 809, 905, 1025};
        for (int i = 0; i < lastDexByGeneration.length; i++) {
            if (dex <= lastDexByGeneration[i]) return "gen" + (i + 1);
        }
        return "";
    }

    private static void addIfPresent(List<String> target, String value) {
        if (value != null && !value.isBlank() && !target.contains(value)) target.add(value);
    }

    /**
     * Trims and lowercases the value, then drops blanks and "normal".
     */
    private static void addAspect(Set<String> target, String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!clean.isBlank() && !"normal".equals(clean)) target.add(clean);
    }

    /**
     * Lowercases the values and drops blanks, duplicates and non-visual values, then sorts the
     * rest alphabetically.
     */
    private static List<String> cleanList(Iterable<String> values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            if (!clean.isBlank() && isVisualAspect(clean) && !result.contains(clean)) result.add(clean);
        }
        result.sort(String::compareTo);
        return result;
    }

    private static boolean isVisualAspect(String value) {
        // Rejects "normal" and generation labels such as "gen9".
        return !"normal".equals(value) && !value.matches("gen\\d+");
    }

    /**
     * Returns non-blank primitive items of a JSON array; any non-array, including null, gives an
     * empty list.
     */
    private static List<String> strings(JsonElement element) {
        List<String> result = new ArrayList<>();
        if (!(element instanceof JsonArray array)) return result;
        for (JsonElement value : array) {
            if (value.isJsonPrimitive() && !value.getAsString().isBlank()) result.add(value.getAsString());
        }
        return result;
    }

    /**
     * Returns fallback when the key is missing, is not a primitive or holds blank text.
     */
    private static String text(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) return fallback;
        String value = object.get(key).getAsString();
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * A primitive that is not a number, such as "abc", throws inside getAsInt and yields fallback.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) return fallback;
        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Example: "species/generation1/bulbasaur.json" becomes "bulbasaur". Characters outside a-z,
     * 0-9, "_", ".", "/" and "-" are removed after lowercasing.
     */
    private static String fileName(String path) {
        String clean = path == null ? "" : path.replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) clean = clean.substring(slash + 1);
        if (clean.endsWith(".json")) clean = clean.substring(0, clean.length() - 5);
        return clean.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "");
    }

    /**
     * Example: "cobblemon:mr_mime" becomes "Mr Mime". If nothing remains, it returns the
     * translated generic Pokémon text.
     */
    private static String displayFromId(String id) {
        String value = id == null ? "" : id;
        int colon = value.indexOf(':');
        if (colon >= 0 && colon + 1 < value.length()) value = value.substring(colon + 1);
        String[] parts = value.replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!builder.isEmpty()) builder.append(' ');
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) builder.append(part.substring(1));
        }
        return builder.isEmpty() ? tr("text.cobble_npc.pokemon") : builder.toString();
    }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public record Entry(String id, String display, int dex, List<String> types, List<String> labels, List<String> aspects) {
        /**
         * Expects an already normalized query and tests it as a substring of the normalized id,
         * display name, types, labels and aspects; e.g. "fire" matches Charmander by its type.
         */
        boolean matches(String query) {
            return normalize(id).contains(query)
                    || normalize(display).contains(query)
                    || types.stream().anyMatch(type -> normalize(type).contains(query))
                    || labels.stream().anyMatch(label -> normalize(label).contains(query))
                    || aspects.stream().anyMatch(aspect -> normalize(aspect).contains(query));
        }

        /**
         * An explicit label like "gen4" takes priority over the generation derived from the dex
         * number.
         */
        String generation() {
            for (String label : labels) {
                String clean = normalizeToken(label);
                if (clean.matches("gen\\d+")) return clean;
            }
            return generationFromDex(dex);
        }

        /**
         * Both filters must pass, and within each filter any one selected value is enough; an
         * empty set skips that filter.
         */
        boolean matchesFilters(Set<String> generations, Set<String> selectedTypes) {
            if (!generations.isEmpty() && !generations.contains(generation())) return false;
            if (!selectedTypes.isEmpty()) {
                boolean typeMatched = types.stream()
                        .map(CobbleNpcSpeciesIndex::normalizeToken)
                        .anyMatch(selectedTypes::contains);
                if (!typeMatched) return false;
            }
            return true;
        }

        String label() {
            // Example: "#25 Pikachu - cobblemon:pikachu [electric]". The number is left out for 0
            // or 9999.
            String dexText = dex > 0 && dex < 9999 ? "#" + dex + " " : "";
            String typeText = types.isEmpty() ? "" : " [" + String.join("/", types) + "]";
            return dexText + display + " - " + id + typeText;
        }
    }

    public record Page(List<Entry> entries, int offset, int limit, int total) {
        /**
         * Copies entries into an immutable list, treating null as empty, clamps offset and limit,
         * and keeps total no smaller than the entry count.
         */
        public Page {
            entries = entries == null ? List.of() : List.copyOf(entries);
            offset = Math.max(0, offset);
            limit = Math.max(1, limit);
            total = Math.max(entries.size(), total);
        }
    }
}
