/*
 * Resolves which dialogue node, choice or condition an editor works on inside a DialogueDocument's
 * JSON. currentNode chains currentName with nodeByName, and currentName reads the root's "current"
 * key and repairs it when it is blank or names no node. objectAt clamps an index into a JsonArray.
 * When the array is empty or the slot holds a non-object, it stores the fallback there, so the
 * caller edits an object that lives in the array. choiceAt and conditionAt pass it the document's
 * default choice or condition.
 */
package net.pelrevel.dce.core.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Small document-position helpers for the Dialogue editors.
 *
 * <p>This service never stores selection state; it only resolves the position a caller asks for and
 * fills in a missing or non-object entry when it has to.</p>
 */
public final class DialogueDocumentService {

	private DialogueDocumentService() {
	}

	public static JsonObject currentNode(DialogueDocument document) {
		return nodeByName(document, currentName(document));
	}

	public static JsonObject nodeByName(DialogueDocument document, String name) {
		if (document == null) return new JsonObject();
		JsonObject nodes = document.nodes();
		JsonElement found = nodes.get(name);
		if (found != null && found.isJsonObject()) return found.getAsJsonObject();
		return DialogueDocument.object(nodes, name == null || name.isBlank() ? "start" : name);
	}

	public static String currentName(DialogueDocument document) {
		if (document == null) return "start";
		JsonObject root = document.root();
		String current = DialogueDocument.string(root, "current", "");
		if (!current.isBlank() && document.nodes().has(current)) return current;
		List<String> names = nodeNames(document);
		String fallback = names.isEmpty() ? "start" : names.get(0);
		// The fallback is written back, so even a read updates the document. If "current" names a
		// deleted node and the nodes are {greet, end}, this returns "greet" and stores it; with no
		// nodes it stores "start".
		root.addProperty("current", fallback);
		return fallback;
	}

	public static List<String> nodeNames(DialogueDocument document) {
		if (document == null) return List.of();
		return new ArrayList<>(document.nodes().keySet());
	}

	public static JsonObject choiceAt(JsonArray choices, int index) {
		return objectAt(choices, DialogueEditorSelection.clampIndex(index, size(choices)), DialogueDocument.defaultChoice(""));
	}

	public static JsonObject conditionAt(JsonArray conditions, int index) {
		return objectAt(conditions, DialogueEditorSelection.clampIndex(index, size(conditions)), DialogueDocument.defaultCondition());
	}

	public static JsonObject objectAt(JsonArray array, int index, JsonObject fallback) {
		// A null array has nowhere to hold the fallback, so it is returned detached.
		if (array == null) return fallback == null ? new JsonObject() : fallback;
		if (array.size() == 0) {
			JsonObject created = fallback == null ? new JsonObject() : fallback;
			array.add(created);
			return created;
		}
		int safeIndex = DialogueEditorSelection.clampIndex(index, array.size());
		JsonElement current = array.get(safeIndex);
		if (current != null && current.isJsonObject()) return current.getAsJsonObject();
		JsonObject replacement = fallback == null ? new JsonObject() : fallback;
		array.set(safeIndex, replacement);
		return replacement;
	}

	private static int size(JsonArray array) {
		return array == null ? 0 : array.size();
	}
}
