/*
 * Keeps bank balances for each player as decimal strings in the player's persistent data. deposit
 * moves money out of the wallet (CurrencyBalanceStorage) into the bank and withdraw moves it back.
 * Both check the amount, banker and currency before changing anything. The key depends on the
 * banker's mode: GLOBAL shares one balance across all bankers, while PER_BANKER keys it by the
 * banker's UUID.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class BankBalanceStorage {
    /**
     * Full key example: "dochi_rpg_maker.bank.balance.global.gold" for a GLOBAL banker and
     * currency id gold.
     */
    private static final String KEY_PREFIX = "dochi_rpg_maker.bank.balance.";

    private BankBalanceStorage() {
    }

    public static long getBalance(ServerPlayer player, LivingEntity banker, String currencyId) {
        requireValid(player, banker, currencyId);
        CompoundTag data = DochiPersistentData.get(player);
        String key = key(banker, currencyId);
        // Type 8 is the NBT string tag; a missing key or a non-string value reads as 0.
        if (!data.contains(key, 8)) {
            return 0L;
        }
        try {
            // Negative stored values clamp to 0, and unparsable text also reads as 0.
            return Math.max(0L, Long.parseLong(data.getString(key)));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public static void deposit(ServerPlayer player, LivingEntity banker, String currencyId, long amount) {
        requireAmount(amount);
        requireValid(player, banker, currencyId);
        // The wallet is debited first. If the bank add then overflows, the amount is refunded:
        // with the bank at Long.MAX_VALUE, depositing 1 makes addExact throw, and the 1 goes back
        // to the wallet.
        if (!CurrencyBalanceStorage.remove(player, currencyId, amount)) {
            throw new IllegalArgumentException("insufficient wallet balance");
        }
        try {
            set(player, banker, currencyId, Math.addExact(getBalance(player, banker, currencyId), amount));
        } catch (ArithmeticException exception) {
            CurrencyBalanceStorage.add(player, currencyId, amount);
            throw new IllegalArgumentException("bank balance overflow", exception);
        }
    }

    public static void withdraw(ServerPlayer player, LivingEntity banker, String currencyId, long amount) {
        requireAmount(amount);
        // Player, banker and currency checks happen inside getBalance.
        long current = getBalance(player, banker, currencyId);
        if (current < amount) {
            throw new IllegalArgumentException("insufficient bank balance");
        }
        // The wallet is credited before the bank is debited. If that credit overflows it throws
        // before set, so the bank balance is left as it was.
        CurrencyBalanceStorage.add(player, currencyId, amount);
        set(player, banker, currencyId, current - amount);
    }

    public static void copyBalances(ServerPlayer source, ServerPlayer target) {
        // Copies every key under the prefix, so both global and per-banker balances move.
        PlayerCurrencyDataCopy.copyStringKeys(source, target, KEY_PREFIX);
    }

    private static void set(ServerPlayer player, LivingEntity banker, String currencyId, long amount) {
        requireValid(player, banker, currencyId);
        requireAmount(amount);
        DochiPersistentData.get(player).putString(key(banker, currencyId), Long.toString(amount));
    }

    private static void requireValid(ServerPlayer player, LivingEntity banker, String currencyId) {
        if (player == null) {
            throw new IllegalArgumentException("player is required");
        }
        if (banker == null || !BankerStorage.isBanker(banker)) {
            throw new IllegalArgumentException("target is not a banker");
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

    private static String key(LivingEntity banker, String currencyId) {
        // The mode is read on every call, so changing a banker's mode switches which balance it
        // shows.
        String mode = BankerStorage.mode(banker);
        String scope = "PER_BANKER".equals(mode) ? banker.getUUID().toString() : "global";
        return KEY_PREFIX + scope + "." + currencyId;
    }
}
