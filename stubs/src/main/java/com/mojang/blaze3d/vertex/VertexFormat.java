// Stand-in for Minecraft's VertexFormat: the ordered attributes of a vertex, and the primitive modes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;

    public VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public boolean contains(VertexFormatElement element) {
        return elements.contains(element);
    }

    /**
     * Unlike Minecraft's modes, these carry only the primitive length, with no GL mode, stride or
     * index count.
     */
    public enum Mode {
        LINES(2),
        LINE_STRIP(2),
        DEBUG_LINES(2),
        DEBUG_LINE_STRIP(2),
        TRIANGLES(3),
        TRIANGLE_STRIP(3),
        TRIANGLE_FAN(3),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
