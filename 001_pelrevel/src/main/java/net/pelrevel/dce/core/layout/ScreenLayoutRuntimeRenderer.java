package net.pelrevel.dce.core.layout;

import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;

/**
 * Places elements of a screen GUI on its stage. The layout is authored on a stage of
 * stageWidth x stageHeight design pixels; the screen fits that stage into the context's stage box,
 * so each element's design box (anchored inside the stage) is scaled by the same factors.
 */
public final class ScreenLayoutRuntimeRenderer implements LayoutRuntimeRenderer {
    public static final ScreenLayoutRuntimeRenderer INSTANCE = new ScreenLayoutRuntimeRenderer();

    private ScreenLayoutRuntimeRenderer() {
    }

    /**
     * For example a 400x300 stage fitted to 200x150 at (10, 20): an element at (40, 30) sized
     * 100x50 lands at (30, 35) sized 50x25.
     */
    @Override
    public RuntimeRect rectFor(CompiledLayout layout, CompiledLayoutElement element, LayoutRenderContext context) {
        if (layout == null || element == null || context == null) return RuntimeRect.empty();
        double scaleX = context.stageWidth() / (double) layout.stageWidth();
        double scaleY = context.stageHeight() / (double) layout.stageHeight();
        int designX = LayoutRuntimeRenderer.anchorOrigin(element.anchorX(), layout.stageWidth()) + element.x();
        int designY = LayoutRuntimeRenderer.anchorOrigin(element.anchorY(), layout.stageHeight()) + element.y();
        return new RuntimeRect(
                context.stageX() + (int) Math.round(designX * scaleX),
                context.stageY() + (int) Math.round(designY * scaleY),
                Math.max(1, (int) Math.round(element.width() * scaleX)),
                Math.max(1, (int) Math.round(element.height() * scaleY)));
    }
}
