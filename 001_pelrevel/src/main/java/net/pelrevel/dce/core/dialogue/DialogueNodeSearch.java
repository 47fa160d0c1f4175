/*
 * Filters a dialogue document's node names by a search query, optionally limited to the
 * neighbourhood of one seed node. names builds a text haystack for each node from its name, its
 * text and its choice labels. It adds translations for entries whose translation flag is set. A
 * node is kept only when every whitespace-separated query term occurs in that haystack after
 * formatting codes are stripped and case is folded. relatedNames limits the candidates to the
 * seed, the nodes it reaches by internal goto and the nodes that reach it, one hop each way.
 */
package net.pelrevel.dce.core.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Shared node text matching and relation resolution for the Dialogue editors.
 *
 * <p>본문과 선택지의 원문 및 값이 있는 번역을 검색한다. 번역 함수는 호출자가 주입하며, 결과는 입력 노드의
 * JSON 키 순서를 보존한다.</p>
 */
public final class DialogueNodeSearch {
	/**
	 * Matches § or & followed by a digit or a letter a–f, k–o or r in either case, e.g. "&aHello"
	 * normalizes to "hello".
	 */
	private static final Pattern LEGACY_CODE = Pattern.compile("(?i)[\u00a7&][0-9a-fk-or]");

	private DialogueNodeSearch() {
	}

	public static List<String> names(DialogueDocument document, String query,
			String seedName, Function<String, String> translator) {
		if (document == null) return List.of();
		JsonObject nodes = document.nodes();
		// A null set means no restriction; a seed that names no node gives an empty set and so no
		// matches.
		Set<String> visible = seedName == null || seedName.isBlank()
				? null : relatedNames(nodes, seedName);
		String normalizedQuery = normalize(query).trim();
		// An empty or blank query has no terms, so every visible node matches.
		String[] terms = normalizedQuery.isEmpty() ? new String[0] : normalizedQuery.split("\\s+");
		List<String> matches = new ArrayList<>();
		for (String name : nodes.keySet()) {
			if (visible != null && !visible.contains(name)) continue;
			JsonObject node = object(nodes.get(name));
			// Fields are joined with newlines, and terms never contain whitespace, so one term
			// cannot match across two fields.
			StringBuilder haystack = new StringBuilder(name);
			appendText(haystack, node, "text", "textTranslationKey", translator);
			for (JsonElement choiceElement : array(node, "choice")) {
				appendText(haystack, object(choiceElement), "label", "labelTranslationKey", translator);
			}
			String content = normalize(haystack.toString());
			boolean allTermsMatch = true;
			for (String term : terms) if (!content.contains(term)) { allTermsMatch = false; break; }
			if (allTermsMatch) matches.add(name);
		}
		return List.copyOf(matches);
	}

	private static Set<String> relatedNames(JsonObject nodes, String seedName) {
		Set<String> related = new LinkedHashSet<>();
		if (!nodes.has(seedName)) return related;
		related.add(seedName);
		for (String source : nodes.keySet()) {
			Set<String> targets = internalTargets(object(nodes.get(source)));
			if (source.equals(seedName)) related.addAll(targets);
			if (targets.contains(seedName)) related.add(source);
		}
		// Drops targets that name no existing node.
		related.retainAll(nodes.keySet());
		return related;
	}

	private static Set<String> internalTargets(JsonObject node) {
		Set<String> targets = new LinkedHashSet<>();
		for (JsonElement routeElement : array(node, "routes")) {
			JsonObject route = object(routeElement);
			// A route with no actionType or linkMode counts as an internal goto.
			if ("goto".equals(string(route, "actionType", "goto")) && internal(route)) {
				targets.add(string(route, "goto", ""));
			}
		}
		addActionTargets(targets, array(node, "actions"));
		for (JsonElement choiceElement : array(node, "choice")) {
			addActionTargets(targets, array(object(choiceElement), "actions"));
		}
		// Empty targets from missing goto or value fields are discarded.
		targets.remove("");
		return targets;
	}

	private static void addActionTargets(Set<String> targets, JsonArray actions) {
		for (JsonElement actionElement : actions) {
			JsonObject action = object(actionElement);
			if ("goto".equals(string(action, "type", "")) && internal(action)) {
				targets.add(string(action, "value", ""));
			}
		}
	}

	private static boolean internal(JsonObject object) {
		return "internal".equals(string(object, "linkMode", "internal"));
	}

	private static void appendText(StringBuilder out, JsonObject owner, String textKey,
			String translationKey, Function<String, String> translator) {
		String raw = string(owner, textKey, "");
		out.append('\n').append(raw);
		// The raw text is passed to the translator as its key; a null translation adds nothing.
		if (translator == null || !DialogueDocument.bool(owner, translationKey, false)) return;
		String translated = translator.apply(raw);
		if (translated != null) out.append('\n').append(translated);
	}

	private static String normalize(String value) {
		return LEGACY_CODE.matcher(value == null ? "" : value).replaceAll("").toLowerCase(Locale.ROOT);
	}

	private static JsonObject object(JsonElement value) {
		return value == null || !value.isJsonObject() ? new JsonObject() : value.getAsJsonObject();
	}

	private static JsonArray array(JsonObject owner, String key) {
		JsonElement value = owner.get(key);
		return value == null || !value.isJsonArray() ? new JsonArray() : value.getAsJsonArray();
	}

	private static String string(JsonObject owner, String key, String fallback) {
		JsonElement value = owner.get(key);
		return value == null || !value.isJsonPrimitive() ? fallback : value.getAsString();
	}
}
