/*
 * Holds per-thread named values that get can read while a scope is open. Opening a scope replaces
 * the visible map rather than merging with it, and close restores the map seen at open, so scopes
 * must be closed in reverse order, as try-with-resources does.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class GuiBindingScope implements AutoCloseable {
    private static final ThreadLocal<Map<String, Object>> CURRENT = ThreadLocal.withInitial(Map::of);

    private final Map<String, Object> previous;

    private GuiBindingScope(Map<String, Object> values) {
        previous = CURRENT.get();
        // Map.copyOf takes a snapshot, so later changes to the caller's map are not seen. A null
        // map, key or value makes it throw.
        CURRENT.set(Map.copyOf(values));
    }

    public static GuiBindingScope open(Map<String, Object> values) {
        return new GuiBindingScope(values);
    }

    /**
     * Returns null when the path is absent or its value is not of the requested type.
     */
    public static <T> T get(String path, Class<T> type) {
        Object value = CURRENT.get().get(path);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
