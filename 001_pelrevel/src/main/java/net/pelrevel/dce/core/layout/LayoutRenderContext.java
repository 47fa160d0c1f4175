package net.pelrevel.dce.core.layout;

/**
 * Where a compiled layout is being drawn this frame: the stage box on screen (already fitted and
 * scaled by the caller), the size of the screen or viewport around it, the caller's coordinate
 * scale and the mouse position (-1, -1 when there is no pointer, e.g. for a HUD).
 */
public record LayoutRenderContext(
        int stageX,
        int stageY,
        int stageWidth,
        int stageHeight,
        int screenWidth,
        int screenHeight,
        double scale,
        int mouseX,
        int mouseY
) {
    public LayoutRenderContext {
        // Sizes are at least 1 so renderers can divide by them; a bad scale reads as 1.
        stageWidth = Math.max(1, stageWidth);
        stageHeight = Math.max(1, stageHeight);
        screenWidth = Math.max(1, screenWidth);
        screenHeight = Math.max(1, screenHeight);
        scale = Double.isFinite(scale) && scale > 0.0D ? scale : 1.0D;
    }
}
