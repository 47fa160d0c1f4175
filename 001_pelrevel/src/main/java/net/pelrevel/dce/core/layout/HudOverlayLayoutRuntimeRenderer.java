package net.pelrevel.dce.core.layout;

import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;

/**
 * Places elements of a HUD overlay (popups, scene subtitles) against the screen rather than a
 * stage: an element's anchor picks a screen corner, edge midpoint or the centre, and its x/y are
 * offsets from there. As in the currency HUD, stages narrower than 320 are laid out in plain
 * pixels, while wider stages (authored for a whole screen, e.g. 960x540) scale with the screen.
 */
public final class HudOverlayLayoutRuntimeRenderer implements LayoutRuntimeRenderer {
    public static final HudOverlayLayoutRuntimeRenderer INSTANCE = new HudOverlayLayoutRuntimeRenderer();

    private HudOverlayLayoutRuntimeRenderer() {
    }

    /**
     * For example a 960x540 stage on a 480x270 screen scales by 0.5: a bottom_right element at
     * (-200, -60) sized 180x40 lands at (380, 240) sized 90x20.
     */
    @Override
    public RuntimeRect rectFor(CompiledLayout layout, CompiledLayoutElement element, LayoutRenderContext context) {
        if (layout == null || element == null || context == null) return RuntimeRect.empty();
        int screenWidth = context.screenWidth();
        int screenHeight = context.screenHeight();
        double scaleX = coordinateScale(layout.stageWidth(), screenWidth);
        double scaleY = coordinateScale(layout.stageHeight(), screenHeight);
        return new RuntimeRect(
                LayoutRuntimeRenderer.anchorOrigin(element.anchorX(), screenWidth) + (int) Math.round(element.x() * scaleX),
                LayoutRuntimeRenderer.anchorOrigin(element.anchorY(), screenHeight) + (int) Math.round(element.y() * scaleY),
                Math.max(1, (int) Math.round(element.width() * scaleX)),
                Math.max(1, (int) Math.round(element.height() * scaleY)));
    }

    /** 1 for stages under 320, else screen / stage clamped to 0.05..4. */
    static double coordinateScale(int stageSize, int screenSize) {
        if (stageSize < 320 || screenSize <= 0) return 1.0D;
        return Math.max(0.05D, Math.min(4.0D, screenSize / (double) stageSize));
    }
}
