// Stand-in for Minecraft's SharedConstants: the game version.
package net.minecraft;

public final class SharedConstants {

    private static final WorldVersion VERSION = new WorldVersion("1.21.1", 3955);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return VERSION;
    }

    /** The version's name and data version. */
    public record WorldVersion(String name, int dataVersion) {
        public String getName() {
            return name;
        }

        public String getId() {
            return name;
        }
    }
}
