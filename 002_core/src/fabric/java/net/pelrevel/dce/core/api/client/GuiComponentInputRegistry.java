/*
 * Maps pairs of component type and GUI type to input handlers for clicks, scrolls and drags,
 * falling back to the handler registered for "componentType|*". Keys are the raw strings joined
 * with "|", with no normalization. Handler methods default to false, meaning not handled, so an
 * implementation overrides only the events it uses.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;

@Environment(EnvType.CLIENT)
public final class GuiComponentInputRegistry {
    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();

    private GuiComponentInputRegistry() {
    }

    /**
     * A null handler or an existing key throws; putIfAbsent leaves the earlier handler in place.
     * Publishing happens only after a successful insert.
     */
    public static synchronized void register(String componentType, String guiType, Handler handler) {
        String key = componentType + "|" + guiType;
        if (handler == null || HANDLERS.putIfAbsent(key, handler) != null) {
            throw new IllegalStateException("GUI input already registered: " + key);
        }
        if (LegacyDrmApi.owned(componentType)) {
            LegacyDrmApi.publish(
                    GuiComponentInputRegistry.class,
                    "register",
                    new Class<?>[]{String.class, String.class, Handler.class},
                    componentType,
                    guiType,
                    handler
            );
        }
    }

    /**
     * Returns false when no handler matches or the handler declines the event.
     */
    public static boolean click(String componentType, String guiType, Input input) {
        Handler handler = find(componentType, guiType);
        return handler != null && handler.click(input);
    }

    public static boolean scroll(String componentType, String guiType, Input input) {
        Handler handler = find(componentType, guiType);
        return handler != null && handler.scroll(input);
    }

    public static boolean drag(String componentType, String guiType, Input input) {
        Handler handler = find(componentType, guiType);
        return handler != null && handler.drag(input);
    }

    /**
     * An exact key wins; otherwise the wildcard entry is used, or null if neither exists.
     */
    private static synchronized Handler find(String componentType, String guiType) {
        return HANDLERS.getOrDefault(componentType + "|" + guiType, HANDLERS.get(componentType + "|*"));
    }

    @Environment(EnvType.CLIENT)
    public record Input(
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            double mouseX,
            double mouseY,
            int button,
            double scroll
    ) {
        /**
         * Half-open bounds: with x 10 and width 20, mouseX from 10 up to but not including 30
         * counts as inside.
         */
        public boolean inside() {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    @Environment(EnvType.CLIENT)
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
}
