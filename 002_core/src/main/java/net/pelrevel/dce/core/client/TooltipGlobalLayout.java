package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.item.TooltipTemplateDefinition;

/**
 * The tooltip template the client's UI settings name as the global item tooltip, read from
 * items/tooltip_templates/&lt;id&gt;.json under the editor root. A template that points at a
 * tooltip layout file ("sourcePath", relative to the editor root) instead of holding its "layout"
 * gets that file's layout. Tooltips are drawn every frame, so the result is kept until the
 * template or layout file changes on disk.
 */
@Environment(EnvType.CLIENT)
final class TooltipGlobalLayout {
    private static Path cachedFile;
    private static String cachedStamp = "";
    private static TooltipTemplateDefinition cached;

    private TooltipGlobalLayout() {
    }

    /** Null when there is no readable template of that id. */
    static synchronized TooltipTemplateDefinition current(Path gameDir, String templateId) {
        Path root = DochiEditorPaths.editorRoot(gameDir);
        Path file = DochiEditorPaths.itemTooltipTemplates(gameDir).resolve(templateId + ".json").normalize();
        JsonObject template = read(file);
        if (template == null) {
            cachedFile = null;
            cached = null;
            return null;
        }
        String stamp = stamp(file);
        Path source = null;
        if (!(template.get("layout") instanceof JsonObject)
                && template.get("sourcePath") instanceof JsonElement path && path.isJsonPrimitive()
                && !path.getAsString().isBlank()) {
            source = root.resolve(path.getAsString().replace('\\', '/')).normalize();
            stamp += "|" + stamp(source);
        }
        if (file.equals(cachedFile) && stamp.equals(cachedStamp)) {
            return cached;
        }
        if (source != null && source.startsWith(root)) {
            JsonObject layout = read(source);
            if (layout != null) template.add("layout", layout);
        }
        cachedFile = file;
        cachedStamp = stamp;
        cached = TooltipTemplateDefinition.fromJson(template);
        return cached;
    }

    private static String stamp(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis() + ":" + Files.size(file);
        } catch (IOException exception) {
            return "";
        }
    }

    private static JsonObject read(Path file) {
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }
}
