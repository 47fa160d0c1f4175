package net.pelrevel.dce.core.asset;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiSafePaths;

/**
 * The texture files editors use in GUIs without a resource pack: PNGs under
 * config/dochi_rpg_maker/assets/textures, stored as {@code <namespace>/<path>} and named by the
 * id {@code <namespace>:textures/<path>}, so "mymod/gui/frame.png" is
 * "mymod:textures/gui/frame.png". Older installs kept core's textures in
 * assets/cobble_npc_core/textures; those files still serve "cobble_npc_core:" ids.
 *
 * <p>The server pages the catalog to clients and sends single textures and thumbnails; in single
 * player the client reads the same folders directly. The size and dimension limits here are the
 * ones the client enforces on what it receives, so a texture the server accepts is one the
 * client can register.</p>
 */
public final class DrmTextureAssetStore {
    private static final String DEFAULT_NAMESPACE = "dochi_rpg_maker";
    private static final String LEGACY_NAMESPACE = "cobble_npc_core";
    private static final int MAX_ID_CHARS = 512;
    private static final int MAX_QUERY_CHARS = 96;
    private static final int MAX_DEPTH = 16;
    private static final int MAX_CATALOG_OFFSET = 1_000_000;
    private static final long MIN_BYTES = 24L;
    private static final long MAX_BYTES = 8L * 1024L * 1024L;
    private static final int MAX_SIDE = 4096;
    private static final long MAX_PIXELS = 16L * 1024L * 1024L;
    private static final int THUMBNAIL_SIDE = 64;
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private DrmTextureAssetStore() {
    }

    /** One page of the server catalog; the facets list what the other filter values would offer. */
    public record CatalogPage(String query, int offset, int limit, int total, List<String> entries,
                              List<String> namespaces, List<String> parentFolders) {
    }

    /** A texture ready to send: the PNG bytes with their hash, size and animation sidecar. */
    public static final class LoadedTexture {
        private final String id;
        private final String sha256;
        private final int width;
        private final int height;
        private final String animationMetadata;
        private final byte[] png;

        private LoadedTexture(String id, String sha256, int width, int height, String animationMetadata, byte[] png) {
            this.id = id;
            this.sha256 = sha256;
            this.width = width;
            this.height = height;
            this.animationMetadata = animationMetadata;
            this.png = png;
        }

        public String id() { return id; }
        public String sha256() { return sha256; }
        public int width() { return width; }
        public int height() { return height; }
        public String animationMetadata() { return animationMetadata; }

        /** The PNG exactly as hashed; the network code chunks it and must not change it. */
        public byte[] pngForTransfer() { return png; }
    }

    /** Creates the texture folder at server start so admins find where to put files. */
    public static void ensureDirectories() {
        try {
            Files.createDirectories(DochiEditorPaths.textures());
        } catch (IOException | RuntimeException exception) {
            DochiGameEditorMod.log("DRM texture folder could not be created: " + exception.getMessage());
        }
    }

