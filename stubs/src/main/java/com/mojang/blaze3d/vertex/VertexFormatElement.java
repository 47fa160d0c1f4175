// Stand-in for Minecraft's VertexFormatElement: one attribute of a vertex and what it is used for.
package com.mojang.blaze3d.vertex;

/**
 * Unlike Minecraft's record, this one has no component type, so no element byte size can be known.
 */
public record VertexFormatElement(int id, int index, Usage usage, int count) {
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, 0, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, 0, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, 0, Usage.UV, 2);
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, 1, Usage.UV, 2);
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, 2, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, 0, Usage.NORMAL, 3);

    public enum Usage {
        POSITION, NORMAL, COLOR, UV, GENERIC
    }
}
