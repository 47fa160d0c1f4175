package net.pelrevel.dce.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.api.ServerJsonDomain;
import net.pelrevel.dce.core.api.ServerJsonDomainRegistry;

/**
 * The JSON files the editors read and write on the server, grouped by kind. Each kind is a
 * {@link ServerJsonDomain}: a folder under the editor root (config/dochi_rpg_maker) holding JSON
 * files, or one singleton file. Core's own kinds are listed here; add-ons register theirs in
 * {@link ServerJsonDomainRegistry}, which wins over a built-in kind of the same name.
 *
 * <p>Three kinds are not files but indexes built from a folder on each load, so a picker gets all
 * definitions in one answer: "currency_index" ({"files": [{"file", "json"}]}), "stat_index"
 * ({"sets": [...]}) and "tooltip_layout_index" ({"layouts": [...]}).</p>
 *
 * <p>Paths are relative to the kind's folder, with '/' separators; ".json" is added when
 * missing, and a path that climbs out of the folder is refused. Saves are checked as JSON and by
 * the validators registered for the kind, then written through a temporary file so a reader never
 * sees half a file. The bundled defaults the installer copies are protected from saving over and
 * deleting.</p>
 */
public final class ServerJsonStorage {
    private static final Map<String, ServerJsonDomain> BUILTIN = new LinkedHashMap<>();
    private static final Map<String, List<Consumer<String>>> SAVE_VALIDATORS = new LinkedHashMap<>();
    private static final Map<Path, CachedFile> CACHE = new LinkedHashMap<>();
    private static final int MAX_CACHED_FILES = 256;
    private static final int MAX_LISTED = 4096;

    static {
        builtin(ServerJsonDomain.jsonFiles("dialogue_set", "dialogue_sets", 4, true));
        builtin(ServerJsonDomain.jsonFiles("gui", "gui", 4, true));
        builtin(ServerJsonDomain.jsonFiles("npc_shop", "npc_shops", 3, true));
        builtin(ServerJsonDomain.jsonFiles("bank", "bank/definitions", 3, true));
        builtin(ServerJsonDomain.singleton("bank_settings", "bank", "settings.json"));
        builtin(ServerJsonDomain.jsonFiles("teleporter_set", "teleporters", 3, true));
        builtin(ServerJsonDomain.jsonFiles("currency", "currency/definitions", 1, false));
        builtin(ServerJsonDomain.jsonFiles("currency_index", "currency/definitions", 1, false));
        builtin(ServerJsonDomain.jsonFiles("currency_hud_layout", "currency/hud_layouts", 3, true));
        builtin(ServerJsonDomain.jsonFiles("currency_hud", "currency/hud_layouts", 3, true));
        builtin(ServerJsonDomain.singleton("hud_active_set", "hud", "active_set.json"));
        builtin(ServerJsonDomain.jsonFiles("settings", "settings", 1, false));
        builtin(ServerJsonDomain.jsonFiles("stat_set", "stats/sets", 3, true));
        builtin(ServerJsonDomain.jsonFiles("stat_index", "stats/sets", 3, true));
        builtin(ServerJsonDomain.jsonFiles("item_definition", "items/definitions", 3, true));
        builtin(ServerJsonDomain.jsonFiles("item_set_definition", "items/sets", 3, true));
        builtin(ServerJsonDomain.jsonFiles("item_tooltip_template", "items/tooltip_templates", 3, true));
        builtin(ServerJsonDomain.jsonFiles("tooltip_layout_index", "items/tooltip_templates", 3, true));
        builtin(ServerJsonDomain.singleton("item_editor_settings", "items", "settings.json"));
        builtin(ServerJsonDomain.singleton("faction_settings", "factions", "settings.json"));
        builtin(ServerJsonDomain.jsonFiles("faction_preset", "factions/presets", 1, false));
        builtin(ServerJsonDomain.jsonFiles("remnant_msg", "remnant_msg/messages", 3, true));
        builtin(ServerJsonDomain.jsonFiles("popup_definition", "popups/definitions", 3, true));
        builtin(ServerJsonDomain.jsonFiles("popup_policy", "popups/policies", 3, true));
    }

    private ServerJsonStorage() {
    }

    private static void builtin(ServerJsonDomain domain) {
        BUILTIN.put(domain.kind(), domain);
    }

