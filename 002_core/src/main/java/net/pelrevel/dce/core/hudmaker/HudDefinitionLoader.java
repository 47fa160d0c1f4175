package net.pelrevel.dce.core.hudmaker;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * Reads the HUD maker's definition files (hud/definitions under the editor root, with its vanilla
 * and custom subfolders), sorted by path. The runtime asks once a second; when no file was added,
 * removed or changed since the last load, the same list instance is returned, which tells the
 * runtime that nothing needs rebuilding. Unreadable or malformed files are skipped.
 */
@Environment(EnvType.CLIENT)
public final class HudDefinitionLoader {
    private static final int MAX_DEPTH = 4;

    private static Path cachedRoot;
    private static Map<Path, Long> cachedStamps = Map.of();
    private static List<HudDefinition> cached = List.of();

    private HudDefinitionLoader() {
    }

    public static synchronized List<HudDefinition> load(Path gameRoot) {
        Path folder = DochiEditorPaths.hudDefinitions(gameRoot == null ? Path.of(".") : gameRoot);
        Map<Path, Long> stamps = stamps(folder);
        if (folder.equals(cachedRoot) && stamps.equals(cachedStamps)) return cached;
        List<HudDefinition> loaded = new ArrayList<>();
        for (Path file : stamps.keySet()) {
            try {
                JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (parsed == null || !parsed.isJsonObject()) continue;
                String name = file.getFileName().toString();
                loaded.add(HudDefinition.fromJson(parsed.getAsJsonObject(), name.substring(0, name.length() - 5)));
            } catch (IOException | RuntimeException ignored) {
                // A broken file is left out; the others still load.
            }
        }
        cachedRoot = folder;
        cachedStamps = stamps;
        cached = List.copyOf(loaded);
        return cached;
    }

    /** Forgets the last load, so the next one reads every file again. */
    public static synchronized void invalidate() {
        cachedRoot = null;
        cachedStamps = Map.of();
        cached = List.of();
    }

    private static Map<Path, Long> stamps(Path folder) {
        Map<Path, Long> stamps = new LinkedHashMap<>();
        if (!Files.isDirectory(folder)) return stamps;
        try (Stream<Path> files = Files.walk(folder, MAX_DEPTH)) {
            for (Path file : files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted()
                    .toList()) {
                stamps.put(file, Files.getLastModifiedTime(file).toMillis() ^ (Files.size(file) << 40));
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable folder loads as empty.
        }
        return stamps;
    }
}
