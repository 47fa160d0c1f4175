package net.pelrevel.dce.core.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;

/**
 * Text of the NPC basic editor. Its labels are written in English in the screen; each one is
 * looked up under "dochi.npc_basic.text.&lt;label&gt;" so a language file can translate it, and
 * the English label is shown when no translation exists.
 */
@Environment(EnvType.CLIENT)
final class NpcBasicUi {
    private NpcBasicUi() {
    }

    /**
     * "Attacked by mobs" is looked up as "dochi.npc_basic.text.attacked_by_mobs". A label that is
     * already a translation key is translated as it is.
     */
    static String text(String label) {
        String source = label == null ? "" : label.trim();
        if (source.isEmpty()) {
            return "";
        }
        if (DochiGameEditorText.looksLikeTranslationKey(source)) {
            return DochiGameEditorText.translateIfKey(source, true);
        }
        String slug = source.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return slug.isEmpty() ? source : DochiGameEditorText.translateOrFallback("dochi.npc_basic.text." + slug, source);
    }
}
