/*
 * Classifies HUD component type strings for the editor. It decides which types can be added and
 * how many instances are allowed, marks internal currency sub-parts, picks which tool sets apply,
 * and chooses the labels and status text. The addable set is built once at class load from
 * HudComponentTypeProfile.types(), and instance limits come from HudComponentInstancePolicy. Every
 * check trims its input and treats null as an empty string.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.hud.HudComponentInstancePolicy;
import net.pelrevel.dce.core.hud.HudComponentTypeProfile;

@Environment(EnvType.CLIENT)
final class CurrencyHudToolProfile {
    private static final List<HudType> ADDABLE_TYPES = HudComponentTypeProfile.types().stream()
        .map(type -> new HudType(type.componentType(), type.label(), type.badge(), type.folderName(), type.fileName(), type.order()))
        .toList();
    /**
     * toUnmodifiableMap throws on a duplicate componentType, so two profile types sharing one fail
     * class initialization.
     */
    private static final Map<String, HudType> ADDABLE_BY_TYPE = ADDABLE_TYPES.stream()
        .collect(Collectors.toUnmodifiableMap(HudType::componentType, type -> type));
    /**
     * These sub-parts are editor-supported without being addable, unless the profile also lists
     * them.
     */
    private static final Set<String> INTERNAL_CURRENCY_PARTS = Set.of(
        "currency_icon", "currency_amount", "currency_delta", "currency_name", "currency_title");

    private CurrencyHudToolProfile() {}

    static List<HudType> addableTypes() { return ADDABLE_TYPES; }
    static boolean isAddableHudType(String type) { return ADDABLE_BY_TYPE.containsKey(clean(type)); }
    /**
     * A type is a singleton only when it is addable and the policy maximum is exactly 1.
     */
    static boolean isSingletonHudType(String type) { return isAddableHudType(type) && maxInstances(type) == 1; }
    static int maxInstances(String type) { return HudComponentInstancePolicy.maxInstances(clean(type)); }
    /**
     * Both checks must pass, so a type unknown to the profile is refused even when the policy
     * would allow another instance.
     */
    static boolean canAddHudType(String type, int existingCount) {
        return isAddableHudType(type) && HudComponentInstancePolicy.canAdd(clean(type), existingCount);
    }
    static boolean isInternalCurrencyPart(String type) { return INTERNAL_CURRENCY_PARTS.contains(clean(type)); }
    /**
     * Every addable type except currency_list and player_head counts as a player status type and
     * gets status value tools.
     */
    static boolean isPlayerStatusType(String type) {
        String clean = clean(type); return !"currency_list".equals(clean) && !"player_head".equals(clean) && ADDABLE_BY_TYPE.containsKey(clean);
    }
    static boolean isSupportedEditorComponent(String type) {
        // panel and image are accepted here without being addable or internal parts.
        String clean = clean(type); return isAddableHudType(clean) || isInternalCurrencyPart(clean) || "panel".equals(clean) || "image".equals(clean);
    }
    static boolean hasFocusedHudTools(String type) { return isAddableHudType(type); }
    static boolean hasCurrencyDesignOnlyTools(String type) { return "currency_list".equals(clean(type)); }
    static boolean hasStatusValueTools(String type) { return isPlayerStatusType(type); }
    /**
     * Addable types use a translation key built from componentType, with the profile label as
     * fallback, while player_head uses its own key with no fallback. Internal parts get fixed
     * English labels and anything else gets "HUD".
     */
    static String displayLabel(String type) {
        HudType hudType = ADDABLE_BY_TYPE.get(clean(type));
        if (hudType != null) {
            if ("player_head".equals(hudType.componentType())) {
                return DochiGameEditorText.translate("dochi.gui_maker.hud.player_head");
            }
            return DochiGameEditorText.translateOrFallback("dochi.gui_maker.hud.type." + hudType.componentType(), hudType.label());
        }
        return switch (clean(type)) {
            case "currency_icon" -> "Currency Icon";
            case "currency_amount" -> "Currency Amount";
            case "currency_delta" -> "Currency Delta";
            case "currency_name" -> "Currency Name";
            case "currency_title" -> "Currency Title";
            default -> "HUD";
        };
    }
    static String singletonStatus(String type) { return displayLabel(type) + " HUD already exists."; }
    /**
     * For example, a type whose policy limit is 3 gives "<label> HUD reached the configured limit
     * (3).".
     */
    static String limitStatus(String type) { return displayLabel(type) + " HUD reached the configured limit (" + maxInstances(type) + ")."; }
    private static String clean(String type) { return type == null ? "" : type.trim(); }

    @Environment(EnvType.CLIENT)
    record HudType(String componentType, String label, String badge, String folderName, String fileName, int order) {
        /**
         * The button text is "+ " followed by the same label used in status messages.
         */
        String buttonLabel() { return "+ " + displayLabel(componentType); }
    }
}
