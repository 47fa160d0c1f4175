/*
 * Stores wallet balances for each currency as decimal strings in the player's persistent data.
 * Every read and write checks the player and the currency id against CurrencyStorage and throws
 * IllegalArgumentException on failure; amounts must be non-negative. add, remove and set are the
 * primitives the bank and inventory code call. applyDeathRules takes a percentage from each
 * currency whose death rule is LOSE.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class CurrencyBalanceStorage {
    private static final String KEY_PREFIX = "dochi_rpg_maker.currency.balance.";

    private CurrencyBalanceStorage() {
    }

    public static long getBalance(ServerPlayer player, String currencyId) {
        requireValid(player, currencyId);
        CompoundTag data = DochiPersistentData.get(player);
        String key = key(currencyId);
        // Type 8 is the NBT string tag; a missing or non-string value reads as 0.
        if (!data.contains(key, 8)) {
            return 0L;
        }
        try {
            // Negative or unparsable stored text reads as 0 instead of failing.
            return Math.max(0L, Long.parseLong(data.getString(key)));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public static boolean has(ServerPlayer player, String currencyId, long amount) {
        requireAmount(amount);
        return getBalance(player, currencyId) >= amount;
    }

    /**
     * Overflow is rethrown as IllegalArgumentException, so a caller that catches that one type
     * handles both bad input and overflow.
     */
    public static void add(ServerPlayer player, String currencyId, long amount) {
        requireAmount(amount);
        long current = getBalance(player, currencyId);
        long next;
        try {
            next = Math.addExact(current, amount);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("currency balance overflow: " + currencyId, exception);
        }
        set(player, currencyId, next);
    }

    /**
     * Too little balance returns false instead of throwing; an unknown currency still throws from
     * getBalance.
     */
    public static boolean remove(ServerPlayer player, String currencyId, long amount) {
        requireAmount(amount);
        long current = getBalance(player, currencyId);
        if (current < amount) {
            return false;
        }
        set(player, currencyId, current - amount);
        return true;
    }

    public static void set(ServerPlayer player, String currencyId, long amount) {
        requireValid(player, currencyId);
        requireAmount(amount);
        DochiPersistentData.get(player).putString(key(currencyId), Long.toString(amount));
    }

    public static void copyBalances(ServerPlayer source, ServerPlayer target) {
        PlayerCurrencyDataCopy.copyStringKeys(source, target, KEY_PREFIX);
    }

    public static boolean applyDeathRules(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        boolean changed = false;
        for (CurrencyDefinition definition : CurrencyStorage.all()) {
            if (!"LOSE".equals(definition.deathRule())) {
                continue;
            }
            int percent = definition.deathLossPercent();
            // A percent of zero or less means no loss, even under LOSE.
            if (percent <= 0) {
                continue;
            }
            long current = getBalance(player, definition.id());
            long loss = deathLossAmount(current, percent);
            if (loss > 0L) {
                set(player, definition.id(), current - loss);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Example: 250 at 10% gives whole 2*10=20 and remainder (50*10+99)/100=5, so 25 is lost. A
     * balance of 1 at 1% still loses 1, because the remainder rounds up; min caps the loss at the
     * balance.
     */
    private static long deathLossAmount(long current, int percent) {
        if (current <= 0L || percent <= 0) {
            return 0L;
        }
        if (percent >= 100) {
            return current;
        }
        // Split into hundreds and remainder so current * percent cannot overflow; the remainder rounds up.
        long whole = (current / 100L) * percent;
        long remainder = ((current % 100L) * percent + 99L) / 100L;
        return Math.min(current, whole + remainder);
    }

    private static void requireValid(ServerPlayer player, String currencyId) {
        if (player == null) {
            throw new IllegalArgumentException("player is required");
        }
        if (!CurrencyStorage.isValidCurrencyId(currencyId) || !CurrencyStorage.exists(currencyId)) {
            throw new IllegalArgumentException("unknown currencyId: " + currencyId);
        }
    }

    private static void requireAmount(long amount) {
        if (amount < 0L) {
            throw new IllegalArgumentException("amount cannot be negative");
        }
    }

    private static String key(String currencyId) {
        return KEY_PREFIX + currencyId;
    }
}
