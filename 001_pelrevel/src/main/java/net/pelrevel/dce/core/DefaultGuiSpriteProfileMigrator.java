/*
 * Updates saved GUI layout JSON under three folders through UiRenderProfile.ensureDefaultSprite:
 * the GUI root, the currency HUD layout root and the HUD sets folder. migrateTree lists the
 * regular .json files in one folder in path order. migrateFile parses each file and picks its
 * layout object. It rewrites the file only when ensureDefaultSprite returns true, first keeping a
 * one-time backup and then writing through a temporary sibling. Read, parse and write failures
 * leave the file as it was.
 */
package net.pelrevel.dce.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import net.pelrevel.dce.core.layout.UiRenderProfile;

final class DefaultGuiSpriteProfileMigrator {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The backup name is the file name plus this suffix, so main.json becomes
     * main.json.before_sprite_ui. That name no longer ends in .json, so later walks skip it.
     */
    private static final String BACKUP_SUFFIX = ".before_sprite_ui";

    private DefaultGuiSpriteProfileMigrator() {
    }

    static void migrate(Path gameRoot) {
        // A null root means the working directory. Normalizing here keeps the containment check in
        // migrateTree comparing absolute paths.
        final Path safeRoot = (gameRoot == null ? Path.of(".") : gameRoot).toAbsolutePath().normalize();
        migrateTree(DochiEditorPaths.gui(safeRoot));
        // 재화 GUI 레이아웃과 HUD 세트에도 같은 형식의 레이아웃이 있으므로 ensureDefaultSprite를 적용한다.
        migrateTree(DochiEditorPaths.currencyHudLayouts(safeRoot));
        migrateTree(DochiEditorPaths.hud(safeRoot).resolve("sets"));
    }

    private static void migrateTree(Path root) {
        final Path safeRoot = root == null ? null : root.toAbsolutePath().normalize();
        // A missing folder, or one that is itself a symbolic link, is skipped.
        if (safeRoot == null || !Files.isDirectory(safeRoot, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> stream = Files.walk(safeRoot)) {
            // The walk is collected into a sorted list before any file is written, so the backups
            // and temporary files made below never join the current walk. A failure of the walk
            // itself ends only this folder.
            for (Path path : stream
                    .filter(candidate -> Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS))
                    .filter(DefaultGuiSpriteProfileMigrator::isJson)
                    .sorted(Comparator.comparing(Path::toString))
                    .toList()) {
                final Path safePath = path.toAbsolutePath().normalize();
                if (safePath.startsWith(safeRoot)) migrateFile(safePath);
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static void migrateFile(Path file) {
        try {
            final JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (parsed == null || !parsed.isJsonObject()) return;
            final JsonObject root = parsed.getAsJsonObject();
            final JsonObject layout = layoutObject(root);
            // ensureDefaultSprite edits layout in place, and layout is part of root, so
            // serializing root below carries the change.
            if (layout == null || !UiRenderProfile.ensureDefaultSprite(layout)) return;
            final Path backup = file.resolveSibling(file.getFileName() + BACKUP_SUFFIX);
            // Only the first migration makes a backup, so later runs never overwrite the
            // pre-migration copy.
            if (!Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) Files.copy(file, backup);
            writeAtomically(file, GSON.toJson(root) + System.lineSeparator());
        } catch (IOException | RuntimeException ignored) {
            // 읽거나 쓸 수 없는 파일은 그대로 둔다.
        }
    }

    private static JsonObject layoutObject(JsonObject root) {
        final JsonElement nested = root.get("layout");
        // A qualifying nested layout member wins, so {"layout":{"guiType":"x","stage":{}}} yields
        // the inner object. Otherwise the root itself must qualify.
        if (nested != null && nested.isJsonObject() && isGuiLayout(nested.getAsJsonObject())) {
            return nested.getAsJsonObject();
        }
        return isGuiLayout(root) ? root : null;
    }

    private static boolean isGuiLayout(JsonObject object) {
        return object != null && object.has("guiType")
                && (object.has("elements") || object.has("stage"));
    }

    private static boolean isJson(Path path) {
        final String name = path == null || path.getFileName() == null
                ? ""
                : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".json");
    }

    private static void writeAtomically(Path target, String content) throws IOException {
        // The temporary file sits in the same folder, so the move is a rename. Its name ends in
        // .tmp, so isJson ignores it.
        final Path temporary = target.resolveSibling(target.getFileName() + ".sprite_ui.tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            // An atomic move lets readers see either the old file or the new one. Where the file
            // system cannot do that, a plain replacing move is used.
            Files.move(temporary, target,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
