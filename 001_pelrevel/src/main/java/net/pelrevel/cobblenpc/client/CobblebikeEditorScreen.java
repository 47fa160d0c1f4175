/*
 * Client screen that edits the cobblebike performance document kept on the server as JSON. On its
 * first init it asks the server for the file, parses the reply into a CobblebikeSettings draft,
 * and on save sends a new revision back. Every edit follows one path: text fields write into the
 * input map, commit parses that map into the current preset of draft, and change commits first,
 * runs an action, refills the map from draft and rebuilds all widgets through init. A persisted
 * copy backs reset and discard, while loading, saving, an open confirmation or an open choice menu
 * block further actions. Everything is drawn at a viewport scale, so mouse coordinates are divided
 * by that scale before they reach the widgets.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.bike.CobblebikeMesh;
import net.pelrevel.cobblenpc.bike.CobblebikePalette;
import net.pelrevel.cobblenpc.bike.CobblebikeSettings;
import net.pelrevel.cobblenpc.bike.CobblebikeStyle;
import net.pelrevel.cobblenpc.client.bike.CobblebikeRenderer;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorHoverTextUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Implements ServerJsonClientReceiver so load and save replies arrive in the two receive methods,
 * which match each reply to the last request by id.
 */
final class CobblebikeEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * Which half of the right-hand form is shown. readForm reads only the fields of the current
     * page, so this also decides which typed values commit takes from the input map.
     */
    private enum Page { DRIVING, ABILITIES }

    /**
     * Form keys of the driving fields. Their order matches the values array in loadForm and the
     * Drive constructor arguments in readForm, and reordering one without the others would put
     * values in the wrong slots.
     */
    private static final String[] DRIVE_KEYS = {
            "step", "speed", "reverse", "acceleration", "brake", "coast",
            "climb_speed", "fast_step", "hop_height"
    };

    /**
     * Layout constants in unscaled editor pixels, used by all widget and label positions.
     */
    private static final int LEFT = 24;
    private static final int PREVIEW = 239;
    private static final int RIGHT = 510;
    private static final int STYLE_WIDTH = 184;
    private static final int FORM_WIDTH = 420;
    /**
     * Controls of the right-hand form start 194 px into it, which leaves room for the labels. With
     * RIGHT at 510 that is x 704, and CONTROL_WIDTH is 420 - 194 = 226.
     */
    private static final int CONTROL_X = RIGHT + 194;
    private static final int CONTROL_WIDTH = FORM_WIDTH - 194;
    private static final int NUMERIC_WIDTH = 64;
    private static final int ACTION_GAP = 6;

    /**
     * Passed to the navigation bar and checked in onClose to decide whether to go back through the
     * DRM editor list before falling back to the local editor selection.
     */
    private final boolean drmHost;
    private final EditorHoverTextController hover =
            new EditorHoverTextController(EditorHoverTextUi::drawWithOptionalDrm);
    private Button editorsButton;
    private Button newButton;
    private Button loadButton;
    private Button saveButton;
    private Button resetButton;
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    /**
     * Meshes cached per style, empty results included, so a style whose mesh fails to open is not
     * tried again on every frame.
     */
    private final Map<CobblebikeStyle, Optional<CobblebikeMesh>> previewMeshes = new EnumMap<>(CobblebikeStyle.class);
    /**
     * Text drawn by render. It is cleared and refilled on each init, together with the widgets.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Raw text of every form field, keyed by its translation key, and kept across init rebuilds.
     * Values reach draft only when commit parses them.
     */
    private final Map<String, String> input = new LinkedHashMap<>();
    /**
     * draft holds the edits and persisted the last loaded or saved document, which reset and
     * discard return to. pendingSave is the revision sent to the server; it becomes both of them
     * only when the save succeeds.
     */
    private CobblebikeSettings draft = CobblebikeSettings.defaults();
    private CobblebikeSettings persisted = draft;
    private CobblebikeSettings pendingSave;
    private CobblebikeStyle style = CobblebikeStyle.NORMAL;
    /**
     * Id of the preset assigned to the current style. preset() and rule() look up through it and
     * through selectedRule.
     */
    private String presetId = "default";
    private Page page = Page.DRIVING;
    /**
     * requested makes the initial load run only on the first init. ready turns true after a
     * successful load and gates the form. dirty marks draft as differing from what was last loaded
     * or saved.
     */
    private boolean requested;
    private boolean ready;
    private boolean dirty;
    private boolean loading;
    private boolean saving;
    private int selectedRule;
    /**
     * 0 or 1: whether the preview simulates a party with one electric member.
     */
    private int electric;
    /**
     * Id of the outstanding load or save; replies carrying any other id are ignored.
     */
    private long requestId = -1;
    /**
     * Wall-clock time in milliseconds after which tick abandons the outstanding request.
     */
    private long deadline;
    private Component status = Component.empty();
    /**
     * Resolved result shown in the performance panel, or null when the form cannot be parsed.
     */
    private CobblebikeSettings.Active preview;

    CobblebikeEditorScreen(boolean drmHost) {
        super(tr("title"));
        this.drmHost = drmHost;
        // Fills the input map from the default settings, so the form and the preview have values
        // before the server replies.
        loadForm();
    }

    @Override
    protected void init() {
        // init runs again after every change, so all widgets, labels and hover regions are dropped
        // and rebuilt from the current state.
        clearWidgets();
        labels.clear();
        hover.clearRegions();
        confirmation.bind(this, this::addRenderableWidget);
        // Leaving through the navigation bar is allowed only when nothing blocks input and either
        // nothing has loaded yet or the pending form values commit without a parse error.
        DrmEditorUi.addNavigation(this, this::toolbar,
                () -> !blocked() && (!ready || commit(true)), drmHost);
        editorsButton = toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, "editors", this::onClose);
        newButton = toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, "create_new",
                () -> change(this::createPreset));
        loadButton = toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, "reload",
                () -> confirmIfDirty("discard_reload", this::requestLoad));
        saveButton = toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, "save", this::save);
        // Save-as is shown but is always inactive and has an empty action.
        toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, "save_as", () -> {}).active = false;
        resetButton = toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, "reset",
                () -> confirm("discard_reset", this::restoreSaved));
        updateToolbar();
        // Until a load succeeds, only the toolbar is built.
        if (ready) {
            buildSelection();
            buildPreview();
            buildForm();
        }
        if (!requested) {
            requested = true;
            requestLoad();
        }
    }

    /**
     * Builds the left column: the vehicle type and style pickers, the tier text, the palette
     * swatches for the normal style, the preset assignment picker and the duplicate and delete
     * buttons.
     */
    private void buildSelection() {
        List<EditorChoiceMenu.Option> types = Arrays.stream(CobblebikeStyle.Type.values())
                .map(type -> new EditorChoiceMenu.Option(
                        type.name(), tr(type.name().toLowerCase(Locale.ROOT)).getString()))
                .toList();
        choice(LEFT, 94, STYLE_WIDTH, tr("vehicle_type"),
                tr(style.type().name().toLowerCase(Locale.ROOT)), types, style.type().name(), id ->
                change(() -> {
                    if (style.type().name().equals(id)) {
                        return;
                    }
                    // Changing the vehicle type jumps to a fixed style of the new type: MOTORCYCLE
                    // for BIKE, NORMAL otherwise. The preset then follows that style's assignment.
                    style = CobblebikeStyle.Type.valueOf(id) == CobblebikeStyle.Type.BIKE
                            ? CobblebikeStyle.MOTORCYCLE : CobblebikeStyle.NORMAL;
                    presetId = draft.assignments().get(style.id);
                    selectedRule = 0;
                }));
        // Only styles of the current type are offered.
        List<EditorChoiceMenu.Option> bikes = Arrays.stream(CobblebikeStyle.values())
                .filter(entry -> entry.type() == style.type())
                .map(entry -> new EditorChoiceMenu.Option(entry.id, bike(entry).getString()))
                .toList();
        choice(LEFT, 122, STYLE_WIDTH, tr("bike_style"), bike(style), bikes, style.id, id ->
                change(() -> {
                    style = CobblebikeStyle.fromId(id);
                    presetId = draft.assignments().get(style.id);
                    selectedRule = 0;
                }));
        // A factory tier of 0 shows the entry-tier text instead of a numbered tier.
        labels.add(new Label(style.factoryTier() == 0 ? tr("entry_tier")
                : tr("factory_tier", style.factoryTier()), LEFT, 269, STYLE_WIDTH));
        // Palettes apply only to the normal style. Each swatch sits 29 px to the right of the one
        // before it.
        if (style == CobblebikeStyle.NORMAL) {
            labels.add(new Label(tr("frame_palette",
                    tr("palette_" + draft.normalPalette().id)), LEFT, 299, STYLE_WIDTH));
            int x = LEFT;
            for (CobblebikePalette palette : CobblebikePalette.values()) {
                addRenderableWidget(EditorControlUi.swatchButton(x, 320, () -> palette.swatch,
                        tr("palette_" + palette.id), button ->
                        change(() -> {
                            // Picking the palette already in use is a no-op, so it does not mark
                            // the document dirty.
                            if (draft.normalPalette() == palette) {
                                return;
                            }
                            // The palette belongs to the whole document, so a new settings object
                            // is built with the same version, revision, presets and assignments.
                            draft = new CobblebikeSettings(draft.version(), draft.revision(),
                                    draft.presets(), draft.assignments(), palette);
                            edited();
                        })));
                x += 29;
            }
        }
        label("assignment", LEFT, 161, STYLE_WIDTH);
        List<EditorChoiceMenu.Option> presets = draft.presets().entrySet().stream()
                .map(entry -> new EditorChoiceMenu.Option(
                        entry.getKey(), presetName(entry.getKey(), entry.getValue()).getString()))
                .toList();
        choice(LEFT, 181, STYLE_WIDTH, tr("assignment"), presetName(presetId, preset()),
                presets, presetId, id -> change(() -> { assign(id); selectedRule = 0; }));

        Button duplicate = button(LEFT, 209, "duplicate", () -> change(this::duplicate));
        // Copies are refused once the document holds 29 presets. The toolbar and the quick-create
        // buttons use the same limit.
        duplicate.active = draft.presets().size() < 29;
        int deleteX = duplicate.getX() + duplicate.getWidth() + ACTION_GAP;
        // Delete sits beside Duplicate only if its full width still ends inside the 184 px column;
        // otherwise it wraps to the row 26 px lower. The default preset can never be deleted.
        boolean onSameRow = deleteX + buttonWidth(tr("delete_preset")) <= LEFT + STYLE_WIDTH;
        button(onSameRow ? deleteX : LEFT, onSameRow ? 209 : 235,
                "delete_preset", this::confirmDelete).active = !"default".equals(presetId);
    }

    private void buildPreview() {
        label("preview", PREVIEW, 100, 244);
        // The button text carries the current 0 or 1 flag. Toggling recomputes the preview and
        // rebuilds the widgets directly, without going through change, so no form commit happens.
        button(PREVIEW, 278, tr("simulated_party", electric), () -> {
            electric = electric == 0 ? 1 : 0;
            updatePreview();
            init();
        });
    }

    /**
     * Builds the right column. It adds the page tabs and the name field, then either the nine
     * drive fields with their quick-create buttons or the rule editor for the selected rule of the
     * current preset.
     */
    private void buildForm() {
        for (Page tab : Page.values()) {
            addRenderableWidget(DrmEditorUi.selectionButton(RIGHT + 124 * tab.ordinal(), 60, 116, 20, tr(tab.name().toLowerCase(Locale.ROOT)),
                    () -> page == tab, button -> change(() -> page = tab)));
        }
        field("name", 100, 174, 48);
        if (page == Page.DRIVING) {
            // Drive fields stack 30 px apart from y 142, so after nine of them y is 412 and the
            // create buttons sit at 416.
            int y = 142;
            for (String key : DRIVE_KEYS) {
                field(key, y, NUMERIC_WIDTH, 12);
                y += 30;
            }
            Button speed = button(RIGHT, y + 4, "create_speed",
                    () -> change(() -> createPreset("speed_name", CobblebikeSettings.SPEED_DRIVE)));
            Button trick = button(speed.getX() + speed.getWidth() + ACTION_GAP, y + 4, "create_trick",
                    () -> change(() -> createPreset("trick_name", CobblebikeSettings.TRICK_DRIVE)));
            speed.active = trick.active = draft.presets().size() < 29;
            return;
        }
        // Rules are offered by their index as a string, which the picker's callback parses back
        // into selectedRule.
        List<CobblebikeSettings.Rule> rules = preset().rules();
        ArrayList<EditorChoiceMenu.Option> options = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            options.add(new EditorChoiceMenu.Option(Integer.toString(i), ruleName(i, rules.get(i)).getString()));
        }
        if (!rules.isEmpty()) {
            formChoice("rule", 133, ruleName(selectedRule, rule()), options,
                    Integer.toString(selectedRule), value -> change(() -> selectedRule = Integer.parseInt(value)));
        }
        Button add = button(RIGHT, 160, "add_rule", () -> change(this::addRule));
        // At most 8 rules can be added to a preset.
        add.active = rules.size() < 8;
        // With no rules there is nothing for rule() to return, so the rule editor stops after the
        // add button.
        if (rules.isEmpty()) {
            label("no_rules", RIGHT, 209, FORM_WIDTH);
            return;
        }
        button(add.getX() + add.getWidth() + ACTION_GAP, 160, "delete_rule", () -> change(this::deleteRule));
        CobblebikeSettings.Rule rule = rule();
        // Each switch rebuilds the rule from rule() at press time rather than from the captured
        // rule. change commits the form first, and that commit may already have replaced the rule.
        formSwitch("enabled", 195, rule::enabled, () -> replaceRule(new CobblebikeSettings.Rule(!rule().enabled(), rule().condition(), rule().effect())));
        ArrayList<EditorChoiceMenu.Option> types = new ArrayList<>();
        // An empty id stands for any type, and typeLabel maps it back to the same text.
        types.add(new EditorChoiceMenu.Option("", tr("any").getString()));
        ElementalTypes.all().forEach(type -> {
            String id = type.getName().toLowerCase(Locale.ROOT);
            types.add(new EditorChoiceMenu.Option(id, typeLabel(id).getString()));
        });
        formChoice("type", 222, typeLabel(rule.condition().type()), types, rule.condition().type(),
                value -> change(() -> setType(value)));
        field("species", 248, 174, 95);
        field("ability", 272, 130, 40);
        field("count", 296, NUMERIC_WIDTH, 2);
        formSwitch("healthy", 318, rule.condition()::healthyOnly, this::toggleHealthy);

        List<EditorChoiceMenu.Option> kinds = Arrays.stream(CobblebikeSettings.Kind.values())
                .map(kind -> new EditorChoiceMenu.Option(kind.name(), effectName(kind).getString()))
                .toList();
        CobblebikeSettings.Kind kind = rule.effect().kind();
        // Changing the effect kind replaces the whole effect with that kind's example values
        // instead of keeping the old amount.
        formChoice("effect", 346, effectName(kind), kinds, kind.name(),
                value -> change(() -> replaceRule(new CobblebikeSettings.Rule(rule().enabled(),
                        rule().condition(), CobblebikeSettings.Effect.example(
                                CobblebikeSettings.Kind.valueOf(value))))));
        // Step-height effects are edited in blocks and all others in percent. loadForm and
        // readForm choose the key the same way.
        String amount = kind == CobblebikeSettings.Kind.STEP_HEIGHT ? "amount_blocks" : "amount_percent";
        field(amount, 373, NUMERIC_WIDTH, 12);
        // Interval, target and moving-only apply only to healing effects.
        if (kind == CobblebikeSettings.Kind.HEAL) {
            field("interval", 398, NUMERIC_WIDTH, 5);
            List<EditorChoiceMenu.Option> targets = Arrays.stream(CobblebikeSettings.Target.values())
                    .map(target -> new EditorChoiceMenu.Option(target.name(), targetName(target).getString()))
                    .toList();
            formChoice("target", 424, targetName(rule.effect().target()), targets,
                    rule.effect().target().name(), value -> change(() -> setRecoveryOptions(
                            CobblebikeSettings.Target.valueOf(value), rule().effect().whileMoving())));
            formSwitch("moving_only", 450, rule.effect()::whileMoving,
                    () -> setRecoveryOptions(rule().effect().target(), !rule().effect().whileMoving()));
        }
    }

    private void formLabel(String key, int y, int controlHeight) {
        int width = CONTROL_X - RIGHT - 8;
        Component caption = tr(key);
        int textHeight = DrmLabelFlow.height(font, caption, width);
        labels.add(new Label(caption, RIGHT, y + (controlHeight - textHeight) / 2, width));
    }

    private void formSwitch(String key, int y, BooleanSupplier value, Runnable apply) {
        Button control = addRenderableWidget(DrmEditorUi.switchControl(CONTROL_X, y, tr(key), value, button -> change(apply)));
        formLabel(key, y, control.getHeight());
    }

    /**
     * Creates a text field bound to input[key]. It shows the stored text, and every keystroke
     * stores the new text, marks the document dirty and recomputes the preview; draft itself
     * changes only on the next commit.
     */
    private void field(String key, int y, int width, int length) {
        EditBox field = DrmEditorUi.textField(font, CONTROL_X, y, width, 18, tr(key));
        formLabel(key, y, field.getHeight());
        field.setMaxLength(length);
        field.setValue(input.getOrDefault(key, ""));
        // Example values shown as placeholders while the field is empty.
        if (key.equals("species")) field.setHint(Component.literal("cobblemon:pikachu"));
        if (key.equals("ability")) field.setHint(Component.literal("static"));
        field.setResponder(value -> {
            input.put(key, value);
            edited();
            updatePreview();
        });
        addRenderableWidget(field);
        // The && stops before rule() for every key except amount_percent, which is only built when
        // a rule exists, so fields on the driving page never touch the rule list.
        String helpKey = key.equals("amount_percent")
                && rule().effect().kind() == CobblebikeSettings.Kind.HEAL
                ? "heal_percent_help" : key + "_help";
        // The hover region spans from the label's left edge to the field's right edge.
        DrmEditorUi.addHoverRegion(hover, RIGHT, y,
                field.getX() + field.getWidth() - RIGHT, field.getHeight(),
                () -> tr(key), () -> tr(helpKey));
    }

    /**
     * Overload without help text, used for the navigation buttons added by DrmEditorUi.
     */
    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component title,
                           Button.OnPress action) {
        return toolbar(x, icon, title, null, action);
    }

    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, String key, Runnable action) {
        return toolbar(x, icon, tr(key), tr(key + "_help"), button -> action.run());
    }

    /**
     * Every toolbar action is ignored while blocked. The hover region shows the title, plus the
     * help text when one is given.
     */
    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component title,
                           Component help, Button.OnPress action) {
        Button button = addRenderableWidget(DrmEditorUi.toolbarButton(
                x, 16, 20, title, icon, pressed -> {
            if (!blocked()) action.onPress(pressed);
        }));
        DrmEditorUi.addHoverRegion(hover, button, () -> title, help == null ? null : () -> help);
        return button;
    }

    /**
     * Called whenever busy, ready or dirty change. Save and reset need a loaded, dirty document,
     * and new also needs the preset count to be below 29.
     */
    private void updateToolbar() {
        boolean available = !busy();
        editorsButton.active = available;
        newButton.active = available && ready
                && draft.presets().size() < 29;
        loadButton.active = available;
        saveButton.active = available && ready && dirty;
        resetButton.active = available && ready && dirty;
    }

    private Button button(int x, int y, String key, Runnable action) {
        return button(x, y, tr(key), action);
    }

    private Button button(int x, int y, Component value, Runnable action) {
        return addRenderableWidget(DrmEditorUi.button(x, y, buttonWidth(value), 20, value, button -> {
            if (!blocked()) action.run();
        }));
    }

    /**
     * Text width plus 20 px of padding, never below 48; a 40 px caption gives 60.
     */
    private int buttonWidth(Component value) {
        return Math.max(48, font.width(value) + 20);
    }

    private void formChoice(String key, int y, Component value, List<EditorChoiceMenu.Option> options,
                            String current, Consumer<String> apply) {
        Button control = choice(CONTROL_X, y, CONTROL_WIDTH, tr(key), value, options, current, apply);
        formLabel(key, y, control.getHeight());
    }

    /**
     * Opens the shared choice menu anchored to the pressed button. The button's width fits the
     * current value plus 22 px, clamped between 48 and maxWidth.
     */
    private Button choice(int x, int y, int maxWidth, Component label, Component value,
                          List<EditorChoiceMenu.Option> options, String current,
                          Consumer<String> apply) {
        Button.OnPress open = button -> {
            if (blocked()) return;
            EditorChoiceMenu.remember(this, button);
            EditorChoiceMenu.open(this, font, options, current, editorWidth(), editorHeight(), scale(), apply);
        };
        int width = Math.min(maxWidth, Math.max(48, font.width(value) + 22));
        return addRenderableWidget(DrmEditorUi.valueChoiceButton(x, y, width, label, value, open));
    }

    /**
     * Every structural edit goes through here. Typed values are committed first so they are not
     * lost, the action then edits draft, and finally the input map is refilled and the widgets are
     * rebuilt. If the commit fails, the action does not run; an IllegalArgumentException from the
     * action leaves the form as it was and puts the message in the status line.
     */
    private void change(Runnable action) {
        if (blocked() || !commit(true)) return;
        try {
            action.run();
            loadForm();
            init();
        } catch (IllegalArgumentException failure) {
            status = tr("invalid", failure.getMessage());
        }
    }

    /**
     * Points the current style at preset id, while other styles keep their assignments. It is a
     * no-op for the id already assigned.
     */
    private void assign(String id) {
        if (id.equals(presetId)) return;
        LinkedHashMap<String, String> assignments = new LinkedHashMap<>(draft.assignments());
        assignments.put(style.id, id);
        setDocument(draft.presets(), assignments);
        presetId = id;
    }

    private void createPreset() {
        createPreset("new_preset_name", CobblebikeSettings.DEFAULT_DRIVE);
    }

    /**
     * Adds a preset under a random UUID key, with a localized name, the given drive values and no
     * rules, then assigns it to the current style.
     */
    private void createPreset(String nameKey, CobblebikeSettings.Drive drive) {
        LinkedHashMap<String, CobblebikeSettings.Preset> presets = new LinkedHashMap<>(draft.presets());
        String id = UUID.randomUUID().toString();
        presets.put(id, new CobblebikeSettings.Preset(tr(nameKey).getString(), drive, List.of()));
        setDocument(presets, draft.assignments());
        assign(id);
        selectedRule = 0;
    }

    /**
     * Copies the drive and rules of the current preset under a new UUID. The display name is cut
     * to 36 characters before it is put into the copy-name text.
     */
    private void duplicate() {
        LinkedHashMap<String, CobblebikeSettings.Preset> presets = new LinkedHashMap<>(draft.presets());
        String id = UUID.randomUUID().toString();
        CobblebikeSettings.Preset source = preset();
        String name = presetName(presetId, source).getString();
        if (name.length() > 36) {
            name = name.substring(0, 36);
        }
        presets.put(id, new CobblebikeSettings.Preset(tr("copy_name", name).getString(),
                source.drive(), source.rules()));
        setDocument(presets, draft.assignments());
        assign(id);
    }

    /**
     * Commits first, so the preset being deleted matches what is on screen. On confirm, every
     * style that used the preset falls back to default. The callback runs later from the flyout
     * rather than through change, so it refills the form and rebuilds the widgets itself.
     */
    private void confirmDelete() {
        if (!commit(true) || "default".equals(presetId)) return;
        confirm("delete_prompt", () -> {
            LinkedHashMap<String, CobblebikeSettings.Preset> presets = new LinkedHashMap<>(draft.presets());
            LinkedHashMap<String, String> assignments = new LinkedHashMap<>(draft.assignments());
            presets.remove(presetId);
            assignments.replaceAll((type, id) -> id.equals(presetId) ? "default" : id);
            setDocument(presets, assignments);
            presetId = "default";
            selectedRule = 0;
            loadForm();
            init();
        });
    }

    /**
     * Appends an enabled rule whose condition is built from electric, empty species and ability,
     * count 1 and healthy-only, with the example speed effect, and selects it.
     */
    private void addRule() {
        ArrayList<CobblebikeSettings.Rule> rules = new ArrayList<>(preset().rules());
        rules.add(new CobblebikeSettings.Rule(true,
                new CobblebikeSettings.Condition("electric", "", "", 1, true),
                CobblebikeSettings.Effect.example(CobblebikeSettings.Kind.SPEED)));
        updateRules(rules);
        selectedRule = rules.size() - 1;
    }

    private void deleteRule() {
        ArrayList<CobblebikeSettings.Rule> rules = new ArrayList<>(preset().rules());
        rules.remove(selectedRule);
        updateRules(rules);
        // Keeps the selection in range. Deleting index 2 of 3 leaves 2 rules and selects 1;
        // deleting the only rule gives max(0, -1) = 0.
        selectedRule = Math.max(0, Math.min(selectedRule, rules.size() - 1));
    }

    private void setType(String type) {
        CobblebikeSettings.Rule rule = rule();
        CobblebikeSettings.Condition c = rule.condition();
        // Choosing a specific type raises a count of 0 to 1, while choosing any keeps the count as
        // it is.
        int count = type.isEmpty() ? c.count() : Math.max(1, c.count());
        replaceRule(new CobblebikeSettings.Rule(rule.enabled(),
                new CobblebikeSettings.Condition(type, c.species(), c.ability(), count, c.healthyOnly()),
                rule.effect()));
    }

    private void toggleHealthy() {
        CobblebikeSettings.Rule rule = rule();
        CobblebikeSettings.Condition c = rule.condition();
        replaceRule(new CobblebikeSettings.Rule(rule.enabled(),
                new CobblebikeSettings.Condition(c.type(), c.species(), c.ability(), c.count(), !c.healthyOnly()),
                rule.effect()));
    }

    private void setRecoveryOptions(CobblebikeSettings.Target target, boolean moving) {
        CobblebikeSettings.Rule rule = rule();
        CobblebikeSettings.Effect e = rule.effect();
        replaceRule(new CobblebikeSettings.Rule(rule.enabled(), rule.condition(),
                new CobblebikeSettings.Effect(e.kind(), e.amount(), e.interval(), target, moving)));
    }

    /**
     * Writes next into the selected slot of a copy of the rule list and replaces the whole preset,
     * because presets are rebuilt rather than modified in place.
     */
    private void replaceRule(CobblebikeSettings.Rule next) {
        ArrayList<CobblebikeSettings.Rule> rules = new ArrayList<>(preset().rules());
        rules.set(selectedRule, next);
        updateRules(rules);
    }

    private void updateRules(List<CobblebikeSettings.Rule> rules) {
        replacePreset(new CobblebikeSettings.Preset(preset().name(), preset().drive(), rules));
    }

    /**
     * Both look up through presetId and selectedRule. rule() needs the current preset to have more
     * than selectedRule rules.
     */
    private CobblebikeSettings.Preset preset() { return draft.presets().get(presetId); }
    private CobblebikeSettings.Rule rule() { return preset().rules().get(selectedRule); }

    /**
     * Returns without touching draft when nothing changed, so committing unchanged values does not
     * mark the document dirty.
     */
    private void replacePreset(CobblebikeSettings.Preset next) {
        if (next.equals(preset())) return;
        LinkedHashMap<String, CobblebikeSettings.Preset> presets = new LinkedHashMap<>(draft.presets());
        presets.put(presetId, next);
        setDocument(presets, draft.assignments());
    }

    /**
     * All preset and assignment edits end here. draft is rebuilt around the new maps, keeping
     * version, revision and palette, and then marked as edited.
     */
    private void setDocument(Map<String, CobblebikeSettings.Preset> presets,
                             Map<String, String> assignments) {
        draft = new CobblebikeSettings(draft.version(), draft.revision(),
                presets, assignments, draft.normalPalette());
        edited();
    }

    private void edited() {
        dirty = true;
        status = tr("unsaved");
        updateToolbar();
    }

    /**
     * Replaces every field's text with the values of the current preset and its selected rule.
     * Rule fields are left absent when the preset has no rules.
     */
    private void loadForm() {
        input.clear();
        CobblebikeSettings.Preset preset = preset();
        input.put("name", preset.name());
        CobblebikeSettings.Drive d = preset.drive();
        float[] values = {d.stepHeight(), d.forward(), d.reverse(), d.acceleration(),
                d.brake(), d.coast(), d.climbSpeed(), d.fastStepHeight(), d.hopHeight()};
        for (int i = 0; i < DRIVE_KEYS.length; i++) input.put(DRIVE_KEYS[i], Float.toString(values[i]));
        if (!preset.rules().isEmpty()) {
            CobblebikeSettings.Condition condition = rule().condition();
            CobblebikeSettings.Effect effect = rule().effect();
            input.put("species", condition.species());
            input.put("ability", condition.ability());
            input.put("count", Integer.toString(condition.count()));
            // Only one of the two amount keys is filled, the one buildForm uses for this effect
            // kind.
            input.put(effect.kind() == CobblebikeSettings.Kind.STEP_HEIGHT ? "amount_blocks" : "amount_percent",
                    Float.toString(effect.amount()));
            input.put("interval", Integer.toString(effect.interval()));
        }
        updatePreview();
    }

    /**
     * Parses the fields of the current page into a new preset and keeps the other page's part from
     * draft. The driving page keeps the rules; the abilities page keeps the drive and changes only
     * the selected rule. Parse errors surface as IllegalArgumentException.
     */
    private CobblebikeSettings.Preset readForm() {
        CobblebikeSettings.Preset preset = preset();
        if (page == Page.DRIVING) {
            return new CobblebikeSettings.Preset(input.get("name"), new CobblebikeSettings.Drive(
                    number("step"), number("speed"), number("reverse"), number("acceleration"),
                    number("brake"), number("coast"), number("climb_speed"),
                    number("fast_step"), number("hop_height")), preset.rules());
        }
        ArrayList<CobblebikeSettings.Rule> rules = new ArrayList<>(preset.rules());
        if (!rules.isEmpty()) {
            CobblebikeSettings.Rule rule = rule();
            CobblebikeSettings.Effect e = rule.effect();
            String species = input.get("species");
            String ability = input.get("ability");
            int count = whole("count");
            // A species or ability filter with count 0 is stored as count 1.
            if (count == 0 && (!species.isBlank() || !ability.isBlank())) count = 1;
            CobblebikeSettings.Condition condition = new CobblebikeSettings.Condition(rule.condition().type(),
                    species, ability, count, rule.condition().healthyOnly());
            CobblebikeSettings.Effect next = new CobblebikeSettings.Effect(e.kind(),
                    number(e.kind() == CobblebikeSettings.Kind.STEP_HEIGHT ? "amount_blocks" : "amount_percent"),
                    e.kind() == CobblebikeSettings.Kind.HEAL ? whole("interval") : e.interval(),
                    e.target(), e.whileMoving());
            rules.set(selectedRule, new CobblebikeSettings.Rule(rule.enabled(), condition, next));
        }
        return new CobblebikeSettings.Preset(input.get("name"), preset.drive(), rules);
    }

    /**
     * Accepts surrounding spaces and a comma as the decimal mark, so " 1,5 " parses as 1.5.
     * Otherwise it throws with the field's localized label as the message.
     */
    private float number(String key) {
        try { return Float.parseFloat(input.get(key).strip().replace(',', '.')); }
        catch (NumberFormatException error) { throw new IllegalArgumentException(tr(key).getString()); }
    }

    /**
     * Whole-number counterpart of number: surrounding spaces are stripped, and a non-integer
     * throws with the field's localized label.
     */
    private int whole(String key) {
        try { return Integer.parseInt(input.get(key).strip()); }
        catch (NumberFormatException error) { throw new IllegalArgumentException(tr(key).getString()); }
    }

    /**
     * Pushes the parsed form values into draft. It returns false before the first load or when a
     * field does not parse, and shows the error in status only if feedback is set.
     */
    private boolean commit(boolean feedback) {
        if (!ready) return false;
        try {
            replacePreset(readForm());
            return true;
        } catch (IllegalArgumentException error) {
            if (feedback) status = tr("invalid", error.getMessage());
            return false;
        }
    }

    /**
     * Resolves the unsaved form against either an empty party or a single member built from
     * electric, cobblemon:pikachu and static. A parse error leaves preview null, so render shows
     * the invalid note instead.
     */
    private void updatePreview() {
        try {
            List<CobblebikeSettings.Member> party = electric == 0 ? List.of()
                    : List.of(new CobblebikeSettings.Member("electric", "", "cobblemon:pikachu", "static", true));
            preview = CobblebikeSettings.resolve(readForm(), party);
        } catch (IllegalArgumentException error) {
            preview = null;
        }
    }

    private void confirmIfDirty(String key, Runnable action) {
        if (dirty) confirm(key, action);
        else action.run();
    }

    /**
     * Stops any drag before the flyout opens, so a held mouse button does not keep dragging a
     * widget underneath it.
     */
    private void confirm(String key, Runnable action) {
        setDragging(false);
        confirmation.open(getTitle(), tr(key), tr("confirm"), tr("cancel"), action);
    }

    private boolean busy() { return loading || saving; }
    /**
     * busy covers the network round trips. blocked adds the confirmation flyout and the choice
     * menu, which both take over input.
     */
    private boolean blocked() { return busy() || confirmation.isOpen() || EditorChoiceMenu.active(this); }

    /**
     * Starts a load with a 10 second deadline. The returned id is the only one
     * receiveServerJsonLoadResult will accept.
     */
    private void requestLoad() {
        loading = true;
        updateToolbar();
        status = tr("loading");
        deadline = System.currentTimeMillis() + 10_000L;
        requestId = DochiGameEditorNetwork.requestServerJsonLoad(
                "cobble_npc_cobblebike", "performance.json");
    }

    /**
     * Commits the form, then sends the result of draft.nextRevision(). draft itself is left
     * unchanged until the reply, so a failed save keeps the edits dirty.
     */
    private void save() {
        if (!commit(true) || !dirty) return;
        pendingSave = draft.nextRevision();
        saving = true;
        updateToolbar();
        status = tr("saving");
        deadline = System.currentTimeMillis() + 10_000L;
        requestId = DochiGameEditorNetwork.saveServerJson(
                "cobble_npc_cobblebike", "performance.json", pendingSave.toJson());
    }

    @Override
    public void receiveServerJsonLoadResult(long id, String kind, String path, boolean success,
                                            String json, String message) {
        // Late, duplicate or unrelated replies are dropped: after a timeout loading is already
        // false, and a newer request carries a new id.
        if (!loading || id != requestId || !"cobble_npc_cobblebike".equals(kind)) return;
        loading = false;
        try {
            // A server failure and a parse failure share the catch below, so both end in the
            // load_failed status.
            if (!success) throw new IllegalArgumentException(message);
            // Both copies start as the loaded document, so reset returns here until the next
            // successful save.
            draft = persisted = CobblebikeSettings.parse(json);
            ready = true;
            dirty = false;
            presetId = draft.assignments().get(style.id);
            selectedRule = 0;
            loadForm();
            status = tr("loaded");
        } catch (IllegalArgumentException exception) {
            status = tr("load_failed", exception.getMessage());
        }
        // init runs on failure too, so the toolbar is rebuilt with loading cleared.
        init();
    }

    @Override
    public void receiveServerJsonSaveResult(long id, String kind, String path, boolean success, String message) {
        if (!saving || id != requestId || !"cobble_npc_cobblebike".equals(kind)) return;
        saving = false;
        if (success) {
            // Only a confirmed save replaces persisted. On failure, draft keeps the edits and
            // stays dirty.
            draft = persisted = pendingSave;
            dirty = false;
            loadForm();
        }
        status = success ? tr("saved") : tr("save_failed", message);
        pendingSave = null;
        init();
    }

    @Override
    public void tick() {
        if (busy() && System.currentTimeMillis() > deadline) {
            saving = false;
            loading = false;
            pendingSave = null;
            status = tr("timeout");
            updateToolbar();
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        float scale = (float) scale();
        int mx = (int) (mouseX / scale);
        int my = (int) (mouseY / scale);
        PoseStack matrices = context.pose();
        matrices.pushPose();
        matrices.scale(scale, scale, 1F);
        int w = editorWidth();
        int h = editorHeight();
        DrmEditorUi.backdrop(context, w, h, 0xE010141A);
        DrmEditorUi.mainPanel(context, 6, 6, w - 12, h - 12, 0xE8171D25);
        DrmEditorUi.topbarDivider(context, w);
        DrmEditorUi.mainPanel(context, 12, 50, w - 24, h - 62, 0xE8171D25);
        line(context, getTitle(), 228, 22, w - 228 - LEFT);
        if (ready) {
            DrmEditorUi.verticalDivider(context, 222, 92, h - 138);
            DrmEditorUi.verticalDivider(context, RIGHT - 16, 92, h - 138);
            for (Label label : labels) {
                line(context, label.text, label.x, label.y, label.width);
            }
            renderBike(context);
            renderPerformance(context);
        }
        line(context, status, LEFT, h - 39, w - LEFT * 2);
        // While blocked, the widgets get -1 coordinates, so none of them shows a hover state under
        // the flyout or the menu.
        super.render(context, blocked() ? -1 : mx, blocked() ? -1 : my, delta);
        DrmEditorUi.renderHover(hover, context, font, mx, my, w, h, blocked());
        // The flyout and then the choice menu are drawn after the widgets, so they stack on top.
        if (confirmation.isOpen()) {
            DrmEditorUi.beginFlyout(context, w, h);
            try {
                confirmation.render(context, font, w, h, mx, my);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        EditorChoiceMenu.render(this, context);
        matrices.popPose();
    }

    private void renderBike(GuiGraphics context) {
        // Places the model inside the clipped preview box. Scaling by 5.1 with Y and Z negated
        // maps model coordinates onto screen coordinates, and fixed tilts of 17 degrees about X
        // and 54 about Y give a three-quarter view. flush draws the buffered geometry before the
        // clip ends.
        CobblebikeMesh mesh = previewMeshes.computeIfAbsent(style, CobblebikeRenderer::openMesh).orElse(null);
        if (mesh == null) return;
        DrmLabelFlow.clip(context, PREVIEW, 116, 233, 149);
        PoseStack matrices = context.pose();
        matrices.pushPose();
        matrices.translate(356, 235, 180);
        matrices.scale(5.1F, -5.1F, -5.1F);
        matrices.mulPose(Axis.XP.rotationDegrees(17));
        matrices.mulPose(Axis.YP.rotationDegrees(54));
        CobblebikeRenderer.drawPreview(mesh, style, draft.normalPalette(), matrices, context.bufferSource());
        context.flush();
        matrices.popPose();
        DrmLabelFlow.endClip(context);
    }

    /**
     * Shows the resolved drive values rounded to two decimals, the number of matching rules and,
     * when a recovery effect applies, its amount and interval.
     */
    private void renderPerformance(GuiGraphics context) {
        if (preview == null) {
            line(context, tr("preview_invalid"), PREVIEW, 321, 233);
            return;
        }
        CobblebikeSettings.Drive d = preview.drive();
        int width = 238;
        line(context, tr("effective_speed", decimal(d.forward())), PREVIEW, 320, width);
        line(context, tr("effective_acceleration", decimal(d.acceleration())), PREVIEW, 346, width);
        line(context, tr("effective_step", decimal(d.stepHeight())), PREVIEW, 372, width);
        line(context, tr("effective_rules", preview.matchingRules()), PREVIEW, 398, width);
        if (preview.recovery() != null) {
            CobblebikeSettings.Effect e = preview.recovery().effect();
            line(context, tr("effective_heal", decimal(e.amount()), e.interval()), PREVIEW, 424, width);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The choice menu gets the raw screen coordinates first, and everything else gets them
        // divided by scale. While busy, clicks are consumed without reaching the widgets.
        if (EditorChoiceMenu.click(this, x, y, button)) return true;
        x /= scale();
        y /= scale();
        if (confirmation.isOpen()) {
            return confirmation.mouseClicked(x, y, button, editorWidth(), editorHeight());
        }
        return busy() || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The choice menu and then the flyout get the release first; otherwise it reaches the
        // widgets in scaled coordinates unless busy.
        if (EditorChoiceMenu.release(this)) return true;
        if (confirmation.isOpen()) {
            confirmation.release(button);
            return true;
        }
        return busy() || super.mouseReleased(x / scale(), y / scale(), button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (EditorChoiceMenu.drag(this, y)) return true;
        if (confirmation.isOpen()) {
            confirmation.drag(x / scale(), y / scale(), button);
            return true;
        }
        return busy() || super.mouseDragged(x / scale(), y / scale(), button, dx / scale(), dy / scale());
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Scrolling goes to the choice menu first, is swallowed while blocked, and otherwise
        // reaches the widgets in scaled coordinates.
        return EditorChoiceMenu.wheel(this, x, y, vertical) || blocked()
                || super.mouseScrolled(x / scale(), y / scale(), horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Keys go to the choice menu, then to the flyout, and are consumed while busy.
        if (EditorChoiceMenu.key(this, key)) return true;
        if (confirmation.isOpen()) return confirmation.keyPressed(key, scan, modifiers);
        return busy() || super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        return EditorChoiceMenu.character(this) || blocked() || super.charTyped(chr, modifiers);
    }

    /**
     * Does nothing while blocked. With unsaved edits it asks first and reverts draft to persisted
     * before leaving. A DRM host tries its own editor list and falls back to the local editor
     * selection when that returns false.
     */
    @Override public void onClose() {
        if (blocked()) return;
        confirmIfDirty("discard_close", () -> {
            if (dirty) restoreSaved();
            if (!drmHost || !CobblebikeDrmClient.returnToEditors()) {
                DochiGameEditorClient.returnToLocalEditorSelectScreen();
            }
        });
    }

    /**
     * Discards the edits by returning to persisted and re-reading the current style's assignment,
     * then refills the form and rebuilds it.
     */
    private void restoreSaved() {
        draft = persisted;
        dirty = false;
        presetId = draft.assignments().get(style.id);
        selectedRule = 0;
        loadForm();
        status = tr("loaded");
        init();
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Empty, so the default background is not drawn; render paints its own backdrop.
     */
    @Override public void renderBackground(GuiGraphics context, int mx, int my, float delta) {}
    @Override public void renderTransparentBackground(GuiGraphics context) {}

    private void label(String key, int x, int y, int width) {
        labels.add(new Label(tr(key), x, y, width));
    }

    private void line(GuiGraphics context, Component value, int x, int y, int width) {
        DrmLabelFlow.draw(context, font, value, x, y, width, DrmEditorUi.textColor());
    }

    /**
     * Scale and editor size come from AddonEditorViewport for the current window size. Editor
     * sizes are in the scaled units that all the layout constants use.
     */
    private double scale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, scale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, scale());
    }

    /**
     * A caption with its position and wrap width, collected during init and drawn by render.
     */
    private record Label(Component text, int x, int y, int width) {}

    /**
     * Rounds to two decimals and drops trailing zeros. 1.234 becomes 123, shown as 1.23; 2.5
     * becomes 250, shown as 2.5; 3.0 becomes 300, shown as 3.
     */
    private static String decimal(float value) {
        return BigDecimal.valueOf(Math.round(value * 100), 2)
                .stripTrailingZeros().toPlainString();
    }

    /**
     * Every screen text key shares the screen.cobble_npc.cobblebike. prefix.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.cobble_npc.cobblebike." + key, args);
    }

    private static Component bike(CobblebikeStyle style) {
        return Component.translatable("item.dochi_cobblemon_editor." + style.itemId);
    }

    private static Component typeLabel(String type) {
        return type.isEmpty() ? tr("any") : Component.translatable("cobblemon.type." + type);
    }

    private static Component effectName(CobblebikeSettings.Kind kind) {
        return tr("effect_" + kind.name().toLowerCase(Locale.ROOT));
    }

    private static Component targetName(CobblebikeSettings.Target target) {
        return tr("target_" + target.name().toLowerCase(Locale.ROOT));
    }

    private static Component ruleName(int index, CobblebikeSettings.Rule rule) {
        return tr("rule_label", index + 1, effectName(rule.effect().kind()));
    }

    /**
     * Built-in presets get a translated name only while both their id and their stored name still
     * equal the fixed pairs listed here. A renamed preset, or any other id, shows its stored name
     * as literal text.
     */
    private static Component presetName(String id, CobblebikeSettings.Preset preset) {
        if (id.equals("default") && preset.name().equals("Default")) return tr("preset_default");
        if (id.equals("electric") && preset.name().equals("Electric Boost")) return tr("preset_electric");
        if (id.equals("recovery") && preset.name().equals("Party Recovery")) return tr("preset_recovery");
        // A factory id is translated only when it equals factory_ plus the lowercased name, for
        // example id factory_sport with name Sport, and is one of the five listed ids.
        if (id.startsWith("factory_") && id.equals("factory_" + preset.name().toLowerCase(Locale.ROOT))
                && Set.of("factory_touring", "factory_sport", "factory_aero", "factory_pursuit", "factory_lunar").contains(id)) {
            return tr(id);
        }
        return Component.literal(preset.name());
    }
}
