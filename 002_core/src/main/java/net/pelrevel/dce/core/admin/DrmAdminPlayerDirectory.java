/*
 * Fills DrmAdminSavedData with players the server can identify, so admin requests can target
 * players who are offline. Each refresh upserts everyone online. At most every 30 seconds per
 * server, it also reads UUID and name pairs from the user cache file and lists the player data
 * folder for files named after a UUID. File and parse errors are swallowed, leaving in place
 * whatever was recorded before the failure.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.server.MinecraftServer;

/** Bounded offline-player discovery from the user cache and player data files. */
public final class DrmAdminPlayerDirectory {
    /**
     * Accepts only a full hyphenated UUID followed by .dat, capturing the UUID; any other file in
     * the folder is ignored.
     */
    private static final Pattern PLAYER_FILE = Pattern.compile(
            "^([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})\\.dat$");
    /**
     * A user cache larger than 4 MiB is skipped entirely rather than read.
     */
    private static final long MAX_USER_CACHE_BYTES = 4L * 1024L * 1024L;
    /**
     * Last scan time per server in nanoTime units; weak keys let a stopped server's entry be
     * collected.
     */
    private static final Map<MinecraftServer, Long> LAST_SCAN = new WeakHashMap<>();

    private DrmAdminPlayerDirectory() {}

    /** Refreshes filesystem data at most every 30 seconds per open server. */
    public static void refresh(MinecraftServer server, DrmAdminSavedData data) {
        if (server == null || data == null) return;
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            // Online players are recorded on every call, whatever the scan interval.
            data.upsert(online.getUUID(), online.getName().getString(), 0L);
        }
        long now = System.nanoTime();
        Long last = LAST_SCAN.get(server);
        if (last != null && now - last < 30_000_000_000L) return;
        // The time is stored before scanning, so a scan that fails is not retried until 30 seconds
        // have passed.
        LAST_SCAN.put(server, now);
        readUserCache(server, data);
        scanPlayerData(server, data);
    }

    public static ServerPlayer online(MinecraftServer server, UUID id) {
        return server == null || id == null ? null : server.getPlayerList().getPlayer(id);
    }

    private static void readUserCache(MinecraftServer server, DrmAdminSavedData data) {
        Path cachePath = server.getServerDirectory().resolve("usercache.json").normalize();
        try {
            if (!Files.isRegularFile(cachePath) || Files.size(cachePath) > MAX_USER_CACHE_BYTES) {
                return;
            }
            JsonElement root = JsonParser.parseString(Files.readString(cachePath,
                    StandardCharsets.UTF_8));
            if (!root.isJsonArray()) return;
            for (JsonElement value : root.getAsJsonArray()) {
                if (!value.isJsonObject()) continue;
                JsonObject object = value.getAsJsonObject();
                try {
                    // Entries with a missing or malformed uuid are skipped one by one without
                    // stopping the rest of the array.
                    UUID id = UUID.fromString(string(object, "uuid"));
                    data.upsert(id, string(object, "name"), 0L);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static void scanPlayerData(MinecraftServer server, DrmAdminSavedData data) {
        try {
            Path playerData = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).normalize();
            if (!Files.isDirectory(playerData)) return;
            try (Stream<Path> files = Files.list(playerData)) {
                files.filter(Files::isRegularFile).forEach(path -> {
                    Matcher matcher = PLAYER_FILE.matcher(path.getFileName().toString());
                    if (!matcher.matches()) return;
                    try {
                        // Data files give no name, so these players are recorded with an empty
                        // one.
                        data.upsert(UUID.fromString(matcher.group(1)), "", 0L);
                    } catch (IllegalArgumentException ignored) {
                    }
                });
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Returns a trimmed string, or an empty one when the key is missing, is JSON null, or holds a
     * value that getAsString cannot turn into text.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        try {
            return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
