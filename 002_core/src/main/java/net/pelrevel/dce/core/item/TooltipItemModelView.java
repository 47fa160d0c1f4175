package net.pelrevel.dce.core.item;

import java.util.Locale;

/**
 * Whether a tooltip item is drawn as its 3D model ("3d", the default, worn on a model for armor)
 * or as the flat inventory icon ("flat").
 */
public final class TooltipItemModelView {
    private TooltipItemModelView() {
    }

    /** "flat" (or "2d") is the flat icon; anything else is the 3D model. */
    public static String normalize(String view) {
        String clean = view == null ? "" : view.trim().toLowerCase(Locale.ROOT);
        return "flat".equals(clean) || "2d".equals(clean) ? "flat" : "3d";
    }
}
