package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.client.gui.components.EditBox;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Options are shown in this order in the FX type selector.
     */
    private static final String[] CHOICE_FX_TYPES = {"image", "entity", "item", "sound"};

    private final int entityId;
    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Keyed by row object identity, so each ActionRow maps to its own labels and controls.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private int page;
    private int choiceIndex;
    private int actionIndex;

    @Environment(EnvType.CLIENT)
    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * All four bounds are inclusive.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                    && mouseX <= x + width
                    && mouseY >= y
                    && mouseY <= y + height;
        }

        /**
         * The delete hit box is 16x16 at the row's right edge. With width 280 it spans
         * x+258..x+274 and y+5..y+21, bounds inclusive.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22
                    && mouseX <= x + width - 6
                    && mouseY >= y + 5
                    && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * The default size is wide enough for a single line of text.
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

    /**
     * first stays 0, so rows always start at the first action and the range label reads "1-5/N"
     * once there are more than five. listWidth is a third of the width, clamped to 190..280; for
     * example, width 900 gives 280. The returned y is at least 190 below the start; five rows give
     * 26 + 5*38 = 216.
     */
    private int addActionListEditor(int x, int y, int width, JsonArray actions) {
        actionIndex = clampIndex(actionIndex, actions.size());
        int selected = actionIndex;
        int listWidth = Math.min(280, Math.max(190, width / 3));
        int rowHeight = 38;
        int visible = Math.max(1, Math.min(actions.size(), 5));
        int first = 0;
        addSelectionCheck(x, y - 5, actions);
        labels.add(new Label(x + 30, y, DochiGameEditorText.translate("dochi.editor.ui.action_list_67f349"), 0x8DB7FF));
        if (actions.size() > visible) {
            labels.add(new Label(x + listWidth - 56, y, (first + 1) + "-" + (first + visible) + "/" + actions.size(), 0xD8DDE8));
        }
        int rowY = y + 16;
        rowViewport("action", x, rowY, listWidth, Math.max(34, visible * rowHeight), false);
        for (int i = 0; i < actions.size(); i++) {
            // Record where this row's labels and buttons start, so the row can be mapped to
            // exactly the entries it added.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject action = objectAt(actions, index, DialogueDocument.defaultAction("goto", ""));
            boolean active = index == selected;
            int by = rowY + i * rowHeight;
            actionRows.add(new ActionRow(x, by, listWidth, rowHeight - 4, index, active));
            String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
            // The normalised type is written back only when it differs, so the stored action ends
            // up in canonical form.
            if (!type.equals(DialogueDocument.string(action, "type", ""))) {
                action.addProperty("type", type);
            }
            labels.add(new Label(x + 30, by + 7, (index + 1) + " " + displaySelectValue("action.type", type), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 30, by + 21, actionSummary(action), active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = actionRows.get(actionRows.size() - 1);
            // List.copyOf snapshots the row's slice. A subList view of the shared labels list
            // would fail once later rows append to that list.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }

        int editorX = x + listWidth + 16;
        // The editor width never drops below 120, even when the main area leaves less room.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.selected_action_9d298b"), 0x8DB7FF));
        labels.add(new Label(editorX + 124, y, countLabel(selected, actions.size()), 0xD8DDE8));
        addActionFields(editorX, y + 28, editorWidth, objectAt(actions, selected, DialogueDocument.defaultAction("goto", "")));
        return y + Math.max(190, 26 + visible * rowHeight);
    }

    private int buildChoiceFxInline(int x, int y, int width, JsonObject choice) {
        y += 10;
        addSectionRule(x, y, width);
        y += 16;

        JsonObject fx = choice.has("fx") && choice.get("fx").isJsonObject()
                ? choice.get("fx").getAsJsonObject()
                : null;
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.choice_fx_9c9b89"), 0x8DB7FF));
        addButton(x + 86, y - 5, 82, fx == null ? "FX OFF" : "FX ON", button -> {
            // Typed field values are synced before the draft changes, because reopen rebuilds
            // every box from the draft. The live choice is tested rather than the captured fx,
            // since the draft may have changed since this screen was built.
            syncVisibleFields();
            if (choice.has("fx") && choice.get("fx").isJsonObject()) {
                choice.remove("fx");
            } else {
                JsonObject next = new JsonObject();
                next.addProperty("enabled", true);
                next.add("items", new JsonArray());
                choice.add("fx", next);
            }
            reopen(page);
        });

        if (fx == null) {
            return y + 28;
        }

        // This call may write editorType into fx while the screen is being built.
        String fxType = choiceFxEditorType(fx);
        addSelectButton("choiceFx.editorType", x + 178, y - 5, 134,
                DochiGameEditorText.translate("screen.dochi.condition_editor.type"), fx, "editorType", CHOICE_FX_TYPES, fxType);
        // Image and entity FX have no inline fields here; both are edited in GuiMakerScreen.
        if ("image".equals(fxType) || "entity".equals(fxType)) {
            addButton(x + 322, y - 5, 126, fxType.equals("entity") ? "Entity Manager" : "Image Manager", button -> {
                syncVisibleFields();
                EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, draft, true, currentName(), choiceIndex));
            });
            labels.add(new Label(x, y + 28, fxType.equals("entity") ? "Entity render FX uses Apply Manager targets only." : "Image render FX uses Apply Manager targets only.", 0xAEB7C5));
            return y + 56;
        }
        if ("item".equals(fxType)) {
            // This may append a default item entry, so just rendering the item editor changes the
            // draft.
            JsonObject item = firstChoiceItemFx(fx);
            addButton(x + 322, y - 5, 126, DochiGameEditorText.translate("dochi.editor.ui.target_manager_cf274f"), button -> {
                syncVisibleFields();
                EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, draft, true, currentName(), choiceIndex));
            });
            // The itemId key wins over the older "item" alias, and minecraft:stone is used only
            // when both are blank.
            String itemId = firstNonBlank(DialogueDocument.string(item, "itemId", ""), DialogueDocument.string(item, "item", "minecraft:stone"));
            String count = firstNonBlank(DialogueDocument.string(item, "count", ""), DialogueDocument.string(item, "itemCount", "1"));
            y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("screen.dochi.condition_editor.item_id")));
            int itemBoxW = Math.min(320, Math.max(140, width - 168));
            addBox("choiceFxItemId", x + 70, y - 4, itemBoxW, itemId, 256);
            addPickerButton("choiceFx.itemId", x + 78 + itemBoxW, y - 5, 72, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
            y += 28;
            labels.add(new Label(x, y, "Count"));
            addBox("choiceFxItemCount", x + 70, y - 4, 64, count, 16);
            labels.add(new Label(x + 148, y, DochiGameEditorText.translate("dochi.editor.ui.shown_through_the_choice_item_target_29d1e1"), 0xAEB7C5));
            return y + 30;
        }

        // choiceFxEditorType only returns one of the four types, so reaching here means "sound".
        JsonObject sound = firstChoiceSoundFx(fx);
        y += 28;
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.sound_id_e284f0")));
        int soundBoxW = Math.min(300, Math.max(140, width - 256));
        addBox("choiceFxSoundId", x + 70, y - 4, soundBoxW, firstNonBlank(DialogueDocument.string(sound, "soundId", ""), DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling")), 256);
        addPickerButton("choiceSound.soundId", x + 78 + soundBoxW, y - 5, 72, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
        addButton(x + 108 + soundBoxW, y - 5, 24, "\u25B6", button -> playSoundFromFields("choiceFxSoundId", "choiceFxSoundVolume", "choiceFxSoundPitch"));
        addButton(x + 138 + soundBoxW, y - 5, 24, "\u25A0", button -> stopSoundPreview());
        y += 28;
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.teleporter_editor.sound.volume")));
        addBox("choiceFxSoundVolume", x + 58, y - 4, 64, DialogueDocument.string(sound, "volume", "1"), 16);
        labels.add(new Label(x + 142, y, DochiGameEditorText.translate("dochi.teleporter_editor.field.pitch")));
        addBox("choiceFxSoundPitch", x + 184, y - 4, 64, DialogueDocument.string(sound, "pitch", "1"), 16);
        return y + 30;
    }

    /**
     * Lookup order is an explicit editorType, then the first item whose fxType or type is
     * recognised, then "image". The result is cached into editorType only in the last two cases.
     * For example, editorType "NPC" returns "entity" without being rewritten.
     */
    private String choiceFxEditorType(JsonObject fx) {
        String raw = DialogueDocument.string(fx, "editorType", "");
        if (isChoiceFxType(raw)) {
            return normalizeChoiceFxType(raw);
        }
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(element.getAsJsonObject(), "fxType", ""),
                    DialogueDocument.string(element.getAsJsonObject(), "type", "")));
            if (isChoiceFxType(type)) {
                fx.addProperty("editorType", type);
                return type;
            }
        }
        fx.addProperty("editorType", "image");
        return "image";
    }

    /**
     * A null input becomes "". Unknown values come back trimmed and lower-cased but otherwise
     * unchanged, so callers must still check them with isChoiceFxType.
     */
    private static String normalizeChoiceFxType(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "npc", "entity_render", "entityrender" -> "entity";
            case "item_render", "itemrender" -> "item";
            case "image_render", "imagerender" -> "image";
            default -> value;
        };
    }

    private static boolean isChoiceFxType(String raw) {
        String type = normalizeChoiceFxType(raw);
        return "image".equals(type) || "entity".equals(type) || "item".equals(type) || "sound".equals(type);
    }

    /**
     * This matches only an exact fxType of "sound", without normalising and without looking at
     * "type". If none matches, a default is appended, so reading the sound entry can grow the
     * items array.
     */
    private JsonObject firstChoiceSoundFx(JsonObject fx) {
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element.isJsonObject()) {
                JsonObject item = element.getAsJsonObject();
                if ("sound".equals(DialogueDocument.string(item, "fxType", ""))) {
                    return item;
                }
            }
        }
        JsonObject sound = new JsonObject();
        sound.addProperty("fxType", "sound");
        sound.addProperty("soundMode", "playsound");
        sound.addProperty("soundId", "minecraft:block.note_block.pling");
        sound.addProperty("id", "minecraft:block.note_block.pling");
        sound.addProperty("volume", 1);
        sound.addProperty("pitch", 1);
        items.add(sound);
        return sound;
    }

    /**
     * Matching uses normalised fxType, then type. The default entry sets both key aliases
     * (itemId/item, count/itemCount). It gets an apply target only when exactly one GUI item
     * target exists.
     */
    private JsonObject firstChoiceItemFx(JsonObject fx) {
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""),
                    DialogueDocument.string(item, "type", "")));
            if ("item".equals(type)) {
                return item;
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("fxType", "item");
        item.addProperty("type", "item");
        item.addProperty("renderType", "item");
        item.addProperty("itemId", "minecraft:stone");
        item.addProperty("item", "minecraft:stone");
        item.addProperty("count", 1);
        item.addProperty("itemCount", 1);
        String target = defaultDialogueItemTargetKey();
        if (!target.isBlank()) {
            writeItemApplyTarget(item, target);
        }
        items.add(item);
        return item;
    }

    private void syncChoiceFx(JsonObject choice) {
        if (!choice.has("fx") || !choice.get("fx").isJsonObject()) {
            return;
        }
        JsonObject fx = choice.get("fx").getAsJsonObject();
        // The default argument is evaluated eagerly, so choiceFxEditorType runs even when
        // editorType is present. When editorType is missing, that call writes it into fx.
        String fxType = normalizeChoiceFxType(DialogueDocument.string(fx, "editorType", choiceFxEditorType(fx)));
        if (!isChoiceFxType(fxType)) {
            fxType = choiceFxEditorType(fx);
        }
        fx.addProperty("editorType", fxType);
        // Pruning runs before the sound or item entry is fetched. Entries of other types, and
        // object entries with no recognisable type, are dropped, but non-object elements stay. For
        // image and entity, pruning is the only change made.
        pruneChoiceFxItems(fx, fxType);

        if ("sound".equals(fxType)) {
            JsonObject sound = firstChoiceSoundFx(fx);
            String id = fieldOr("choiceFxSoundId", firstNonBlank(DialogueDocument.string(sound, "soundId", ""), DialogueDocument.string(sound, "id", "")));
            DialogueDocument.putString(sound, "fxType", "sound");
            DialogueDocument.putString(sound, "soundMode", "playsound");
            DialogueDocument.putString(sound, "soundId", id);
            DialogueDocument.putString(sound, "id", id);
            putNumberOrString(sound, "volume", fieldOr("choiceFxSoundVolume", DialogueDocument.string(sound, "volume", "1")));
            putNumberOrString(sound, "pitch", fieldOr("choiceFxSoundPitch", DialogueDocument.string(sound, "pitch", "1")));
            return;
        }
        if ("item".equals(fxType)) {
            JsonObject item = firstChoiceItemFx(fx);
            DialogueDocument.putString(item, "fxType", "item");
            DialogueDocument.putString(item, "type", "item");
            DialogueDocument.putString(item, "renderType", "item");
            DialogueDocument.putString(item, "itemId", fieldOr("choiceFxItemId", DialogueDocument.string(item, "itemId", "minecraft:stone")));
            putNumberOrString(item, "count", fieldOr("choiceFxItemCount", DialogueDocument.string(item, "count", "1")));
            return;
        }
    }

    private void pruneChoiceFxItems(JsonObject fx, String fxType) {
        JsonArray items = DialogueDocument.array(fx, "items");
        // Iterate backwards so that removing an index never shifts elements that are still
        // unvisited.
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String itemType = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""), DialogueDocument.string(item, "type", "")));
            if (!fxType.equals(itemType)) {
                items.remove(i);
            }
        }
    }

    /**
     * With create false this never changes the node. A missing or non-object textFx yields null.
     */
    private JsonObject textFxObject(JsonObject node, boolean create) {
        if (node == null) {
            return null;
        }
        JsonElement element = node.get("textFx");
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        if (!create) {
            return null;
        }
        JsonObject textFx = new JsonObject();
        node.add("textFx", textFx);
        return textFx;
    }

    private boolean hasTextSoundFx(JsonObject textFx) {
        JsonArray sounds = optionalArray(textFx, "sound");
        return sounds != null && sounds.size() > 0;
    }

    /**
     * Returns null instead of creating anything, so lookups made only to read leave the document
     * untouched.
     */
    private JsonArray optionalArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Text sounds use "vol" and "delay", not the "volume" key used by choice sounds. The first
     * object entry is used, whatever its id.
     */
    private JsonObject firstTextSoundFx(JsonObject textFx) {
        JsonArray sounds = DialogueDocument.array(textFx, "sound");
        for (JsonElement element : sounds) {
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        }
        JsonObject sound = new JsonObject();
        sound.addProperty("id", "minecraft:block.note_block.pling");
        sound.addProperty("vol", 1);
        sound.addProperty("pitch", 1);
        sound.addProperty("delay", 0);
        sounds.add(sound);
        return sound;
    }

    /**
     * The sound list is replaced with an empty array rather than removed, and cleanupTextFx then
     * decides what is left.
     */
    private void removeTextSoundFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        textFx.add("sound", new JsonArray());
        cleanupTextFx(node);
    }

    /**
     * Item media is always stripped from text FX. The sound entry is written only when the text
     * sound editor is on screen, that is, when its id box exists. Delay is stored as an integer.
     */
    private void syncTextFx(JsonObject node) {
        removeTextItemMediaFx(node);
        if (boxes.containsKey("textSoundId")) {
            JsonObject sound = firstTextSoundFx(textFxObject(node, true));
            DialogueDocument.putString(sound, "id", fieldOr("textSoundId", DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling")));
            putNumberOrString(sound, "vol", fieldOr("textSoundVolume", DialogueDocument.string(sound, "vol", "1")));
            putNumberOrString(sound, "pitch", fieldOr("textSoundPitch", DialogueDocument.string(sound, "pitch", "1")));
            putInt(sound, "delay", fieldOr("textSoundDelay", DialogueDocument.string(sound, "delay", "0")));
        }
        cleanupTextFx(node);
    }

    /**
     * The "item" key is removed outright. Array entries count as items when fxType, type or
     * renderType normalises to "item", so a renderType of "item_render" is also dropped.
     */
    private void removeTextItemMediaFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        textFx.remove("item");
        JsonArray items = optionalArray(textFx, "items");
        if (items == null) {
            return;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""),
                    DialogueDocument.string(item, "type", ""),
                    DialogueDocument.string(item, "renderType", "")));
            if ("item".equals(type)) {
                items.remove(i);
            }
        }
    }

    /**
     * A null or blank target is ignored. The stored target is trimmed.
     */
    private void writeItemApplyTarget(JsonObject item, String target) {
        if (item == null || target == null || target.isBlank()) {
            return;
        }
        item.addProperty("target", target.trim());
        item.addProperty("targetType", "gui_target");
        item.addProperty("targetProperty", "item");
    }

    /**
     * A target key is returned only when it is unambiguous. With zero, or two or more, item
     * elements the result is "", and callers skip writing a target.
     */
    private String defaultDialogueItemTargetKey() {
        List<DialogueItemTarget> targets = dialogueItemTargets();
        return targets.size() == 1 ? targets.get(0).key : "";
    }

    /**
     * Only elements whose type is "item" (any case) count. An element with no id is named by its
     * 1-based position among all elements, so an unnamed third element gives "item_3.item". On
     * duplicate keys the first one wins, and insertion order is kept.
     */
    private List<DialogueItemTarget> dialogueItemTargets() {
        JsonObject gui = currentDialogueGuiJson();
        JsonArray elements = optionalArray(gui, "elements");
        if (elements == null || elements.size() == 0) {
            return List.of();
        }
        Map<String, DialogueItemTarget> targets = new LinkedHashMap<>();
        for (int i = 0; i < elements.size(); i++) {
            JsonElement elementValue = elements.get(i);
            if (elementValue == null || !elementValue.isJsonObject()) {
                continue;
            }
            JsonObject element = elementValue.getAsJsonObject();
            String type = DialogueDocument.string(element, "type", "").trim().toLowerCase(Locale.ROOT);
            if (!"item".equals(type)) {
                continue;
            }
            String id = DialogueDocument.string(element, "id", "").trim();
            if (id.isBlank()) {
                id = "item_" + (i + 1);
            }
            String key = id + ".item";
            String label = firstNonBlank(DialogueDocument.string(element, "text", ""), id) + " - Item Render";
            targets.putIfAbsent(key, new DialogueItemTarget(key, label));
        }
        return new ArrayList<>(targets.values());
    }

    /**
     * Sources are tried in order: dialogueDefaultGui with elements, guiMakerDraft with elements, a
     * file named by the dialogueDefaultGui settings, then the bundled GUI.
     */
    private JsonObject currentDialogueGuiJson() {
        JsonObject root = draft.root();
        JsonObject gui = optionalObject(root, "dialogueDefaultGui");
        if (hasElements(gui)) {
            return gui;
        }
        JsonObject guiDraft = optionalObject(root, "guiMakerDraft");
        if (hasElements(guiDraft)) {
            return guiDraft;
        }
        JsonObject file = loadDialogueGuiJsonFile(gui);
        if (file != null) {
            return file;
        }
        return loadBundledDialogueGuiJson();
    }

    /**
     * Path priority is guiJsonPath, then guiOffset, then subPath joined with fileName, then
     * fileName alone, then default_dialogue_gui.json. A candidate is accepted only if it is a
     * regular file that parses to an object with elements. Otherwise null is returned.
     */
    private JsonObject loadDialogueGuiJsonFile(JsonObject gui) {
        String raw = firstNonBlank(
                firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""),
                        DialogueDocument.string(gui, "guiOffset", ""),
                        joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""),
                                DialogueDocument.string(gui, "guiJsonFileName", ""))),
                DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"),
                "default_dialogue_gui.json"
        );
        for (Path candidate : dialogueGuiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (hasElements(parsed)) {
                    return parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                // Unreadable or malformed candidate; try the next one.
            }
        }
        return null;
    }

    /**
     * A null key becomes "", and a null or blank label falls back to the key.
     */
    @Environment(EnvType.CLIENT)
    private static final class DialogueItemTarget {
        final String key;
        final String label;

        DialogueItemTarget(String key, String label) {
            this.key = key == null ? "" : key;
            this.label = label == null || label.isBlank() ? this.key : label;
        }
    }
}
