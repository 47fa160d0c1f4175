/*
 * Lets a GUI component take click, scroll and drag input through a Handler registered under a
 * component id and GUI type, with "*" as the type that serves any GUI. Keys are the raw strings
 * joined with "|", without the normalization the renderer registry applies. Each dispatch returns
 * false when no handler exists, and otherwise returns the handler's own answer.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;

/** Optional input handlers for GUI component renderers. */
public final class GuiComponentInputRegistry {

    private GuiComponentInputRegistry() {
    }

    /**
     * Every method defaults to false, so a handler overrides only the events it consumes.
     */
    public interface Handler {
        default boolean click(Input input) {
            return false;
        }

        default boolean scroll(Input input) {
            return false;
        }

        default boolean drag(Input input) {
            return false;
        }
    }

    /**
     * Event data: the component's JSON element, its bounds, the mouse position, the button and the
     * scroll delta.
     */
    public record Input(
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            double mouseX,
            double mouseY,
            int button,
            double scroll) {
        /**
         * Half-open: the x and y edges are inside, and x + width and y + height are not.
         */
        public boolean inside() {
            return mouseX >= x
                    && mouseX < x + width
                    && mouseY >= y
                    && mouseY < y + height;
        }
    }

    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();

    public static synchronized void register(String id, String guiType, Handler handler) {
        String key = id + "|" + guiType;
        // A null handler and a used key both throw IllegalStateException. For null, putIfAbsent is
        // skipped, so the table stays unchanged.
        if (handler == null || HANDLERS.putIfAbsent(key, handler) != null) {
            throw new IllegalStateException("GUI input already registered: " + key);
        }
        if (LegacyDrmApi.owned(id)) {
            LegacyDrmApi.publish(
                    GuiComponentInputRegistry.class,
                    "register",
                    new Class<?>[] { String.class, String.class, Handler.class },
                    id,
                    guiType,
                    handler);
        }
    }

    public static boolean click(String id, String guiType, Input input) {
        Handler handler = find(id, guiType);
        return handler != null && handler.click(input);
    }

    public static boolean scroll(String id, String guiType, Input input) {
        Handler handler = find(id, guiType);
        return handler != null && handler.scroll(input);
    }

    public static boolean drag(String id, String guiType, Input input) {
        Handler handler = find(id, guiType);
        return handler != null && handler.drag(input);
    }

    private static synchronized Handler find(String id, String guiType) {
        // Tries the exact key first, then the "id|*" entry, and returns null if neither exists.
        // The lock covers only this lookup, and the handler runs after it is released.
        return HANDLERS.getOrDefault(id + "|" + guiType, HANDLERS.get(id + "|*"));
    }
}
