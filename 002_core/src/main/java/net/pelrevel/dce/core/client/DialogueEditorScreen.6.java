package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * Keys are compared by reference, so each RouteRow maps to the labels and controls created
     * while that row was built. Two rows with equal fields stay separate.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    /**
     * The order sets the options shown by the route mode selector. "and" is the default there.
     */
    private static final String[] LOGIC_MODES = {"and", "or"};
    private final List<Label> labels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private String dynamicTextHelp = "";
    private int dynamicTextHelpX;
    private int dynamicTextHelpColor = 0xAEB7C5;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private int page;
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    @Environment(EnvType.CLIENT)
    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * Edges are inclusive. Rows are 34 high on a 38 pitch, so a 4-pixel gap keeps a point from
         * hitting two rows.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Rows have no delete hit area. Deletion goes through the checked rows and the Delete
         * button.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return false;
        }
    }

    private void buildInfoPage(int x, int y, int width) {
        JsonObject node = currentNode();
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.node_name_924ced")));
        addBox("nodeName", x + 90, y - 4, 190, currentName(), 96);
        addButton(x + 290, y - 5, 70, DochiGameEditorText.translate("screen.dochi.admin.action.rename"), button -> {
            // Fields are synced before any change, so text typed but not yet committed survives
            // the reopen. The other buttons follow the same order.
            syncVisibleFields();
            renameCurrentNode(field("nodeName"));
            reopen(page);
        });
        labels.add(new Label(x + 372, y, DochiGameEditorText.translate("screen.dochi.condition_editor.type")));
        addButton(x + 410, y - 5, 110, nodeTypeLabel(node), button -> {
            syncVisibleFields();
            EditorDropdownLayer.open(this, font, button,
                    List.of(new EditorInlineDropdown.Option("general", DochiGameEditorText.translate("dochi.dialogue_editor.node_type.general")),
                            new EditorInlineDropdown.Option("start", DochiGameEditorText.translate("dochi.dialogue_editor.node_type.start"))),
                    nodeType(node), editorWidth(), editorHeight(), renderScale(), type -> {
                        // Only toggle when the pick differs from the current type. Toggling on the
                        // same choice would flip the node away from what was picked.
                        if (!type.equals(nodeType(node))) toggleCurrentNodeType();
                        reopen(page);
                    });
        });
        // This styles the type button because it is the last entry in styledButtons. Keep this
        // line directly after that addButton call.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        y += 30;
        String speakerMode = speakerMode(node);
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.speaker_7c23b0")));
        addButton(x + 90, y - 5, 150, tr("speaker", "Speaker") + ": " + speakerModeLabel(speakerMode), button -> {
            syncVisibleFields();
            // Only "npc" switches to "custom". Any other stored mode, including unknown ones,
            // switches to "npc".
            node.addProperty("speakerMode", "npc".equals(speakerMode(node)) ? "custom" : "npc");
            reopen(page);
        });
        if ("custom".equals(speakerMode)) {
            labels.add(new Label(x + 252, y, DochiGameEditorText.translate("dochi.gui_maker.hud.currency.part.title")));
            // Example: width 500 gives min(260, max(120, 208)) = 208. Width 300 gives the floor of
            // 120, and width 700 gives the cap of 260.
            addBox("nodeTitle", x + 292, y - 4, Math.min(260, Math.max(120, width - 292)), DialogueDocument.string(node, "title", ""), 256);
        } else {
            labels.add(new Label(x + 252, y, DochiGameEditorText.translate("dochi.editor.ui.uses_current_npc_display_name_d4a32f"), 0xAEB7C5));
        }
        y += 34;
        addSectionRule(x, y - 12, width);
        JsonArray nodeConditions = DialogueDocument.array(node, "conditions");
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.node_conditions_40d766")));
        // The word "conditions" is used for every count, including 1.
        labels.add(new Label(x + 130, y, nodeConditions.size() + " conditions", 0xD8DDE8));
        addButton(x + 230, y - 5, 70, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            nodeConditions.add(DialogueDocument.defaultCondition());
            // Select the new condition so the editor opens on it. The route buttons do the same.
            nodeConditionIndex = nodeConditions.size() - 1;
            reopen(page);
        });
        y += 26;
        if (nodeConditions.size() > 0) {
            // The index may be left over from another node or a removed entry. Clamp it before the
            // editor uses it.
            nodeConditionIndex = clampIndex(nodeConditionIndex, nodeConditions.size());
            addConditionListEditor(x, y, width, nodeConditions, "node");
        }
    }

    private void buildTextPage(int x, int y, int width) {
        JsonObject node = currentNode();
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.dialogue_text_a2193d")));
        y += 18;
        String text = DialogueDocument.string(node, "text", "");
        // Keeps 98 pixels below the box for the sound section, with a floor of 70. Example: top
        // 20, height 300, y 60 gives 20 + 300 - 60 - 98 = 162.
        int maxHeight = Math.max(70, layout().top + layout().height - y - 98);
        int textHeight = computeMultilineHeight(text, width, maxHeight);
        addMultilineBox("nodeText", x, y, width, textHeight, text, 4096, maxHeight);
        TextBoxAlignment currentAlignment = TextBoxAlignment.from(node, TextBoxAlignment.key("text"), TextBoxAlignment.LEFT);
        textAlignment.register("nodeText", DochiGameEditorText.translate("dochi.text_alignment.field.dialogue_text"), currentAlignment,
                x + width - EditorTextAlignmentControl.buttonWidth(), y - EditorTextAlignmentControl.buttonHeight(),
                next -> {
                    // currentNode() is looked up again at click time rather than reusing the
                    // captured node. The undo snapshot is recorded after the alignment is written,
                    // so the step includes it.
                    TextBoxAlignment.put(currentNode(), TextBoxAlignment.key("text"), next);
                    undoHistory.record(currentSnapshot());
                    init();
                });
        dynamicTextHelp = "Drag text, then right-click to style it. @playername shows the player's name.";
        dynamicTextHelpX = x;
        dynamicTextHelpColor = 0xAEB7C5;
        y += textHeight + 40;
        addSectionRule(x, y - 12, width);
        JsonObject textFx = textFxObject(node, false);
        boolean soundEnabled = hasTextSoundFx(textFx);
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.open_sound_9115c5"), 0x8DB7FF));
        addButton(x + 94, y - 5, 86, soundEnabled ? "Sound ON" : "Sound OFF", button -> {
            syncVisibleFields();
            // Re-reads the document instead of using soundEnabled. The captured flag reflects the
            // page as built, which may be stale by the time of the click.
            if (hasTextSoundFx(textFxObject(node, false))) removeTextSoundFx(node);
            else firstTextSoundFx(textFxObject(node, true));
            reopen(page);
        });
        if (soundEnabled) {
            JsonObject sound = firstTextSoundFx(textFxObject(node, true));
            y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.sound_id_e284f0")));
            // Example: width 500 gives min(320, max(140, 244)) = 244. The buttons after the box
            // are placed from this width.
            int soundBoxW = Math.min(320, Math.max(140, width - 256));
            addBox("textSoundId", x + 70, y - 4, soundBoxW, DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling"), 256);
            addPickerButton("textSound.id", x + 78 + soundBoxW, y - 5, 72, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
            addButton(x + 108 + soundBoxW, y - 5, 24, "\u25b6", button -> playSoundFromFields("textSoundId", "textSoundVolume", "textSoundPitch"));
            addButton(x + 138 + soundBoxW, y - 5, 24, "\u25a0", button -> stopSoundPreview());
            y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.teleporter_editor.sound.volume")));
            addBox("textSoundVolume", x + 58, y - 4, 64, DialogueDocument.string(sound, "vol", "1"), 16);
            labels.add(new Label(x + 142, y, DochiGameEditorText.translate("dochi.teleporter_editor.field.pitch")));
            addBox("textSoundPitch", x + 184, y - 4, 64, DialogueDocument.string(sound, "pitch", "1"), 16);
            labels.add(new Label(x + 268, y, DochiGameEditorText.translate("dochi.editor.ui.tick_aeddfe")));
            addBox("textSoundDelay", x + 306, y - 4, 64, DialogueDocument.string(sound, "delay", "0"), 16);
            y += 30;
        } else {
            y += 30;
        }
    }

    private void buildRoutesPage(int x, int y, int width) {
        JsonObject node = currentNode();
        // Routes are only edited on start nodes. Other node types get a note and return early.
        if (!"start".equals(nodeType(node))) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.routes_are_active_only_on_start_nodes_be7f29")));
            return;
        }
        JsonArray routes = DialogueDocument.array(node, "routes");
        routeIndex = clampIndex(routeIndex, routes.size());
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.start_routes_01674c")));
        addButton(x + 110, y - 5, 68, DochiGameEditorText.translate("dochi.editor.ui.route_4101fa"), button -> {
            syncVisibleFields();
            routes.add(DialogueDocument.defaultRoute(""));
            routeIndex = routes.size() - 1;
            reopen(page);
        });
        Button deleteRoutes = addButton(x + 184, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            // delete returns the route index to select after the checked rows are removed.
            routeIndex = checkedRows.delete(routes, routeIndex);
            reopen(page);
        });
        deleteRoutes.active = checkedRows.any(routes);
        // As at the type button, this must follow the delete addButton. It mirrors active so
        // the styled look matches the enabled state.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(routes);
        labels.add(new Label(x + 258, y, countLabel(routeIndex, routes.size()), 0xD8DDE8));
        y += 30;
        addSectionRule(x, y - 12, width);
        if (routes.size() == 0) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_routes_add_a_route_to_select_the_first_dialogue_node_a31a02")));
            return;
        }
        // About a third of the width, kept between 210 and 300. Example: width 750 gives 250, and
        // width 600 gives 210.
        int listWidth = Math.min(300, Math.max(210, width / 3));
        int rowHeight = 38;
        int availableHeight = Math.max(96, contentPanelBottom(layout()) - y - 16);
        int visibleRows = Math.min(routes.size(), Math.max(1, availableHeight / rowHeight));
        int first = 0;
        addSelectionCheck(x, y - 5, routes);
        labels.add(new Label(x + 28, y, DochiGameEditorText.translate("dochi.editor.ui.route_list_e694ff"), 0x8DB7FF));
        int rowY = y + 16;
        rowViewport("route", x, rowY, listWidth, Math.max(34, availableHeight), false);
        for (int i = 0; i < routes.size(); i++) {
            // Remember where this row's labels and buttons begin, so the sublists below take only
            // what this row added.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            // A missing or non-object entry falls back to a default route, so the row still shows.
            JsonObject rowRoute = objectAt(routes, index, DialogueDocument.defaultRoute(""));
            boolean active = index == routeIndex;
            int by = rowY + i * rowHeight;
            routeRows.add(new RouteRow(x, by, listWidth, rowHeight - 4, index, active));
            String actionType = DialogueDocument.string(rowRoute, "actionType", "goto");
            String target = routeSummary(rowRoute);
            labels.add(new Label(x + 30, by + 7, (index + 1) + " " + displaySelectValue("route.actionType", actionType), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 30, by + 21, target, active ? 0xA7FF70 : 0xAEB7C5));
            // Remember which labels and controls belong to this row
            Object completeRow = routeRows.get(routeRows.size() - 1);
            // subList is only a view of labels, which keeps growing as later rows are built.
            // List.copyOf freezes just the labels this row added, so the stored list stays valid
            // after the loop.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            // The loop adds no buttons between the two size marks, so each row currently gets an
            // empty control list.
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }
        JsonObject route = objectAt(routes, routeIndex, DialogueDocument.defaultRoute(""));
        int editorX = x + listWidth + 16;
        // At least 120 wide. It is limited by the width left beside the list and by the main
        // panel's right edge less 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.selected_route_4756fa"), 0x8DB7FF));
        y += 28;
        addSelectButton("route.mode", editorX, y - 5, 112, DochiGameEditorText.translate("dochi.hud_maker.currency.mode"), route, "mode", LOGIC_MODES, "and");
        addSelectButton("route.actionType", editorX + 122, y - 5, 146, DochiGameEditorText.translate("screen.dochi.quest_editor.inspector.action"), route, "actionType", routeActionTypeValues(), "goto");
        String routeAction = DialogueDocument.string(route, "actionType", "goto");
        int nextY = y + 36;
        if ("goto".equals(routeAction)) {
            addSelectButton("route.goto", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), DochiGameEditorText.translate("dochi.editor.ui.goto_0a9ffc"), route, "goto", new String[0], "");
        } else if ("gecko_animation".equals(routeAction)) {
            addSelectButton("route.goto", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), DochiGameEditorText.translate("dochi.editor.ui.goto_0a9ffc"), route, "goto", new String[0], "");
            // A gecko animation route keeps its goto target and also shows the action fields.
            nextY = addRouteActionFields(editorX, y + 36, editorWidth, route);
        } else if ("go_shop".equals(routeAction)) {
            // When "shop" is blank, the build migrates "value" into it, or "bound" if that is also
            // blank. The page therefore edits the document just by being shown.
            if (DialogueDocument.string(route, "shop", "").isBlank()) {
                DialogueDocument.putString(route, "shop", firstNonBlank(DialogueDocument.string(route, "value", ""), "bound"));
            }
            addSelectButton("route.shop", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), DochiGameEditorText.translate("dochi.editor.ui.shop_55de88"), route, "shop", shopIds("route.shop"), "bound");
        } else if ("go_teleporter".equals(routeAction)) {
            // This runs on every build. It prefers "teleporter", falls back to "value", and always
            // writes the resolved path back into the route.
            DialogueDocument.putString(route, "teleporter", TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(route, "teleporter", ""), DialogueDocument.string(route, "value", ""))));
            addSelectButton("route.teleporter", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), "Teleporter", route, "teleporter", teleporterIds("route.teleporter"), "default_teleporter_set.json");
        } else if ("go_bank".equals(routeAction)) {
            // The bank action has no extra fields
        } else if ("close".equals(routeAction)) {
            labels.add(new Label(editorX + 278, y, DochiGameEditorText.translate("dochi.editor.ui.close_dialogue_after_route_conditions_pass_2c6147")));
        } else {
            // Unrecognised action types get the generic action fields.
            nextY = addRouteActionFields(editorX, y + 36, editorWidth, route);
        }
        // Branches without extra fields keep the default of y + 36.
        y = nextY;
        addSectionRule(editorX, y - 12, editorWidth);
        JsonArray conditions = DialogueDocument.array(route, "conditions");
        routeConditionIndex = clampIndex(routeConditionIndex, conditions.size());
        labels.add(new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.route_conditions_ae1962")));
        addButton(editorX + 136, y - 5, 68, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            conditions.add(DialogueDocument.defaultCondition());
            routeConditionIndex = conditions.size() - 1;
            reopen(page);
        });
        labels.add(new Label(editorX + 214, y, countLabel(routeConditionIndex, conditions.size()), 0xD8DDE8));
        y += 28;
        if (conditions.size() > 0) {
            addConditionListEditor(editorX, y, editorWidth, conditions, "route");
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * Default width 1000 and height 10 apply to every label. Only position, text and color are
         * set per label.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            // Labels without an explicit color use 0xD8DDE8.
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }
}
