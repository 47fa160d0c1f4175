/*
 * Works out where to draw an entity preview and how large, so that it fits vertically between two
 * screen rows and is centred between them, returning the scale and the model's top and bottom
 * positions.
 */
package net.pelrevel.cobblenpc;

public final class BattlePoseWorkbenchPreviewLayout
{
    private static final float MIN_RENDER_SCALE = 1.0f;
    private static final float VISUAL_PADDING_WORLD = 0.2f;

    private BattlePoseWorkbenchPreviewLayout()
    {
    }

    /**
     * Example: top 0, bottom 100, entity height 1.8, requested scale 50, margin 10 gives available
     * height 80 and a cap of 80 / 2.0 = 40, so scale 40, baseY 50 + 36 = 86 and modelTop 14.
     */
    public static Placement centered(int top, int bottom, float entityHeight,
                                      float requestedScale, int topBottomMargin)
    {
        var safeTop = Math.min(top, bottom);
        var safeBottom = Math.max(top, bottom);
        var height = Math.max(1, safeBottom - safeTop);
        // The margin is capped at a third of the height (integer division) so that at least a
        // third of the space always remains for the model.
        var margin = Math.max(0, Math.min(topBottomMargin, Math.max(0, height / 3)));
        float availableHeight = Math.max(1.0f, height - margin * 2.0f);
        var safeEntityHeight = Math.max(0.1f, entityHeight);
        var overflowSafeScale = availableHeight / (safeEntityHeight + VISUAL_PADDING_WORLD);
        // The requested scale is clamped down to the fit cap but never below 1, so a very tall
        // entity in a small area can still spill past the edges.
        var scale = Math.max(MIN_RENDER_SCALE,
            Math.min(Math.max(MIN_RENDER_SCALE, requestedScale), overflowSafeScale));
        var viewportCenter = safeTop + height / 2.0f;
        // The padding only shrinks the scale; the placement itself centres the unpadded model
        // height on the middle of the area.
        var baseY = viewportCenter + (safeEntityHeight * scale) / 2.0f;
        var modelTop = baseY - safeEntityHeight * scale;
        return new Placement(scale, Math.round(baseY), modelTop, baseY);
    }

    public record Placement(float scale, int baseY, float modelTop, float modelBottom)
    {
        public float centerY()
        {
            return (modelTop + modelBottom) / 2.0f;
        }
    }
}
