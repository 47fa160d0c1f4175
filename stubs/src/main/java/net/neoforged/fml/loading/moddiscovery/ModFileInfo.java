// Stand-in for FML's ModFileInfo: the file a loaded mod came from, known here only by its mod id.
package net.neoforged.fml.loading.moddiscovery;

public class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) {
        this.modId = modId;
    }

    public String modId() {
        return modId;
    }
}
