package net.pelrevel.dce.core.item;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * The tooltip templates on disk, for the item editor's template picker. Reloaded when a template
 * or a GUI file is saved, since a template may take its layout from a GUI maker file. A template's
 * id is its file path under items/tooltip_templates without ".json", the name the item
 * definitions and the global tooltip setting use to find the file.
 */
public final class TooltipTemplateDefinitionIndex {
    private static final Map<String, TooltipTemplateDefinition> TEMPLATES = new LinkedHashMap<>();

    private TooltipTemplateDefinitionIndex() {
    }

    /** One picker row: id, shown name, and the layout file the template takes its layout from. */
    public record Summary(String id, String displayName, String sourcePath) {
    }

    /** Rereads every template; unreadable files are left out, a template with a missing layout file keeps its inline one. */
    public static synchronized void reload() {
        TEMPLATES.clear();
        Path root = DochiEditorPaths.editorRoot();
        Path folder = root.resolve("items").resolve("tooltip_templates").normalize();
        if (!Files.isDirectory(folder)) {
            return;
        }
        List<Path> files;
        try (var stream = Files.walk(folder, 3)) {
            files = stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(path -> folder.relativize(path).toString().toLowerCase(Locale.ROOT)))
                    .toList();
        } catch (IOException | RuntimeException ignored) {
            return;
        }
        for (Path file : files) {
            JsonObject template = read(file);
            if (template == null) {
                continue;
            }
            String relative = folder.relativize(file).toString().replace('\\', '/');
            String id = relative.substring(0, relative.length() - ".json".length()).toLowerCase(Locale.ROOT);
            template.addProperty("id", id);
            JsonElement inline = template.get("layout");
            String sourcePath = TooltipJson.string(template, "sourcePath", "").trim().replace('\\', '/');
            if ((inline == null || !inline.isJsonObject()) && !sourcePath.isBlank()) {
                Path source = root.resolve(sourcePath).normalize();
                JsonObject layout = source.startsWith(root) ? read(source) : null;
                if (layout != null) {
                    template.add("layout", layout);
                }
            }
            TooltipTemplateDefinition definition = TooltipTemplateDefinition.fromJson(template);
            TEMPLATES.putIfAbsent(definition.id(), definition);
        }
    }

    public static synchronized List<Summary> summaries() {
        List<Summary> result = new ArrayList<>();
        for (TooltipTemplateDefinition definition : TEMPLATES.values()) {
            result.add(new Summary(definition.id(), definition.displayName(), definition.sourcePath()));
        }
        return List.copyOf(result);
    }

    private static JsonObject read(Path file) {
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
