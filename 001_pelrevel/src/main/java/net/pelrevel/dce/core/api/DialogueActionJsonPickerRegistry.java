/*
 * Holds at most one picker per action id, and accepts a picker only when DialogueActionRegistry
 * already knows its action type. Every method is synchronized on the class.
 */
package net.pelrevel.dce.core.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.LegacyDrmApi;

/** Registry of picker metadata for action-owned JSON properties. */
public final class DialogueActionJsonPickerRegistry {
    private static final Map<String, DialogueActionJsonPicker> PICKERS = new LinkedHashMap<>();

    private DialogueActionJsonPickerRegistry() {
    }

    public static synchronized void register(DialogueActionJsonPicker picker) {
        if (picker == null) throw new IllegalArgumentException("dialogue action JSON picker is null");
        if (DialogueActionRegistry.find(picker.actionId()).isEmpty()) {
            throw new IllegalStateException("dialogue action type is not registered: " + picker.actionId());
        }
        // A later picker for the same action replaces the earlier one; the key was already
        // normalized by the record constructor.
        PICKERS.put(picker.actionId(), picker);
        if (LegacyDrmApi.owned(picker.actionId())) {
            LegacyDrmApi.publish(
                    DialogueActionJsonPickerRegistry.class,
                    "register",
                    new Class<?>[] {DialogueActionJsonPicker.class},
                    picker
            );
        }
    }

    public static synchronized Optional<DialogueActionJsonPicker> find(String actionId) {
        // Lookup only trims and lowercases, with no underscore replacement, so "My Action" does
        // not find a picker stored as "my_action".
        return Optional.ofNullable(PICKERS.get(normalize(actionId)));
    }

    public static synchronized List<DialogueActionJsonPicker> all() {
        // Unmodifiable copy in registration order.
        return List.copyOf(PICKERS.values());
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
