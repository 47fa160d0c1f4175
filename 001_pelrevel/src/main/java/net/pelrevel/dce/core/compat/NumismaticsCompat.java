/*
 * Builds currency units from the constants of the Create: Numismatics coin enum, using reflection
 * so the code does not link against that mod. units() reads each constant's value field and
 * asStack item, and turns them into a Unit holding the item's registry id, an empty string and the
 * value. Only a fully valid set is cached in the volatile field; empty results are not cached, so
 * later calls try again. isAvailable is true exactly when units() gives a non-empty list.
 */
package net.pelrevel.dce.core.compat;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.minecraft.world.item.ItemStack;

public final class NumismaticsCompat {
	public static final String DISPLAY_NAME = "Create: Numismatics";

	private static final String COIN =
		"dev.ithundxr.createnumismatics.content.backend.Coin";
	private static volatile List<CurrencySystemDefinition.Unit> cached;

	private NumismaticsCompat() {}

	public static boolean isInstalled() {
		try {
			// Checks for the class without running its static initializers.
			Class.forName(COIN, false, NumismaticsCompat.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError exception) {
			return false;
		}
	}

	public static List<CurrencySystemDefinition.Unit> units() {
		if (cached != null) return cached;
		if (!isInstalled()) return List.of();
		try {
			Class<?> coin = Class.forName(COIN);
			List<CurrencySystemDefinition.Unit> result = new ArrayList<>();
			boolean base = false;
			for (Object constant : coin.getEnumConstants()) {
				long value = ((Number) coin.getField("value").get(constant)).longValue();
				Object stack = coin.getMethod("asStack").invoke(constant);
				// A single coin with an empty or non-item stack, or a value below 1, rejects the
				// whole set.
				if (!(stack instanceof ItemStack item) || item.isEmpty() || value <= 0L) {
					return List.of();
				}
				String id = DochiRegistryUtil.itemId(item.getItem()).toString();
				result.add(new CurrencySystemDefinition.Unit(id, "", value));
				base |= value == 1L;
			}
			// A usable coin set needs a unit worth exactly 1
			if (!base) return List.of();
			// The cached copy cannot be modified, so callers cannot change the shared list.
			cached = List.copyOf(result);
			return cached;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			return List.of();
		}
	}

	public static boolean isAvailable() {
		return !units().isEmpty();
	}
}
