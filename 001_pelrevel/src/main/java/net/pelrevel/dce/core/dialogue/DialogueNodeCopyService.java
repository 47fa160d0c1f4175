/*
 * Copies selected dialogue nodes and their blueprint positions into a clipboard and pastes them
 * into a target document under fresh names. capture deep-copies each requested node, plus its
 * position stored under a "set/node" key, into ClipboardData. ClipboardData copies again on the
 * way in and on each read, so one clipboard can be pasted many times without sharing JSON with any
 * document. paste first reserves a new name for every clipboard node and then inserts the nodes
 * one by one. For each node it rewrites goto references between copied nodes through the rename
 * map, tags its meta with the target set, demotes extra start nodes and writes a shifted position.
 */
package net.pelrevel.dce.core.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain-state copy and paste operations for Dialogue node blueprints.
 *
 * <p>Pasted nodes receive new unique names, take the target set's name, and can never introduce a
 * second {@code start}.</p>
 */
public final class DialogueNodeCopyService {

	/**
	 * Coordinate shift added to both x and y, multiplied by the paste ordinal.
	 */
	private static final int PASTE_OFFSET = 24;

	private DialogueNodeCopyService() {
	}

	public static ClipboardData capture(DialogueDocument document, List<String> orderedNames,
			String sourceSet, JsonObject blueprintPositions) {
		if (document == null || orderedNames == null || orderedNames.isEmpty()) return ClipboardData.empty();
		JsonObject nodes = document.nodes();
		LinkedHashMap<String, JsonObject> copiedNodes = new LinkedHashMap<>();
		LinkedHashMap<String, JsonObject> copiedPositions = new LinkedHashMap<>();
		// Iteration follows the document's key order, not orderedNames; duplicate requests
		// collapse, and names absent from the document are skipped.
		Set<String> requested = new LinkedHashSet<>(orderedNames);
		for (String name : nodes.keySet()) {
			if (!requested.contains(name)) continue;
			JsonElement nodeElement = nodes.get(name);
			if (nodeElement == null || !nodeElement.isJsonObject()) continue;
			copiedNodes.put(name, nodeElement.getAsJsonObject().deepCopy());
			// Positions are keyed by cleaned set and node names, e.g. set "quests/town" and node
			// "old man" give "town/old_man".
			JsonElement position = blueprintPositions == null ? null : blueprintPositions.get(positionKey(sourceSet, name));
			if (position != null && position.isJsonObject()) copiedPositions.put(name, position.getAsJsonObject().deepCopy());
		}
		return new ClipboardData(sourceSet, copiedNodes, copiedPositions);
	}

