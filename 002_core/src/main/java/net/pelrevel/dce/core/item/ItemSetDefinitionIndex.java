package net.pelrevel.dce.core.item;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * The enabled item sets, read from items/sets under the editor root (the "item_set_definition"
 * server kind). Loaded on first use and again by {@link #reload()}, which the editor calls after a
 * local save; the server side also reloads by itself once the folder's files change, because set
 * bonuses are read on every stat lookup and a save through the server must take effect at once.
 * All access goes through the class lock.
 */
public final class ItemSetDefinitionIndex {
    /** How often, at most, the folder is looked at for changes. */
    private static final long CHECK_INTERVAL_MS = 1_000L;
    private static final Map<String, ItemSetDefinition> SETS = new LinkedHashMap<>();
    private static boolean loaded;
    private static String stamp = "";
    private static long checkedAt;

    private ItemSetDefinitionIndex() {
    }

    /**
     * Files are read in lower-cased path order; when two files carry the same id the first wins.
     * Disabled and unreadable sets are left out.
     */
    public static synchronized void reload() {
        SETS.clear();
        Path folder = folder();
        for (Path file : files(folder)) {
            try {
                ItemSetDefinition definition = ItemSetDefinition.fromJson(Files.readString(file, StandardCharsets.UTF_8));
                if (definition != null && definition.enabled()) {
                    SETS.putIfAbsent(definition.id(), definition);
                }
            } catch (IOException | RuntimeException ignored) {
                // One broken file does not hide the other sets.
            }
        }
        loaded = true;
        stamp = stamp(folder);
        checkedAt = System.currentTimeMillis();
    }

    /** The enabled set with that id, or null. */
    static synchronized ItemSetDefinition get(String id) {
        long now = System.currentTimeMillis();
        if (!loaded) {
            reload();
        } else if (now - checkedAt >= CHECK_INTERVAL_MS) {
            checkedAt = now;
            if (!stamp.equals(stamp(folder()))) {
                reload();
            }
        }
        return SETS.get(id == null ? "" : id.trim().toLowerCase(Locale.ROOT));
    }

    private static java.util.List<Path> files(Path folder) {
        if (!Files.isDirectory(folder)) {
            return java.util.List.of();
        }
        try (var stream = Files.walk(folder, 3)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(path -> folder.relativize(path).toString().toLowerCase(Locale.ROOT)))
                    .toList();
        } catch (IOException | RuntimeException ignored) {
            return java.util.List.of();
        }
    }

    /** Names, sizes and times of the set files; any change to the folder changes it. */
    private static String stamp(Path folder) {
        StringBuilder out = new StringBuilder();
        for (Path file : files(folder)) {
            try {
                out.append(file).append(':').append(Files.size(file)).append(':')
                        .append(Files.getLastModifiedTime(file).toMillis()).append(';');
            } catch (IOException ignored) {
                out.append(file).append(":?;");
            }
        }
        return out.toString();
    }

    private static Path folder() {
        return DochiEditorPaths.editorRoot().resolve("items").resolve("sets").normalize();
    }
}
