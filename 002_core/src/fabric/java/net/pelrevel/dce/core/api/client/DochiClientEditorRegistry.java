/*
 * Keeps three client-side tables of editor openers, keyed by trimmed lower-case editor id: plain
 * openers, source openers that also take a context string, and target openers. Each register call
 * first asks DrmExtensionOwnership.accepts, and when it refuses, the opener is silently dropped.
 * Ids that LegacyDrmApi reports as owned are also published, with the opener wrapped so that it
 * runs through LegacyDrmClientHost.open, while the maps hold the unwrapped opener. The open
 * methods look up an opener under the class lock and run it outside the lock. openSource falls
 * back to the plain opener when no source opener exists.
 */
package net.pelrevel.dce.core.api.client;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.api.DrmExtensionOwnership;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

/** Editor screen openers keyed by normalized editor id. */
@Environment(EnvType.CLIENT)
public final class DochiClientEditorRegistry {
    private static final Map<String, EditorOpenAction> OPENERS = new LinkedHashMap<>();
    private static final Map<String, EditorSourceOpenAction> SOURCE_OPENERS = new LinkedHashMap<>();
    private static final Map<String, EditorOpenAction> TARGET_OPENERS = new LinkedHashMap<>();

    private DochiClientEditorRegistry() {
    }

    /**
     * A later registration for the same id replaces the earlier one; unlike the other registries,
     * nothing is thrown.
     */
    public static synchronized void register(String editorId, EditorOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("editor opener is null");
        // A refused id returns without storing the opener or throwing, so callers can't tell it
        // was dropped.
        if (!DrmExtensionOwnership.accepts(editorId)) return;
        OPENERS.put(normalize(editorId), opener);
        // publish receives the raw editorId rather than the normalized key.
        publish(editorId, "register", opener);
    }

    public static synchronized void registerSource(String editorId, EditorSourceOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("editor source opener is null");
        if (!DrmExtensionOwnership.accepts(editorId)) return;
        SOURCE_OPENERS.put(normalize(editorId), opener);
        if (LegacyDrmApi.owned(editorId)) {
            // Wraps the opener so that, on the published path, opening goes through
            // LegacyDrmClientHost.open instead of calling the opener directly.
            EditorSourceOpenAction hosted =
                    (entityId, document, context) ->
                            LegacyDrmClientHost.open(() -> opener.open(entityId, document, context));
            LegacyDrmApi.publish(
                    DochiClientEditorRegistry.class,
                    "registerSource",
                    new Class<?>[]{String.class, EditorSourceOpenAction.class},
                    editorId,
                    hosted);
        }
    }

    public static synchronized void registerTarget(String editorId, EditorOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("editor target opener is null");
        if (!DrmExtensionOwnership.accepts(editorId)) return;
        TARGET_OPENERS.put(normalize(editorId), opener);
        publish(editorId, "registerTarget", opener);
    }

    private static void publish(String editorId, String methodName, EditorOpenAction opener) {
        // Publishing is skipped for ids that are not owned, and for this one id, which is compared
        // against the raw, un-normalized editorId.
        if (!LegacyDrmApi.owned(editorId)
                || "cobble_npc:cobblebike_editor".equals(editorId)) return;
        EditorOpenAction hosted =
                (entityId, document) ->
                        LegacyDrmClientHost.open(() -> opener.open(entityId, document));
        LegacyDrmApi.publish(
                DochiClientEditorRegistry.class,
                methodName,
                new Class<?>[]{String.class, EditorOpenAction.class},
                editorId,
                hosted);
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

    public static boolean open(String editorId, int entityId, DialogueDocument document) {
        Optional<EditorOpenAction> opener = get(editorId);
        // get takes the lock, and the action runs after the lock is released; the return value
        // reports whether an opener was found.
        opener.ifPresent(action -> action.open(entityId, document));
        return opener.isPresent();
    }

    public static boolean openSource(
            String editorId, int entityId, DialogueDocument document, String context) {
        Optional<EditorSourceOpenAction> sourceOpener = getSource(editorId);
        if (sourceOpener.isPresent()) {
            // The context is trimmed and lower-cased, with null becoming "".
            sourceOpener.get().open(entityId, document, normalize(context));
            return true;
        }
        // Without a source opener, the plain opener is tried and the context is dropped. false
        // means neither opener exists.
        return open(editorId, entityId, document);
    }

    public static boolean openTarget(String editorId, int entityId, DialogueDocument document) {
        // Target openers have no fallback, so a missing one returns false.
        Optional<EditorOpenAction> opener = getTarget(editorId);
        opener.ifPresent(action -> action.open(entityId, document));
        return opener.isPresent();
    }

    private static String normalize(String value) {
        // For example "  Mod:Editor " becomes "mod:editor", and null becomes "".
        return value == null ? "" : value.trim()
                .toLowerCase(java.util.Locale.ROOT);
    }
}
