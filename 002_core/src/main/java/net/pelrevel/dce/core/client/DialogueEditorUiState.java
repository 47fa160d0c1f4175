package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * Local, per-client look of the dialogue editor that should survive a restart: for now the width
 * the user dragged the sidebar to. It lives in the editor's settings folder beside the other
 * client settings, never on the server, because it is a matter of one user's screen.
 */
@Environment(EnvType.CLIENT)
final class DialogueEditorUiState {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "dialogue_editor_ui.json";
    private static final String SIDEBAR_WIDTH = "sidebarWidth";
    /** The narrowest sidebar that still shows the set list's buttons. */
    static final int MIN_SIDEBAR_WIDTH = 136;
    /** The widest sidebar the editor offers on any screen. */
    static final int MAX_SIDEBAR_WIDTH = 420;

    private DialogueEditorUiState() {
    }

    /** The saved width, clamped; the fallback when nothing readable is saved. */
    static int loadSidebarWidth(Path gameDirectory, int fallback) {
        Path file = file(gameDirectory);
        if (!Files.isRegularFile(file)) {
            return clamp(fallback);
        }
        try {
            JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            JsonElement value = root == null ? null : root.get(SIDEBAR_WIDTH);
            return value != null && value.isJsonPrimitive() ? clamp(value.getAsInt()) : clamp(fallback);
        } catch (IOException | RuntimeException unreadable) {
            return clamp(fallback);
        }
    }

    /**
     * Writes the width through a temporary file and a move, so a crash mid-write never leaves a
     * half-written file. Other keys already in the file are kept.
     */
    static void saveSidebarWidth(Path gameDirectory, int width) throws IOException {
        Path file = file(gameDirectory);
        Files.createDirectories(file.getParent());
        JsonObject root = null;
        if (Files.isRegularFile(file)) {
            try {
                root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            } catch (RuntimeException unreadable) {
                root = null;
            }
        }
        if (root == null) {
            root = new JsonObject();
        }
        root.addProperty(SIDEBAR_WIDTH, clamp(width));
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Keeps a width between {@link #MIN_SIDEBAR_WIDTH} and {@link #MAX_SIDEBAR_WIDTH}. */
    static int clamp(int width) {
        return Math.max(MIN_SIDEBAR_WIDTH, Math.min(MAX_SIDEBAR_WIDTH, width));
    }

    private static Path file(Path gameDirectory) {
        return DochiEditorPaths.settings(gameDirectory).resolve(FILE_NAME).normalize();
    }
}
