/*
 * Keeps a process-wide map from objective type strings to editors. register fills it and find
 * reads it, and the concurrent map allows both to run from different threads. Each type can be
 * registered only once. When LegacyDrmApi.owned reports a type, its registration is also passed to
 * LegacyDrmApi.publish.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.client.gui.screens.Screen;

public final class QuestObjectiveEditorRegistry {
    private static final Map<String, Editor> VALUES = new ConcurrentHashMap<>();

    private QuestObjectiveEditorRegistry() {}

    public interface Editor {
        String labelKey();

        String summary(JsonObject objective);

        /**
         * Defaults to an empty string, so editors that have no separate current value need not
         * override this.
         */
        default String currentValue(JsonObject objective) {
            return "";
        }

        void open(Screen parent, JsonObject objective, Runnable restorePreview);
    }

    public static void register(String type, Editor editor) {
        // putIfAbsent checks for a duplicate and inserts in one atomic step, and a duplicate
        // leaves the first editor in place. A null editor or a null type throws
        // NullPointerException.
        if (VALUES.putIfAbsent(type, Objects.requireNonNull(editor)) != null) {
            throw new IllegalStateException("Duplicate objective editor: " + type);
        }
        if (LegacyDrmApi.owned(type)) {
            LegacyDrmApi.publish(QuestObjectiveEditorRegistry.class, "register", new Class<?>[] {String.class, Editor.class}, type, editor);
        }
    }

    public static Editor find(String type) {
        return VALUES.get(type);
    }
}
