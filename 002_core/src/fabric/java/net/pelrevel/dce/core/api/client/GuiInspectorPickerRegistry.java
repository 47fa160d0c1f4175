/*
 * Keeps a static table of inspector pickers keyed by component and field, joined as
 * "component|field". register adds each key once, and also passes the registration to
 * LegacyDrmApi.publish when LegacyDrmApi.owned reports the component. has, label and open look the
 * same key up. A field with no entry shows its raw value, and open does nothing for it.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.class_437;

/** Field-specific additions to the generic schema-driven inspector. */
@Environment(EnvType.CLIENT)
public final class GuiInspectorPickerRegistry {
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Picker {
        void open(class_437 parent, String current, Consumer<String> selected);
    }
    /**
     * Pairs the picker that opens a chooser with the function that turns a stored value into
     * display text.
     */
    @Environment(EnvType.CLIENT) private record Entry(Picker picker, Function<String, String> label) {}
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    public static synchronized void register(String component, String field, Picker picker,
                                             Function<String, String> label) {
        // A null picker, a null label or an already used key all throw the same exception;
        // putIfAbsent keeps the first registration and never replaces it.
        if (picker == null || label == null || ENTRIES.putIfAbsent(component + "|" + field,
                new Entry(picker, label)) != null) throw new IllegalStateException("Inspector picker already registered");
        if (LegacyDrmApi.owned(component)) {
            // Forwards the method name, the parameter types and the same four arguments so the
            // legacy side can repeat this registration.
            LegacyDrmApi.publish(GuiInspectorPickerRegistry.class, "register",
                new Class<?>[] {String.class, String.class, Picker.class, Function.class},
                component, field, picker, label);
        }
    }
    public static synchronized boolean has(String component, String field) {
        return ENTRIES.containsKey(component + "|" + field);
    }
    public static String label(String component, String field, String value) {
        // Only the map read holds the class lock; the label function runs after the lock is
        // released.
        Entry e; synchronized (GuiInspectorPickerRegistry.class) { e = ENTRIES.get(component + "|" + field); }
        return e == null ? value : e.label.apply(value);
    }
    public static void open(String component, String field, class_437 parent, String current,
                            Consumer<String> selected) {
        // The picker is invoked outside the lock, so a picker that registers or looks up entries
        // cannot block on this class.
        Entry e; synchronized (GuiInspectorPickerRegistry.class) { e = ENTRIES.get(component + "|" + field); }
        if (e != null) e.picker.open(parent, current, selected);
    }
    private GuiInspectorPickerRegistry() {}
}
