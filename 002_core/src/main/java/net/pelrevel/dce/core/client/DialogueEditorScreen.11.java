package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.client.DialogueActionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueChoiceTextSize;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.client.gui.components.EditBox;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final String[] ACTION_TAG_OPS = {"add", "remove"};
    private static final String[] ACTION_ITEM_OPS = {"give", "take", "set"};
    private static final String[] ACTION_FACTION_OPS = {"add", "take", "set"};
    private static final String[] ACTION_ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] ACTION_GECKO_PLAYBACK = {"once", "loop", "hold_last"};
    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final ApplyManager applyManager = new ApplyManager();
    private int page, nodeConditionIndex, routeIndex, routeConditionIndex;
    private int choiceConditionIndex, actionIndex;

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) { this(x, y, text, 14212584); }

        Label(int x, int y, String text, int color) { this.x = x; this.y = y; this.text = text; this.color = color; }
    }

    private void addActionFields(int x, int y, int width, JsonObject action) {
        String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
        // The normalized type is written back only when it differs from the stored one, which
        // includes a missing "type".
        if (!type.equals(DialogueDocument.string(action, "type", ""))) action.addProperty("type", type);
        addSelectButton("action.type", x, y - 5, 132, DochiGameEditorText.translate("screen.dochi.condition_editor.type"), action, "type", actionTypeValues(), "goto");
        y += 30;
        // Quest-editable types take precedence over every built-in branch below.
        if (DialogueQuestAction.editable(type)) { addQuestActionFields("action", x, y, width, action); return; }
        if ("goto".equals(type)) { labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.goto_0a9ffc"))); addSelectButton("action.value", x + 46, y - 5, Math.min(280, Math.max(130, width - 46)), DochiGameEditorText.translate("dochi.editor.ui.node_260f7a"), action, "value", new String[0], ""); return; }
        if ("gecko_animation".equals(type)) {
            labels.add(new Label(x, y, tr("gecko_clip", "Gecko clip"))); addBox("action.animation", x + 86, y - 4, Math.min(300, Math.max(130, width - 86)), firstNonBlank(DialogueDocument.string(action, "animation", ""), DialogueDocument.string(action, "clip", ""), DialogueDocument.string(action, "value", "idle")), 160); y += 28;
            addSelectButton("action.playback", x, y - 5, 150, tr("gecko_playback", "Playback"), action, "playback", ACTION_GECKO_PLAYBACK, "once"); labels.add(new Label(x + 168, y, tr("gecko_speed", "Speed"))); addBox("action.speed", x + 216, y - 4, 72, DialogueDocument.string(action, "speed", "1.0"), 12); y += 28;
            labels.add(new Label(x, y, tr("gecko_duration", "Duration ticks"))); addBox("action.durationTicks", x + 104, y - 4, 84, DialogueDocument.string(action, "durationTicks", "120"), 8); return;
        }
        if ("go_shop".equals(type)) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.shop_55de88")));
            // A blank shop is filled from "value" or "bound" before the select button is built, so
            // the button shows a real id.
            if (DialogueDocument.string(action, "shop", "").isBlank()) DialogueDocument.putString(action, "shop", firstNonBlank(DialogueDocument.string(action, "value", ""), "bound"));
            addSelectButton("action.shop", x + 46, y - 5, Math.min(320, Math.max(130, width - 46)), DochiGameEditorText.translate("dochi.editor.ui.shop_55de88"), action, "shop", shopIds("action.shop"), "bound"); return;
        }
        // The teleporter property is rewritten on every build from "teleporter" or, failing that,
        // "value", passed through resolveSetPath.
        if ("go_teleporter".equals(type)) { labels.add(new Label(x, y, "Teleporter")); DialogueDocument.putString(action, "teleporter", TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""), DialogueDocument.string(action, "value", "")))); addSelectButton("action.teleporter", x + 72, y - 5, Math.min(320, Math.max(130, width - 72)), "Teleporter", action, "teleporter", teleporterIds("action.teleporter"), "default_teleporter_set.json"); return; }
        // go_bank has no fields and, unlike close, adds no label.
        if ("go_bank".equals(type)) return;
        if ("close".equals(type)) { labels.add(new Label(x, y, "No extra values for " + type + ".")); return; }
        if ("command".equals(type)) { labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.teleporter_editor.command.value"))); EditBox box = addBox("action.command", x + 72, y - 4, Math.min(520, Math.max(180, width - 72)), firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", "")), 512); attachCommandSuggestions(box); return; }
        if ("item".equals(type)) {
            addSelectButton("action.itemOp", x, y - 5, 106, DochiGameEditorText.translate("dochi.hud_maker.currency.item"), action, "itemOp", ACTION_ITEM_OPS, "give"); labels.add(new Label(x + 124, y, DochiGameEditorText.translate("dochi.hud_maker.currency.id")));
            // The picker button sits 8px after the box that starts at x+150. For example, width
            // 400 gives a box width of min(300, max(120, 172)) = 172, with the button at x+330.
            int itemBoxW = Math.min(300, Math.max(120, width - 228)); addBox("action.itemId", x + 150, y - 4, itemBoxW, firstNonBlank(DialogueDocument.string(action, "itemId", ""), DialogueDocument.string(action, "key", ""), "minecraft:stone"), 256); addPickerButton("action.itemId", x + 158 + itemBoxW, y - 5, 70, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select"))); y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi_rpg_maker.runtime.shop.count"))); addBox("action.count", x + 54, y - 4, 86, numericText(DialogueDocument.string(action, "count", "1"), "1"), 16); return;
        }
        if ("faction_score".equals(type)) {
            addSelectButton("action.factionOp", x, y - 5, 126, DochiGameEditorText.translate("screen.dochi.condition_editor.faction"), action, "factionOp", ACTION_FACTION_OPS, "add"); labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.editor.ui.id_name_bcf5c9"))); addBox("action.faction", x + 206, y - 4, Math.min(260, Math.max(120, width - 206)), firstNonBlank(DialogueDocument.string(action, "faction", ""), DialogueDocument.string(action, "key", "")), 128); y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.restock.amount"))); addBox("action.amount", x + 64, y - 4, 86, numericText(DialogueDocument.string(action, "amount", "0"), "0"), 16); return;
        }
        if ("tag".equals(type)) { addSelectButton("action.op", x, y - 5, 92, DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), action, "op", ACTION_TAG_OPS, "add"); labels.add(new Label(x + 112, y, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.key.tag"))); addBox("action.key", x + 150, y - 4, Math.min(260, Math.max(120, width - 150)), DialogueDocument.string(action, "key", ""), 256); return; }
        if ("advancement".equals(type)) {
            addSelectButton("action.advancementOp", x, y - 5, 128, DochiGameEditorText.translate("dochi.editor.ui.adv_9a7699"), action, "advancementOp", ACTION_ADVANCEMENT_OPS, "grant"); labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.hud_maker.currency.id")));
            // For example, width 500 gives a box width of 500-172-58-8 = 262, with the find button
            // at x+442, 8px after the box.
            int findW = 58; int boxW = Math.min(360, Math.max(120, width - 172 - findW - 8)); addBox("action.advancement", x + 172, y - 4, boxW, firstNonBlank(DialogueDocument.string(action, "advancement", ""), DialogueDocument.string(action, "value", "")), 256); addPickerButton("action.advancement", x + 180 + boxW, y - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find"))); y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("screen.dochi.quest_editor.actions.criterion"))); addBox("action.criterion", x + 72, y - 4, Math.min(220, Math.max(100, width - 72)), DialogueDocument.string(action, "criterion", ""), 128); return;
        }
        if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("screen.dochi.admin.ftb.kind.quest")));
            // For example, width 300 gives a quest box width of 300-50-58-8 = 184, with the find
            // button at x+242.
            int findW = 58; int questBoxW = Math.min(320, Math.max(120, width - 50 - findW - 8)); addBox("action.quest", x + 50, y - 4, questBoxW, DialogueDocument.string(action, "quest", ""), 256); addPickerButton("action.quest", x + 58 + questBoxW, y - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
            if ("ftb_task".equals(type)) { y += 28; labels.add(new Label(x, y, DochiGameEditorText.translate("screen.dochi.admin.ftb.kind.task"))); addBox("action.task", x + 50, y - 4, 80, DialogueDocument.string(action, "task", "0"), 32); }
            return;
        }
        // Target pickers are tried before JSON pickers. An unregistered type falls through to the
        // help label.
        if (addAddonActionTargetPicker(x, y, width, action, type) >= 0) return;
        if (addAddonActionJsonPicker(x, y, width, action, type, false) >= 0) return;
        labels.add(new Label(x, y, addonActionHelp(type), 9287679));
    }

    private int addAddonActionTargetPicker(int x, int y, int width, JsonObject owner, String type) {
        DialogueActionTargetPickerRegistry.Entry target = DialogueActionTargetPickerRegistry.find(type).orElse(null);
        if (target == null) return -1;
        String current = DialogueDocument.string(owner, target.property(), "");
        String caption = target.caption(current);
        labels.add(new Label(x, y, DochiGameEditorText.translateIfKey(target.label())));
        int buttonY = y + 16;
        // The caption button is at least 80 wide and at most width-30, leaving room for the 6px
        // gap and the 24px find button. When width-30 is under 80, the 80 floor still wins.
        int buttonWidth = Math.min(Math.max(80, font.width(caption) + 20), Math.max(80, width - 30));
        // Visible fields are synced before the picker opens so typed edits are not lost. The
        // picker gets the property as it is at that moment, not the `current` captured when the
        // buttons were built; the chosen value is written back before init is called.
        Runnable open = () -> { syncVisibleFields(); target.picker().open(this, DialogueDocument.string(owner, target.property(), ""), value -> { DialogueDocument.putString(owner, target.property(), value); init(); }); };
        addButton(x, buttonY, buttonWidth, caption, button -> open.run());
        addButton(x + buttonWidth + 6, buttonY, 24, EditorControlStyle.findLabel(DochiGameEditorText.translateIfKey(target.label())), button -> open.run());
        // Callers only test this for >= 0; -1 means no picker is registered for the type.
        return buttonY + 28;
    }

    private int addAddonActionJsonPicker(int x, int y, int width, JsonObject owner, String actionType, boolean route) {
        DialogueActionJsonPicker picker = DialogueActionJsonPickerRegistry.find(actionType).orElse(null);
        if (picker == null) return -1;
        // The value comes from the picker's property, then the shared "value" key, then the picker
        // default. It is written back so the property is always set before the select button reads
        // it.
        String value = firstNonBlank(DialogueDocument.string(owner, picker.property(), ""), DialogueDocument.string(owner, "value", ""), picker.defaultValue());
        DialogueDocument.putString(owner, picker.property(), value);
        String label = DochiGameEditorText.translateIfKey(picker.label());
        // Routes and actions use separate keys, so their id lists are requested and kept apart.
        String selectKey = route ? "route.addonJson" : "action.addonJson";
        addSelectButton(selectKey, x, y - 5, Math.min(420, Math.max(130, width)), label, owner, picker.property(), addonServerJsonIds(selectKey), picker.defaultValue());
        // Scene actions get three extra continuation boxes. Each box writes into the owner on
        // every change instead of waiting for the page sync.
        if ("dochi:scene".equals(actionType)) {
            for (String property : List.of("next", "onSkip", "onFailure")) {
                y += 28;
                labels.add(new Label(x, y, DochiGameEditorText.translateIfKey("dochi.scene.continue." + property)));
                EditBox continuation = addBox((route ? "route." : "action.") + property, x + 100, y - 4, Math.min(320, Math.max(100, width - 100)), DialogueDocument.string(owner, property, ""), 128);
                continuation.setResponder(valueText -> DialogueDocument.putString(owner, property, valueText));
            }
        }
        return y + 32;
    }

    private void syncChoiceTextSize() {
        // The box exists only while the choice page has built it.
        if (!boxes.containsKey("choiceTextSize")) return;
        // Unparsable text leaves the stored override unchanged.
        try { DialogueChoiceTextSize.putOverride(currentNode(), Integer.parseInt(field("choiceTextSize").trim())); } catch (NumberFormatException ignored) {}
    }

    private void syncVisibleFields() { applyManager.syncVisibleFields(); }

    /**
     * Only the fields of the current page are read back. Conditions and actions are synced only
     * when their array is non-empty.
     */
    private void applyVisibleFieldsDirect() {
        if (page == 0) {
            // Node meta is always marked as kind "set", and the named set is ensured to exist.
            JsonObject node = currentNode(); JsonObject meta = DialogueDocument.object(node, "meta"); DialogueDocument.putString(meta, "kind", "set");
            String setName = currentSetName(); DialogueDocument.putString(meta, "setName", setName); ensureSet(setName); syncSpeakerFields(node);
            JsonArray conditions = DialogueDocument.array(node, "conditions"); if (conditions.size() > 0) syncCondition(conditionAt(conditions, nodeConditionIndex), "nodeCond");
        } else if (page == 1) { DialogueDocument.putString(currentNode(), "text", field("nodeText")); syncTextFx(currentNode()); }
        else if (page == 2) { JsonArray routes = DialogueDocument.array(currentNode(), "routes"); if (routes.size() > 0) { JsonObject route = objectAt(routes, routeIndex, DialogueDocument.defaultRoute("")); syncRoute(route); JsonArray conditions = DialogueDocument.array(route, "conditions"); if (conditions.size() > 0) syncCondition(conditionAt(conditions, routeConditionIndex), "routeCond"); } }
        else if (page == 3) { syncChoiceTextSize(); JsonObject choice = selectedChoice(); if (choice != null) { DialogueDocument.putString(choice, "label", field("choiceLabel")); syncChoicePulse(choice); String mode = fieldOr("choiceConditionMode", DialogueDocument.string(choice, "conditionMode", "and")); choice.addProperty("conditionMode", "or".equalsIgnoreCase(mode) ? "or" : "and"); JsonArray conditions = DialogueDocument.array(choice, "conditions"); if (conditions.size() > 0) syncCondition(conditionAt(conditions, choiceConditionIndex), "choiceCond"); JsonArray actions = DialogueDocument.array(choice, "actions"); if (actions.size() > 0) syncAction(objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", ""))); syncChoiceFx(choice); } }
        else if (page == 4) { JsonObject choice = selectedChoice(); if (choice != null) { JsonArray actions = DialogueDocument.array(choice, "actions"); if (actions.size() > 0) syncAction(objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", ""))); } }
        else if (page == 5) { JsonObject root = draft.root(); JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui"); syncDialogueGuiFields(gui); }
        // Clamping runs after every page, including page numbers that match no branch.
        draft.clamp();
    }

    private void syncDialogueGuiFields(JsonObject gui) {
        if (gui == null) return;
        String source = fieldOr("guiSource", DialogueDocument.string(gui, "guiSource", "default")).trim();
        // A blank source falls back to "default", both from the field and from the stored value.
        if (source.isBlank()) source = "default";
        String rawFile = fieldOr("guiFileName", DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json")).trim().replace('\\', '/');
        // The existing path is taken from the full path first, then from sub-path plus file name,
        // then from the file name alone.
        String existingPath = firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""),
                joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "")),
                DialogueDocument.string(gui, "guiJsonFileName", ""));
        String normalizedFile = normalizeGuiJsonPath(rawFile);
        String existingFile = guiFileName(existingPath);
        // A bare file name that matches the stored file keeps the stored sub-folder.
        String path = !rawFile.contains("/") && !existingPath.isBlank() && normalizedFile.equals(existingFile)
                ? normalizeGuiJsonPath(existingPath)
                : normalizedFile;
        // The file name and the sub-folder come from the one normalized path, so the three stored
        // fields always agree. For example, "npc/shop.json" gives sub-path "npc" and file
        // "shop.json".
        String fileName = guiFileName(path);
        String subPath = guiSubPath(path);
        DialogueDocument.putString(gui, "guiSource", source);
        DialogueDocument.putString(gui, "guiJsonSubPath", subPath);
        DialogueDocument.putString(gui, "guiJsonFileName", fileName);
        DialogueDocument.putString(gui, "guiJsonPath", path);
    }

    private static String normalizeGuiJsonPath(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        while (value.contains("//")) value = value.replace("//", "/");
        // The blank check runs before the suffix is added, so empty input never turns into
        // ".json".
        if (value.isBlank()) value = "default_dialogue_gui.json";
        if (!value.toLowerCase(Locale.ROOT).endsWith(".json")) value += ".json";
        // This matches only a bare name in any case; "x/sample_gui.json" is kept as it is.
        if ("sample_gui.json".equalsIgnoreCase(value)) return "default_dialogue_gui.json";
        return value;
    }

    private static String guiFileName(String path) {
        String value = normalizeGuiJsonPath(path);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? value : value.substring(slash + 1);
    }

    private static String guiSubPath(String path) {
        String value = normalizeGuiJsonPath(path);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? "" : value.substring(0, slash);
    }

    /**
     * The result is not normalized. It returns "" when both parts are blank, so firstNonBlank
     * falls through to the next candidate. For example, "npc/" and "/a.json" give "npc/a.json".
     */
    private static String joinGuiPath(String folder, String file) {
        String cleanFolder = folder == null ? "" : folder.trim().replace('\\', '/');
        String cleanFile = file == null ? "" : file.trim().replace('\\', '/');
        while (cleanFolder.endsWith("/")) cleanFolder = cleanFolder.substring(0, cleanFolder.length() - 1);
        while (cleanFile.startsWith("/")) cleanFile = cleanFile.substring(1);
        if (cleanFolder.isBlank()) return cleanFile;
        if (cleanFile.isBlank()) return cleanFolder;
        return cleanFolder + "/" + cleanFile;
    }

    /**
     * Each step runs in a fixed order, and each prefix except "./" is removed only once. For
     * example, "./config/dochi_rpg_maker/gui/x.json" becomes "x.json".
     */
    private static String stripGuiPrefix(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("./")) clean = clean.substring(2);
        String displayPrefix = "config/dochi_rpg_maker/";
        if (clean.startsWith(displayPrefix)) clean = clean.substring(displayPrefix.length());
        String legacyPrefix = "dochi_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) clean = clean.substring(legacyPrefix.length());
        if (clean.startsWith("gui/")) clean = clean.substring("gui/".length());
        return clean;
    }

}
