/*
 * Routes PokéMart money operations by the currency's provider string: "drm" and "item" use
 * CurrencyPaymentService with a payment resolved from provider, id and item NBT, "cobbledollars"
 * uses a reflective bridge, and any other provider is unavailable with a zero balance. Amounts
 * pass through PokeMartDocument.money first, and a zero amount succeeds without touching any
 * balance. Runtime failures are logged and reported as a zero balance or false, so callers only
 * see booleans and BigIntegers.
 */
package net.pelrevel.cobblenpc.pokemart;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.currency.CurrencyPaymentService;
import net.pelrevel.dce.core.currency.CurrencyPaymentSpec;
import net.minecraft.server.level.ServerPlayer;

/** Reads and moves PokéMart currency through the currency's provider. */
public final class PokeMartCurrencyService {
    /**
     * Shared by all calls, so the reflective lookup runs once.
     */
    private static final CobbledollarsBridge COBBLEDOLLARS = new CobbledollarsBridge();

    private PokeMartCurrencyService() {
    }

    public static boolean available(PokeMartDocument.Currency currency) {
        if (currency == null) return false;
        return switch (currency.provider()) {
            // Available when the resolved core payment reports itself valid.
            case "drm", "item" -> corePayment(currency).valid();
            case "cobbledollars" -> COBBLEDOLLARS.available();
            default -> false;
        };
    }

    public static BigInteger balance(ServerPlayer player, PokeMartDocument.Currency currency) {
        if (player == null || currency == null) return BigInteger.ZERO;
        try {
            return switch (currency.provider()) {
                case "drm", "item" -> BigInteger.valueOf(
                        CurrencyPaymentService.balance(player, corePayment(currency)));
                case "cobbledollars" -> COBBLEDOLLARS.get(player);
                default -> BigInteger.ZERO;
            };
        } catch (RuntimeException exception) {
            // A failed read is reported as zero, which callers cannot tell apart from an empty
            // balance.
            CobbleNpcMod.LOGGER.warn("Could not read PokéMart currency {}", currency.key(), exception);
            return BigInteger.ZERO;
        }
    }

    public static boolean canTake(ServerPlayer player, PokeMartDocument.Currency currency, BigInteger amount) {
        BigInteger safe = PokeMartDocument.money(amount);
        // Zero succeeds even for a null player or unavailable currency, since nothing moves.
        if (safe.signum() == 0) return true;
        if (player == null || !available(currency)) return false;
        if ("cobbledollars".equals(currency.provider())) {
            return balance(player, currency).compareTo(safe) >= 0;
        }
        // Core providers take long amounts; anything above Long.MAX_VALUE, such as 2^63, yields
        // null here and the check fails.
        Long value = coreAmount(safe);
        return value != null && CurrencyPaymentService.canTake(player, corePayment(currency), value);
    }

    public static boolean take(ServerPlayer player, PokeMartDocument.Currency currency, BigInteger amount) {
        BigInteger safe = PokeMartDocument.money(amount);
        if (safe.signum() == 0) return true;
        // canTake repeats the availability and balance checks, so a debit does not start for a
        // player who cannot pay.
        if (!canTake(player, currency, safe)) return false;
        try {
            return switch (currency.provider()) {
                case "drm", "item" -> {
                    Long value = coreAmount(safe);
                    yield value != null && CurrencyPaymentService.take(player, corePayment(currency), value);
                }
                // Debits by reading the balance and writing it back reduced: a balance of 500
                // taking 120 is set to 380.
                case "cobbledollars" -> COBBLEDOLLARS.set(player, balance(player, currency).subtract(safe));
                default -> false;
            };
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Could not debit PokéMart currency {}", currency.key(), exception);
            return false;
        }
    }

