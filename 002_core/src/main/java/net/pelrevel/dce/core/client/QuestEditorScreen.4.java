package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * Array order is the order shown in the picker, and the strings are the values written to the
     * quest JSON.
     */
    private static final String[] REPEAT_MODES = {"never", "always", "daily", "cooldown"};
    private static final String[] COMPLETION_MODES = {"turn_in", "automatic"};
    private static final String[] START_POLICIES = {"manual_accept", "auto_when_available", "first_progress"};
    private static final String[] VISIBILITY_MODES = {"after_dependencies", "hidden"};
    private static final String[] PREREQUISITE_MODES = {"all", "any", "required_count"};
    private static final String[] PREREQUISITE_STATES = {"completed", "started"};
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<PanelRow> rows = new ArrayList<>();
    private final List<ValueRow> actionRows = new ArrayList<>();
    /**
     * Gson JsonElement equality compares content, so two identical actions would count as one in a
     * normal set. An identity set keeps each array element checked separately.
     */
    private final Set<JsonElement> checkedActions = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean treeClipboardFocus = true;
    private QuestEditorLayout layout;
    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private int selectedActionIndex;
    private int conditionsPanelWidth = 340;
    private final ConditionGroupEditorPanel additionalConditionsPanel = new ConditionGroupEditorPanel();
    private String conditionsQuestId = "";
    private QuestEditorLayout.Rect conditionsBounds;
    private int actionScroll;
    private int detailScroll;
    private int detailMaxScroll;
    private boolean pendingFieldDirty;
    private EditorListScrollbar.Geometry actionScrollbar;
    private String status = "";
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    @Environment(EnvType.CLIENT)
    private enum Page {
        INFO("tab.info", "Info"),
        OBJECTIVES("tab.objectives", "Objectives"),
        REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"),
        BLUEPRINT("tab.blueprint", "Blueprint");

        final String key;
        final String fallback;

        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Overlay {
        NONE,
        LOAD,
        LOAD_PREVIEW,
        SAVE_AS,
        PICKER,
        CONFIRM,
        TEXT_STYLE,
        TEXT_ALIGNMENT
    }

    @Environment(EnvType.CLIENT)
    private record MultilineFieldStyle(String key, MultiLineEditBox box, int x, int y, int width, int height, boolean overlay) {}

    @Environment(EnvType.CLIENT)
    private record Label(int x, int y, String text, int color, boolean overlay) {}

    @Environment(EnvType.CLIENT)
    private record PanelRow(int x, int y, int width, int height, String label, boolean selected, boolean header, int color, boolean overlay) {}

    @Environment(EnvType.CLIENT)
    private record ValueRow(int x, int y, int width, int height, int index, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private void buildActionsPage() {
        QuestEditorLayout.Rect panel = layout.workspace;
        int top = workspaceContentTop();
        if (session.questId().isBlank()) {
            labels.add(new Label(panel.x() + 14, top + 12,
                    q("empty.quest_required", "Create a quest to add rewards and actions."),
                    DrmUiTextColors.secondary(), false));
            // Without a quest there is nothing to attach actions to, so only the create button is
            // built.
            addButton(panel.x() + 14, top + 34, 132, q("empty.create_quest", "Create First Quest"), ignored -> addQuest(), false, true);
            return;
        }
        int gap = 16;
        // The list is a third of the workspace, held between 380 and 440 pixels.
        int listWidth = Math.min(440, Math.max(380, panel.width() / 3));
        int x = panel.x() + 10;
        int actionToolsY = top;
        int toolsX = x + 30;
        toolsX = listAction(toolsX, top, q("actions.add", "Add"), this::addAction, true);
        // Duplicate needs a selected action, while Delete works on the checked set.
        toolsX = listAction(toolsX, top, q("tree.duplicate", "Duplicate"), this::duplicateAction, selectedAction() != null);
        listAction(toolsX, top, q("tree.delete", "Delete"), this::requestDeleteAction,
                !checkedActions.isEmpty());
        JsonArray actions = selectedActionArray();
        retainChecks(checkedActions, actions);
        addListCheck(x, actionToolsY, allChecked(actions, checkedActions),
                () -> { EditorListClipboard.toggleAll(actions, checkedActions); treeClipboardFocus = false; });
        int listY = actionToolsY + 26;
        int rowHeight = 22;
        // Row height is the tallest wrapped label across all actions, not just the visible ones.
        // Every row therefore shares one height and the scroll math stays uniform.
        for (int i = 0; i < actions.size(); i++) {
            rowHeight = Math.max(rowHeight, wrappedRowHeight((i + 1) + ". " + optionLabel(QuestJson.string(actions.get(i).getAsJsonObject(), "type", "command")), listWidth - 34));
        }
        // At least one row is visible even in a very short panel. Example: bottom 400, listY 100,
        // rowHeight 22 gives (400 - 10 - 100) / 22 = 13 rows.
        int visible = Math.max(1, (panel.bottom() - 10 - listY) / rowHeight);
        // On an empty list the upper bound is 0, so the index never goes negative.
        selectedActionIndex = clamp(selectedActionIndex, 0, Math.max(0, actions.size() - 1));
        // Example: 20 actions with 13 visible allow scroll offsets 0 through 7.
        actionScroll = clamp(actionScroll, 0, Math.max(0, actions.size() - visible));
        actionScrollbar = EditorListScrollbar.of(
                x, listY, listWidth, visible * rowHeight - 2, actions.size(), visible, actionScroll);
        // When the scrollbar shows, rows give up 10 pixels of width so they do not sit under it.
        int actionRowWidth = actionScrollbar.visible() ? listWidth - 10 : listWidth;
        for (int row = 0; row < visible && actionScroll + row < actions.size(); row++) {
            int index = actionScroll + row;
            JsonObject action = actions.get(index).getAsJsonObject();
            int y = listY + row * rowHeight;
            // A row is highlighted only while the selection kind is ACTION, even if
            // selectedActionIndex points at it.
            boolean active = session.selectionKind() == QuestEditorSession.SelectionKind.ACTION
                    && index == selectedActionIndex;
            // ValueRow is the hit-test record and PanelRow is the drawn row. Both use the same
            // bounds, with 2 pixels left as a gap between rows.
            actionRows.add(new ValueRow(x, y, actionRowWidth, rowHeight - 2, index, action));
            rows.add(new PanelRow(x, y, actionRowWidth, rowHeight - 2,
                    (index + 1) + ". " + optionLabel(QuestJson.string(action, "type", "command")),
                    active, false, active ? 0xFFA7FF70 : DrmUiTextColors.primary(), false));
        }
        if (actions.isEmpty()) labels.add(new Label(x + 8, listY + 8,
                q("actions.after_complete_empty", "Add an After Complete action."),
                DrmUiTextColors.secondary(), false));

        // The detail column is at least 260 wide even if that runs past the workspace edge.
        QuestEditorLayout.Rect detail = new QuestEditorLayout.Rect(x + listWidth + gap, panel.y() + 6,
                Math.max(260, panel.right() - (x + listWidth + gap) - 10), panel.height() - 12);
        FormBuilder builder = new FormBuilder(detail, detail.y() + 4 - detailScroll, true);
        if (session.selectionKind() == QuestEditorSession.SelectionKind.ACTION) buildActionInspector(builder);
        else builder.note(q("actions.after_complete_select_help",
                "Select an After Complete action to edit it."), DrmUiTextColors.secondary());
        updateDetailScroll(builder, detail);
    }

    private void buildInfoPage() {
        QuestEditorLayout.Rect panel = layout.workspace;
        if (session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER) {
            FormBuilder builder = new FormBuilder(panel, panel.y() + 12 - detailScroll, true);
            buildChapterInspector(builder);
            updateDetailScroll(builder, panel);
            return;
        }
        QuestEditorLayout.Split columns = infoSettingsColumns();
        // Only the details column scrolls. The description column starts at a fixed offset, and
        // updateDetailScroll is given only the primary column.
        FormBuilder details = new FormBuilder(columns.primary(), columns.primary().y() + 6 - detailScroll, true);
        FormBuilder description = new FormBuilder(columns.secondary(), columns.secondary().y() + 6, false);
        if (session.selectionKind() == QuestEditorSession.SelectionKind.PACK) {
            JsonObject pack = session.document().pack();
            buildPackInspector(details);
            buildDescriptionEditor(description, "pack.description", pack, 2048);
        } else {
            JsonObject quest = session.document().quest(session.questId());
            if (quest == null) {
                details.note(q("no_quest", "Select a quest first."), DrmUiTextColors.secondary());
                description.note(q("description.category_help",
                        "Select a quest node to edit its description."),
                        DrmUiTextColors.secondary());
            }
            else {
                buildQuestInfoPage(details);
                buildQuestAvailabilityPage(details);
                buildDescriptionEditor(description, "quest.description", quest, 4096);
                buildQuestConditionPanel(quest);
            }
        }
        updateDetailScroll(details, columns.primary());
    }

    private void buildDescriptionEditor(FormBuilder builder, String key, JsonObject owner, int maxLength) {
        builder.section(q("section.description", "DESCRIPTION"));
        // Editor height is the panel height minus 76 and minus 11 pixels per wrapped line of the
        // help note below, with a floor of 80. Example: a 300-pixel panel with a 2-line note gives
        // 300 - 76 - 22 = 202.
        builder.multiline(key, q("description", "Description"),
                QuestJson.plainText(owner.get("description"), ""),
                Math.max(80, builder.panelHeight() - 76
                        - font.split(DochiGameEditorText.literal(q("text.style_help",
                                "Select description text and right-click to apply color and formatting.")),
                                Math.max(1, builder.panel.width() - 20)).size() * 11),
                maxLength);
        // This must follow the multiline call, because it looks up the field recorded for this
        // key. If no non-overlay field matches, no alignment button is registered.
        registerDescriptionAlignment(key, owner);
        builder.note(q("text.style_help",
                "Select description text and right-click to apply color and formatting."),
                DrmUiTextColors.secondary());
    }

    private void registerDescriptionAlignment(String key, JsonObject owner) {
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (!key.equals(field.key()) || field.overlay()) continue;
            textAlignment.register(key, q("description", "Description"),
                    TextBoxAlignment.from(owner, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT),
                    field.x() + field.width() - EditorTextAlignmentControl.buttonWidth(),
                    field.y() - EditorTextAlignmentControl.buttonHeight(), next -> {
                        // The undo point is recorded before the value changes. Clearing
                        // pendingFieldDirty stops a later field commit from treating the rebuild
                        // as an unsaved edit.
                        session.beforeMutation("description.alignment");
                        TextBoxAlignment.put(owner, TextBoxAlignment.key("description"), next);
                        session.changed();
                        pendingFieldDirty = false;
                        status = DochiGameEditorText.translate(
                                "dochi.text_alignment.changed");
                        overlay = Overlay.NONE;
                        // init is run again so the screen picks up the new alignment with
                        // the overlay closed.
                        init();
                    });
            return;
        }
    }

    private void updateDetailScroll(FormBuilder builder, QuestEditorLayout.Rect panel) {
        // contentBottom was laid out with detailScroll already subtracted, so adding it back gives
        // the unscrolled bottom. Example: contentBottom 500, detailScroll 40, panel bottom 410
        // gives max scroll 500 + 40 - 400 = 140.
        detailMaxScroll = Math.max(0, builder.contentBottom() + detailScroll - (panel.bottom() - 10));
        // Clamping keeps the offset valid when content shrinks, for example after switching
        // quests.
        detailScroll = clamp(detailScroll, 0, detailMaxScroll);
    }

    private void buildPackInspector(FormBuilder b) {
        JsonObject pack = session.document().pack();
        b.section(q("section.identity", "IDENTITY"));
        b.field("pack.id", q("pack_id", "Pack ID"), session.document().packId(), 160);
        b.field("pack.title", q("title_label", "Title"), QuestJson.plainText(pack.get("title"), ""), 256);
        b.section(q("section.runtime", "RUNTIME"));
        boolean enabled = QuestJson.bool(pack, "enabled", true);
        // The lambda writes the negation of the value read at build time, so the toggle relies on
        // the screen being rebuilt after each change.
        b.toggle(q("enabled", "Enabled"), enabled, () -> mutate("pack.enabled", () -> pack.addProperty("enabled", !enabled)));
        b.readonly(q("inspector.categories", "Categories"), Integer.toString(session.document().chapters().size()));
        b.readonly(q("inspector.quests", "Quests"), Integer.toString(session.document().questIds().size()));
    }

    private void buildChapterInspector(FormBuilder b) {
        JsonObject chapter = session.document().chapter(session.chapterId());
        if (chapter == null) {
            b.note(q("context.no_category", "Select a category."), DrmUiTextColors.secondary());
            return;
        }
        b.section(q("section.identity", "IDENTITY"));
        b.field("chapter.id", q("category.id", "Category ID"), QuestJson.string(chapter, "id", ""), 160);
        b.field("chapter.title", q("title_label", "Title"), QuestJson.plainText(chapter.get("title"), ""), 256);
        b.number("chapter.order", q("category.order", "Order"), QuestJson.integer(chapter, "order", 100));
        b.section(q("section.contents", "CONTENTS"));
        b.readonly(q("inspector.quests", "Quests"),
                Integer.toString(session.document().questIdsForChapter(session.chapterId()).size()));
        b.note(q("category.help",
                        "Use the tree arrows to change category and quest order."),
                DrmUiTextColors.secondary());
    }

    private void buildQuestInfoPage(FormBuilder b) {
        JsonObject quest = session.document().quest(session.questId());
        if (quest == null) { b.note(q("no_quest", "Select a quest first."), DrmUiTextColors.secondary()); return; }
        b.section(q("section.identity", "IDENTITY"));
        b.field("quest.id", q("quest_id", "Quest ID"), session.questId(), 160);
        b.field("quest.title", q("title_label", "Title"), QuestJson.plainText(quest.get("title"), ""), 256);

        b.section(q("section.lifecycle", "QUEST FLOW"));
        // The stored default "dialogue" is not among START_POLICIES. The picker shows the mapped
        // value from editorStartPolicy, and setStartPolicy also receives the authored one.
        String authoredStartPolicy = QuestJson.string(quest, "startPolicy", "dialogue");
        String startPolicy = editorStartPolicy(authoredStartPolicy);
        b.select(q("start_policy", "Start Policy"), optionLabel(startPolicy),
                () -> openSinglePicker("quest.start_policy", q("start_policy", "Start Policy"),
                        List.of(START_POLICIES), startPolicy,
                        selected -> setStartPolicy(quest, authoredStartPolicy, selected)));
        if ("manual_accept".equals(startPolicy)) {
            b.section(q("section.accept_sources", "ACCEPT SOURCES"));
            boolean npcInteraction = acceptSourceEnabled(quest, "npc_interaction");
            boolean journal = acceptSourceEnabled(quest, "journal");
            b.toggle(q("accept_source.npc_interaction", "NPC Interaction / Dialogue"),
                    npcInteraction, () -> toggleAcceptSource(quest, "npc_interaction"));
            b.toggle(q("accept_source.journal", "Player Quest Journal"), journal,
                    () -> toggleAcceptSource(quest, "journal"));
            b.note(q("accept_source.help",
                    "NPC interaction uses a Dialogue quest_start action. Journal enables the player Accept button."),
                    DrmUiTextColors.secondary());
        }
        String completion = QuestJson.string(quest, "completionMode", "turn_in");
        b.select(q("completion_mode", "Completion"), optionLabel(completion), () -> openSinglePicker("quest.completion_mode",
                q("completion_mode", "Completion"), List.of(COMPLETION_MODES), completion,
                selected -> quest.addProperty("completionMode", selected)));

        JsonObject turnIn = QuestJson.object(quest, "turnIn");
        boolean consume = QuestJson.bool(turnIn, "consumeDeliveryObjectives", true);
        b.toggle(q("quest.consume_delivery", "Consume Delivery Items"), consume, () -> mutate("quest.turnin", () -> {
            turnIn.addProperty("consumeDeliveryObjectives", !consume);
            // Re-adding turnIn stores the change even when the quest had no turnIn object before.
            quest.add("turnIn", turnIn);
        }));
        JsonObject repeat = QuestJson.object(quest, "repeat");
        String repeatMode = QuestJson.string(repeat, "mode", "never");
        b.select(q("quest.repeat", "Repeat"), optionLabel(repeatMode), () -> openSinglePicker("quest.repeat",
                q("quest.repeat", "Repeat"), List.of(REPEAT_MODES), repeatMode,
                selected -> { repeat.addProperty("mode", selected); if ("cooldown".equals(selected) && !repeat.has("cooldownTicks")) repeat.addProperty("cooldownTicks", 1_200); quest.add("repeat", repeat); }));
        if ("cooldown".equals(repeatMode)) b.number("quest.cooldown", q("quest.cooldown", "Cooldown Ticks"), QuestJson.longValue(repeat, "cooldownTicks", 1_200L));
    }

    private void buildQuestAvailabilityPage(FormBuilder b) {
        JsonObject quest = session.document().quest(session.questId());
        if (quest == null) { b.note(q("no_quest", "Select a quest first."), DrmUiTextColors.secondary()); return; }
        b.section(q("section.availability", "AVAILABILITY"));
        JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
        String prerequisiteMode = QuestJson.string(prerequisites, "mode", "all");
        b.select(q("quest.prerequisite_mode", "Prerequisite Mode"), optionLabel(prerequisiteMode), () -> openSinglePicker(
                "quest.prerequisite_mode", q("quest.prerequisite_mode", "Prerequisite Mode"),
                List.of(PREREQUISITE_MODES), prerequisiteMode,
                selected -> { prerequisites.addProperty("mode", selected); quest.add("prerequisites", prerequisites); }));
        // The shown count never drops below 1, even if the stored value is lower.
        if ("required_count".equals(prerequisiteMode)) b.number("quest.prerequisite_required_count", q("quest.prerequisite_required_count", "Required Quests"),
                Math.max(1, QuestJson.integer(prerequisites, "requiredCount", 1)));
        String requiredState = QuestJson.string(prerequisites, "requiredState", "completed");
        b.select(q("quest.prerequisite_state", "Required State"), optionLabel(requiredState), () -> openSinglePicker(
                "quest.prerequisite_state", q("quest.prerequisite_state", "Required State"),
                List.of(PREREQUISITE_STATES), requiredState,
                selected -> { prerequisites.addProperty("requiredState", selected); quest.add("prerequisites", prerequisites); }));
        JsonArray dependencyArray = QuestJson.array(prerequisites, "quests");
        b.select(q("dependencies", "Dependencies"), dependencyArray.size() + " " + q("selected", "selected"), () -> openDependencyPicker(quest));
        JsonObject visibility = QuestJson.object(quest, "visibility");
        String visibilityMode = QuestJson.string(visibility, "mode", "after_dependencies");
        b.select(q("quest.visibility", "Visibility"), optionLabel(visibilityMode), () -> openSinglePicker("quest.visibility", q("quest.visibility", "Visibility"),
                List.of(VISIBILITY_MODES), visibilityMode, selected -> { visibility.addProperty("mode", selected); quest.add("visibility", visibility); }));
        boolean hideDetails = QuestJson.bool(visibility, "hideDetailsUntilActive", false);
        b.toggle(q("quest.hide_details", "Hide Details Until Active"), hideDetails, () -> mutate("quest.visibility", () -> {
            visibility.addProperty("hideDetailsUntilActive", !hideDetails); quest.add("visibility", visibility);
        }));
        JsonObject source = QuestJson.object(quest, "source");
        // The import section appears only for a non-empty source whose type is not "native", and a
        // missing type counts as native.
        if (source.size() > 0 && !"native".equals(QuestJson.string(source, "type", "native"))) {
            b.section(q("section.source", "IMPORT SOURCE"));
            b.readonly(q("source.type", "Source"), QuestJson.string(source, "type", ""));
            b.readonly(q("source.external_id", "External ID"), QuestJson.string(source, "externalId", ""));
            b.readonly(q("source.status", "Status"), QuestJson.string(source, "importStatus", ""));
        }
    }

    private boolean hasInlineConditions() {
        // Inline conditions need the INFO page and an existing quest, not a pack or chapter
        // selection. The columns narrow to make room only in that case.
        return page == Page.INFO && session.selectionKind() != QuestEditorSession.SelectionKind.PACK
                && session.selectionKind() != QuestEditorSession.SelectionKind.CHAPTER
                && session.document().quest(session.questId()) != null;
    }

    private QuestEditorLayout.Split infoSettingsColumns() {
        return hasInlineConditions() ? layout.infoColumns(conditionsPanelWidth) : layout.infoColumns();
    }

    private int conditionHelpHeight() {
        // This reads conditionsBounds, so it is only valid after buildQuestConditionPanel has
        // assigned it.
        return EditorLabelUi.wrappedHeight(font,
                DochiGameEditorText.literal(q("additional_conditions.context_help",
                        "Context Entity conditions pass an NPC only during NPC-driven checks; automatic checks have no context entity.")),
                Math.max(1, conditionsBounds.width() - 16));
    }

    private void buildQuestConditionPanel(JsonObject quest) {
        conditionsBounds = layout.conditionColumn(conditionsPanelWidth);
        JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
        JsonObject group = DialogueConditionGroup.defaults();
        group.addProperty("enabled", QuestJson.bool(prerequisites, "conditionsEnabled", true));
        group.addProperty("conditionMode", QuestJson.string(prerequisites, "conditionMode", "and"));
        // The conditions are deep-copied so that edits in the panel do not reach the quest's
        // prerequisites until the result callback writes them back.
        group.add("conditions", QuestJson.array(prerequisites, "conditions").deepCopy());
        // Reload the panel only when another quest is shown or the stored conditions differ from it.
        if (!conditionsQuestId.equals(session.questId()) || !additionalConditionsPanel.result().equals(group)) {
            additionalConditionsPanel.load(group);
            conditionsQuestId = session.questId();
        }
        QuestEditorLayout.Rect p = conditionsBounds;
        additionalConditionsPanel.build(this, font, p.x() + 8, p.y() + 32, p.width() - 16,
                p.height() - 44 - conditionHelpHeight(), layout.width, layout.height, renderScale(),
                widget -> addRenderableWidget(widget),
                () -> { if (commitVisibleFields()) init(); },
                () -> { if (!commitVisibleFields()) return false; session.beforeMutation("quest.additional_conditions"); return true; },
                result -> {
                    // The quest is fetched again when the result arrives, not captured at build
                    // time, so the write goes to whichever quest is selected then. If no quest is
                    // selected, the result is dropped.
                    JsonObject current = session.document().quest(session.questId());
                    if (current == null) return;
                    JsonObject target = QuestJson.object(current, "prerequisites");
                    target.addProperty("conditionsEnabled", DialogueConditionGroup.enabled(result));
                    target.addProperty("conditionMode", DialogueConditionGroup.mode(result));
                    target.add("conditions", DialogueConditionGroup.conditionsCopy(result));
                    // quest.add re-attaches prerequisites, so the write is stored whether or not
                    // QuestJson.object returned an object already inside the quest.
                    current.add("prerequisites", target);
                    session.changed(); pendingFieldDirty = false;
                });
    }
}
