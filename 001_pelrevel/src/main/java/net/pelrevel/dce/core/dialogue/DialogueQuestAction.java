/*
 * Classifies dialogue action types that touch quests and reads or writes the quest and objective
 * ids stored on an action object. The built-in type names are fixed, while add-on objective types
 * accumulate in a concurrent set through registerObjectiveAction. Readers accept older keys, and
 * setters remove those keys and write only the current one.
 */
package net.pelrevel.dce.core.dialogue;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.dce.core.LegacyDrmApi;

public final class DialogueQuestAction {
	private static final Set<String> ADDON_OBJECTIVE_ACTIONS = ConcurrentHashMap.newKeySet();

	private DialogueQuestAction() {}

	public static void registerObjectiveAction(String actionType) {
		ADDON_OBJECTIVE_ACTIONS.add(actionType);
		// When LegacyDrmApi.owned accepts the type, the call is also passed to
		// LegacyDrmApi.publish with this method's name and parameter types.
		if (LegacyDrmApi.owned(actionType)) {
			LegacyDrmApi.publish(DialogueQuestAction.class, "registerObjectiveAction",
				new Class<?>[] { String.class }, actionType);
		}
	}

	public static boolean editable(String actionType) {
		return "quest_start".equals(actionType) || "quest_complete".equals(actionType)
			|| "quest_reset".equals(actionType) || objectiveAction(actionType);
	}

	public static boolean objectiveAction(String actionType) {
		// The null check matters because the concurrent key set throws NullPointerException on
		// contains(null).
		return "quest_objective_complete".equals(actionType)
			|| "quest_objective_reset".equals(actionType)
			|| actionType != null && ADDON_OBJECTIVE_ACTIONS.contains(actionType);
	}

	public static String objectiveId(JsonObject action) {
		return DialogueDocument.string(action, "objective",
			DialogueDocument.string(action, "objectiveId", "")).trim();
	}

	public static void setObjectiveId(JsonObject action, String objectiveId) {
		action.remove("objectiveId");
		action.addProperty("objective", objectiveId == null ? "" : objectiveId.trim());
	}

	public static String questId(JsonObject action) {
		// The first non-blank value of "quest", "questId" and "key" wins.
		for (String key : new String[] { "quest", "questId", "key" }) {
			String value = DialogueDocument.string(action, key, "").trim();
			if (!value.isBlank()) return value;
		}
		return "";
	}

	public static void setQuestId(JsonObject action, String questId) {
		action.remove("questId");
		action.remove("key");
		action.addProperty("quest", questId == null ? "" : questId.trim());
	}
}
