/*
 * Keeps GUI type descriptors in a static, insertion-ordered map keyed by their id. Register stores
 * each one under its id as given and passes owned ids on to LegacyDrmEditors.
 */
package net.pelrevel.dce.core.api;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.LegacyDrmEditors;

/** GUI types the GUI maker can author, by id; a repeated id replaces the earlier type. */
public final class GuiTypeRegistry {
    private static final Map<String, GuiTypeDescriptor> TYPES = new LinkedHashMap<>();

    private GuiTypeRegistry() {
    }

    public static void register(GuiTypeDescriptor descriptor) {
        if (descriptor == null) throw new IllegalArgumentException("GUI type descriptor is null");
        synchronized (GuiTypeRegistry.class) {
            TYPES.put(descriptor.id(), descriptor);
        }
        // The hand-off runs after the lock is released, so LegacyDrmEditors is called without
        // holding the registry's monitor.
        if (LegacyDrmApi.owned(descriptor.id())) LegacyDrmEditors.register(descriptor);
    }

    public static synchronized Optional<GuiTypeDescriptor> get(String id) {
        // Trims and lower-cases the requested id before the lookup; null is treated as empty.
        return Optional.ofNullable(TYPES.get(id == null ? "" : id.trim().toLowerCase(Locale.ROOT)));
    }
}
