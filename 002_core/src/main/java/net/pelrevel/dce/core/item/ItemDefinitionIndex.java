/*
 * Loads enabled item definitions from JSON files under the editor's items/definitions folder into
 * a static map keyed by id, and serves lookups from it. reload rebuilds the map and bumps a
 * revision counter that hydrated stacks record, so stacks stamped before a reload can be told
 * apart. All public methods synchronize on the class, so a lookup cannot run while reload is
 * rebuilding the map.
 */
package net.pelrevel.dce.core.item;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.DochiEditorPaths;

public final class ItemDefinitionIndex {
    /**
     * Insertion order follows the sorted file order of the last reload.
     */
    private static final Map<String, ItemDefinition> ITEMS = new LinkedHashMap<>();
    private static long revision;

    private ItemDefinitionIndex() {
    }

    /**
     * Each file whose id is already taken, each disabled definition, each unreadable file and each
     * invalid JSON file counts as one error. Because files are sorted by lower-cased relative
     * path, the first file with a given id wins. A failed folder walk adds one error, and no files
     * are loaded.
     */
    public static synchronized ReloadResult reload() {
        ITEMS.clear();
        int loaded = 0;
        int errors = 0;
        Path folder = folder();
        if (Files.isDirectory(folder)) {
            try (var stream = Files.walk(folder)) {
                for (Path file : stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> folder.relativize(path).toString().toLowerCase(Locale.ROOT)))
                        .toList()) {
                    try {
                        ItemDefinition definition = ItemDefinition.fromJson(
                                Files.readString(file, StandardCharsets.UTF_8));
                        if (definition == null || !definition.enabled() || ITEMS.containsKey(definition.id())) {
                            errors++;
                            continue;
                        }
                        ITEMS.put(definition.id(), definition);
                        loaded++;
                    } catch (IOException | RuntimeException ignored) {
                        errors++;
                    }
                }
            } catch (IOException | UncheckedIOException ignored) {
                errors++;
            }
        }
        // The revision rises on every reload, even when the folder is missing and nothing loads.
        revision++;
        return new ReloadResult(loaded, errors);
    }

    public static synchronized ItemDefinition get(String id) {
        // The id is trimmed and lower-cased before lookup, and null looks up the empty id.
        return ITEMS.get(id == null ? "" : id.trim().toLowerCase(Locale.ROOT));
    }

    public static synchronized Collection<ItemDefinition> all() {
        // Returns an unmodifiable snapshot, so later reloads do not change a list already handed
        // out.
        return List.copyOf(ITEMS.values());
    }

    public static synchronized long revision() {
        return revision;
    }

    private static Path folder() {
        return DochiEditorPaths.editorRoot().resolve("items").resolve("definitions").normalize();
    }

    public record ReloadResult(int loaded, int errors) {
    }
}
