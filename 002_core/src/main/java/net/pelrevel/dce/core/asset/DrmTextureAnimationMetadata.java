package net.pelrevel.dce.core.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Animation of a DRM texture, read from a sidecar "name.png.mcmeta" next to the PNG in the same
 * form resource packs use: {"animation": {"frametime", "width", "height", "frames"}}. The sheet
 * is cut into frames left to right, top to bottom; "frames" lists indexes or {"index", "time"}
 * objects, and without it every frame plays once in order.
 *
 * <p>The server validates the sidecar against the PNG it sends and ships the JSON text with the
 * first chunk; the client parses it again against the decoded image. Anything that does not fit
 * the image makes the texture static rather than failing it.</p>
 */
public final class DrmTextureAnimationMetadata {
    /** Matches the texture packets' cap on the metadata string. */
    public static final int MAX_CHARS = 16 * 1024;

    private DrmTextureAnimationMetadata() {
    }

    public record Frame(int index, int time) {
    }

    /**
     * frameWidth x frameHeight cells; {@code columns} cells per row of the sheet.
     */
    public record Spec(int frameWidth, int frameHeight, int columns, List<Frame> frames) {
        public Spec {
            frames = List.copyOf(frames);
        }

        public int sourceX(Frame frame) {
            return frame.index() % columns * frameWidth;
        }

        public int sourceY(Frame frame) {
            return frame.index() / columns * frameHeight;
        }
    }

    /**
     * Reads the sidecar of a texture file under root and returns its JSON if it describes an
     * animation that fits a width x height image, else "". A sidecar outside root (a link or a
     * climbing name) is not read.
     */
    public static String readValidated(Path root, Path file, int width, int height) {
        if (root == null || file == null || file.getFileName() == null) return "";
        Path safeRoot = root.toAbsolutePath().normalize();
        Path sidecar = file.toAbsolutePath().normalize().resolveSibling(file.getFileName() + ".mcmeta").normalize();
        if (!sidecar.startsWith(safeRoot) || !Files.isRegularFile(sidecar)) return "";
        try {
            if (Files.size(sidecar) > MAX_CHARS) return "";
            String text = Files.readString(sidecar, StandardCharsets.UTF_8);
            Spec spec = parse(text, width, height);
            if (spec == null) return "";
            String compact = JsonParser.parseString(text).toString();
            return compact.length() <= MAX_CHARS ? compact : "";
        } catch (IOException | RuntimeException unreadable) {
            return "";
        }
    }

    /**
     * The animation described by metadata for a width x height sheet, or null when the text is
     * blank, not an animation, or does not fit the sheet (frames that do not tile it, an index past
     * the last frame, or fewer than one frame).
     */
    public static Spec parse(String metadata, int width, int height) {
        if (metadata == null || metadata.isBlank() || metadata.length() > MAX_CHARS || width < 1 || height < 1) return null;
        try {
            JsonElement root = JsonParser.parseString(metadata);
            if (root == null || !root.isJsonObject()) return null;
            JsonElement value = root.getAsJsonObject().get("animation");
            if (value == null || !value.isJsonObject()) return null;
            JsonObject animation = value.getAsJsonObject();
            int frameTime = Math.max(1, intValue(animation, "frametime", 1));
            // Without a size the frame is the sheet's shorter side, square; with one side given the
            // other is the sheet's.
            int frameWidth;
            int frameHeight;
            if (animation.has("width") || animation.has("height")) {
                frameWidth = intValue(animation, "width", width);
                frameHeight = intValue(animation, "height", height);
            } else {
                frameWidth = Math.min(width, height);
                frameHeight = frameWidth;
            }
            if (frameWidth < 1 || frameHeight < 1 || width % frameWidth != 0 || height % frameHeight != 0) return null;
            int columns = width / frameWidth;
            long available = (long) columns * (height / frameHeight);
            List<Frame> frames = new ArrayList<>();
            JsonElement listed = animation.get("frames");
            if (listed != null && listed.isJsonArray()) {
                for (JsonElement entry : (JsonArray) listed) {
                    Frame frame = frame(entry, frameTime);
                    if (frame == null || frame.index() >= available) return null;
                    frames.add(frame);
                }
            } else {
                for (int index = 0; index < available; index++) frames.add(new Frame(index, frameTime));
            }
            return frames.isEmpty() ? null : new Spec(frameWidth, frameHeight, columns, frames);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static Frame frame(JsonElement entry, int frameTime) {
        if (entry == null) return null;
        if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isNumber()) {
            int index = entry.getAsInt();
            return index < 0 ? null : new Frame(index, frameTime);
        }
        if (!entry.isJsonObject()) return null;
        JsonObject object = entry.getAsJsonObject();
        int index = intValue(object, "index", -1);
        return index < 0 ? null : new Frame(index, Math.max(1, intValue(object, "time", frameTime)));
    }

    private static int intValue(JsonObject owner, String key, int fallback) {
        JsonElement value = owner.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return fallback;
        return value.getAsInt();
    }
}
