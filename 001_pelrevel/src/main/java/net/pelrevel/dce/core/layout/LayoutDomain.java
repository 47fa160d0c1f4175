package net.pelrevel.dce.core.layout;

import java.util.Locale;

/**
 * The feature a layout belongs to. Each built-in domain has the GUI type its layouts carry in
 * "guiType"; GUI types that add-ons register fall under CUSTOM. HUD layers store the lowercase
 * domain name, so both the domain name and the GUI type read back as the same domain.
 */
public enum LayoutDomain {
    DIALOGUE("dialogue"),
    CURRENCY("currency_hud"),
    SHOP("npc_shop"),
    QUEST("quest_journal"),
    FACTION("faction"),
    STAT("stat_allocation"),
    TELEPORTER("teleporter"),
    POPUP("popup"),
    SCENE("scene"),
    BANK("bank"),
    TOOLTIP("tooltip"),
    REMNANT_MSG("remnant_msg"),
    CUSTOM("");

    /** The GUI type a layout without one is read as: the GUI maker started as the dialogue maker. */
    public static final String DEFAULT_GUI_TYPE = "dialogue";

    private final String guiType;

    LayoutDomain(String guiType) {
        this.guiType = guiType;
    }

    /** The built-in GUI type of this domain, or "" for CUSTOM. */
    public String guiType() {
        return guiType;
    }

    /**
     * Trimmed and lowercased with Locale.ROOT; blank reads as the dialogue type. Namespaced add-on
     * types such as "cobble_npc:pokemart" keep their namespace.
     */
    public static String normalizeGuiType(String guiType) {
        String clean = guiType == null ? "" : guiType.trim().toLowerCase(Locale.ROOT);
        return clean.isEmpty() ? DEFAULT_GUI_TYPE : clean;
    }

    /** Matches a GUI type or a domain name; anything else is CUSTOM. */
    public static LayoutDomain fromGuiType(String value) {
        String clean = normalizeGuiType(value);
        for (LayoutDomain domain : values()) {
            if (domain != CUSTOM && (domain.guiType.equals(clean) || domain.name().toLowerCase(Locale.ROOT).equals(clean))) {
                return domain;
            }
        }
        return CUSTOM;
    }
}
