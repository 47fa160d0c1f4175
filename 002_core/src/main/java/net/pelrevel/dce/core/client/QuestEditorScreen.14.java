package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.QuestObjectiveTypeRegistry;
import net.pelrevel.dce.core.api.QuestRewardTypeRegistry;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
	private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
	private final EditorLabelList completePickerRows = new EditorLabelList();
	private final List<PackEntry> packEntries = new ArrayList<>();
	private final List<ExternalEntry> externalEntries = new ArrayList<>();
	private final List<Diagnostic> importDiagnostics = new ArrayList<>();
	private final Set<String> expandedChapters = new LinkedHashSet<>();
	private final Set<String> pickerSelection = new LinkedHashSet<>();
	private QuestEditorLayout layout;
	private Overlay overlay = Overlay.NONE;
	private LoadSource loadSource = LoadSource.DRM;
	private String treeSearch = "";
	private String loadSearch = "";
	private String selectedPack = "";
	private Button inlinePickerAnchor;
	private int pickerScroll;
	private String pickerKey = "";
	private String pickerTitle = "";
	private String pickerSearch = "";
	private List<String> pickerValues = List.of();
	private boolean pickerMulti;
	private Consumer<Set<String>> pickerApply;
	private boolean pendingFieldDirty;
	private String status = "";

	@Environment(EnvType.CLIENT)
	private enum Overlay {
		NONE, LOAD, LOAD_PREVIEW, SAVE_AS, PICKER, CONFIRM, TEXT_STYLE, TEXT_ALIGNMENT
	}

	@Environment(EnvType.CLIENT)
	private enum LoadSource {
		DRM, CUSTOM_NPCS
	}

	@Environment(EnvType.CLIENT)
	private enum TreeKind {
		PACK, CHAPTER, QUEST
	}

	@Environment(EnvType.CLIENT)
	private record TreeEntry(TreeKind kind, String id, String parentId, String label) {}

	@Environment(EnvType.CLIENT)
	private record PackEntry(String id, String title, String revision, int questCount) {}

	@Environment(EnvType.CLIENT)
	private record ExternalEntry(String id, String category, String title, String description) {}

	@Environment(EnvType.CLIENT)
	private record Diagnostic(String severity, String path, String message) {}

	private void undo() {
		// Pending field edits are committed first so they are not lost by the history step; if the
		// commit fails, undo does nothing.
		if (!commitVisibleFields()) return;
		if (session.undo()) {
			pendingFieldDirty = false;
			status = q("status.undo", "Undo");
			this.init();
		}
	}

	private void redo() {
		// Same ordering as undo: commit, then step, and stop if the commit fails.
		if (!commitVisibleFields()) return;
		if (session.redo()) {
			pendingFieldDirty = false;
			status = q("status.redo", "Redo");
			this.init();
		}
	}

	private void openObjectiveTypePicker(JsonObject objective, String current) {
		List<String> values = QuestObjectiveTypeRegistry.all().stream().map(value -> value.id()).toList();
		openSinglePicker("objective.type", q("picker.objective_type", "Select Objective Type"), values, current, value -> resetObjectiveType(objective, value));
	}

	private void openRewardTypePicker(JsonObject reward, String current) {
		List<String> values = QuestRewardTypeRegistry.all().stream().map(value -> value.id()).toList();
		openSinglePicker("reward.type", q("picker.reward_type", "Select Reward Type"), values, current, value -> resetRewardType(reward, value));
	}

	private void openActionTypePicker(JsonObject action, String current) {
		// Navigation-style action ids are excluded from this list, and ftb_ ids are offered only
		// when QuestCompatClientService reports it is loaded.
		List<String> values = Arrays.stream(DialogueActionRegistry.ids()).filter(value -> !Set.of("goto",
				"close", "go_shop", "go_bank", "go_teleporter", "cobble_npc:go_battle", "dochi_minigames:play",
				"go_stat_builder").contains(value)).filter(value -> !value.startsWith("ftb_") || QuestCompatClientService.isLoaded()).toList();
		openSinglePicker("action.type", q("picker.action_type", "Select Action Type"), values, current, value -> resetActionType(action, value));
	}

	private void openDependencyPicker(JsonObject quest) {
		JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
		Set<String> selected = new LinkedHashSet<>();
		for (JsonElement element : QuestJson.array(prerequisites, "quests")) {
			try {
				// Stored prerequisites are normalized to full pack-qualified ids so they match the
				// picker values; malformed entries are skipped.
				selected.add(QuestJson.fullQuestId(session.document().packId(), element.getAsString()));
			} catch (RuntimeException ignored) {}
		}
		// The current quest is excluded so a quest cannot list itself as a prerequisite.
		List<String> values = session.document().questIds().stream().filter(id -> !id.equals(session.questId())).map(id -> session.document().packId() + ":" + id).toList();
		openPicker("quest.dependencies", q("picker.dependencies", "Select Prerequisite Quests"), values, selected, true, chosen -> {
			JsonArray array = new JsonArray();
			// Sorting gives a stable order in the saved array, whatever order the selection was
			// made in.
			chosen.stream().sorted().forEach(array::add);
			prerequisites.add("quests", array);
			quest.add("prerequisites", prerequisites);
		});
	}

	private void openSinglePicker(String key, String title, List<String> values, String current, java.util.function.Consumer<String> apply) {
		// Item keys bypass the list picker and open the item picker; the change goes through the
		// same beforeMutation/changed bracket.
		if (Set.of("objective.item", "reward.item", "action.item").contains(key)) {
			if (!commitVisibleFields()) return;
			DochiRpgMakerClientApi.openItemPicker(this, current, picked -> {
				session.beforeMutation("picker." + key);
				apply.accept(picked);
				session.changed();
				this.init();
			});
			return;
		}
		Set<String> selected = new LinkedHashSet<>();
		// A null or blank current value leaves nothing preselected.
		if (current != null && !current.isBlank()) selected.add(current);
		// A single picker applies only the first chosen value.
		openPicker(key, title, values, selected, false, chosen -> chosen.stream().findFirst().ifPresent(apply));
	}

	private void openPicker(String key, String title, List<String> values, Set<String> selected, boolean multi, java.util.function.Consumer<Set<String>> apply) {
		// Visible field edits are committed before the picker opens; if the commit fails, no
		// picker opens.
		if (!commitVisibleFields()) return;
		// Single-choice pickers with an anchor use the inline dropdown, which keeps the caller's
		// order; the overlay below sorts values case-insensitively.
		if (!multi && inlinePickerAnchor != null) {
			List<EditorInlineDropdown.Option> options = values.stream().filter(v -> v != null && !v.isBlank()).distinct().map(v -> new EditorInlineDropdown.Option(v, pickerValueLabel(key, v))).toList();
			EditorDropdownLayer.open(
				this,
				this.font,
				inlinePickerAnchor,
				options,
				selected == null ? "" : selected.stream().findFirst().orElse(""),
				layout.width,
				layout.height,
				renderScale(),
				value -> {
					session.beforeMutation("picker." + key);
					apply.accept(Set.of(value));
					session.changed();
					this.init();
				}
			);
			return;
		}
		pickerKey = key == null ? "" : key;
		pickerTitle = title == null ? "" : title;
		// Null and blank values are dropped and duplicates are collapsed before the list is shown.
		pickerValues = values == null ? List.of() : values.stream().filter(value -> value != null && !value.isBlank()).distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
		pickerSelection.clear();
		if (selected != null) pickerSelection.addAll(selected);
		pickerMulti = multi;
		pickerApply = apply;
		pickerSearch = "";
		pickerScroll = 0;
		completePickerRows.reset();
		overlay = Overlay.PICKER;
		this.init();
	}

	private void applyPicker() {
		// An empty selection applies nothing, but the picker still closes.
		if (pickerApply != null && !pickerSelection.isEmpty()) {
			session.beforeMutation("picker." + pickerKey);
			// A copy is passed because closePicker clears pickerSelection right after.
			pickerApply.accept(Set.copyOf(pickerSelection));
			session.changed();
		}
		closePicker();
	}

	private void closePicker() {
		overlay = Overlay.NONE;
		pickerApply = null;
		pickerKey = "";
		pickerValues = List.of();
		pickerSelection.clear();
		this.init();
	}

	private void resetObjectiveType(JsonObject objective, String selected) {
		String id = QuestJson.string(objective, "id", "objective");
		String title = QuestJson.plainText(objective.get("title"), id);
		// required is clamped to at least 1, so a stored 0 or negative value becomes 1.
		long required = Math.max(1L, QuestJson.longValue(objective, "required", 1L));
		// The key set is copied before removal because removing while iterating the live key set
		// would fail. id, title and required are read first so they survive the reset.
		for (String key : List.copyOf(objective.keySet())) objective.remove(key);
		objective.addProperty("id", id);
		objective.addProperty("title", title);
		objective.addProperty("type", QuestJson.typeId(selected));
		objective.addProperty("required", required);
		String type = QuestJson.typeId(selected);
		if ("dochi_rpg_maker:location".equals(type)) setLocationShape(objective, "sphere");
		else if ("dochi_rpg_maker:item".equals(type)) {
			objective.addProperty("item", "minecraft:stone");
			objective.addProperty("itemMode", "possession");
		} else if ("dochi_rpg_maker:kill".equals(type)) objective.addProperty("entity", "minecraft:zombie");
		else if ("dochi_rpg_maker:faction_score".equals(type)) {
			objective.addProperty("faction", "0");
			objective.addProperty("op", ">=");
		} else if ("dochi_rpg_maker:external_unresolved".equals(type)) objective.addProperty("reason", "Manual mapping required.");
		else objective.addProperty("signal", id);
	}

	/**
	 * The legacy dialogue and journal_accept policies both display as manual_accept; other values
	 * are returned trimmed and lowercased, and null becomes "".
	 */
	private static String editorStartPolicy(String authored) {
		String clean = authored == null ? "" : authored.trim().toLowerCase(java.util.Locale.ROOT);
		return "dialogue".equals(clean) || "journal_accept".equals(clean) ? "manual_accept" : clean;
	}

	/**
	 * Switching to manual_accept never leaves the quest with no accept source: an empty set is
	 * seeded with journal if the previous policy was journal_accept, otherwise with
	 * npc_interaction.
	 */
	private static void setStartPolicy(JsonObject quest, String previous, String selected) {
		String clean = selected == null ? "" : selected.trim().toLowerCase(java.util.Locale.ROOT);
		quest.addProperty("startPolicy", clean);
		if (!"manual_accept".equals(clean)) return;
		// startPolicy was already overwritten above, so the legacy fallback inside acceptSources
		// cannot see the old policy; that is why the previous value is passed in and checked here.
		Set<String> sources = acceptSources(quest);
		if (sources.isEmpty()) {
			if ("journal_accept".equalsIgnoreCase(previous)) sources.add("journal");
			else sources.add("npc_interaction");
		}
		writeAcceptSources(quest, sources);
	}

	private void toggleAcceptSource(JsonObject quest, String source) {
		Set<String> sources = acceptSources(quest);
		boolean removing = sources.contains(source);
		// Removing the last remaining source is refused with a status message and no mutation, so
		// a manual_accept quest always keeps at least one source.
		if (removing && sources.size() == 1) {
			status = q("status.accept_source_required", "At least one accept source must remain enabled.");
			return;
		}
		mutate("quest.accept_sources", () -> {
			quest.addProperty("startPolicy", "manual_accept");
			if (removing) sources.remove(source);
			else sources.add(source);
			writeAcceptSources(quest, sources);
		});
	}

	private static boolean acceptSourceEnabled(JsonObject quest, String source) {
		return acceptSources(quest).contains(source);
	}

	private static Set<String> acceptSources(JsonObject quest) {
		Set<String> out = new LinkedHashSet<>();
		for (JsonElement element : QuestJson.array(quest, "acceptSources")) {
			try {
				String source = normalizeAcceptSource(element.getAsString());
				if (!source.isBlank()) out.add(source);
			} catch (RuntimeException ignored) {}
		}
		// The legacy startPolicy is consulted only when acceptSources yields nothing usable. A
		// missing policy defaults to dialogue, so a quest with neither field reports
		// npc_interaction.
		if (out.isEmpty()) {
			String legacy = QuestJson.string(quest, "startPolicy", "dialogue");
			if ("dialogue".equalsIgnoreCase(legacy)) out.add("npc_interaction");
			else if ("journal_accept".equalsIgnoreCase(legacy)) out.add("journal");
		}
		return out;
	}

	/**
	 * The output order is fixed (npc_interaction, then journal) whatever the set order, and any
	 * value other than these two is dropped.
	 */
	private static void writeAcceptSources(JsonObject quest, Set<String> sources) {
		JsonArray array = new JsonArray();
		if (sources.contains("npc_interaction")) array.add("npc_interaction");
		if (sources.contains("journal")) array.add("journal");
		quest.add("acceptSources", array);
	}

	/**
	 * Unknown or null input maps to "", which callers treat as "no source".
	 */
	private static String normalizeAcceptSource(String value) {
		String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
		return switch (clean) {
			case "dialogue", "npc", "npc_interaction" -> "npc_interaction";
			case "journal", "journal_accept" -> "journal";
			default -> "";
		};
	}

	private void resetRewardType(JsonObject reward, String selected) {
		String id = QuestJson.string(reward, "id", "reward");
		// amount is clamped to at least 1; the id survives the reset, and every other field is
		// replaced with type-specific defaults.
		long amount = Math.max(1L, QuestJson.longValue(reward, "amount", 1L));
		for (String key : List.copyOf(reward.keySet())) reward.remove(key);
		String type = QuestJson.typeId(selected);
		reward.addProperty("id", id);
		reward.addProperty("type", type);
		reward.addProperty("amount", amount);
		if ("dochi_rpg_maker:item".equals(type)) reward.addProperty("item", "minecraft:stone");
		else if ("dochi_rpg_maker:currency".equals(type)) reward.addProperty("currency", "coin");
		else if ("dochi_rpg_maker:command".equals(type)) reward.addProperty("command", "");
		else if ("dochi_rpg_maker:xp".equals(type)) reward.addProperty("mode", "points");
	}

	private void resetActionType(JsonObject action, String selected) {
		for (String key : List.copyOf(action.keySet())) action.remove(key);
		action.addProperty("type", selected);
		switch (selected) {
			case "command" -> action.addProperty("command", "");
			case "tag" -> {
				action.addProperty("op", "add");
				action.addProperty("key", "");
			}
			case "item" -> {
				action.addProperty("itemOp", "give");
				action.addProperty("itemId", "minecraft:stone");
				action.addProperty("count", 1);
			}
			case "faction_score" -> {
				action.addProperty("factionOp", "add");
				action.addProperty("faction", "0");
				action.addProperty("amount", 1);
			}
			case "advancement" -> {
				action.addProperty("advancementOp", "grant");
				action.addProperty("advancement", "minecraft:story/root");
			}
			case "gecko_animation" -> {
				action.addProperty("animation", "idle");
				action.addProperty("playback", "once");
				action.addProperty("speed", 1);
				action.addProperty("durationTicks", 120);
			}
			default -> {
				// quest_ action types default to the quest being edited, written as pack:questId.
				if (selected.startsWith("quest_")) action.addProperty("quest", session.document().packId() + ":" + session.questId());
				else DialogueActionJsonPickerRegistry.find(selected).ifPresent(picker -> action.addProperty(picker.property(), picker.defaultValue()));
			}
		}
	}

	private void setLocationShape(JsonObject objective, String shape) {
		JsonObject target = new JsonObject();
		target.addProperty("dimension", "minecraft:overworld");
		if ("box".equals(shape)) {
			target.add("min", triple(new JsonArray(), 0, 64, 0));
			// The default box spans from 0,64,0 to 1,65,1, one block apart on each axis.
			target.add("max", triple(new JsonArray(), 1, 65, 1));
		} else {
			target.add("position", triple(new JsonArray(), 0, 64, 0));
			target.addProperty("radius", 4);
		}
		objective.add("target", target);
	}

	private void useCurrentLocation() {
		JsonObject objective = session.document().findObjective(session.questId(), session.objectiveId());
		Minecraft minecraft = Minecraft.getInstance();
		if (objective == null || minecraft == null || minecraft.player == null) return;
		mutate("objective.location", () -> {
			JsonObject target = QuestJson.object(objective, "target");
			JsonArray position = new JsonArray();
			// Coordinates are floored rather than truncated, so an x of -3.7 is stored as -4.0,
			// not -3.0.
			position.add(Math.floor(minecraft.player.getX()));
			position.add(Math.floor(minecraft.player.getY()));
			position.add(Math.floor(minecraft.player.getZ()));
			// min and max are removed so a box target becomes a position target; an existing
			// radius is kept, otherwise 4 is used.
			target.remove("min");
			target.remove("max");
			target.add("position", position);
			if (!target.has("radius")) target.addProperty("radius", 4);
			objective.add("target", target);
		});
	}

	private void parsePackList(String payload) {
		packEntries.clear();
		// Any payload that is not a JSON object throws, and by then the previous list has already
		// been cleared.
		JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
		for (JsonElement element : QuestJson.array(root, "packs")) {
			if (element == null || !element.isJsonObject()) continue;
			JsonObject value = element.getAsJsonObject();
			// Ids are reduced to their local form; entries whose id ends up blank are skipped.
			String id = QuestJson.localId(QuestJson.string(value, "id", ""));
			if (!id.isBlank()) packEntries.add(new PackEntry(id, QuestJson.string(value, "title", id), QuestJson.string(value, "revision", ""), QuestJson.integer(value, "questCount", 0)));
		}
		// Packs are sorted by title ignoring case, with the id as a tiebreak for equal titles.
		packEntries.sort(Comparator.comparing(PackEntry::title, String.CASE_INSENSITIVE_ORDER).thenComparing(PackEntry::id));
	}

	private void parseExternalCatalog(String payload) {
		externalEntries.clear();
		JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
		for (JsonElement element : QuestJson.array(root, "entries")) {
			if (element == null || !element.isJsonObject()) continue;
			JsonObject value = element.getAsJsonObject();
			// Entries are kept even when their id is blank.
			externalEntries.add(new ExternalEntry(QuestJson.string(value, "id", ""), QuestJson.string(value, "category", ""), QuestJson.string(value, "title", ""), QuestJson.string(value, "description", "")));
		}
		externalEntries.sort(Comparator.comparing(ExternalEntry::category, String.CASE_INSENSITIVE_ORDER).thenComparing(ExternalEntry::title, String.CASE_INSENSITIVE_ORDER));
	}

	private void parseImportDiagnostics(JsonObject root) {
		importDiagnostics.clear();
		for (JsonElement element : QuestJson.array(root, "report")) {
			if (element == null || !element.isJsonObject()) continue;
			JsonObject value = element.getAsJsonObject();
			// A missing status counts as partial. The path column joins sourceId and path with a
			// middle dot.
			importDiagnostics.add(new Diagnostic(QuestJson.string(value, "status", "partial").toLowerCase(java.util.Locale.ROOT), QuestJson.string(value, "sourceId", "") + " · " + QuestJson.string(value, "path", ""), QuestJson.string(value, "message", "")));
		}
	}

	private List<TreeEntry> treeEntries() {
		String query = treeSearch.trim().toLowerCase(java.util.Locale.ROOT);
		List<TreeEntry> out = new ArrayList<>();
		Set<String> assigned = new LinkedHashSet<>();
		for (JsonObject chapter : session.document().chapters()) {
			String chapterId = QuestJson.string(chapter, "id", "");
			List<String> questIds = session.document().questIdsForChapter(chapterId);
			boolean chapterMatches = containsIgnoreCase(chapterId + " " + QuestJson.plainText(chapter.get("title"), ""), query);
			boolean descendantMatches = questIds.stream().anyMatch(id -> questMatches(id, query));
			if (!query.isBlank() && !chapterMatches && !descendantMatches) continue;
			out.add(new TreeEntry(TreeKind.CHAPTER, chapterId, "", QuestJson.plainText(chapter.get("title"), chapterId)));
			// Only quests of listed chapters are marked as assigned. A chapter is skipped only
			// when none of its quests match, so those quests are also filtered out by the
			// unassigned loop below and never show up at top level.
			assigned.addAll(questIds);
			// A non-blank search lists matching quests even under collapsed chapters.
			if (!expandedChapters.contains(chapterId) && query.isBlank()) continue;
			for (String questId : questIds) {
				if (!query.isBlank() && !questMatches(questId, query)) continue;
				JsonObject quest = session.document().quest(questId);
				out.add(new TreeEntry(TreeKind.QUEST, questId, chapterId, QuestJson.plainText(quest.get("title"), questId)));
			}
		}
		// Quests that belong to no chapter are appended at top level after all chapters.
		for (String questId : session.document().questIds()) {
			if (assigned.contains(questId)) continue;
			if (!query.isBlank() && !questMatches(questId, query)) continue;
			out.add(new TreeEntry(TreeKind.QUEST, questId, "", QuestJson.plainText(session.document().quest(questId).get("title"), questId)));
		}
		return out;
	}

	private boolean questMatches(String questId, String query) {
		JsonObject quest = session.document().quest(questId);
		return containsIgnoreCase(questId + " " + QuestJson.plainText(quest.get("title"), "") + " " + QuestJson.plainText(quest.get("description"), ""), query);
	}

	private boolean treeSelectionMatches(TreeEntry entry) {
		return switch (entry.kind()) {
			case PACK -> session.selectionKind() == QuestEditorSession.SelectionKind.PACK;
			case CHAPTER -> session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER && entry.id().equals(session.chapterId());
			// A quest row stays highlighted for any selection kind other than PACK or CHAPTER, as
			// long as the selected quest id matches.
			case QUEST -> entry.id().equals(session.questId()) && session.selectionKind() != QuestEditorSession.SelectionKind.PACK && session.selectionKind() != QuestEditorSession.SelectionKind.CHAPTER;
		};
	}

	private List<PackEntry> filteredPacks() {
		String query = loadSearch.trim().toLowerCase(java.util.Locale.ROOT);
		return packEntries.stream().filter(value -> containsIgnoreCase(value.id() + " " + value.title(), query)).toList();
	}

	private List<ExternalEntry> filteredExternalEntries() {
		String query = loadSearch.trim().toLowerCase(java.util.Locale.ROOT);
		return externalEntries.stream().filter(value -> containsIgnoreCase(value.id() + " " + value.category() + " " + value.title() + " " + value.description(), query)).toList();
	}

	private List<String> filteredPickerValues() {
		String query = pickerSearch.trim().toLowerCase(java.util.Locale.ROOT);
		return pickerValues.stream().filter(value -> containsIgnoreCase(value + " " + pickerValueLabel(pickerKey, value), query)).toList();
	}

	private void normalizeLoadSelection() {
		List<PackEntry> filtered = filteredPacks();
		// The current pack stays selected while it remains visible; otherwise the selection moves
		// to the first visible pack, or "" if none are visible.
		if (filtered.stream().noneMatch(value -> value.id().equals(selectedPack))) selectedPack = filtered.isEmpty() ? "" : filtered.get(0).id();
	}

	/**
	 * The row count follows the open overlay: picker values, then import diagnostics, then the
	 * list for the active load source.
	 */
	private int currentLoadSize() {
		if (overlay == Overlay.PICKER) return filteredPickerValues().size();
		if (overlay == Overlay.LOAD_PREVIEW) return importDiagnostics.size();
		return loadSource == LoadSource.DRM ? filteredPacks().size() : filteredExternalEntries().size();
	}
}