    /**
     * Adds a check run on every save of the kind before anything is written. The validator rejects
     * the JSON by throwing; the save then fails with its message.
     */
    public static synchronized void registerSaveValidator(String kind, Consumer<String> validator) {
        if (validator == null) throw new IllegalArgumentException("server JSON save validator is null");
        SAVE_VALIDATORS.computeIfAbsent(normalizeKind(kind), key -> new ArrayList<>()).add(validator);
    }

    /**
     * The files of a kind, relative to its folder and sorted; for a singleton kind, its file when
     * it exists. An unknown kind or an unreadable folder lists nothing.
     */
    public static List<String> list(String kind) {
        Optional<ServerJsonDomain> found = domain(kind);
        if (found.isEmpty()) return List.of();
        ServerJsonDomain domain = found.get();
        Path root = domain.root(DochiEditorPaths.editorRoot());
        if (domain.hasSingletonFile()) {
            return Files.isRegularFile(root.resolve(domain.singletonFile())) ? List.of(domain.singletonFile()) : List.of();
        }
        if (!Files.isDirectory(root)) return List.of();
        int depth = domain.recursive() ? domain.maxDepth() : 1;
        try (Stream<Path> files = Files.walk(root, depth)) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .map(path -> root.relativize(path).toString().replace('\\', '/'))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .limit(MAX_LISTED)
                    .toList();
        } catch (IOException | RuntimeException exception) {
            DochiGameEditorFabric.LOGGER.warn("Could not list server JSON kind {}", kind, exception);
            return List.of();
        }
    }

    /** Reads one file (or builds an index kind). Throws when the kind is unknown or the file missing. */
    public static String load(String kind, String path) throws IOException {
        ServerJsonDomain domain = requireDomain(kind);
        String index = buildIndex(domain);
        if (index != null) return index;
        Path file = resolve(domain, path);
        if (!Files.isRegularFile(file)) throw new NoSuchFileException(display(domain, path));
        return read(file);
    }

    /**
     * Checks and writes one file. The JSON must parse, pass the kind's validators and not replace a
     * protected default; parent folders are created.
     */
    public static void save(String kind, String path, String json) throws IOException {
        ServerJsonDomain domain = requireDomain(kind);
        if (isIndexKind(domain.kind())) throw new IOException("server JSON kind is read-only: " + domain.kind());
        Path file = resolve(domain, path);
        if (isProtectedDefault(domain.kind(), relativeName(domain, file))) {
            throw new IOException("protected default cannot be overwritten: " + display(domain, path));
        }
        String text = json == null ? "" : json;
        try {
            JsonParser.parseString(text);
        } catch (RuntimeException invalid) {
            throw new IOException("invalid JSON for " + domain.kind() + ": " + invalid.getMessage(), invalid);
        }
        if (text.isBlank()) throw new IOException("empty JSON for " + domain.kind());
        for (Consumer<String> validator : validators(domain.kind())) validator.accept(text);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, text, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
        forget(file);
    }

    /** Deletes one file of a deletable kind; protected defaults stay. */
    public static void delete(String kind, String path) throws IOException {
        ServerJsonDomain domain = requireDomain(kind);
        if (!domain.deletable() || isIndexKind(domain.kind())) {
            throw new IOException("server JSON kind does not allow deleting: " + domain.kind());
        }
        Path file = resolve(domain, path);
        if (isProtectedDefault(domain.kind(), relativeName(domain, file))) {
            throw new IOException("protected default cannot be deleted: " + display(domain, path));
        }
        if (!Files.deleteIfExists(file)) throw new NoSuchFileException(display(domain, path));
        forget(file);
    }

    /** Drops every cached file text, e.g. after a reload from the config screen. */
    public static synchronized void clearCache() {
        CACHE.clear();
    }

    /**
     * True for the files the default content installer ships (the bundled GUIs, the default
     * dialogue set and the sample shop): editors save those under another name instead.
     */
    public static boolean isProtectedDefault(String kind, String path) {
        String clean = path == null ? "" : path.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        String lower = clean.toLowerCase(Locale.ROOT);
        if (!lower.isEmpty() && !lower.endsWith(".json") && !lower.endsWith("/")) lower = lower + ".json";
        return switch (normalizeKind(kind)) {
            case "gui" -> DefaultContentInstaller.isBundledGuiFile(lower);
            case "dialogue_set" -> lower.startsWith("default_set/") || lower.equals("default_set.json");
            case "npc_shop" -> lower.equals("default_sample_shop_npc.json");
            default -> false;
        };
    }

    private static Optional<ServerJsonDomain> domain(String kind) {
        String clean = normalizeKind(kind);
        if (clean.isEmpty()) return Optional.empty();
        Optional<ServerJsonDomain> registered = ServerJsonDomainRegistry.get(clean);
        return registered.isPresent() ? registered : Optional.ofNullable(BUILTIN.get(clean));
    }

    private static ServerJsonDomain requireDomain(String kind) throws IOException {
        Optional<ServerJsonDomain> domain = domain(kind);
        if (domain.isEmpty()) throw new IOException("unknown server JSON kind: " + (kind == null ? "" : kind.trim()));
        return domain.get();
    }

    private static synchronized List<Consumer<String>> validators(String kind) {
        return List.copyOf(SAVE_VALIDATORS.getOrDefault(normalizeKind(kind), List.of()));
    }

    /** The file a path names inside the kind's folder; a singleton kind always gives its file. */
    private static Path resolve(ServerJsonDomain domain, String path) throws IOException {
        Path root = domain.root(DochiEditorPaths.editorRoot());
        if (domain.hasSingletonFile()) return DochiSafePaths.resolveUnder(root, domain.singletonFile(), domain.kind());
        String clean = path == null ? "" : path.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        if (clean.isBlank()) throw new IOException("missing path for " + domain.kind());
        if (!clean.toLowerCase(Locale.ROOT).endsWith(".json")) clean = clean + ".json";
        Path file = DochiSafePaths.resolveUnder(root, clean, domain.kind());
        int depth = root.relativize(file).getNameCount();
        if (depth > (domain.recursive() ? domain.maxDepth() : 1)) {
            throw new IOException("path too deep for " + domain.kind() + ": " + clean);
        }
        return file;
    }

    private static String relativeName(ServerJsonDomain domain, Path file) {
        return domain.root(DochiEditorPaths.editorRoot()).relativize(file).toString().replace('\\', '/');
    }

    private static String display(ServerJsonDomain domain, String path) {
        String name = domain.hasSingletonFile() ? domain.singletonFile() : path == null ? "" : path.trim();
        return DochiEditorPaths.display(domain.folder() + "/" + name);
    }

    /** Reads through the cache; an entry counts only while the file's time and size are unchanged. */
    private static String read(Path file) throws IOException {
        FileTime modified = Files.getLastModifiedTime(file);
        long size = Files.size(file);
        synchronized (ServerJsonStorage.class) {
            CachedFile cached = CACHE.get(file);
            if (cached != null && cached.modified.equals(modified) && cached.size == size) return cached.text;
        }
        String text = Files.readString(file, StandardCharsets.UTF_8);
        synchronized (ServerJsonStorage.class) {
            if (CACHE.size() >= MAX_CACHED_FILES) CACHE.remove(CACHE.keySet().iterator().next());
            CACHE.put(file, new CachedFile(modified, size, text));
        }
        return text;
    }

    private static synchronized void forget(Path file) {
        CACHE.remove(file);
    }

    private static boolean isIndexKind(String kind) {
        return "currency_index".equals(kind) || "stat_index".equals(kind) || "tooltip_layout_index".equals(kind);
    }

    /** The JSON of an index kind, or null for a file kind. Unreadable files are left out. */
    private static String buildIndex(ServerJsonDomain domain) {
        if (!isIndexKind(domain.kind())) return null;
        JsonArray entries = new JsonArray();
        Path root = domain.root(DochiEditorPaths.editorRoot());
        for (String name : list(domain.kind())) {
            try {
                JsonElement parsed = JsonParser.parseString(read(root.resolve(name)));
                if (!parsed.isJsonObject()) continue;
                if ("currency_index".equals(domain.kind())) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("file", name);
                    entry.add("json", parsed);
                    entries.add(entry);
                } else {
                    entries.add(parsed);
                }
            } catch (IOException | RuntimeException skipped) {
                DochiGameEditorFabric.LOGGER.debug("Skipping unreadable {} entry {}", domain.kind(), name, skipped);
            }
        }
        JsonObject index = new JsonObject();
        String key = switch (domain.kind()) {
            case "currency_index" -> "files";
            case "stat_index" -> "sets";
            default -> "layouts";
        };
        index.add(key, entries);
        return index.toString();
    }

    private static String normalizeKind(String kind) {
        return kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
    }

    private record CachedFile(FileTime modified, long size, String text) {
    }
}
