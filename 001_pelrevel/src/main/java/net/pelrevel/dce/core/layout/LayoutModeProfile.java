package net.pelrevel.dce.core.layout;

/**
 * What a GUI type's layouts are: drawn as a screen or as a HUD overlay, which domain owns them,
 * the default layout's id and file name, the storage kind its files are saved under and the folder
 * the file picker shows.
 */
public record LayoutModeProfile(
        LayoutSurfaceKind surfaceKind,
        LayoutDomain domain,
        String guiType,
        String defaultId,
        String defaultFileName,
        String storageKind,
        String displayRoot
) {
    public LayoutModeProfile {
        surfaceKind = surfaceKind == null ? LayoutSurfaceKind.SCREEN_GUI : surfaceKind;
        domain = domain == null ? LayoutDomain.CUSTOM : domain;
        guiType = LayoutDomain.normalizeGuiType(guiType);
        defaultId = defaultId == null ? "" : defaultId.trim();
        defaultFileName = defaultFileName == null ? "" : defaultFileName.trim();
        storageKind = storageKind == null || storageKind.isBlank() ? "gui" : storageKind.trim();
        displayRoot = displayRoot == null || displayRoot.isBlank() ? storageKind : displayRoot.trim();
    }

    public boolean hudOverlay() {
        return surfaceKind == LayoutSurfaceKind.HUD_OVERLAY;
    }
}
