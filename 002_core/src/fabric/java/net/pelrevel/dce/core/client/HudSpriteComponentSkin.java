/*
 * Decides whether a HUD component type is drawn from the bundled atlas and, if so, draws its
 * surface through DrmHudSkinRenderer. Both entry points trim and lowercase the type first. When
 * the profile does not use the bundled atlas, or the type is not in the owned set, they return
 * false so the caller can draw the component itself. An owned type returns true when its surface
 * is handled here, even if nothing is drawn, so the caller's own surface is not drawn over it.
 */
package net.pelrevel.dce.core.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.hudmaker.DrmHudSkinRenderer;
import net.pelrevel.dce.core.layout.HudRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.class_332;

/**
 * Identifies HUD components that are drawn from the bundled HUD atlas.
 */
@Environment(EnvType.CLIENT)
final class HudSpriteComponentSkin {
    private HudSpriteComponentSkin() {
    }

    /** Draws the HUD atlas surface; returns false when the atlas does not apply to the component. */
    static boolean drawComponentSurface(
            class_332 graphics,
            UiRenderProfile profile,
            String type,
            int x,
            int y,
            int width,
            int height,
            boolean includeFill,
            boolean includeFrame
    ) {
        return drawComponentSurface(graphics, profile, type, x, y, width, height, includeFill, includeFrame, 1.0F);
    }

    /**
     * The four-argument-free overload above passes an alpha of 1.0F. The currency list panel is
     * drawn and its result returned before the fill and frame flags are checked, so it appears
     * even when both flags are false.
     */
    static boolean drawComponentSurface(
            class_332 graphics,
            UiRenderProfile profile,
            String type,
            int x,
            int y,
            int width,
            int height,
            boolean includeFill,
            boolean includeFrame,
            float alpha
    ) {
        String clean = normalize(type);
        // A null type normalizes to "", which owns rejects, so null input returns false here.
        if (!HudRenderProfile.usesBundledHudAtlas(profile) || !owns(clean)) {
            return false;
        }
        if ("currency_list".equals(clean)) {
            return DrmHudSkinRenderer.drawCurrencyPanel(graphics, x, y, width, height, alpha);
        }
        // Owned types with nothing requested report true, so the caller still skips its own
        // surface.
        if (!includeFill && !includeFrame) {
            return true;
        }
        // Only currency_icon draws an atlas image here. Every other owned type, such as
        // player_health, falls to the default branch and returns true without drawing.
        boolean drawn = switch (clean) {
            case "currency_icon" -> DrmHudSkinRenderer.drawImageSkin(
                    graphics,
                    "DRM_CURRENCY_ICON",
                    x,
                    y,
                    width,
                    height,
                    alpha);
            default -> true;
        };
        return drawn;
    }

    /**
     * Matching is exact after normalization, so " Player_Health " is owned but "player-health" is
     * not.
     */
    static boolean owns(String type) {
        String clean = normalize(type);
        return "currency_list".equals(clean) || "currency_icon".equals(clean)
                || "currency_amount".equals(clean) || "currency_delta".equals(clean)
                || "currency_name".equals(clean) || "currency_title".equals(clean)
                || "player_health".equals(clean) || "player_food".equals(clean)
                || "player_armor".equals(clean) || "player_air".equals(clean)
                || "player_xp_level".equals(clean)
                || "irons_spellbooks_mana".equals(clean)
                || "combat_roll_stamina".equals(clean);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
