/*
 * Reads trainer JSON resources under the "trainers" folder of the "rctmod" namespace through the
 * server's resource manager, summarizes them for paged browsing, and converts chosen ones into
 * this mod's trainer data saved as JSON under the config directory. scan builds one summary list
 * per server instance and reuses it until clearCache or a different server. scanPage filters that
 * list and slices it through BoundedPage. port reopens each selected resource by id, runs convert,
 * and writes the encoded result through a temporary file. The static cache fields are read and
 * written only inside the synchronized scan and clearCache.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.cobblenpc.util.BoundedPage;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.MinecraftServer;

public final class RadicalTrainerPortingService {
    public static final String SOURCE_NAMESPACE = "rctmod";
    public static final String SOURCE_ROOT = "trainers";
    public static final String OUTPUT_RELATIVE = "dochi_rpg_maker/cobblemon/trainers/radical_ported";
    /**
     * Caps both how many resources a scan reads and how many distinct ids one port call accepts.
     */
    public static final int MAX_ENTRIES = 512;
    public static final int PAGE_SIZE = 20;
    /**
     * Compared by identity in scan, so the cache belongs to one server object rather than to
     * equal-looking ones.
     */
    private static MinecraftServer cachedServer;
    /**
     * Kept apart from cachedEntries because an empty list is a valid scan result and must still
     * count as cached.
     */
    private static boolean cacheLoaded;
    private static List<Entry> cachedEntries = List.of();

    private RadicalTrainerPortingService() {}

    public static synchronized List<Entry> scan(MinecraftServer server) {
        if (server == null) return List.of();
        // The same server gets the same immutable list back without rereading resources; any other
        // server replaces the cache.
        if (server == cachedServer && cacheLoaded) return cachedEntries;
        cachedEntries = scanFresh(server);
        cachedServer = server;
        cacheLoaded = true;
        return cachedEntries;
    }

    /**
     * A null argument clears unconditionally; a server other than the cached one leaves the cache
     * untouched.
     */
    public static synchronized void clearCache(MinecraftServer server) {
        if (server == null || server == cachedServer) {
            cachedServer = null;
            cacheLoaded = false;
            cachedEntries = List.of();
        }
    }

    private static List<Entry> scanFresh(MinecraftServer server) {
        List<Entry> entries = new ArrayList<>();
        Map<ResourceLocation, Resource> resources = server.getResourceManager().listResources(
                SOURCE_ROOT,
                id -> SOURCE_NAMESPACE.equals(id.getNamespace()) && id.getPath().endsWith(".json")
        );
        // Sorting by resource id before the limit makes the kept 512 the same set on every scan,
        // independent of map order.
        resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_ENTRIES)
                .forEach(entry -> {
                    // A resource that fails to open, parse or yield an object is logged and
                    // skipped, so one bad file never empties the whole list.
                    try (Reader reader = entry.getValue().openAsReader()) {
                        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                        JsonArray team = array(root, "team");
                        JsonArray bag = array(root, "bag");
                        String id = trainerId(entry.getKey());
                        entries.add(new Entry(entry.getKey().toString(), displayName(root, id), team.size(), bag.size()));
                    } catch (Exception exception) {
                        CobbleNpcMod.LOGGER.warn("Skipping invalid RCT trainer resource {}: {}", entry.getKey(), exception.getMessage());
                    }
                });
        // Display order is by name, case-insensitive, with source id breaking ties; this differs
        // from the id order used to choose which entries survive the limit.
        entries.sort(Comparator.comparing(Entry::displayName, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::sourceId));
        return List.copyOf(entries);
    }

    /**
     * The query is stripped and lowercased once; a null or blank query matches every entry,
     * otherwise it must appear in the source id or display name. How the caller's limit combines
     * with PAGE_SIZE is decided by BoundedPage.
     */
    public static Page scanPage(MinecraftServer server, String query, int offset, int limit) {
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        BoundedPage.Result<Entry> page = BoundedPage.collect(
                scan(server),
                offset,
                limit,
                PAGE_SIZE,
                entry -> needle.isBlank()
                        || entry.sourceId().toLowerCase(Locale.ROOT).contains(needle)
                        || entry.displayName().toLowerCase(Locale.ROOT).contains(needle)
        );
        return new Page(page.values(), page.offset(), page.total());
    }

    public static Result port(MinecraftServer server, List<String> selectedIds) {
        // Null or empty input returns zero counts without touching the file system.
        if (server == null || selectedIds == null || selectedIds.isEmpty()) return new Result(0, 0, outputPath().toString());
        // Null ids and ids longer than 256 characters are dropped without being counted as
        // failures; duplicates collapse while first-seen order is kept, so ["a", null, "a"] ports
        // "a" once.
        Set<String> selected = selectedIds.stream()
                .filter(value -> value != null && value.length() <= 256)
                .limit(MAX_ENTRIES)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // An absolute, normalized root is needed for the containment check in targetPath to
        // compare like with like.
        Path outputRoot = outputPath().toAbsolutePath().normalize();
        int imported = 0;
        int failed = 0;
        try {
            Files.createDirectories(outputRoot);
        } catch (Exception exception) {
            CobbleNpcMod.LOGGER.error("Could not create the fixed RCT port output {}", outputRoot, exception);
            // When the output folder cannot be made, every accepted id is reported as failed.
            return new Result(0, selected.size(), outputRoot.toString());
        }
        for (String sourceId : selected) {
            ResourceLocation source = null;
            Resource resource = null;
            try {
                // Parse errors and the namespace or path checks throw here and are swallowed,
                // leaving resource null so the id counts as a failure without a log line.
                source = ResourceLocation.parse(sourceId);
                // Mirrors the scan filter, so only ids that scan could list are accepted, such as
                // "rctmod:trainers/gym/brock.json".
                if (!SOURCE_NAMESPACE.equals(source.getNamespace()) || !source.getPath().startsWith(SOURCE_ROOT + '/') || !source.getPath().endsWith(".json")) {
                    throw new IllegalArgumentException("invalid RCT trainer resource");
                }
                resource = server.getResourceManager().getResource(source).orElse(null);
            } catch (RuntimeException ignored) {
            }
            if (resource == null || source == null) {
                failed++;
                continue;
            }
            try (Reader reader = resource.openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                CobbleTrainerData converted = convert(root, trainerId(source));
                Path target = targetPath(outputRoot, source);
                Files.createDirectories(target.getParent());
                // The temporary file sits in the target's own folder so the move below stays on
                // one file system.
                Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
                try {
                    Files.writeString(temporary, CobbleTrainerJsonCodec.encode(converted), StandardCharsets.UTF_8);
                    try {
                        // An atomic replace is tried first so readers never see a half-written
                        // file; where the file system refuses, a plain replacing move is used
                        // instead.
                        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException ignored) {
                        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } finally {
                    // After a successful move the temporary path no longer exists and this does
                    // nothing; after a failed write or move it removes the leftover file.
                    Files.deleteIfExists(temporary);
                }
                // Counted only once the file is in place; any exception above, including an unsafe
                // target path, counts as failed and is logged.
                imported++;
            } catch (Exception exception) {
                failed++;
                CobbleNpcMod.LOGGER.warn("RCT trainer port failed source={}: {}", sourceId, exception.getMessage());
            }
        }
        return new Result(imported, failed, outputRoot.toString());
    }

    static CobbleTrainerData convert(String json, String fallbackId) {
        return convert(JsonParser.parseString(json).getAsJsonObject(), fallbackId);
    }

    static CobbleTrainerData convert(JsonObject root, String fallbackId) {
        CobbleTrainerData defaults = CobbleTrainerData.defaultTrainer();
        List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
        // Non-object team elements are ignored and at most six slots are kept, in array order.
        for (JsonElement element : array(root, "team")) {
            if (element.isJsonObject() && party.size() < 6) party.add(pokemon(element.getAsJsonObject()));
        }
        // A trainer with no usable team still gets one default slot, so the round's party is never
        // empty.
        if (party.isEmpty()) party.add(CobbleTrainerData.PokemonSlot.defaults());
        int skill = aiSkill(root);
        // A missing battleFormat falls back to "GEN_9_SINGLES", which battleFormat maps to
        // "singles".
        String format = battleFormat(string(root, "battleFormat", "GEN_9_SINGLES"));
        java.util.List<TrainerItemStack> items = trainerItems(array(root, "bag"));
        CobbleTrainerRound round = new CobbleTrainerRound(
                format,
                skill,
                party,
                0,
                CobbleTrainerRound.ConditionGroup.defaults(),
                CobbleTrainerRound.RewardGroup.defaults(),
                CobbleTrainerRound.RoundDialogue.defaults()
        ).withTrainerItems(items);
        // The "smart" item policy is switched on only when at least one usable bag item was read.
        if (!items.isEmpty()) {
            round = round.withTrainerBrain(round.trainerBrain()
                    .withStrategyPlan(round.trainerBrain().strategyPlan().withItemPolicy("smart")));
        }
        // The same skill and format are stored both on the trainer and inside its single round.
        return new CobbleTrainerData(
                true,
                displayName(root, fallbackId),
                skill,
                "trainer",
                format,
                party,
                defaults.pokemon(),
                defaults.appearance(),
                defaults.options(),
                List.of(round),
                defaults.presentationProfile()
        );
    }

    private static CobbleTrainerData.PokemonSlot pokemon(JsonObject root) {
        JsonObject ivRoot = object(root, "ivs");
        JsonObject evRoot = object(root, "evs");
        // An absent or empty "ivs" object gives random IVs; otherwise each stat is clamped to
        // 0..31 and a missing stat becomes 0, so {"hp":40} gives hp 31 and every other stat 0.
        CobbleTrainerData.IndividualValues ivs = ivRoot.size() == 0
                ? CobbleTrainerData.IndividualValues.random()
                : CobbleTrainerData.IndividualValues.custom(
                        stat(ivRoot, "hp", 31),
                        stat(ivRoot, "atk", 31),
                        stat(ivRoot, "def", 31),
                        stat(ivRoot, "spa", 31),
                        stat(ivRoot, "spd", 31),
                        stat(ivRoot, "spe", 31)
                );
        CobbleTrainerData.EffortValues evs = effortValues(evRoot);
        // Keeps up to four distinct non-blank moves; aspects keep up to 32 distinct values joined
        // with commas.
        List<String> moves = strings(array(root, "moveset"), 4);
        String aspects = String.join(",", strings(array(root, "aspects"), 32));
        return new CobbleTrainerData.PokemonSlot(
                string(root, "species", "cobblemon:bulbasaur"),
                "",
                aspects,
                string(root, "gender", "random"),
                bool(root, "shiny", false),
                integer(root, "level", 1),
                string(root, "nature", ""),
                string(root, "ability", ""),
                moves,
                "cobblemon:poke_ball",
                heldItem(root.get("heldItem")),
                ivs,
                evs
        );
    }

    /**
     * Keeps at most 16 entries; non-object elements and entries with a blank item are skipped, and
     * quantity defaults to 1 without further range checks here.
     */
    private static java.util.List<TrainerItemStack> trainerItems(JsonArray source) {
        java.util.List<TrainerItemStack> result = new java.util.ArrayList<>();
        for (JsonElement element : source) {
            if (!element.isJsonObject() || result.size() >= 16) continue;
            JsonObject value = element.getAsJsonObject();
            String item = string(value, "item", "");
            if (item.isBlank()) continue;
            result.add(new TrainerItemStack(item, integer(value, "quantity", 1)));
        }
        return java.util.List.copyOf(result);
    }

    private static CobbleTrainerData.EffortValues effortValues(JsonObject root) {
        // An absent or empty "evs" object uses the default EV spread rather than zeros.
        if (root.size() == 0) return CobbleTrainerData.EffortValues.defaults();
        int[] values = {
                stat(root, "hp", 252), stat(root, "atk", 252), stat(root, "def", 252),
                stat(root, "spa", 252), stat(root, "spd", 252), stat(root, "spe", 252)
        };
        // A total budget of 510 is spent in stat order after each value is clamped to 0..252; all
        // six at 252 yield hp 252, atk 252, def 6 and 0 for the rest.
        int remaining = 510;
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.min(values[i], remaining);
            remaining -= values[i];
        }
        return CobbleTrainerData.EffortValues.custom(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    /**
     * Missing or unreadable values read as 0 before clamping into 0..maximum.
     */
    private static int stat(JsonObject root, String key, int maximum) {
        return Math.max(0, Math.min(maximum, integer(root, key, 0)));
    }

    private static int aiSkill(JsonObject root) {
        JsonObject ai = object(root, "ai");
        JsonObject data = object(ai, "data");
        // The "cbl" AI type (any case) takes its skill directly from data.skill, default 2,
        // clamped to 0..5.
        if ("cbl".equalsIgnoreCase(string(ai, "type", ""))) {
            return Math.max(0, Math.min(5, integer(data, "skill", 2)));
        }
        // Other AI types map a smaller selection margin to a higher skill; the default 0.25 gives
        // 3, 0.1 gives 4 and 0.7 gives 1.
        double margin = decimal(data, "maxSelectMargin", 0.25);
        return margin <= 0.08 ? 5 : margin <= 0.18 ? 4 : margin <= 0.35 ? 3 : margin <= 0.60 ? 2 : 1;
    }

    /**
     * "triples" is checked first, "multi" counts as doubles, and any other text, including null,
     * becomes singles.
     */
    private static String battleFormat(String value) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (normalized.contains("triples")) return "triples";
        if (normalized.contains("doubles") || normalized.contains("multi")) return "doubles";
        return "singles";
    }

    /**
     * Accepts a single string, or an array whose first non-blank string wins; numbers, objects and
     * empty arrays give an empty item.
     */
    private static String heldItem(JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return normalizeHeldItem(value.getAsString());
        }
        if (value.isJsonArray()) {
            for (JsonElement candidate : value.getAsJsonArray()) {
                if (candidate.isJsonPrimitive() && candidate.getAsJsonPrimitive().isString()) {
                    String normalized = normalizeHeldItem(candidate.getAsString());
                    if (!normalized.isBlank()) return normalized;
                }
            }
        }
        return "";
    }

    /**
     * Bare ids gain the "cobblemon:" prefix, so "leftovers" becomes "cobblemon:leftovers"; ids
     * that already contain a colon, and blank values, pass through unchanged.
     */
    private static String normalizeHeldItem(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isBlank() || normalized.indexOf(':') >= 0) return normalized;
        return "cobblemon:" + normalized;
    }

    /**
     * A plain string name wins; a text-component object supplies its "text", then its raw
     * "translate" key, which is not translated here. Without either, the fallback id is used with
     * underscores turned into spaces, so "gym_leader" becomes "gym leader".
     */
    private static String displayName(JsonObject root, String fallback) {
        JsonElement value = root.get("name");
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return cleanName(value.getAsString(), fallback);
        }
        if (value != null && value.isJsonObject()) {
            JsonObject text = value.getAsJsonObject();
            String literal = string(text, "text", "");
            if (!literal.isBlank()) return cleanName(literal, fallback);
            String translate = string(text, "translate", "");
            if (!translate.isBlank()) return cleanName(translate, fallback);
        }
        return cleanName(fallback == null ? "RCT Trainer" : fallback.replace('_', ' '), "RCT Trainer");
    }

    /**
     * Blank values take the fallback, and results longer than 64 characters are cut to their first
     * 64.
     */
    private static String cleanName(String value, String fallback) {
        String result = value == null ? "" : value.trim();
        if (result.isBlank()) result = fallback == null ? "RCT Trainer" : fallback;
        return result.length() <= 64 ? result : result.substring(0, 64);
    }

    /**
     * Removes the "trainers/" prefix and resolves the rest under root; a path that normalizes
     * outside root or no longer names a .json file is rejected.
     */
    private static Path targetPath(Path root, ResourceLocation source) {
        String relative = source.getPath().substring((SOURCE_ROOT + '/').length());
        Path target = root.resolve(relative).normalize();
        if (!target.startsWith(root) || !target.getFileName().toString().endsWith(".json")) {
            throw new IllegalArgumentException("unsafe RCT trainer id " + source);
        }
        return target;
    }

    /**
     * For "trainers/gym/brock.json" this returns "gym/brock"; other paths are returned whole.
     */
    private static String trainerId(ResourceLocation id) {
        String path = id.getPath();
        if (path.startsWith(SOURCE_ROOT + '/') && path.endsWith(".json")) {
            return path.substring((SOURCE_ROOT + '/').length(), path.length() - ".json".length());
        }
        return path;
    }

    private static Path outputPath() {
        return DochiPlatform.configDir().resolve(OUTPUT_RELATIVE);
    }

    /**
     * Missing or wrongly typed values give a fresh empty array, so callers can iterate and call
     * size() without null checks; object below does the same for objects.
     */
    private static JsonArray array(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject object(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * Any primitive is returned as text, so numbers and booleans become strings; arrays, objects
     * and JSON null give the fallback.
     */
    private static String string(JsonObject root, String key, String fallback) {
        try {
            JsonElement value = root == null ? null : root.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Primitives that cannot be read as an int, such as the text "abc", throw inside Gson and
     * produce the fallback.
     */
    private static int integer(JsonObject root, String key, int fallback) {
        try {
            JsonElement value = root == null ? null : root.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double decimal(JsonObject root, String key, double fallback) {
        try {
            JsonElement value = root == null ? null : root.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Non-boolean primitives are parsed as text, so anything other than "true" in any case reads
     * as false rather than as the fallback.
     */
    private static boolean bool(JsonObject root, String key, boolean fallback) {
        try {
            JsonElement value = root == null ? null : root.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Non-string elements are skipped, values are trimmed, blanks and repeats dropped, and reading
     * stops once limit values are kept.
     */
    private static List<String> strings(JsonArray source, int limit) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : source) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String value = element.getAsString().trim();
                if (!value.isBlank() && !values.contains(value)) values.add(value);
            }
            if (values.size() >= limit) break;
        }
        return List.copyOf(values);
    }

    /**
     * teamSize and bagSize count the raw arrays, including elements that convert would skip or
     * cap, so they can exceed the converted party or item count.
     */
    public record Entry(String sourceId, String displayName, int teamSize, int bagSize) {}
    /**
     * The compact constructor turns null entries into an empty list, takes an immutable copy, and
     * clamps negative offset and total to zero.
     */
    public record Page(List<Entry> entries, int offset, int total) {
        public Page {
            entries = entries == null ? List.of() : List.copyOf(entries);
            offset = Math.max(0, offset);
            total = Math.max(0, total);
        }
    }
    /**
     * outputPath is the absolute, normalized output folder when port reaches the directory step;
     * the early return for empty input reports the configured path as it is.
     */
    public record Result(int imported, int failed, String outputPath) {}
}
