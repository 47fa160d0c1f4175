/*
 * Bundles everything one custom component needs to draw itself: the graphics target, a private
 * copy of its JSON element, its bounds, and its render style, sprite sheet and sprite policy. The
 * shorter constructors fill in defaults and chain down to the compact canonical constructor, which
 * normalizes every value. renderProfile() packs the three render settings back into one profile
 * object for code that takes a profile.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;

/** Renderer context for one custom component; the element is an independent copy. */
public record GuiComponentRenderContext(
        GuiGraphics graphics,
        JsonObject element,
        int x,
        int y,
        int width,
        int height,
        net.pelrevel.dce.core.layout.UiRenderStyle renderStyle,
        String spriteSheet,
        net.pelrevel.dce.core.layout.SpriteRenderPolicy spritePolicy) {

    public GuiComponentRenderContext(
            GuiGraphics graphics,
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            net.pelrevel.dce.core.layout.UiRenderStyle renderStyle,
            String spriteSheet
    ) {
        // The sprite policy stays null when the caller does not supply one.
        this(graphics, element, x, y, width, height, renderStyle, spriteSheet, null);
    }

    /**
     * The graphics target is required. The element is deep-copied so that edits by the renderer
     * and the caller never reach each other. Width and height are raised to at least 1, so a width
     * of 0 becomes 1. A null style falls back to DRAWING. The sprite policy may remain null.
     */
    public GuiComponentRenderContext {
        if (graphics == null) {
            throw new IllegalArgumentException("GUI graphics is null");
        }
        element = element == null ? new JsonObject() : element.deepCopy();
        width = Math.max(1, width);
        height = Math.max(1, height);
        renderStyle = renderStyle == null ? net.pelrevel.dce.core.layout.UiRenderStyle.DRAWING : renderStyle;
        spriteSheet = net.pelrevel.dce.core.layout.UiRenderProfile.normalizeSpriteSheet(spriteSheet);
    }

    public GuiComponentRenderContext(
            GuiGraphics graphics,
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            net.pelrevel.dce.core.layout.UiRenderStyle renderStyle
    ) {
        // Without an explicit sheet, the built-in GUI sprite sheet path is used.
        this(graphics, element, x, y, width, height, renderStyle,
                "cobble_npc_core:textures/gui/drm_ui_1.png");
    }

    public GuiComponentRenderContext(
            GuiGraphics graphics,
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            net.pelrevel.dce.core.layout.UiRenderProfile renderProfile
    ) {
        // A null profile gives the same result as the style-only constructor: DRAWING, the
        // built-in sheet and a null policy.
        this(graphics, element, x, y, width, height,
                renderProfile == null
                        ? net.pelrevel.dce.core.layout.UiRenderStyle.DRAWING
                        : renderProfile.style(),
                renderProfile == null
                        ? "cobble_npc_core:textures/gui/drm_ui_1.png"
                        : renderProfile.spriteSheet(),
                renderProfile == null
                        ? null
                        : renderProfile.spritePolicy());
    }

    public GuiComponentRenderContext(
            GuiGraphics graphics,
            JsonObject element,
            int x,
            int y,
            int width,
            int height
    ) {
        // This form uses the DRAWING style with all other render settings at their defaults.
        this(
                graphics,
                element,
                x,
                y,
                width,
                height,
                net.pelrevel.dce.core.layout.UiRenderStyle.DRAWING
        );
    }

    /**
     * Builds a new profile on each call from the already-normalized fields, so the sprite policy
     * in it may be null.
     */
    public net.pelrevel.dce.core.layout.UiRenderProfile renderProfile() {
        return new net.pelrevel.dce.core.layout.UiRenderProfile(
                renderStyle,
                spriteSheet,
                spritePolicy
        );
    }
}
