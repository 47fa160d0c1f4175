/*
 * Finds and loads spawner template JSON files under two config directories, searching the current
 * one before the legacy one. list builds a sorted index of summaries, capped at MAX_TEMPLATES, and
 * caches it for two seconds. load resolves a two-part source id to one file path and checks that
 * the decoded template carries that same id. Both paths apply the same size limits before and
 * after reading a file.
 */
package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.pelrevel.dce.core.DochiPlatform;

public final class NpcSpawnerTemplateStorage {
    public static final int MAX_TEMPLATES = 512;
    public static final int MAX_JSON_CHARS = 2_000_000;
    /**
     * This is two seconds; list calls within that window return the previous result without
     * touching the disk.
     */
    private static final long LIST_CACHE_NANOS = 2_000_000_000L;
    private static List<NpcSpawnerSourceSummary> cachedList = List.of();
    private static long cachedUntilNanos;

    private NpcSpawnerTemplateStorage() {
    }

    /**
     * Synchronized so the two cache fields are read and replaced together.
     */
    public static synchronized List<NpcSpawnerSourceSummary> list() throws IOException {
        long now = System.nanoTime();
        // Difference comparison stays correct across nanoTime overflow.
        if (now - cachedUntilNanos < 0L) return cachedList;
        Map<String, NpcSpawnerSourceSummary> results = new LinkedHashMap<>();
        // Core is read first and readRoot uses putIfAbsent, so when both roots hold the same
        // source id the core copy wins. Sorting then orders by classificationId and, within it, by
        // name ignoring case.
        readRoot(coreRoot(), results);
        readRoot(legacyRoot(), results);
        List<NpcSpawnerSourceSummary> sorted = new ArrayList<>(results.values());
        sorted.sort(Comparator.comparing(NpcSpawnerSourceSummary::classificationId)
                .thenComparing(NpcSpawnerSourceSummary::name, String.CASE_INSENSITIVE_ORDER));
        cachedList = List.copyOf(sorted);
        cachedUntilNanos = now + LIST_CACHE_NANOS;
        return cachedList;
    }

    public static NpcSpawnerTemplate load(String sourceId) throws IOException {
        IOException failure = null;
        // An invalid id or a failed read in one root is remembered, and the next root is still
        // tried. The last such failure is thrown only if no root returns a template.
        for (Path root : List.of(coreRoot(), legacyRoot())) {
            try {
                Path path = pathFor(root, sourceId);
                if (Files.isRegularFile(path)) return read(path, sourceId);
            } catch (IOException exception) {
                failure = exception;
            }
        }
        if (failure != null) throw failure;
        throw new IOException("Spawner source not found: " + sourceId);
    }

    private static void readRoot(Path root, Map<String, NpcSpawnerSourceSummary> results) throws IOException {
        // The cap is shared between roots: if the core root supplies 500 templates, the legacy
        // root is read for at most 12 more.
        int remaining = MAX_TEMPLATES - results.size();
        if (remaining <= 0 || !Files.isDirectory(root)) return;
        // Depth 2 covers files at root/<classification>/<name>.json, the layout that pathFor
        // builds.
        try (Stream<Path> files = Files.walk(root, 2)) {
            // The limit counts matching files, not successful decodes, so oversized or invalid
            // files still use up the remaining slots.
            for (Path file : files.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"))
                    .limit(remaining).toList()) {
                // UTF-8 uses at most four bytes per character.
                if (Files.size(file) > MAX_JSON_CHARS * 4L) continue;
                // Decode failures are runtime exceptions and only skip this file, so one bad file
                // does not hide the rest of the listing.
                try {
                    String json = Files.readString(file, StandardCharsets.UTF_8);
                    if (json.length() > MAX_JSON_CHARS) continue;
                    NpcSpawnerSourceSummary summary = NpcSpawnerTemplateCodec.summaryFromJson(json);
                    results.putIfAbsent(summary.sourceId(), summary);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private static NpcSpawnerTemplate read(Path path, String expectedId) throws IOException {
        // 2,000,000 characters times four bytes gives an 8,000,000-byte ceiling, checked before
        // reading; the exact character count is checked after reading.
        if (Files.size(path) > MAX_JSON_CHARS * 4L) throw new IOException("Spawner source is too large");
        String json = Files.readString(path, StandardCharsets.UTF_8);
        if (json.length() > MAX_JSON_CHARS) throw new IOException("Spawner source is too large");
        NpcSpawnerTemplate template = NpcSpawnerTemplateCodec.decode(json);
        // A file placed or renamed under a different path is refused, because its decoded sourceId
        // must equal the id it was looked up by.
        if (!expectedId.equals(template.sourceId())) throw new IOException("Spawner source identity mismatch");
        return template;
    }

    private static Path pathFor(Path root, String sourceId) throws IOException {
        String normalized = sourceId == null ? "" : sourceId.replace('\\', '/').strip();
        // The -1 limit keeps trailing empty strings, so "trainer/" splits into two parts with an
        // empty second part and is rejected rather than read as one segment.
        String[] parts = normalized.split("/", -1);
        if (parts.length != 2 || !safeSegment(parts[0]) || !safeSegment(parts[1])) {
            throw new IOException("Invalid spawner source id");
        }
        Path absoluteRoot = root.toAbsolutePath().normalize();
        Path result = absoluteRoot.resolve(parts[0]).resolve(parts[1] + ".json").normalize();
        // The segment pattern lets ".." through. For an id such as "../x", the resolved path
        // normalizes to a location outside the root, and this check rejects it.
        if (!result.startsWith(absoluteRoot)) throw new IOException("Spawner source path escapes storage");
        return result;
    }

    private static boolean safeSegment(String value) {
        // Segments are limited to lowercase letters, digits, dot, underscore and hyphen, with at
        // most 64 characters.
        return value != null && !value.isBlank() && value.length() <= 64 && value.matches("[a-z0-9._-]+");
    }

    private static Path coreRoot() {
        return DochiPlatform.configDir().resolve("dochi_rpg_maker/npc_spawner/entity_clones");
    }

    private static Path legacyRoot() {
        return DochiPlatform.configDir().resolve("dochi_rpg_maker/cobblemon/entity_clones");
    }
}
