package net.pelrevel.dce.core.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.pelrevel.dce.core.layout.CurrencyHudLayoutProfile;

/**
 * Files of the HUD sets under the editor root. Each set is one JSON root (HUD settings plus its
 * layout) in currency/hud_layouts/&lt;set&gt;.json, the folder of the "currency_hud_layout" server
 * kind; hud/active_set.json names the set in use ({@code {"id": ...}}). Before sets existed the
 * HUD lived in currency/hud/client_hud.json, which is still read when no set file exists.
 */
public final class HudComponentStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String DEFAULT_SET_NAME = CurrencyHudLayoutProfile.PROFILE.defaultId();

    private HudComponentStorage() {
    }

    /**
     * A set name usable as a file name: lowercased, ".json" dropped, and every character outside
     * a-z, 0-9, '_' and '-' turned into '_'. Blank names are the default set.
     */
    public static String sanitizeSetName(String name) {
        String clean = name == null ? "" : name.trim().replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) clean = clean.substring(slash + 1);
        if (clean.toLowerCase(Locale.ROOT).endsWith(".json")) clean = clean.substring(0, clean.length() - 5);
        clean = clean.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        return clean.isBlank() ? DEFAULT_SET_NAME : clean;
    }

    /** The set named by hud/active_set.json, or the default set. */
    public static String activeSetName(Path editorRoot) {
        JsonObject active = read(activeFile(editorRoot));
        return sanitizeSetName(active == null ? "" : string(active, "id"));
    }

    /** The active set's root; the legacy file when the set has no file; an empty object otherwise. */
    public static JsonObject loadHudRoot(Path editorRoot) {
        JsonObject root = read(setFile(editorRoot, activeSetName(editorRoot)));
        if (root == null) root = read(legacyFile(editorRoot));
        return root == null ? new JsonObject() : root;
    }

    /** Saves the root as the set its "id" names and makes that set the active one. */
    public static void saveHudRoot(Path editorRoot, JsonObject root) throws IOException {
        JsonObject safe = root == null ? new JsonObject() : root;
        String name = sanitizeSetName(string(safe, "id"));
        write(setFile(editorRoot, name), GSON.toJson(safe));
        JsonObject active = new JsonObject();
        active.addProperty("id", name);
        write(activeFile(editorRoot), GSON.toJson(active));
    }

    private static Path setFile(Path editorRoot, String name) {
        return base(editorRoot).resolve("currency").resolve("hud_layouts").resolve(name + ".json");
    }

    private static Path activeFile(Path editorRoot) {
        return base(editorRoot).resolve("hud").resolve("active_set.json");
    }

    private static Path legacyFile(Path editorRoot) {
        return base(editorRoot).resolve("currency").resolve("hud").resolve(CurrencyHudLayoutProfile.LEGACY_FILE_NAME);
    }

    private static Path base(Path editorRoot) {
        return (editorRoot == null ? Path.of(".") : editorRoot).toAbsolutePath().normalize();
    }

    /** Null for a missing, unreadable or non-object file. */
    private static JsonObject read(Path file) {
        if (!Files.isRegularFile(file)) return null;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** Written through a temporary file, so a reader never sees half a file. */
    private static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, json, StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String string(JsonObject object, String key) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
