package net.pelrevel.dce.core.hud;

import com.google.gson.JsonObject;

/**
 * One element of a compiled layout: its id and type, its anchored design box, its draw order,
 * resolved colours (ARGB, opacity already folded in), its image, data binding and visibility rule,
 * and a private copy of the authored JSON for the type-specific settings the renderers read.
 */
public record CompiledLayoutElement(
        String id,
        String type,
        String anchor,
        int anchorX,
        int anchorY,
        int x,
        int y,
        int width,
        int height,
        int z,
        int index,
        int fillColor,
        int borderColor,
        int textColor,
        boolean fillNone,
        boolean borderNone,
        boolean textColorNone,
        String image,
        String imageFit,
        String imageKey,
        LayoutDataBinding binding,
        LayoutVisibilityRule visibility,
        JsonObject source
) {
    public CompiledLayoutElement {
        type = type == null || type.isBlank() ? "panel" : type.trim();
        id = id == null || id.isBlank() ? type : id.trim();
        anchor = anchor == null || anchor.isBlank() ? "top_left" : anchor;
        // Anchors are 0 (start), 1 (middle) or 2 (end) on each axis.
        anchorX = Math.max(0, Math.min(2, anchorX));
        anchorY = Math.max(0, Math.min(2, anchorY));
        // A box is never narrower or lower than 1 design pixel.
        width = Math.max(1, width);
        height = Math.max(1, height);
        image = image == null ? "" : image;
        imageFit = imageFit == null || imageFit.isBlank() ? "stretch" : imageFit;
        imageKey = imageKey == null ? "" : imageKey;
        binding = binding == null ? LayoutDataBinding.none() : binding;
        visibility = visibility == null ? LayoutVisibilityRule.always() : visibility;
        source = source == null ? new JsonObject() : source;
    }
}
