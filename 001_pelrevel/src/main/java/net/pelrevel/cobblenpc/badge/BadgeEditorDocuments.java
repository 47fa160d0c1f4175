package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.pelrevel.dce.core.ServerJsonStorage;

/**
 * The GUI documents of badge sets, as the badge editor loads and saves them. Each set names one
 * GUI file per role in the core "gui" kind (see {@link BadgeVisualConfig#gui}); a file that does
 * not exist yet stands for the role's factory layout. Every loaded document carries a hash of the
 * file it came from, and a save is refused when the file changed since, so two editors cannot
 * overwrite each other's layouts unseen. Saving writes the changed documents and then the catalog
 * that points at them, in one step.
 */
public final class BadgeEditorDocuments {
    private static final String KIND = "gui";
    /** The same cap the GUI lists apply when they read these files. */
    private static final int MAX_DOCUMENT = 128_000;

    private BadgeEditorDocuments() {
    }

    /**
     * The documents for the paths the editor asks for, one per role: {role: {path, role, hash,
     * gui}}. The path is echoed unchanged, since the editor keys its drafts by it.
     */
    public static JsonObject load(JsonObject paths) throws IOException {
        JsonObject result = new JsonObject();
        for (String role : BadgeDisplayOptions.CONTEXTS) {
            String path = BadgeCatalog.text(paths, role);
            result.add(role, read(role, path.isBlank() ? BadgeGuiDefinitions.file(role) : path));
        }
        return result;
    }

    /**
     * Saves a catalog together with its changed GUI documents ({"catalog": ..., "documents":
     * [{path, role, hash, gui}]}). Everything is checked before anything is written: the catalog,
     * each document's layout, that each file still has the hash it was loaded with ("stale_gui"),
     * and that the catalog revision is still the one in use ("stale_revision"). Returns the stored
     * catalog.
     */
    public static BadgeCatalog save(String revision, JsonObject payload) throws IOException {
        if (!payload.has("catalog") || !payload.get("catalog").isJsonObject()) throw new IllegalArgumentException("catalog_schema");
        BadgeCatalog catalog = new BadgeCatalog(payload.getAsJsonObject("catalog"));
        List<String[]> writes = new ArrayList<>();
        if (payload.has("documents")) {
            for (JsonElement value : payload.getAsJsonArray("documents")) {
                JsonObject row = value.getAsJsonObject();
                String role = BadgeCatalog.text(row, "role");
                String path = BadgeCatalog.text(row, "path");
                if (!BadgeDisplayOptions.CONTEXTS.contains(role) || !row.has("gui") || !row.get("gui").isJsonObject())
                    throw new IllegalArgumentException("badge_gui_type");
                String text = BadgeGuiDefinitions.checked(row.getAsJsonObject("gui"), role).toString();
                if (text.length() > MAX_DOCUMENT) throw new IllegalArgumentException("badge_gui_size");
                if (!hash(stored(path)).equals(BadgeCatalog.text(row, "hash"))) throw new IllegalArgumentException("stale_gui");
                writes.add(new String[] {path, text});
            }
        }
        synchronized (BadgeRepository.class) {
            // Checked here too, so a stale save writes no GUI file before the catalog refuses it.
            if (revision == null || !revision.equals(BadgeRepository.catalog().revision())) throw new IllegalArgumentException("stale_revision");
            for (String[] write : writes) ServerJsonStorage.save(KIND, write[0], write[1]);
            return BadgeRepository.save(revision, catalog.json.toString());
        }
    }

    /**
     * One document row. A missing file gives the factory layout with an empty hash; a stored one
     * is checked against the role and brought up to the current factory layout when it is an
     * unchanged older one. A file that is not a valid layout for the role throws.
     */
    static JsonObject read(String role, String path) throws IOException {
        String text = stored(path);
        JsonObject gui;
        if (text == null) {
            gui = BadgeGuiDefinitions.defaults(role);
        } else {
            gui = BadgeGuiDefinitions.checked(JsonParser.parseString(text).getAsJsonObject(), role);
            JsonObject upgraded = BadgeGuiDefinitions.caseBookUpgrade(gui, role);
            if (upgraded != null) gui = upgraded;
            // The first acquisition layouts used a 640x128 strip; they move to the centred stage.
            if (role.equals("acquire") && BadgeCatalog.text(gui, "stageWidth").equals("640")
                    && BadgeCatalog.text(gui, "stageHeight").equals("128"))
                gui = BadgeGuiDefinitions.centeredAcquisition(gui);
        }
        JsonObject row = new JsonObject();
        row.addProperty("path", path);
        row.addProperty("role", role);
        row.addProperty("hash", hash(text));
        row.add("gui", gui);
        return row;
    }

    /** The file's text, or null when there is no such file. */
    private static String stored(String path) throws IOException {
        try {
            return ServerJsonStorage.load(KIND, path);
        } catch (NoSuchFileException missing) {
            return null;
        }
    }

    /** SHA-256 of the file's text in hex; "" for a file that does not exist. */
    private static String hash(String text) {
        if (text == null) return "";
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java runtime ships SHA-256.
            throw new IllegalStateException(impossible);
        }
    }
}