	/**
	 * Pastes a previously captured clipboard once.
	 *
	 * @param pasteOrdinal repeated paste count; every repeat receives a larger coordinate offset
	 */
	public static PasteResult paste(DialogueDocument target, ClipboardData clipboard, String targetSet,
			JsonObject blueprintPositions, int pasteOrdinal) {
		if (target == null || clipboard == null || clipboard.isEmpty()) return PasteResult.empty();
		JsonObject targetNodes = target.nodes();
		// Seeded with the existing names and grown with each new name, so no pasted node
		// overwrites a target node or another pasted one.
		Set<String> reserved = new LinkedHashSet<>(targetNodes.keySet());
		LinkedHashMap<String, String> renameMap = new LinkedHashMap<>();
		// Every name is assigned before any node is inserted, because a node may reference a
		// clipboard node that comes later.
		for (String source : clipboard.nodeNames()) {
			String newName = uniqueCopyName(source, reserved);
			renameMap.put(source, newName);
			reserved.add(newName);
		}
		// Only the first pasted start node may stay a start, and only when the target has none;
		// the rest are demoted below.
		boolean startAvailable = !containsStartNode(targetNodes);
		List<String> pastedNames = new ArrayList<>();
		// Ordinal 0 or 1 gives 24 and ordinal 3 gives 72; negative ordinals count as 1.
		int offset = PASTE_OFFSET * Math.max(1, pasteOrdinal);
		for (String source : clipboard.nodeNames()) {
			String newName = renameMap.get(source);
			// node returns a new deep copy, so the edits below never reach the clipboard.
			JsonObject node = clipboard.node(source);
			if (node == null) continue;
			remapInternalReferences(node, renameMap);
			DialogueDocument.object(node, "meta").addProperty("setName", cleanSetName(targetSet));
			if ("start".equals(DialogueDocument.string(node, "type", "general"))) {
				if (startAvailable) startAvailable = false;
				else {
					node.addProperty("type", "general");
					// A start node demoted to general loses its routes.
					clear(DialogueDocument.array(node, "routes"));
				}
			}
			targetNodes.add(newName, node);
			pastedNames.add(newName);
			JsonObject sourcePosition = clipboard.position(source);
			// Nothing is written when the node had no captured position or no position map was
			// passed.
			if (sourcePosition != null && blueprintPositions != null) {
				JsonObject copiedPosition = sourcePosition.deepCopy();
				// Missing or non-integer coordinates count as 0, so such a node lands at (offset,
				// offset).
				copiedPosition.addProperty("x", intValue(sourcePosition, "x") + offset);
				copiedPosition.addProperty("y", intValue(sourcePosition, "y") + offset);
				blueprintPositions.add(positionKey(targetSet, newName), copiedPosition);
			}
		}
		return new PasteResult(pastedNames, renameMap);
	}

