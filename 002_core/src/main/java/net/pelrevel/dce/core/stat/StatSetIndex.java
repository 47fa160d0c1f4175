package net.pelrevel.dce.core.stat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * The stat sets on disk (stats/sets under the editor root, the "stat_set" server kind) and which
 * of them is active. The active set's id is kept in stats/active_set.json; when it names no loaded
 * set, the first enabled set is active, and without any set file the built-in default set is.
 * Loaded once and kept until {@link #reload()}, since stat lookups run on every equipment change.
 */
public final class StatSetIndex {
    private static final String ACTIVE_FILE = "active_set.json";
    private static final int MAX_DEPTH = 3;

    private static Map<String, StatSetDefinition> sets;
    private static String activeId = "";

    private StatSetIndex() {
    }

    /** Reads every set file again, and the active set id. */
    public static synchronized void reload() {
        Path editorRoot = DochiEditorPaths.editorRoot();
        Map<String, StatSetDefinition> loaded = new LinkedHashMap<>();
        Path folder = editorRoot.resolve("stats").resolve("sets");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.walk(folder, MAX_DEPTH)) {
                for (Path file : files.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted().toList()) {
                    StatSetDefinition definition = read(file);
                    if (definition != null && !definition.id().isBlank()) loaded.putIfAbsent(definition.id(), definition);
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable folder leaves the sets read so far.
            }
        }
        sets = loaded;
        activeId = readActiveId(editorRoot);
    }

    public static synchronized List<StatSetDefinition> all() {
        ensureLoaded();
        return sets.isEmpty() ? List.of(StatSetDefinition.defaults()) : List.copyOf(sets.values());
    }

    /** The set with this id, or null. The default set answers for its own id when no file exists. */
    public static synchronized StatSetDefinition get(String id) {
        ensureLoaded();
        String clean = StatSetDefinition.normalizeId(id);
        StatSetDefinition found = sets.get(clean);
        if (found == null && sets.isEmpty() && StatSetDefinition.defaults().id().equals(clean)) {
            return StatSetDefinition.defaults();
        }
        return found;
    }

    public static synchronized StatSetDefinition active() {
        ensureLoaded();
        StatSetDefinition named = sets.get(activeId);
        if (named != null) return named;
        for (StatSetDefinition definition : sets.values()) {
            if (definition.enabled()) return definition;
        }
        return StatSetDefinition.defaults();
    }

    public static synchronized String activeSetId() {
        return active().id();
    }

    /** Makes a set active and stores the choice; an unknown id is stored too and waits for its file. */
    public static synchronized void setActive(String id) {
        String clean = StatSetDefinition.normalizeId(id);
        activeId = clean;
        JsonObject json = new JsonObject();
        json.addProperty("id", clean);
        Path file = DochiEditorPaths.editorRoot().resolve("stats").resolve(ACTIVE_FILE);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(ACTIVE_FILE + ".tmp");
            Files.writeString(temp, json.toString(), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ignored) {
            // The choice still holds for this session.
        }
    }

    private static void ensureLoaded() {
        if (sets == null) reload();
    }

    private static String readActiveId(Path editorRoot) {
        Path file = editorRoot.resolve("stats").resolve(ACTIVE_FILE);
        if (!Files.isRegularFile(file)) return "";
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonObject()
                    ? StatSetDefinition.normalizeId(StatSetDefinition.string(parsed.getAsJsonObject(), "id", ""))
                    : "";
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    private static StatSetDefinition read(Path file) {
        try {
            return StatSetDefinition.fromJson(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
