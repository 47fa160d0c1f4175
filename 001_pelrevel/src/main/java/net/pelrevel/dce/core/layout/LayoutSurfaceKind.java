package net.pelrevel.dce.core.layout;

/**
 * Where a layout is drawn: a full screen GUI opened over the game, or an overlay drawn on the HUD
 * while playing. Layout profiles and GUI types name one of these.
 */
public enum LayoutSurfaceKind {
    SCREEN_GUI,
    HUD_OVERLAY
}
