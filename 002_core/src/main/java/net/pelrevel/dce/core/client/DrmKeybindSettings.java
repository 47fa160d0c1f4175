/*
 * Keeps client keybinding features switched on or off in a static map, loaded from a JSON file in
 * the game directory's settings folder and written back by save. Every read through enabled first
 * calls load for the current game directory, which re-reads only when the resolved path differs
 * from the last one loaded or saved. configure links a key mapping's activity and conflict checks
 * to these switches, and featureForKey maps a translation key back to its feature. Keys missing
 * from the file keep their defaults, and a file that fails to read resets every switch to default.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

/**
 * Persistent, local control for editor keybinding availability.
 */
@Environment(EnvType.CLIENT)
public final class DrmKeybindSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "keybinds.json";
    /**
     * Current switch values; the static block fills every feature, and load and save replace
     * values under the class lock.
     */
    private static final Map<Feature, Boolean> ENABLED = new EnumMap<>(Feature.class);
    /**
     * Resolved path last loaded or saved; load compares against it to skip re-reading the same
     * file.
     */
    private static volatile Path loadedFile;

    static {
        resetDefaults();
    }

    private DrmKeybindSettings() {
    }

    @Environment(EnvType.CLIENT)
    public enum Feature {
        /**
         * First string is the property name in the JSON file; second is the key mapping's
         * translation key, matched exactly by featureForKey.
         */
        ADMIN("openAdmin", "key.dochi_cobblemon_editor.open_admin"),
        FACTIONS("openFactions", "key.dochi_rpg_maker.open_factions"),
        QUEST_JOURNAL("openQuestJournal", "key.dochi_cobblemon_editor.open_quests"),
        BATTLEWORKS_LOCK_ON(
                "battleworksLockOn", "key.dochi_battleworks.lock_on"
        );

        private final String jsonKey;
        private final String keyTranslationKey;

        Feature(String jsonKey, String keyTranslationKey) {
            this.jsonKey = jsonKey;
            this.keyTranslationKey = keyTranslationKey;
        }

        String jsonKey() {
            return jsonKey;
        }

        public String keyTranslationKey() {
            return keyTranslationKey;
        }
    }

    /**
     * Calls load on every use, but that returns at once while the resolved path equals loadedFile;
     * a null feature is reported as disabled.
     */
    public static boolean enabled(Feature feature) {
        ensureLoaded();
        return feature != null && ENABLED.getOrDefault(feature, false);
    }

    /**
     * A key that belongs to no feature is never reported as disabled.
     */
    public static boolean isDisabledKey(String translationKey) {
        Feature feature = featureForKey(translationKey);
        return feature != null && !enabled(feature);
    }

    /**
     * Ties the mapping to the feature's switch before it is registered: while the feature is
     * disabled the key is inactive and reports no conflict with other mappings.
     */
    public static void configure(KeyMapping mapping, Feature feature) {
        // Both checks read the switch on every call, so a later save changes the key's behaviour
        // without registering it again.
        mapping.setKeyConflictContext(new IKeyConflictContext() {
            @Override
            public boolean isActive() {
                return enabled(feature);
            }

            @Override
            public boolean conflicts(IKeyConflictContext other) {
                return enabled(feature);
            }
        });
    }

    /**
     * Exact, case-sensitive comparison; null or blank input and unknown keys all give null.
     */
    public static Feature featureForKey(String translationKey) {
        if (translationKey == null || translationKey.isBlank()) {
            return null;
        }
        for (Feature feature : Feature.values()) {
            if (feature.keyTranslationKey.equals(translationKey)) {
                return feature;
            }
        }
        return null;
    }

    public static synchronized void load(Path gameDirectory) {
        Path file = settingsFile(gameDirectory);
        // A path that was already loaded is not read again, even if the file on disk has changed
        // since.
        if (file.equals(loadedFile)) {
            return;
        }

        // Start from defaults so any feature absent from the file keeps its default value.
        resetDefaults();
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
                if (root != null) {
                    for (Feature feature : Feature.values()) {
                        if (root.has(feature.jsonKey())) {
                            // A value that cannot be read as a boolean throws a runtime exception,
                            // handled by the catch below.
                            ENABLED.put(feature, root.get(feature.jsonKey()).getAsBoolean());
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Any read or parse failure drops the values already applied, leaving all
                // defaults.
                resetDefaults();
            }
        }
        // Recorded even when the file is missing or unreadable, so it is not tried again on each
        // enabled call.
        loadedFile = file;
    }

    public static synchronized void save(
            Path gameDirectory,
            boolean admin,
            boolean factions,
            boolean questJournal
    ) throws IOException {
        // The four-flag form keeps the current lock-on switch as it is.
        save(gameDirectory, admin, factions, questJournal, enabled(Feature.BATTLEWORKS_LOCK_ON));
    }

    public static synchronized void save(
            Path gameDirectory,
            boolean admin,
            boolean factions,
            boolean questJournal,
            boolean battleworksLockOn
    ) throws IOException {
        Path file = settingsFile(gameDirectory);
        Files.createDirectories(file.getParent());
        JsonObject root = new JsonObject();
        // Written into the file, but load reads only the feature properties.
        root.addProperty("version", 1);
        root.addProperty(Feature.ADMIN.jsonKey(), admin);
        root.addProperty(Feature.FACTIONS.jsonKey(), factions);
        root.addProperty(Feature.QUEST_JOURNAL.jsonKey(), questJournal);
        root.addProperty(Feature.BATTLEWORKS_LOCK_ON.jsonKey(), battleworksLockOn);

        // The JSON goes to a sibling temporary file first, then replaces the real file in one
        // move, so a failed write leaves the old file whole.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            Files.move(
                    temporary,
                    file,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // Memory is updated only after the file is in place; if writing or moving throws, the
        // switches keep their old values.
        ENABLED.put(Feature.ADMIN, admin);
        ENABLED.put(Feature.FACTIONS, factions);
        ENABLED.put(Feature.QUEST_JOURNAL, questJournal);
        ENABLED.put(Feature.BATTLEWORKS_LOCK_ON, battleworksLockOn);
        // Marks this file as loaded so the next enabled call does not read back what was just
        // written.
        loadedFile = file;
    }

    public static Path settingsFile(Path gameDirectory) {
        return DochiEditorPaths.settings(gameDirectory).resolve(FILE_NAME).normalize();
    }

    private static synchronized void ensureLoaded() {
        load(gameDirectory());
    }

    private static void resetDefaults() {
        for (Feature feature : Feature.values()) {
            // Editor tools default to off; battle lock-on defaults to on.
            ENABLED.put(feature, feature == Feature.BATTLEWORKS_LOCK_ON);
        }
    }

    private static Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to the working directory when no client instance is available.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }
}
