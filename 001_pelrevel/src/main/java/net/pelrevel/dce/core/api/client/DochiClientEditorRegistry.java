/*
 * Holds three kinds of client editor openers (plain, source-mode and target), each in its own map
 * keyed by lowercased editor id. Registration is dropped silently when
 * DrmExtensionOwnership.accepts rejects the id. For ids that LegacyDrmApi.owned accepts, a wrapped
 * opener is also published. The open methods look up an opener under the class lock, run it after
 * the lock is released, and report whether one was found.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.api.DrmExtensionOwnership;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

public final class DochiClientEditorRegistry {
    private static final Map<String, EditorOpenAction> OPENERS = new LinkedHashMap<>();
    private static final Map<String, EditorSourceOpenAction> SOURCE_OPENERS = new LinkedHashMap<>();
    private static final Map<String, EditorOpenAction> TARGET_OPENERS = new LinkedHashMap<>();

    private DochiClientEditorRegistry() {
    }

    public static synchronized void register(String editorId, EditorOpenAction opener) {
        if (opener == null) {
            throw new IllegalArgumentException("editor opener is null");
        }
        // A rejected id returns without storing or publishing anything. An accepted id replaces
        // any opener already stored under it.
        if (!DrmExtensionOwnership.accepts(editorId)) {
            return;
        }
        OPENERS.put(normalize(editorId), opener);
        publish(editorId, "register", opener);
    }

    public static synchronized void registerSource(String editorId, EditorSourceOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("editor source opener is null");
        if (!DrmExtensionOwnership.accepts(editorId)) return;
        SOURCE_OPENERS.put(normalize(editorId), opener);
        if (LegacyDrmApi.owned(editorId)) {
            // The published opener hands LegacyDrmClientHost.open a task that calls the original
            // opener, while the local map keeps the unwrapped opener.
            EditorSourceOpenAction hosted = (source, document, mode) -> LegacyDrmClientHost.open(
                    () -> opener.open(source, document, mode));
            LegacyDrmApi.publish(DochiClientEditorRegistry.class, "registerSource",
                    new Class<?>[]{String.class, EditorSourceOpenAction.class}, editorId, hosted);
        }
    }

    public static synchronized void registerTarget(String editorId, EditorOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("editor target opener is null");
        if (!DrmExtensionOwnership.accepts(editorId)) return;
        TARGET_OPENERS.put(normalize(editorId), opener);
        publish(editorId, "registerTarget", opener);
    }

    /** LegacyDrmApi 소유 editor의 opener를 LegacyDrmClientHost로 감싸 게시한다. cobblebike editor는 제외한다. */
    private static void publish(String editorId, String method, EditorOpenAction opener) {
        // The comparison uses the editor id as passed, without normalization, so only that exact
        // spelling is excluded.
        if (!LegacyDrmApi.owned(editorId) || "cobble_npc:cobblebike_editor".equals(editorId)) return;
        EditorOpenAction hosted = (source, document) -> LegacyDrmClientHost.open(
                () -> opener.open(source, document));
        LegacyDrmApi.publish(DochiClientEditorRegistry.class, method,
                new Class<?>[]{String.class, EditorOpenAction.class}, editorId, hosted);
    }

    public static synchronized Optional<EditorOpenAction> get(String editorId) {
        return Optional.ofNullable(OPENERS.get(normalize(editorId)));
    }

    public static synchronized Optional<EditorSourceOpenAction> getSource(String editorId) {
        return Optional.ofNullable(SOURCE_OPENERS.get(normalize(editorId)));
    }

    public static synchronized Optional<EditorOpenAction> getTarget(String editorId) {
        return Optional.ofNullable(TARGET_OPENERS.get(normalize(editorId)));
    }

    public static boolean open(String editorId, int sourceEntityId, DialogueDocument sourceDocument) {
        // Returns false with no side effects when no plain opener is registered.
        Optional<EditorOpenAction> opener = get(editorId);
        opener.ifPresent(action -> action.open(sourceEntityId, sourceDocument));
        return opener.isPresent();
    }

    public static boolean openSource(String editorId, int sourceEntityId,
            DialogueDocument sourceDocument, String sourceMode) {
        Optional<EditorSourceOpenAction> action = getSource(editorId);
        if (action.isPresent()) {
            // The source mode is trimmed and lowercased before the opener sees it. With no source
            // opener, the call falls back to the plain opener, which does not receive the mode.
            action.get().open(sourceEntityId, sourceDocument, normalize(sourceMode));
            return true;
        }
        return open(editorId, sourceEntityId, sourceDocument);
    }

    public static boolean openTarget(String editorId, int sourceEntityId, DialogueDocument sourceDocument) {
        // Target openers are kept apart from plain ones, and there is no fallback here.
        Optional<EditorOpenAction> opener = getTarget(editorId);
        opener.ifPresent(action -> action.open(sourceEntityId, sourceDocument));
        return opener.isPresent();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
