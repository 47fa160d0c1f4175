/*
 * Loads a bike model from a binary stream into vertex arrays for the five bike parts. read checks
 * a four-byte header against the current or older format. Then, for each Part in declaration
 * order, it reads a vertex count, a lamp count only in the current format, and eight floats per
 * vertex. Any leftover bytes reject the stream. Each part records where its trailing lamp vertices
 * begin; older files get that start at the array end, meaning no lamps.
 */
package net.pelrevel.cobblenpc.bike;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public final class CobblebikeMesh {

    /** Older format without per-part lamp counts; still accepted. */
    private static final int LEGACY_MAGIC = 0x4342_4B31; // CBK1
    /** Adds a per-part count of the trailing vertices that belong to lamps. */
    private static final int MAGIC = 0x4342_4B32; // CBK2
    public static final int FLOATS_PER_VERTEX = 8;

    public enum Part { FRAME, STEERING, FRONT_WHEEL, REAR_WHEEL, CRANK }

    /**
     * lampOffset is a float index, not a vertex index. With 8 vertices and 4 lamp vertices it is
     * (8 - 4) * 8 = 32, so floats 32 to 63 are lamp data.
     */
    public record PartVertices(float[] vertices, int lampOffset) {}

    private final Map<Part, PartVertices> parts;

    private CobblebikeMesh(Map<Part, PartVertices> parts) {
        this.parts = parts;
    }

    public PartVertices part(Part part) {
        return parts.get(part);
    }

    public static CobblebikeMesh read(InputStream source) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(source))) {
            int magic = input.readInt();
            if (magic != MAGIC && magic != LEGACY_MAGIC) throw new IOException("Invalid Cobblebike mesh header");
            Map<Part, PartVertices> parts = new EnumMap<>(Part.class);
            for (Part part : Part.values()) {
                int count = input.readInt();
                // Counts must be multiples of four and at most 16384, which caps one part at
                // 131072 floats.
                if (count < 0 || count > 16_384 || (count & 3) != 0)
                    throw new IOException("Invalid vertex count for " + part);
                int lamp = magic == MAGIC ? input.readInt() : 0;
                if (lamp < 0 || lamp > count || (lamp & 3) != 0)
                    throw new IOException("Invalid lamp vertex count for " + part);
                float[] vertices = new float[count * FLOATS_PER_VERTEX];
                for (int index = 0; index < vertices.length; index++) {
                    float value = input.readFloat();
                    if (!Float.isFinite(value)) throw new IOException("Invalid vertex in " + part);
                    vertices[index] = value;
                }
                parts.put(part, new PartVertices(vertices, (count - lamp) * FLOATS_PER_VERTEX));
            }
            // Trailing bytes after the last part are an error; try-with-resources closes the
            // wrapper and with it the source stream.
            if (input.read() != -1) throw new IOException("Unexpected data at end of Cobblebike mesh");
            return new CobblebikeMesh(parts);
        }
    }
}
