// Stand-in for FML's FMLEnvironment: the side the game was started as, set by the stand-in loader.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** DEDICATED_SERVER until the loader says otherwise; client runs set CLIENT before constructing mods. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
