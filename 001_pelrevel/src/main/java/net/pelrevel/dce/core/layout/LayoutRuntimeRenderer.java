package net.pelrevel.dce.core.layout;

import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;

/**
 * Places compiled layout elements for drawing. A screen GUI places them on its fitted stage
 * ({@link ScreenLayoutRuntimeRenderer}); a HUD overlay places them against the edges of the whole
 * screen ({@link HudOverlayLayoutRuntimeRenderer}). The screens draw into the rects this returns,
 * so both the hit areas and the drawing use the same arithmetic.
 */
public interface LayoutRuntimeRenderer {
    /** The on-screen box of one element of the layout in this frame's context. */
    RuntimeRect rectFor(CompiledLayout layout, CompiledLayoutElement element, LayoutRenderContext context);

    /**
     * Where an anchor puts an element's origin along one axis of the given length: 0 = start,
     * 1 = middle, 2 = end. A right- or bottom-anchored element then uses a negative offset.
     */
    static int anchorOrigin(int anchor, int length) {
        return switch (anchor) {
            case 1 -> length / 2;
            case 2 -> length;
            default -> 0;
        };
    }

    /** An element box in screen pixels. */
    record RuntimeRect(int x, int y, int width, int height) {
        private static final RuntimeRect EMPTY = new RuntimeRect(0, 0, 0, 0);

        /** A rect with no area, which no point is inside. */
        public static RuntimeRect empty() {
            return EMPTY;
        }

        public boolean isEmpty() {
            return width <= 0 || height <= 0;
        }

        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        /** Left and top edges are inside, right and bottom edges are not; an empty rect holds nothing. */
        public boolean contains(double pointX, double pointY) {
            return !isEmpty() && pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
        }
    }
}
