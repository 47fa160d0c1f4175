/*
 * Maps each component and field pair to a picker that opens a selection screen, plus a function
 * that turns a stored value into a display label. Entries can only be added, never replaced or
 * removed. Every map access holds the class lock, while label and open run the looked-up callbacks
 * after releasing it.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

/** Append-only custom picker registry for the GUI inspector. */
public final class GuiInspectorPickerRegistry {
    @FunctionalInterface public interface Picker {
        void open(Screen parent, String current, Consumer<String> selected);
    }
    private record Entry(Picker picker, Function<String,String> label) {}
    /**
     * Keys take the form component + "|" + field, and insertion order is kept.
     */
    private static final Map<String,Entry> ENTRIES = new LinkedHashMap<>();

    public static synchronized void register(
        String component, String field, Picker picker, Function<String,String> label
    ) {
        // A null picker or label fails before putIfAbsent runs, so nothing is stored. Both that
        // case and a duplicate key throw the same IllegalStateException.
        if(picker==null||label==null||ENTRIES.putIfAbsent(component+"|"+field,new Entry(picker,label))!=null) {
            throw new IllegalStateException("Inspector picker already registered");
        }
        // When LegacyDrmApi owns the component, the same registration is also forwarded through
        // publish with the matching argument signature.
        if(net.pelrevel.dce.core.LegacyDrmApi.owned(component)) {
            net.pelrevel.dce.core.LegacyDrmApi.publish(
                GuiInspectorPickerRegistry.class, "register",
                new Class<?>[]{String.class,String.class,Picker.class,Function.class},
                component, field, picker, label);
        }
    }

    public static synchronized boolean has(String component, String field) {
        return ENTRIES.containsKey(component+"|"+field);
    }

    /** Resolves a registered display name, returning the value unchanged when absent. */
    public static String label(String component, String field, String value) {
        Entry e;
        // The lock covers only the lookup. A missing entry returns the value as given.
        synchronized (GuiInspectorPickerRegistry.class) { e = ENTRIES.get(component+"|"+field); }
        return e == null ? value : e.label.apply(value);
    }

    public static void open(
        String component, String field, Screen parent, String current, Consumer<String> selected
    ) {
        Entry e;
        synchronized (GuiInspectorPickerRegistry.class) { e = ENTRIES.get(component+"|"+field); }
        // With no registered picker, nothing opens and the selected callback is never called.
        if(e!=null) e.picker.open(parent,current,selected);
    }

    private GuiInspectorPickerRegistry() {}
}
