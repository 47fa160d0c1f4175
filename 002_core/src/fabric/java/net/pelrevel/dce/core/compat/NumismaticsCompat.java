/*
 * Builds currency units from the Create: Numismatics Coin enum by reflection, using each
 * constant's value field and the item from asStack. The list is all or nothing: one bad coin, or
 * no coin worth exactly 1, gives an empty list. Only a successful result is cached, so failures
 * are tried again on later calls. isAvailable is true exactly when units() is non-empty.
 */
package net.pelrevel.dce.core.compat;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.minecraft.class_1799;

public final class NumismaticsCompat {
    public static final String DISPLAY_NAME = "Create: Numismatics";

    private static final String COIN = "dev.ithundxr.createnumismatics.content.backend.Coin";

    private static volatile List<CurrencySystemDefinition.Unit> cached;

    private NumismaticsCompat() {
    }

    public static boolean isInstalled() {
        try {
            // Passing false skips the class's static initialiser, so probing does not start the
            // mod's code.
            Class.forName(COIN, false, NumismaticsCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }

    public static List<CurrencySystemDefinition.Unit> units() {
        if (cached != null) {
            return cached;
        }
        if (!isInstalled()) {
            return List.of();
        }
        try {
            Class<?> coin = Class.forName(COIN);
            List<CurrencySystemDefinition.Unit> result = new ArrayList<>();
            boolean base = false;
            for (Object constant : coin.getEnumConstants()) {
                long value = ((Number) coin.getField("value").get(constant)).longValue();
                Object stack = coin.getMethod("asStack").invoke(constant);
                // One constant with a non-item, an empty stack or a non-positive value rejects the
                // whole set.
                if (!(stack instanceof class_1799 item) || item.method_7960() || value <= 0L) {
                    return List.of();
                }
                String id = DochiRegistryUtil.itemId(item.method_7909()).toString();
                // Each unit uses the coin item's registry id and an empty second field.
                result.add(new CurrencySystemDefinition.Unit(id, "", value));
                // Records whether some coin is worth exactly 1; without one the list is dropped.
                base |= value == 1L;
            }
            if (!base) {
                return List.of();
            }
            // An immutable copy is published through the volatile field.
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
