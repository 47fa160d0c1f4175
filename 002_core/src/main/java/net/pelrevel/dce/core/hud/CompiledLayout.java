/*
 * Holds the finished form of a layout: stage size, backdrop and background settings, render style
 * and sprite sheet, and the ordered elements to draw. The compact constructor normalizes every
 * field, so readers never see a blank GUI type, a stage below 1 by 1, a percentage outside 0..100
 * or a mutable element list. The two shorter constructors fill defaults and go through that same
 * normalization, and empty is the form LayoutCompiler returns for null input.
 */
package net.pelrevel.dce.core.hud;

import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderStyle;

public record CompiledLayout(
        String guiType,
        boolean hudOverlay,
        UiRenderStyle renderStyle,
        String spriteSheet,
        int stageWidth,
        int stageHeight,
        int screenBackdropColor,
        boolean screenBackdropColorNone,
        int backgroundColor,
        int backgroundOverlayColor,
        boolean backgroundColorNone,
        boolean backgroundOverlayColorNone,
        boolean backgroundFrameNone,
        String backgroundImage,
        int backgroundImageOpacity,
        int backgroundBlur,
        String backgroundMaterial,
        String backgroundImageFit,
        LayoutCrop backgroundImageCrop,
        List<CompiledLayoutElement> elements
) {
    /**
     * Example: guiType "  shop " becomes "shop", stage 0 by -5 becomes 1 by 1, opacity 150 becomes
     * 100, and material " Glass" becomes "glass"; image fit is only trimmed, not lowercased.
     */
    public CompiledLayout {
        guiType = guiType == null || guiType.isBlank() ? "generic" : guiType.trim();
        renderStyle = renderStyle == null ? UiRenderStyle.DRAWING : renderStyle;
        // The sprite sheet is normalized by UiRenderProfile even when a delegating constructor
        // passes the built-in path.
        spriteSheet = UiRenderProfile.normalizeSpriteSheet(spriteSheet);
        stageWidth = Math.max(1, stageWidth);
        stageHeight = Math.max(1, stageHeight);
        backgroundImage = backgroundImage == null ? "" : backgroundImage.trim();
        backgroundImageOpacity = Math.max(0, Math.min(100, backgroundImageOpacity));
        backgroundBlur = Math.max(0, Math.min(100, backgroundBlur));
        backgroundMaterial = backgroundMaterial == null || backgroundMaterial.isBlank()
                ? "none"
                : backgroundMaterial.trim().toLowerCase(Locale.ROOT);
        backgroundImageFit = backgroundImageFit == null || backgroundImageFit.isBlank()
                ? "stretch"
                : backgroundImageFit.trim();
        backgroundImageCrop = backgroundImageCrop == null ? LayoutCrop.none() : backgroundImageCrop;
        // List.copyOf makes the list unmodifiable and throws NullPointerException if any element
        // is null.
        elements = elements == null ? List.of() : List.copyOf(elements);
    }

    public CompiledLayout(
            String guiType,
            boolean hudOverlay,
            int stageWidth,
            int stageHeight,
            int screenBackdropColor,
            boolean screenBackdropColorNone,
            int backgroundColor,
            int backgroundOverlayColor,
            boolean backgroundColorNone,
            boolean backgroundOverlayColorNone,
            String backgroundImage,
            int backgroundImageOpacity,
            int backgroundBlur,
            String backgroundMaterial,
            String backgroundImageFit,
            LayoutCrop backgroundImageCrop,
            List<CompiledLayoutElement> elements
    ) {
        // Constructor without a render style. It uses DRAWING and the built-in sprite sheet, and no
        // frame, as the stage's backgroundFrameNone defaults to.
        this(guiType, hudOverlay, UiRenderStyle.DRAWING, "cobble_npc_core:textures/gui/drm_ui_1.png", stageWidth, stageHeight, screenBackdropColor, screenBackdropColorNone, backgroundColor, backgroundOverlayColor, backgroundColorNone, backgroundOverlayColorNone, true, backgroundImage, backgroundImageOpacity, backgroundBlur, backgroundMaterial, backgroundImageFit, backgroundImageCrop, elements);
    }

    /**
     * The image path is empty, blur is 0, and material and fit are "none" and "stretch".
     */
    public CompiledLayout(int stageWidth, int stageHeight, List<CompiledLayoutElement> elements) {
        // Minimal layout in which the backdrop, background and overlay colours and the frame are all
        // marked none and image opacity is fully opaque.
        this("generic", false, UiRenderStyle.DRAWING, "cobble_npc_core:textures/gui/drm_ui_1.png", stageWidth, stageHeight, 0, true, 0, 0, true, true, true, "", 100, 0, "none", "stretch", LayoutCrop.none(), elements);
    }

    /**
     * 1 by 1 stage with no elements; hasElements reports false for it.
     */
    public static CompiledLayout empty() {
        return new CompiledLayout(1, 1, List.of());
    }

    public boolean hasElements() {
        return elements != null && !elements.isEmpty();
    }

    /**
     * Builds a new profile on each call from the stored style and sprite sheet.
     */
    public UiRenderProfile renderProfile() {
        return new UiRenderProfile(renderStyle, spriteSheet);
    }
}
