package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

/**
 * Quest editor screen. Input goes to request blocking, dropdowns, panels and overlays before the
 * focused widget; visible fields are validated and written into the session document in one step.
 */
@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * Holds the document being edited and the current selection; field edits are committed into it
     * by commitVisibleFields.
     */
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final EditorLabelList completeLoadRows = new EditorLabelList();
    private final EditorLabelList completePickerRows = new EditorLabelList();
    private final EditorLabelList completeDiagnosticRows = new EditorLabelList();
    private final EditorLabelList completeCommandRows = new EditorLabelList();

    private boolean draggingDetailScrollbar;
    private final Set<GuiEventListener> detailClippedWidgets = new LinkedHashSet<>();
    private QuestEditorLayout layout;
    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private final EditorLabelList completeTreeRows = new EditorLabelList();
    private final ConditionGroupEditorPanel additionalConditionsPanel = new ConditionGroupEditorPanel();
    private QuestEditorLayout.Rect conditionsBounds;
    /**
     * 0 means no panel is being resized; any other value marks a resize in progress until left
     * release.
     */
    private int resizingPanel;
    private int workspaceScroll;
    private int rewardScroll;
    private int actionScroll;
    private int detailScroll;
    private int detailMaxScroll;
    private final QuestEditorRequestState requests = new QuestEditorRequestState();
    private boolean pendingFieldDirty;
    private boolean draggingLoadScrollbar;
    private int loadScrollbarGrab;
    private ListScrollTarget draggingListScrollbar = ListScrollTarget.NONE;
    private int listScrollbarGrab;
    private ValueListDrag draggingValueList = ValueListDrag.NONE;
    /**
     * -1 means no drop slot has been chosen; a drag is finished only when this is not negative and
     * the pointer moved.
     */
    private int valueDragTargetIndex = -1;
    private boolean valueDragMoved;

    private String draggingBlueprintQuest = "";

    private TreeKind draggingTreeKind;

    private boolean draggingTree;
    /**
     * -1 means no drop slot; the tree drop is applied only when this is not negative.
     */
    private int treeDropIndex = -1;
    /**
     * Held within 0.6 to 1.6 by the wheel handler.
     */
    private double blueprintZoom = 1.0D;
    private QuestEditorLayout.Rect blueprintCanvas;
    private String status = "";
    private StyleRect commandSuggestionRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    @Environment(EnvType.CLIENT)
    private enum Page {
        /**
         * Each page pairs a translation key with the text shown when the key has no translation.
         */
        INFO("tab.info", "Info"), OBJECTIVES("tab.objectives", "Objectives"),
        REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"), BLUEPRINT("tab.blueprint", "Blueprint");
        final String key;
        final String fallback;
        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Overlay {
        /**
         * Only one overlay is open at a time; NONE enables shortcuts, clipboard keys and the
         * conditions panel wheel.
         */
        NONE, LOAD, LOAD_PREVIEW, SAVE_AS,
        PICKER,
        CONFIRM, TEXT_STYLE, TEXT_ALIGNMENT
    }

    @Environment(EnvType.CLIENT)
    private enum ListScrollTarget { NONE, OBJECTIVE, REWARD, ACTION }

    @Environment(EnvType.CLIENT)
    private enum ValueListDrag { NONE, REWARD, ACTION }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // While a request blocks editing every release is swallowed so nothing can change the
        // document mid-request.
        if (requests.blocksEditing()) {
            return true;
        }
        if (EditorDropdownLayer.release(this)) {
            return true;
        }
        if (conditionsBounds != null && additionalConditionsPanel.release(button)) {
            return true;
        }
        boolean releasedField = false;
        for (MultiLineEditBox box : multilineFields.values()) {
            releasedField |= EditorMultilineScrollbar.released(box, button);
        }
        if (releasedField) {
            return true;
        }
        if (textAlignment.releaseFlyout(button)) {
            return true;
        }
        // Mouse coordinates are divided by the render scale so they match the layout rectangles
        // used for hit tests.
        double ex = mouseX / renderScale();
        double ey = mouseY / renderScale();
        // Single "|" rather than "||" so every list gets its release call and drops its own drag
        // state, even after an earlier one already reported a release.
        boolean completeReleased = completeTreeRows.mouseReleased(button) | completeLabels.released(button)
            | completeLoadRows.mouseReleased(button) | completePickerRows.mouseReleased(button)
            | completeDiagnosticRows.mouseReleased(button) | completeCommandRows.mouseReleased(button);
        if (button == 0) {
            // A detail scrollbar drag counts as handled and ends on every left release.
            completeReleased |= draggingDetailScrollbar;
            draggingDetailScrollbar = false;
        }
        if (completeReleased) {
            return true;
        }
        if (button == 0 && resizingPanel != 0) {
            resizingPanel = 0;
            return true;
        }
        GuiEventListener focused = focusedWidget();
        boolean handledByWidget = focused != null && widgetAllowedForCurrentLayer(focused)
            && invokeMouseReleased(focused, ex, ey, button);
        // A tree drag is applied only if it actually moved onto a valid slot; otherwise it is
        // cancelled.
        if (button == 0 && draggingTreeKind != null) {
            if (draggingTree && treeDropIndex >= 0) {
                applyTreeDrop();
            } else {
                clearTreeDrag();
            }
        }
        boolean handledByValueList = draggingValueList != ValueListDrag.NONE;
        if (button == 0 && handledByValueList) {
            updateValueListDrop(ey);
            if (valueDragMoved && valueDragTargetIndex >= 0) {
                finishValueListDrag();
            } else {
                clearValueListDrag();
            }
        }
        boolean handledByListScrollbar = draggingListScrollbar != ListScrollTarget.NONE;
        // Drag state is cleared on every release that gets this far so a drag never outlives the
        // mouse button.
        draggingLoadScrollbar = false;
        loadScrollbarGrab = 0;
        draggingListScrollbar = ListScrollTarget.NONE;
        listScrollbarGrab = 0;
        draggingBlueprintQuest = "";
        return handledByWidget || handledByListScrollbar || handledByValueList;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (requests.blocksEditing()) {
            return true;
        }
        if (EditorDropdownLayer.wheel(this, scrollY)) {
            return true;
        }
        double ex = mouseX / renderScale();
        double ey = mouseY / renderScale();
        // The conditions panel sees the wheel only while no overlay is open and the panel has
        // bounds.
        if (overlay == Overlay.NONE && conditionsBounds != null
            && additionalConditionsPanel.wheel(ex, ey, scrollY)) {
            return true;
        }
        double delta = scrollY;
        if (textAlignment.wheelFlyout(ex, ey, delta)) {
            return true;
        }
        if (completeLabels.wheelOverflow(ex, ey, delta)) {
            return true;
        }
        EditorLabelList catalog = activeCompleteCatalog();
        if (catalog != null) {
            // An open catalog takes the wheel even when it does not scroll, so nothing underneath
            // moves while it is shown.
            return catalog.wheel(ex, ey, delta);
        }
        if (overlay == Overlay.NONE && commandSuggestionRect != null
            && completeCommandRows.wheel(ex, ey, delta)) {
            return true;
        }
        // The wheel reports positive values when rolled away from the user; that maps to step -1
        // (scroll up), negative to +1.
        int step = delta > 0.0D ? -1 : (delta < 0.0D ? 1 : 0);
        GuiEventListener focused = focusedWidget();
        if (focused instanceof MultiLineEditBox box && widgetAllowedForCurrentLayer(focused)
            && (!detailClippedWidgets.contains(focused) || detailClipContains(ex, ey))
            && inside(ex, ey, widgetX(box, 0), widgetY(box, 0),
                widgetWidth(box, 0), widgetHeight(box, 0))
            && invokeMouseScrolled(focused, ex, ey, delta)) {
            return true;
        }
        if (page == Page.BLUEPRINT && blueprintCanvas != null && blueprintCanvas.contains(ex, ey)) {
            double factor = delta > 0.0D ? 1.1D : (delta < 0.0D ? 0.9D : 1.0D);
            // Each notch multiplies zoom by 1.1 or 0.9, held within 0.6 to 1.6: 1.5 * 1.1 = 1.65
            // is clamped to 1.6.
            blueprintZoom = Math.max(0.6D, Math.min(1.6D, blueprintZoom * factor));
            rebuildFlowViewport();
            return true;
        }
        if (page != Page.BLUEPRINT && completeTreeRows.wheel(ex, ey, delta)) {
            rebuildFlowViewport();
            return true;
        }
        // On the blueprint page, wheel input outside the canvas is not consumed.
        if (page == Page.BLUEPRINT) {
            return false;
        }
        // List column width is a third of the workspace, held within 230 to 320; a 900-wide
        // workspace gives 300, so details start at x + 10 + 300 + 16 = x + 326.
        int listWidth = Math.min(320, Math.max(230, layout.workspace.width() / 3));
        int detailStart = layout.workspace.x() + 10 + listWidth + 16;
        boolean infoScrollArea = page == Page.INFO
            && (session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER
            ? layout.workspace.contains(ex, ey)
            : infoSettingsColumns().primary().contains(ex, ey));
        if (layout.workspace.contains(ex, ey)
            && (infoScrollArea || page != Page.INFO && ex >= detailStart)) {
            // Detail scroll moves 24 per notch and stays within 0 to detailMaxScroll; the list
            // scrolls below only have a lower bound here.
            detailScroll = clamp(detailScroll + step * 24, 0, detailMaxScroll);
            rebuildFlowViewport();
            return true;
        }
        if (layout.workspace.contains(ex, ey) && page == Page.OBJECTIVES) {
            workspaceScroll = Math.max(0, workspaceScroll + step);
            rebuildFlowViewport();
            return true;
        }
        // Reward and action lists scroll only while a quest is selected.
        if (layout.workspace.contains(ex, ey) && page == Page.REWARDS
            && !session.questId().isBlank()) {
            rewardScroll = Math.max(0, rewardScroll + step);
            rebuildFlowViewport();
            return true;
        }
        if (layout.workspace.contains(ex, ey) && page == Page.ACTIONS
            && !session.questId().isBlank()) {
            actionScroll = Math.max(0, actionScroll + step);
            rebuildFlowViewport();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (requests.blocksEditing()) {
            return true;
        }
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        if (overlay == Overlay.NONE && conditionsBounds != null
            && additionalConditionsPanel.clipboardKey(keyCode, modifiers)) {
            return true;
        }
        if (overlay == Overlay.NONE && handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        if (overlay == Overlay.NONE && handleCommandSuggestionKey(keyCode)) {
            return true;
        }
        // Save, undo and redo shortcuts apply only while no overlay is open.
        if (overlay == Overlay.NONE && EditorShortcutController.save(this, keyCode, modifiers,
            () -> save(false))) {
            return true;
        }
        if (overlay == Overlay.NONE && EditorShortcutController.undo(this, keyCode, modifiers, this::undo)) {
            return true;
        }
        if (overlay == Overlay.NONE && EditorShortcutController.redo(this, keyCode, modifiers, this::redo)) {
            return true;
        }
        // 256 is the GLFW Escape key. It closes the open overlay first, using each overlay's own
        // close path, and asks to close the screen only when none is open.
        if (keyCode == 256) {
            if (overlay != Overlay.NONE) {
                if (overlay == Overlay.TEXT_ALIGNMENT) {
                    textAlignment.close();
                    overlay = Overlay.NONE;
                } else if (overlay == Overlay.PICKER) {
                    closePicker();
                } else {
                    closeOverlay();
                }
            } else {
                requestClose();
            }
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && widgetAllowedForCurrentLayer(focused)
            && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (requests.blocksEditing()) {
            return true;
        }
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && widgetAllowedForCurrentLayer(focused)
            && invokeCharTyped(focused, codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // Closing takes the same path as Escape with no overlay open.
        requestClose();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * Returns false without changing anything when editing is blocked or validation fails,
     * focusing the offending field; returns true once all visible fields are written.
     */
    private boolean commitVisibleFields() {
        if (requests.blocksEditing()) {
            return false;
        }
        Map<String, String> draft = new LinkedHashMap<>();
        fields.forEach((key, box) -> draft.put(key, getBoxValue(box)));
        Map<String, String> multiline = new LinkedHashMap<>();
        multilineFields.forEach((key, box) -> multiline.put(key, multilineValue(key)));
        QuestEditorFieldValidation.Problem problem = QuestEditorFieldValidation.validate(draft, multiline);
        if (problem != null) {
            status = String.format(q(problem.messageKey(), problem.fallback()), problem.argument());
            GuiEventListener invalid = fields.containsKey(problem.key())
                ? fields.get(problem.key())
                : multilineFields.get(problem.key());
            if (invalid != null) {
                focusCurrent(invalid);
            }
            return false;
        }
        // The JSON snapshot taken before any change lets the end of the method tell whether
        // anything actually differed.
        String before = session.document().snapshot().toJson();
        // Recorded before the first change to the document; validation above has already passed,
        // so a rejected draft never reaches this point.
        session.beforeMutation("quest.fields");
        QuestEditorDocument document = session.document();
        if (fields.containsKey("pack.id")) {
            // Each failed rename returns false with its status message and leaves
            // pendingFieldDirty set; edits applied earlier in this call stay in the document.
            if (!document.renamePack(value("pack.id"))) {
                status = q("status.invalid_id", "Invalid pack ID.");
                return false;
            }
            document.pack().addProperty("title", value("pack.title"));
            commitDescription(document.pack(), "pack.description");
        }
        if (fields.containsKey("chapter.id")) {
            String next = value("chapter.id");
            if (!document.renameChapter(session.chapterId(), next)) {
                status = q("status.invalid_or_duplicate_id", "Invalid or duplicate ID.");
                return false;
            }
            // The session is renamed right after the document so the chapterId read on the next
            // line already names the renamed chapter.
            session.renameSelectedChapter(QuestJson.localId(next));
            JsonObject chapter = document.chapter(session.chapterId());
            chapter.addProperty("title", value("chapter.title"));
            chapter.addProperty("order", parseInt(value("chapter.order"),
                QuestJson.integer(chapter, "order", 100)));
        }
        JsonObject quest = document.quest(session.questId());
        if (quest != null && fields.containsKey("quest.id")) {
            String next = value("quest.id");
            if (!document.renameQuest(session.questId(), next)) {
                status = q("status.invalid_or_duplicate_id", "Invalid or duplicate ID.");
                return false;
            }
            session.renameSelectedQuest(QuestJson.localId(next));
            // Looked up again because the quest id may have changed with the rename.
            quest = document.quest(session.questId());
            quest.addProperty("title", value("quest.title"));
            commitDescription(quest, "quest.description");
            if (fields.containsKey("quest.cooldown")) {
                JsonObject repeat = QuestJson.object(quest, "repeat");
                // Cooldown is at least 1 tick; 1_200 is the fallback passed to parseLong.
                repeat.addProperty("cooldownTicks", Math.max(1L, parseLong(value("quest.cooldown"), 1_200L)));
                // Re-adding makes sure the quest holds the repeat object whatever QuestJson.object
                // returned; the same holds for prerequisites and target.
                quest.add("repeat", repeat);
            }
        }
        if (quest != null && fields.containsKey("quest.prerequisite_required_count")) {
            JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
            prerequisites.addProperty(
                "requiredCount",
                Math.max(1, parseInt(value("quest.prerequisite_required_count"), 1))
            );
            quest.add("prerequisites", prerequisites);
        }
        JsonObject objective = session.selectionKind() == QuestEditorSession.SelectionKind.OBJECTIVE
            && !session.objectiveId().isBlank()
            ? document.findObjective(session.questId(), session.objectiveId())
            : null;
        if (objective != null && fields.containsKey("objective.id")) {
            String next = value("objective.id");
            if (!document.renameObjective(session.questId(), objective, next)) {
                status = q("status.invalid_or_duplicate_id", "Invalid or duplicate ID.");
                return false;
            }
            session.renameSelectedObjective(QuestJson.localId(next));
            objective.addProperty("title", value("objective.title"));
            commitObjectiveFields(objective);
        }
        JsonObject reward = selectedReward();
        if (reward != null && fields.containsKey("reward.id")) {
            String next = value("reward.id");
            if (!document.renameReward(session.questId(), reward, next)) {
                status = q("status.invalid_or_duplicate_id", "Invalid or duplicate ID.");
                return false;
            }
            session.renameSelectedReward(QuestJson.localId(next));
            reward.addProperty("amount", Math.max(0L, parseLong(value("reward.amount"), 1L)));
            if (fields.containsKey("reward.item")) reward.addProperty("item", value("reward.item"));
            if (fields.containsKey("reward.currency")) {
                reward.addProperty("currency", value("reward.currency"));
            }
            if (fields.containsKey("reward.command")) {
                reward.addProperty("command", value("reward.command"));
            }
            if (fields.containsKey("reward.value")) reward.addProperty("value", value("reward.value"));
        }
        JsonObject action = selectedAction();
        if (action != null && session.selectionKind() == QuestEditorSession.SelectionKind.ACTION) {
            commitActionFields(action);
        }
        String after = document.snapshot().toJson();
        // Marks the session changed only when the JSON differs, so committing unchanged fields
        // leaves it as it was.
        if (!before.equals(after)) {
            session.changed();
        }
        pendingFieldDirty = false;
        return true;
    }

    /**
     * Does nothing unless the owner exists and its description editor is on screen.
     */
    private void commitDescription(JsonObject owner, String fieldKey) {
        if (owner == null || !multilineFields.containsKey(fieldKey)) {
            return;
        }
        String before = QuestJson.plainText(owner.get("description"), "");
        String after = multilineValue(fieldKey);
        // Styles are adjusted from the old to the new plain text before the description is
        // overwritten; reversing these two steps would compare the new text with itself.
        owner.add("descriptionStyles", RichTextStyleSupport.adjustForEdit(
            QuestJson.array(owner, "descriptionStyles"), before, after));
        owner.addProperty("description", after);
    }

    private void commitObjectiveFields(JsonObject objective) {
        if (fields.containsKey("objective.required_count")) {
            objective.addProperty("requiredCount",
                Math.max(1, parseInt(value("objective.required_count"), 1)));
        }
        if (fields.containsKey("objective.required")) {
            objective.addProperty("required", Math.max(1L, parseLong(value("objective.required"), 1L)));
        }
        if (fields.containsKey("objective.signal")) {
            objective.addProperty("signal", value("objective.signal"));
        }
        if (fields.containsKey("objective.item")) {
            objective.addProperty("item", value("objective.item"));
        }
        if (fields.containsKey("objective.entity")) {
            objective.addProperty("entity", value("objective.entity"));
        }
        if (fields.containsKey("objective.display_entity")) {
            String value = value("objective.display_entity").trim();
            // A blank display entity removes the key instead of storing an empty string.
            if (value.isBlank()) {
                objective.remove("displayEntity");
            } else {
                objective.addProperty("displayEntity", value);
            }
        }
        if (fields.containsKey("objective.entity_tag")) {
            objective.addProperty("entityTag", value("objective.entity_tag"));
        }
        if (fields.containsKey("objective.entity_name")) {
            objective.addProperty("entityName", value("objective.entity_name"));
        }
        if (fields.containsKey("objective.custom_tags")) {
            JsonArray tags = new JsonArray();
            Set<String> unique = new LinkedHashSet<>();
            // Splits on comma, semicolon, CR or LF, trims and keeps the first copy of each tag in
            // order: "a, b;a\nc" becomes ["a","b","c"].
            for (String part : value("objective.custom_tags").split("[,;\\r\\n]")) {
                if (!part.trim().isBlank()) unique.add(part.trim());
            }
            unique.forEach(tags::add);
            objective.add("customTags", tags);
            // The older single-tag keys are dropped so only customTags describes the tags.
            objective.remove("customTag");
            objective.remove("scoreboardTag");
        }
        if (fields.containsKey("objective.faction")) {
            objective.addProperty("faction", value("objective.faction"));
        }
        JsonObject target = QuestJson.object(objective, "target");
        if (fields.containsKey("objective.dimension")) {
            target.addProperty("dimension", value("objective.dimension"));
        }
        if (fields.containsKey("objective.radius")) {
            target.addProperty("radius", parseLong(value("objective.radius"), 4L));
        }
        commitCoordinate(target, "position", "objective.position");
        commitCoordinate(target, "min", "objective.min");
        commitCoordinate(target, "max", "objective.max");
        // Target is written only when it has at least one entry, so objectives without location
        // fields get no empty target object.
        if (target.size() > 0) objective.add("target", target);
    }

    /**
     * Writes only the fields currently shown; absent fields leave the action's properties
     * untouched.
     */
    private void commitActionFields(JsonObject action) {
        if (multilineFields.containsKey("action.parameters")) {
            // Gson throws here when the text is not valid JSON or is not an object, so this runs
            // only after validation has accepted the parameters text.
            JsonObject parameters = JsonParser.parseString(multilineValue("action.parameters")).getAsJsonObject();
            // Type is read before the object is emptied and written back last, so the parameters
            // text can never change or drop the action's type.
            String type = QuestJson.string(action, "type", "");
            // The keys are copied first; removing from the live keySet while iterating it would
            // throw ConcurrentModificationException.
            for (String property : List.copyOf(action.keySet())) {
                action.remove(property);
            }
            parameters.entrySet().forEach(entry -> action.add(entry.getKey(), entry.getValue().deepCopy()));
            action.addProperty("type", type);
            // With the parameters editor present it carries every property, so the single-field
            // editors below are skipped.
            return;
        }
        if (fields.containsKey("action.json")) {
            DialogueActionJsonPickerRegistry.find(QuestJson.string(action, "type", "")).ifPresent(picker ->
                action.addProperty(picker.property(), value("action.json")));
        }
        for (String property : List.of("animation", "next", "onSkip", "onFailure")) {
            if (fields.containsKey("action." + property)) action.addProperty(property, value("action." + property));
        }
        if (fields.containsKey("action.speed")) {
            action.addProperty("speed", parseDouble(value("action.speed"), 1.0D));
        }
        if (fields.containsKey("action.durationTicks")) {
            action.addProperty("durationTicks", parseLong(value("action.durationTicks"), 600L));
        }
        if (fields.containsKey("action.task")) {
            action.addProperty("task", Math.max(0L, parseLong(value("action.task"), 0L)));
        }
        if (fields.containsKey("action.command")) {
            String command = value("action.command");
            // The command text is stored under both "command" and "value".
            action.addProperty("command", command);
            action.addProperty("value", command);
        }
        if (fields.containsKey("action.key")) {
            action.addProperty("key", value("action.key"));
        }
        // The item field is stored under the key "itemId", not "item".
        if (fields.containsKey("action.item")) action.addProperty("itemId", value("action.item"));
        if (fields.containsKey("action.count")) {
            action.addProperty("count", Math.max(0L, parseLong(value("action.count"), 1L)));
        }
        if (fields.containsKey("action.faction")) {
            action.addProperty("faction", value("action.faction"));
        }
        if (fields.containsKey("action.relationGroup")) {
            action.addProperty("relationGroup", value("action.relationGroup"));
        }
        if (fields.containsKey("action.amount")) {
            action.addProperty("amount", parseLong(value("action.amount"), 1L));
        }
        if (fields.containsKey("action.advancement")) {
            action.addProperty("advancement", value("action.advancement"));
        }
        if (fields.containsKey("action.criterion")) {
            action.addProperty("criterion", value("action.criterion"));
        }
        if (fields.containsKey("action.quest")) DialogueQuestAction.setQuestId(action, value("action.quest"));
        if (fields.containsKey("action.objective")) {
            DialogueQuestAction.setObjectiveId(action, value("action.objective"));
        }
        if (fields.containsKey("action.signal")) action.addProperty("signal", value("action.signal"));
        if (fields.containsKey("action.value")) action.addProperty("value", value("action.value"));
    }
}