    public static boolean credit(ServerPlayer player, PokeMartDocument.Currency currency, BigInteger amount) {
        BigInteger safe = PokeMartDocument.money(amount);
        if (safe.signum() == 0) return true;
        if (player == null || !available(currency)) return false;
        try {
            return switch (currency.provider()) {
                case "drm", "item" -> {
                    Long value = coreAmount(safe);
                    yield value != null && CurrencyPaymentService.credit(player, corePayment(currency), value);
                }
                // Credits the same way, writing back balance plus amount; no balance check is
                // needed here.
                case "cobbledollars" -> COBBLEDOLLARS.set(player, balance(player, currency).add(safe));
                default -> false;
            };
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Could not credit PokéMart currency {}", currency.key(), exception);
            return false;
        }
    }

    public static boolean setCobbleDollarsBalance(ServerPlayer player, BigInteger amount) {
        // Negative or null amounts are refused; unlike the other operations this one also catches
        // LinkageError from the bridge.
        if (player == null || amount == null || amount.signum() < 0 || !COBBLEDOLLARS.available()) return false;
        try {
            return COBBLEDOLLARS.set(player, amount);
        } catch (RuntimeException | LinkageError exception) {
            CobbleNpcMod.LOGGER.warn("Could not set CobbleDollars balance", exception);
            return false;
        }
    }

    private static CurrencyPaymentService.Payment corePayment(PokeMartDocument.Currency currency) {
        // A null currency resolves an invalid spec rather than failing.
        CurrencyPaymentSpec spec = currency == null ? CurrencyPaymentSpec.invalid()
                : CurrencyPaymentSpec.fromProvider(currency.provider(), currency.id(), currency.itemNbt());
        return CurrencyPaymentService.resolve(spec);
    }

    private static Long coreAmount(BigInteger amount) {
        // Null, negative or over-long amounts map to null, which every caller treats as refusal.
        return amount == null || amount.signum() < 0 || amount.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0
                ? null : amount.longValue();
    }

    /**
     * Finds the static getCobbleDollars and setCobbleDollars methods on the extension class by
     * reflection, once, and invokes them with the player; reflective failures, including
     * exceptions thrown inside the target method, are rethrown as IllegalStateException for the
     * outer methods to catch.
     */
    private static final class CobbledollarsBridge {
        private static final String EXTENSIONS =
                "fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt";
        private Method get;
        private Method set;
        private boolean resolved;

        synchronized boolean available() {
            resolve();
            return get != null && set != null;
        }

        BigInteger get(ServerPlayer player) {
            resolve();
            if (get == null) return BigInteger.ZERO;
            try {
                Object value = get.invoke(null, player);
                // A non-BigInteger result counts as zero; a BigInteger is normalised through
                // money.
                return value instanceof BigInteger big ? PokeMartDocument.money(big) : BigInteger.ZERO;
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cobbledollars balance read failed", exception);
            }
        }

        boolean set(ServerPlayer player, BigInteger value) {
            resolve();
            if (set == null) return false;
            try {
                set.invoke(null, player, PokeMartDocument.money(value));
                return true;
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cobbledollars balance update failed", exception);
            }
        }

        private synchronized void resolve() {
            if (resolved) return;
            // Marked resolved before the lookup, so a missing mod or failed lookup is not retried
            // and leaves both methods null.
            resolved = true;
            if (!DochiPlatform.isModLoaded("cobbledollars")) return;
            try {
                // Loaded without initialisation, through this class's loader.
                Class<?> type = Class.forName(
                        EXTENSIONS,
                        false,
                        PokeMartCurrencyService.class.getClassLoader()
                );
                for (Method method : type.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())) continue;
                    // Matched by name and shape only: the getter takes one argument and returns a
                    // BigInteger, the setter takes two.
                    if ("getCobbleDollars".equals(method.getName())
                            && method.getParameterCount() == 1
                            && BigInteger.class.isAssignableFrom(method.getReturnType())) {
                        get = method;
                    } else if ("setCobbleDollars".equals(method.getName())
                            && method.getParameterCount() == 2) {
                        set = method;
                    }
                }
            } catch (ReflectiveOperationException | LinkageError exception) {
                CobbleNpcMod.LOGGER.warn("Cobbledollars is installed but its balance bridge is unavailable",
                        exception);
            }
        }
    }
}
