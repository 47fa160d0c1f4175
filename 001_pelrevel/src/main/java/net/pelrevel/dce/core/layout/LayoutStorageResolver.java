package net.pelrevel.dce.core.layout;

/**
 * Where a GUI type's layout files live. The GUI type itself is normalized by LayoutDomain, so
 * storage, compiler and the component registry agree on one spelling.
 */
public final class LayoutStorageResolver {
    private LayoutStorageResolver() {
    }

    public static String normalizeGuiType(String guiType) {
        return LayoutDomain.normalizeGuiType(guiType);
    }

    /** The storage kind ("gui", "hud/sets"...) a GUI type's files are saved under. */
    public static String storageKind(String guiType) {
        return LayoutModeProfiles.forGuiType(guiType).storageKind();
    }
}
