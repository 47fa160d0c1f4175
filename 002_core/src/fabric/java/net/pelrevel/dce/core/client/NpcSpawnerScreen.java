/*
 * Edits one spawner on the client: applyServerState decodes a server tag snapshot into the source
 * list, assigned sources, settings and encounter, then keeps local drafts (settings, encounter,
 * condition model and typed weights) that the widgets change until saveSettings or a networking
 * call sends them back through NpcSpawnerNetworking. Almost every change ends by calling
 * method_25426, which throws away all widgets and rebuilds them from the drafts, so
 * commitCurrentFields must run first or typed text is lost. Render and input methods divide mouse
 * coordinates by renderScale and send events to the open overlay (dropdown layer, search flyout or
 * source picker) before the tab content. Captions and dividers are gathered in a dry render pass
 * into captionFlow, which then moves widgets and captions together.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.spawner.NpcSpawnerAppearance;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounter;
import net.pelrevel.dce.core.spawner.NpcSpawnerNetworking;
import net.pelrevel.dce.core.spawner.NpcSpawnerParticleType;
import net.pelrevel.dce.core.spawner.NpcSpawnerRedstoneGate;
import net.pelrevel.dce.core.spawner.NpcSpawnerSettings;
import net.pelrevel.dce.core.spawner.NpcSpawnerSourceEntry;
import net.pelrevel.dce.core.spawner.NpcSpawnerSourceRef;
import net.pelrevel.dce.core.spawner.NpcSpawnerSourceSummary;
import net.pelrevel.dce.core.spawner.NpcSpawnerSpawnMode;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;

/**
 * Tabs are indexed 0 source roster, 1 spawn rules, 2 conditions, 3 effects and 4 encounter setup;
 * the first tab slot shows either 0 or 4, depending on setupTab.
 */
@Environment(EnvType.CLIENT)
final class NpcSpawnerScreen extends DochiEditorScreen {
	/**
	 * The minimum editor size given to EditorScale; renderScale, editorWidth and editorHeight are
	 * all derived from the real screen size and these two values.
	 */
	private static final int MIN_WIDTH = 960;
	private static final int MIN_HEIGHT = 540;
	/**
	 * Smallest height of a roster row; rebuildAssignedSourceRows makes a row taller when its
	 * wrapped name and classification need more room.
	 */
	private static final int ASSIGNED_SOURCE_ROW_HEIGHT = 36;
	private static final int COMPACT_CONTROL_WIDTH = 240;
	private static final int COMPACT_FIELD_WIDTH = 112;
	private static final int ACTION_GAP = 4;
	private static final int CONTEXT_CONTROL_Y = 14;
	private static final int CONTEXT_CONTROL_GAP = 12;
	/**
	 * Each coordinate axis takes a 15 px letter slot, then an 82 px field; with a stride of 105
	 * the next axis starts 8 px after the field ends (15 + 82 + 8 = 105).
	 */
	private static final int COORDINATE_LABEL_WIDTH = 15;
	private static final int COORDINATE_FIELD_WIDTH = 82;
	private static final int COORDINATE_STRIDE = 105;
	/**
	 * Indexed by tab numbers 0 to 3; tab 4 has no entry here, because tabLabel builds its label
	 * from the encounter mode.
	 */
	private static final String[] TAB_KEYS = {
			"dochi.npc_spawner.tab.source",
			"dochi.npc_spawner.tab.spawn",
			"dochi.npc_spawner.tab.conditions",
			"dochi.npc_spawner.tab.effects"
	};
	/**
	 * Also the upper bound that switchTab clamps to, so it must stay the highest tab index.
	 */
	private static final int ENCOUNTER_TAB = 4;
	/**
	 * Laid out per tab by buildCaptionFlow; it clips and moves registered widgets, captions and
	 * dividers, and filters clicks, drags and wheel input to what it allows.
	 */
	private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
	/**
	 * Fallback drawer for captions that were not gathered into captionFlow; beginFrame is called
	 * each render and again for the selector flyout.
	 */
	private final LabelViewportGroup completeLabels = new LabelViewportGroup();
	/**
	 * Keyed by captionKey (x, y and text), filled during the collecting pass and read back when
	 * drawing, so both passes must call spawnerCaption with identical arguments.
	 */
	private final Map<String, SpawnerCaption> captionGeometry = new LinkedHashMap<>();
	private final Map<String, EditorOwnerFormFlow.Rect> dividerGeometry = new LinkedHashMap<>();
	/**
	 * While true, spawnerCaption and spawnerDivider only record geometry and are called with a
	 * null graphics context.
	 */
	private boolean collectingCaptions;
	/**
	 * Scrolling viewports for the roster table and the condition list; their visible rows become
	 * assignedSourceRows and conditionRows.
	 */
	private final NpcLabelRows completeAssignedRows = new NpcLabelRows();
	private final NpcLabelRows completeConditionRows = new NpcLabelRows();
	private final EditorLabelList sourcePickerRows = new EditorLabelList();
	private final EditorLabelList completeSelectorRows = new EditorLabelList();

	private final class_2338 pos;
	/**
	 * Widget registries emptied at the start of every method_25426; buildCaptionFlow registers
	 * each entry with captionFlow, and drawStyledButtons and drawSwitches paint from them.
	 */
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final List<SwitchControl> switchControls = new ArrayList<>();
	private final List<EditorTextField> fields = new ArrayList<>();
	private final List<class_4185> findButtons = new ArrayList<>();
	private final List<AssignedSourceRow> assignedSourceRows = new ArrayList<>();
	private final List<ConditionRow> conditionRows = new ArrayList<>();
	/**
	 * Keyed by the settings field id ("cooldown", "offsetX" and so on); value() reads these keys,
	 * and an id missing here keeps its old setting on commit.
	 */
	private final Map<String, class_342> numericFields = new LinkedHashMap<>();

	/**
	 * Every source summary the server offered, sorted by classification then name; it feeds the
	 * picker and the label fallback in assignedSourceLabel.
	 */
	private List<NpcSpawnerSourceSummary> sources = List.of();
	private List<NpcSpawnerSourceEntry> assignedSources = List.of();
	/**
	 * serverSettings is the last confirmed server copy that resetDraft returns to; settings is the
	 * local draft the widgets edit and saveSettings sends.
	 */
	private NpcSpawnerSettings serverSettings = NpcSpawnerSettings.DEFAULT;
	private NpcSpawnerSettings settings = NpcSpawnerSettings.DEFAULT;
	private NpcSpawnerEncounter serverEncounter = NpcSpawnerEncounter.DEFAULT;
	/**
	 * Mutable encounter draft whose field listeners write straight into it; replaced only on the
	 * first snapshot, after a save confirmation or on reset.
	 */
	private NpcSpawnerEncounterDraft encounter;
	/**
	 * Selectable paths offered by the scheduler and prelude search selectors; each is empty when
	 * the snapshot carries none.
	 */
	private List<String> encounterTrainers = List.of();
	private List<String> encounterPresentations = List.of();
	private List<String> encounterIntroScenes = List.of();
	private boolean encountersAvailable;
	/**
	 * Holds the editable condition JSON; syncConditionSettings copies its result into settings
	 * after every change.
	 */
	private DialogueConditionGroupEditorModel conditionModel = new DialogueConditionGroupEditorModel(NpcSpawnerSettings.DEFAULT.targetConditions());
	/**
	 * Source id of the selected roster row, or an empty string when nothing is selected.
	 */
	private String selectedAssignedSourceId = "";
	private String statusKey = "";
	private String statusDetail = "";
	private boolean statusSuccess = true;
	private int activeCount;
	private boolean targetPresent;
	private String lastReason = "";
	private int tab;

	private class_342 sourceWeightField;
	/**
	 * Weight text typed per source id, so an unapplied weight survives widget rebuilds; entries
	 * for sources no longer assigned are pruned in applyServerState.
	 */
	private final Map<String, String> sourceWeightDrafts = new LinkedHashMap<>();
	private class_342 conditionKeyField;
	private class_342 conditionValueField;
	private class_342 appearanceScaleField;
	/**
	 * Condition drag state: pending is set on press, dragging once the pointer moves at least 4
	 * px, and drop holds the insertion index; -1 means unset for all three.
	 */
	private int pendingConditionDragIndex = -1;
	private int draggingConditionIndex = -1;
	private int conditionDropIndex = -1;
	private double conditionDragStartX;
	private double conditionDragStartY;
	/**
	 * A non-null selectorFlyout means the search selector is open, and it then captures all mouse
	 * and key input.
	 */
	private SelectorFlyout selectorFlyout;
	private class_342 selectorSearchField;
	private String selectorQuery = "";
	private String selectorSelection = "";
	private boolean revealSelectorSelection;
	private boolean sourcePickerOpen;
	private class_342 sourcePickerSearch;
	private String sourcePickerQuery = "";
	/**
	 * Index into sourcePickerEntries, or -1 when no picker row is chosen.
	 */
	private int selectedPickerEntry = -1;
	private List<NpcSpawnerSourceSummary> sourcePickerEntries = List.of();

	/**
	 * encounter is still null here, so applyServerState takes the replace-draft branch and builds
	 * settings, encounter and conditionModel from the snapshot.
	 */
	NpcSpawnerScreen(
			class_2338 pos,
			boolean success,
			String messageKey,
			String detail,
			net.minecraft.class_2487 data) {
		super(class_2561.method_43471("dochi.npc_spawner.title"));
		// A null position falls back to class_2338.field_10980 so later pos reads and networking
		// calls always have a value.
		this.pos = pos == null ? class_2338.field_10980 : pos.method_10062();
		applyServerState(success, messageKey, detail, data);
	}

	/** 이 화면이 편집하는 스포너 좌표입니다. */
	class_2338 spawnerPos() {
		return pos;
	}

	/**
	 * 서버 스냅샷을 다시 읽어 Source 목록, 설정, 인카운터와 상태 메시지를 갱신합니다.
	 */
	void applyServerState(boolean success, String messageKey, String detail, net.minecraft.class_2487 data) {
		// Local edits are dropped only on the first snapshot or when the server confirms a save;
		// any other response, such as a source being added, keeps the unsaved draft.
		boolean replaceDraft = encounter == null || "dochi.npc_spawner.result.settings_saved".equals(messageKey);
		// Fields are written into the drafts before method_25426 later recreates them from those
		// drafts; otherwise typed but uncommitted text would be lost.
		if (!replaceDraft && this.field_22787 != null) commitCurrentFields();
		String previousAssignedSelection = selectedAssignedSourceId;
		// The label is taken from the list before it is replaced, because after a removal the
		// removed entry no longer exists to name it in the status line.
		String previousDetailLabel = assignedSources.stream()
				.filter(entry -> entry.source().sourceId().equals(detail))
				.map(this::assignedSourceLabel)
				.findFirst()
				.orElse("");
		// Ids assigned before this update; used below to find which source an add response
		// created.
		Set<String> previousAssignedIds = assignedSources.stream()
				.map(value -> value.source().sourceId())
				.collect(Collectors.toSet());
		// A null snapshot is read as an empty tag, so every field below falls back to its default
		// or empty value.
		net.minecraft.class_2487 state = data == null ? new net.minecraft.class_2487() : data;

		List<NpcSpawnerSourceSummary> decoded = new ArrayList<>();
		net.minecraft.class_2499 entries = state.method_10554("Entries", 10);
		// At most 1088 entries are decoded; entries that fail to decode do not count toward that
		// cap.
		for (int i = 0; i < entries.size() && decoded.size() < 1088; i++) {
			try {
				decoded.add(NpcSpawnerSourceSummary.fromTag(entries.method_10602(i)));
			} catch (RuntimeException ignored) {
				// 손상된 항목 하나가 전체 목록을 막지 않도록 건너뜁니다.
			}
		}
		// 분류, 이름 순으로 정렬합니다.
		decoded.sort(Comparator
				.comparing(NpcSpawnerSourceSummary::classificationId)
				.thenComparing(NpcSpawnerSourceSummary::name, String.CASE_INSENSITIVE_ORDER));
		// An immutable copy, so the picker and label lookups see a stable list until the next
		// snapshot.
		sources = List.copyOf(decoded);

		// The list form wins; a snapshot without either tag leaves the roster empty.
		if (state.method_10573("Sources", 9)) {
			assignedSources = NpcSpawnerSourceEntry.fromListTag(state.method_10554("Sources", 10));
		} else if (state.method_10573("Source", 10)) {
			// 단일 Source 태그만 있는 형식은 가중치 100의 한 항목으로 읽습니다.
			try {
				assignedSources = List.of(new NpcSpawnerSourceEntry(
						NpcSpawnerSourceRef.fromTag(state.method_10562("Source")),
						100,
						""));
			} catch (RuntimeException ignored) {
				assignedSources = List.of();
			}
		} else {
			assignedSources = List.of();
		}
		// A snapshot without Settings keeps the previous server copy instead of resetting to
		// defaults.
		serverSettings = state.method_10573("Settings", 10)
				? NpcSpawnerSettings.fromTag(state.method_10562("Settings"))
				: serverSettings;
		encountersAvailable = state.method_10577("EncountersAvailable");
		// 인카운터를 쓸 수 없으면 인카운터 탭에 머물지 않습니다.
		if (!encountersAvailable && tab == ENCOUNTER_TAB) tab = 0;
		serverEncounter = NpcSpawnerEncounter.fromTag(state.method_10562("Encounter"));
		if (replaceDraft) {
			this.settings = serverSettings;
			encounter = new NpcSpawnerEncounterDraft(pos, serverEncounter);
			this.conditionModel = new DialogueConditionGroupEditorModel(settings.targetConditions());
		}
		encounterTrainers = encounterPaths(state, "EncounterTrainers");
		encounterPresentations = encounterPaths(state, "EncounterPresentations");
		encounterIntroScenes = encounterPaths(state, "EncounterIntroScenes");
		// Negative counts are clamped to zero before being shown.
		activeCount = Math.max(0, state.method_10550("ActiveCount"));
		targetPresent = state.method_10577("TargetPresent");
		// Cut to 160 characters; renderContext later uses this text as a translation key.
		lastReason = clean(state.method_10558("LastReason"), 160);

		// 추가 응답이면 새로 추가된 Source를 선택하고, 그 외에는 아직 유효한 이전 선택을 유지합니다.
		String responseSelection = "dochi.npc_spawner.result.source_added".equals(messageKey) ? clean(detail, 160) : previousAssignedSelection;
		if ("dochi.npc_spawner.result.source_added".equals(messageKey) && !containsAssignedSource(responseSelection)) {
			responseSelection = assignedSources.stream()
					.map(value -> value.source().sourceId())
					.filter(value -> !previousAssignedIds.contains(value))
					.findFirst()
					.orElse(responseSelection);
		}
		// When neither the response nor the old selection is still assigned, the first roster
		// entry is selected, or nothing if the roster is empty.
		if (containsAssignedSource(responseSelection)) {
			selectedAssignedSourceId = responseSelection;
		} else if (assignedSources.stream()
				.anyMatch(value -> value.source().sourceId().equals(previousAssignedSelection))) {
			selectedAssignedSourceId = previousAssignedSelection;
		} else {
			selectedAssignedSourceId = assignedSources.isEmpty() ? "" : assignedSources.getFirst().source().sourceId();
		}
		statusSuccess = success;
		statusKey = clean(messageKey, 160);
		// Add, remove and weight results replace the raw id in detail with a readable source
		// label.
		statusDetail = switch (statusKey) {
			case "dochi.npc_spawner.result.source_added" -> assignedSourceLabel(selectedAssignedSource());
			case "dochi.npc_spawner.result.source_removed", "dochi.npc_spawner.result.weight_updated" -> previousDetailLabel;
			default -> clean(detail, 256);
		};
		sourceWeightDrafts.keySet().removeIf(id -> !containsAssignedSource(id));
		// A draft is dropped only if it equals the stored weight. Example: draft "25" and server
		// weight 25 clear the draft, while text typed after sending, such as "30", stays.
		if ("dochi.npc_spawner.result.weight_updated".equals(statusKey)) {
			assignedSources.stream()
					.filter(entry -> entry.source().sourceId().equals(detail))
					.findFirst()
					.filter(entry -> parseInt(sourceWeightDrafts.getOrDefault(detail, ""), -1) == entry.weight())
					.ifPresent(entry -> sourceWeightDrafts.remove(detail));
		}
		// Condition scroll and any open selector belong to the old state, so both are reset before
		// rebuilding.
		completeConditionRows.reset();
		closeSelectorFlyout();
		if (this.field_22787 != null) {
			// 화면이 열려 있으면 최신 상태로 위젯을 다시 만듭니다.
			method_25426();
			if (tab == 0 && "dochi.npc_spawner.result.source_added".equals(statusKey)) {
				// The new row is scrolled into view after method_25426 has laid out the table.
				completeAssignedRows.reveal(assignedSources.indexOf(selectedAssignedSource()));
			}
		}
	}

	/** 실패 상태 메시지를 설정합니다. */
	void reportError(String messageKey, String detail) {
		statusSuccess = false;
		statusKey = clean(messageKey, 160);
		statusDetail = clean(detail, 256);
	}

