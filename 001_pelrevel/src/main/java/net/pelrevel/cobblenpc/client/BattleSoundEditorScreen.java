/*
 * Edits a trainer's battle sound settings: one global config plus a list of per-round overrides,
 * each holding rules keyed by a count from 1 to 6. The edit state lives in an immutable Draft.
 * init() rebuilds every widget from the rule picked by scope and count. syncRule() reads the
 * fields back, validates them and stores them with putRule(), so each switch of scope, count or
 * mode calls syncRule() before init(). When the parent is the trainer editor, form widgets,
 * drawing and mouse input are all shifted by the same offsets into its sound panel.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.TrainerBattleSoundConfig;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class BattleSoundEditorScreen extends Screen {
    /**
     * Vertical shift added to form widgets, drawing and mouse input when embedded in the trainer
     * editor; render, init and the mouse handlers must all use it together.
     */
    private static final int FORM_Y = 70;
    private static final int SCOPE_X = 22;
    private static final int SCOPE_WIDTH = 180;
    private static final int DETAIL_X = 218;
    private static final int DETAIL_WIDTH = 300;
    private static final int ROW_HEIGHT = 22;

    private final Screen parent;
    /**
     * Draft as received; onClose compares against it by record equality to decide whether to ask
     * about unsaved changes.
     */
    private final Draft original;
    private final Consumer<Draft> onApply;
    /**
     * While open, the flyout takes all mouse and key input and widgets underneath get no hover.
     */
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();

    /**
     * Replaced with a new Draft on every edit, never mutated.
     */
    private Draft draft;
    /**
     * -1 for global, otherwise an index into draft.rounds(); scope-list entry i maps to scope i -
     * 1.
     */
    private int scope;
    /**
     * Count whose rule is edited; the number buttons keep it between 1 and 6.
     */
    private int remaining = 1;
    /**
     * These four mirror the selected rule; init loads them and syncRule writes them back together
     * with the two number fields.
     */
    private boolean enabled;
    private boolean stopBeforePlay;
    private boolean loop;
    private String selectedSound = "";
    private EditBox volumeField;
    private EditBox pitchField;
    /**
     * Sound currently playing from the preview button, or null.
     */
    private SoundInstance preview;
    private Component status = Component.empty();
    private final DrmLabelList scopeLabels = new DrmLabelList();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelRegions formLabels = new DrmLabelRegions();
    /**
     * True only while drawing inside the translated form area, so label() records those labels in
     * formLabels, whose clicks are tested with offset coordinates.
     */
    private boolean renderingForm;

    BattleSoundEditorScreen(
            final Screen parent,
            final Draft draft,
            final int roundIndex,
            final Consumer<Draft> onApply
    ) {
        super(tr("title"));
        this.parent = parent;
        this.original = draft;
        this.draft = draft;
        // -1 selects the global rules, otherwise the index of a round override
        this.scope = Math.max(-1, Math.min(draft.rounds().size() - 1, roundIndex));
        this.onApply = onApply;
    }

    @Override
    protected void init() {
        // init runs again after every scope, count, mode or reset change, so all widgets and hover
        // regions are dropped and rebuilt from the draft.
        this.clearWidgets();
        // Rebinding after clearWidgets puts the flyout's own widgets back on the screen.
        this.confirmation.bind(this, renderable -> this.addRenderableWidget(renderable));
        this.hoverText.clearRegions();
        // Cleared before rebuilding so syncRule, which returns early while volumeField is null,
        // reads nothing from fields that are being replaced.
        this.volumeField = null;
        this.pitchField = null;

        // Each navigation button applies the current form before navigating; an open flyout or
        // invalid numbers or sound block the move and leave the error in status.
        DrmEditorUi.addNavigation(this, (x, icon, label, action) -> this.addRenderableWidget(DrmEditorUi.toolbarButton(
                x,
                16,
                20,
                label,
                icon,
                button -> {
                    if (this.confirmation.isOpen() || !this.syncRule(true)) return;
                    this.stopPreview();
                    this.onApply.accept(this.draft);
                    action.onPress(button);
                }
        )), () -> {});
        // Topbar buttons from the trainer editor go through leaveToCategory, so the draft is
        // applied before switching category.
        if (this.parent instanceof final CobbleTrainerEditorScreen trainer) {
            trainer.addDocumentTopbar((x, icon, label, action) -> this.addRenderableWidget(DrmEditorUi.toolbarButton(
                    x,
                    16,
                    20,
                    label,
                    icon,
                    button -> this.leaveToCategory(() -> action.onPress(button))
            )));
        }
        this.configureScopeLabels();
        // Mode buttons appear only for a round scope and are spaced 102 pixels apart; each lights
        // up when the round's mode equals its own.
        if (this.scope >= 0) {
            for (int index = 0; index < TrainerBattleSoundConfig.RoundOverride.MODES.size(); index++) {
                final String mode = TrainerBattleSoundConfig.RoundOverride.MODES.get(index);
                this.addRenderableWidget(DrmEditorUi.selectionButton(
                        DETAIL_X + index * 102,
                        84,
                        96,
                        20,
                        tr("mode." + mode),
                        () -> this.draft.rounds().get(this.scope).mode().equals(mode),
                        button -> this.changeMode(mode)
                ));
            }
        }
        // Switching count first stores the rule being shown; if that fails the count stays and
        // status holds the error.
        for (int number = 1; number <= 6; number++) {
            final int count = number;
            this.addRenderableWidget(DrmEditorUi.selectionButton(
                    DETAIL_X + (number - 1) * 51,
                    132,
                    45,
                    20,
                    Component.literal(Integer.toString(number)),
                    () -> this.remaining == count,
                    button -> {
                        if (!this.syncRule(true)) return;
                        this.remaining = count;
                        this.status = Component.empty();
                        this.stopPreview();
                        this.init();
                    }
            ));
        }
        // For a round not in custom mode this comes from resolve() against the global config, so
        // the inherited rule is shown read-only.
        final var rule = this.selectedRule();
        this.enabled = rule.enabled();
        this.stopBeforePlay = rule.stopBeforePlay();
        this.loop = rule.loop();
        this.selectedSound = rule.sound();

        final Button enabledButton = this.addRenderableWidget(DrmEditorUi.compactSwitchButton(
                DETAIL_X,
                164,
                this.formWidth(),
                tr("enabled"),
                () -> this.enabled,
                button -> this.enabled = !this.enabled
        ));
        // Global scope and custom rounds are editable; other rounds show values with all edit
        // controls inactive.
        enabledButton.active = this.editable();
        DrmEditorUi.addHoverRegion(
                this.hoverText,
                enabledButton,
                () -> tr("remaining"),
                () -> tr("trigger_help")
        );

        // Leaves 144 pixels for the 112-pixel label column and the select button; a 300-pixel form
        // gives 300 - 144 = 156.
        final int soundWidth = Math.min(260, this.formWidth() - 144);
        final EditBox soundField = this.field(
                DETAIL_X + 112,
                198,
                soundWidth,
                256,
                tr("sound"),
                this.selectedSound
        );
        // Read-only; the sound changes only through the picker, which writes selectedSound.
        soundField.setEditable(false);
        soundField.moveCursorToStart(false);
        DrmEditorUi.addHoverRegion(
                this.hoverText,
                soundField,
                () -> tr("sound"),
                () -> Component.literal(this.selectedSound)
        );
        final Button select = this.addRenderableWidget(EditorControlUi.findButton(
                soundField.getX() + soundWidth + 8,
                198,
                Component.translatable("screen.cobble_npc.setting.select"),
                button -> this.openSoundPicker()
        ));
        select.active = this.editable();
        // Float.toString fills the fields, so 1.0 shows as "1.0"; eight characters are enough for
        // the accepted 0 to 4 range.
        this.volumeField = this.field(DETAIL_X + 112, 230, 72, 8, tr("volume"), Float.toString(rule.volume()));
        this.pitchField = this.field(DETAIL_X + 112, 258, 72, 8, tr("pitch"), Float.toString(rule.pitch()));

        final Button stopFirst = this.addRenderableWidget(DrmEditorUi.compactSwitchButton(
                DETAIL_X,
                290,
                this.formWidth(),
                tr("stop_before"),
                () -> this.stopBeforePlay,
                button -> this.stopBeforePlay = !this.stopBeforePlay
        ));
        final Button repeat = this.addRenderableWidget(DrmEditorUi.compactSwitchButton(
                DETAIL_X,
                318,
                this.formWidth(),
                tr("loop"),
                () -> this.loop,
                button -> this.loop = !this.loop
        ));
        stopFirst.active = repeat.active = this.editable();
        DrmEditorUi.addHoverRegion(
                this.hoverText,
                stopFirst,
                () -> tr("stop_before"),
                () -> tr("stop_help")
        );
        DrmEditorUi.addHoverRegion(this.hoverText, repeat, () -> tr("loop"), () -> tr("trigger_help"));
        this.volumeField.active = this.pitchField.active = this.editable();

        final Button playButton = this.addButton(DETAIL_X, 358, 24, Component.literal("\u25b6"), button -> this.preview());
        final Button stopButton = this.addButton(DETAIL_X + 32, 358, 24, Component.literal("\u25a0"), button -> this.stopPreview());
        DrmEditorUi.addHoverRegion(
                this.hoverText,
                playButton,
                () -> tr("preview"),
                () -> tr("preview")
        );
        DrmEditorUi.addHoverRegion(
                this.hoverText,
                stopButton,
                () -> tr("stop_preview"),
                () -> tr("stop_preview")
        );
        final int resetWidth = this.font.width(tr("reset_rule")) + 20;
        // Replaces the rule for the current count with a disabled one and rebuilds so the fields
        // show it; inactive where the scope is not editable.
        this.addButton(DETAIL_X + 68, 358, resetWidth, tr("reset_rule"), button -> {
            this.putRule(TrainerBattleSoundConfig.Rule.disabled(this.remaining));
            this.status = Component.empty();
            this.stopPreview();
            this.init();
        }).active = this.editable();
        this.addButton(
                DETAIL_X + 76 + resetWidth,
                358,
                this.font.width(common("apply")) + 20,
                common("apply"),
                button -> this.apply()
        );
        // Widgets at y 66 or lower are the form and get shifted; the toolbar row at y 16 stays.
        // The scope list is bound after this loop, so its widgets are not moved here and it gets
        // the offset through focusOffset instead.
        if (this.parent instanceof final CobbleTrainerEditorScreen trainer) {
            // Move the form widgets into the trainer editor's sound panel
            for (final GuiEventListener child : this.children())
                if (child instanceof AbstractWidget widget && widget.getY() >= 66) {
                    widget.setX(widget.getX() + this.formOffsetX());
                    widget.setY(widget.getY() + FORM_Y);
                }
            trainer.addSoundNavigation(widget -> this.addRenderableWidget(widget), this::leaveToCategory);
        }
        this.scopeLabels.focusOffset(this.formX(), this.formY());
        // Entry 0 is global and entry i is round i - 1, so picking entry 2 edits round index 1,
        // labelled "round 2".
        this.scopeLabels.bind(this, renderable -> this.addRenderableWidget(renderable), tr("scope"), index -> {
            if (!this.syncRule(true)) return;
            this.scope = index - 1;
            this.status = Component.empty();
            this.stopPreview();
            this.init();
        });
    }

    /**
     * Applies the draft and returns to the parent before running the navigation, so the navigation
     * acts on the parent screen.
     */
    private void leaveToCategory(final Runnable navigate) {
        if (this.confirmation.isOpen() || !this.syncRule(true) || this.minecraft == null) return;
        this.stopPreview();
        this.onApply.accept(this.draft);
        this.minecraft.setScreen(this.parent);
        navigate.run();
    }

    private void openSoundPicker() {
        // Numbers are checked but the sound is not, since choosing a sound is the reason to open
        // the picker.
        if (!this.syncRule(false) || this.minecraft == null) return;
        this.stopPreview();
        final var current = this.selectedRule();
        this.minecraft.setScreen(new EditorSoundPickerScreen(
                this,
                current.sound(),
                current.volume(),
                current.pitch(),
                value -> {
                    // The picker's sound, volume and pitch replace the rule while enabled, stop
                    // and loop keep their current values; Minecraft runs init again when this
                    // screen is shown, and it reloads the fields from this rule.
                    this.selectedSound = value.sound();
                    this.putRule(new TrainerBattleSoundConfig.Rule(
                            this.remaining,
                            this.enabled,
                            value.sound(),
                            value.volume(),
                            value.pitch(),
                            this.stopBeforePlay,
                            this.loop
                    ));
                }
        ));
    }

    /**
     * Called from init and from every frame in render, so the list follows round count and editor
     * height; the height never drops below 1.
     */
    private void configureScopeLabels() {
        final ArrayList<DrmLabelList.Entry> entries = new ArrayList<>();
        entries.add(new DrmLabelList.Entry(tr("global"), Component.empty(), ItemStack.EMPTY, true));
        for (int index = 0; index < this.draft.rounds().size(); index++)
            entries.add(new DrmLabelList.Entry(tr("round", index + 1), Component.empty(), ItemStack.EMPTY, true));
        this.scopeLabels.navigation(true);
        this.scopeLabels.entries(entries);
        this.scopeLabels.bounds(this.font, SCOPE_X, 84, SCOPE_WIDTH, Math.max(
                1,
                this.editorHeight() - this.formY() - 122
        ));
    }

    /**
     * Zero when standalone, so the shifts in render and the mouse handlers have no effect.
     */
    private int formY() {
        return this.parent instanceof CobbleTrainerEditorScreen ? FORM_Y : 0;
    }

    private int formX() {
        return this.parent instanceof CobbleTrainerEditorScreen ? this.formOffsetX() : 0;
    }

    /**
     * The current form is stored first so edits survive the mode change.
     */
    private void changeMode(final String mode) {
        if (!this.syncRule(true)) return;
        final var old = this.draft.rounds().get(this.scope);
        TrainerBattleSoundConfig config = old.config();
        // A round switched to custom with no rules of its own starts from the global config;
        // otherwise its previous config is kept, so switching away and back restores it.
        if (mode.equals("custom") && config.rules().isEmpty()) config = this.draft.global();
        this.draft = this.draft.withRound(this.scope, new TrainerBattleSoundConfig.RoundOverride(mode, config));
        this.status = Component.empty();
        this.stopPreview();
        this.init();
    }

    /**
     * Global is always editable, a round only in custom mode.
     */
    private boolean editable() {
        return this.scope < 0 || this.draft.rounds().get(this.scope).mode().equals("custom");
    }

    private TrainerBattleSoundConfig effective() {
        return this.scope < 0
                ? this.draft.global()
                : this.draft.rounds().get(this.scope).resolve(this.draft.global());
    }

    /**
     * No rule for this count yields a disabled placeholder, so callers never get null.
     */
    private TrainerBattleSoundConfig.Rule selectedRule() {
        final var rule = this.effective().rule(this.remaining);
        return rule == null ? TrainerBattleSoundConfig.Rule.disabled(this.remaining) : rule;
    }

    /**
     * Edits to a round always write its own config, never the resolved one, and set its mode to
     * custom.
     */
    private void putRule(final TrainerBattleSoundConfig.Rule value) {
        if (this.scope < 0) this.draft = this.draft.withGlobal(this.draft.global().withRule(value));
        else {
            this.draft = this.draft.withRound(this.scope, new TrainerBattleSoundConfig.RoundOverride(
                    "custom",
                    this.draft.rounds().get(this.scope).config().withRule(value)
            ));
        }
    }

    private boolean syncRule(final boolean validate) {
        // Nothing to read when the scope is read-only or the fields are not built yet, so callers
        // may go ahead.
        if (!this.editable() || this.volumeField == null) return true;
        final String sound = this.selectedSound.trim();
        final float volume;
        final float pitch;
        try {
            volume = Float.parseFloat(this.volumeField.getValue());
            pitch = Float.parseFloat(this.pitchField.getValue());
            // Accepts volume 0 to 4 and pitch 0.05 to 4 and rejects NaN and infinity; "4.5" or
            // "abc" both end in the same invalid_numbers status.
            if (
                    !Float.isFinite(volume)
                            || !Float.isFinite(pitch)
                            || volume < 0.0F
                            || volume > 4.0F
                            || pitch < 0.05F
                            || pitch > 4.0F
            ) throw new NumberFormatException();
        } catch (final NumberFormatException exception) {
            this.status = tr("invalid_numbers");
            return false;
        }
        // Only an enabled rule needs a sound; a disabled rule may keep a blank or unparsable name.
        if (validate && this.enabled && (sound.isBlank() || ResourceLocation.tryParse(sound) == null)) {
            this.status = tr("invalid_sound");
            return false;
        }
        final var value = new TrainerBattleSoundConfig.Rule(
                this.remaining,
                this.enabled,
                sound,
                volume,
                pitch,
                this.stopBeforePlay,
                this.loop
        );
        // An equal rule is not stored again, so the draft object stays the same.
        if (!value.equals(this.selectedRule())) this.putRule(value);
        return true;
    }

    private void preview() {
        // Stops any earlier preview first so only one plays; a null result from play shows
        // missing_sound.
        if (!this.syncRule(true)) return;
        this.stopPreview();
        final var rule = this.selectedRule();
        this.preview = ClientSoundCatalog.play(rule.sound(), rule.volume(), rule.pitch(), rule.loop());
        this.status = this.preview == null ? tr("missing_sound") : tr("preview_help");
    }

    private void stopPreview() {
        ClientSoundCatalog.stop(this.preview);
        this.preview = null;
    }

    /**
     * Unlike closing, this hands the draft to onApply; invalid input keeps the screen open with
     * the error shown.
     */
    private void apply() {
        if (!this.syncRule(true)) return;
        this.onApply.accept(this.draft);
        this.closeImmediately();
    }

    private EditBox field(
            final int x,
            final int y,
            final int width,
            final int max,
            final Component label,
            final String value
    ) {
        // Height is ROW_HEIGHT - 4, which is 18 pixels.
        final var field = DrmEditorUi.textField(this.font, x, y, width, ROW_HEIGHT - 4, label);
        field.setMaxLength(max);
        field.setValue(value);
        return this.addRenderableWidget(field);
    }

    private Button addButton(
            final int x,
            final int y,
            final int width,
            final Component text,
            final Button.OnPress action
    ) {
        return this.addRenderableWidget(DrmEditorUi.button(x, y, width, 20, text, action));
    }

    /**
     * Everything is drawn at renderScale and the mouse is converted into the same editor space.
     * Labels are recorded into region sets each frame, so beginFrame drops last frame's regions
     * first.
     */
    @Override
    public void render(final GuiGraphics context, final int mouseX, final int mouseY, final float delta) {
        this.labelRegions.beginFrame();
        this.formLabels.beginFrame();
        this.renderingForm = false;
        final double scale = this.renderScale();
        final int mx = (int) AddonEditorViewport.toEditorMouse(mouseX, scale);
        final int my = (int) AddonEditorViewport.toEditorMouse(mouseY, scale);
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        DrmEditorUi.backdrop(context, this.editorWidth(), this.editorHeight(), 0xE010141A);
        DrmEditorUi.mainPanel(
                context,
                6,
                6,
                this.editorWidth() - 12,
                this.editorHeight() - 12,
                0xE8171D25
        );
        DrmEditorUi.topbarDivider(context, this.editorWidth());
        this.label(context, this.title, 248, 20, this.editorWidth() - 270);
        final boolean trainerNavigation = this.parent instanceof CobbleTrainerEditorScreen;
        // The translate matches the shift init gives form widgets; it is popped before the status
        // line, which stays in unshifted space.
        if (this.parent instanceof final CobbleTrainerEditorScreen trainer) {
            trainer.renderSoundNavigation(context);
            context.pose().pushPose();
            context.pose().translate(this.formOffsetX(), FORM_Y, 0.0F);
        }
        this.renderingForm = true;
        this.configureScopeLabels();
        // The scope list gets the mouse minus the form offset because it is drawn inside the
        // translated area.
        this.scopeLabels.draw(context, this.font, this.scope + 1, mx - this.formX(), my - this.formY());
        DrmEditorUi.horizontalDivider(context, 22, 60, this.editorWidth() - 44 - this.formOffsetX());
        DrmEditorUi.verticalDivider(
                context,
                210,
                66,
                this.editorHeight() - 122 - FORM_Y
        );
        this.label(context, tr("scope"), SCOPE_X, 68, SCOPE_WIDTH);
        this.label(
                context,
                this.scope < 0 ? tr("global") : tr("editing_round", this.scope + 1),
                DETAIL_X,
                68,
                this.formWidth()
        );
        if (this.scope < 0)
            this.label(context, tr("global_help"), DETAIL_X, 88, this.formWidth());
        this.label(context, tr("remaining"), DETAIL_X, 116, this.formWidth());
        DrmEditorUi.drawRowLabel(
                context,
                this.font,
                tr("sound"),
                DETAIL_X,
                198,
                96 + 10,
                ROW_HEIGHT - 4,
                DrmEditorUi.textColor()
        );
        DrmEditorUi.drawRowLabel(
                context,
                this.font,
                tr("volume"),
                DETAIL_X,
                230,
                96 + 10,
                ROW_HEIGHT - 4,
                DrmEditorUi.textColor()
        );
        DrmEditorUi.drawRowLabel(
                context,
                this.font,
                tr("pitch"),
                DETAIL_X,
                258,
                96 + 10,
                ROW_HEIGHT - 4,
                DrmEditorUi.textColor()
        );
        if (trainerNavigation) context.pose().popPose();
        this.renderingForm = false;
        this.label(context, this.status, 22 + 102, this.editorHeight() - 30, this.editorWidth() - 248);
        // A far-off mouse position keeps widgets from showing hover under the open flyout.
        super.render(context, this.confirmation.isOpen() ? -10_000 : mx, this.confirmation.isOpen() ? -10_000 : my, delta);
        if (this.confirmation.isOpen()) {
            DrmEditorUi.beginFlyout(context, this.editorWidth(), this.editorHeight());
            try {
                this.confirmation.render(
                        context,
                        this.font,
                        this.editorWidth(),
                        this.editorHeight(),
                        mx,
                        my
                );
            } finally {
                // Ending the flyout in finally keeps the drawing state balanced even if the
                // flyout's render throws.
                EditorFlyoutUi.end(context);
            }
        }
        DrmEditorUi.renderHover(
                this.hoverText,
                context,
                this.font,
                mx,
                my,
                this.editorWidth(),
                this.editorHeight(),
                this.confirmation.isOpen()
        );
        // Matches the pushPose that applied the scale.
        context.pose().popPose();
    }

    /**
     * Picks the region set by renderingForm so clicks on form labels are later tested with the
     * form offset subtracted.
     */
    private void label(
            final GuiGraphics context,
            final Component text,
            final int x,
            final int y,
            final int width
    ) {
        (this.renderingForm ? this.formLabels : this.labelRegions).draw(
                context,
                this.font,
                text,
                x,
                y,
                width,
                ROW_HEIGHT - 4,
                DrmEditorUi.textColor()
        );
    }

    private void wrapped(
            final GuiGraphics context,
            final Component text,
            final int x,
            final int y,
            final int width,
            final int maxLines
    ) {
        // Allows 11 pixels a line with a 10-pixel floor; three lines give 33, zero lines give 10.
        this.formLabels.draw(
                context,
                this.font,
                text,
                x,
                y,
                width,
                Math.max(10, maxLines * 11),
                DrmEditorUi.mutedTextColor()
        );
    }

    /**
     * Screen-space clicks are divided by renderScale to match drawing. The flyout gets first
     * claim, then page labels, form labels and the scope list, the last two with the form offset
     * removed.
     */
    @Override
    public boolean mouseClicked(final double x, final double y, final int button) {
        final double mx = x / this.renderScale();
        final double my = y / this.renderScale();
        if (this.confirmation.isOpen())
            return this.confirmation.mouseClicked(mx, my, button, this.editorWidth(), this.editorHeight());
        if (
                this.labelRegions.click(mx, my, button)
                        || this.formLabels.click(mx - this.formX(), my - this.formY(), button)
                        || this.scopeLabels.click(mx - this.formX(), my - this.formY(), button)
        ) return true;
        final int index = this.scopeLabels.at(mx - this.formX(), my - this.formY());
        // A left click on a scope entry switches scope like the list's own callback; with invalid
        // input the click is still consumed and the scope stays.
        if (button == 0 && index >= 0) {
            if (!this.syncRule(true)) return true;
            this.scope = index - 1;
            this.status = Component.empty();
            this.stopPreview();
            this.init();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(
            final double x,
            final double y,
            final int button,
            final double dx,
            final double dy
    ) {
        // While the flyout is open it gets every drag, in editor coordinates.
        if (this.confirmation.isOpen()) {
            this.confirmation.drag(x / this.renderScale(), y / this.renderScale(), button);
            return true;
        }
        if (this.confirmation.isOpen()) return true;
        final double mx = x / this.renderScale();
        final double my = y / this.renderScale();
        if (
                this.labelRegions.drag(mx, my, button)
                        || this.formLabels.drag(mx - this.formX(), my - this.formY(), button)
                        || this.scopeLabels.drag(mx - this.formX(), my - this.formY(), button)
        ) return true;
        // Deltas are scaled too so widget drags move at the same rate as the drawing.
        return super.mouseDragged(
                x / this.renderScale(),
                y / this.renderScale(),
                button,
                dx / this.renderScale(),
                dy / this.renderScale()
        );
    }

    @Override
    public boolean mouseReleased(final double x, final double y, final int button) {
        // Releases go to the flyout while it is open, otherwise to the first region set that holds
        // the drag.
        if (this.confirmation.isOpen()) {
            this.confirmation.release(button);
            return true;
        }
        if (
                this.labelRegions.release(button)
                        || this.formLabels.release(button)
                        || this.scopeLabels.release(button)
        ) return true;
        return this.confirmation.isOpen()
                || super.mouseReleased(x / this.renderScale(), y / this.renderScale(), button);
    }

    @Override
    public boolean mouseScrolled(
            final double x,
            final double y,
            final double horizontal,
            final double vertical
    ) {
        // Wheel input reaches page labels, form labels, the scope list, then the widgets, stopping
        // at the first that uses it.
        if (this.confirmation.isOpen()) {
            this.confirmation.wheel(x / this.renderScale(), y / this.renderScale(), vertical);
            return true;
        }
        if (this.confirmation.isOpen()) return true;
        final double mx = x / this.renderScale();
        final double my = y / this.renderScale();
        return this.labelRegions.wheel(mx, my, vertical)
                || this.formLabels.wheel(mx - this.formX(), my - this.formY(), vertical)
                || this.scopeLabels.wheel(mx - this.formX(), my - this.formY(), vertical)
                || super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(final int key, final int scan, final int modifiers) {
        // While the flyout is open, keys go only to it, so Escape does not reach this screen's
        // onClose.
        return this.confirmation.isOpen()
                ? this.confirmation.keyPressed(key, scan, modifiers)
                : super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(final char chr, final int modifiers) {
        // Typed characters are swallowed while the flyout is open so text fields underneath do not
        // change.
        return this.confirmation.isOpen() || super.charTyped(chr, modifiers);
    }

    @Override
    public void resize(final Minecraft minecraft, final int width, final int height) {
        // Minecraft's resize rebuilds the widgets through init, which reloads fields from the
        // draft, so typed values are stored first; the sound is not validated here, and invalid
        // numbers are lost because nothing is stored.
        this.syncRule(false);
        super.resize(minecraft, width, height);
    }

    @Override
    public void removed() {
        // Minecraft calls removed when another screen replaces this one, so the preview never
        // outlives the screen.
        this.stopPreview();
    }

    @Override
    public void onClose() {
        // Closes at once only when the form is valid and nothing changed; otherwise the flyout
        // asks, and discarding closes without calling onApply.
        final boolean valid = this.syncRule(false);
        if (valid && this.draft.equals(this.original)) this.closeImmediately();
        else {
            this.confirmation.open(
                    Component.translatable("screen.cobble_npc.confirm.unsaved.title"),
                    Component.translatable("screen.cobble_npc.confirm.unsaved.message"),
                    common("discard"),
                    common("cancel"),
                    this::closeImmediately
            );
        }
    }

    /**
     * Goes back to the parent without handing the draft to onApply.
     */
    private void closeImmediately() {
        this.stopPreview();
        if (this.minecraft != null) this.minecraft.setScreen(this.parent);
    }

    /**
     * render draws its own backdrop, so the standard background is skipped.
     */
    @Override
    public void renderBackground(
            final GuiGraphics context,
            final int mouseX,
            final int mouseY,
            final float delta
    ) {
    }

    public void renderTransparentBackground(final GuiGraphics context) {
    }

    public void clearFocus() {
    }

    /**
     * The game keeps running while this editor is shown.
     */
    public boolean isPauseScreen() {
        return false;
    }

    private double renderScale() {
        return AddonEditorViewport.renderScale(this.width, this.height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(this.width, this.renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(this.height, this.renderScale());
    }

    private int formOffsetX() {
        return this.parent instanceof final CobbleTrainerEditorScreen trainer
                ? trainer.soundFormOffsetX()
                : 0;
    }

    /**
     * Capped at 440; standalone with editor width 700 gives 700 - 218 - 22 = 460, so 440.
     */
    private int formWidth() {
        return Math.min(
                440,
                this.editorWidth() - DETAIL_X - SCOPE_X - (this.parent instanceof CobbleTrainerEditorScreen
                        ? this.formOffsetX()
                        : 0)
        );
    }

    private static Component tr(final String suffix, final Object... args) {
        return Component.translatable("screen.cobble_npc.battle_sound." + suffix, args);
    }

    private static Component common(final String suffix) {
        return Component.translatable("screen.cobble_npc.common." + suffix);
    }

    /**
     * Snapshot of the whole edit; each with-method returns a new Draft.
     */
    record Draft(
            TrainerBattleSoundConfig global,
            List<TrainerBattleSoundConfig.RoundOverride> rounds
    ) {
        Draft {
            // A null global becomes an empty config so readers never see null.
            global = global == null ? TrainerBattleSoundConfig.empty() : global;
            // List.copyOf gives an unmodifiable copy and throws on a null list or null elements.
            rounds = List.copyOf(rounds);
        }

        Draft withGlobal(final TrainerBattleSoundConfig value) {
            return new Draft(value, this.rounds);
        }

        Draft withRound(final int index, final TrainerBattleSoundConfig.RoundOverride value) {
            // index must be an existing round, or set throws IndexOutOfBoundsException.
            final var next = new ArrayList<>(this.rounds);
            next.set(index, value);
            return new Draft(this.global, next);
        }
    }
}
