package net.pelrevel.dce.core.npcmodel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * GeckoLib model files kept on the server, under the editor's asset folder, and sent to clients
 * on request. A server path is relative to that folder, uses '/' and ends in ".geo.json" or
 * ".animation.json"; anything with a namespace is a resource-pack location instead. Paths are
 * checked before every file access, so a request can never reach outside the folder.
 */
public final class NpcModelAssetStore {
    public static final String GEOMETRY_SUFFIX = ".geo.json";
    public static final String ANIMATION_SUFFIX = ".animation.json";
    /** The asset packet carries at most this many characters of JSON. */
    public static final int MAX_JSON_CHARS = 512 * 1024;
    private static final int MAX_LISTED = 2048;
    private static final int MAX_DEPTH = 6;
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9 _.-]+");

    private NpcModelAssetStore() {
    }

    public static boolean isGeometryPath(String path) {
        return isRelativeAssetPath(path) && clean(path).toLowerCase(Locale.ROOT).endsWith(GEOMETRY_SUFFIX);
    }

    public static boolean isAnimationPath(String path) {
        return isRelativeAssetPath(path) && clean(path).toLowerCase(Locale.ROOT).endsWith(ANIMATION_SUFFIX);
    }

    public static boolean isServerPath(String path) {
        return isGeometryPath(path) || isAnimationPath(path);
    }

    /**
     * The animation file that usually sits beside a geometry file: "geo/knight.geo.json" gives
     * "animations/knight.animation.json", and a file outside a "geo" folder keeps its folder.
     */
    public static String companionAnimationPath(String geometryPath) {
        String path = clean(geometryPath);
        if (!path.toLowerCase(Locale.ROOT).endsWith(GEOMETRY_SUFFIX)) return "";
        String base = path.substring(0, path.length() - GEOMETRY_SUFFIX.length()) + ANIMATION_SUFFIX;
        if (base.startsWith("geo/")) return "animations/" + base.substring(4);
        int folder = base.lastIndexOf("/geo/");
        return folder < 0 ? base : base.substring(0, folder) + "/animations/" + base.substring(folder + 5);
    }

    /** Every model and animation file, sorted, at most 2048; an unreadable folder lists nothing. */
    public static List<String> list() {
        Path root = root();
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> files = Files.walk(root, MAX_DEPTH)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> root.relativize(file).toString().replace('\\', '/'))
                    .filter(NpcModelAssetStore::isServerPath)
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .limit(MAX_LISTED)
                    .toList();
        } catch (IOException | RuntimeException exception) {
            return List.of();
        }
    }

    public static long fileSize(String path) throws IOException {
        return Files.size(resolve(path));
    }

    /** The file's JSON text; larger files than the packet can carry are refused. */
    public static String load(String path) throws IOException {
        Path file = resolve(path);
        if (Files.size(file) > MAX_JSON_CHARS * 4L) throw new IOException("NPC model asset is too large");
        String json = Files.readString(file, StandardCharsets.UTF_8);
        if (json.length() > MAX_JSON_CHARS) throw new IOException("NPC model asset is too large");
        return json;
    }

    private static Path resolve(String path) throws IOException {
        if (!isServerPath(path)) throw new IOException("Invalid NPC model asset path");
        Path root = root();
        Path file = root.resolve(clean(path)).normalize();
        if (!file.startsWith(root)) throw new IOException("NPC model asset path escapes storage");
        if (!Files.isRegularFile(file)) throw new IOException("NPC model asset not found: " + path);
        return file;
    }

    private static boolean isRelativeAssetPath(String path) {
        String value = clean(path);
        if (value.isEmpty() || value.contains(":") || value.startsWith("/")) return false;
        for (String segment : value.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || !SEGMENT.matcher(segment).matches()) return false;
        }
        return true;
    }

    private static String clean(String path) {
        return path == null ? "" : path.trim().replace('\\', '/');
    }

    private static Path root() {
        return DochiEditorPaths.assets().resolve("npc_models").toAbsolutePath().normalize();
    }
}
