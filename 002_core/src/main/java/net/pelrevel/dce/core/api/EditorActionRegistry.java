/*
 * Maps editor/action id pairs to handlers and routes incoming requests to them. register stores a
 * handler under a normalized "editor/action" key and replaces any earlier handler. dispatch looks
 * the handler up under the class lock and runs it outside the lock.
 */
package net.pelrevel.dce.core.api;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.server.level.ServerPlayer;

public final class EditorActionRegistry {
    private static final Map<String, EditorActionHandler> HANDLERS = new LinkedHashMap<>();

    private EditorActionRegistry() {
    }

    public static synchronized void register(String editorId, String actionId, EditorActionHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("editor action handler is null");
        }
        HANDLERS.put(key(editorId, actionId), handler);
        // Checked with the raw editorId, not the normalized key.
        if (LegacyDrmApi.owned(editorId)) {
            LegacyDrmApi.publish(
                    EditorActionRegistry.class,
                    "register",
                    new Class<?>[] {String.class, String.class, EditorActionHandler.class},
                    editorId,
                    actionId,
                    handler
            );
        }
    }

    public static synchronized Optional<EditorActionHandler> get(String editorId, String actionId) {
        return Optional.ofNullable(HANDLERS.get(key(editorId, actionId)));
    }

    /**
     * Returns false when no handler is registered and true after the handler runs. Handler
     * exceptions propagate, and a blank id throws IllegalArgumentException during lookup. A null
     * payload is passed on as an empty string.
     */
    public static boolean dispatch(ServerPlayer player, int entityId, String editorId, String actionId, String payloadJson) throws Exception {
        Optional<EditorActionHandler> handler = get(editorId, actionId);
        if (handler.isEmpty()) {
            return false;
        }
        handler.get().handle(new EditorActionContext(player, entityId, normalize(editorId), normalize(actionId), payloadJson == null ? "" : payloadJson));
        return true;
    }

    private static String key(String editorId, String actionId) {
        // Example: ("Quest Editor", "Save") gives "quest_editor/save"; the separator cannot clash
        // because normalize turns any slash into "_".
        return normalize(editorId) + "/" + normalize(actionId);
    }

    private static String normalize(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("editor action id is blank");
        return clean;
    }
}
