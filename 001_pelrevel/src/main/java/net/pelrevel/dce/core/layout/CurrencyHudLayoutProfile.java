/*
 * Fixed profile tying the currency layout domain to the HUD overlay surface with its identifier
 * strings, plus the legacy client_hud.json file name.
 */
package net.pelrevel.dce.core.layout;

public final class CurrencyHudLayoutProfile {
    public static final LayoutModeProfile PROFILE = new LayoutModeProfile(
            LayoutSurfaceKind.HUD_OVERLAY,
            LayoutDomain.CURRENCY,
            "currency_hud",
            "hud_components",
            "hud_components.json",
            "currency_hud_layout",
            "hud/sets"
    );

    public static final String LEGACY_FILE_NAME = "client_hud.json";

    private CurrencyHudLayoutProfile() {}
}
