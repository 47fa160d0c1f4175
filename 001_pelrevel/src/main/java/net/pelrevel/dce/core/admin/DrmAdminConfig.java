package net.pelrevel.dce.core.admin;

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
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.minecraft.server.MinecraftServer;

/**
 * The server's admin policy: whether the admin tool is on at all ("enabled", the master switch
 * behind its key binding), which sections it may touch, and whether offline players' last known
 * state is cached. Saved as config/dochi_rpg_maker/admin/policy.json with a revision that every
 * save raises, so two operators editing the policy at once cannot overwrite each other unseen.
 *
 * <p>The file sits outside settings/ on purpose: that folder is writable through the generic
 * editor JSON save, and the policy must only change through its permission-checked request.
 * Hand edits are picked up, since the file is read again whenever it changes on disk.</p>
 */
public final class DrmAdminConfig {
    private static final String FILE_NAME = "policy.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<Path, Cached> CACHE = new HashMap<>();

    private DrmAdminConfig() {
    }

    /**
     * The policy flags. The section flags only count while the master switch is on, which
     * {@link #allows} applies.
     */
    public record Settings(boolean enabled, boolean ftbQuests, boolean storedData, boolean advancements,
                           boolean factions, boolean cacheOfflineSnapshots) {
        public static final Settings DEFAULTS = new Settings(true, true, true, true, true, true);

        /** Whether an admin section may be read or changed; sections without a flag follow "enabled". */
        public boolean allows(String section) {
            if (!enabled) return false;
            return switch (section == null ? "" : section) {
                case "ftb_quests" -> ftbQuests;
                case "stored_data" -> storedData;
                case "advancements" -> advancements;
                case "factions" -> factions;
                default -> true;
            };
        }
    }

    public static synchronized Settings get(MinecraftServer server) {
        return load(server).settings();
    }

    public static synchronized long revision(MinecraftServer server) {
        return load(server).revision();
    }

    /**
     * Reads the flags of a policy object. Missing flags keep their defaults; a flag that is not a
     * boolean throws, which the policy request reports as an invalid policy.
     */
    public static Settings parse(JsonObject json) {
        Settings d = Settings.DEFAULTS;
        return new Settings(
                flag(json, "enabled", d.enabled()),
                flag(json, "ftbQuests", d.ftbQuests()),
                flag(json, "storedData", d.storedData()),
                flag(json, "advancements", d.advancements()),
                flag(json, "factions", d.factions()),
                flag(json, "cacheOfflineSnapshots", d.cacheOfflineSnapshots()));
    }

    public static JsonObject json(Settings settings) {
        Settings s = settings == null ? Settings.DEFAULTS : settings;
        JsonObject json = new JsonObject();
        json.addProperty("enabled", s.enabled());
        json.addProperty("ftbQuests", s.ftbQuests());
        json.addProperty("storedData", s.storedData());
        json.addProperty("advancements", s.advancements());
        json.addProperty("factions", s.factions());
        json.addProperty("cacheOfflineSnapshots", s.cacheOfflineSnapshots());
        return json;
    }

    /** Writes the policy with the next revision, through a temporary file so readers never see half of it. */
    public static synchronized void save(MinecraftServer server, Settings settings) throws IOException {
        Path file = file(server);
        long next = load(server).revision() + 1L;
        JsonObject json = json(settings);
        json.addProperty("revision", next);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(FILE_NAME + ".tmp");
        Files.writeString(temporary, GSON.toJson(json), StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        CACHE.put(file, new Cached(stamp(file), settings == null ? Settings.DEFAULTS : settings, next));
    }

    /** The admin folder under the server's editor root; the audit log lives there too. */
    static Path folder(MinecraftServer server) {
        Path gameRoot = server == null ? null : server.getServerDirectory();
        return DochiEditorPaths.editorRoot(gameRoot).resolve("admin");
    }

    private static Path file(MinecraftServer server) {
        return folder(server).resolve(FILE_NAME).toAbsolutePath().normalize();
    }

    /**
     * A missing file gives the defaults at revision 0. An unreadable or malformed file also gives
     * the defaults (logged), but keeps its revision if one can be read, so the next save still
     * moves forward.
     */
    private static Cached load(MinecraftServer server) {
        Path file = file(server);
        Stamp stamp = stamp(file);
        Cached cached = CACHE.get(file);
        if (cached != null && Objects.equals(cached.stamp(), stamp)) return cached;
        Cached loaded;
        if (stamp == null) {
            loaded = new Cached(null, Settings.DEFAULTS, 0L);
        } else {
            JsonObject json = null;
            try {
                JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                json = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (IOException | RuntimeException unreadable) {
                DochiGameEditorFabric.LOGGER.warn("Admin policy {} is unreadable; using defaults", file, unreadable);
            }
            long revision = 0L;
            Settings settings = Settings.DEFAULTS;
            if (json != null) {
                try {
                    revision = json.has("revision") ? Math.max(0L, json.get("revision").getAsLong()) : 0L;
                    settings = parse(json);
                } catch (RuntimeException invalid) {
                    DochiGameEditorFabric.LOGGER.warn("Admin policy {} is invalid; using defaults", file, invalid);
                }
            }
            loaded = new Cached(stamp, settings, revision);
        }
        CACHE.put(file, loaded);
        return loaded;
    }

    private static boolean flag(JsonObject json, String key, boolean fallback) {
        JsonElement value = json == null ? null : json.get(key);
        if (value == null || value.isJsonNull()) return fallback;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("admin policy flag is not a boolean: " + key);
        }
        return value.getAsBoolean();
    }

    private static Stamp stamp(Path file) {
        try {
            if (!Files.isRegularFile(file)) return null;
            return new Stamp(Files.getLastModifiedTime(file), Files.size(file));
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    private record Stamp(FileTime modified, long size) {
    }

    private record Cached(Stamp stamp, Settings settings, long revision) {
    }
}
