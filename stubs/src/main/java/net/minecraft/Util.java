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

    public static long getEpochMillis() {
        return System.currentTimeMillis();
    }

    public static <T> T make(T object, java.util.function.Consumer<? super T> setup) {
        setup.accept(object);
        return object;
    }
}
