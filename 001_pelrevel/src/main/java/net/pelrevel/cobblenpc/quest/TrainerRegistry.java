package net.pelrevel.cobblenpc.quest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.cobblenpc.CobbleNpcMod;

/**
 * The server's list of trainer identities that quests can name. A quest objective stores the
 * stable key (a UUID string), never the human-readable trainer ID, so an ID can be renamed without
 * breaking the quests that point at it. The list is one JSON file under the editor root; every
 * change gets a new revision, and changes that name an older revision are refused so two editors
 * cannot overwrite each other unseen.
 */
public final class TrainerRegistry {
    public static final int SCHEMA_VERSION = 1;
    /** Trainer IDs also become quest IDs in other mods, so they keep to a plain id alphabet. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_][a-z0-9_.-]{0,63}");
    private static final Pattern KEY = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final int MAX_ENTRIES = 4096;
    private static final int MAX_DISPLAY_NAME = 64;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private Snapshot cached;

    public TrainerRegistry(Path file) {
        this.file = file;
    }

    /** Keys are lower-case canonical UUID strings; anything else, including null, is not a key. */
    public static boolean validKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /**
     * Trims and lower-cases. Throws "invalid_id" for an empty ID or one outside [a-z0-9_.-] (at most
     * 64 characters, not starting with '.' or '-').
     */
    public static String normalizeId(String value) {
        String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) throw new RegistryException("invalid_id");
        return id;
    }

    /** The current list, read from disk on first use. A missing file is an empty registry. */
    public synchronized Snapshot snapshot() throws IOException {
        if (cached == null) cached = read();
        return cached;
    }

    /**
     * Returns a snapshot holding an entry with this ID, adding one (named after the ID) when none
     * exists yet, so picking an ID in an editor is enough to register it.
     */
    public synchronized Snapshot useId(String id) throws IOException {
        String normalized = normalizeId(id);
        Snapshot current = snapshot();
        if (current.findId(normalized) != null) return current;
        List<Entry> entries = new ArrayList<>(current.entries());
        if (entries.size() >= MAX_ENTRIES) throw new RegistryException("registry_full");
        entries.add(new Entry(UUID.randomUUID().toString(), normalized, normalized));
        return write(entries);
    }

    /**
     * "create" adds value as a new ID, "update" gives the entry under key the ID value, "delete"
     * removes it. The revision must be the one the caller last saw.
     */
    public synchronized Snapshot mutate(String revision, String action, String key, String value, String displayName)
            throws IOException {
        Snapshot current = snapshot();
        if (!current.revision().equals(revision == null ? "" : revision)) throw new RegistryException("stale_revision");
        List<Entry> entries = new ArrayList<>(current.entries());
        String name = displayName == null ? "" : displayName.strip();
        if (name.length() > MAX_DISPLAY_NAME) name = name.substring(0, MAX_DISPLAY_NAME);
        switch (action == null ? "" : action) {
            case "create" -> {
                String id = normalizeId(value);
                if (current.findId(id) != null) throw new RegistryException("duplicate_id");
                if (entries.size() >= MAX_ENTRIES) throw new RegistryException("registry_full");
                entries.add(new Entry(UUID.randomUUID().toString(), id, name.isEmpty() ? id : name));
            }
            case "update" -> {
                Entry old = current.find(key);
                if (old == null) throw new RegistryException("missing_entry");
                String id = normalizeId(value);
                Entry holder = current.findId(id);
                if (holder != null && !holder.key().equals(old.key())) throw new RegistryException("duplicate_id");
                entries.set(entries.indexOf(old), new Entry(old.key(), id, name.isEmpty() ? old.displayName() : name));
            }
            case "delete" -> {
                Entry old = current.find(key);
                if (old == null) throw new RegistryException("missing_entry");
                entries.remove(old);
            }
            default -> throw new RegistryException("unknown_action");
        }
        return write(entries);
    }

    /** {"revision": "...", "entries": [{"key", "trainerId", "displayName"}]}, as the clients read it. */
    public static String encode(Snapshot snapshot) {
        return toJson(snapshot).toString();
    }

    private static JsonObject toJson(Snapshot snapshot) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("revision", snapshot.revision());
        JsonArray entries = new JsonArray();
        for (Entry entry : snapshot.entries()) {
            JsonObject row = new JsonObject();
            row.addProperty("key", entry.key());
            row.addProperty("trainerId", entry.trainerId());
            row.addProperty("displayName", entry.displayName());
            entries.add(row);
        }
        root.add("entries", entries);
        return root;
    }

    /**
     * Rows with a bad key or ID, or repeating a key or ID already read, are dropped with a warning
     * rather than failing the whole registry.
     */
    private Snapshot read() throws IOException {
        if (!Files.isRegularFile(file)) return new Snapshot("", List.of());
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (RuntimeException invalid) {
            throw new IOException("trainer registry is not valid JSON: " + file, invalid);
        }
        if (!parsed.isJsonObject()) throw new IOException("trainer registry root must be an object: " + file);
        JsonObject root = parsed.getAsJsonObject();
        String revision = root.has("revision") ? root.get("revision").getAsString() : "";
        List<Entry> entries = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        Set<String> ids = new HashSet<>();
        JsonArray rows = root.has("entries") && root.get("entries").isJsonArray()
                ? root.getAsJsonArray("entries") : new JsonArray();
        for (JsonElement raw : rows) {
            if (!raw.isJsonObject() || entries.size() >= MAX_ENTRIES) continue;
            JsonObject row = raw.getAsJsonObject();
            String key = row.has("key") ? row.get("key").getAsString() : "";
            String id = row.has("trainerId") ? row.get("trainerId").getAsString().trim().toLowerCase(Locale.ROOT) : "";
            if (!validKey(key) || !ID.matcher(id).matches() || !keys.add(key) || !ids.add(id)) {
                CobbleNpcMod.LOGGER.warn("Skipping invalid trainer registry row {}", row);
                continue;
            }
            String name = row.has("displayName") ? row.get("displayName").getAsString() : id;
            entries.add(new Entry(key, id, name));
        }
        return new Snapshot(revision, entries);
    }

    /** Writes through a temporary file with a fresh revision; the cache changes only on success. */
    private Snapshot write(List<Entry> entries) throws IOException {
        Snapshot next = new Snapshot(UUID.randomUUID().toString(), entries);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(toJson(next)), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
        cached = next;
        return next;
    }

    public record Entry(String key, String trainerId, String displayName) {
        public Entry {
            displayName = displayName == null ? "" : displayName;
        }
    }

    public record Snapshot(String revision, List<Entry> entries) {
        public Snapshot {
            revision = revision == null ? "" : revision;
            entries = List.copyOf(entries);
        }

        /** The entry under this key, or null. */
        public Entry find(String key) {
            if (key == null) return null;
            for (Entry entry : entries) {
                if (entry.key().equals(key)) return entry;
            }
            return null;
        }

        Entry findId(String trainerId) {
            for (Entry entry : entries) {
                if (entry.trainerId().equals(trainerId)) return entry;
            }
            return null;
        }
    }

    /** A refusal the editor shows by its code (error.&lt;code&gt;) instead of a generic I/O error. */
    public static final class RegistryException extends RuntimeException {
        public final String code;

        public RegistryException(String code) {
            super(code);
            this.code = code;
        }
    }
}
