package net.pelrevel.cobblenpc.client;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final int entityId;
    private final boolean trainerOnly;

    private final TrainerColorPicker markerColorPicker = new TrainerColorPicker();

    /**
     * Stays zero until the first Ctrl+S save.
     */
    private long lastSaveShortcutNanos;

    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean statsEditorOpen;
    private boolean dialoguePickerOpen;

    private EditorCategory editorCategory = EditorCategory.POKEMON_PARTY;
    private TrainerSection trainerSection = TrainerSection.GENERAL;

    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelList pickerLabels = new DrmLabelList();
    private PickerMode pickerMode = PickerMode.NONE;
    private boolean moveFilterOpen;
    private final PokemonFilterFlyout pokemonFilters =
            new PokemonFilterFlyout(moveTypeFilters, moveGenerationFilters);
    private final DrmOptionFlyout dialogueScopeFlyout = new DrmOptionFlyout();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private EditBox jsonName;
    private EditBox pickerSearch;
    private Button pickerClose;
    private Button pickerApply;

    /**
     * Includes APPEARANCE_POSE and APPEARANCE_ANIMATION, which pokemonField rejects. A mode that
     * passes this test can only go to pokemonField once those two are excluded.
     */
    private boolean pickerUsesPokemonSlot() {
        return switch (pickerMode) {
            case SPECIES, FORM, ASPECT, GENDER, NATURE, ABILITY, MOVE, POKEBALL, HELD_ITEM,
                 APPEARANCE_POSE, APPEARANCE_ANIMATION -> true;
            default -> false;
        };
    }

    /**
     * Maps a slot picker to the field it edits. Any other mode, including the two appearance
     * modes, throws IllegalArgumentException.
     */
    private static CobblePokemonSlotEditorModel.Field pokemonField(PickerMode mode) {
        return switch (mode) {
            case SPECIES -> CobblePokemonSlotEditorModel.Field.SPECIES;
            case FORM -> CobblePokemonSlotEditorModel.Field.FORM;
            case ASPECT -> CobblePokemonSlotEditorModel.Field.ASPECT;
            case GENDER -> CobblePokemonSlotEditorModel.Field.GENDER;
            case NATURE -> CobblePokemonSlotEditorModel.Field.NATURE;
            case ABILITY -> CobblePokemonSlotEditorModel.Field.ABILITY;
            case MOVE -> CobblePokemonSlotEditorModel.Field.MOVE;
            case POKEBALL -> CobblePokemonSlotEditorModel.Field.POKEBALL;
            case HELD_ITEM -> CobblePokemonSlotEditorModel.Field.HELD_ITEM;
            default -> throw new IllegalArgumentException("Not a Pokemon picker mode: " + mode);
        };
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, renderScale());
    }

    private String itemLabel(String itemId) {
        // Blank ids give an empty label. Ids that do not parse or are not registered are shown
        // raw.
        if (itemId == null || itemId.isBlank()) {
            return "";
        }
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
            if (!stack.isEmpty()) {
                return stack.getHoverName().getString();
            }
        }
        return itemId;
    }

    private String pokeballLabel(String pokeballId) {
        if (pokeballId == null || pokeballId.isBlank()) {
            return "";
        }
        // Linear scan of the pokeball index; an id that is not listed is shown raw.
        for (CobbleTrainerIndex.PickerEntry entry : CobbleTrainerIndex.get().pokeballs()) {
            if (entry.value().equals(pokeballId)) {
                return entry.label();
            }
        }
        return pokeballId;
    }

    /**
     * Reserves 12 px per line with a minimum of 12: 3 lines give 36 px and 0 lines give 12. It
     * returns maxLines rather than the number of lines actually used, so callers advance by the
     * reserved space.
     */
    private int drawWrapped(GuiGraphics context, Component value, int x, int y, int maxWidth, int maxLines, int color) {
        int height = Math.max(12, maxLines * 12);
        labelRegions.draw(context, font, value, x, y, maxWidth, height, color);
        return maxLines;
    }

    /**
     * The scrollbar is always 4 px wide.
     */
    private static void drawScrollbar(GuiGraphics context, int x, int y, int height, int total, int visible, int scroll) {
        DrmEditorUi.scrollbar(context, x, y, 4, height, total, visible, scroll);
    }

    /**
     * Draws nothing, so no background is drawn behind the editor.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    public void renderTransparentBackground(GuiGraphics context) {
    }

    public void clearFocus() {
    }

    /**
     * Returning false keeps a single-player game running while the editor is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The choice menu sees keys before anything else, so an open menu takes precedence over
        // every overlay.
        if (EditorChoiceMenu.key(this, keyCode)) {
            return true;
        }
        // While the presentation JSON picker is open it is modal. Escape and Enter act on it, and
        // every other key only moves focus among its search box, list, apply and close controls.
        if (presentationJsonPicker()) {
            // 256 = Escape, 257/335 = Enter / keypad Enter
            if (keyCode == 256) {
                closePicker();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                applyPresentationPicker();
                return true;
            }
            return DrmModalFocus.key(this, Arrays.asList(new AbstractWidget[]{
                    pickerSearch, pickerLabels.focusControl(), pickerApply, pickerClose
            }), keyCode, scanCode, modifiers);
        }
        if (moveFilterOpen && pokemonFilters.keyPressed(keyCode)) {
            return true;
        }
        // Escape closes any other open picker before the remaining overlays get the key.
        if (pickerMode != PickerMode.NONE && keyCode == 256) {
            closePicker();
            return true;
        }
        // Ctrl+S saves when no overlay is open, debounced to one save per 250 ms
        if (keyCode == 83 && ((modifiers & 2) != 0 || this.hasControlDown())) {
            if (!confirmation.isOpen() && !loadOpen && !saveAsOpen && !dialogueScopeFlyout.isOpen()
                    && !statsEditorOpen && !dialoguePickerOpen && !markerColorPicker.isOpen()
                    && pickerMode == PickerMode.NONE && !moveFilterOpen) {
                long now = System.nanoTime();
                // A zero stamp means no save has happened yet. It is tested on its own because
                // System.nanoTime has an arbitrary origin, so the difference alone cannot mark the
                // first press.
                if (lastSaveShortcutNanos == 0L
                        || now - lastSaveShortcutNanos >= 250_000_000L) {
                    lastSaveShortcutNanos = now;
                    saveJson(false);
                }
            }
            // Returns true even when the save was skipped, so Ctrl+S never reaches a text field
            // below.
            return true;
        }
        if (confirmation.isOpen()) {
            return confirmation.keyPressed(keyCode, scanCode, modifiers);
        }
        if ((loadOpen || saveAsOpen) && keyCode == 256) {
            closeOverlays();
            // Closing the load or save-as overlay rebuilds the widgets so the normal editor
            // controls return.
            init();
            return true;
        }
        if (dialogueScopeFlyout.isOpen()) {
            return dialogueScopeFlyout.keyPressed(keyCode);
        }
        if (statsEditorOpen) {
            if (keyCode == 256) {
                closeStatsEditor();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                // Enter applies only a valid draft; otherwise it is passed on like any other key.
                if (statsDraftValid()) {
                    applyStatsEditor();
                    return true;
                }
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (dialoguePickerOpen && keyCode == 256) {
            closeDialoguePicker();
            return true;
        }
        if (markerColorPicker.isOpen()) {
            return markerColorPicker.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The presentation picker passes characters only to its search box, and only when that box is
     * focused. The scope flyout and color picker consume characters without using them.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (presentationJsonPicker()) {
            if (pickerSearch != null && pickerSearch.isFocused()) {
                pickerSearch.charTyped(chr, modifiers);
            }
            return true;
        }
        if (dialogueScopeFlyout.isOpen()) {
            return true;
        }
        if (EditorChoiceMenu.character(this)) {
            return true;
        }
        if (statsEditorOpen) {
            return super.charTyped(chr, modifiers);
        }
        if (markerColorPicker.isOpen()) {
            return true;
        }
        return super.charTyped(chr, modifiers);
    }

    /**
     * In trainer-only mode the editor lock for this entity is released before the screen closes.
     */
    @Override
    public void onClose() {
        if (trainerOnly) {
            DochiGameEditorNetwork.releaseEditor(entityId);
        }
        super.onClose();
    }

    /**
     * Runs whenever the screen is replaced, not only after onClose, so every overlay is shut and
     * the detection preview is stopped here.
     */
    @Override
    public void removed() {
        EditorChoiceMenu.close(this);
        statsEditorOpen = false;
        confirmation.close();
        dialogueScopeFlyout.close();
        markerColorPicker.cancel();
        TrainerDetectionFxClient.stopPreview();
        super.removed();
    }

    private static CobbleTrainerData.PokemonSlot withShiny(CobbleTrainerData.PokemonSlot slot, boolean value) {
        return CobblePokemonSlotEditorModel.withShiny(slot, value);
    }

    /**
     * Trims before parsing. Null, blank or malformed text returns fallback: " 12 " gives 12 and
     * "abc" gives fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same rule as parseInt: the text is trimmed, and null or any parse failure gives fallback.
     */
    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * When min exceeds max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Drops everything up to and including the first colon, so "cobblemon:pikachu" gives
     * "pikachu". Text without a colon is returned as is, and null gives "".
     */
    private static String shortSpecies(String value) {
        int split = value == null ? -1 : value.indexOf(':');
        return split >= 0 ? value.substring(split + 1) : (value == null ? "" : value);
    }

    /**
     * Lowercases the name and turns each run of characters outside a-z, 0-9, '.', '_', '/' and '-'
     * into one underscore. "My Trainer!" becomes "my_trainer_.json". Null, or a name that cleans
     * to blank, becomes "trainer.json".
     */
    private static String safeFileName(String value) {
        String clean = value == null ? "trainer" : value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._/-]+", "_")
                .replaceAll("_+", "_");
        return ensureJson(clean.isBlank() ? "trainer" : clean);
    }

    /**
     * Turns backslashes into slashes, strips leading slashes and adds ".json" unless the name
     * already ends with it in any letter case. "/npc\a" gives "npc/a.json"; blank input stays
     * blank.
     */
    private static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        return clean.isBlank() || clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    private Component ruleTypeLabel(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // "adv" is an alias that shares the advancement label.
        if ("adv".equals(clean)) {
            clean = "advancement";
        }
        return tr("screen.cobble_npc.trainer.advanced.rule_type." + clean);
    }

    /**
     * Operator symbols are turned into letters before they go into the translation key: ">=" gives
     * "ge" and "!=" gives "ne". Null or blank maps to "none".
     */
    private Component ruleOpLabel(String value) {
        String safe = value == null || value.isBlank() ? "none" : value;
        return tr("screen.cobble_npc.trainer.advanced.rule_op." + safe
                .replace('>', 'g')
                .replace('<', 'l')
                .replace('=', 'e')
                .replace('!', 'n'));
    }

    /**
     * Returns translation keys, not text. The type is normalized first, and unknown types fall
     * back to the generic rule key label.
     */
    private String conditionKeyLabel(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeConditionType(type)) {
            case "item" -> "screen.cobble_npc.trainer.advanced.field.item_id";
            case "advancement" -> "screen.cobble_npc.trainer.advanced.field.advancement_id";
            case "cobblemon_party" -> "screen.cobble_npc.trainer.advanced.field.species";
            case "tag" -> "screen.cobble_npc.trainer.advanced.field.tag";
            case "stored" -> "screen.cobble_npc.trainer.advanced.field.storage_key";
            case "ftb_quest", "ftb_task" -> "screen.cobble_npc.trainer.advanced.field.quest_id";
            default -> "screen.cobble_npc.trainer.advanced.rule_key";
        };
    }

    private String conditionValueLabel(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeConditionType(type)) {
            case "item", "cobblemon_party" -> "screen.cobble_npc.trainer.advanced.field.amount";
            case "ftb_task" -> "screen.cobble_npc.trainer.advanced.field.task_index";
            default -> "screen.cobble_npc.trainer.advanced.field.value";
        };
    }

    private String rewardKeyLabel(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeRewardType(type)) {
            case "item" -> "screen.cobble_npc.trainer.advanced.field.item_id";
            case "command" -> "screen.cobble_npc.trainer.advanced.field.command";
            case "advancement" -> "screen.cobble_npc.trainer.advanced.field.advancement_id";
            case "currency" -> "screen.cobble_npc.trainer.advanced.field.currency";
            case "cobblemon_give" -> "screen.cobble_npc.trainer.advanced.field.species";
            case "dialogue" -> "screen.cobble_npc.setting.dialogue_set";
            case "stored" -> "screen.cobble_npc.trainer.advanced.field.storage_key";
            case "tag" -> "screen.cobble_npc.trainer.advanced.field.tag";
            case "ftb_complete_quest", "drm_complete_quest" -> "screen.cobble_npc.trainer.advanced.field.quest_id";
            case "ftb_complete_task" -> "screen.cobble_npc.trainer.advanced.field.quest_id";
            case "drm_complete_objective" -> "screen.cobble_npc.trainer.advanced.field.quest_id";
            default -> "screen.cobble_npc.trainer.advanced.rule_key";
        };
    }

    private String rewardValueLabel(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeRewardType(type)) {
            case "ftb_complete_task" -> "screen.cobble_npc.trainer.advanced.field.task_index";
            case "drm_complete_objective" -> "dochi.dialogue.quest.objective_id";
            case "cobblemon_give" -> "screen.cobble_npc.trainer.advanced.field.level";
            case "stored" -> "screen.cobble_npc.trainer.advanced.field.value";
            default -> "screen.cobble_npc.trainer.advanced.field.amount";
        };
    }

    /**
     * Only these condition types get a picker; every other type yields NONE.
     */
    private PickerMode conditionKeyPicker(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeConditionType(type)) {
            case "item" -> PickerMode.CONDITION_ITEM;
            case "cobblemon_party" -> PickerMode.CONDITION_SPECIES;
            case "advancement" -> PickerMode.CONDITION_ADVANCEMENT;
            default -> PickerMode.NONE;
        };
    }

    private PickerMode rewardKeyPicker(String type) {
        return switch (CobbleTrainerRuleSchema.normalizeRewardType(type)) {
            case "item" -> PickerMode.REWARD_ITEM;
            case "cobblemon_give" -> PickerMode.REWARD_SPECIES;
            case "advancement" -> PickerMode.REWARD_ADVANCEMENT;
            case "currency" -> PickerMode.REWARD_CURRENCY;
            default -> PickerMode.NONE;
        };
    }

    private static boolean isFtbCondition(String type) {
        String clean = CobbleTrainerRuleSchema.normalizeConditionType(type);
        return "ftb_quest".equals(clean) || "ftb_task".equals(clean);
    }

    private static boolean isFtbReward(String type) {
        String clean = CobbleTrainerRuleSchema.normalizeRewardType(type);
        return "ftb_complete_quest".equals(clean) || "ftb_complete_task".equals(clean);
    }

    private Component triggerLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.trigger." + value);
    }

    private Component roundModeLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.round_mode." + value);
    }

    private Component cooldownScopeLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.cooldown_scope." + value);
    }

    private Component formatLabel(String value) {
        return tr("screen.cobble_npc.trainer.format." + value);
    }

    private Component conditionModeLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.condition_mode." + value);
    }

    private Component rewardModeLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.reward_mode." + value);
    }

    private Component rewardPolicyLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.reward_policy." + value);
    }

    /**
     * Unlike the other label helpers, this one normalizes the value before building the key.
     */
    private Component afterActionWhenLabel(String value) {
        return tr("screen.cobble_npc.trainer.advanced.after_action_when." + CobbleTrainerRuleSchema.normalizeAfterActionWhen(value));
    }

    /**
     * The selected category is wrapped in the shared "selected" format; the others show the plain
     * label.
     */
    private Component categoryText(EditorCategory category) {
        Component label = tr("screen.cobble_npc.trainer.category." + category.key);
        return editorCategory == category
                ? tr("screen.cobble_npc.trainer.category.selected", label)
                : label;
    }

    private Component sectionText(TrainerSection section) {
        Component label = tr("screen.cobble_npc.trainer.category.section." + section.key);
        return trainerSection == section
                ? tr("screen.cobble_npc.trainer.category.selected", label)
                : label;
    }

    /**
     * Bounds are half-open, so the right and bottom edges are outside. With x 10 and width 20,
     * positions from 10 up to but not including 30 match, so boxes that touch never both match.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    /**
     * Keys are not unique: SPECIES and CONDITION_SPECIES both use "species", and the item,
     * advancement and presentation_profile keys repeat too, so a key cannot be mapped back to a
     * single mode.
     */
    private enum PickerMode {
        NONE("none"),
        BATTLE_TYPE("battle_type"),
        TRAINER_NAME_SOURCE("trainer_name_source"),
        FORMAT("format"),
        AI_SKILL("ai_skill"),
        SPECIES("species"),
        FORM("form"),
        ASPECT("aspects"),
        GENDER("gender"),
        NATURE("nature"),
        ABILITY("ability"),
        MOVE("move"),
        POKEBALL("pokeball"),
        HELD_ITEM("held_item"),
        TRIGGER_MODE("trigger_mode"),
        ROUND_MODE("round_mode"),
        ROUND_AI("round_ai"),
        TRAINER_GIMMICK_TYPE("trainer_gimmick_type"),
        TRAINER_GIMMICK_ITEM("trainer_gimmick_item"),
        CONDITION_MODE("condition_mode"),
        CONDITION_TYPE("condition_type"),
        CONDITION_OP("condition_op"),
        CONDITION_ITEM("item"),
        CONDITION_SPECIES("species"),
        CONDITION_ADVANCEMENT("advancement"),
        REWARD_MODE("reward_mode"),
        REWARD_POLICY("reward_policy"),
        REWARD_TYPE("reward_type"),
        REWARD_WHEN("after_action_when"),
        REWARD_OP("reward_op"),
        REWARD_ITEM("item"),
        REWARD_SPECIES("species"),
        REWARD_ADVANCEMENT("advancement"),
        REWARD_CURRENCY("currency"),
        PRESENTATION_PROFILE("presentation_profile"),
        MID_PRESENTATION_PROFILE("presentation_profile"),
        DETECTION_SOUND("detection_sound"),
        APPEARANCE_POSE("appearance_pose"),
        APPEARANCE_ANIMATION("appearance_animation");

        private final String key;

        PickerMode(String key) {
            this.key = key;
        }
    }

    private enum EditorCategory {
        POKEMON_PARTY("pokemon_party"),
        TRAINER("trainer");

        private final String key;

        EditorCategory(String key) {
            this.key = key;
        }
    }

    private enum TrainerSection {
        GENERAL("general"),
        ENCOUNTER("encounter"),
        FEEDBACK("feedback"),
        ROUNDS("rounds"),
        DIALOGUE("dialogue"),
        CONDITIONS("conditions"),
        REWARDS("rewards"),
        PRESENTATIONS("presentations");

        private final String key;

        TrainerSection(String key) {
            this.key = key;
        }
    }

    private enum DragKind {
        NONE,
        ROUND,
        PARTY,
        CONDITION,
        REWARD,
        MOVE
    }

    private record Layout(int categoryX, int categoryW, int partyX, int partyW,
                          int stageX, int stageW, int inspectorX, int inspectorW) {
    }

    private record JsonBox(int x, int y, int width, int height) {
    }

    private record StatsBox(int x, int y, int width, int height) {
    }

    private record PickerBox(int x, int y, int width, int height) {
    }

    private record TrainerBox(int x, int y, int width, int height) {
    }

    private record GeneralLayout(
            int x,
            int width,
            int rowWidth,
            int labelWidth,
            int identityY,
            int nameSourceY,
            int nameY,
            int presentationY,
            int generalInventoryY,
            int helpY,
            int dialogueHeaderY,
            int dialogueY,
            int statusY
    ) {
        private int controlX() {
            return x + labelWidth;
        }

        private int controlWidth() {
            return rowWidth - labelWidth;
        }
    }

    private record RoundSelectorLayout(int x, int y, int width, int height, int summaryWidth) {
    }

    private record RoundSelectorButton(
            int index,
            int x,
            int y,
            int width,
            int height
    ) {
    }

    private record RuleRow(
            boolean condition,
            int index,
            int x,
            int y,
            int width,
            int height
    ) {
    }

    private record RuleListViewport(
            int x,
            int y,
            int width,
            int height,
            int visibleRows
    ) {
        /**
         * Zero-size viewport with no visible rows.
         */
        private static final RuleListViewport EMPTY = new RuleListViewport(0, 0, 0, 0, 0);
    }

    private record DragRow(
            DragKind kind,
            int index,
            int x,
            int y,
            int width,
            int height
    ) {
    }

    private record DialogueRoundRow(
            int index,
            int x,
            int y,
            int width,
            int height
    ) {
    }

    private record InlineLabel(int x, int y, int width, String key) {
    }

    private record SectionHeader(int x, int y, int width, String key) {
    }

    private record VerticalDivider(int x, int y, int height) {
    }

    /**
     * These rows use a fixed 96 px label column.
     */
    private Button addCompactValueButton(int x, int y, int width, String labelKey, Component value, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.settingRow(x, y, width, 96, tr(labelKey), value, action));
    }

    private Button addCompactChoiceButton(int x, int y, int width, String labelKey, Component value, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.choiceRow(x, y, width, 96, tr(labelKey), value, action));
    }

    private Button addChoiceValueButton(int x, int y, int width, String labelKey, Component value, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.choiceRow(x, y, width, tr(labelKey), value, action));
    }

    /**
     * Page buttons are 20 px tall, and the selected state is passed as a supplier rather than a
     * fixed value.
     */
    private Button addPageButton(int x, int y, int w, Component label, BooleanSupplier selected, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.selectionButton(x, y, w, 20, label, selected, action));
    }

    /**
     * super.resize re-runs init, which recreates the widgets and would leave the file name box
     * empty. The typed name is read first and written back into the new box.
     */
    @Override
    public void resize(Minecraft client, int w, int h) {
        String nameDraft = jsonName == null ? null : jsonName.getValue();
        super.resize(client, w, h);
        if (nameDraft != null && jsonName != null) {
            jsonName.setValue(nameDraft);
        }
    }

}
