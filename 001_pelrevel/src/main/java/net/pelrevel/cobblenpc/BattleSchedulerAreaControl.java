package net.pelrevel.cobblenpc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The server's own on/off switch per scheduler file, kept apart from the files themselves so an
 * operator can stop automatic entry without editing a shared document. A file is off until it is
 * switched on. The state is one JSON object of path to boolean under the editor root.
 *
 * <p>If the state file exists but cannot be read, every area counts as off and no switch is
 * written, so a damaged file is never silently replaced by an empty one.</p>
 */
final class BattleSchedulerAreaControl {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final Map<String, Boolean> switches = new TreeMap<>();
    private boolean readable;

    BattleSchedulerAreaControl(Path file) {
        this.file = file;
    }

    /** A missing file is a readable, empty state. */
    void load() {
        switches.clear();
        readable = false;
        try {
            if (Files.isRegularFile(file)) {
                JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) throw new IllegalArgumentException("area control root must be an object");
                JsonObject root = parsed.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isBoolean()) {
                        switches.put(entry.getKey(), entry.getValue().getAsBoolean());
                    }
                }
            }
            readable = true;
        } catch (IOException | RuntimeException failure) {
            switches.clear();
            CobbleNpcMod.LOGGER.error("Could not read Battle Scheduler area controls {}", file, failure);
        }
    }

    boolean readable() {
        return readable;
    }

    boolean enabled(String path) {
        return readable && switches.getOrDefault(path, false);
    }

    /**
     * Writes the whole state through a temporary file. The switch changes in memory only once the
     * write succeeded, so memory and disk never disagree.
     */
    void set(String path, boolean enabled) throws IOException {
        if (!readable) throw new IllegalArgumentException("area_control_unavailable");
        Map<String, Boolean> next = new TreeMap<>(switches);
        next.put(path, enabled);
        JsonObject root = new JsonObject();
        next.forEach(root::addProperty);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
        switches.clear();
        switches.putAll(next);
    }
}
