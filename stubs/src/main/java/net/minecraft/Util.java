// Stand-in for Minecraft's Util: clock and small helpers.
package net.minecraft;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }
}
