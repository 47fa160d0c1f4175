/*
 * Maps dialogue action types, used as given, to an Entry. The Entry holds the action property the
 * picked text belongs to, a label, a function that turns a current value into a caption, and the
 * picker callback. register checks every argument and rejects duplicates, find reads under the
 * class lock, and owned types are also published.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.class_437;

/** Target pickers for dialogue action types; the picked value is passed around as text. */
@Environment(EnvType.CLIENT)
public final class DialogueActionTargetPickerRegistry {
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Picker {
        void open(class_437 parent, String current, Consumer<String> selected);
    }

    @Environment(EnvType.CLIENT)
    public record Entry(String property, String label, Function<String, String> summary,
                        Picker picker) {
        public String caption(String current) {
            // A null current value is passed to the summary as "", and a null summary result comes
            // back as "".
            String value = summary.apply(current == null ? "" : current);
            return value == null ? "" : value;
        }
    }
    private static final Map<String, Entry> PICKERS = new LinkedHashMap<>();

    public static synchronized void register(String type, String property, String label,
                                             Function<String, String> summary, Picker picker) {
        // The property must look like an identifier: a letter or underscore first, then letters,
        // digits or underscores. "targetId" passes, while "9x" and "target-id" are rejected.
        if (type == null || type.isBlank() || property == null
                || !property.matches("[A-Za-z_][A-Za-z0-9_]*")
                || label == null || label.isBlank() || summary == null || picker == null) {
            throw new IllegalArgumentException("action target picker");
        }
        // The first registration of a type wins. A second one throws and stores nothing.
        if (PICKERS.putIfAbsent(type, new Entry(property, label, summary, picker)) != null) {
            throw new IllegalStateException("Action target picker already registered: " + type);
        }
        if (LegacyDrmApi.owned(type)) {
            LegacyDrmApi.publish(
                    DialogueActionTargetPickerRegistry.class,
                    "register",
                    new Class<?>[]{String.class, String.class, String.class, Function.class, Picker.class},
                    type, property, label, summary, picker);
        }
    }

    public static synchronized Optional<Entry> find(String type) {
        // Type keys are not normalized, so lookups must match the registered case exactly.
        return Optional.ofNullable(PICKERS.get(type));
    }

    private DialogueActionTargetPickerRegistry() {
    }
}
