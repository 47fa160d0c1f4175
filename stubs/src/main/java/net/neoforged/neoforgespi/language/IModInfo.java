// Stand-in for NeoForge's IModInfo: a loaded mod's id, display name and version.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersion();
}