	/** Points route and action goto references at copied nodes to their new names. */
	private static void remapInternalReferences(JsonObject node, Map<String, String> renameMap) {
		// Only names that are keys of the rename map change; references to nodes outside the
		// clipboard keep their old target.
		for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
			if (!routeElement.isJsonObject()) continue;
			JsonObject route = routeElement.getAsJsonObject();
			String target = DialogueDocument.string(route, "goto", "");
			if (renameMap.containsKey(target)) route.addProperty("goto", renameMap.get(target));
			remapGotoActions(DialogueDocument.array(route, "actions"), renameMap);
		}
		for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
			if (!choiceElement.isJsonObject()) continue;
			remapGotoActions(DialogueDocument.array(choiceElement.getAsJsonObject(), "actions"), renameMap);
		}
		// Node-level actions are read only when they are present as an array.
		if (node.get("actions") instanceof JsonArray actions) remapGotoActions(actions, renameMap);
	}

	private static void remapGotoActions(JsonArray actions, Map<String, String> renameMap) {
		for (JsonElement actionElement : actions) {
			if (!actionElement.isJsonObject()) continue;
			JsonObject action = actionElement.getAsJsonObject();
			String target = DialogueDocument.string(action, "value", "");
			if ("goto".equals(DialogueDocument.string(action, "type", "")) && renameMap.containsKey(target)) {
				action.addProperty("value", renameMap.get(target));
			}
		}
	}

	/**
	 * Detects a start node by its "type" field, not by its name.
	 */
	private static boolean containsStartNode(JsonObject nodes) {
		for (String name : nodes.keySet()) {
			JsonElement element = nodes.get(name);
			if (element != null && element.isJsonObject()
					&& "start".equals(DialogueDocument.string(element.getAsJsonObject(), "type", ""))) return true;
		}
		return false;
	}

	/**
	 * E.g. "intro" with "intro_copy" already reserved yields "intro_copy_2"; a name with no
	 * allowed characters becomes "dialogue_copy".
	 */
	private static String uniqueCopyName(String source, Set<String> reserved) {
		String cleaned = cleanNodeName(source);
		String base = (cleaned.isBlank() ? "dialogue" : cleaned) + "_copy";
		if (!reserved.contains(base)) return base;
		for (int suffix = 2; ; suffix++) {
			String candidate = base + "_" + suffix;
			if (!reserved.contains(candidate)) return candidate;
		}
	}

	private static String positionKey(String setName, String nodeName) {
		return cleanSetName(setName) + "/" + cleanNodeName(nodeName);
	}

	/**
	 * Backslashes become slashes and only the last path segment is kept: " a\b " gives "b", while
	 * "a/" or a blank value gives "default_set".
	 */
	private static String cleanSetName(String raw) {
		String value = raw == null ? "" : raw.replace('\\', '/').trim();
		while (value.startsWith("/")) value = value.substring(1);
		int slash = value.lastIndexOf('/');
		value = slash >= 0 ? value.substring(slash + 1) : value;
		return value.isBlank() ? "default_set" : value;
	}

	/**
	 * Spaces become underscores first, then every character other than ASCII letters, digits, '_',
	 * '-' and '.' is dropped, e.g. "Café bar!" gives "Caf_bar".
	 */
	private static String cleanNodeName(String raw) {
		String value = raw == null ? "" : raw.trim().replace(' ', '_');
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '-' || c == '.') out.append(c);
		}
		return out.toString();
	}

	private static int intValue(JsonObject object, String key) {
		JsonElement element = object == null ? null : object.get(key);
		if (element == null || !element.isJsonPrimitive()) return 0;
		// getAsInt throws on a non-numeric string such as "abc", and that case also yields 0.
		try { return element.getAsInt(); } catch (RuntimeException ignored) { return 0; }
	}

	private static void clear(JsonArray array) {
		while (array.size() > 0) array.remove(array.size() - 1);
	}

	/** Deeply copied node/position pairs with their original declaration order. */
	public static final class ClipboardData {
		/**
		 * Shared instance returned by empty() and by capture when its input is missing.
		 */
		private static final ClipboardData EMPTY = new ClipboardData("", Map.of(), Map.of());
		private final String sourceSet;
		private final LinkedHashMap<String, JsonObject> nodes;
		private final LinkedHashMap<String, JsonObject> positions;

		/**
		 * Entries with a null key or value are dropped while copying.
		 */
		private ClipboardData(String sourceSet, Map<String, JsonObject> nodes, Map<String, JsonObject> positions) {
			this.sourceSet = sourceSet == null ? "" : sourceSet;
			this.nodes = deepCopy(nodes);
			this.positions = deepCopy(positions);
		}

		public static ClipboardData empty() { return EMPTY; }
		public boolean isEmpty() { return nodes.isEmpty(); }
		public int size() { return nodes.size(); }
		public String sourceSet() { return sourceSet; }
		/**
		 * The order is the document's key order at capture time.
		 */
		public List<String> nodeNames() { return Collections.unmodifiableList(new ArrayList<>(nodes.keySet())); }
		/**
		 * Each read hands out a fresh copy, so callers may mutate it.
		 */
		private JsonObject node(String name) { JsonObject value = nodes.get(name); return value == null ? null : value.deepCopy(); }
		private JsonObject position(String name) { JsonObject value = positions.get(name); return value == null ? null : value.deepCopy(); }

		private static LinkedHashMap<String, JsonObject> deepCopy(Map<String, JsonObject> source) {
			LinkedHashMap<String, JsonObject> copy = new LinkedHashMap<>();
			if (source == null) return copy;
			for (Map.Entry<String, JsonObject> entry : source.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					copy.put(entry.getKey(), entry.getValue().deepCopy());
				}
			}
			return copy;
		}
	}

	/** Pasted names plus the old-to-new name mapping. */
	public static final class PasteResult {
		private static final PasteResult EMPTY = new PasteResult(List.of(), Map.of());
		private final List<String> pastedNames;
		private final Map<String, String> renameMap;

		private PasteResult(List<String> pastedNames, Map<String, String> renameMap) {
			this.pastedNames = List.copyOf(pastedNames);
			this.renameMap = Collections.unmodifiableMap(new LinkedHashMap<>(renameMap));
		}

		public static PasteResult empty() { return EMPTY; }
		public boolean isEmpty() { return pastedNames.isEmpty(); }
		public List<String> pastedNames() { return pastedNames; }
		public Map<String, String> renameMap() { return renameMap; }
	}
}
