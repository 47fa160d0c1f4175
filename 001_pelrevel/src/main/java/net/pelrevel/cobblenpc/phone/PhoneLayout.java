/*
 * Holds the phone screen's pixel rectangles in unscaled layout space, along with small helpers for
 * drawing: the wallpaper phase for a time of day, each theme's lid top, the scale that fits the
 * phone to the GUI, and scrollbar thumb size and drag mapping.
 */
package net.pelrevel.cobblenpc.phone;

/** Pixel geometry of the phone screen. */
public final class PhoneLayout {
    public static final int WIDTH = 678;
    public static final int HEIGHT = 450;
    public static final int BUTTON_HEIGHT = 18;
    public static final int LID_HEIGHT = 421;

    public record Rect(int x, int y, int w, int h) {
        public boolean contains(double px, double py) {
            // Half-open test: the left and top edges are inside, the right and bottom edges are
            // not, so CONTACTS covers x from 199 to 478.
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    public static final Rect CONTACTS = new Rect(199, 123, 280, 273);
    public static final Rect PORTRAIT = new Rect(201, 103, 78, 90);
    public static final Rect DETAILS = new Rect(199, 208, 280, 134);
    public static final Rect CALL_TEXT = new Rect(199, 200, 280, 99);
    public static final Rect REPLIES = new Rect(199, 320, 280, 76);
    public static final Rect MESSAGE_VIEW = new Rect(141, 111, 410, 242);
    public static final int MESSAGE_SCROLL_WIDTH = 6;
    public static final int MESSAGE_SCROLL_GAP = 20;
    public static final Rect CAMERA_VIEW = new Rect(61, 52, 556, 358);
    public static final Rect FRAME_GLASS = new Rect(218, 198, 242, 156);
    /** Height ratio of the frame glass to the camera view. */
    public static final float GLASS_SCALE = (float) FRAME_GLASS.h() / CAMERA_VIEW.h();
    public static final Rect CAMERA_PREVIEW = new Rect(CAMERA_VIEW.x(), 88, CAMERA_VIEW.w(), 262);
    public static final Rect CAMERA_LIST = new Rect(198, 173, 281, 169);
    public static final Rect CAMERA_SHUTTER = new Rect(301, 351, 76, 58);

    /** @param timeOfDay level time of day in ticks */
    public static int wallpaperPhase(long timeOfDay) {
        // floorMod keeps negative times in the range 0..23999. Phase 0 wraps from 22500 through
        // 1499, phase 1 runs to 10999, phase 2 to 13499, and phase 3 to 22499.
        int tick = Math.floorMod(timeOfDay, 24000);
        if (tick < 1500 || tick >= 22500) return 0;
        if (tick < 11000) return 1;
        if (tick < 13500) return 2;
        return 3;
    }

    /** Top edge of each theme's lid. */
    public static int lidTop(String theme) {
        return switch (theme) {
            case "dochi" -> 87;
            case "pikachu" -> 9;
            case "eevee" -> 58;
            case "snorlax" -> 93;
            case "gengar" -> 67;
            case "bulbasaur" -> 94;
            default -> 133;
        };
    }

    public static float scale(int guiWidth, int guiHeight, int lidTop) {
        // Fits a 336-wide phone and the height from lid top to LID_HEIGHT into 90% of the GUI. A
        // lid top of 87 on a 480×270 GUI gives min(1.286, 0.728) = 0.728.
        return (float) Math.min(guiWidth * 0.9 / 336.0, guiHeight * 0.9 / (LID_HEIGHT - lidTop));
    }

    public static int thumbHeight(int viewport, int content) {
        // The thumb is proportional to viewport²/content, at least 18 and at most viewport:
        // viewport 242 with content 968 gives 60.
        return Math.min(viewport, Math.max(18, viewport * viewport / Math.max(viewport, content)));
    }

    /** Keep one grabbed point under the pointer while the thumb reaches the track end stop. */
    public static int dragOffset(double pointer, int trackTop, int trackHeight, int thumbHeight,
                                 double grab, int maximum) {
        // Maps the thumb's top, pointer minus grab, across the free travel onto 0..maximum. With
        // track top 100, track height 200, thumb 50, grab 10, maximum 300 and pointer 185, the
        // result is 75/150*300 = 150.
        double travel = trackHeight - thumbHeight;
        if (travel <= 0.0) return 0;
        return Math.max(0, Math.min(maximum, (int) Math.round(((pointer - grab) - trackTop) / travel * maximum)));
    }

    private PhoneLayout() {}
}