	@Override
	protected void method_25426() {
		method_37067();
		EditorDropdownLayer.close(this);
		styledButtons.clear();
		switchControls.clear();
		fields.clear();
		findButtons.clear();
		assignedSourceRows.clear();
		conditionRows.clear();
		numericFields.clear();
		sourceWeightField = null;
		conditionKeyField = null;
		conditionValueField = null;
		appearanceScaleField = null;
		sourcePickerSearch = null;
		Layout layout = layout();
		// Navigation buttons commit fields before leaving, so drafts hold the latest typed text.
		EditorNavigationButtons.add(this, (x, y, w, text, action) ->
				addButton(x, y, w, class_2561.method_43470(text), action),
				this::commitCurrentFields);
		// Topbar buttons sit at y 16 on a 26 px pitch; drawStyledButtons maps these exact x values
		// to toolbar icons, so moving a button changes or loses its icon.
		addButton(68, 16, 20, tr("dochi.editor.topbar.editors"), button -> {
			commitCurrentFields();
			DochiGameEditorClient.returnToLocalEditorSelectScreen();
		});
		class_4185 create = addButton(94, 16, 20, tr("dochi.editor.topbar.create_new"), button -> {
		});
		create.field_22763 = false;
		class_4185 addNpc = addButton(
				120,
				16,
				20,
				tr("dochi.npc_spawner.source.add"),
				button -> openSourcePicker());
		// NPC 목록을 쓰는 모드에서, 한도 미만일 때만 추가할 수 있습니다.
		addNpc.field_22763 = usesNpcRoster()
				&& assignedSources.size() < 64;
		addButton(146, 16, 20, tr("dochi.editor.topbar.save"), button -> saveSettings());
		class_4185 saveAs = addButton(172, 16, 20, tr("dochi.editor.topbar.save_as"), button -> {
		});
		saveAs.field_22763 = false;
		addButton(198, 16, 20, tr("dochi.editor.topbar.reset"), button -> resetDraft());

		// 설정 탭은 현재 모드에 맞는 탭으로 맞춥니다.
		if (tab == 0 || tab == ENCOUNTER_TAB)
			tab = setupTab();
		initModeControls(layout);

		int tabX = layout.mainX() + 12;
		// The first slot is the mode's setup tab (0 or 4), followed by spawn, conditions and
		// effects; each button is as wide as its label, and ACTION_GAP separates them.
		for (int target : new int[] {
				setupTab(),
				1,
				2,
				3
		}) {
			class_2561 label = tabLabel(target);
			int tabWidth = actionWidth(label);
			addButton(tabX, layout.tabsY(), tabWidth, label,
					button -> switchTab(target), EditorFormStyle.Role.PAGE, target == tab);
			tabX += tabWidth + ACTION_GAP;
		}

		// Any other tab value is reset to the source tab so the screen never builds an empty page.
		switch (tab) {
			case 0 -> initSourceTab(layout);
			case 1 -> initSpawnTab(layout);
			case 2 -> initConditionsTab(layout);
			case 3 -> initEffectsTab(layout);
			case ENCOUNTER_TAB -> initEncounterTab(layout);
			default -> {
				tab = 0;
				initSourceTab(layout);
			}
		}
		// 배치된 위젯을 기준으로 표시 전용 설명과 구분선의 흐름을 다시 계산합니다.
		buildCaptionFlow();

		// The picker's search field is not registered as a child, so the input handlers route
		// events to it directly.
		if (sourcePickerOpen)
			initSourcePicker();
	}

	/** 대상·방식 선택, 활성화 스위치와 저장 버튼을 상단 영역에 배치합니다. */
	private void initModeControls(Layout layout) {
		// Places the target chooser, method chooser, enabled switch and save button in one row at
		// the top of the context panel.
		int x = layout.mainX() + 16;
		int y = layout.contextY() + CONTEXT_CONTROL_Y;
		class_2561 enabled = tr("dochi.npc_spawner.enabled");
		class_2561 save = tr("dochi.npc_spawner.mode.save");
		int enabledWidth = Math.max(64, field_22793.method_27525(enabled) + 44);
		int saveWidth = actionWidth(save);
		int right = layout.mainX() + layout.mainWidth() - 16;
		// The two choosers split what the switch, save button and three gaps leave. Example:
		// editor width 960 gives x 30 and right 930; with a 100 px switch and 60 px save button
		// each chooser may take (900 - 100 - 60 - 36) / 2 = 352.
		int chooserWidth = ((right - x) - enabledWidth - saveWidth - CONTEXT_CONTROL_GAP * 3) / 2;

		NpcSpawnerEncounter.Mode[] targetModes = {
				NpcSpawnerEncounter.Mode.NONE,
				NpcSpawnerEncounter.Mode.POKEMON
		};
		int targetWidth = choiceWidth(chooserWidth, targetModes, this::spawnTargetControl);
		class_4185 target = addChoiceButton(x, y, targetWidth,
				spawnTargetControl(encounter.mode()),
				this::openSpawnerTargets);
		// The target can only be changed when the server reports encounters available.
		target.field_22763 = encountersAvailable;

		NpcSpawnerEncounter.Mode[] methods = spawnMethods();
		int methodWidth = choiceWidth(chooserWidth, methods, this::spawnMethodControl);
		class_4185 mode = addChoiceButton(target.method_46426() + target.method_25368() + CONTEXT_CONTROL_GAP,
				y, methodWidth, spawnMethodControl(encounter.mode()), this::openSpawnerMethods);
		// The method chooser is disabled when spawnMethods offers a single choice.
		mode.field_22763 = methods.length > 1;
		class_4185 enabledSwitch = addSwitch(mode.method_46426() + mode.method_25368() + CONTEXT_CONTROL_GAP,
				y, enabledWidth, enabled, settings.enabled(), button -> {
					// Commits first because the toggle rebuilds the widgets through method_25426.
					commitCurrentFields();
					settings = settings.withEnabled(!settings.enabled());
					method_25426();
				});
		addButton(enabledSwitch.method_46426() + enabledSwitch.method_25368() + CONTEXT_CONTROL_GAP,
				y, saveWidth, save, button -> saveSettings());
	}

	private void openSpawnerTargets(class_4185 anchor) {
		// One option per side: the current mode stays on its own side, so choosing the side
		// already active keeps the mode. Example: in WILD mode the Pokémon option carries WILD and
		// the NPC option carries NONE.
		boolean pokemon = encounter.mode().usesPokemonSpecies();
		NpcSpawnerEncounter.Mode npcMode = pokemon ? NpcSpawnerEncounter.Mode.NONE : encounter.mode();
		NpcSpawnerEncounter.Mode pokemonMode = pokemon ? encounter.mode() : NpcSpawnerEncounter.Mode.POKEMON;
		openInlineSelector(anchor, encounter.mode().name(), List.of(
				new SelectorOption(npcMode.name(), spawnTargetName(npcMode), () -> selectSpawnerMode(npcMode)),
				new SelectorOption(pokemonMode.name(), spawnTargetName(pokemonMode), () -> selectSpawnerMode(pokemonMode))));
	}

	/**
	 * Three cases: Pokémon-species modes offer POKEMON and WILD, a server already stored as
	 * HIDDEN_TRAINER offers NONE and HIDDEN_TRAINER, and everything else offers NONE alone.
	 */
	private NpcSpawnerEncounter.Mode[] spawnMethods() {
		// 인카운터를 쓸 수 있을 때만 일반 스폰 외의 방식 선택지를 노출합니다.
		if (encountersAvailable && encounter.mode().usesPokemonSpecies()) {
			return new NpcSpawnerEncounter.Mode[] {
					NpcSpawnerEncounter.Mode.POKEMON,
					NpcSpawnerEncounter.Mode.WILD
			};
		}
		if (encountersAvailable && serverEncounter.mode() == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER)
			return new NpcSpawnerEncounter.Mode[] {
					NpcSpawnerEncounter.Mode.NONE,
					NpcSpawnerEncounter.Mode.HIDDEN_TRAINER
			};
		return new NpcSpawnerEncounter.Mode[] { NpcSpawnerEncounter.Mode.NONE };
	}

	/**
	 * Options are built from the current spawnMethods result, so the list follows the mode and the
	 * server state at the moment of opening.
	 */
	private void openSpawnerMethods(class_4185 anchor) {
		List<SelectorOption> options = Arrays.stream(spawnMethods())
				.map(mode -> new SelectorOption(mode.name(), spawnMethodName(mode), () -> selectSpawnerMode(mode)))
				.toList();
		openInlineSelector(anchor, encounter.mode().name(), options);
	}

	private class_2561 spawnTargetName(NpcSpawnerEncounter.Mode mode) {
		return tr(mode.usesPokemonSpecies()
				? "dochi.npc_spawner.target.pokemon"
				: "dochi.npc_spawner.target.npc");
	}

	private class_2561 spawnTargetControl(NpcSpawnerEncounter.Mode mode) {
		return tr("dochi.npc_spawner.target.control", spawnTargetName(mode));
	}

	/**
	 * NONE and POKEMON share the regular label because both use ordinary timed spawning.
	 */
	private class_2561 spawnMethodName(NpcSpawnerEncounter.Mode mode) {
		return tr(switch (mode) {
			case NONE, POKEMON -> "dochi.npc_spawner.method.regular";
			case WILD -> "dochi.npc_spawner.method.grass";
			case HIDDEN_TRAINER -> "dochi.npc_spawner.method.legacy_trainer";
		});
	}

	private class_2561 spawnMethodControl(NpcSpawnerEncounter.Mode mode) {
		return tr("dochi.npc_spawner.method.control", spawnMethodName(mode));
	}

	/**
	 * True without encounter support or when the mode is not an encounter; it gates regular spawn
	 * controls and the particle settings.
	 */
	private boolean usesRegularSpawning() {
		return !encountersAvailable || !encounter.mode().isEncounter();
	}

	/**
	 * The NPC roster (tab 0 and the add buttons) is used only in NONE mode or without encounter
	 * support.
	 */
	private boolean usesNpcRoster() {
		return !encountersAvailable || encounter.mode() == NpcSpawnerEncounter.Mode.NONE;
	}

	private int setupTab() {
		return usesNpcRoster() ? 0 : ENCOUNTER_TAB;
	}

	/**
	 * Tab 4 is labelled by the encounter mode, and tab 1 becomes encounter timing when regular
	 * spawning is off.
	 */
	private class_2561 tabLabel(int target) {
		if (target == ENCOUNTER_TAB) {
			return tr(switch (encounter.mode()) {
				case POKEMON -> "dochi.npc_spawner.tab.pokemon";
				case WILD -> "dochi.npc_spawner.tab.wild_setup";
				default -> "dochi.npc_spawner.tab.trainer_setup";
			});
		}
		return tr(target == 1 && !usesRegularSpawning()
				? "dochi.npc_spawner.tab.encounter_timing"
				: TAB_KEYS[target]);
	}

	private void initSourcePicker() {
		// Creates the search field at the flyout layout with the current query; typing clears the
		// picker selection and scroll before filtering again.
		EditorFlyoutUi.LoadLayout layout = sourcePickerLayout();
		sourcePickerSearch = new EditorTextField(
				field_22793,
				layout.searchX(), layout.searchY(), layout.searchWidth(), layout.searchHeight(),
				tr("dochi.npc_spawner.source.search"));
		sourcePickerSearch.method_1880(128);
		sourcePickerSearch.method_1852(sourcePickerQuery);
		sourcePickerSearch.method_47404(tr("dochi.npc_spawner.source.search"));
		sourcePickerSearch.method_1863(value -> {
			sourcePickerQuery = value;
			selectedPickerEntry = -1;
			sourcePickerRows.reset();
			refreshSourcePicker();
		});
		sourcePickerSearch.method_25365(true);
		refreshSourcePicker();
	}

	private void refreshSourcePicker() {
		EditorFlyoutUi.LoadLayout layout = sourcePickerLayout();
		// 검색으로 목록이 줄어도 이전 행 번호가 다른 Source를 가리키지 않도록 식별자로 복원합니다.
		String query = sourcePickerQuery.strip().toLowerCase(Locale.ROOT);
		String selectedId = selectedPickerEntry < 0 ? "" : sourcePickerEntries.get(selectedPickerEntry).sourceId();
		// Keeps sources canPickSource allows, then matches the query against one lowercased string
		// joining label, name, subject, id, origin text and classification, so any of those can be
		// searched.
		sourcePickerEntries = sources.stream()
				.filter(this::canPickSource)
				.filter(source -> query.isEmpty()
						|| (sourceLabel(source) + " "
								+ source.name() + " "
								+ source.subject() + " "
								+ source.sourceId() + " "
								+ sourceOrigin(source).getString() + " "
								+ classificationText(source.classificationId()))
								.toLowerCase(Locale.ROOT).contains(query))
				.toList();
		selectedPickerEntry = -1;
		for (int i = 0; i < sourcePickerEntries.size(); i++) {
			if (sourcePickerEntries.get(i).sourceId().equals(selectedId)) {
				selectedPickerEntry = i;
				break;
			}
		}
		// Each picker row has two lines: the source label, then its classification and origin.
		sourcePickerRows.entries(sourcePickerEntries.stream()
				.map(source -> List.<net.minecraft.class_2561>of(
						DochiGameEditorText.literal(sourceLabel(source)),
						tr("dochi.npc_spawner.source.picker.metadata",
								classificationText(source.classificationId()), sourceOrigin(source))))
				.toList());
		sourcePickerRows.bounds(
				field_22793,
				layout.listX(),
				layout.listY(),
				layout.listWidth(),
				layout.listHeight());
	}

	/**
	 * Soul stone snapshots can be added again even when already assigned; other origins appear
	 * only while not yet on the roster.
	 */
	private boolean canPickSource(NpcSpawnerSourceSummary source) {
		return source.origin() == NpcSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT
				|| !containsAssignedSource(source.sourceId());
	}

	private net.minecraft.class_2561 sourceOrigin(NpcSpawnerSourceSummary source) {
		return tr(switch (source.origin()) {
			case LIBRARY -> "dochi.npc_spawner.source.picker.library";
			case SOULSTONE_SNAPSHOT -> "dochi.npc_spawner.source.picker.soul_stone";
			case DNPC_LIBRARY -> "dochi.npc_spawner.source.picker.dnpc";
		});
	}

	private void initSourceTab(Layout layout) {
		// Builds the add button, the weight editor for the selected source, and the visible roster
		// rows.
		int x = layout.mainX() + 12;
		int top = layout.contentY();
		class_4185 add = addButton(x, top + 36, tr("dochi.npc_spawner.source.add"),
				button -> openSourcePicker());
		// 한도에 도달하면 추가를 막습니다.
		add.field_22763 = assignedSources.size() < 64;

		NpcSpawnerSourceEntry selected = selectedAssignedSource();
		if (selected != null) {
			// 선택한 Source의 가중치와 제거 버튼은 오른쪽 상세 영역에 배치합니다.
			int inspectorX = sourceInspectorX(layout) + 12;
			// The weight row sits below the wrapped name and classification, so its y depends on
			// the text renderSelectedSource draws above it.
			int weightY = sourceWeightY(layout, selected);
			net.minecraft.class_2561 weight = tr("dochi.npc_spawner.source.weight");
			int fieldX = inspectorX + field_22793.method_27525(weight) + 10;
			String id = selected.source().sourceId();
			// A typed draft wins over the stored weight; input is limited to 5 characters.
			sourceWeightField = addField(fieldX, weightY, 64, sourceWeightDrafts.getOrDefault(
					id,
					Integer.toString(selected.weight())), 5);
			sourceWeightField.method_25355(weight);
			// Only digits are accepted; an empty field parses as -1 and is rejected by validWeight
			// when applied.
			sourceWeightField.method_1890(value -> value.matches("[0-9]*"));
			sourceWeightField.method_1863(value -> sourceWeightDrafts.put(id, value));
			addButton(fieldX + 64 + ACTION_GAP, weightY - 1, tr("dochi.npc_spawner.source.apply_weight"),
					button -> applySourceWeight());
			class_4185 remove = addButton(inspectorX, weightY + 28, tr("dochi.npc_spawner.source.remove"),
					button -> removeSelectedSource());
			// Clear-all is offered only when more than one source is assigned.
			if (assignedSources.size() > 1) {
				addButton(remove.method_46426() + remove.method_25368() + ACTION_GAP, weightY + 28,
						tr("dochi.npc_spawner.source.clear_all"), button -> clearSources());
			}
		}
		rebuildAssignedSourceRows(layout);
	}

	/** 스폰 규칙 선택은 왼쪽에, 숫자 값은 오른쪽에 배치합니다. */
	private void initSpawnTab(Layout layout) {
		int leftX = layout.mainX() + 16;
		int gap = 24;
		// Two columns of at least 260 px. Example: main width 932 gives (932 - 48 - 24) / 2 = 430,
		// rightX 484, fieldX 616 and a field width of min(112, max(84, 298)) = 112.
		int columnWidth = Math.max(260, (layout.mainWidth() - 48 - gap) / 2);
		int rightX = leftX + columnWidth + gap;
		int firstY = layout.contentY() + 42;
		boolean regular = usesRegularSpawning();
		int fieldX = rightX + 132;
		int fieldWidth = Math.min(COMPACT_FIELD_WIDTH,Math.max(84,columnWidth - 132));

		// Cooldown is shown in every mode.
		addNumeric("cooldown", fieldX, firstY, fieldWidth,
				settings.cooldownTicks());
		// 최대 활성 수는 일반 스폰과 야생 모드에서만 편집합니다.
		if (regular || encounter.mode() == NpcSpawnerEncounter.Mode.WILD)
			addNumeric("maxActive", fieldX, firstY + 28, fieldWidth,
				settings.maxActive());
		// In regular spawning the spawn mode chooser takes firstY, so the redstone chooser drops
		// 30 px below it; otherwise it takes the top slot.
		addChoiceButton(leftX, firstY + (regular ? 30 : 0),
				choiceWidth(columnWidth, NpcSpawnerRedstoneGate.values(),
						value -> tr("dochi.npc_spawner.spawn.redstone",
								tr("dochi.npc_spawner.redstone." + value.id()))),
				tr("dochi.npc_spawner.spawn.redstone",
						tr("dochi.npc_spawner.redstone." + settings.redstoneGate().id())),
				this::openRedstoneFlyout);
		// Encounter modes show only cooldown, the optional max-active field and the redstone gate.
		if (!regular)
			return;
		int controlWidth = Math.min(COMPACT_CONTROL_WIDTH, columnWidth);
		addChoiceButton(leftX, firstY,
				choiceWidth(columnWidth, NpcSpawnerSpawnMode.values(),
						value -> tr("dochi.npc_spawner.spawn.mode",
								tr("dochi.npc_spawner.mode." + value.id()))),
				tr("dochi.npc_spawner.spawn.mode",
						tr("dochi.npc_spawner.mode." + settings.spawnMode().id())),
				this::openSpawnModeFlyout);
		addSwitch(leftX, firstY + 76, controlWidth,
				tr("dochi.npc_spawner.spawn.require_target_label"), settings.requireTarget(), button -> {
					// Commits numeric fields first, because copy carries the numbers from the
					// current settings into the new record.
					commitCurrentFields();
					settings = copy(settings.spawnMode(), settings.redstoneGate(), !settings.requireTarget(),
							settings.removeWhenInactive(), settings.visible(), settings.spawnParticles(),
							settings.spawnParticleType());
					method_25426();
				});
		addSwitch(leftX, firstY + 104, controlWidth,
				tr("dochi.npc_spawner.spawn.remove_inactive_label"), settings.removeWhenInactive(), button -> {
					commitCurrentFields();
					settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
							!settings.removeWhenInactive(), settings.visible(), settings.spawnParticles(),
							settings.spawnParticleType());
					method_25426();
				});

