package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    // Labels and controls that belong to each list row, keyed by the row object itself
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * "default" is also the fallback when guiSource is unset.
     */
    private static final String[] GUI_SOURCES = {"default", "custom"};

    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private BlueprintRect blueprintDetailRect;
    private BlueprintRect blueprintGraphRect;

    private int page;

    private int nodeConditionIndex;

    private int routeConditionIndex;

    private int choiceConditionIndex;

    private String fileFlyoutMode;

    private int fileFlyoutScroll;

    private String importSelectedPath;

    private String selectFlyoutKey;
    private String selectFlyoutSearch;

    private double blueprintZoom = 1.0D;

    @Environment(EnvType.CLIENT)
    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        /**
         * Edges are inclusive, so the hit area is one pixel wider and taller than width and
         * height.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete hotspot is a 16 by 16 square, 6 pixels in from the right edge and 5 pixels
         * down from the top.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintCard {
        int x;
        int y;
        final int width;
        final int height;
        int worldX;
        int worldY;
        final String name;
        final boolean active;
        final String title;
        final String meta;
        final String text;
        final String detail;

        BlueprintCard(int x, int y, int width, int height, int worldX, int worldY, String name, boolean active,
                      String title, String meta, String text, String detail) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.worldX = worldX;
            this.worldY = worldY;
            this.name = name;
            this.active = active;
            this.title = title;
            this.meta = meta;
            this.text = text;
            this.detail = detail;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Integer division, so an odd width rounds the center toward x.
         */
        int centerX() {
            return x + width / 2;
        }

        int centerY() {
            return y + height / 2;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * Labels default to a 1000 by 10 area.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    private List<Path> dialogueGuiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<>();
        // Null becomes "", the text is trimmed, and backslashes become forward slashes before
        // normalizing. A blank result yields an empty list.
        String clean = normalizeGuiJsonPath(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }
        // Candidates are listed in order of addition: the direct absolute path first, then the gui
        // folder, the default file for the sample aliases, the prefix-stripped name, and the
        // customnpcs dc_gui folder last.
        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null) {
            candidates.add(direct);
        }
        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), clean);
        // Either sample name, compared case-insensitively, also adds the bundled default file name
        // as a candidate.
        if ("sample_gui.json".equalsIgnoreCase(stripped) || "default_sample_gui.json".equalsIgnoreCase(stripped)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), "default_dialogue_gui.json");
        }
        if (!stripped.equals(clean)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), stripped);
        }
        DochiSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    private JsonObject loadBundledDialogueGuiJson() {
        // Names are tried in this order and the first bundled resource found is used.
        // try-with-resources accepts a null stream.
        try (InputStream stream = bundledDialogueGuiStream("default_dialogue_gui.json", "default_sample_gui.json",
                "sample_gui.json")) {
            if (stream == null) {
                return null;
            }
            JsonObject parsed = GSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8),
                    JsonObject.class);
            // A parsed object counts only if it has an "elements" array. Any read or parse failure
            // also yields null.
            return hasElements(parsed) ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Blank or null names are skipped. The returned stream is open and the caller must close it.
     */
    private static InputStream bundledDialogueGuiStream(String... fileNames) {
        ClassLoader loader = DialogueEditorScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("dce_core_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    private JsonObject optionalObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private boolean hasElements(JsonObject object) {
        JsonElement element = object == null ? null : object.get("elements");
        return element != null && element.isJsonArray();
    }

    /**
     * textFx is replaced by JSON null only when every entry is null, an empty array or an empty
     * object. An entry with content keeps the whole object. An empty textFx object also becomes
     * null, because the loop never returns.
     */
    private void cleanupTextFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : textFx.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && !value.isJsonNull() && (!value.isJsonArray() || value.getAsJsonArray().size() != 0)
                    && (!value.isJsonObject() || value.getAsJsonObject().size() != 0)) {
                return;
            }
        }
        node.add("textFx", JsonNull.INSTANCE);
    }

    private void buildFxGuiPage(int x, int y, int width) {
        JsonObject root = this.draft.root();
        JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.default_gui_2e4198")));
        y += 24;
        this.addSelectButton("guiSource", x, y - 5, 124,
                DochiGameEditorText.translate("dochi.editor.ui.gui_type_220714"), gui, "guiSource", GUI_SOURCES,
                "default");
        this.labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.editor.ui.file_2c3caf")));
        // The file box is width less 330, kept within 120..320. A width of 600 gives 270.
        int guiFileWidth = Math.min(320, Math.max(120, width - 330));
        this.addBox("guiFileName", x + 184, y - 4, guiFileWidth,
                DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"), 160);
        this.addButton(x + 192 + guiFileWidth, y - 5, 24,
                EditorControlStyle
                        .findLabel(DochiGameEditorText.translate("dochi.editor.select.search")), button -> {
                    // State changes in every handler here follow syncVisibleFields and end in
                    // reopen, which rebuilds the page.
                    this.syncVisibleFields();
                    // Opening the GUI search resets the scroll, the import choice and the select
                    // flyout, so no earlier flyout state carries over.
                    this.fileFlyoutMode = "guiSearch";
                    this.fileFlyoutScroll = 0;
                    this.importSelectedPath = "";
                    this.selectFlyoutKey = "";
                    this.selectFlyoutSearch = "";
                    this.reopen(this.page);
                });
        this.addButton(x + 222 + guiFileWidth, y - 5, 86,
                DochiGameEditorText.translate("dochi.editor.ui.set_default_6eaa24"),
                button -> this.setCurrentDialogueGuiAsDefault());
        y += 28;
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.hud_maker.hud.selected")));
        // The explicit path wins when it is not blank; otherwise the file name is shown.
        this.labels.add(new Label(x + 70, y,
                firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""),
                        DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json")),
                0x8DB7FF));
    }

    private void buildBlueprintPage(int x, int y, int width) {
        String setName = this.currentSetName();
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.blueprint_06992d"), 0xFFFFFF));
        this.labels.add(new Label(x + 82, y, "Set: " + setName, 0x8DB7FF));
        this.labels.add(new Label(x + 236, y, "Zoom " + Math.round(this.blueprintZoom * 100.0D) + "%", 0xD8DDE8));
        this.addButton(x + width - 62, y - 5, 62, DochiGameEditorText.translate("dochi.hud_maker.button.close"),
                button -> {
                    this.syncVisibleFields();
                    this.reopen(0);
                });
        y += 24;
        // Page 6 keeps only a 22-pixel bottom margin; other pages keep 62.
        int bottom = this.layout().top + this.layout().height - (this.page == 6 ? 22 : 62);
        int height = Math.max(120, bottom - y);
        // The detail panel exists only when width is at least 720. It takes a quarter of the
        // width, kept within 260..310. A width of 1000 gives 250, so 260, plus a 14-pixel gap,
        // leaving a 726-pixel graph.
        int detailWidth = width >= 720 ? Math.min(310, Math.max(260, width / 4)) : 0;
        int gap = detailWidth > 0 ? 14 : 0;
        int graphWidth = width - detailWidth - gap;
        int graphX = x;
        int graphY = y;
        this.blueprintGraphRect = new BlueprintRect(graphX, graphY, graphWidth, height);
        int worldGraphWidth = this.blueprintWorldSpan(graphWidth);
        int worldGraphHeight = this.blueprintWorldSpan(height);
        int worldBottom = graphY + worldGraphHeight;
        int detailX = graphX + graphWidth + gap;
        if (detailWidth > 0) {
            this.blueprintDetailRect = new BlueprintRect(detailX, graphY, detailWidth, height);
        }

        List<String> names = this.nodeNamesInSet(setName);
        if (names.isEmpty()) {
            this.labels.add(new Label(graphX + 12, graphY + 14,
                    DochiGameEditorText.translate("dochi.editor.ui.no_nodes_in_this_set_6ef5ed"), 0xD8DDE8));
            return;
        }

        // Card width is half the graph width less 42, kept within 176..260. A 726-pixel graph
        // gives 342, so 260.
        int cardWidth = Math.max(176, Math.min(260, (graphWidth - 42) / 2));
        int cardHeight = 96;
        // Columns are at least 1, so the i % columns and i / columns below never divide by zero.
        int columns = Math.max(1, worldGraphWidth / (cardWidth + 24));
        String current = this.currentName();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            JsonObject node = this.nodeByName(name);
            int col = i % columns;
            int row = i / columns;
            int worldX = graphX + 12 + col * (cardWidth + 18);
            int worldY = graphY + 12 + row * (cardHeight + 24);
            // On-screen card size scales with zoom but never drops below 128 by 70.
            int screenW = Math.max(128, (int) Math.round(cardWidth * this.blueprintZoom));
            int screenH = Math.max(70, (int) Math.round(cardHeight * this.blueprintZoom));
            int bx = this.blueprintScreenX(worldX);
            int by = this.blueprintScreenY(worldY);
            // Fit is tested at the default grid slot, before stored positions apply. The first
            // card that would pass the bottom stops the loop, so later nodes get no card. The
            // warning appears only when even the first card does not fit.
            if (by + screenH > bottom) {
                if (i == 0) {
                    this.labels.add(new Label(bx, by,
                            DochiGameEditorText.translate("dochi.editor.ui.not_enough_space_for_blueprint_9e431e"),
                            0xFFB4B4));
                }
                break;
            }
            String positionKey = this.blueprintPositionKey(setName, name);
            // A position saved for this set and node overrides the grid slot. It is then clamped
            // inside the world area with a 6-pixel side margin and an 8-pixel top margin.
            worldX = this.blueprintStoredInt(positionKey, "x", worldX);
            worldY = this.blueprintStoredInt(positionKey, "y", worldY);
            // Math.max keeps the upper bound at least the lower bound when the area is narrower or
            // shorter than a card. Otherwise clamp would get an inverted range.
            worldX = clamp(worldX, graphX + 6, Math.max(graphX + 6, graphX + worldGraphWidth - cardWidth - 6));
            worldY = clamp(worldY, graphY + 8, Math.max(graphY + 8, worldBottom - cardHeight - 6));
            bx = this.blueprintScreenX(worldX);
            by = this.blueprintScreenY(worldY);
            boolean active = name.equals(current);
            Math.max(10, (screenW - 24) / 6);
            this.blueprintCards.add(new BlueprintCard(bx, by, screenW, screenH, worldX, worldY, name, active, name,
                    this.nodeType(node).toUpperCase() + " / " + this.setNameOf(node),
                    this.localizedNodeText(node, "(empty)"), this.blueprintDetail(node)));
        }
        if (detailWidth > 0) {
            this.buildBlueprintDetailLabels(detailX + 14, graphY + 14, detailWidth - 28, height - 28);
        }
    }

    private void buildBlueprintDetailLabels(int x, int y, int width, int height) {
        JsonObject node = this.currentNode();
        int limitY = y + height;
        this.labels.add(new Label(x, y, this.currentName(), 0xFFFFFF));
        y += 16;
        this.labels.add(new Label(x, y, this.nodeType(node) + " / " + this.setNameOf(node), 0x8DB7FF));
        y += 24;
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.text_7d4e42"), 0x8DB7FF));
        y += 14;
        this.labels.add(new Label(x, y, this.localizedNodeText(node, "(empty)"), 0xE8ECF5));
        y += 28;
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.routes_cc0ad6"), 0x8DB7FF));
        y += 14;
        JsonArray routes = DialogueDocument.array(node, "routes");
        // Routes are listed only for start nodes. Any other type shows the no-routes label.
        if ("start".equals(this.nodeType(node)) && routes.size() > 0) {
            for (int i = 0; i < routes.size(); i++) {
                // Non-object entries fall back to a default route, so a label is still shown for
                // them.
                JsonObject route = objectAt(routes, i, DialogueDocument.defaultRoute(""));
                this.labels.add(new Label(x, y,
                        "Route " + (i + 1) + " -> " + DialogueDocument.string(route, "goto", ""), 0xD8DDE8));
                y += 14;
            }
        } else {
            this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_routes_c15d71"), 0xAEB7C5));
            y += 14;
        }
        y += 12;
        this.labels.add(
                new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.choices_actions_54dbb3"), 0x8DB7FF));
        y += 14;
        JsonArray choices = DialogueDocument.array(node, "choice");
        // Returning here means nothing is placed after an empty choice list.
        if (choices.size() == 0) {
            this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_choices_c2da96"), 0xAEB7C5));
            return;
        }
        for (int i = 0; i < choices.size(); i++) {
            JsonObject choice = choiceAt(choices, i);
            this.labels.add(
                    new Label(x, y, "Choice " + (i + 1) + ": " + this.localizedChoiceLabel(choice, i, "(empty)"),
                            0xE8ECF5));
            y += 14;
            JsonArray actions = DialogueDocument.array(choice, "actions");
            if (actions.size() == 0) {
                this.labels.add(new Label(x + 8, y, DochiGameEditorText.translate("dochi.editor.ui.no_actions_b6403c"),
                        0xAEB7C5));
                y += 14;
            } else {
                for (int j = 0; j < actions.size(); j++) {
                    JsonObject action = objectAt(actions, j, DialogueDocument.defaultAction("goto", ""));
                    this.labels.add(new Label(x + 8, y, this.actionSummary(action), 0xAEB7C5));
                    y += 14;
                }
            }
        }
    }

    /**
     * The prefix picks which of the three indexes moves. Prev and Delete floor it at 0. Next has
     * no upper bound here.
     */
    private void addConditionNav(int x, int y, JsonArray conditions, int index, String prefix) {
        this.addButton(x, y, 48, DochiGameEditorText.translate("dochi.editor.ui.prev_e96fea"), button -> {
            this.syncVisibleFields();
            if ("node".equals(prefix)) {
                this.nodeConditionIndex = Math.max(0, this.nodeConditionIndex - 1);
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex = Math.max(0, this.routeConditionIndex - 1);
            } else {
                this.choiceConditionIndex = Math.max(0, this.choiceConditionIndex - 1);
            }
            this.reopen(this.page);
        });
        this.addButton(x + 54, y, 48, DochiGameEditorText.translate("dochi.item_settings.next"), button -> {
            this.syncVisibleFields();
            if ("node".equals(prefix)) {
                this.nodeConditionIndex++;
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex++;
            } else {
                this.choiceConditionIndex++;
            }
            this.reopen(this.page);
        });
        this.addButton(x + 108, y, 58, DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> {
            this.syncVisibleFields();
            // This removes the index captured when the page was built, not the index as it stands
            // when clicked.
            this.removeAt(conditions, index);
            if ("node".equals(prefix)) {
                this.nodeConditionIndex = Math.max(0, this.nodeConditionIndex - 1);
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex = Math.max(0, this.routeConditionIndex - 1);
            } else {
                this.choiceConditionIndex = Math.max(0, this.choiceConditionIndex - 1);
            }
            this.reopen(this.page);
        });
    }

    private int addConditionListEditor(int x, int y, int width, JsonArray conditions, String owner) {
        return this.addConditionListEditor(x, y, width, conditions, owner, true);
    }

    private int addConditionListEditor(int x, int y, int width, JsonArray conditions, String owner,
                                       boolean deleteInListHeader) {
        // The stored index is clamped against the current list size and written back, so the
        // editor and later navigation start from the same value.
        int selected = clampIndex(this.conditionIndex(owner), conditions.size());
        this.setConditionIndex(owner, selected);
        int listWidth = Math.min(250, Math.max(180, width / 3));
        int rowHeight = 38;
        int remainingHeight = Math.max(34, this.contentPanelBottom(this.layout()) - y - 42);
        // Choice lists grow with their rows, at least 34, and are capped at the larger of 114 and
        // half the body height. For example, 5 conditions give 190; with a 300-pixel body the cap
        // is max(114, 150) = 150.
        int listHeight = "choice".equals(owner) ? Math.min(Math.max(34, conditions.size() * rowHeight),
                Math.max(114, (this.contentPanelBottom(this.layout()) - this.contentBodyTop(this.layout())) / 2))
                : remainingHeight;
        // No scroll offset is applied here, so index always equals i.
        int first = 0;
        this.addSelectionCheck(x, y - 5, conditions);
        this.labels.add(new Label(x + 30, y, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.list"),
                0x8DB7FF));
        int rowY;
        if (deleteInListHeader) {
            Button deleteConditions = this.addButton(x + 30, y + 16, 62,
                    DochiGameEditorText.translate("dochi.common.delete"), button -> {
                        this.syncVisibleFields();
                        // The index returned by checkedRows.delete becomes the owner's selected
                        // index for the rebuilt page.
                        this.setConditionIndex(owner, this.checkedRows.delete(conditions, this.conditionIndex(owner)));
                        this.reopen(this.page);
                    });
            deleteConditions.active = this.checkedRows.any(conditions);
            // This reads the last entry in styledButtons as the delete button just created, so
            // nothing may add a styled button between addButton and this line. Both flags track
            // whether any condition row is checked.
            this.styledButtons.get(this.styledButtons.size() - 1).disabled = !this.checkedRows.any(conditions);
            rowY = y + 42;
        } else {
            rowY = y + 18;
        }
        rowViewport("condition", x, rowY, listWidth, listHeight, false);
        for (int i = 0; i < conditions.size(); i++) {
            int completeLabelStart = this.labels.size();
            int completeButtonStart = this.styledButtons.size();
            int index = first + i;
            JsonObject condition = conditionAt(conditions, index);
            this.normalizeConditionForUi(condition);
            boolean active = index == selected;
            int by = rowY + i * rowHeight;
            // Rows are spaced 38 pixels apart but only 34 tall, leaving a 4-pixel gap for hit
            // testing.
            this.conditionRows.add(new ConditionRow(x, by, listWidth, rowHeight - 4, owner, index, active));
            String type = DialogueDocument.string(condition, "type", "tag");
            String op = DialogueDocument.string(condition, "op", "==");
            // The row subtitle uses key, then tag, then quest, whichever is first not blank.
            String key = firstNonBlank(DialogueDocument.string(condition, "key", ""),
                    DialogueDocument.string(condition, "tag", ""), DialogueDocument.string(condition, "quest", ""));
            this.labels.add(
                    new Label(x + 30, by + 7, (index + 1) + " " + type + " " + op, active ? 0xFFFFFF : 0xD8DDE8));
            this.labels.add(
                    new Label(x + 30, by + 21, key.isBlank() ? "(empty)" : key, active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = this.conditionRows.get(this.conditionRows.size() - 1);
            // subList is only a view over the growing labels and styledButtons lists, so
            // List.copyOf snapshots exactly the labels and buttons this row added, between the
            // start sizes and now. A stored view would become invalid once more entries are
            // appended.
            this.declaredRowLabels.put(completeRow, List.copyOf(this.labels.subList(completeLabelStart, this.labels.size())));
            this.declaredRowControls.put(completeRow,
                    List.copyOf(this.styledButtons.subList(completeButtonStart, this.styledButtons.size())));
        }

        int editorX = x + listWidth + 16;
        int editorWidth = Math.max(120,
                Math.min(width - listWidth - 16, this.layout().mainX + this.layout().mainWidth - 24 - editorX));
        String prefix = this.conditionFieldPrefix(owner);
        this.labels.add(
                new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.selected_condition_af13b0"),
                        0x8DB7FF));
        this.labels.add(new Label(editorX + 134, y, this.countLabel(selected, conditions.size()), 0xD8DDE8));
        int detailLabelsStart = this.labels.size();
        int detailFieldsStart = this.fieldStyles.size();
        this.addConditionFields(editorX, y + 28, editorWidth, prefix, conditionAt(conditions, selected));
        // The result is the lowest point of either the list or the detail labels and fields, plus
        // a 20-pixel margin. Callers can place the next section there.
        int bottom = rowY + listHeight;
        for (int i = detailLabelsStart; i < this.labels.size(); i++) {
            bottom = Math.max(bottom, this.labels.get(i).y + 20);
        }
        for (int i = detailFieldsStart; i < this.fieldStyles.size(); i++) {
            bottom = Math.max(bottom, this.fieldStyles.get(i).y + this.fieldStyles.get(i).height);
        }
        return bottom + 20;
    }
}
