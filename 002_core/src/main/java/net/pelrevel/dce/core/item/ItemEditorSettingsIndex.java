package net.pelrevel.dce.core.item;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * The item editor settings in use, read from items/settings.json under the editor root (the
 * "item_editor_settings" server kind) and kept until {@link #reload()}. A missing or broken file
 * means the default settings, so tooltips and the editor always have categories and rarities.
 */
public final class ItemEditorSettingsIndex {
    private static volatile ItemEditorSettings current;

    private ItemEditorSettingsIndex() {
    }

    public static ItemEditorSettings current() {
        ItemEditorSettings value = current;
        if (value == null) {
            reload();
            value = current;
        }
        return value;
    }

    public static synchronized void reload() {
        Path file = DochiEditorPaths.editorRoot().resolve("items").resolve("settings.json");
        ItemEditorSettings loaded = null;
        if (Files.isRegularFile(file)) {
            try {
                loaded = ItemEditorSettings.fromJson(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                loaded = null;
            }
        }
        current = loaded == null ? ItemEditorSettings.defaults() : loaded;
    }
}
