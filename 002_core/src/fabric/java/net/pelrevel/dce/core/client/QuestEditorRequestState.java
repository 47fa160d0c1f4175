/*
 * Holds one pending request id, with the empty string meaning idle; begin refuses a second request
 * or a blank id, and complete clears only a matching id.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Tracks the single pending editor request. */
@Environment(EnvType.CLIENT)
final class QuestEditorRequestState {
    private String pending = "";

    boolean busy() {
        return !pending.isEmpty();
    }

    boolean blocksEditing() {
        return pending.equals("save") || pending.equals("load");
    }

    boolean begin(String requestId) {
        if (busy() || requestId == null || requestId.isBlank()) return false;
        pending = requestId;
        return true;
    }

    boolean accepts(String action) {
        // list and score_targets replies are accepted even when nothing or another request is
        // pending.
        return "list".equals(action) || "score_targets".equals(action)
                || (busy() && pending.equals(action));
    }

    void complete(String action) {
        if (pending.equals(action)) pending = "";
    }
}
