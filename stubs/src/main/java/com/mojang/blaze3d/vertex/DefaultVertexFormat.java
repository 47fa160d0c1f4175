// Stand-in for Minecraft's DefaultVertexFormat: the common vertex formats.
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Unlike Minecraft's formats, these carry no element names, and only six of its formats are
 * defined here.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat(List.of(VertexFormatElement.POSITION));
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of(VertexFormatElement.POSITION, VertexFormatElement.COLOR));
    public static final VertexFormat POSITION_TEX = new VertexFormat(List.of(VertexFormatElement.POSITION, VertexFormatElement.UV0));
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(List.of(VertexFormatElement.POSITION, VertexFormatElement.UV0, VertexFormatElement.COLOR));
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(List.of(VertexFormatElement.POSITION, VertexFormatElement.COLOR, VertexFormatElement.NORMAL));
    public static final VertexFormat NEW_ENTITY = new VertexFormat(List.of(VertexFormatElement.POSITION, VertexFormatElement.COLOR,
            VertexFormatElement.UV0, VertexFormatElement.UV1, VertexFormatElement.UV2, VertexFormatElement.NORMAL));

    private DefaultVertexFormat() {
    }
}
