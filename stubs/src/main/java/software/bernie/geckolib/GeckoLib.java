// Stand-in for GeckoLib's mod class: the marker whose presence tells callers GeckoLib is installed.
package software.bernie.geckolib;

public final class GeckoLib {
    public static final String MOD_ID = "geckolib";

    private GeckoLib() {
    }
}
