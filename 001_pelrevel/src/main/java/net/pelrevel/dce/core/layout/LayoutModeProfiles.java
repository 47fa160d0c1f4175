package net.pelrevel.dce.core.layout;

import net.pelrevel.dce.core.api.GuiTypeDescriptor;
import net.pelrevel.dce.core.api.GuiTypeRegistry;

/**
 * Finds the profile of a GUI type. Dialogue and the currency HUD have their own profile classes;
 * the other built-in domains follow the "default_&lt;type&gt;_gui.json" naming their default files
 * use; a type an add-on registered takes its descriptor's values; anything else is a plain screen
 * GUI stored under "gui".
 */
public final class LayoutModeProfiles {
    private LayoutModeProfiles() {
    }

    public static LayoutModeProfile forGuiType(String guiType) {
        String type = LayoutDomain.normalizeGuiType(guiType);
        LayoutDomain domain = LayoutDomain.fromGuiType(type);
        switch (domain) {
            case DIALOGUE:
                return DialogueLayoutProfile.PROFILE;
            case CURRENCY:
                return CurrencyHudLayoutProfile.PROFILE;
            case CUSTOM:
                break;
            default:
                // The stat and shop GUIs' default files are named after the domain, not the type.
                String base = domain == LayoutDomain.STAT ? "stat" : domain == LayoutDomain.SHOP ? "shop" : domain.guiType();
                return new LayoutModeProfile(surfaceOf(domain), domain, domain.guiType(),
                        "default_" + base + "_gui", "default_" + base + "_gui.json", "gui", "gui");
        }
        GuiTypeDescriptor descriptor = GuiTypeRegistry.get(type).orElse(null);
        if (descriptor != null) {
            return new LayoutModeProfile(descriptor.surfaceKind(), LayoutDomain.CUSTOM, descriptor.id(),
                    descriptor.defaultId(), descriptor.defaultFileName(), descriptor.storageKind(), descriptor.displayRoot());
        }
        return new LayoutModeProfile(LayoutSurfaceKind.SCREEN_GUI, LayoutDomain.CUSTOM, type, "", "", "gui", "gui");
    }

    /** Popups and scene subtitles are drawn over the game; every other built-in GUI is a screen. */
    private static LayoutSurfaceKind surfaceOf(LayoutDomain domain) {
        return domain == LayoutDomain.POPUP || domain == LayoutDomain.SCENE || domain == LayoutDomain.CURRENCY
                ? LayoutSurfaceKind.HUD_OVERLAY
                : LayoutSurfaceKind.SCREEN_GUI;
    }
}
