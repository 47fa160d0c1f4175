/*
 * Holds the name of at most one in-flight editor request, with an empty string meaning idle. begin
 * claims the slot and complete releases it. accepts decides which incoming replies to handle:
 * "list" and "score_targets" always, others only when they match the pending action.
 */
package net.pelrevel.dce.core.client;

/** Single-flight state for requests initiated by the quest editor. */
final class QuestEditorRequestState {
    private String pending = "";

    boolean busy() {
        return !pending.isEmpty();
    }

    boolean blocksEditing() {
        return pending.equals("save") || pending.equals("load");
    }

    boolean begin(String action) {
        if (busy() || action == null || action.isBlank()) {
            return false;
        }
        pending = action;
        return true;
    }

    boolean accepts(String action) {
        return "list".equals(action) || "score_targets".equals(action) || (busy() && pending.equals(action));
    }

    void complete(String action) {
        // A reply for any other action leaves the pending request in place.
        if (pending.equals(action)) {
            pending = "";
        }
    }
}
