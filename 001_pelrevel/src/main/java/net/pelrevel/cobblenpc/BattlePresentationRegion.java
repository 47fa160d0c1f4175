/*
 * Holds a block region for a presentation scene: a size box of at most 128 per edge, a palette of
 * block-state strings, sparse cells that pair a flat position with a palette index, camera view
 * values, and an optional world source box. The compact constructor throws on bad sizes, palette
 * entries or cells but clamps view values instead. withSource and view return copies with one part
 * replaced. toJson packs cells into one base-36 string, and fromJson reads it back, returning an
 * empty region on any malformed input rather than throwing.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Palette-encoded block region. {@code blocks} packs sparse position:state pairs in base 36. */
public record BattlePresentationRegion(
        int sizeX,
        int sizeY,
        int sizeZ,
        List<String> palette,
        List<Cell> cells,
        float yaw,
        float pitch,
        float zoom,
        float offsetX,
        float offsetY,
        float endYaw,
        Source source) {
    /**
     * Largest size along any axis; 128 cubed is 2,097,152 positions, far above MAX_BLOCKS, so only
     * a sparse set of cells is stored.
     */
    public static final int MAX_EDGE = 128;
    /**
     * Cap on cells; fromJson also uses it to cap the packed string at 327,680 characters before
     * splitting.
     */
    public static final int MAX_BLOCKS = 32_768;
    public static final int MAX_PALETTE = 512;

    /**
     * Builds a region that has no world source.
     */
    public BattlePresentationRegion(
            int sizeX,
            int sizeY,
            int sizeZ,
            List<String> palette,
            List<Cell> cells,
            float yaw,
            float pitch,
            float zoom,
            float offsetX,
            float offsetY,
            float endYaw) {
        this(sizeX, sizeY, sizeZ, palette, cells, yaw, pitch, zoom, offsetX, offsetY, endYaw, null);
    }

    public BattlePresentationRegion {
        if (sizeX < 1
                || sizeY < 1
                || sizeZ < 1
                || sizeX > MAX_EDGE
                || sizeY > MAX_EDGE
                || sizeZ > MAX_EDGE) {
            throw new IllegalArgumentException("region dimensions");
        }
        // The lists are copied before checking, so later changes to the caller's lists cannot get
        // past the checks; List.copyOf also throws on null elements.
        palette = List.copyOf(palette);
        cells = List.copyOf(cells);
        if (palette.size() > MAX_PALETTE || cells.size() > MAX_BLOCKS) {
            throw new IllegalArgumentException("region size");
        }
        for (String state : palette) {
            // Each entry must be lowercase namespace:path with an optional bracketed key=value
            // list, e.g. minecraft:oak_stairs[facing=north], and at most 256 characters.
            if (state.length() > 256 || !state.matches("[a-z0-9_.-]+:[a-z0-9_./-]+(\\[[a-z0-9_=,.-]+])?")) {
                throw new IllegalArgumentException("block state");
            }
        }
        HashSet<Integer> positions = new HashSet<>();
        for (Cell cell : cells) {
            // A position is a flat index into the box, so a 2x3x4 box allows 0 to 23; each
            // position may appear once, and each state must index the palette.
            if (cell.position < 0
                    || cell.position >= sizeX * sizeY * sizeZ
                    || cell.state < 0
                    || cell.state >= palette.size()
                    || !positions.add(cell.position)) {
                throw new IllegalArgumentException("region cell");
            }
        }
        // Non-finite view values take the defaults and finite ones are clamped, e.g. yaw 200
        // becomes 180 and a NaN zoom becomes 1.
        yaw = finite(yaw, -180F, 180F, -25F);
        pitch = finite(pitch, -85F, 85F, 25F);
        zoom = finite(zoom, 0.1F, 6F, 1F);
        offsetX = finite(offsetX, -1F, 1F, 0F);
        offsetY = finite(offsetY, -1F, 1F, 0F);
        // Falls back to yaw after yaw has been clamped, so a NaN endYaw ends at the starting
        // angle.
        endYaw = finite(endYaw, -180F, 180F, yaw);
    }

    /**
     * Copy with a new source; view values pass through the constructor again but are already in
     * range.
     */
    public BattlePresentationRegion withSource(Source value) {
        return new BattlePresentationRegion(
                sizeX, sizeY, sizeZ, palette, cells, yaw, pitch, zoom, offsetX, offsetY, endYaw, value);
    }

    /**
     * One-block region with no cells, for which present reports false; fromJson returns it on
     * every failure.
     */
    public static BattlePresentationRegion empty() {
        return new BattlePresentationRegion(
                1, 1, 1, List.of(), List.of(), -25F, 25F, 1F, 0F, 0F, -25F);
    }

    public boolean present() {
        return !cells.isEmpty();
    }

    /**
     * Keeps blocks and source but takes new view values, which the constructor clamps.
     */
    public BattlePresentationRegion view(
            float yaw, float pitch, float zoom, float x, float y, float endYaw) {
        return new BattlePresentationRegion(
                sizeX, sizeY, sizeZ, palette, cells, yaw, pitch, zoom, x, y, endYaw, source);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (source != null) json.add("source", source.toJson());
        json.addProperty("sizeX", sizeX);
        json.addProperty("sizeY", sizeY);
        json.addProperty("sizeZ", sizeZ);
        JsonArray states = new JsonArray();
        palette.forEach(states::add);
        json.add("palette", states);
        StringBuilder packed = new StringBuilder();
        for (Cell cell : cells) {
            // Each pair is position:state in base 36, joined by ';', e.g. position 100 with state
            // 3 becomes 2s:3.
            if (!packed.isEmpty()) packed.append(';');
            packed.append(Integer.toString(cell.position, 36)).append(':').append(Integer.toString(cell.state, 36));
        }
        json.addProperty("blocks", packed.toString());
        json.addProperty("yaw", yaw);
        json.addProperty("pitch", pitch);
        json.addProperty("zoom", zoom);
        json.addProperty("offsetX", offsetX);
        json.addProperty("offsetY", offsetY);
        json.addProperty("endYaw", endYaw);
        return json;
    }

    public static BattlePresentationRegion fromJson(JsonObject json) {
        // Null input gives the empty region, as does every failure path below.
        if (json == null) return empty();
        try {
            JsonArray array = json.getAsJsonArray("palette");
            if (array == null || array.size() > MAX_PALETTE) return empty();
            List<String> states = new ArrayList<>();
            for (JsonElement entry : array) states.add(entry.getAsString());
            String packed = json.get("blocks").getAsString();
            // Rejects an oversized string before splitting; ten characters per pair is enough,
            // since the largest position, 2,097,151, takes five base-36 digits and the largest
            // state takes two.
            if (packed.length() > MAX_BLOCKS * 10) return empty();
            List<Cell> cells = new ArrayList<>();
            if (!packed.isEmpty()) {
                // A limit of -1 keeps empty pieces, so a trailing ';' yields an empty pair that
                // fails the two-part check and empties the region.
                for (String pair : packed.split(";", -1)) {
                    // Reaching MAX_BLOCKS before another pair empties the region rather than
                    // truncating it.
                    if (cells.size() == MAX_BLOCKS) return empty();
                    String[] values = pair.split(":", -1);
                    if (values.length != 2) return empty();
                    // Number format errors here, like those thrown by the constructor checks, land
                    // in the catch and yield the empty region.
                    cells.add(new Cell(Integer.parseInt(values[0], 36), Integer.parseInt(values[1], 36)));
                }
            }
            // A source that is absent or not an object is dropped, and a malformed one becomes
            // null through Source.fromJson.
            return new BattlePresentationRegion(
                    json.get("sizeX").getAsInt(),
                    json.get("sizeY").getAsInt(),
                    json.get("sizeZ").getAsInt(),
                    states,
                    cells,
                    number(json, "yaw", -25F),
                    number(json, "pitch", 25F),
                    number(json, "zoom", 1F),
                    number(json, "offsetX", 0F),
                    number(json, "offsetY", 0F),
                    number(json, "endYaw", -25F),
                    json.has("source") && json.get("source").isJsonObject()
                            ? Source.fromJson(json.getAsJsonObject("source"))
                            : null);
        } catch (RuntimeException invalid) {
            return empty();
        }
    }

    private static float number(JsonObject json, String key, float fallback) {
        // Missing keys take the defaults; out-of-range or non-finite values are fixed later by the
        // constructor.
        return json.has(key) ? json.get(key).getAsFloat() : fallback;
    }

    private static float finite(float value, float min, float max, float fallback) {
        // Applying min and then max clamps a finite value into [min, max].
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    /**
     * position is the flat index into the size box, and state is an index into the palette.
     */
    public record Cell(int position, int state) {}

    /**
     * A null dimension is stored as an empty string, so toJson always writes a string there.
     */
    public record Source(int x1, int y1, int z1, int x2, int y2, int z2, String dimension) {
        public Source {
            dimension = dimension == null ? "" : dimension;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("x1", x1);
            json.addProperty("y1", y1);
            json.addProperty("z1", z1);
            json.addProperty("x2", x2);
            json.addProperty("y2", y2);
            json.addProperty("z2", z2);
            json.addProperty("dimension", dimension);
            return json;
        }

        static Source fromJson(JsonObject json) {
            // Returns null instead of throwing when any coordinate is missing or not a number.
            if (json == null) return null;
            try {
                return new Source(
                        json.get("x1").getAsInt(),
                        json.get("y1").getAsInt(),
                        json.get("z1").getAsInt(),
                        json.get("x2").getAsInt(),
                        json.get("y2").getAsInt(),
                        json.get("z2").getAsInt(),
                        json.has("dimension") ? json.get("dimension").getAsString() : "");
            } catch (RuntimeException invalid) {
                return null;
            }
        }
    }
}
