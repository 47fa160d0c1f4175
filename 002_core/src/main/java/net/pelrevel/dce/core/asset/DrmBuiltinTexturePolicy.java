package net.pelrevel.dce.core.asset;

import java.util.Locale;
import java.util.Set;

/**
 * Which of core's own GUI sprite sheets exist. Core ships its sheets under
 * {@code cobble_npc_core:textures/gui/}: the four UI atlases (drm_ui_1 to drm_ui_4) and the HUD
 * sheet (drm_hud). A sheet of that family under any other name is one an older build shipped and
 * this one no longer has: pickers hide it and saved GUIs that still name it fall back to the
 * default sheet instead of drawing a missing texture.
 */
public final class DrmBuiltinTexturePolicy {
    private static final String NAMESPACE = "cobble_npc_core";
    private static final String FOLDER = "textures/gui/";
    private static final Set<String> SHIPPED = Set.of(
            "drm_ui_1.png", "drm_ui_2.png", "drm_ui_3.png", "drm_ui_4.png", "drm_hud.png");

    private DrmBuiltinTexturePolicy() {
    }

    /** True for a core sprite sheet name ("drm_ui..." or "drm_hud...") that is not shipped. */
    public static boolean retired(String id) {
        String file = builtinFile(id);
        if (file == null) return false;
        boolean sheetFamily = file.startsWith("drm_ui") || file.startsWith("drm_hud");
        return sheetFamily && !SHIPPED.contains(file);
    }

    /**
     * Spells a shipped sheet one way: a bare file name ("drm_ui_2.png") or the full id in other
     * case or spacing becomes "cobble_npc_core:textures/gui/drm_ui_2.png". Every other value is
     * returned unchanged.
     */
    public static String canonical(String id) {
        if (id == null) return "";
        String clean = id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        String file = SHIPPED.contains(clean) ? clean : builtinFile(clean);
        return file != null && SHIPPED.contains(file) ? NAMESPACE + ":" + FOLDER + file : id;
    }

    /** The file name of an id under cobble_npc_core:textures/gui/, or null for any other id. */
    private static String builtinFile(String id) {
        if (id == null) return null;
        String clean = id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        String prefix = NAMESPACE + ":" + FOLDER;
        if (!clean.startsWith(prefix)) return null;
        String file = clean.substring(prefix.length());
        return file.isEmpty() || file.contains("/") ? null : file;
    }
}
