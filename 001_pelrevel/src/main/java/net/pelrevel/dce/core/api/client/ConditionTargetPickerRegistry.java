/*
 * Maps a condition type string to a picker that opens a selection screen and reports the chosen
 * value. Types are matched exactly, without trimming or case folding.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.client.gui.screens.Screen;

public final class ConditionTargetPickerRegistry {
    @FunctionalInterface
    public interface Picker { void open(Screen parent, String current, Consumer<String> onSelect); }
    private static final Map<String, Picker> PICKERS = new LinkedHashMap<>();
    public static synchronized void register(String type, Picker picker) {
        if (type == null || type.isBlank() || picker == null) throw new IllegalArgumentException("picker");
        // A second registration of any type throws, even when it uses the same picker.
        if (PICKERS.putIfAbsent(type, picker) != null) throw new IllegalStateException("Condition picker already registered: " + type);
        if (LegacyDrmApi.owned(type)) {
            LegacyDrmApi.publish(ConditionTargetPickerRegistry.class, "register",
                    new Class<?>[]{String.class, Picker.class}, type, picker);
        }
    }
    public static synchronized boolean has(String type) { return PICKERS.containsKey(type); }
    public static boolean open(String type, Screen parent, String current, Consumer<String> onSelect) {
        // The picker is fetched under the lock but opened outside it. A false result means no
        // picker exists for that type, and onSelect is not called.
        Picker picker; synchronized (ConditionTargetPickerRegistry.class) { picker = PICKERS.get(type); }
        if (picker == null) return false;
        picker.open(parent, current, onSelect); return true;
    }
    private ConditionTargetPickerRegistry() { }
}
