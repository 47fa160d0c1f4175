/*
 * Makes named values visible to code on the current thread until the scope closes, meant for
 * try-with-resources.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Map;

public final class GuiBindingScope implements AutoCloseable {
    private static final ThreadLocal<Map<String, Object>> CURRENT =
            ThreadLocal.withInitial(Map::of);
    /**
     * The field initializer runs before the constructor swaps the map, so close restores the
     * enclosing scope. Nested scopes must close in reverse order.
     */
    private final Map<String, Object> previous = CURRENT.get();

    private GuiBindingScope(Map<String, Object> values) {
        CURRENT.set(Map.copyOf(values));
    }

    public static GuiBindingScope open(Map<String, Object> values) {
        return new GuiBindingScope(values);
    }

    public static <T> T get(String key, Class<T> type) {
        Object value = CURRENT.get().get(key);
        // Null for a missing key or for a value of another type.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
