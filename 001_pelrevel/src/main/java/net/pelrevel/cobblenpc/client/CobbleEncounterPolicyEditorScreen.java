/*
 * Client screen for editing a trainer's encounter availability: mode, scope, when an encounter
 * counts as used, and a cooldown in ticks. The constructor copies the incoming policy's
 * availability into plain fields, and init() builds flyout buttons and a text field from them.
 * Each flyout choice writes its field and calls init() again, so button labels always reflect the
 * current state. Any cooldown check that fails blocks both changes and saving. Drawing and mouse
 * input run in a scaled editor space, and an open confirmation or option flyout takes input before
 * the widgets behind it.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorUiScale;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CobbleEncounterPolicyEditorScreen extends Screen {
    private static final int PANEL_WIDTH = 560;
    private static final int PANEL_HEIGHT = 320;

    private final Screen parent;
    private final DrmOptionFlyout flyout = new DrmOptionFlyout();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private final Consumer<CobbleTrainerOptions.EncounterPolicy> onSave;

    /**
     * Kept whole so saving can carry rematch and cooldown forward unchanged; only the availability
     * part is edited here.
     */
    private CobbleTrainerOptions.EncounterPolicy policy;
    private String availabilityMode;
    private String availabilityScope;
    private String markUsedOn;
    private int cooldownValue;
    /**
     * Set on any user change and never cleared; while true, closing asks for confirmation instead
     * of leaving at once.
     */
    private boolean dirty;
    /**
     * True only while init writes the stored number into the field; the responder ignores changes
     * while it is set.
     */
    private boolean fillingCooldown;
    /**
     * Shown in red just above the action row whenever its text is non-empty.
     */
    private Component validationStatus = Component.empty();
    private EditBox cooldownTicks;

    CobbleEncounterPolicyEditorScreen(
            Screen parent,
            CobbleTrainerOptions.EncounterPolicy initial,
            Consumer<CobbleTrainerOptions.EncounterPolicy> onSave
    ) {
        super(Component.translatable("screen.cobble_npc.encounter_policy.title"));
        this.parent = parent;
        this.onSave = onSave;
        // A null initial policy falls back to defaults, so the availability reads below never see
        // null.
        this.policy = initial == null ? CobbleTrainerOptions.EncounterPolicy.defaults() : initial;
        CobbleTrainerOptions.Availability availability = policy.availability();
        this.availabilityMode = availability.mode();
        this.availabilityScope = availability.scope();
        this.markUsedOn = availability.completeOn();
        this.cooldownValue = availability.cooldownTicks();
    }

    @Override
    protected void init() {
        // init() is re-run after every flyout choice, so old widgets must be removed first or each
        // rebuild would stack another set.
        clearWidgets();
        flyout.close();
        Layout layout = layout();
        int labelX = layout.x() + 20;
        int controlX = layout.x() + 210;
        // Controls start 210 px into the panel; with the full 560 px panel this gives 220, and a
        // 376 px panel gives 144.
        int controlW = Math.min(220, layout.width() - 232);
        int y = layout.y() + 66;

        addButton(controlX, y, controlW, valueText("availability", availabilityMode), button -> flyout.open(
                font,
                tr("screen.cobble_npc.encounter_policy.availability_label"),
                availabilityMode,
                List.of(
                        option("always", "availability.always", true),
                        option("once", "availability.once", true),
                        option("cooldown", "availability.cooldown", true)
                ),
                button.getX(),
                button.getY(),
                editorWidth(),
                editorHeight(),
                value -> {
                    // Leaving cooldown mode first validates the typed ticks, so a bad value stays
                    // on screen with its error instead of being silently dropped.
                    if ("cooldown".equals(availabilityMode) && !syncCooldownStrict()) {
                        return;
                    }
                    availabilityMode = value;
                    dirty = true;
                    validationStatus = Component.empty();
                    init();
                }
        ));

        addButton(controlX, y + 34, controlW, valueText("scope", availabilityScope), button -> flyout.open(
                font,
                tr("screen.cobble_npc.encounter_policy.scope_label"),
                availabilityScope,
                List.of(
                        option("player", "scope.player", true),
                        option("global", "scope.global", true)
                ),
                button.getX(),
                button.getY(),
                editorWidth(),
                editorHeight(),
                value -> {
                    // Validation also stores the typed ticks into cooldownValue; without it, the
                    // init() rebuild would refill the field from the old number and lose the
                    // user's edit.
                    if (!syncCooldownStrict()) {
                        return;
                    }
                    availabilityScope = value;
                    dirty = true;
                    init();
                }
        ));

        addButton(controlX, y + 68, controlW, valueText("mark_used_on", markUsedOn), button -> flyout.open(
                font,
                tr("screen.cobble_npc.encounter_policy.mark_used_on_label"),
                markUsedOn,
                List.of(
                        option("win", "mark.win", true),
                        option("battle_end", "mark.battle_end", true)
                ),
                button.getX(),
                button.getY(),
                editorWidth(),
                editorHeight(),
                value -> {
                    if (!syncCooldownStrict()) {
                        return;
                    }
                    markUsedOn = value;
                    dirty = true;
                    init();
                }
        ));

        cooldownTicks = DrmEditorUi.textField(font, controlX, y + 102, 96, 20,
                tr("screen.cobble_npc.encounter_policy.cooldown_ticks"));
        // Ten characters can still exceed int range, for example 9999999999; parseInteger then
        // returns null and validation reports the error.
        cooldownTicks.setMaxLength(10);
        fillingCooldown = true;
        cooldownTicks.setValue(Integer.toString(cooldownValue));
        fillingCooldown = false;
        cooldownTicks.setHint(tr("screen.cobble_npc.encounter_policy.cooldown_ticks"));
        // Editable only in cooldown mode; because mode changes re-run init(), this flag follows
        // the current choice.
        cooldownTicks.active = "cooldown".equals(availabilityMode);
        cooldownTicks.setResponder(value -> {
            if (!fillingCooldown) {
                dirty = true;
                validationStatus = Component.empty();
            }
        });
        addRenderableWidget(cooldownTicks);

        int actionY = layout.y() + layout.height() - 34;
        addButton(layout.x() + 16, actionY, 92, tr("screen.cobble_npc.common.close"), button -> onClose());
        addButton(layout.x() + layout.width() - 92 - 16, actionY, 92,
                tr("screen.cobble_npc.common.save"), button -> saveAndClose());
    }

    /**
     * Validation runs first, so an invalid cooldown keeps the screen open with the error shown.
     * Saving then closes without the unsaved-changes prompt.
     */
    private void saveAndClose() {
        if (!syncCooldownStrict()) {
            return;
        }
        CobbleTrainerOptions.Availability availability = new CobbleTrainerOptions.Availability(
                availabilityMode,
                availabilityScope,
                markUsedOn,
                cooldownValue
        );
        // Rematch and cooldown come from the current policy unchanged, while the last two
        // arguments are fixed values set on every save.
        this.policy = new CobbleTrainerOptions.EncounterPolicy(
                policy.rematch(),
                policy.cooldown(),
                availability,
                "stay",
                true
        );
        if (onSave != null) {
            onSave.accept(policy);
        }
        closeImmediately();
    }

    /**
     * Returns true without checks unless the mode is cooldown and the field exists; it is null
     * until the first init(). For example, "1200" stores 1200, while "abc" or "-5" sets the error,
     * focuses the field and returns false so the caller stops.
     */
    private boolean syncCooldownStrict() {
        if (!"cooldown".equals(availabilityMode) || cooldownTicks == null) {
            return true;
        }
        Integer parsed = parseInteger(cooldownTicks.getValue());
        if (parsed == null || parsed < 0) {
            validationStatus = tr("screen.cobble_npc.encounter_policy.error.cooldown");
            cooldownTicks.setFocused(true);
            return false;
        }
        cooldownValue = parsed;
        validationStatus = Component.empty();
        return true;
    }

    private DrmOptionFlyout.Option option(String value, String suffix, boolean enabled) {
        return new DrmOptionFlyout.Option(
                value,
                tr("screen.cobble_npc.encounter_policy.value." + suffix),
                enabled
        );
    }

    /**
     * For key "availability" and value "once", the label is built from
     * "...encounter_policy.availability" with "...value.availability.once" as its argument.
     * Unknown keys use the raw value as the suffix.
     */
    private Component valueText(String key, String value) {
        String valueKey = switch (key) {
            case "availability" -> "availability." + value;
            case "scope" -> "scope." + value;
            case "mark_used_on" -> "mark." + value;
            default -> value;
        };
        return tr("screen.cobble_npc.encounter_policy." + key, tr("screen.cobble_npc.encounter_policy.value." + valueKey));
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Mouse positions are converted into the same scaled editor space that the pose scale
        // below applies to drawing.
        double scale = renderScale();
        int mx = (int) Math.round(EditorUiScale.toEditorMouse(mouseX, scale));
        int my = (int) Math.round(EditorUiScale.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        renderEditor(context, mx, my, delta);
        context.pose().popPose();
    }

    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        Layout layout = layout();
        int labelX = layout.x() + 20;
        int y = layout.y() + 66;
        DrmEditorUi.backdrop(context, editorWidth(), editorHeight(), 0xe010141a);
        DrmEditorUi.mainPanel(context, layout.x(), layout.y(), layout.width(), layout.height(), 0xff151a21);
        DrmEditorUi.drawText(context, font, title, layout.x() + 16, layout.y() + 16, 0xfff1f4f8);
        DrmEditorUi.drawText(context, font,
                tr("screen.cobble_npc.encounter_policy.encounter_only_help"),
                layout.x() + 16, layout.y() + 38, 0xff8f9aaa);

        // Labels sit 6 px below each control row (y, y+34, y+68, y+102 in init) to centre them on
        // the 20 px tall controls.
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.encounter_policy.availability_label"), labelX, y + 6, 0xffb8c2d0);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.encounter_policy.scope_label"), labelX, y + 40, 0xffb8c2d0);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.encounter_policy.mark_used_on_label"), labelX, y + 74, 0xffb8c2d0);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.encounter_policy.cooldown_ticks"), labelX, y + 108, 0xffb8c2d0);
        DrmEditorUi.horizontalDivider(context, layout.x() + 16, y + 132, layout.width() - 32);
        DrmEditorUi.drawText(context, font,
                tr("screen.cobble_npc.encounter_policy.after_actions_help"),
                labelX, y + 154, 0xff8f9aaa);

        if (!validationStatus.getString().isEmpty()) {
            DrmEditorUi.drawText(context, font,
                    font.plainSubstrByWidth(validationStatus.getString(), layout.width() - 32),
                    layout.x() + 16, layout.y() + layout.height() - 54, 0xffff7777);
        }

        boolean modal = flyout.isOpen() || confirmation.isOpen();
        // While a flyout or confirmation is open, widgets behind it get a far off-screen mouse
        // position so they show no hover.
        super.render(context, modal ? -10_000 : mouseX, modal ? -10_000 : mouseY, delta);
        if (modal) {
            EditorFlyoutUi.begin(context, editorWidth(), editorHeight());
            // The finally block makes sure end() is called even if flyout drawing throws.
            try {
                // The confirmation takes precedence, matching the order used for mouse and key
                // input.
                if (confirmation.isOpen()) {
                    confirmation.render(context, font, editorWidth(), editorHeight(), mouseX, mouseY);
                } else {
                    flyout.render(context, font, mouseX, mouseY);
                }
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        double mx = EditorUiScale.toEditorMouse(mouseX, scale);
        double my = EditorUiScale.toEditorMouse(mouseY, scale);
        // Open overlays take the click and return their own result, so widgets underneath cannot
        // be clicked through them.
        if (confirmation.isOpen()) {
            return confirmation.mouseClicked(mx, my, button, editorWidth(), editorHeight());
        }
        if (flyout.isOpen()) {
            return flyout.mouseClicked(mx, my, button);
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(
            double mouseX,
            double mouseY,
            double horizontalAmount,
            double verticalAmount
    ) {
        double scale = renderScale();
        double mx = EditorUiScale.toEditorMouse(mouseX, scale);
        double my = EditorUiScale.toEditorMouse(mouseY, scale);
        // Only the option flyout handles scrolling; if it doesn't use the scroll, the screen's
        // widgets get it.
        if (flyout.isOpen() && flyout.mouseScrolled(mx, my, verticalAmount)) {
            return true;
        }
        return super.mouseScrolled(mx, my, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key codes need no scaling; with an overlay open, keys such as Escape go to it instead of
        // closing the screen.
        if (confirmation.isOpen()) {
            return confirmation.keyPressed(keyCode, scanCode, modifiers);
        }
        if (flyout.isOpen()) {
            return flyout.keyPressed(keyCode);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics context) {
    }

    @Override
    public void clearFocus() {
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while the editor is open.
        return false;
    }

    @Override
    public void onClose() {
        if (dirty) {
            // Only the discard action is wired to closing here; the cancel label is just passed to
            // the confirmation.
            confirmation.open(
                    tr("screen.cobble_npc.confirm.unsaved.title"),
                    tr("screen.cobble_npc.confirm.unsaved.message"),
                    tr("screen.cobble_npc.common.discard"),
                    tr("screen.cobble_npc.common.cancel"),
                    this::closeImmediately
            );
            return;
        }
        closeImmediately();
    }

    private void closeImmediately() {
        // The client reference is null before the screen is initialized; in that case nothing
        // happens.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.button(x, y, width, 20, label, action));
    }

    private Layout layout() {
        // The panel keeps at least a 12 px margin and is centred: an 800x600 editor gives 560x320
        // at (120,140), while 400x300 gives 376x276 at (12,12).
        int width = Math.min(PANEL_WIDTH, editorWidth() - 24);
        int height = Math.min(PANEL_HEIGHT, editorHeight() - 24);
        return new Layout((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
    }

    private double renderScale() {
        return EditorUiScale.renderScale(width, height);
    }

    private int editorWidth() {
        return EditorUiScale.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return EditorUiScale.editorHeight(height, renderScale());
    }

    /**
     * Blank or null text gives null rather than zero, and surrounding spaces are trimmed, so " 200
     * " parses as 200. Values that overflow int also return null through the caught exception.
     */
    private static Integer parseInteger(String value) {
        try {
            return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    private record Layout(int x, int y, int width, int height) {
    }
}
