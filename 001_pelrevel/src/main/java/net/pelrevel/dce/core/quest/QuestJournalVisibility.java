package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * A quest's "visibility" rules for the journal. Mode "after_dependencies" (the default) lists the
 * quest once its prerequisites no longer lock it; "hidden" keeps it out of the journal until the
 * player has started it. hideDetailsUntilActive lists it but as "???" until it is taken on, so a
 * player can see that something waits without learning what.
 */
public final class QuestJournalVisibility {
    private QuestJournalVisibility() {
    }

    public static boolean visible(JsonObject visibility, QuestState state) {
        String mode = QuestJson.string(visibility, "mode", "after_dependencies").trim().toLowerCase();
        if ("hidden".equals(mode)) return started(state);
        return state != QuestState.LOCKED;
    }

    public static boolean hideDetails(JsonObject visibility, QuestState state) {
        return QuestJson.bool(visibility, "hideDetailsUntilActive", false) && !started(state);
    }

    /**
     * Blanks everything that tells what the quest is about; ids, ordering and state stay so the
     * journal can still sort, select and accept it.
     */
    public static void redact(JsonObject entry) {
        entry.addProperty("title", "???");
        entry.addProperty("description", "");
        entry.add("descriptionStyles", new JsonArray());
        entry.add("objectives", new JsonArray());
        entry.add("rewards", new JsonArray());
        entry.addProperty("detailsHidden", true);
    }

    private static boolean started(QuestState state) {
        return state != null && state != QuestState.LOCKED && state != QuestState.AVAILABLE;
    }
}
