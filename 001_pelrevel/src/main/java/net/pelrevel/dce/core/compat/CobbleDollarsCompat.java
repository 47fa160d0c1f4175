/*
 * Reads and changes a player's CobbleDollars balance through reflection, so this code needs no
 * compile-time link to that mod. Every public method goes through the one shared Bridge, which
 * looks up a static getter and setter on first use and keeps them for the life of the process.
 * Debits and credits read the current balance, adjust it as a BigInteger and write the result
 * back. Problems become 0, null or false plus a log warning, never an exception to the caller.
 */
package net.pelrevel.dce.core.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CobbleDollarsCompat {
	public static final String MOD_ID = "cobbledollars";
	public static final String BALANCE_ID = "balance";
	public static final String DISPLAY_NAME = "CobbleDollars";
	public static final String UNIT_SYMBOL = "CB";

	private static final Logger LOGGER =
		LoggerFactory.getLogger("dochi_rpg_maker/cobbledollars");
	private static final String PLAYER_EXTENSIONS =
		"fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt";
	private static final Bridge BRIDGE = new Bridge();

	private CobbleDollarsCompat() {}

	/**
	 * A platform query that throws is treated the same as the mod being absent.
	 */
	public static boolean isInstalled() {
		try {
			return DochiPlatform.isModLoaded(MOD_ID);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	public static boolean isAvailable() {
		return isInstalled() && BRIDGE.available();
	}

	/**
	 * A null result from an unavailable bridge or a failed read gives 0, as do zero and negative
	 * values. For example, a stored balance of 2^70 is returned as Long.MAX_VALUE.
	 */
	public static long balance(Player player) {
		BigInteger value = BRIDGE.get(player);
		if (value == null || value.signum() <= 0) return 0L;
		// Balances beyond the long range are clamped
		BigInteger max = BigInteger.valueOf(Long.MAX_VALUE);
		return value.compareTo(max) > 0 ? Long.MAX_VALUE : value.longValue();
	}

	/**
	 * An amount of 0 passes here for any readable balance, while take rejects 0.
	 */
	public static boolean canTake(Player player, long amount) {
		if (player == null || amount < 0L || !isAvailable()) return false;
		BigInteger current = BRIDGE.get(player);
		return current != null && current.compareTo(BigInteger.valueOf(amount)) >= 0;
	}

	/**
	 * A balance of 500 with amount 120 stores 380. A false result can also mean the read succeeded
	 * but the write failed.
	 */
	public static boolean take(ServerPlayer player, long amount) {
		if (player == null || amount <= 0L || !isAvailable()) return false;
		BigInteger debit = BigInteger.valueOf(amount);
		BigInteger current = BRIDGE.get(player);
		if (current == null || current.compareTo(debit) < 0) return false;
		BigInteger next = current.subtract(debit);
		return BRIDGE.set(player, next);
	}

	/**
	 * Checks only that the balance can be read; the setter is not tried.
	 */
	public static boolean canCredit(ServerPlayer player, long amount) {
		return player != null && amount > 0L && isAvailable() && BRIDGE.get(player) != null;
	}

	/**
	 * BigInteger addition cannot overflow, so any positive long amount is added exactly.
	 */
	public static boolean credit(ServerPlayer player, long amount) {
		if (player == null || amount <= 0L || !isAvailable()) return false;
		BigInteger current = BRIDGE.get(player);
		return current != null
			&& BRIDGE.set(player, current.add(BigInteger.valueOf(amount)));
	}

	/**
	 * resolve and available are synchronized on the bridge, so the lookup runs once even when
	 * several threads call it first.
	 */
	private static final class Bridge {
		private Method getter;
		private Method setter;
		private boolean resolved;

		synchronized boolean available() {
			resolve();
			return getter != null && setter != null;
		}

		BigInteger get(Player player) {
			if (player == null || !available()) return null;
			try {
				Object value = getter.invoke(null, player);
				// A getter result that is not a BigInteger, or is negative, reads as zero, so
				// callers never see a negative balance.
				return value instanceof BigInteger balance && balance.signum() >= 0
					? balance
					: BigInteger.ZERO;
			} catch (ReflectiveOperationException
					| RuntimeException
					| LinkageError exception) {
				LOGGER.warn("Could not read the CobbleDollars balance", exception);
				return null;
			}
		}

		boolean set(Player player, BigInteger value) {
			// Negative values are refused before the setter is called.
			if (player == null || value == null || value.signum() < 0 || !available()) {
				return false;
			}
			try {
				setter.invoke(null, player, value);
				return true;
			} catch (ReflectiveOperationException
					| RuntimeException
					| LinkageError exception) {
				LOGGER.warn("Could not update the CobbleDollars balance", exception);
				return false;
			}
		}

		private synchronized void resolve() {
			if (resolved) return;
			// The flag is set before the lookup, so a failed lookup is not retried, and a mod
			// missing at first use stays unresolved afterwards.
			resolved = true;
			if (!isInstalled()) return;
			try {
				// Loads the class without initializing it, using this class's loader.
				Class<?> extensions = Class.forName(
					PLAYER_EXTENSIONS, false, CobbleDollarsCompat.class.getClassLoader());
				for (Method method : extensions.getMethods()) {
					// Instance methods are skipped because both methods are later invoked with a
					// null receiver.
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
				// With either method missing, available stays false and every balance call returns
				// its fallback.
				if (getter == null || setter == null) {
					LOGGER.warn("CobbleDollars is installed, but its balance API is incompatible");
				}
			} catch (ReflectiveOperationException
					| RuntimeException
					| LinkageError exception) {
				LOGGER.warn(
					"CobbleDollars is installed, but its balance API could not be loaded",
					exception);
			}
		}
	}
}