    /**
     * The one spelling of a texture id, or "" for a value that cannot name a texture file.
     * Backslashes become slashes and case is folded; "assets/ns/x.png" reads as "ns:x.png"; an id
     * without namespace belongs to dochi_rpg_maker; "textures/" and ".png" are added when missing.
     * So "gui/Frame" becomes "dochi_rpg_maker:textures/gui/frame.png".
     */
    public static String normalizeId(String configured) {
        String value = configured == null ? "" : configured.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.length() > MAX_ID_CHARS) return "";
        if (value.startsWith("assets/")) {
            String[] parts = value.split("/", 3);
            if (parts.length < 3 || parts[1].isBlank()) return "";
            value = parts[1] + ":" + parts[2];
        }
        int colon = value.indexOf(':');
        String namespace = colon < 0 ? DEFAULT_NAMESPACE : value.substring(0, colon);
        String path = colon < 0 ? value : value.substring(colon + 1);
        if (!path.startsWith("textures/")) path = "textures/" + path;
        if (!path.endsWith(".png")) path = path + ".png";
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9/._-]+")) return "";
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) return "";
        }
        String id = namespace + ":" + path;
        return id.length() <= MAX_ID_CHARS ? id : "";
    }

    public static boolean isTextureId(String configured) {
        return !normalizeId(configured).isEmpty();
    }

    /**
     * The file an id names under a texture root ({@code root/<namespace>/<path below textures/>}).
     * Throws for an invalid id; the file need not exist.
     */
    public static Path resolve(Path texturesRoot, String configured) throws IOException {
        String id = normalizeId(configured);
        if (id.isEmpty()) throw new IOException("invalid DRM texture id: " + configured);
        int colon = id.indexOf(':');
        String relative = id.substring(0, colon) + "/" + id.substring(colon + 1 + "textures/".length());
        return DochiSafePaths.resolveUnder(texturesRoot.toAbsolutePath().normalize(), relative, "DRM textures");
    }

    /** The texture ids found under a game root's texture folders, sorted, without retired sheets. */
    public static List<String> list(Path gameRoot) {
        Set<String> ids = new LinkedHashSet<>();
        collect(DochiEditorPaths.textures(gameRoot), false, ids);
        collect(legacyRoot(gameRoot), true, ids);
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(sorted);
    }

    /**
     * A page of the server's catalog. Entries match the query anywhere in the id and, with
     * guiTexturesOnly, lie under textures/gui/. Namespace facets are gathered before the namespace
     * filter and folder facets before the folder filter, so each facet keeps offering its
     * alternatives.
     */
    public static CatalogPage page(String query, boolean guiTexturesOnly, String namespaceFilter,
                                   String parentFolderFilter, int offset, int limit) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.length() > MAX_QUERY_CHARS) needle = needle.substring(0, MAX_QUERY_CHARS);
        int safeOffset = Math.max(0, Math.min(MAX_CATALOG_OFFSET, offset));
        int safeLimit = Math.max(1, Math.min(20, limit));
        Set<String> namespaces = DrmAssetFilterCodec.decode(namespaceFilter);
        Set<String> parents = DrmAssetFilterCodec.decode(parentFolderFilter);
        Set<String> namespaceFacets = new LinkedHashSet<>();
        Set<String> parentFacets = new LinkedHashSet<>();
        List<String> matches = new ArrayList<>();
        for (String id : list(serverGameRoot())) {
            if (!needle.isEmpty() && !id.contains(needle)) continue;
            String path = id.substring(id.indexOf(':') + 1);
            if (guiTexturesOnly && !path.startsWith("textures/gui/")) continue;
            String namespace = id.substring(0, id.indexOf(':'));
            namespaceFacets.add(namespace);
            if (!namespaces.isEmpty() && !namespaces.contains(namespace)) continue;
            String parent = parentFolder(path);
            if (!parent.isEmpty()) parentFacets.add(parent);
            if (!parents.isEmpty() && !parents.contains(parent)) continue;
            matches.add(id);
        }
        int total = Math.min(MAX_CATALOG_OFFSET, matches.size());
        int start = Math.min(total, safeOffset);
        int end = Math.min(total, start + safeLimit);
        return new CatalogPage(needle, safeOffset, safeLimit, total, List.copyOf(matches.subList(start, end)),
                sorted(namespaceFacets), sorted(parentFacets));
    }

    /** The size of the server's file for an id; throws when there is none. */
    public static long fileSize(String configured) throws IOException {
        return Files.size(serverFile(configured));
    }

    /** Reads and checks a texture for sending, with its animation sidecar when it has a valid one. */
    public static LoadedTexture load(String configured) throws IOException {
        String id = normalizeId(configured);
        Path file = serverFile(id);
        byte[] png = readPng(file);
        int[] size = pngSize(png);
        String animation = DrmTextureAnimationMetadata.readValidated(rootOf(file), file, size[0], size[1]);
        return new LoadedTexture(id, sha256(png), size[0], size[1], animation, png);
    }

    /**
     * A small PNG preview for catalog pickers, at most 64 px on its longer side; an animated sheet
     * is previewed by its first frame.
     */
    public static LoadedTexture loadThumbnail(String configured) throws IOException {
        String id = normalizeId(configured);
        Path file = serverFile(id);
        byte[] png = readPng(file);
        int[] size = pngSize(png);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) throw new IOException("DRM texture is not a readable PNG: " + id);
        DrmTextureAnimationMetadata.Spec animation = DrmTextureAnimationMetadata.parse(
                DrmTextureAnimationMetadata.readValidated(rootOf(file), file, size[0], size[1]), size[0], size[1]);
        if (animation != null) {
            DrmTextureAnimationMetadata.Frame first = animation.frames().get(0);
            image = image.getSubimage(animation.sourceX(first), animation.sourceY(first),
                    animation.frameWidth(), animation.frameHeight());
        }
        double scale = Math.min(1.0D, (double) THUMBNAIL_SIDE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = thumbnail.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(thumbnail, "png", out)) throw new IOException("PNG writer unavailable");
        byte[] encoded = out.toByteArray();
        return new LoadedTexture(id, sha256(encoded), width, height, "", encoded);
    }

    private static void collect(Path root, boolean legacy, Set<String> ids) {
        Path base = root.toAbsolutePath().normalize();
        if (!Files.isDirectory(base)) return;
        try (Stream<Path> files = Files.walk(base, MAX_DEPTH)) {
            files.filter(Files::isRegularFile)
                    .map(file -> base.relativize(file).toString().replace('\\', '/'))
                    .map(relative -> legacy ? LEGACY_NAMESPACE + ":textures/" + relative : idOf(relative))
                    .filter(id -> !id.isEmpty() && id.endsWith(".png"))
                    .filter(id -> id.equals(normalizeId(id)) && !DrmBuiltinTexturePolicy.retired(id))
                    .forEach(ids::add);
        } catch (IOException | RuntimeException exception) {
            DochiGameEditorMod.log("DRM texture folder could not be listed: " + base + ": " + exception.getMessage());
        }
    }

    /** "ns/gui/x.png" gives "ns:textures/gui/x.png"; a file directly in the root names nothing. */
    private static String idOf(String relative) {
        int slash = relative.indexOf('/');
        if (slash <= 0) return "";
        return relative.substring(0, slash) + ":textures/" + relative.substring(slash + 1);
    }

    /** The canonical file, or for a cobble_npc_core id missing there, the legacy folder's file. */
    private static Path serverFile(String configured) throws IOException {
        String id = normalizeId(configured);
        Path gameRoot = serverGameRoot();
        Path canonical = resolve(DochiEditorPaths.textures(gameRoot), id);
        if (Files.isRegularFile(canonical)) return canonical;
        String legacyPrefix = LEGACY_NAMESPACE + ":textures/";
        if (id.startsWith(legacyPrefix)) {
            Path legacy = DochiSafePaths.resolveUnder(legacyRoot(gameRoot).toAbsolutePath().normalize(),
                    id.substring(legacyPrefix.length()), "DRM legacy textures");
            if (Files.isRegularFile(legacy)) return legacy;
        }
        throw new NoSuchFileException(id);
    }

    private static Path rootOf(Path file) {
        Path gameRoot = serverGameRoot();
        Path canonical = DochiEditorPaths.textures(gameRoot).toAbsolutePath().normalize();
        return file.toAbsolutePath().normalize().startsWith(canonical) ? canonical
                : legacyRoot(gameRoot).toAbsolutePath().normalize();
    }

    private static byte[] readPng(Path file) throws IOException {
        long bytes = Files.size(file);
        if (bytes < MIN_BYTES || bytes > MAX_BYTES) throw new IOException("DRM texture byte size out of range: " + bytes);
        return Files.readAllBytes(file);
    }

    /** Width and height from the PNG header, checked against the limits the client decodes. */
    private static int[] pngSize(byte[] png) throws IOException {
        if (png.length < MIN_BYTES) throw new IOException("DRM texture is too short for a PNG");
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (png[i] != PNG_SIGNATURE[i]) throw new IOException("DRM texture is not a PNG");
        }
        // IHDR is always the first chunk: length (4), "IHDR" (4), then width and height.
        if (png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') throw new IOException("DRM texture PNG has no IHDR");
        int width = readInt(png, 16);
        int height = readInt(png, 20);
        if (width < 1 || height < 1 || width > MAX_SIDE || height > MAX_SIDE || (long) width * height > MAX_PIXELS) {
            throw new IOException("DRM texture dimensions out of range: " + width + "x" + height);
        }
        return new int[] {width, height};
    }

    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    private static String parentFolder(String path) {
        String below = path.substring("textures/".length());
        int slash = below.indexOf('/');
        return slash > 0 ? below.substring(0, slash) : "";
    }

    private static List<String> sorted(Set<String> values) {
        List<String> list = new ArrayList<>(values);
        list.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(list);
    }

    private static Path legacyRoot(Path gameRoot) {
        return DochiEditorPaths.assets(gameRoot).resolve(LEGACY_NAMESPACE).resolve("textures");
    }

    /** The server's game root, as DochiEditorPaths resolves the editor root for the server. */
    private static Path serverGameRoot() {
        return DochiEditorPaths.editorRoot().getParent().getParent();
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder(64);
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
}