		addNumeric("waveSize", fieldX, firstY + 56, fieldWidth,
				settings.waveSize());
		addNumeric("targetRadius", fieldX, firstY + 84,
				fieldWidth, settings.targetRadius());

		// The position block starts at contentY + 202; renderSpawnTab draws its labels at the same
		// offsets, 5 px lower.
		int positionY = layout.contentY() + 202;
		addNumeric("offsetX", fieldX, positionY, fieldWidth, settings.offsetX());
		addNumeric("offsetY", fieldX, positionY + 28, fieldWidth, settings.offsetY());
		addNumeric("offsetZ", fieldX, positionY + 56, fieldWidth, settings.offsetZ());
		addNumeric("spawnRadius", fieldX, positionY + 84, fieldWidth, settings.spawnRadius());
	}

	private void initConditionsTab(Layout layout) {
		// Builds the condition list controls on the left and, when a condition is selected, its
		// type, operator, key and value editors on the right.
		int leftWidth = conditionListWidth(layout);
		int leftX = layout.mainX();
		int top = layout.contentY();
		int innerX = leftX + 12;
		int innerWidth = leftWidth - 24;

		addChoiceButton(innerX, top + 38, Math.min(innerWidth, field_22793.method_27525(conditionModeLabel()) + 24),
				conditionModeLabel(), this::openConditionModeFlyout);
		class_4185 add = addButton(innerX, top + 66, tr("screen.dochi.condition_editor.add"), button -> {
			// Add and duplicate are ignored once 32 conditions exist; remove has no such check.
			if (conditionModel.size() < 32)
				mutateConditions(DialogueConditionGroupEditorModel::add);
		});
		class_4185 duplicate = addButton(add.method_46426() + add.method_25368() + ACTION_GAP, top + 66,
				tr("screen.dochi.condition_editor.duplicate"), button -> {
					if (conditionModel.size() < 32)
						mutateConditions(DialogueConditionGroupEditorModel::duplicateSelected);
				});
		addButton(duplicate.method_46426() + duplicate.method_25368() + ACTION_GAP, top + 66,
				tr("screen.dochi.condition_editor.remove"),
				button -> mutateConditions(DialogueConditionGroupEditorModel::removeSelected));

		class_4185 up = addButton(innerX, top + 94, tr("screen.dochi.condition_editor.up"), button -> {
			// Field text is written into the selected JSON before it moves, then settings are
			// synced and the row is scrolled into view before rebuilding.
			commitConditionFields();
			conditionModel.moveSelected(-1);
			syncConditionSettings();
			ensureConditionSelectionVisible(layout);
			method_25426();
		});
		addButton(up.method_46426() + up.method_25368() + ACTION_GAP, top + 94,
				tr("screen.dochi.condition_editor.down"), button -> {
					commitConditionFields();
					conditionModel.moveSelected(1);
					syncConditionSettings();
					ensureConditionSelectionVisible(layout);
					method_25426();
				});
		rebuildConditionRows(layout);

		// Without a selection only the list controls are built.
		JsonObject selected = conditionModel.selected();
		if (selected == null)
			return;
		int inspectorX = layout.mainX() + leftWidth + 24;
		int labelWidth = 112;
		int fieldX = inspectorX + labelWidth;
		int availableWidth = Math.max(140, layout.mainX() + layout.mainWidth() - fieldX - 24);
		String type = conditionType(selected);
		addChoiceButton(fieldX, top + 48,
				choiceWidth(availableWidth, DialogueConditionPanel.typeValues(false),
						value -> conditionTypeLabel(value)),
				conditionTypeLabel(type),
				this::openConditionTypeFlyout);
		addChoiceButton(fieldX, top + 78,
				choiceWidth(availableWidth, DialogueConditionPanel.opsFor(type), DochiGameEditorText::literal),
				DochiGameEditorText.literal(DialogueDocument.string(selected, "op", defaultOperator(type))),
				this::openConditionOperatorFlyout);
		boolean customTarget = ConditionTargetPickerRegistry.has(type);
		// When the type has a custom target picker the key field is 32 px narrower to leave room
		// for the find button.
		int targetWidth = Math.min(300, availableWidth) - (customTarget ? 32 : 0);
		conditionKeyField = addField(fieldX, top + 124, targetWidth,
				conditionKey(selected, type), 256);
		if (customTarget) {
			addFindButton(fieldX + targetWidth + 6, top + 124, tr("screen.dochi.condition_editor.find"), button -> {
				commitCurrentFields();
				// The picker callback writes the chosen id as "key", mirrors it into the field,
				// syncs settings and rebuilds.
				ConditionTargetPickerRegistry.open(type, this, conditionKey(selected, type), id -> {
					selected.addProperty("key", id);
					conditionKeyField.method_1852(id);
					syncConditionSettings();
					method_25426();
				});
			});
		}
		String operator = DialogueDocument.string(selected, "op", defaultOperator(type));
		// The value field appears only for operators that need it; numeric types get a 160 px
		// field, others up to 300 px.
		if (showsConditionValue(type, operator)) {
			conditionValueField = addField(fieldX, top + 154,
					Math.min(numericConditionValue(type) ? 160 : 300, availableWidth),
					conditionValue(selected, type), 512);
		}
	}

	/** 왼쪽에는 스폰 효과, 오른쪽에는 외형 설정을 배치합니다. */
	private void initEffectsTab(Layout layout) {
		int gap = 24;
		int leftX = layout.mainX() + 16;
		int columnWidth = Math.max(260, (layout.mainWidth() - 48 - gap) / 2);
		int rightX = leftX + columnWidth + gap;
		int y = layout.contentY() + 48;
		int controlWidth = Math.min(COMPACT_CONTROL_WIDTH, columnWidth);

		addSwitch(leftX, y, controlWidth,
				tr("dochi.npc_spawner.effects.visible_label"), settings.visible(), button -> {
					commitCurrentFields();
					settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
							settings.removeWhenInactive(), !settings.visible(), settings.spawnParticles(),
							settings.spawnParticleType());
					method_25426();
				});
		// Particle controls exist only in regular spawning; visibility applies to every mode.
		if (usesRegularSpawning()) {
			addSwitch(leftX, y + 28, controlWidth,
					tr("dochi.npc_spawner.effects.particles_label"), settings.spawnParticles(), button -> {
						commitCurrentFields();
						settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
								settings.removeWhenInactive(), settings.visible(), !settings.spawnParticles(),
								settings.spawnParticleType());
						method_25426();
					});
			class_4185 particle = addChoiceButton(leftX, y + 62,
					choiceWidth(columnWidth, NpcSpawnerParticleType.values(),
							value -> tr("dochi.npc_spawner.effects.particle_type",
									tr("dochi.npc_spawner.particle." + value.id()))),
					tr("dochi.npc_spawner.effects.particle_type",
							tr("dochi.npc_spawner.particle." + settings.spawnParticleType().id())),
					this::openParticleFlyout);
			// The particle type chooser stays visible but inactive while particles are off.
			particle.field_22763 = settings.spawnParticles();
		}

		NpcSpawnerAppearance appearance = settings.appearance();
		addButton(rightX, y,
				tr("dochi.npc_spawner.appearance.select", tr("dochi.npc_spawner.appearance." + appearance.type())),
				button -> openAppearancePicker());
		int fieldX = rightX + 112;
		int fieldWidth = Math.min(COMPACT_FIELD_WIDTH, Math.max(84, columnWidth - 112));
		// Scale is editable only for custom appearances; commitAppearanceScale skips non-custom
		// ones as well, so this field's text is never committed for them.
		appearanceScaleField = addField(fieldX, y + 60, fieldWidth,
				Float.toString(appearance.scale()), 12);
		appearanceScaleField.field_22763 = appearance.custom();
		appearanceScaleField.method_1888(appearance.custom());
		class_4185 billboard = addChoiceButton(rightX, y + 90,
				choiceWidth(columnWidth, NpcSpawnerAppearance.billboardValues(),
						value -> tr("dochi.npc_spawner.appearance.billboard", value)),
				tr("dochi.npc_spawner.appearance.billboard", appearance.billboard()),
				this::openBillboardFlyout);
		billboard.field_22763 = appearance.custom();
		class_4185 transform = addChoiceButton(rightX, y + 120,
				choiceWidth(columnWidth, NpcSpawnerAppearance.itemTransformValues(),
						value -> tr("dochi.npc_spawner.appearance.item_transform", value)),
				tr("dochi.npc_spawner.appearance.item_transform", appearance.itemTransform()),
				this::openItemTransformFlyout);
		// Item transform only applies to the "item" appearance type.
		transform.field_22763 = "item".equals(appearance.type());
	}

	private void initEncounterTab(Layout layout) {
		// POKEMON mode shows only the species table; other modes show the area corners and
		// preludes on the left, plus either the scheduler (HIDDEN_TRAINER) or chance and species
		// table on the right.
		int left = layout.mainX() + 16;
		// Example: main width 932 gives a column of (932 - 64) / 2 = 434 and a right column
		// starting at 30 + 434 + 24 = 488.
		int column = (layout.mainWidth() - 64) / 2;
		int right = left + column + 24;
		int y = layout.contentY();

		if (encounter.mode() == NpcSpawnerEncounter.Mode.POKEMON) {
			initSpeciesRows(left, y, column);
			return;
		}

		// 설명과 구분선은 buildCaptionFlow에서 모으므로 여기서는 편집 컨트롤만 배치합니다.
		addEncounterCorner(left, y + 80, "first_corner", encounter.first);
		addEncounterCorner(left, y + 126, "second_corner", encounter.second);

		class_2561 regionLabel = tr("dochi.npc_spawner.encounter.select_region");
		class_4185 region = addButton(left, y + 178, regionLabel,
				button -> selectEncounterRegion());
		// Region selection is offered only when NpcSpawnerEncounterClient reports itself
		// available.
		region.field_22763 = NpcSpawnerEncounterClient.available();

		int preludeY = y + 220;
		addFindButton(left + column - 24, preludeY,
				tr("dochi.npc_spawner.encounter.presentation"), anchor -> openEncounterPrelude(anchor, true));
		addFindButton(left + column - 24, preludeY + 42,
				tr("dochi.npc_spawner.encounter.intro_scene"), anchor -> openEncounterPrelude(anchor, false));

		if (encounter.mode() == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER) {
			encounterField(right, y + 54, column - 30, "scheduler",
					encounter.scheduler, 256, value -> encounter.scheduler = value);
			class_4185 find = addFindButton(right + column - 24, y + 54,
					tr("dochi.npc_spawner.encounter.find_scheduler"), this::openEncounterTrainers);
			// The scheduler finder is disabled when the server sent no trainer paths.
			find.field_22763 = !encounterTrainers.isEmpty();
			return;
		}

		encounterField(right, y + 273, 60, "chance",
				encounter.chance, 3, value -> encounter.chance = value);
		initSpeciesRows(right, y, column);
	}

	private void initSpeciesRows(int x, int y, int column) {
		// Column positions derive from the species width column - 200. Example: column 434 gives
		// species 234, a 204 px field, finder at +210, min at +240, max at +306 and weight at +372
		// ending at +434.
		int speciesWidth = column - 200;
		for (int index = 0; index < encounter.rows.size(); index++) {
			int rowY = y + 58 + index * 23;
			// Listeners write straight into this draft row, so these fields need no commit step.
			NpcSpawnerEncounterDraft.Row row = encounter.rows.get(index);
			encounterField(x, rowY, speciesWidth - 30, "species",
					row.species, 128, value -> row.species = value);
			class_4185 find = addFindButton(x + speciesWidth - 24, rowY,
					tr("dochi.npc_spawner.encounter.find_species"), anchor -> openEncounterSpecies(anchor, row));
			find.field_22763 = NpcSpawnerEncounterClient.available();
			encounterField(x + speciesWidth + 6, rowY, 60, "min_level",
					row.min, 3, value -> row.min = value);
			encounterField(x + speciesWidth + 72, rowY, 60, "max_level",
					row.max, 3, value -> row.max = value);
			encounterField(x + speciesWidth + 138, rowY, 62, "weight",
					row.weight, 4, value -> row.weight = value);
		}
	}

	/** 인카운터 탭의 설명과 구분선을 그립니다. */
	private void renderEncounterTab(class_332 graphics, Layout layout) {
		// Draws captions at the same offsets initEncounterTab uses for its controls; it also runs
		// during the collecting pass with a null graphics context.
		int left = layout.mainX() + 16;
		int column = (layout.mainWidth() - 64) / 2;
		int right = left + column + 24;
		int y = layout.contentY();
		if (encounter.mode() == NpcSpawnerEncounter.Mode.POKEMON) {
			renderSpeciesHeadings(graphics, left, y, column, "pokemon_table");
			return;
		}
		spawnerCaption(graphics, tr("dochi.npc_spawner.encounter.area"), left, y + 16, column, -7489537);
		spawnerDivider(graphics, right - 12, y + 14, right - 11, y + layout.contentHeight() - 14,
				-12892584);
		encounterCaption(graphics, "first_corner", left, y + 64, column);
		encounterCaption(graphics, "second_corner", left, y + 110, column);
		drawEncounterAxes(graphics, left, y + 80);
		drawEncounterAxes(graphics, left, y + 126);
		encounterCaption(graphics, encounter.mode() == NpcSpawnerEncounter.Mode.WILD
				? "wild_grass_hint" : "movement_hint", left, y + 151, column);
		int preludeY = y + 220;
		encounterCaption(graphics, "presentation", left, preludeY - 16, column);
		spawnerCaption(graphics, encounterPreludeLabel(encounter.presentation), left, preludeY + 4, column - 30,
				-2564632);
		encounterCaption(graphics, "intro_scene", left, preludeY + 26, column);
		// A WILD intro scene set to "@inherit" is shown as none, since the intro scene selector
		// offers inherit only in HIDDEN_TRAINER mode.
		String scene = encounter.mode() == NpcSpawnerEncounter.Mode.WILD
				&& "@inherit".equals(encounter.introScene)
				? "" : encounter.introScene;
		spawnerCaption(graphics, encounterPreludeLabel(scene), left, preludeY + 46, column - 30,
				-2564632);
		if (encounter.mode() == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER) {
			encounterCaption(graphics, "scheduler", right, y + 32, column);
			encounterCaption(graphics, "trainer_hint", right, y + 86, column);
			return;
		}
		encounterCaption(graphics, "chance", right, y + 257, column);
		renderSpeciesHeadings(graphics, right, y, column, "wild_table");
	}

	private void renderSpeciesHeadings(class_332 graphics, int x, int y, int column, String title) {
		int speciesWidth = column - 200;
		encounterCaption(graphics, title, x, y + 16, column);
		// 열 제목은 initSpeciesRows의 필드 위치에 맞춥니다.
		encounterCaption(graphics, "species", x, y + 40, speciesWidth);
		encounterCaption(graphics, "min_level", x + speciesWidth + 6, y + 40, 60);
		encounterCaption(graphics, "max_level", x + speciesWidth + 72, y + 40, 60);
		encounterCaption(graphics, "weight", x + speciesWidth + 138, y + 40, 62);
	}

	private void encounterCaption(class_332 graphics, String key, int x, int y, int width) {
		spawnerCaption(graphics, tr("dochi.npc_spawner.encounter." + key), x, y, width, -2564632);
	}

	private void encounterField(int x, int y, int width, String label,
			String current, int length, java.util.function.Consumer<String> update) {
		class_342 field = addField(x, y, width, current, length);
		field.method_25355(tr("dochi.npc_spawner.encounter." + label));
		field.method_1863(update);
	}

	private void addEncounterCorner(int x, int y, String key, NpcSpawnerEncounterDraft.Corner corner) {
		// The three axes sit COORDINATE_STRIDE apart and each writes its own field of the corner
		// draft.
		addEncounterAxis(x, y, key, "X", corner.x, value -> corner.x = value);
		addEncounterAxis(x + COORDINATE_STRIDE, y, key, "Y", corner.y, value -> corner.y = value);
		addEncounterAxis(x + COORDINATE_STRIDE * 2, y, key, "Z", corner.z, value -> corner.z = value);
	}

	private void addEncounterAxis(int x, int y, String corner, String axis,
			String current, java.util.function.Consumer<String> update) {
		// The field starts after the letter slot and holds at most 11 characters.
		class_342 field = addField(x + COORDINATE_LABEL_WIDTH, y, COORDINATE_FIELD_WIDTH, current, 11);
		field.method_25355(tr("dochi.npc_spawner.encounter.coordinate",
				tr("dochi.npc_spawner.encounter." + corner), axis));
		// Allows an optional sign followed by digits. Example: "-12" and "+" pass, while "1-" is
		// refused.
		field.method_1890(value -> value.matches("[+-]?[0-9]*"));
		field.method_1863(update);
	}

	private void drawEncounterAxes(class_332 graphics, int x, int y) {
		// Axis letters fill the label slot left of each field, 5 px lower to center on the 18 px
		// field.
		spawnerCaption(graphics,"X", x, y + 5, COORDINATE_LABEL_WIDTH, -2564632);
		spawnerCaption(graphics,"Y", x + COORDINATE_STRIDE, y + 5, COORDINATE_LABEL_WIDTH, -2564632);
		spawnerCaption(graphics,"Z", x + COORDINATE_STRIDE * 2, y + 5, COORDINATE_LABEL_WIDTH, -2564632);
	}

	private net.minecraft.class_2561 encounterModeName(NpcSpawnerEncounter.Mode mode) {
		return tr("dochi.npc_spawner.encounter.mode." + mode.name().toLowerCase(Locale.ROOT));
	}

	private void selectSpawnerMode(NpcSpawnerEncounter.Mode mode) {
		// Fields are committed only when the mode changes; the setup tab is opened either way.
		if (encounter.mode() != mode) {
			commitCurrentFields();
			encounter.mode = mode;
		}
		switchTab(setupTab());
	}

	private void openEncounterTrainers(class_4185 anchor) {
		List<SelectorOption> choices = encounterTrainers.stream()
				.map(path -> new SelectorOption(path,class_2561.method_43470(path), () -> {
					encounter.scheduler = path;
					method_25426();
				}))
				.toList();
		openSearchSelector(anchor,tr("dochi.npc_spawner.encounter.scheduler"),encounter.scheduler,choices);
	}

	private static List<String> encounterPaths(net.minecraft.class_2487 state, String key) {
		// Copies the named string list into an immutable list.
		net.minecraft.class_2499 entries = state.method_10554(key,8);
		List<String> paths = new ArrayList<>(entries.size());
		for (int index = 0;index<entries.size();index++) paths.add(entries.method_10608(index));
		return List.copyOf(paths);
	}

	private net.minecraft.class_2561 encounterPreludeLabel(String value) {
		// Empty means no prelude, "@inherit" takes a mode-dependent inherit label, and any other
		// value is shown as the path itself.
		if (value.isEmpty()) return tr("dochi.npc_spawner.encounter.prelude_none");
		if (!"@inherit".equals(value)) return class_2561.method_43470(value);
		return tr(encounter.mode() == NpcSpawnerEncounter.Mode.WILD
				? "dochi.npc_spawner.encounter.inherit_wild"
				: "dochi.npc_spawner.encounter.inherit_trainer");
	}

	private void openEncounterPrelude(class_4185 anchor, boolean presentation) {
		// Options are none, then inherit (always for presentation, for the intro scene only in
		// HIDDEN_TRAINER), then the server paths; the list is never empty, so the selector always
		// opens.
		List<SelectorOption> options = new ArrayList<>();
		Consumer<String> select = chosen -> {
			if (presentation) encounter.presentation = chosen;
			else encounter.introScene = chosen;
			method_25426();
		};
		options.add(new SelectorOption("", encounterPreludeLabel(""), () -> select.accept("")));
		if (presentation || encounter.mode() == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER) {
			String inherit = "@inherit";
			options.add(new SelectorOption(inherit, encounterPreludeLabel(inherit), () -> select.accept(inherit)));
		}
		for (String path : presentation ? encounterPresentations : encounterIntroScenes) {
			options.add(new SelectorOption(path, class_2561.method_43470(path), () -> select.accept(path)));
		}
		openSearchSelector(anchor, tr(presentation
						? "dochi.npc_spawner.encounter.presentation"
						: "dochi.npc_spawner.encounter.intro_scene"),
				presentation ? encounter.presentation : encounter.introScene, options);
	}

	private void openEncounterSpecies(class_4185 anchor, NpcSpawnerEncounterDraft.Row row) {
		// Species choices come from NpcSpawnerEncounterClient; choosing one writes its id into
		// this row.
		List<SelectorOption> choices = NpcSpawnerEncounterClient.species().stream()
				.map(choice -> new SelectorOption(choice.id(), class_2561.method_43470(choice.label()), () -> {
					row.species = choice.id();
					method_25426();
				}))
				.toList();
		openSearchSelector(anchor,tr("dochi.npc_spawner.encounter.find_species"),row.species,choices);
	}

	/** 입력된 모서리가 잘못되었으면 서버에 저장된 영역을 기준으로 영역 선택 화면을 엽니다. */
	private void selectEncounterRegion() {
		// Commits fields, then opens the region tool; the callback stores both chosen corners and
		// rebuilds.
		commitCurrentFields();
		class_2338 first;
		class_2338 second;
		try {
			first = encounter.first.position();
			second = encounter.second.position();
		} catch (IllegalArgumentException invalid) {
			// When a corner's text fails to parse, position() throws IllegalArgumentException and
			// the corners are derived from pos and the stored server corners through method_10081.
			first = pos.method_10081(serverEncounter.first());
			second = pos.method_10081(serverEncounter.second());
		}
		NpcSpawnerEncounterClient.open(this,pos,first,second,(firstCorner,secondCorner)->{
			encounter.setCorners(firstCorner,secondCorner);
			method_25426();
		});
	}

	/** 배정된 Source마다 행 높이를 계산하고 보이는 행만 만듭니다. */
	private void rebuildAssignedSourceRows(Layout layout) {
		assignedSourceRows.clear();
		int width = assignedSourceTableWidth(layout);
		// Name text wraps within the table width minus the chance column and 16 px padding.
		int nameWidth = width - assignedChanceWidth(width) - 16;
		List<Integer> heights = new ArrayList<>();
		for (NpcSpawnerSourceEntry entry : assignedSources) {
			int labels = labelHeight(assignedSourceLabel(entry), nameWidth)
					+ labelHeight(classificationText(entry.source().expectedClassificationId()), nameWidth);
			// Example: if both labels are 9 px tall, 9 + 9 + 16 = 34 is raised to the 36 px
			// minimum.
			heights.add(Math.max(ASSIGNED_SOURCE_ROW_HEIGHT, labels + 16));
		}
		int y = assignedSourceListY(layout);
		// The viewport runs from the list top to 12 px above the content bottom; visible() returns
		// only rows inside it.
		completeAssignedRows.tableBounds(
				assignedSourceTableX(layout),
				y,
				width,
				layout.contentY() + layout.contentHeight() - 12 - y,
				heights);
		for (LabelFlowLayout.Cell row : completeAssignedRows.visible()) {
			assignedSourceRows.add(new AssignedSourceRow(
					assignedSources.get(row.index()), row.x(), row.y(), row.width(), row.height()));
		}
	}

	private static String sourceLabel(NpcSpawnerSourceSummary source) {
		// Prefers the display name, then the name, then the source id.
		return firstNonBlank(source.displayName(), firstNonBlank(source.name(), source.sourceId()));
	}

	private void rebuildConditionRows(Layout layout) {
		conditionRows.clear();
		int width = conditionListWidth(layout) - 24;
		List<Integer> heights = new ArrayList<>();
		for (int i = 0; i < conditionModel.size(); i++) {
			// Summaries wrap in the row width minus 42 px; rows are at least 28 px tall.
			heights.add(Math.max(28, labelHeight(conditionSummary(i), Math.max(1, width - 42)) + 16));
		}
		// The list viewport ends 44 px above the content bottom.
		completeConditionRows.bounds(
				layout.mainX() + 12,
				conditionListY(layout),
				width,
				Math.max(1, layout.contentY() + layout.contentHeight() - 44 - conditionListY(layout)),
				heights);
		for (LabelFlowLayout.Cell row : completeConditionRows.visible()) {
			conditionRows.add(new ConditionRow(row.index(), row.x(), row.y(), row.width(), row.height()));
		}
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		// Draws in editor coordinates under a scale transform and maps the mouse the same way.
		// Example: at scale 0.5 a mouse x of 480 becomes editor x 960.
		double scale = renderScale();
		int editorMouseX = (int) Math.round(mouseX / scale);
		int editorMouseY = (int) Math.round(mouseY / scale);
		// method_22903 and method_22909 bracket the scale so it does not leak into later drawing.
		graphics.method_51448().method_22903();
		graphics.method_51448().method_22905((float) scale, (float) scale, 1.0f);
		renderEditor(graphics, editorMouseX, editorMouseY, partialTick);
		graphics.method_51448().method_22909();
	}

	private void renderEditor(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		Layout layout = layout();
		// While an overlay is open the base content gets mouse -1, so nothing under the overlay
		// shows hover.
		boolean overlay = sourcePickerOpen || selectorFlyout != null || EditorDropdownLayer.isOpen(this);
		int baseMouseX = overlay ? -1 : mouseX;
		int baseMouseY = overlay ? -1 : mouseY;
		int width = editorWidth();
		int height = editorHeight();
		graphics.method_25294(0, 0, width, height, -804253418);
		DrmUiSkinRenderer.drawClientMainPanel(
				graphics, 6, 6, width - 12, height - 12, -266855132, -9800055);
		EditorTopbarLayout.drawDivider(graphics, width);
		drawPanel(graphics, layout.mainX(), layout.contextY(), layout.mainWidth(), layout.contextHeight());
		drawPanel(graphics, layout.mainX(), layout.contentY(), layout.mainWidth(), layout.contentHeight());
		// 제목과 스포너 좌표를 상단에 표시합니다.
		graphics.method_51439(field_22793, this.field_22785, 228, 20, -6437377, false);
		graphics.method_51439(field_22793, tr("dochi.npc_spawner.position", pos.method_10263(), pos.method_10264(), pos.method_10260()),
				228, 32, -6576200, false);

		// Rows are rebuilt every frame because scrolling can change which rows are visible.
		completeLabels.beginFrame();
		if (tab == 0)
			rebuildAssignedSourceRows(layout);
		else if (tab == 2)
			rebuildConditionRows(layout);
		renderContext(graphics, layout);

		switch (tab) {
			case 0 -> renderSourceTab(graphics, layout, baseMouseX, baseMouseY);
			case 1 -> renderSpawnTab(graphics, layout);
			case 2 -> renderConditionsTab(graphics, layout, baseMouseX, baseMouseY);
			case 3 -> renderEffectsTab(graphics, layout);
			case ENCOUNTER_TAB -> renderEncounterTab(graphics, layout);
			default -> {
			}
		}
		drawStyledButtons(graphics, baseMouseX, baseMouseY);
		drawSwitches(graphics, baseMouseX, baseMouseY);

		// Iterates over a copy because a widget can change the child list; each widget is clipped
		// to its caption flow area.
		for (class_364 child : List.copyOf(this.method_25396())) {
			if (child instanceof class_339 widget) {
				boolean clipped = captionFlow.clip(graphics, child);
				widget.method_25394(graphics, baseMouseX, baseMouseY, partialTick);
				captionFlow.unclip(graphics, clipped);
			}
		}
		captionFlow.draw(graphics);
		// 드롭다운과 선택기는 본문 위에 마지막으로 그립니다.
		EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
		renderSelectorFlyout(graphics, mouseX, mouseY);
		renderSourcePicker(graphics, mouseX, mouseY);
	}

	private EditorFlyoutUi.LoadLayout sourcePickerLayout() {
		return EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
	}

	private PickerActions pickerActions(EditorFlyoutUi.LoadLayout layout) {
		// Cancel is right-aligned in the layout's cancel slot, and add sits to its left,
		// ACTION_GAP apart.
		class_2561 add = tr("dochi.npc_spawner.source.add");
		class_2561 cancel = tr("dochi.editor.select.cancel");
		int cancelWidth = actionWidth(cancel);
		int cancelX = layout.cancelX() + layout.cancelWidth() - cancelWidth;
		int addWidth = actionWidth(add);
		return new PickerActions(add, cancel,
				cancelX - ACTION_GAP - addWidth, cancelX, addWidth, cancelWidth);
	}

	private void renderSourcePicker(class_332 graphics, int mouseX, int mouseY) {
		if (!sourcePickerOpen)
			return;
		EditorFlyoutUi.LoadLayout layout = sourcePickerLayout();
		PickerActions actions = pickerActions(layout);
		EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
		try {
			EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
			graphics.method_51439(field_22793, tr("dochi.npc_spawner.source.add"),
					layout.titleX(), layout.titleY(), -5767312, false);
			EditorLabelUi.draw(graphics, field_22793, tr("dochi.npc_spawner.source.picker.help"),
					layout.extensionX(), layout.extensionY(), layout.extensionWidth(),
					-5326907, false);
			if (sourcePickerSearch != null)
				sourcePickerSearch.method_25394(graphics, mouseX, mouseY, 0.0f);
			if (sourcePickerEntries.isEmpty()) {
				// An empty list shows "empty" without sources, "all_assigned" when none can be
				// picked, and "no_match" when only the query filters everything out.
				String key = sources.isEmpty()
						? "empty"
						: sources.stream().noneMatch(this::canPickSource) ? "all_assigned" : "no_match";
				int messageHeight = EditorLabelUi.draw(graphics, field_22793,
						tr("dochi.npc_spawner.source.picker." + key),
						layout.listX() + 8, layout.listY() + 8, layout.listWidth() - 16,
						-5326907, false);
				// Source가 없고 인카운터를 쓸 수 있으면 포켓몬 대상 안내를 덧붙입니다.
				if (sources.isEmpty() && encountersAvailable) {
					net.minecraft.class_2561 hint = tr("dochi.npc_spawner.source.picker.pokemon_hint",
							spawnTargetName(NpcSpawnerEncounter.Mode.POKEMON));
					EditorLabelUi.draw(graphics, field_22793, hint,
							layout.listX() + 8, layout.listY() + 14 + messageHeight, layout.listWidth() - 16,
							-5326907, false);
				}
			} else {
				sourcePickerRows.draw(graphics, field_22793, selectedPickerEntry, mouseX, mouseY);
			}
			// The add button is active only while a picker row is selected; cancel is always
			// active.
			drawSourcePickerButton(graphics, actions.addX(), layout.footerY(), actions.addWidth(), actions.add(),
					selectedPickerEntry >= 0, mouseX, mouseY);
			drawSourcePickerButton(graphics, actions.cancelX(), layout.footerY(), actions.cancelWidth(),
					actions.cancel(), true, mouseX, mouseY);
		} finally {
			EditorFlyoutUi.end(graphics);
		}
	}

	private void drawSourcePickerButton(class_332 graphics, int x, int y, int width, class_2561 label,
			boolean active, int mouseX, int mouseY) {
		// Hover shows only on an active button.
		DrmUiSkinRenderer.drawClientControl(graphics, x, y, width,
				20, active, active && inside(mouseX, mouseY, x, y, width, 20));
		EditorLabelUi.drawControl(graphics, field_22793, label, x, y, width, 20, 6,
				true, active ? -2564632 : -8419178, false);
	}

	private void renderContext(class_332 graphics, Layout layout) {
		// Draws the unsaved-mode note, spawn statistics and status line into the context panel
		// below the mode controls.
		int x = layout.mainX() + 16;
		int y = layout.contextY();
		int right = layout.mainX() + layout.mainWidth() - 196;
		int infoWidth = right - x - 16;
		// Warns when the draft mode differs from the stored one, naming the stored mode.
		if (encounter.mode() != serverEncounter.mode()) {
			EditorLabelUi.draw(graphics, field_22793,
					tr("dochi.npc_spawner.mode.unsaved", encounterModeName(serverEncounter.mode())),
					x, y + 50, infoWidth, -12413, false);
		}
		// Active spawn count and target presence are shown only while the stored mode is not an
		// encounter.
		if (!serverEncounter.mode().isEncounter()) {
			EditorLabelUi.draw(graphics, field_22793, tr("dochi.npc_spawner.summary.active_spawns", activeCount),
					right, y + 50, 180, -6576200, false);
			EditorLabelUi.draw(graphics, field_22793,
					tr("dochi.npc_spawner.summary.target", tr(targetPresent ? "dochi.common.on" : "dochi.common.off")),
					right, y + 67, 180, -6576200, false);
		}
		net.minecraft.class_2561 status = DochiGameEditorText.literal(statusText());
		// With no status message, the last spawn reason is shown in NPC roster mode, used as a
		// translation key.
		if (status.getString().isBlank() && !lastReason.isBlank() && usesNpcRoster()) {
			status = tr("dochi.npc_spawner.summary.last_reason", tr(lastReason));
		}
		if (!status.getString().isBlank()) {
			EditorLabelUi.drawControl(graphics, field_22793, status, x, y + 66, infoWidth, 20, 0,
					false, statusSuccess ? -5767312 : -29317, false);
		}
	}

	private void renderSourceTab(class_332 graphics, Layout layout, int mouseX, int mouseY) {
		int x = assignedSourceTableX(layout);
		int inspectorX = sourceInspectorX(layout);
		DrmUiSkinRenderer.drawClientVerticalDivider(
				graphics, inspectorX, layout.contentY() + 1, layout.contentHeight() - 2, -12168865);

		// Shows the roster count against the 64-source limit.
		graphics.method_51439(field_22793, tr("dochi.npc_spawner.source.roster",
				assignedSources.size(), 64),
				x, layout.contentY() + 16, -7489537, false);

		int listY = assignedSourceListY(layout);
		int width = assignedSourceTableWidth(layout);
		if (assignedSources.isEmpty()) {
			EditorLabelUi.draw(graphics, field_22793, tr("dochi.npc_spawner.source.pool_empty"), x, listY - 12,
					width, -5326907, false);
		} else {
			renderAssignedSourceTable(graphics, x, listY, width, mouseX, mouseY);
		}
		renderSelectedSource(graphics, layout);
	}

	private void renderAssignedSourceTable(class_332 graphics, int x, int listY, int width, int mouseX, int mouseY) {
		int chanceWidth = assignedChanceWidth(width);
		// The chance column is right of the divider; names get the rest minus 16 px padding.
		int divider = x + width - chanceWidth;
		int headingY = listY - 20;
		drawSourceHeader(graphics, x, headingY, width, 20, divider);
		EditorLabelUi.drawControl(graphics, field_22793, tr("dochi.npc_spawner.source.column.assigned"), x, headingY,
				divider - x, 20, 8, false, -5326907, false);
		EditorLabelUi.drawControl(graphics, field_22793, tr("dochi.npc_spawner.source.column.chance"), divider,
				headingY, chanceWidth, 20, 8, true, -5326907, false);

		int totalWeight = NpcSpawnerSourceEntry.totalWeight(assignedSources);
		int nameWidth = divider - x - 16;
		// Rows are drawn inside the viewport clip; finally ends the clip even if drawing throws.
		completeAssignedRows.clip(graphics);
		try {
		for (AssignedSourceRow row : assignedSourceRows) {
			NpcSpawnerSourceEntry entry = row.entry();
			boolean selected = entry.source().sourceId().equals(selectedAssignedSourceId);
			boolean hovered = completeAssignedRows.contains(mouseX, mouseY)
					&& inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
			drawSourceTableRow(graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered);
			String label = assignedSourceLabel(entry);
			EditorLabelUi.draw(graphics, field_22793, DochiGameEditorText.literal(label),
					row.x() + 8, row.y() + 6, nameWidth, -1906448, false);
			EditorLabelUi.draw(graphics, field_22793,
					DochiGameEditorText.literal(classificationText(entry.source().expectedClassificationId())),
					row.x() + 8, row.y() + 9 + labelHeight(label, nameWidth), nameWidth,
					-7489537, false);
			// Chance is weight / total as a percentage with one decimal. Example: weights 30 and
			// 10 show 75.0% and 25.0%; a zero total shows 0.0%.
			String chance = totalWeight <= 0
					? "0.0%"
					: String.format(Locale.ROOT, "%.1f%%", entry.weight() * 100.0 / totalWeight);
			EditorLabelUi.drawControl(graphics, field_22793, DochiGameEditorText.literal(chance), divider, row.y(),
					chanceWidth, row.height(), 8, true, -5767312, false);
		}
		} finally {
			completeAssignedRows.endClip(graphics);
		}
		completeAssignedRows.drawBar(graphics);
	}

	/** 선택한 Source의 이름, 분류와 가중치 안내를 오른쪽 상세 영역에 그립니다. */
	private void renderSelectedSource(class_332 graphics, Layout layout) {
		// Draws the name and classification of the selected source, then the weight label and hint
		// around the field initSourceTab placed.
		int x = sourceInspectorX(layout) + 12;
		int top = layout.contentY() + 16;
		int width = sourceInspectorWidth(layout);
		graphics.method_51439(field_22793, tr("dochi.npc_spawner.source.details"), x, top,
				-7489537, false);
		NpcSpawnerSourceEntry selected = selectedAssignedSource();
		if (selected == null) {
			EditorLabelUi.draw(graphics, field_22793, tr("dochi.npc_spawner.source.select_hint"), x, top + 24, width,
					-5326907, false);
			return;
		}
		String name = assignedSourceLabel(selected);
		net.minecraft.class_2561 classification = DochiGameEditorText.literal(
				classificationText(selected.source().expectedClassificationId()));
		EditorLabelUi.draw(graphics, field_22793, DochiGameEditorText.literal(name), x, top + 24, width,
				-1906448, false);
		EditorLabelUi.draw(graphics, field_22793, classification, x, top + 28 + labelHeight(name, width), width,
				-7489537, false);
		int weightY = sourceWeightY(layout, selected);
		graphics.method_51439(field_22793, tr("dochi.npc_spawner.source.weight"), x, weightY + 5,
				-2564632, false);
		EditorLabelUi.draw(graphics, field_22793, tr("dochi.npc_spawner.source.weight_hint"),
				x, weightY + 58, width, -5326907, false);
	}

	private int sourceWeightY(Layout layout, NpcSpawnerSourceEntry entry) {
		// Both initSourceTab and renderSelectedSource use this, so the field and its label stay
		// aligned as the wrapped text grows.
		int width = sourceInspectorWidth(layout);
		return layout.contentY() + 56 + labelHeight(assignedSourceLabel(entry), width)
				+ labelHeight(classificationText(entry.source().expectedClassificationId()), width);
	}

	private void drawSourceHeader(class_332 graphics, int x, int y, int width, int height, int divider) {
		drawSourceTableRow(graphics, x, y, width, height, false, false);
		DrmUiSkinRenderer.drawClientColumnDivider(
				graphics, divider, y + 3, height - 6, -12037793);
		DrmUiSkinRenderer.drawClientDivider(
				graphics, x, y + height - 1, width, -12037793);
	}

	private static void drawSourceTableRow(
			class_332 graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
		// Plain rows use the skin background; selected, hovered or unskinned rows get a flat fill.
		if (selected
				|| hovered
				|| !DrmUiSkinRenderer.drawClientListBackground(graphics, x, y, width, height)) {
			int fill = selected
					? -14071171
					: hovered ? -14075581 : -14799820;
			graphics.method_25294(x, y, x + width, y + height, fill);
		}
	}

	private void renderSpawnTab(class_332 graphics, Layout layout) {
		// Mirrors initSpawnTab's positions for captions, dividers and field labels, 5 px below
		// each field's y; it runs both when collecting and when drawing.
		int leftX = layout.mainX() + 16;
		int gap = 24;
		int columnWidth = Math.max(260, (layout.mainWidth() - 48 - gap) / 2);
		int rightX = leftX + columnWidth + gap;
		int firstY = layout.contentY() + 42;

		spawnerCaption(graphics, tr("dochi.npc_spawner.spawn.general"),
				leftX, layout.contentY() + 16, 0, -7489537);
		spawnerCaption(graphics, tr("dochi.npc_spawner.spawn.limits"),
				rightX, layout.contentY() + 16, 0, -7489537);
		spawnerDivider(graphics, leftX, layout.contentY() + 31,
				leftX + columnWidth, layout.contentY() + 32, -12959926);
		spawnerDivider(graphics, rightX, layout.contentY() + 31,
				rightX + columnWidth, layout.contentY() + 32, -12959926);
		spawnerDivider(graphics, leftX + columnWidth + gap / 2, layout.contentY() + 12,
				leftX + columnWidth + gap / 2 + 1, layout.contentY() + layout.contentHeight() - 12,
				-12959926);
		drawFieldLabel(graphics, "dochi.npc_spawner.field.cooldown", rightX, firstY + 5);
		// The max-active label follows the same condition that adds its field.
		if (usesRegularSpawning() || encounter.mode() == NpcSpawnerEncounter.Mode.WILD)
			drawFieldLabel(graphics, "dochi.npc_spawner.field.max_active", rightX, firstY + 33);
		if (!usesRegularSpawning())
			return;

		spawnerDivider(graphics, leftX, firstY + 61, leftX + columnWidth, firstY + 62,
				-12959926);
		drawFieldLabel(graphics, "dochi.npc_spawner.field.wave_size", rightX, firstY + 61);
		drawFieldLabel(graphics, "dochi.npc_spawner.field.target_radius", rightX, firstY + 89);

		int positionY = layout.contentY() + 202;
		spawnerCaption(graphics, tr("dochi.npc_spawner.spawn.position"),
				rightX, positionY - 24, 0, -7489537);
		spawnerDivider(graphics, rightX, positionY - 10, rightX + columnWidth, positionY - 9,
				-12959926);
		drawFieldLabel(graphics, "dochi.npc_spawner.field.offset_x", rightX, positionY + 5);
		drawFieldLabel(graphics, "dochi.npc_spawner.field.offset_y", rightX, positionY + 33);
		drawFieldLabel(graphics, "dochi.npc_spawner.field.offset_z", rightX, positionY + 61);
		drawFieldLabel(graphics, "dochi.npc_spawner.field.spawn_radius", rightX, positionY + 89);
	}

	private void renderConditionsTab(class_332 graphics, Layout layout, int mouseX, int mouseY) {
		// Draws the list and detail headings, the divider, the visible condition rows, the drop
		// marker while dragging, and the detail captions.
		int leftWidth = conditionListWidth(layout);
		int dividerX = layout.mainX() + leftWidth;
		graphics.method_25294(dividerX, layout.contentY() + 1,
				dividerX + 1, layout.contentY() + layout.contentHeight() - 1, -12168865);
		graphics.method_51439(field_22793, tr("screen.dochi.condition_editor.list"),
				layout.mainX() + 12, layout.contentY() + 14, -7489537, false);
		EditorLabelUi.draw(graphics, field_22793,
				DochiGameEditorText.literal(tr("dochi.npc_spawner.conditions.drag_hint").getString()),
				layout.mainX() + 104, layout.contentY() + 14, Math.max(20, leftWidth - 112),
				-8419178, false);
		graphics.method_51439(field_22793, tr("screen.dochi.condition_editor.details"),
				dividerX + 16, layout.contentY() + 14, -7489537, false);
		completeConditionRows.clip(graphics);
		try {
		for (ConditionRow row : conditionRows) {
			boolean selected = row.index() == conditionModel.selectedIndex();
			boolean hovered = inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
			int fill = selected
					? -869381008
					: hovered ? -869584581 : -1440733648;
			// The dragged row keeps its own fill value while it is being moved.
			if (row.index() == draggingConditionIndex)
				fill = -2008786318;
			int border = selected
					? -8669697
					: hovered ? -9865076 : -12168865;
			DrmUiSkinRenderer.drawClientRow(
					graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered);
			graphics.method_51433(field_22793, "\u2261", row.x() + 7, row.y() + 8, -7489537, false);
			EditorLabelUi.draw(graphics, field_22793, DochiGameEditorText.literal(conditionSummary(row.index())),
					row.x() + 22, row.y() + 8, row.width() - 32, -1906448, false);
		}
		} finally {
			completeConditionRows.endClip(graphics);
		}
		drawConditionDropMarker(graphics);
		if (conditionModel.size() == 0)
			graphics.method_51439(field_22793, tr("screen.dochi.condition_editor.empty"), layout.mainX() + 20,
					conditionListY(layout) + 8, -5326907, false);
		completeConditionRows.drawBar(graphics);
		drawConditionCaptions(graphics, layout);
	}

	private void renderEffectsTab(class_332 graphics, Layout layout) {
		int gap = 24;
		int leftX = layout.mainX() + 16;
		int columnWidth = Math.max(260, (layout.mainWidth() - 48 - gap) / 2);
		int rightX = leftX + columnWidth + gap;
		int y = layout.contentY() + 48;
		spawnerCaption(graphics,tr("dochi.npc_spawner.effects.spawn_effect"),
				leftX,layout.contentY() + 16,0,-6437377);
		spawnerCaption(graphics,tr("dochi.npc_spawner.appearance.title"),
				rightX,layout.contentY() + 16,0,-6437377);

		spawnerDivider(graphics,leftX,layout.contentY() + 31,
				leftX + columnWidth,layout.contentY() + 32,-12959926);
		spawnerDivider(graphics,rightX,layout.contentY() + 31,
				rightX + columnWidth,layout.contentY() + 32,-12959926);
		spawnerDivider(graphics,leftX + columnWidth + gap / 2,layout.contentY() + 12,
				leftX + columnWidth + gap / 2 + 1,layout.contentY() + layout.contentHeight() - 12,
				-12959926);

		NpcSpawnerAppearance appearance = settings.appearance();
		spawnerCaption(graphics, tr("dochi.npc_spawner.appearance.registry_id"), rightX, y + 35,
				0, -2564632);
		spawnerCaption(graphics, appearance.registryId().isBlank()
						? tr("dochi.npc_spawner.appearance.default").getString()
						: appearance.registryId(),
				rightX + 108, y + 35, columnWidth - 112, -7489537);
		spawnerCaption(graphics, tr("dochi.npc_spawner.appearance.scale"), rightX, y + 65, 0,
				-2564632);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// The dropdown layer sees raw screen coordinates; everything below uses editor
		// coordinates.
		if (EditorDropdownLayer.click(this, mouseX, mouseY, button))
			return true;
		double x = mouseX / renderScale();
		double y = mouseY / renderScale();
		// An open picker or selector takes every click so the content underneath cannot react.
		if (sourcePickerOpen)
			return handleSourcePickerClick(x, y, button);
		if (selectorFlyout != null)
			return handleSelectorFlyoutClick(x, y, button);
		// 그리기 전에 들어온 입력도 최신 행 위치로 판정합니다.
		if (tab == 0)
			rebuildAssignedSourceRows(layout());
		else if (tab == 2)
			rebuildConditionRows(layout());
		if (completeLabels.clicked(x, y, button) || captionFlow.click(x, y, button))
			return true;
		// Left clicks on a table scrollbar or viewport control are consumed here before any widget
		// sees them.
		if (button == 0
				&& ((tab == 0 && completeAssignedRows.click(x, y, button))
				|| (tab == 2 && completeConditionRows.click(x, y, button))))
			return true;
		if (button == 0)
			resetConditionDrag();
		for (class_364 listener : List.copyOf(this.method_25396())) {
			if (captionFlow.allows(listener, x, y) && listener.method_25402(x, y, button)) {
				// A click may rebuild the screen and remove its own widget, so focus is set only
				// if it is still a child.
				if (this.method_25396().contains(listener)) {
					EditorFocusTraversal.focusWidget(this, this.method_25396(), listener);
					if (button == 0 && listener instanceof class_342)
						this.method_25398(true);
				}
				return true;
			}
		}
		if (button == 0 && tab == 0) {
			// Selecting a roster row rebuilds the screen so the weight editor shows that source.
			for (AssignedSourceRow row : assignedSourceRows) {
				if (completeAssignedRows.contains(x, y) && inside(x, y, row.x(), row.y(), row.width(), row.height())) {
					selectedAssignedSourceId = row.entry().source().sourceId();
					method_25426();
					return true;
				}
			}
		}
		if (button == 0 && tab == 2) {
			for (ConditionRow row : conditionRows) {
				if (completeConditionRows.contains(x, y)
						&& inside(x, y, row.x(), row.y(), row.width(), row.height())) {
					// Field text is committed before the selection moves, otherwise it would be
					// written into the newly selected condition.
					commitConditionFields();
					conditionModel.select(row.index());
					syncConditionSettings();
					method_25426();
					// 끌기는 이후 입력이 임계값을 넘을 때 시작하므로 여기서는 출발 좌표만 기록합니다.
					pendingConditionDragIndex = row.index();
					conditionDragStartX = x;
					conditionDragStartY = y;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Like a click, the drag goes to the dropdown layer first, then to an open overlay, which
		// consumes it.
		if (EditorDropdownLayer.drag(this, mouseY))
			return true;
		double scale = renderScale();
		double x = mouseX / scale;
		double y = mouseY / scale;
		if (sourcePickerOpen) {
			if (completeLabels.dragged(x, y, button) || sourcePickerRows.mouseDragged(x, y, button))
				return true;
			if (sourcePickerSearch != null && sourcePickerSearch.method_25370())
				sourcePickerSearch.method_25403(x, y, button, dragX / scale, dragY / scale);
			return true;
		}
		if (selectorFlyout != null) {
			if (completeLabels.dragged(x, y, button) || completeSelectorRows.mouseDragged(x, y, button))
				return true;
			if (selectorSearchField != null && selectorSearchField.method_25370())
				selectorSearchField.method_25403(x, y, button, dragX / scale, dragY / scale);
			return true;
		}
		if (completeLabels.dragged(x, y, button)
				|| captionFlow.drag(x, y, button)
				|| completeAssignedRows.drag(x, y, button)
				|| completeConditionRows.drag(x, y, button))
			return true;

		if (button == 0 && tab == 2 && pendingConditionDragIndex >= 0) {
			if (draggingConditionIndex < 0) {
				double dx = x - conditionDragStartX;
				double dy = y - conditionDragStartY;
				// 클릭 선택과 재정렬이 충돌하지 않도록 일정 거리 이동 후에만 끌기 상태로 바꿉니다.
				if (dx * dx + dy * dy < 16.0)
					return true;
				draggingConditionIndex = pendingConditionDragIndex;
			}
			// 목록 위아래 가장자리 근처에서는 자동으로 스크롤합니다.
			Layout layout = layout();
			int listTop = conditionListY(layout);
			int listBottom = layout.contentY() + layout.contentHeight() - 44;
			// Within 10 px of the top or bottom edge the list scrolls by half a step; the wheel y
			// is clamped inside the list so the scroll reaches it.
			double edgeDelta = y < listTop + 10 ? 0.5 : (y > listBottom - 10 ? -0.5 : 0.0);
			if (edgeDelta != 0.0) {
				completeConditionRows.wheel(layout.mainX() + 16,
						Math.max(listTop, Math.min(listBottom - 1, y)), edgeDelta);
			}
			// Rows are rebuilt after scrolling so the insertion index uses current row positions.
			rebuildConditionRows(layout);
			conditionDropIndex = conditionInsertionAt(y);
			return true;
		}
		// Other drags reach the base class in editor coordinates, with deltas scaled the same way.
		return super.method_25403(x, y, button, dragX / scale, dragY / scale);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		if (EditorDropdownLayer.release(this))
			return true;
		double scale = renderScale();
		double x = mouseX / scale;
		double y = mouseY / scale;
		if (sourcePickerOpen) {
			completeLabels.released(button);
			sourcePickerRows.mouseReleased(button);
			if (sourcePickerSearch != null)
				sourcePickerSearch.method_25406(x, y, button);
			return true;
		}
		if (selectorFlyout != null) {
			completeLabels.released(button);
			completeSelectorRows.mouseReleased(button);
			if (selectorSearchField != null)
				selectorSearchField.method_25406(x, y, button);
			return true;
		}
		// Non-short-circuit | makes every component receive the release, so none stays in a
		// dragging state.
		if (completeLabels.released(button) | captionFlow.release(button)
				| completeAssignedRows.release(button) | completeConditionRows.release(button))
			return true;

		if (button == 0 && pendingConditionDragIndex >= 0) {
			// A press without enough movement ends here without moving anything, leaving only the
			// selection made on press.
			boolean dragged = draggingConditionIndex >= 0 && conditionDropIndex >= 0;
			int insertion = conditionDropIndex;
			resetConditionDrag();
			if (dragged) {
				conditionModel.moveSelectedTo(insertion);
				syncConditionSettings();
				ensureConditionSelectionVisible(layout());
				method_25426();
			}
			return true;
		}
		return super.method_25406(x, y, button);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Wheel order: dropdown, overflowing labels, open overlays, caption flow, then the current
		// tab's list.
		if (EditorDropdownLayer.wheel(this, scrollY))
			return true;
		double x = mouseX / renderScale();
		double y = mouseY / renderScale();
		if (completeLabels.wheelOverflow(x, y, scrollY))
			return true;
		if (sourcePickerOpen) {
			sourcePickerRows.wheel(x, y, scrollY);
			return true;
		}
		if (selectorFlyout != null) {
			completeSelectorRows.wheel(x, y, scrollY);
			return true;
		}
		if (captionFlow.wheel(x, y, scrollY))
			return true;
		if (tab == 0)
			return completeAssignedRows.wheel(x, y, scrollY);
		return tab == 2 && completeConditionRows.wheel(x, y, scrollY);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// An open overlay consumes every key: escape closes it, arrows move, enter chooses, other
		// keys go to its search field.
		if (EditorDropdownLayer.key(this, keyCode))
			return true;
		if (sourcePickerOpen) {
			if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE)
				closeSourcePicker();
			else if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP)
				moveSourcePickerSelection(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 1 : -1);
			else if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER)
				addPickedSource();
			else if (sourcePickerSearch != null)
				sourcePickerSearch.method_25404(keyCode, scanCode, modifiers);
			return true;
		}
		if (selectorFlyout != null) {
			if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE)
				closeSelectorFlyout();
			else if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP)
				moveSelectorFocus(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 1 : -1);
			else if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER)
				chooseSelectorFocus();
			else if (selectorSearchField != null) {
				selectorSearchField.method_25365(true);
				selectorSearchField.method_25404(keyCode, scanCode, modifiers);
			}
			return true;
		}
		// Enter in the focused weight field applies the weight instead of passing the key on.
		if (sourceWeightField != null && sourceWeightField.method_25370()
				&& (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER)) {
			applySourceWeight();
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25400(char codePoint, int modifiers) {
		// Typed characters go only to the open overlay's search field, if any.
		if (EditorDropdownLayer.character(this))
			return true;
		if (sourcePickerOpen) {
			if (sourcePickerSearch != null)
				sourcePickerSearch.method_25400(codePoint, modifiers);
			return true;
		}
		if (selectorFlyout != null) {
			if (selectorSearchField != null)
				selectorSearchField.method_25400(codePoint, modifiers);
			return true;
		}
		return super.method_25400(codePoint, modifiers);
	}

	private void switchTab(int target) {
		commitCurrentFields();
		resetConditionDrag();
		closeSelectorFlyout();
		// The clamp keeps the tab within 0 to ENCOUNTER_TAB.
		tab = clamp(target, 0, ENCOUNTER_TAB);
		method_25426();
	}

	private void resetDraft() {
		// Discards every local draft and returns to the last server copy; the roster itself is
		// server state and is not touched.
		settings = serverSettings;
		encounter = new NpcSpawnerEncounterDraft(pos, serverEncounter);
		conditionModel = new DialogueConditionGroupEditorModel(serverSettings.targetConditions());
		sourceWeightDrafts.clear();
		completeConditionRows.reset();
		method_25426();
	}

	private void openSourcePicker() {
		// Opening is refused outside roster mode, and at 64 sources an error is reported instead.
		if (!usesNpcRoster())
			return;
		if (assignedSources.size() >= 64) {
			reportError("dochi.npc_spawner.error.source_limit", "");
			return;
		}
		commitCurrentFields();
		closeSelectorFlyout();
		resetConditionDrag();
		// The picker belongs to the source tab, so the tab is forced to 0 before rebuilding.
		tab = 0;
		sourcePickerOpen = true;
		sourcePickerQuery = "";
		selectedPickerEntry = -1;
		sourcePickerRows.reset();
		method_25426();
	}

	private void closeSourcePicker() {
		// Does not rebuild; the next frame simply skips the picker.
		sourcePickerOpen = false;
		sourcePickerSearch = null;
		sourcePickerQuery = "";
		selectedPickerEntry = -1;
		sourcePickerEntries = List.of();
		sourcePickerRows.reset();
	}

	/** 선택기 안에서 위아래 키로 선택 행을 옮기고 보이게 스크롤합니다. */
	private void moveSourcePickerSelection(int change) {
		if (sourcePickerEntries.isEmpty())
			return;
		// With nothing selected, up jumps to the last row and down goes to the first (-1 + 1 = 0);
		// the result is clamped to the list.
		int next = selectedPickerEntry < 0 && change < 0
				? sourcePickerEntries.size() - 1
				: selectedPickerEntry + change;
		selectedPickerEntry = clamp(next, 0, sourcePickerEntries.size() - 1);
		sourcePickerRows.reveal(selectedPickerEntry);
	}

	private void addPickedSource() {
		if (selectedPickerEntry < 0)
			return;
		// The id is read before closing, because closeSourcePicker clears sourcePickerEntries.
		String id = sourcePickerEntries.get(selectedPickerEntry).sourceId();
		closeSourcePicker();
		NpcSpawnerNetworking.assign(pos, id);
	}

	private boolean handleSourcePickerClick(double mouseX, double mouseY, int button) {
		// Only left clicks act; any click is consumed, and clicks outside the panel do not close
		// it.
		if (button != 0)
			return true;
		EditorFlyoutUi.LoadLayout layout = sourcePickerLayout();
		PickerActions actions = pickerActions(layout);
		if (sourcePickerSearch != null && sourcePickerSearch.method_25402(mouseX, mouseY, button)) {
			sourcePickerSearch.method_25365(true);
		} else {
			if (sourcePickerRows.mouseClicked(mouseX, mouseY, button))
				return true;
			if (inside(mouseX,mouseY,actions.addX(),layout.footerY(),actions.addWidth(),layout.buttonHeight()))
				addPickedSource();
			else if (inside(mouseX,mouseY,actions.cancelX(),layout.footerY(),actions.cancelWidth(),layout.buttonHeight()))
				closeSourcePicker();
			else {
				// A click on a row just selects it; adding needs the add button or enter.
				int index = sourcePickerRows.at(mouseX, mouseY);
				if (index >= 0 && index < sourcePickerEntries.size())
					selectedPickerEntry = index;
			}
		}
		return true;
	}

	private void saveSettings() {
		commitCurrentFields();
		// 인카운터를 쓸 수 있으면 스포너 설정과 인카운터 설정을 한 요청으로 보냅니다.
		try {
		// Without encounter support the encounter part is sent as null.
		NpcSpawnerNetworking.updateSettings(pos, settings,
					encountersAvailable ? encounter.build(pos, serverEncounter) : null);
		} catch (IllegalArgumentException invalid) {
			// 인카운터 입력이 잘못되면 예외 메시지를 오류로 표시합니다.
			reportError(invalid.getMessage(), "");
		}
	}

	private void removeSelectedSource() {
		if (selectedAssignedSourceId.isBlank()) {
			reportError("dochi.npc_spawner.error.select_assigned_source", "");
			return;
		}
		NpcSpawnerNetworking.removeSource(pos, selectedAssignedSourceId);
	}

	private void clearSources() {
		NpcSpawnerNetworking.clear(pos);
	}

	private void applySourceWeight() {
		// Weight changes need a selected source and its field from the last build.
		NpcSpawnerSourceEntry selected = selectedAssignedSource();
		if (selected == null || sourceWeightField == null) {
			reportError("dochi.npc_spawner.error.select_assigned_source", "");
			return;
		}
		int weight = parseInt(sourceWeightField.method_1882(), -1);
		if (!NpcSpawnerSourceEntry.validWeight(weight)) {
			// 잘못된 가중치는 전송하지 않습니다.
			reportError("dochi.npc_spawner.error.invalid_weight", "");
			return;
		}
		// The draft stays until the server response matches it in applyServerState.
		NpcSpawnerNetworking.updateSourceWeight(pos, selected.source().sourceId(), weight);
	}

	private void commitCurrentFields() {
		// Order matters: fields are written into settings and the condition JSON first, and
		// syncConditionSettings then copies the JSON into settings.
		commitNumericFields();
		commitAppearanceScale();
		commitConditionFields();
		syncConditionSettings();
	}

	private void commitNumericFields() {
		// Without numeric fields (other tabs) settings stay as they are; otherwise each value
		// comes from its field or keeps the current one when missing or unparsable.
		if (numericFields.isEmpty())
			return;
		settings = new NpcSpawnerSettings(
				settings.enabled(), settings.visible(), settings.spawnMode(), settings.redstoneGate(),
				settings.requireTarget(), settings.removeWhenInactive(), settings.spawnParticles(),
				settings.spawnParticleType(), value("cooldown", settings.cooldownTicks()),
				value("maxActive", settings.maxActive()), value("waveSize", settings.waveSize()),
				value("targetRadius", settings.targetRadius()), value("offsetX", settings.offsetX()),
				value("offsetY", settings.offsetY()), value("offsetZ", settings.offsetZ()),
				value("spawnRadius", settings.spawnRadius()), settings.targetConditionsJson(),
				settings.appearance());
	}

	private void commitAppearanceScale() {
		if (appearanceScaleField == null || !settings.appearance().custom())
			return;
		try {
			float value = Float.parseFloat(appearanceScaleField.method_1882().trim());
			// Scale must be finite and between 0.05 and 16; anything else keeps the old scale.
			if (Float.isFinite(value) && value >= 0.05f && value <= 16.0f)
				settings = settings.withAppearance(settings.appearance().withScale(value));
		} catch (NumberFormatException ignored) {
			// 숫자가 아니면 기존 값을 유지합니다.
		}
	}

	private void commitConditionFields() {
		JsonObject selected = conditionModel.selected();
		if (selected == null)
			return;
		String type = conditionType(selected);
		if (conditionKeyField != null) {
			// The key text goes into the property the type uses: faction, advancement, quest or
			// key.
			String value = conditionKeyField.method_1882().trim();
			switch (type) {
				case "faction_score" -> selected.addProperty("faction", value);
				case "advancement" -> selected.addProperty("advancement", value);
				case "ftb", "ftb_task" -> selected.addProperty("quest", value);
				default -> selected.addProperty("key", value);
			}
		}
		if (conditionValueField != null) {
			String value = conditionValueField.method_1882().trim();
			// ftb_task stores its value as an integer task, with 0 for unparsable text; other
			// types store the text as "value".
			if ("ftb_task".equals(type))
				selected.addProperty("task", parseInt(value, 0));
			else
				selected.addProperty("value", value);
		}
	}

	private void syncConditionSettings() {
		// Replaces the settings' condition data with the model's current result.
		settings = settings.withTargetConditions(conditionModel.result());
	}

	private void mutateConditions(ConditionMutation mutation) {
		// Fields are committed before the mutation so the edit lands on the condition that was
		// selected.
		commitConditionFields();
		mutation.apply(conditionModel);
		syncConditionSettings();
		ensureConditionSelectionVisible(layout());
		method_25426();
	}

	private NpcSpawnerSettings copy(
			NpcSpawnerSpawnMode mode,
			NpcSpawnerRedstoneGate gate,
			boolean requireTarget,
			boolean removeInactive,
			boolean visible,
			boolean particles,
			NpcSpawnerParticleType particle) {
		// Keeps the enabled flag, numbers, conditions and appearance of the current settings;
		// callers commit fields first so those numbers are current.
		return new NpcSpawnerSettings(settings.enabled(), visible, mode, gate, requireTarget, removeInactive,
				particles, particle, settings.cooldownTicks(), settings.maxActive(), settings.waveSize(),
				settings.targetRadius(), settings.offsetX(), settings.offsetY(), settings.offsetZ(),
				settings.spawnRadius(), settings.targetConditionsJson(), settings.appearance());
	}

	private void openAppearancePicker() {
		commitCurrentFields();
		NpcSpawnerAppearance appearance = settings.appearance();
		// The picker's callback stores the chosen type and id in the appearance and rebuilds.
		RegistryAssetPickerScreen.open(this, appearance.type(), appearance.registryId(), (type, id) -> {
			settings = settings.withAppearance(settings.appearance().withTypeAndId(type, id));
			method_25426();
		});
	}

	private void openSpawnModeFlyout(class_4185 anchor) {
		List<SelectorOption> options = new ArrayList<>();
		for (NpcSpawnerSpawnMode value : NpcSpawnerSpawnMode.values()) {
			options.add(new SelectorOption(value.id(), tr("dochi.npc_spawner.mode." + value.id()), () -> {
				settings = copy(value, settings.redstoneGate(), settings.requireTarget(), settings.removeWhenInactive(),
						settings.visible(), settings.spawnParticles(), settings.spawnParticleType());
				method_25426();
			}));
		}
		openInlineSelector(anchor, settings.spawnMode().id(), options);
	}

	private void openRedstoneFlyout(class_4185 anchor) {
		List<SelectorOption> options = new ArrayList<>();
		for (NpcSpawnerRedstoneGate value : NpcSpawnerRedstoneGate.values()) {
			options.add(new SelectorOption(value.id(), tr("dochi.npc_spawner.redstone." + value.id()), () -> {
				settings = copy(settings.spawnMode(), value, settings.requireTarget(),
						settings.removeWhenInactive(), settings.visible(), settings.spawnParticles(),
						settings.spawnParticleType());
				method_25426();
			}));
		}
		openInlineSelector(anchor, settings.redstoneGate().id(), options);
	}

	private void openConditionModeFlyout(class_4185 anchor) {
		List<SelectorOption> options = new ArrayList<>();
		options.add(new SelectorOption("disabled", tr("dochi.npc_spawner.conditions.mode.disabled"), () -> {
			// "disabled" turns conditions off; "and" and "or" turn them on and set the mode.
			conditionModel.setEnabled(false);
			syncConditionSettings();
			method_25426();
		}));
		for (String mode : new String[] {
				"and",
				"or"
		}) {
			options.add(new SelectorOption(mode, DochiGameEditorText.literal(mode.toUpperCase(Locale.ROOT)), () -> {
				conditionModel.setEnabled(true);
				conditionModel.setMode(mode);
				syncConditionSettings();
				method_25426();
			}));
		}
		// The current choice shown is "disabled" while conditions are off, otherwise the mode.
		String selected = conditionModel.enabled() ? conditionModel.mode() : "disabled";
		openInlineSelector(anchor, selected, options);
	}

	private void openConditionTypeFlyout(class_4185 anchor) {
		JsonObject selected = conditionModel.selected();
		if (selected == null)
			return;
		List<SelectorOption> options = new ArrayList<>();
		for (String type : DialogueConditionPanel.typeValues(false)) {
			options.add(new SelectorOption(type, conditionTypeLabel(type), () -> {
				// The type is changed through the model, which also owns the selected condition's
				// JSON.
				conditionModel.setSelectedType(type);
				syncConditionSettings();
				method_25426();
			}));
		}
		String current = conditionType(selected);
		openInlineSelector(anchor, current, options);
	}

	private void openConditionOperatorFlyout(class_4185 anchor) {
		JsonObject selected = conditionModel.selected();
		if (selected == null)
			return;
		String type = conditionType(selected);
		String current = DialogueDocument.string(selected, "op", defaultOperator(type));
		List<SelectorOption> options = new ArrayList<>();
		// Operators are limited to those allowed for the current type.
		for (String operator : DialogueConditionPanel.opsFor(type)) {
			options.add(new SelectorOption(operator, DochiGameEditorText.literal(operator), () -> {
				conditionModel.setSelectedOperator(operator);
				syncConditionSettings();
				method_25426();
			}));
		}
		openInlineSelector(anchor, current, options);
	}

	private void openParticleFlyout(class_4185 anchor) {
		List<SelectorOption> options = new ArrayList<>();
		for (NpcSpawnerParticleType value : NpcSpawnerParticleType.values()) {
			options.add(new SelectorOption(value.id(), tr("dochi.npc_spawner.particle." + value.id()), () -> {
				settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
						settings.removeWhenInactive(), settings.visible(), settings.spawnParticles(), value);
				method_25426();
			}));
		}
		openSearchSelector(anchor, tr("dochi.npc_spawner.effects.particle_type",
						tr("dochi.npc_spawner.particle." + settings.spawnParticleType().id())),
				settings.spawnParticleType().id(), options);
	}

	private void openBillboardFlyout(class_4185 anchor) {
		NpcSpawnerAppearance appearance = settings.appearance();
		List<SelectorOption> options = new ArrayList<>();
		for (String value : NpcSpawnerAppearance.billboardValues()) {
			options.add(new SelectorOption(value, DochiGameEditorText.literal(value), () -> {
				settings = settings.withAppearance(settings.appearance().withBillboard(value));
				method_25426();
			}));
		}
		openInlineSelector(anchor, appearance.billboard(), options);
	}

	private void openItemTransformFlyout(class_4185 anchor) {
		NpcSpawnerAppearance appearance = settings.appearance();
		List<SelectorOption> options = new ArrayList<>();
		for (String value : NpcSpawnerAppearance.itemTransformValues()) {
			options.add(new SelectorOption(value, DochiGameEditorText.literal(value), () -> {
				settings = settings.withAppearance(settings.appearance().withItemTransform(value));
				method_25426();
			}));
		}
		openInlineSelector(anchor, appearance.itemTransform(), options);
	}

	private void openInlineSelector(class_4185 anchor, String selectedId, List<SelectorOption> options) {
		// Fields are committed on opening, because every option's action builds new settings and
		// rebuilds.
		commitCurrentFields();
		List<EditorInlineDropdown.Option> choices = options.stream()
				.map(option -> new EditorInlineDropdown.Option(option.id(), option.label().getString()))
				.toList();
		// The dropdown reports an id, and the first option with that id runs; ids must be unique
		// within a list.
		EditorDropdownLayer.open(this, field_22793, anchor, choices, selectedId, editorWidth(), editorHeight(),
				renderScale(), id -> options.stream()
						.filter(option -> option.id().equals(id))
						.findFirst()
						.ifPresent(option -> option.action().run()));
	}

	private void openSearchSelector(class_4185 anchor, class_2561 title, String selectedId, List<SelectorOption> options) {
		// Returns without opening when there is no anchor or no option.
		if (anchor == null || options == null || options.isEmpty())
			return;
		commitCurrentFields();
		// The flyout is anchored to the button's position and width; selectorFlyoutLayout
		// positions it from these.
		selectorFlyout = new SelectorFlyout(title == null
				? class_2561.method_43473()
				: title, List.copyOf(options), anchor.method_46426(),
				anchor.method_46427(), anchor.method_25368());
		selectorQuery = "";
		selectorSelection = selectedId == null ? "" : selectedId;
		SelectorFlyoutLayout layout = selectorFlyoutLayout();
		selectorSearchField = new EditorTextField(field_22793,
				layout.searchX(), layout.searchY(), layout.searchWidth(), 18,
				tr("dochi.editor.select.search"));
		selectorSearchField.method_1880(96);
		selectorSearchField.method_47404(tr("dochi.editor.select.search"));
		// Typing clears the keyboard selection and scroll, since the old row may no longer be in
		// the filtered list.
		selectorSearchField.method_1863(value -> {
			selectorQuery = value == null ? "" : value;
			selectorSelection = "";
			revealSelectorSelection = false;
			completeSelectorRows.reset();
		});
		selectorSearchField.method_25365(true);
		// Asks the first render to scroll the current choice into view.
		revealSelectorSelection = !selectorSelection.isEmpty();
	}

	private void closeSelectorFlyout() {
		selectorFlyout = null;
		selectorSearchField = null;
		selectorQuery = "";
		selectorSelection = "";
		revealSelectorSelection = false;
		completeSelectorRows.reset();
	}

	private void moveSelectorFocus(int direction) {
		List<SelectorOption> values = filteredSelectorOptions();
		if (values.isEmpty())
			return;
		int current = selectorIndex(values);
		// Without a selection the first row is chosen in either direction; otherwise the move is
		// clamped to the list.
		int next = current < 0 ? 0 : clamp(current + direction, 0, values.size() - 1);
		selectorSelection = values.get(next).id();
		completeSelectorRows.reveal(next);
	}

	private int selectorIndex(List<SelectorOption> values) {
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).id().equals(selectorSelection))
				return i;
		}
		return -1;
	}

	private void chooseSelectorFocus() {
		List<SelectorOption> values = filteredSelectorOptions();
		// Enter with no selected match runs the first filtered option.
		if (!values.isEmpty())
			runSelectorOption(values.get(Math.max(0, selectorIndex(values))));
	}

	private void runSelectorOption(SelectorOption selected) {
		// The flyout closes before the action runs, so an action that rebuilds or opens another
		// selector starts from a closed state.
		closeSelectorFlyout();
		selected.action().run();
	}

	private class_342 addNumeric(String id, int x, int y, int width, int value) {
		// Numeric fields allow 8 characters and are registered by id for commitNumericFields.
		class_342 box = addField(x, y, width, Integer.toString(value), 8);
		numericFields.put(id, box);
		return box;
	}

	private class_342 addField(int x, int y, int width, String value, int maxLength) {
		// Fields are at least 60 px wide and 18 px tall, and every one is also listed for caption
		// flow registration.
		int safeWidth = Math.max(60, width);
		EditorTextField box = new EditorTextField(field_22793, x, y, safeWidth, 18, class_2561.method_43473());
		box.method_1880(Math.max(1, maxLength));
		box.method_1852(value == null ? "" : value);
		method_37063(box);
		fields.add(box);
		return box;
	}

	private class_4185 addButton(int x, int y, int width, class_2561 label, class_4185.class_4241 press) {
		return addButton(x, y, width, label, press, EditorFormStyle.Role.ACTION, false);
	}

	private int actionWidth(class_2561 label) {
		// Label width plus 18 px of padding, at least 24 px.
		return Math.max(24, field_22793.method_27525(label) + 18);
	}

	private class_4185 addButton(int x, int y, class_2561 label, class_4185.class_4241 press) {
		return addButton(x, y, actionWidth(label), label, press);
	}

	/** 가장 긴 선택지에 맞춘 폭을 사용 가능한 폭 안에서 계산합니다. */
	private <T> int choiceWidth(int available, T[] choices, Function<T, class_2561> label) {
		// The widest label plus 24 px, at least 42, capped by the available width. Example: a
		// widest label of 150 px gives 174.
		int content = Arrays.stream(choices)
				.map(label)
				.mapToInt(field_22793::method_27525)
				.max()
				.orElse(0);
		return Math.min(available, Math.max(42, content + 24));
	}

	private class_4185 addChoiceButton(int x, int y, int width, class_2561 label, class_4185.class_4241 press) {
		return addButton(x, y, width, label, press, EditorFormStyle.Role.CHOICE, false);
	}

	private class_4185 addFindButton(
			int x,int y,class_2561 description,class_4185.class_4241 press){
		class_4185 button = method_37063(EditorControlUi.findButton(x,y,description,press));
		findButtons.add(button);
		return button;
	}

	private class_4185 addButton(
			int x,
			int y,
			int width,
			class_2561 label,
			class_4185.class_4241 press,
			EditorFormStyle.Role role,
			boolean selected) {
		// Buttons are EditorOwnerFormFlow controls so captionFlow can reposition them; the style
		// record keeps role and tab selection for drawing.
		EditorOwnerFormFlow.Control button = new EditorOwnerFormFlow.Control(x, y, Math.max(24, width), 20, press);
		button.method_25355(label);
		method_37063(button);
		styledButtons.add(new StyledButton(button, label, role, selected));
		return button;
	}

	private class_4185 addSwitch(int x, int y, int width, class_2561 label, boolean value, class_4185.class_4241 press) {
		// A switch fits its label plus 44 px, at least 64 px, and never exceeds the requested
		// width unless that is under 64.
		int compactWidth = Math.min(Math.max(64, width), Math.max(64, field_22793.method_27525(label) + 44));
		EditorOwnerFormFlow.Control button = new EditorOwnerFormFlow.Control(x, y, compactWidth, 20, press);
		button.method_25355(label);
		method_37063(button);
		switchControls.add(new SwitchControl(button, label == null ? class_2561.method_43473() : label, value));
		return button;
	}

	private void drawPanel(class_332 graphics, int x, int y, int width, int height) {
		DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
	}

	private void drawStyledButtons(class_332 graphics, int mouseX, int mouseY) {
		for (StyledButton styled : styledButtons) {
			class_4185 button = styled.button();
			int x = button.method_46426();
			int y = button.method_46427();
			int w = button.method_25368();
			int h = button.method_25364();
			boolean clipped = captionFlow.clip(graphics, button);
			// Hover counts only where captionFlow allows the pointer over the button.
			boolean hover = captionFlow.allows(button, mouseX, mouseY) && inside(mouseX, mouseY, x, y, w, h);
			// Any button placed at y 16 with a matching x gets a toolbar icon.
			DrmUiSkinRenderer.ToolbarIcon icon = y == 16
					? topbarIcon(x)
					: null;
			boolean active = hover || button.field_22763 && button.method_25370();
			if (icon != null && DrmUiSkinRenderer.drawClientToolbarButton(
					graphics, field_22793, x, y, w, h, icon, styled.label().getString(), button.field_22763, hover)) {
				// 툴바 아이콘으로 그렸으면 다른 스타일은 그리지 않습니다.
			} else if (styled.role() == EditorFormStyle.Role.CHOICE
					&& DrmUiSkinRenderer.drawClientButton(graphics, x, y, w, h, button.field_22763, active)) {
				int color = button.field_22763 ? DrmUiTextColors.primary() : -9866112;
				EditorLabelUi.drawControl(graphics, field_22793, styled.label(), x + 5, y, w - 22, h,
						0, false, color, DrmUiTextColors.shadowEnabled());
				// Choice buttons draw their label in the remaining width and a down arrow at the
				// right edge.
				graphics.method_51433(field_22793, "\u25be", x + w - 12, y + (h - 9) / 2, color, false);
			} else {
				EditorFormStyle.draw(graphics, field_22793, x, y, w, h, styled.label().getString(), styled.role(),
						styled.selected(), button.field_22763, active);
			}
			captionFlow.unclip(graphics, clipped);
		}
	}

	private static DrmUiSkinRenderer.ToolbarIcon topbarIcon(int x) {
		return switch (x) {
			case 16 -> DrmUiSkinRenderer.ToolbarIcon.BACK;
			case 42 -> DrmUiSkinRenderer.ToolbarIcon.FORWARD;
			case 68 -> DrmUiSkinRenderer.ToolbarIcon.EDITORS;
			case 94 -> DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW;
			case 120 -> DrmUiSkinRenderer.ToolbarIcon.LOAD;
			case 146 -> DrmUiSkinRenderer.ToolbarIcon.SAVE;
			case 172 -> DrmUiSkinRenderer.ToolbarIcon.SAVE_AS;
			case 198 -> DrmUiSkinRenderer.ToolbarIcon.RESET;
			default -> null;
		};
	}

	private void drawSwitches(class_332 graphics, int mouseX, int mouseY) {
		for (SwitchControl control : switchControls) {
			class_4185 button = control.button();
			boolean clipped = captionFlow.clip(graphics, button);
			// The switch's on state comes from the value captured when it was built; toggles
			// rebuild to refresh it.
			EditorFormStyle.draw(graphics, field_22793, button.method_46426(), button.method_46427(),
					button.method_25368(), button.method_25364(), control.label().getString(),
					EditorFormStyle.Role.SWITCH, control.value(), button.field_22763, false);
			captionFlow.unclip(graphics, clipped);
		}
	}

	private void renderSelectorFlyout(class_332 graphics, int mouseX, int mouseY) {
		if (selectorFlyout == null)
			return;
		SelectorFlyoutLayout layout = selectorFlyoutLayout();
		// Entries and bounds are refreshed each frame from the filtered options, so typing changes
		// the list at once.
		List<SelectorOption> values = filteredSelectorOptions();
		completeLabels.beginFrame();
		EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
		try {
			EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
			EditorLabelUi.draw(graphics, field_22793, selectorFlyout.title(), layout.x() + 10, layout.y() + 8,
					layout.width() - 20, -5767312, false);
			if (selectorSearchField != null) {
				selectorSearchField.method_25394(graphics, mouseX, mouseY, 0.0f);
			}
			completeSelectorRows.entries(values.stream()
					.map(option -> List.<class_2561>of(option.label()))
					.toList());
			completeSelectorRows.bounds(
					field_22793,
					layout.listX(),
					layout.listY(),
					layout.listWidth(),
					layout.listHeight());
			int selected = selectorIndex(values);
			// 처음 열릴 때 한 번만 선택 항목이 보이도록 스크롤합니다.
			if (revealSelectorSelection) {
				if (selected >= 0)
					completeSelectorRows.reveal(selected);
				revealSelectorSelection = false;
			}
			completeSelectorRows.draw(graphics, field_22793, selected, mouseX, mouseY);
			if (values.isEmpty()) {
				EditorLabelUi.draw(graphics, field_22793, tr("screen.dochi.condition_editor.no_matches"),
						layout.listX() + 8, layout.listY() + 6, layout.listWidth() - 16, -5326907, false);
			}
		} finally {
			EditorFlyoutUi.end(graphics);
		}
	}

	private boolean handleSelectorFlyoutClick(double mouseX, double mouseY, int button) {
		// Inside the search box the click focuses it; otherwise focus leaves the search field.
		if (selectorFlyout == null)
			return false;
		if (button != 0)
			return true;
		SelectorFlyoutLayout layout = selectorFlyoutLayout();
		if (selectorSearchField != null && inside(mouseX, mouseY, layout.searchX(), layout.searchY(), layout.searchWidth(), 18)) {
			selectorSearchField.method_25402(mouseX, mouseY, button);
			selectorSearchField.method_25365(true);
			return true;
		}
		if (selectorSearchField != null)
			selectorSearchField.method_25365(false);
		if (completeLabels.clicked(mouseX, mouseY, button) || completeSelectorRows.mouseClicked(mouseX, mouseY, button))
			return true;
		// A row click runs its option; a click outside the panel closes the selector, and other
		// clicks inside leave it open.
		int selected = completeSelectorRows.at(mouseX, mouseY);
		List<SelectorOption> values = filteredSelectorOptions();
		if (selected >= 0 && selected < values.size()) {
			runSelectorOption(values.get(selected));
			return true;
		}
		if (!inside(mouseX, mouseY, layout.x(), layout.y(), layout.width(), layout.height()))
			closeSelectorFlyout();
		return true;
	}

	private SelectorFlyoutLayout selectorFlyoutLayout() {
		// Shows at most 8 rows of 29 px. Example: 3 options give height 36 + 26 + 3 * 29 = 149.
		int optionCount = selectorFlyout == null ? 1 : Math.max(1, selectorFlyout.options().size());
		int rowHeight = 29;
		int visibleRows = Math.min(8, optionCount);
		// Width follows the anchor, clamped to 220 through 380 and kept within the editor width
		// minus 16.
		int width = selectorFlyout == null ? 220 : clamp(
				Math.max(220, selectorFlyout.anchorWidth()),
				220,
				Math.max(220, Math.min(380, editorWidth() - 16)));
		int searchHeight = 26;
		int height = 36 + searchHeight + visibleRows * rowHeight;
		int anchorX = selectorFlyout == null ? 8 : selectorFlyout.anchorX();
		int anchorY = selectorFlyout == null ? 8 : selectorFlyout.anchorY();
		int x = clamp(anchorX, 8, Math.max(8, editorWidth() - width - 8));
		int belowY = anchorY + 22;
		// Opens 22 px below the anchor if it fits, otherwise above it, clamped to an 8 px margin.
		int y = belowY + height <= editorHeight() - 8
				? belowY
				: clamp(anchorY - height - 2, 8, Math.max(8, editorHeight() - height - 8));
		// The search field sits 30 px below the top and the list 26 px further down.
		return new SelectorFlyoutLayout(
				x,
				y,
				width,
				height,
				x + 8,
				y + 30 + searchHeight,
				width - 16,
				visibleRows * rowHeight,
				x + 8,
				y + 30,
				width - 16);
	}

	private NpcSpawnerSourceEntry selectedAssignedSource() {
		// Returns null when the id is empty or no longer assigned.
		return assignedSources.stream()
				.filter(value -> value.source().sourceId().equals(selectedAssignedSourceId))
				.findFirst()
				.orElse(null);
	}

	private boolean containsAssignedSource(String sourceId) {
		// Null or blank ids never count as assigned.
		return sourceId != null
				&& !sourceId.isBlank()
				&& assignedSources.stream().anyMatch(value -> value.source().sourceId().equals(sourceId));
	}

	/** 표시 이름이 비어 있으면 Source 목록의 이름이나 Source ID를 사용합니다. */
	private String assignedSourceLabel(NpcSpawnerSourceEntry entry) {
		if (entry == null)
			return "";
		if (!entry.displayName().isBlank())
			return entry.displayName();
		return sources.stream()
				.filter(value -> value.sourceId().equals(entry.source().sourceId()))
				.map(value -> value.displayName().isBlank() ? value.name() : value.displayName())
				.filter(value -> !value.isBlank())
				.findFirst()
				.orElse(entry.source().sourceId());
	}

	private net.minecraft.class_2561 conditionModeLabel() {
		net.minecraft.class_2561 value = conditionModel.enabled()
				? DochiGameEditorText.literal(conditionModel.mode().toUpperCase(Locale.ROOT))
				: tr("dochi.npc_spawner.conditions.mode.disabled");
		return tr("screen.dochi.condition_editor.mode", value);
	}

	private List<SelectorOption> filteredSelectorOptions() {
		if (selectorFlyout == null)
			return List.of();
		String query = selectorQuery.strip().toLowerCase(Locale.ROOT);
		if (query.isBlank())
			return selectorFlyout.options();
		return selectorFlyout.options().stream()
				.filter(option -> (option.id() + " " + option.label().getString()).toLowerCase(Locale.ROOT).contains(query))
				.toList();
	}

	/** 알려진 분류는 번역하고, 그 외의 분류는 ID를 그대로 표시합니다. */
	private String classificationText(String id) {
		return switch (id == null ? "" : id) {
			case "dochi_rpg_maker:npc" -> tr("dochi.npc_spawner.classification.npc").getString();
			case "cobble_npc:trainer" -> tr("dochi.npc_spawner.classification.trainer").getString();
			case "cobble_npc:pokemon" -> tr("dochi.npc_spawner.classification.pokemon").getString();
			default -> id == null ? "" : id;
		};
	}

	private String conditionSummary(int index) {
		// Joins type, operator, key and value with two spaces, dropping an empty key or a value
		// the operator does not need. Example: type "tag", op "==" and key "foo" give "tag  ==
		// foo".
		JsonObject condition = conditionModel.conditionAt(index);
		if (condition == null)
			return "";
		String type = conditionType(condition);
		String key = conditionKey(condition, type);
		String operator = DialogueDocument.string(condition, "op", defaultOperator(type));
		String value = conditionValue(condition, type);
		return type + "  " + operator + (key.isBlank() ? "" : "  " + key)
				+ (showsConditionValue(type, operator) && !value.isBlank() ? "  " + value : "");
	}

	private class_2561 conditionTypeLabel(String type) {
		// Registered types show their label with the id in brackets; unknown types show the raw
		// id.
		return DialogueConditionRegistry.find(type)
				.map(value -> DochiGameEditorText.literal(value.label() + "  [" + value.id() + "]"))
				.orElseGet(() -> DochiGameEditorText.literal(type));
	}

	private net.minecraft.class_2561 conditionKeyLabel(String type) {
		return tr(switch (type) {
			case "item" -> "screen.dochi.condition_editor.item_id";
			case "faction_score" -> "screen.dochi.condition_editor.faction";
			case "advancement" -> "screen.dochi.condition_editor.advancement";
			case "ftb", "ftb_task" -> "screen.dochi.condition_editor.quest";
			default -> "screen.dochi.condition_editor.key";
		});
	}

	private net.minecraft.class_2561 conditionValueLabel(String type) {
		return tr(switch (type) {
			case "item" -> "screen.dochi.condition_editor.count";
			case "faction_score" -> "screen.dochi.condition_editor.score";
			case "ftb_task" -> "screen.dochi.condition_editor.task";
			default -> "screen.dochi.condition_editor.value";
		});
	}

	/** 선택한 조건 행이 보이도록 스크롤합니다. */
	private void ensureConditionSelectionVisible(Layout layout) {
		// Rows are rebuilt before reveal so it knows their heights, and again after so visible
		// rows follow the new scroll.
		rebuildConditionRows(layout);
		completeConditionRows.reveal(conditionModel.selectedIndex());
		rebuildConditionRows(layout);
	}

	/** 마우스 높이에 해당하는 조건 삽입 위치를 구합니다. */
	private int conditionInsertionAt(double mouseY) {
		// Above a row's midpoint inserts before it, the lower half after it. Example: a row at y
		// 316 with height 28 gives its index for y 325 and index + 1 for y 335.
		if (conditionRows.isEmpty())
			return -1;
		for (ConditionRow row : conditionRows) {
			if (mouseY < row.y() + row.height() / 2.0)
				return row.index();
			if (mouseY < row.y() + row.height())
				return row.index() + 1;
		}
		// Below every visible row the insertion goes after the last one, capped at the condition
		// count.
		return Math.min(conditionModel.size(), conditionRows.get(conditionRows.size() - 1).index() + 1);
	}

	private void drawConditionDropMarker(class_332 graphics) {
		if (draggingConditionIndex < 0 || conditionDropIndex < 0 || conditionRows.isEmpty())
			return;
		var first = conditionRows.get(0);
		var last = conditionRows.get(conditionRows.size() - 1);
		int markerY = first.y();
		// The marker sits on the first row for index 0 or less, otherwise on the top edge of the
		// first row at or after the insertion, or under the last row.
		if (conditionDropIndex > first.index()) {
			markerY = last.y() + last.height();
			for (ConditionRow row : conditionRows) {
				if (conditionDropIndex <= row.index()) {
					markerY = row.y();
					break;
				}
			}
		}
		graphics.method_25294(first.x(), markerY - 1, first.x() + first.width(), markerY + 1,
				-5767312);
		graphics.method_25294(first.x(), markerY - 3, first.x() + 4, markerY + 3, -5767312);
		graphics.method_25294(first.x() + first.width() - 4, markerY - 3,
				first.x() + first.width(), markerY + 3, -5767312);
	}

	private void resetConditionDrag() {
		// Clears all three drag fields together so no stale drag survives a click, tab switch or
		// drop.
		pendingConditionDragIndex = -1;
		draggingConditionIndex = -1;
		conditionDropIndex = -1;
	}

	@Environment(EnvType.CLIENT)
	private static final class SpawnerCaption {
		final String text;
		final class_2561 component;
		EditorOwnerFormFlow.Rect bounds;
		final int color;

		SpawnerCaption(class_2561 text, int x, int y, int width, int color) {
			component = text;
			this.text = text.getString();
			this.bounds = new EditorOwnerFormFlow.Rect(x, y, width, 10);
			this.color = color;
		}
	}

	private int labelHeight(String value, int width) {
		// Wrapped height of a literal label, with the width floored at 1.
		return EditorLabelUi.height(field_22793, DochiGameEditorText.literal(value), Math.max(1, width));
	}

	private String captionKey(int x, int y, String text) {
		// Position plus text, so identical text at two places gets separate entries.
		return x + ":" + y + ":" + text;
	}

	private void spawnerCaption(class_332 graphics, Object value, int x, int y, int width, int color) {
		// Width 0 extends to 24 px before the main panel's right edge, at least 12. While drawing,
		// collected captions use their flowed bounds and others fall back to completeLabels.
		net.minecraft.class_2561 text = value instanceof net.minecraft.class_2561 c ? c : DochiGameEditorText.literal(String.valueOf(value));
		String key = captionKey(x, y, text.getString());
		if (collectingCaptions) {
			SpawnerCaption caption = new SpawnerCaption(text, x, y, width > 0 ? width : Math.max(12, layout().mainX() + layout().mainWidth() - x - 24), color);
			captionGeometry.put(key, caption);
			captionFlow.add(caption, x, y, caption.bounds.width(), 10, 10, caption.text, true, updated -> caption.bounds = updated);
			return;
		}
		SpawnerCaption caption = captionGeometry.get(key);
		if (caption != null) {
			boolean clip = captionFlow.clip(graphics, caption);
			EditorOwnerFormFlow.Rect r = caption.bounds;
			EditorLabelUi.draw(graphics, field_22793, caption.component, r.x(), r.y(), r.width(), color, false);
			captionFlow.unclip(graphics, clip);
		} else {
			completeLabels.draw(graphics, field_22793, key, text.getString(), x, y, Math.max(1, width), 20, color, false, false, null);
		}
	}

	private void spawnerDivider(class_332 graphics, int x1, int y1, int x2, int y2, int color) {
		// Thin dividers (height 2 or less) join the flow; taller ones are only stored. Drawing
		// uses the flowed rectangle or the raw coordinates when none was recorded.
		String key = x1 + ":" + y1 + ":" + x2 + ":" + y2;
		if (collectingCaptions) {
			EditorOwnerFormFlow.Rect rect = new EditorOwnerFormFlow.Rect(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1));
			dividerGeometry.put(key, rect);
			if (rect.height() <= 2) captionFlow.add(key, x1, y1, rect.width(), rect.height(), rect.height(), "", false, updated -> dividerGeometry.put(key, updated));
			return;
		}
		EditorOwnerFormFlow.Rect r = dividerGeometry.getOrDefault(key, new EditorOwnerFormFlow.Rect(x1, y1, x2 - x1, y2 - y1));
		graphics.method_25294(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
	}

	private void drawConditionCaptions(class_332 graphics, Layout layout) {
		// Captions match initConditionsTab's editor positions, 6 px below each control.
		JsonObject selected = conditionModel.selected();
		if (selected == null) return;
		int x = layout.mainX() + conditionListWidth(layout) + 24;
		String type = conditionType(selected);
		String operator = DialogueDocument.string(selected, "op", defaultOperator(type));
		spawnerCaption(graphics,tr("screen.dochi.condition_editor.type"),x,layout.contentY() + 54,0,-2564632);
		spawnerCaption(graphics,tr("screen.dochi.condition_editor.operator"),x,layout.contentY() + 84,0,-2564632);
		spawnerCaption(graphics,conditionKeyLabel(type),x,layout.contentY() + 130,0,-2564632);
		if (showsConditionValue(type,operator)) spawnerCaption(graphics,conditionValueLabel(type),x,layout.contentY() + 160,0,-2564632);
		spawnerCaption(graphics,tr("screen.dochi.condition_editor.type_help",type),x,layout.contentY() + 204,layout.mainX() + layout.mainWidth() - x - 24,-5326907);
	}

	private void buildCaptionFlow() {
		// Lays out the current tab's captions, dividers and widgets in one flow named after the
		// tab.
		Layout layout = layout();
		captionFlow.begin("spawner:" + tab);
		captionGeometry.clear(); dividerGeometry.clear();
		// (mainWidth - 72) / 2 equals the tabs' (mainWidth - 48 - 24) / 2, and 64 matches
		// initEncounterTab, so regions line up with the built columns.
		int left = layout.mainX() + 16, column = Math.max(260, (layout.mainWidth() - (tab == ENCOUNTER_TAB ? 64 : 72)) / 2), right = left + column + 24;
		// Tabs 1, 3 and 4 flow in two columns, tab 2 only in the condition detail area, and tab 0
		// has no region.
		if (tab == 1 || tab == 3 || tab == ENCOUNTER_TAB) {
			captionFlow.region(left, layout.contentY() + 12, column, layout.contentHeight() - 24);
			captionFlow.region(right, layout.contentY() + 12, column, layout.contentHeight() - 24);
		} else if (tab == 2) {
			int x = layout.mainX() + conditionListWidth(layout) + 16;
			captionFlow.region(x, layout.contentY() + 42, layout.mainX() + layout.mainWidth() - x - 12, layout.contentHeight() - 54);
		}
		// Every widget is registered with a callback that moves it to the position the flow
		// assigns.
		for (EditorTextField field : fields) captionFlow.add(field, field.method_46426(), field.method_46427(), field.method_25368(), field.method_25364(), field.method_25364(), "", false, rect -> EditorOwnerFormFlow.widget(field, rect));
		for (class_4185 button : findButtons) captionFlow.add(button,button.method_46426(),button.method_46427(),button.method_25368(),button.method_25364(),button.method_25364(),"",false,rect->EditorOwnerFormFlow.widget(button,rect));
		for (StyledButton styled : styledButtons) { class_4185 button = styled.button(); captionFlow.add(button, button.method_46426(), button.method_46427(), button.method_25368(), button.method_25364(), button.method_25364(), styled.label().getString(), false, rect -> EditorOwnerFormFlow.widget(button, rect)); }
		for (SwitchControl control : switchControls) { class_4185 button = control.button(); captionFlow.add(button, button.method_46426(), button.method_46427(), button.method_25368(), button.method_25364(), button.method_25364(), control.label().getString(), false, rect -> EditorOwnerFormFlow.widget(button, rect)); }
		// The dry pass runs the tab's render code with null graphics to collect captions; finally
		// restores normal drawing even if it throws.
		collectingCaptions = true;
		try {
			if (tab == 1) renderSpawnTab(null, layout); else if (tab == 3) renderEffectsTab(null, layout); else if (tab == 2) drawConditionCaptions(null, layout); else if (tab == ENCOUNTER_TAB) renderEncounterTab(null, layout);
		} finally { collectingCaptions = false; }
		captionFlow.finish(field_22793);
	}

	private class_2561 boolLabel(String key, boolean enabled) {
		return tr(key, tr(enabled ? "dochi.common.on" : "dochi.common.off"));
	}

	private class_2561 enabledLabel() {
		return tr(settings.enabled()
				? "dochi.npc_spawner.action.disable"
				: "dochi.npc_spawner.action.enable");
	}

	private String statusText() {
		// The translated status with ": detail" appended when a detail is present.
		if (statusKey.isBlank())
			return "";
		String base = tr(statusKey).getString();
		return statusDetail.isBlank() ? base : base + ": " + statusDetail;
	}

	private void drawFieldLabel(class_332 graphics, String key, int x, int y) {
		spawnerCaption(graphics, tr(key), x, y, 0, -2564632);
	}

	private int value(String id, int fallback) {
		class_342 box = numericFields.get(id);
		try {
			// Missing fields and unparsable text return the fallback.
			return box == null ? fallback : Integer.parseInt(box.method_1882().trim());
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private Layout layout() {
		// Fixed offsets for the context panel, tab row and content; content height fills to 14 px
		// above the bottom. Example: editor height 540 gives 540 - 190 - 14 = 336.
		int width = editorWidth();
		int height = editorHeight();
		int mainX = 14;
		int mainWidth = width - 28;
		int contextY = 56;
		int contextHeight = 128;
		int tabsY = 146;
		int contentY = 190;
		int contentHeight = height - contentY - 14;
		return new Layout(mainX, mainWidth, contextY, contextHeight, tabsY, contentY, contentHeight);
	}

	private int sourceInspectorX(Layout layout) {
		// The inspector takes a third of the panel, clamped to 290 through 380. Example: main
		// width 932 gives 310, placing it at x 636.
		int inspectorWidth = clamp(layout.mainWidth() / 3, 290, 380);
		return layout.mainX() + layout.mainWidth() - inspectorWidth;
	}

	private int sourceInspectorWidth(Layout layout) {
		return layout.mainX() + layout.mainWidth() - sourceInspectorX(layout) - 24;
	}

	private int assignedSourceTableWidth(Layout layout) {
		return sourceInspectorX(layout) - assignedSourceTableX(layout) - 12;
	}

	private int assignedSourceTableX(Layout layout) {
		return layout.mainX() + 12;
	}

	private int assignedSourceListY(Layout layout) {
		return layout.contentY() + 86;
	}

	private static int assignedChanceWidth(int tableWidth) {
		// 34 percent of the table, clamped to 84 through 104 px.
		return Math.min(104, Math.max(84, tableWidth * 34 / 100));
	}

	private int conditionListWidth(Layout layout) {
		// 42 percent of the panel, clamped to 260 through 300. Example: 932 gives 391, capped to
		// 300.
		return Math.min(300, Math.max(260, layout.mainWidth() * 42 / 100));
	}

	private int conditionListY(Layout layout) {
		return layout.contentY() + 126;
	}

	private class_2561 tr(String key, Object... args) {
		return class_2561.method_43469(key, args);
	}

	/**
	 * All three depend on the current screen size, so they are recomputed on each call.
	 */
	private double renderScale() { return EditorScale.renderScale(field_22789,field_22790,MIN_WIDTH,MIN_HEIGHT); }

	private int editorWidth() { return EditorScale.editorWidth(field_22789,renderScale(),MIN_WIDTH); }

	private int editorHeight() { return EditorScale.editorHeight(field_22790,renderScale(),MIN_HEIGHT); }

	private static String conditionType(JsonObject condition) {
		// A missing type reads as "tag"; the result is normalized, trimmed and lowercased, with
		// blank also becoming "tag".
		String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag")).trim()
				.toLowerCase(Locale.ROOT);
		return type.isBlank() ? "tag" : type;
	}

	private static String defaultOperator(String type) {
		// The type's first operator, or "==" when it has none.
		String[] operators = DialogueConditionPanel.opsFor(type);
		return operators.length == 0 ? "==" : operators[0];
	}

	private static String conditionKey(JsonObject condition, String type) {
		// Faction and advancement types prefer their own property and fall back to "key"; quest
		// types read only "quest".
		return switch (type) {
			case "faction_score" -> firstNonBlank(
					DialogueDocument.string(condition, "faction", ""),
					DialogueDocument.string(condition, "key", ""));
			case "advancement" -> firstNonBlank(
					DialogueDocument.string(condition, "advancement", ""),
					DialogueDocument.string(condition, "key", ""));
			case "ftb", "ftb_task" -> DialogueDocument.string(condition, "quest", "");
			default -> DialogueDocument.string(condition, "key", "");
		};
	}

	private static String conditionValue(JsonObject condition, String type) {
		if ("ftb_task".equals(type))
			return Integer.toString(DialogueDocument.intValue(condition, "task", 0));
		return DialogueDocument.string(condition, "value",
				Integer.toString(DialogueDocument.intValue(condition, "amount", 0)));
	}

	private static boolean showsConditionValue(String type, String operator) {
		return "ftb_task".equals(type) || DialogueConditionPanel.needsValue(type, operator);
	}

	private static boolean numericConditionValue(String type) {
		return "item".equals(type) || "faction_score".equals(type) || "ftb_task".equals(type);
	}

	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		// Half-open bounds, so a point on the right or bottom edge is outside.
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	private static int parseInt(String value, int fallback) {
		try {
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static String clean(String value, int max) {
		// Strips, then truncates to max characters; null becomes an empty string.
		String result = value == null ? "" : value.strip();
		return result.length() <= max ? result : result.substring(0, max);
	}

	private static String firstNonBlank(String first, String second) {
		return first != null && !first.isBlank() ? first : second == null ? "" : second;
	}

	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	private interface ConditionMutation {
		/**
		 * Lets model methods such as add or removeSelected be passed to mutateConditions.
		 */
		boolean apply(DialogueConditionGroupEditorModel model);
	}

	@Environment(EnvType.CLIENT)
	private record Layout(
			int mainX, int mainWidth,
			int contextY, int contextHeight,
			int tabsY, int contentY, int contentHeight) {
	}

	@Environment(EnvType.CLIENT)
	private record SelectorOption(String id,class_2561 label,Runnable action) {
	}

	@Environment(EnvType.CLIENT)
	private record SelectorFlyout(class_2561 title, List<SelectorOption> options, int anchorX, int anchorY, int anchorWidth) {
	}

	@Environment(EnvType.CLIENT)
	private record SelectorFlyoutLayout(
			int x,
			int y,
			int width,
			int height,
			int listX,
			int listY,
			int listWidth,
			int listHeight,
			int searchX,
			int searchY,
			int searchWidth) {
	}

	@Environment(EnvType.CLIENT)
	private record StyledButton(class_4185 button, class_2561 label, EditorFormStyle.Role role, boolean selected) {
	}

	@Environment(EnvType.CLIENT)
	private record SwitchControl(class_4185 button, class_2561 label, boolean value) {
	}

	@Environment(EnvType.CLIENT)
	private record AssignedSourceRow(NpcSpawnerSourceEntry entry, int x, int y, int width, int height) {
	}

	@Environment(EnvType.CLIENT)
	private record ConditionRow(int index, int x, int y, int width, int height) {
	}

	@Environment(EnvType.CLIENT)
	private record PickerActions(
			class_2561 add,
			class_2561 cancel,
			int addX,
			int cancelX,
			int addWidth,
			int cancelWidth) {
	}
}
