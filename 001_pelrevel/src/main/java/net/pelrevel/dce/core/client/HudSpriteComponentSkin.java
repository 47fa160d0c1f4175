/*
 * Decides whether a HUD component type is painted from the bundled HUD atlas, and paints it when
 * it is. The type is trimmed and lower-cased, then checked against the render profile and the
 * fixed set in owns. A false result tells the caller the type was not handled here.
 * "currency_list" and "currency_icon" are drawn through DrmHudSkinRenderer. Every other owned type
 * returns true without drawing anything.
 */
package net.pelrevel.dce.core.client;

import java.util.Locale;

import net.pelrevel.dce.core.hudmaker.DrmHudSkinRenderer;
import net.pelrevel.dce.core.layout.HudRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.gui.GuiGraphics;

final class HudSpriteComponentSkin {
    private HudSpriteComponentSkin() {
    }

    /**
     * Same as the full overload, drawn at opacity 1.0.
     */
    static boolean drawComponentSurface(
            GuiGraphics graphics,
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

    static boolean drawComponentSurface(
            GuiGraphics graphics,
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
        // Either check failing returns false, so a type outside the set, or a profile without the
        // bundled atlas, is left to the caller.
        if (!HudRenderProfile.usesBundledHudAtlas(profile) || !owns(clean)) {
            return false;
        }
        // The panel is drawn before the fill and frame flags are read, so it still appears when
        // both are false.
        if ("currency_list".equals(clean)) {
            return DrmHudSkinRenderer.drawCurrencyPanel(graphics, x, y, width, height, alpha);
        }
        // With nothing requested, an owned type is still reported as handled, so the caller draws
        // nothing for it.
        if (!includeFill && !includeFrame) {
            return true;
        }
        return switch (clean) {
            case "currency_icon" -> DrmHudSkinRenderer.drawImageSkin(graphics, "DRM_CURRENCY_ICON", x, y, width, height, alpha);
            // Owned types with no skin of their own count as handled.
            default -> true;
        };
    }

    /**
     * Matching ignores case and surrounding whitespace, so " Player_Health " is owned; null
     * becomes "" and is never owned.
     */
    static boolean owns(String type) {
        String clean = normalize(type);
        return "currency_list".equals(clean)
                || "currency_icon".equals(clean)
                || "currency_amount".equals(clean)
                || "currency_delta".equals(clean)
                || "currency_name".equals(clean)
                || "currency_title".equals(clean)
                || "player_health".equals(clean)
                || "player_food".equals(clean)
                || "player_armor".equals(clean)
                || "player_air".equals(clean)
                || "player_xp_level".equals(clean)
                || "irons_spellbooks_mana".equals(clean)
                || "combat_roll_stamina".equals(clean);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
