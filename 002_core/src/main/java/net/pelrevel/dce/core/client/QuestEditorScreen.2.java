package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.pelrevel.dce.core.quest.QuestPackSnapshot;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    @Environment(EnvType.CLIENT)
    private record Label(int x, int y, String text, int color, boolean overlay) {}
    @Environment(EnvType.CLIENT)
    private record PanelRow(int x, int y, int width, int height, String label,
            boolean selected, boolean header, int color, boolean overlay) {}
    @Environment(EnvType.CLIENT)
    private enum TreeKind { PACK, CHAPTER, QUEST }

    @Environment(EnvType.CLIENT)
    private record TreeEntry(TreeKind kind, String id, String parentId, String label) {}

    @Environment(EnvType.CLIENT)
    private record ObjectiveEntry(JsonObject value, int depth) {}
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final List<StyledButton> buttons = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<TreeRow> treeRows = new ArrayList<>();
    private final List<ObjectiveRow> objectiveRows = new ArrayList<>();
    private final List<ValueRow> rewardRows = new ArrayList<>();
    private final List<ValueRow> actionRows = new ArrayList<>();
    private final Set<String> checkedTree = new LinkedHashSet<>();
    /**
     * Identity sets keep equal-content rows distinct, so checking one row never checks its twin.
     */
    private final Set<JsonElement> checkedObjectives = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<JsonElement> checkedRewards = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<JsonElement> checkedActions = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean treeClipboardFocus = true;
    private final Set<String> expandedChapters = new LinkedHashSet<>();
    private QuestEditorLayout layout;
    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private LoadSource loadSource = LoadSource.DRM;
    private String treeSearch = "";
    private String selectedPack = "";
    private int selectedActionIndex;
    private int treeScroll;
    private final EditorLabelList completeTreeRows = new EditorLabelList();
    private String completeTreeSelection = "";
    private JsonObject scoreTargets = new JsonObject();
    private boolean scoreCatalogRequested;
    private QuestPackSnapshot pendingExternalSnapshot;
    private final QuestEditorRequestState requests = new QuestEditorRequestState();
    private boolean pendingFieldDirty;
    private String status = "";
    private Label documentStateLabel;
    private String saveAsError = "";

    void receiveResponse(String action, boolean success, String code, String message, String payload) {
        // Only responses the request state accepts are handled. The completion is recorded before
        // any parsing, so it still happens when parsing below throws.
        if (!requests.accepts(action)) {
            return;
        }
        requests.complete(action);

        if ("score_targets".equals(action)) {
            if (success) {
                try {
                    // A malformed catalog leaves the previous scoreTargets in place and leaves
                    // scoreCatalogRequested set. Only an explicit failure clears that flag.
                    scoreTargets = JsonParser.parseString(payload).getAsJsonObject();
                    rebuildFlowViewport();
                } catch (RuntimeException ignored) {
                    // A malformed score catalog is ignored.
                }
            } else {
                scoreCatalogRequested = false;
                status = firstNonBlank(message, code);
            }
            return;
        }

        boolean replacedDocument = false;
        if (!success) {
            QuestEditorSaveFeedback.Failure failure =
                    QuestEditorSaveFeedback.failure(message, payload);
            String detail = failure.message();
            // This matches the server's exact wording. Any other text is shown as it came.
            if ("Quest must contain at least one objective.".equals(detail)) {
                detail = q("status.missing_objective", "Add at least one objective to this quest before saving.");
            }
            // Fallback order: failure detail, then error code, then a generic message.
            status = firstNonBlank(detail, code, q("status.request_failed", "Request failed."));
            if (!failure.path().isBlank()) status = failure.path() + ": " + status;
            // saveAsError is set only for a failed save while the Save As overlay is open. A
            // "conflict" code gets the duplicate-ID wording.
            if ("save".equals(action) && overlay == Overlay.SAVE_AS) {
                saveAsError = "conflict".equals(code)
                        ? q("status.save_as_conflict", "That pack ID already exists. Choose another ID.") : status;
            }
            rebuildFlowViewport();
            return;
        }
        try {
            switch (action) {
                case "list" -> {
                    parsePackList(payload);
                    normalizeLoadSelection();
                }
                case "load" -> {
                    // replacedDocument is set only after parsing succeeds, so invalid data leaves
                    // the current document and its checks untouched.
                    QuestPackSnapshot snapshot = QuestPackSnapshot.parse(payload);
                    session.replace(QuestEditorDocument.from(snapshot), false);
                    replacedDocument = true;
                    session.selectPack();
                    expandedChapters.clear();
                    // A freshly loaded pack shows every chapter expanded.
                    for (JsonObject chapter : session.document().chapters())
                        expandedChapters.add(QuestJson.string(chapter, "id", ""));
                    overlay = Overlay.NONE;
                    status = q("status.loaded", "Quest pack loaded.");
                }
                case "save" -> {
                    QuestPackSnapshot snapshot = QuestPackSnapshot.parse(payload);
                    session.acceptSaved(snapshot);
                    replacedDocument = true;
                    overlay = Overlay.NONE;
                    saveAsError = "";
                    status = q("status.saved", "Quest pack saved.");
                    QuestNetwork.requestPackList();
                }
                case "delete" -> {
                    selectedPack = "";
                    status = q("status.deleted", "Quest pack deleted.");
                    QuestNetwork.requestPackList();
                }
                case "import_catalog" -> {
                    parseExternalCatalog(payload);
                    loadSource = LoadSource.CUSTOM_NPCS;
                    status = q("status.external_catalog", "CustomNPCs quests loaded.");
                }
                case "import_preview" -> {
                    JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
                    // The converted snapshot is nested under "snapshot" and is serialized back to
                    // text for QuestPackSnapshot.parse.
                    pendingExternalSnapshot = QuestPackSnapshot.parse(root.get("snapshot").toString());
                    parseImportDiagnostics(root);
                    overlay = Overlay.LOAD_PREVIEW;
                    status = q("status.external_preview", "Review the converted draft.");
                }
                default -> {
                }
            }
        } catch (RuntimeException exception) {
            status = q("status.invalid_response", "Server returned invalid quest data.");
        }
        // The check sets hold JSON objects by identity. After the document is replaced, those
        // objects no longer belong to it, so the sets are emptied.
        if (replacedDocument) {
            pendingFieldDirty = false;
            checkedTree.clear();
            checkedObjectives.clear();
            checkedRewards.clear();
            checkedActions.clear();
            init();
        } else {
            rebuildFlowViewport();
        }
    }
    private void buildToolbar() {
        EditorNavigationButtons.addChecked(this,
                (x, y, w, label, action) -> addButton(x, y, w, label, action, false, true),
                this::commitVisibleFields, 16, 16);
        addButton(68, 16, 20, q("editors", "Editors"), ignored -> requestClose(), false, true);
        addButton(94, 16, 20, q("create_new", "Create New"), ignored -> requestCreateNew(), false, true);
        addButton(120, 16, 20, q("load", "Load"), ignored -> openLoad(), false, true);
        // Save needs an idle request state and a revision. A document that was never saved goes
        // through Save As.
        addButton(146, 16, 20, q("save", "Save"), ignored -> save(false), false,
                !requests.busy() && !session.document().revision().isBlank());
        addButton(172, 16, 20, q("save_as", "Save As"), ignored -> openSaveAs(), false, !requests.busy());
        addButton(198, 16, 20, q("reset", "Reset"), ignored -> requestReset(), false, !requests.busy());
        labels.add(new Label(228, 22, session.document().packId(), 0xFF8DBBFF, false));
        documentStateLabel = new Label(804, 22, "", 0xFFA7FF70, false);
        labels.add(documentStateLabel);
        liveLabels.put(documentStateLabel, this::documentStateText);
    }

    private String documentStateText() {
        // Unsaved edits still in fields count as modified before the session records them.
        if (session.dirty() || pendingFieldDirty) return q("modified", "Modified");
        return session.document().revision().isBlank()
                ? q("not_saved", "Not saved")
                : q("saved_state", "Saved");
    }

    private List<String> treeCheckKeys() {
        List<String> keys = new ArrayList<>();
        String query = treeSearch.toLowerCase(Locale.ROOT);
        for (JsonObject chapter : session.document().chapters()) {
            // The search matches the whole lower-cased JSON of a chapter, not only its label.
            // Locale.ROOT keeps case folding independent of the user's locale.
            String id = QuestJson.string(chapter, "id", ""); if (!query.isBlank() && !chapter.toString().toLowerCase(Locale.ROOT).contains(query)) continue;
            // Keys are "CHAPTER:id" or "QUEST:id". This is the same form built from TreeKind names
            // when rows are drawn checked.
            keys.add("CHAPTER:" + id); }
        for (String id : session.document().questIds()) {
            if (!query.isBlank() && !session.document().quest(id).toString().toLowerCase(Locale.ROOT).contains(query)) continue;
            keys.add("QUEST:" + id); }
        return keys;
    }

    /**
     * Identity keys are needed because Label is a record. Two labels with equal fields would
     * otherwise share one supplier.
     */
    private final Map<Label, Supplier<String>> liveLabels = new IdentityHashMap<>();

    @Environment(EnvType.CLIENT)
    private record TreeRow(int x, int y, int width, int height, TreeKind kind,
            String id, String parentId) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ObjectiveRow(int x, int y, int width, int height, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ValueRow(int x, int y, int width, int height, int index, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    // Checkbox button that commits visible fields, runs the action and rebuilds the screen.
    private void addListCheck(int x, int y, boolean checked, Runnable action) {
        addButton(x, y, 24, "", ignored -> {
            // The action and the call to init run only when committing the visible fields
            // succeeds.
            if (!commitVisibleFields()) return;
            action.run(); init();
        }, false, true);
        // This styles the button that addButton just appended, so it depends on addButton adding
        // to the end of buttons.
        formStyles.put(buttons.get(buttons.size() - 1), new EditorFormStyle.State(
                EditorFormStyle.Role.CHECKBOX, checked));
    }

    private static boolean allChecked(JsonArray values, Set<JsonElement> checked) {
        // An empty list never counts as all checked.
        return values.size() > 0 && values.asList().stream().allMatch(checked::contains);
    }

    private static void retainChecks(Set<JsonElement> checked, JsonArray values) {
        // Uses reference comparison, matching the identity-backed sets. An equal but distinct copy
        // does not keep a check alive.
        checked.removeIf(v -> values.asList().stream().noneMatch(e -> e == v));
    }

    private Set<JsonElement> currentChecks() {
        return page == Page.OBJECTIVES ? checkedObjectives : page == Page.REWARDS ? checkedRewards : checkedActions;
    }

    /**
     * Rows are matched by their x and y position. Returns null on other pages or when no row
     * matches.
     */
    private JsonElement editableRowValue(PanelRow row) {
        if (page == Page.OBJECTIVES) for (ObjectiveRow value : objectiveRows)
            if (value.x() == row.x() && value.y() == row.y()) return value.value();
        if (page == Page.REWARDS || page == Page.ACTIONS)
            for (ValueRow value : page == Page.REWARDS ? rewardRows : actionRows)
                if (value.x() == row.x() && value.y() == row.y()) return value.value();
        return null;
    }

    private boolean handleListClipboard(int key, int modifiers) {
        if (!EditorListClipboard.shortcut(this, key, modifiers)) return false;
        // The shortcut is consumed even when committing the visible fields fails, so nothing else
        // reacts to it.
        if (!commitVisibleFields()) return true;

        if (treeClipboardFocus) {
            if (key == 67) {
                List<JsonElement> copied = new ArrayList<>();
                Set<String> targets = new LinkedHashSet<>(checkedTree);
                // With nothing checked, the current chapter or quest is copied instead.
                if (targets.isEmpty()) {
                    if (session.selectionKind() == QuestEditorSession.SelectionKind.CHAPTER)
                        targets.add("CHAPTER:" + session.chapterId());
                    else if (!session.questId().isBlank()) targets.add("QUEST:" + session.questId());
                }
                for (String target : targets) {
                    JsonObject bundle = new JsonObject();
                    boolean chapter = target.startsWith("CHAPTER:");
                    // 8 and 6 are the lengths of "CHAPTER:" and "QUEST:". For example, "QUEST:q1"
                    // gives "q1".
                    String id = target.substring(chapter ? 8 : 6);
                    // A quest whose chapter is also being copied is skipped, because the chapter
                    // bundle already carries it under "quests".
                    if (!chapter && targets.contains("CHAPTER:" + session.document().chapterIdForQuest(id))) continue;
                    JsonObject value = chapter
                            ? session.document().chapter(id)
                            : session.document().quest(id);
                    if (value == null) continue;
                    bundle.addProperty("kind", chapter ? "chapter" : "quest");
                    bundle.addProperty("pack", session.document().packId());
                    // Deep copies keep later edits to the document out of the clipboard.
                    bundle.add("value", value.deepCopy());
                    JsonArray children = new JsonArray();
                    if (chapter) for (String quest : session.document().questIdsForChapter(id))
                        children.add(session.document().quest(quest).deepCopy());
                    bundle.add("quests", children);
                    copied.add(bundle);
                }
                EditorListClipboard.copy("quest.tree", copied);
            } else {
                JsonArray copied = EditorListClipboard.read("quest.tree");
                if (copied.isEmpty()) return true;
                session.beforeMutation("tree.paste");
                checkedTree.clear();
                Map<String, String> remap = new LinkedHashMap<>();
                for (JsonElement element : copied) {
                    JsonObject bundle = element.getAsJsonObject(), value = QuestJson.object(bundle, "value");
                    // Pasted quest bundles go into the currently selected chapter. Quests inside a
                    // chapter bundle go into the newly pasted chapter.
                    String chapter = session.chapterId();
                    if (QuestJson.string(bundle, "kind", "").equals("chapter")) {
                        chapter = session.document().pasteChapter(value);
                        checkedTree.add("CHAPTER:" + chapter); expandedChapters.add(chapter);
                        for (JsonElement child : QuestJson.array(bundle, "quests")) {
                            String old = QuestJson.string(child.getAsJsonObject(), "id", "");
                            String next = session.document().pasteQuest(child.getAsJsonObject(), chapter);
                            // Remap keys are the source pack plus the old quest ID, e.g.
                            // "packA:q1" mapped to the new ID.
                            remap.put(QuestJson.string(bundle, "pack", "") + ":" + old, next);
                        }
                    } else {
                        String id = session.document().pasteQuest(value, chapter);
                        checkedTree.add("QUEST:" + id);
                        remap.put(QuestJson.string(bundle, "pack", "") + ":" + QuestJson.string(value, "id", ""), id);
                    }
                }
                // Dependencies are rewritten only after everything is pasted, so references
                // between pasted quests can resolve.
                session.document().remapPastedDependencies(remap);
                session.changed();
                init();
            }
            return true;
        }

        // List shortcuts need a selected quest and one of the three list pages. Otherwise false is
        // returned and the key is left for other handlers.
        if (session.questId().isBlank() || (page != Page.OBJECTIVES && page != Page.REWARDS && page != Page.ACTIONS))
            return false;
        JsonArray values = new JsonArray();
        int active = -1;
        if (page == Page.OBJECTIVES) {
            List<ObjectiveEntry> entries = new ArrayList<>();
            collectObjectiveEntries(session.document().objectiveRoot(session.questId()), 0, entries);
            for (ObjectiveEntry entry : entries) values.add(entry.value());
            // active stays -1 when the selected objective is not in the list. With repeated IDs,
            // the last match wins.
            for (int i = 0; i < values.size(); i++) if (QuestJson.string(values.get(i).getAsJsonObject(), "id", "")
                    .equals(session.objectiveId())) active = i;
        } else if (page == Page.REWARDS) {
            for (JsonObject value : session.document().rewards(session.questId())) values.add(value);
            for (int i = 0; i < values.size(); i++) if (QuestJson.string(values.get(i).getAsJsonObject(), "id", "")
                    .equals(session.rewardId())) active = i;
        } else {
            values = selectedActionArray();
            active = selectedActionIndex;
        }
        // The enum name is part of the type, e.g. "quest.OBJECTIVES". Clipboard contents therefore
        // paste only onto the page they came from.
        String type = "quest." + page;
        Set<JsonElement> checked = currentChecks();
        if (key == 67) {
            List<JsonElement> targets = EditorListClipboard.targets(values, checked, active);
            // A nested objective whose ancestor is also checked is left out, so it is not copied
            // twice.
            if (page == Page.OBJECTIVES) targets.removeIf(item -> {
                for (JsonObject parent = session.document().objectiveParent(session.questId(), item.getAsJsonObject());
                        parent != null; parent = session.document().objectiveParent(session.questId(), parent))
                    if (checked.contains(parent)) return true;
                return false;
            });
            EditorListClipboard.copy(type, targets);
        } else {
            JsonArray copied = EditorListClipboard.read(type);
            if (copied.isEmpty()) return true;
            session.beforeMutation("list.paste");
            checked.clear();
            for (JsonElement value : copied) {
                if (page == Page.OBJECTIVES) checked.add(session.document().pasteObjective(
                        session.questId(), value.getAsJsonObject()));
                else if (page == Page.REWARDS) checked.add(session.document().duplicateReward(
                        session.questId(), value.getAsJsonObject()));
                else { selectedActionArray().add(value); checked.add(value); }
            }
            session.changed();
            init();
        }
        return true;
    }

    private void buildTree() {
        QuestEditorLayout.Rect panel = layout.tree;
        labels.add(new Label(panel.x() + 8, panel.y() + 9, q("tree.category_sets", "QUEST CATEGORY SETS"),
                0xFF8DBBFF, false));
        // The search field sits under the wrapped heading, which is given at least 10 pixels.
        int searchY = panel.y() + 9 + Math.max(10, EditorLabelUi.wrappedHeight(font,
                DochiGameEditorText.literal(q("tree.category_sets", "QUEST CATEGORY SETS")), panel.width() - 16)) + 7;
        addField("tree.search", panel.x() + 8, searchY, panel.width() - 16, treeSearch,
                128, value -> { treeSearch = value == null ? "" : value; treeScroll = 0; }, false);
        // Two buttons with 8-pixel margins and a 6-pixel gap. For a 200-wide panel, each is 89:
        // 8+89+6+89+8 = 200.
        int half = (panel.width() - 22) / 2;
        addButton(panel.x() + 8, searchY + 24, half, q("tree.add_category", "+ Category"), ignored -> addChapter(), false, true);
        addButton(panel.x() + 14 + half, searchY + 24, half, q("tree.add_quest", "+ Quest"), ignored -> addQuest(), false, true);

        List<TreeEntry> entries = treeEntries();
        int listTop = searchY + 78, listBottom = panel.bottom() - 10;
        List<String> all = treeCheckKeys();
        // Checks on entries hidden by the search are dropped, so Delete acts only on visible keys.
        checkedTree.retainAll(all);
        addListCheck(panel.x() + 8, searchY + 48, !all.isEmpty() && checkedTree.containsAll(all), () -> {
            if (checkedTree.containsAll(all)) checkedTree.removeAll(all);
            else checkedTree.addAll(all);
            treeClipboardFocus = true;
        });
        // At least 64 wide, or the wider label plus 20. It is capped so both buttons fit beside
        // the checkbox; a 200-wide panel caps at 78.
        int pairWidth = Math.max(64,
                Math.max(font.width(q("tree.delete", "Delete")),
                        font.width(q("tree.duplicate", "Duplicate"))) + 20);
        pairWidth = Math.min(pairWidth, (panel.width() - 44) / 2);
        addButton(panel.x() + 38, searchY + 48, pairWidth,
                q("tree.delete", "Delete"), ignored -> requestDeleteSelection(), false, !checkedTree.isEmpty());
        addButton(panel.x() + 44 + pairWidth, searchY + 48, pairWidth,
                q("tree.duplicate", "Duplicate"), ignored -> duplicateSelection(), false, questNodeSelected());
        completeTreeRows.indentation(index -> index >= 0 && index < entries.size()
                && entries.get(index).kind() == TreeKind.QUEST ? 12 : 0);
        completeTreeRows.checkedRows(index -> index >= 0 && index < entries.size()
                && checkedTree.contains(entries.get(index).kind() + ":" + entries.get(index).id()));
        completeTreeRows.entries(entries.stream()
                .map(entry -> List.of(DochiGameEditorText.literal((entry.kind()
                        == TreeKind.PACK ? "▣ " : entry.kind() == TreeKind.CHAPTER
                        ? (expandedChapters.contains(entry.id()) ? "▾ " : "▸ ") : "• ")
                        + LegacyTextFormatting.render(entry.label()))))
                .toList());
        completeTreeRows.bounds(font, panel.x() + 4, listTop, panel.width() - 8,
                Math.max(1, listBottom - listTop));

        String selection = session.selectionKind() + ":" + session.chapterId() + ":" + session.questId();
        // The selected row is revealed only when the selection changes, so rebuilds do not undo
        // the user's scrolling.
        if (!selection.equals(completeTreeSelection)) {
            for (int i = 0; i < entries.size(); i++) if (treeSelectionMatches(entries.get(i)))
                completeTreeRows.reveal(i);
            completeTreeSelection = selection;
        }
        for (LabelFlowLayout.Cell cell : completeTreeRows.visibleRows()) {
            TreeEntry entry = entries.get(cell.index());
            treeRows.add(new TreeRow(cell.x(), cell.y(), cell.width(), cell.height(),
                    entry.kind(), entry.id(), entry.parentId()));
        }
    }

    private String treePrefix(TreeEntry entry) {
        return switch (entry.kind()) {
            case PACK -> "◆ ";
            case CHAPTER -> expandedChapters.contains(entry.id()) ? "▾ " : "▸ ";
            case QUEST -> "  • ";
        };
    }

    private int treeRowHeight(TreeEntry entry, int width) {
        // 11 pixels per wrapped line plus 12, at least 20. Two lines give 34.
        return Math.max(20, font.split(DochiGameEditorText.literal(LegacyTextFormatting.render(
                treePrefix(entry) + entry.label())), width).size() * 11 + 12);
    }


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
    private enum Overlay { NONE, LOAD, LOAD_PREVIEW, SAVE_AS, PICKER, CONFIRM,
        TEXT_STYLE, TEXT_ALIGNMENT }

    @Environment(EnvType.CLIENT)
    private enum LoadSource { DRM, CUSTOM_NPCS }
}
