/*
 * Maps condition type strings, used exactly as given, to picker callbacks. register and has hold
 * the class lock. open fetches the picker under the lock and then runs it outside the lock, so a
 * picker may itself query or register. Types that LegacyDrmApi reports as owned are also
 * published.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.class_437;

/** Target pickers for condition types, keyed by type. */
@Environment(EnvType.CLIENT)
public final class ConditionTargetPickerRegistry {
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Picker {
        void open(class_437 parent, String currentValue, Consumer<String> selected);
    }

    private static final Map<String, Picker> PICKERS = new LinkedHashMap<>();

    private ConditionTargetPickerRegistry() {
    }

    public static synchronized void register(String type, Picker picker) {
        // All three kinds of bad input share one exception message.
        if (type == null || type.isBlank() || picker == null) throw new IllegalArgumentException("picker");
        // The first registration of a type wins. A second one throws and leaves the map unchanged.
        if (PICKERS.putIfAbsent(type, picker) != null) {
            throw new IllegalStateException("Condition picker already registered: " + type);
        }
        if (LegacyDrmApi.owned(type)) {
            LegacyDrmApi.publish(
                    ConditionTargetPickerRegistry.class,
                    "register",
                    new Class<?>[]{String.class, Picker.class},
                    type,
                    picker);
        }
    }

    public static synchronized boolean has(String type) {
        return PICKERS.containsKey(type);
    }

    public static boolean open(String type, class_437 parent, String currentValue, Consumer<String> selected) {
        Picker picker;
        // Keys are not normalized, so "Foo" and "foo" are different types. A null type simply
        // finds nothing.
        synchronized (ConditionTargetPickerRegistry.class) { picker = PICKERS.get(type); }
        // false tells the caller that no picker exists, and in that case nothing is opened.
        if (picker == null) return false;
        picker.open(parent, currentValue, selected);
        return true;
    }
}
