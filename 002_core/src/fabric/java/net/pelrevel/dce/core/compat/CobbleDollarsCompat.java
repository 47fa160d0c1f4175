/*
 * Reads and changes a player's CobbleDollars balance through static getter and setter methods
 * found by reflection, converting the mod's BigInteger amounts to and from longs. The public
 * methods check isAvailable, which confirms the mod is loaded and asks the one shared Bridge to
 * resolve its methods; that lookup runs once, and every later call reuses its result. take and
 * credit read the current balance and then write a new BigInteger back, so a debit is written only
 * when the balance just read covers it. Read and write failures are logged and returned as null or
 * false instead of being thrown.
 */
package net.pelrevel.dce.core.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional CobbleDollars integration.
 * <p>
 * CobbleDollars' balance API is looked up reflectively when the mod is present. When that API is
 * absent or incompatible, the integration simply disables itself.
 */
public final class CobbleDollarsCompat {
    public static final String MOD_ID = "cobbledollars";
    public static final String BALANCE_ID = "balance";
    public static final String DISPLAY_NAME = "CobbleDollars";
    public static final String UNIT_SYMBOL = "CB";

    private static final Logger LOGGER = LoggerFactory.getLogger("dochi_rpg_maker/cobbledollars");
    private static final String PLAYER_EXTENSIONS =
            "fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt";
    private static final Bridge BRIDGE = new Bridge();

    private CobbleDollarsCompat() {
    }

    /**
     * Any runtime exception from the loader query is treated as "not installed", so callers see
     * the integration as off instead of getting an error.
     */
    public static boolean isInstalled() {
        try {
            return FabricLoader.getInstance().isModLoaded(MOD_ID);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean isAvailable() {
        return isInstalled() && BRIDGE.available();
    }

    /**
     * Works without an isAvailable check because BRIDGE.get returns null when the API is missing.
     * Unreadable, zero or negative balances report 0. Values above Long.MAX_VALUE saturate: for
     * example, 2^63 becomes 9223372036854775807.
     */
    public static long balance(class_1657 player) {
        BigInteger value = BRIDGE.get(player);
        if (value == null || value.signum() <= 0) return 0L;
        BigInteger maximum = BigInteger.valueOf(Long.MAX_VALUE);
        return value.compareTo(maximum) > 0 ? Long.MAX_VALUE : value.longValue();
    }

    /**
     * Unlike take, an amount of 0 is accepted here and returns true whenever the balance is
     * readable. For example, with a balance of 100, amount 100 gives true and amount 101 gives
     * false.
     */
    public static boolean canTake(class_1657 player, long amount) {
        if (player == null || amount < 0 || !isAvailable()) return false;
        BigInteger current = BRIDGE.get(player);
        return current != null && current.compareTo(BigInteger.valueOf(amount)) >= 0;
    }

    /**
     * The comparison before subtracting keeps the written balance at zero or above. For example,
     * 100 minus 30 writes 70, while 100 minus 130 writes nothing and returns false.
     */
    public static boolean take(class_3222 player, long amount) {
        if (player == null || amount <= 0 || !isAvailable()) return false;
        BigInteger debit = BigInteger.valueOf(amount);
        BigInteger current = BRIDGE.get(player);
        return current != null && current.compareTo(debit) >= 0
                && BRIDGE.set(player, current.subtract(debit));
    }

    /** Reports whether this player's balance is readable and the balance API is available. */
    public static boolean canCredit(class_3222 player, long amount) {
        return player != null && amount > 0 && isAvailable() && BRIDGE.get(player) != null;
    }

    /**
     * Adding in BigInteger means no long overflow can occur, even when the current balance is
     * already near Long.MAX_VALUE.
     */
    public static boolean credit(class_3222 player, long amount) {
        if (player == null || amount <= 0 || !isAvailable()) return false;
        BigInteger current = BRIDGE.get(player);
        return current != null && BRIDGE.set(player, current.add(BigInteger.valueOf(amount)));
    }

    /**
     * Caches the reflected accessors. The resolved flag limits the lookup to a single attempt, and
     * available and resolve are synchronized so that attempt is not run twice at once.
     */
    private static final class Bridge {
        private Method getter;
        private Method setter;
        private boolean resolved;

        synchronized boolean available() {
            resolve();
            return getter != null && setter != null;
        }

        BigInteger get(class_1657 player) {
            if (player == null || !available()) return null;
            try {
                Object value = getter.invoke(null, player);
                // A null return means the read itself failed. A result that is not a BigInteger,
                // or is negative, is reported as ZERO instead, so callers treat it as an empty
                // balance.
                return value instanceof BigInteger amount && amount.signum() >= 0
                        ? amount : BigInteger.ZERO;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.warn("Could not read the CobbleDollars balance", e);
                return null;
            }
        }

        boolean set(class_1657 player, BigInteger amount) {
            if (player == null || amount == null || amount.signum() < 0 || !available()) return false;
            try {
                setter.invoke(null, player, amount);
                return true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.warn("Could not update the CobbleDollars balance", e);
                return false;
            }
        }

        /**
         * resolved is set before any work, so a missing mod or a failed lookup is never retried,
         * and the methods then stay null for the rest of the run.
         */
        private synchronized void resolve() {
            if (resolved) return;
            resolved = true;
            if (!isInstalled()) return;
            try {
                // Passing false loads the class without running its static initializers, using
                // this class's own loader.
                Class<?> extensions = Class.forName(PLAYER_EXTENSIONS, false,
                        CobbleDollarsCompat.class.getClassLoader());
                // getMethods lists only public methods. A match needs a static method of the right
                // name, parameter count and BigInteger types, and if several methods match, the
                // last one found wins. The first parameter's type is not checked.
                for (Method method : extensions.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())) continue;
                    if ("getCobbleDollars".equals(method.getName())
                            && method.getParameterCount() == 1
                            && BigInteger.class.isAssignableFrom(method.getReturnType())) {
                        getter = method;
                    } else if ("setCobbleDollars".equals(method.getName())
                            && method.getParameterCount() == 2
                            && method.getParameterTypes()[1] == BigInteger.class
                            && method.getReturnType() == void.class) {
                        setter = method;
                    }
                }
                if (getter == null || setter == null) {
                    LOGGER.warn("CobbleDollars is installed, but its balance API is incompatible");
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.warn("CobbleDollars is installed, but its balance API could not be loaded", e);
            }
        }
    }
}
