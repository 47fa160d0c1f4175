/*
 * Carries everything a component renderer needs for one draw: the graphics handle, the element's
 * JSON, its box, and the render style, sprite sheet and sprite policy. The compact constructor
 * normalizes every construction path. The shorter constructors chain into the full one, filling in
 * the default sprite sheet and a null policy. renderProfile() puts style, sheet and policy back
 * together as one profile.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.SpriteRenderPolicy;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderStyle;
import net.minecraft.class_332;

/**
 * Stable input for a renderer owned by another mod.  The GUI core owns the
 * coordinates and style; the renderer only draws visual pixels.
 */
@Environment(EnvType.CLIENT)
public record GuiComponentRenderContext(
        class_332 graphics,
        JsonObject element,
        int x,
        int y,
        int width,
        int height,
        UiRenderStyle renderStyle,
        String spriteSheet,
        SpriteRenderPolicy spritePolicy) {

    public GuiComponentRenderContext(class_332 graphics, JsonObject element,
                                     int x, int y, int width, int height,
                                     UiRenderStyle renderStyle, String spriteSheet) {
        this(graphics, element, x, y, width, height,
            renderStyle, spriteSheet, null);
    }

    public GuiComponentRenderContext {
        if (graphics == null) throw new IllegalArgumentException("GUI graphics is null");
        // Gson's deepCopy gives the renderer its own tree, so edits to it never reach the caller's
        // JSON; a null element becomes an empty object.
        element = element == null ? new JsonObject() : element.deepCopy();
        // A zero or negative size becomes 1, e.g. width -5 gives 1, so renderers never see an
        // empty box.
        width = Math.max(1, width);
        height = Math.max(1, height);
        renderStyle = renderStyle == null ? UiRenderStyle.DRAWING : renderStyle;
        spriteSheet = UiRenderProfile.normalizeSpriteSheet(spriteSheet);
    }

    public GuiComponentRenderContext(class_332 graphics, JsonObject element,
                                     int x, int y, int width, int height,
                                     UiRenderStyle renderStyle) {
        this(graphics, element, x, y, width, height,
                renderStyle, "cobble_npc_core:textures/gui/drm_ui_1.png");
    }

    /**
     * A null profile gives the same defaults as the seven-argument constructor, with a null sprite
     * policy.
     */
    public GuiComponentRenderContext(class_332 graphics, JsonObject element,
                                     int x, int y, int width, int height,
                                     UiRenderProfile renderProfile) {
        this(graphics, element, x, y, width, height,
                renderProfile == null ? UiRenderStyle.DRAWING : renderProfile.style(),
                renderProfile == null ? "cobble_npc_core:textures/gui/drm_ui_1.png" : renderProfile.spriteSheet(),
                renderProfile == null ? null : renderProfile.spritePolicy());
    }

    public GuiComponentRenderContext(class_332 graphics, JsonObject element,
                                     int x, int y, int width, int height) {
        this(graphics, element, x, y, width, height, UiRenderStyle.DRAWING);
    }

    /**
     * Builds a new profile on each call from the already normalized style and sheet, so it
     * reflects the constructor's defaults rather than the raw arguments.
     */
    public UiRenderProfile renderProfile() {
        return new UiRenderProfile(renderStyle, spriteSheet,
                spritePolicy);
    }
}
