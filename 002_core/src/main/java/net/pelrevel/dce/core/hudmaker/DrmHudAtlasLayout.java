package net.pelrevel.dce.core.hudmaker;

/**
 * Where each HUD skin piece sits in the 256x256 HUD atlas (textures/gui/drm_hud.png): the portrait
 * frame, the currency panel's cap and body, and the gauge's track, edges, fill and loss trail.
 */
public final class DrmHudAtlasLayout {
    /** A source rectangle in atlas pixels. */
    public record Sprite(int x, int y, int width, int height) {
    }

    public static final Sprite PORTRAIT = new Sprite(0, 0, 50, 50);
    public static final Sprite CURRENCY_LEFT_CAP = new Sprite(0, 52, 24, 22);
    public static final Sprite CURRENCY_BODY = new Sprite(24, 52, 96, 22);
    public static final Sprite GAUGE_TRACK = new Sprite(0, 76, 100, 10);
    public static final Sprite GAUGE_LEFT_CAP = new Sprite(0, 88, 4, 10);
    public static final Sprite GAUGE_BOTTOM_EDGE = new Sprite(4, 96, 92, 2);
    public static final Sprite GAUGE_RIGHT_CAP = new Sprite(96, 88, 4, 10);
    public static final Sprite GAUGE_FILL = new Sprite(0, 100, 100, 10);
    public static final Sprite GAUGE_LOSS = new Sprite(0, 112, 100, 10);

    private DrmHudAtlasLayout() {
    }
}
