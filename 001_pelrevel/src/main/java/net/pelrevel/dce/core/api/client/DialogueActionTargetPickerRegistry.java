/*
 * Registers pickers for dialogue action targets by key, matched exactly. Each entry holds the
 * action property it fills, a label, a summary function that shows the current value, and the
 * picker that opens a selection screen.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.client.gui.screens.Screen;

public final class DialogueActionTargetPickerRegistry {
    @FunctionalInterface public interface Picker { void open(Screen parent, String current, Consumer<String> onSelect); }
    public record Entry(String property, String label, Function<String, String> summary, Picker picker) {
        /**
         * Passes an empty string to the summary for a null value, and returns an empty string if
         * the summary returns null, so captions are never null.
         */
        public String caption(String value) { String s = summary.apply(value == null ? "" : value); return s == null ? "" : s; }
    }
    private static final Map<String, Entry> PICKERS = new LinkedHashMap<>();
    public static synchronized void register(String key, String property, String label, Function<String, String> summary, Picker picker) {
        // property must look like an identifier: a letter or underscore, then letters, digits or
        // underscores. "targetId" passes, while "9x" and "a-b" throw.
        if (key == null || key.isBlank() || property == null || !property.matches("[A-Za-z_][A-Za-z0-9_]*") || label == null || label.isBlank() || summary == null || picker == null) throw new IllegalArgumentException("action target picker");
        // Duplicate keys throw, and the first entry stays.
        if (PICKERS.putIfAbsent(key, new Entry(property, label, summary, picker)) != null) throw new IllegalStateException("Action target picker already registered: " + key);
        if (LegacyDrmApi.owned(key)) {
            LegacyDrmApi.publish(DialogueActionTargetPickerRegistry.class, "register",
                    new Class<?>[]{String.class, String.class, String.class, Function.class, Picker.class},
                    key, property, label, summary, picker);
        }
    }
    public static synchronized Optional<Entry> find(String key) { return Optional.ofNullable(PICKERS.get(key)); }
    private DialogueActionTargetPickerRegistry() { }
}
