/*
 * Lets the user edit a battle actor's body pose one part and one rotation axis at a time, with a
 * live, draggable and zoomable preview of the entity. Edits go into workingPose, which starts as
 * the actor's pose. Each axis has a slider and a text field that update each other through
 * syncingControls, and init rebuilds every widget whenever the selected part or a preset changes.
 * Drawing is scaled by AddonEditorViewport, so every mouse handler converts screen coordinates
 * into editor coordinates first. Save hands workingPose to saveAction and returns to the parent
 * screen; cancel and close return without calling it.
 */
package net.pelrevel.cobblenpc.client;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.pelrevel.cobblenpc.BattlePoseWorkbenchModel;
import net.pelrevel.cobblenpc.BattlePoseWorkbenchPreviewLayout;
import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

final class BattlePoseWorkbenchScreen extends Screen {
    /**
     * Bounds for the preview zoom, applied on construction, on view reset and on every scroll
     * step.
     */
    private static final float MIN_PREVIEW_SCALE = 36.0F;
    private static final float MAX_PREVIEW_SCALE = 180.0F;

    private final Screen parent;
    private final Supplier<Entity> previewEntity;
    private final Consumer<BattlePresentationData.BodyPose> saveAction;
    /**
     * Snapshot of the incoming actor, kept so cancel can restore the pose and resetPreviewView can
     * restore the camera.
     */
    private final BattlePresentationData.BodyPose originalPose;
    private final float originalActorYaw;
    private final float originalActorPitch;
    private final float originalActorScale;
    /**
     * Both maps are keyed by axis and refilled on every init; the slider and field handlers use
     * them to find each other's widget.
     */
    private final Map<BattlePoseWorkbenchModel.Axis, AngleSlider> sliders = new EnumMap<>(BattlePoseWorkbenchModel.Axis.class);
    private final Map<BattlePoseWorkbenchModel.Axis, EditBox> angleFields = new EnumMap<>(BattlePoseWorkbenchModel.Axis.class);

    private BattlePresentationData.BodyPose workingPose;
    private BattlePoseWorkbenchModel.Part selectedPart = BattlePoseWorkbenchModel.Part.RIGHT_ARM;
    private float previewYaw;
    private float previewPitch;
    private float previewScale;
    /**
     * The entity last measured by stablePreviewHeight, so its height is read again only when the
     * supplier returns a different instance.
     */
    private Entity cachedPreviewEntity;
    private float cachedPreviewEntityHeight = 1.8F;
    /**
     * Guard against feedback loops: setting a field's text fires its responder, which would write
     * the value back into workingPose and touch the slider again.
     */
    private boolean syncingControls;
    /**
     * Set by a left click inside the preview and cleared on any mouse release; while set, drags
     * rotate the preview instead of reaching widgets.
     */
    private boolean draggingPreview;

    BattlePoseWorkbenchScreen(Screen parent,
                              BattlePresentationData.Actor actor,
                              Supplier<Entity> previewEntity,
                              Consumer<BattlePresentationData.BodyPose> saveAction) {
        super(Component.translatable("screen.cobble_npc.pose_workbench.title"));
        this.parent = parent;
        this.previewEntity = previewEntity;
        this.saveAction = saveAction;
        // A missing actor or a missing pose falls back to the neutral pose.
        this.originalPose = actor == null || actor.pose() == null
                ? BattlePresentationData.BodyPose.neutral()
                : actor.pose();
        this.workingPose = this.originalPose;
        // Camera defaults used when no actor is given.
        this.originalActorYaw = actor == null ? 180.0F : actor.yaw();
        this.originalActorPitch = actor == null ? -8.0F : actor.pitch();
        this.originalActorScale = actor == null ? 72.0F : actor.scale();
        this.previewYaw = this.originalActorYaw;
        this.previewPitch = this.originalActorPitch;
        // The preview is drawn larger than the actor's own scale: 72 gives 118.8, while a scale of
        // 20 gives 33 and is clamped up to 36.
        this.previewScale = clamp(this.originalActorScale * 1.65F, MIN_PREVIEW_SCALE, MAX_PREVIEW_SCALE);
    }

    @Override
    protected void init() {
        // init runs again on every part or preset click, so the old widgets and the map entries
        // pointing at them are dropped first.
        this.clearWidgets();
        this.sliders.clear();
        this.angleFields.clear();
        Layout layout = this.layout();
        // The shared navigation bar gets this screen's toolbar-button factory and
        // commitAngleFields as its callbacks.
        DrmEditorUi.addNavigation(this, this::addToolbarButton, this::commitAngleFields);

        // Cancel and Save sit at the right edge of the top bar, each 92 wide with a 6-pixel gap
        // between them.
        this.addButton(layout.width() - 206, 16, 92,
                tr("screen.cobble_npc.pose_workbench.cancel"),
                button -> this.cancel());
        this.addButton(layout.width() - 108, 16, 92,
                tr("screen.cobble_npc.pose_workbench.save"),
                button -> this.save());

        int x = layout.partsX() + 12;
        int width = layout.partsW() - 24;
        int y = layout.bodyY() + 40;
        // Part buttons are 28 pixels apart; a click re-runs init so the selected label changes and
        // the angle controls load that part's rotation.
        for (BattlePoseWorkbenchModel.Part part : BattlePoseWorkbenchModel.Part.values()) {
            this.addButton(x, y, width, this.partLabel(part), button -> {
                this.selectedPart = part;
                this.init();
            });
            y += 28;
        }

        // The preset list starts 34 pixels below the last part button.
        int presetY = y + 34;
        for (BattlePoseWorkbenchModel.Preset preset : BattlePoseWorkbenchModel.Preset.values()) {
            this.addButton(x, presetY, width,
                    tr("screen.cobble_npc.pose_workbench.preset." + preset.key()),
                    button -> {
                        // A preset replaces the whole working pose, not only the selected part.
                        this.workingPose = BattlePoseWorkbenchModel.preset(preset);
                        this.init();
                    });
            presetY += 26;
        }

        int controlX = layout.inspectorX() + 12;
        int controlY = layout.bodyY() + 52;
        // One control row per axis, 42 pixels apart; renderWorkbench draws the axis labels with
        // the same spacing so they line up with these rows.
        for (BattlePoseWorkbenchModel.Axis axis : BattlePoseWorkbenchModel.Axis.values()) {
            this.addAngleControl(axis, controlX, controlY, layout.inspectorW() - 24);
            controlY += 42;
        }
        int buttonGap = 6;
        // Two buttons share one inspector row: with inspectorW 330 each is (330 - 24 - 6) / 2 =
        // 150 wide.
        int buttonW = (layout.inspectorW() - 24 - buttonGap) / 2;
        this.addButton(controlX, controlY + 8, buttonW,
                tr("screen.cobble_npc.presentation.actor.reset_part"),
                button -> {
                    // Reset only changes values, not which widgets exist, so a control sync is
                    // enough and no rebuild is needed.
                    this.workingPose = BattlePoseWorkbenchModel.resetPart(this.workingPose, this.selectedPart);
                    this.syncControlsFromPose();
                });
        this.addButton(controlX + buttonW + buttonGap, controlY + 8, buttonW,
                tr("screen.cobble_npc.presentation.actor.reset_pose"),
                button -> {
                    this.workingPose = BattlePresentationData.BodyPose.neutral();
                    this.syncControlsFromPose();
                });
        Button copyOpposite = this.addButton(controlX, controlY + 36, buttonW,
                tr("screen.cobble_npc.pose_workbench.copy_opposite"),
                button -> {
                    this.workingPose = BattlePoseWorkbenchModel.copyToOpposite(this.workingPose, this.selectedPart);
                    this.syncControlsFromPose();
                });
        Button mirrorOpposite = this.addButton(controlX + buttonW + buttonGap, controlY + 36, buttonW,
                tr("screen.cobble_npc.pose_workbench.mirror_opposite"),
                button -> {
                    this.workingPose = BattlePoseWorkbenchModel.mirrorToOpposite(this.workingPose, this.selectedPart);
                    this.syncControlsFromPose();
                });
        // Copy and mirror act on the opposite part, so both are disabled for parts that have none.
        copyOpposite.active = this.selectedPart.hasOpposite();
        mirrorOpposite.active = this.selectedPart.hasOpposite();
        this.addButton(controlX, controlY + 64, layout.inspectorW() - 24,
                tr("screen.cobble_npc.pose_workbench.reset_view"),
                button -> this.resetPreviewView());
    }

    private void addAngleControl(BattlePoseWorkbenchModel.Axis axis, int x, int y, int width) {
        int labelW = 44;
        int fieldW = 58;
        int resetW = 68;
        int gap = 6;
        // The slider takes what the label, field, reset button and three gaps leave: 306 - 44 - 58
        // - 68 - 18 = 118, never under 72.
        int sliderW = Math.max(72, width - labelW - fieldW - resetW - gap * 3);
        float value = this.angle(axis);
        AngleSlider slider = new AngleSlider(x + labelW + gap, y, sliderW, 18, value,
                angle -> this.applySliderValue(axis, angle));
        this.sliders.put(axis, this.addRenderableWidget(slider));
        EditBox field = DrmEditorUi.textField(this.font, x + labelW + gap + sliderW + gap, y, fieldW, 18, Component.empty());
        field.setMaxLength(8);
        field.setValue(format(value));
        // The responder fires on every text change, including calls to setValue made by this
        // screen, which is why applyFieldValue checks syncingControls.
        field.setResponder(text -> this.applyFieldValue(axis, text));
        this.angleFields.put(axis, this.addRenderableWidget(field));
        this.addButton(x + width - resetW, y - 1, resetW,
                tr("screen.cobble_npc.pose_workbench.reset_axis"),
                button -> {
                    this.workingPose = BattlePoseWorkbenchModel.resetAxis(this.workingPose, this.selectedPart, axis);
                    this.syncControlsFromPose();
                });
    }

    /**
     * Called by the slider while the user drags it; ignored while the screen itself is moving the
     * controls.
     */
    private void applySliderValue(BattlePoseWorkbenchModel.Axis axis, float value) {
        if (this.syncingControls) {
            return;
        }
        // The pose is written first and the field then shows the angle read back from the pose, so
        // it reflects what was actually stored.
        this.workingPose = BattlePoseWorkbenchModel.withAngle(this.workingPose, this.selectedPart, axis, value);
        EditBox field = this.angleFields.get(axis);
        if (field == null) {
            return;
        }
        // The flag stops the field's responder from applying the value a second time.
        this.syncingControls = true;
        field.setValue(format(this.angle(axis)));
        this.syncingControls = false;
    }

    private void applyFieldValue(BattlePoseWorkbenchModel.Axis axis, String text) {
        // Blank text and lone "-", "." or "-." are what a user passes through while typing a
        // negative or decimal number, so they are skipped instead of parsed.
        if (this.syncingControls || text == null || text.isBlank()
                || "-".equals(text) || ".".equals(text) || "-.".equals(text)) {
            return;
        }
        try {
            float requested = Float.parseFloat(text);
            this.workingPose = BattlePoseWorkbenchModel.withAngle(this.workingPose, this.selectedPart, axis, requested);
            // The angle is read back because withAngle may store a different value than the one
            // requested.
            float actual = this.angle(axis);
            this.syncingControls = true;
            AngleSlider slider = this.sliders.get(axis);
            if (slider != null) {
                slider.setAngle(actual);
            }
            // The field is rewritten only when the stored angle differs; typing "12.50" parses to
            // 12.5, matches, and stays as typed.
            if (Float.compare(requested, actual) != 0) {
                this.angleFields.get(axis).setValue(format(actual));
            }
            this.syncingControls = false;
        } catch (NumberFormatException ignored) {
            // Incomplete input; keep the text as typed.
        }
    }

    /**
     * Used after changes that affect the whole pose, pushing the selected part's angles into every
     * slider and field under the guard.
     */
    private void syncControlsFromPose() {
        this.syncingControls = true;
        for (BattlePoseWorkbenchModel.Axis axis : BattlePoseWorkbenchModel.Axis.values()) {
            float value = this.angle(axis);
            AngleSlider slider = this.sliders.get(axis);
            EditBox field = this.angleFields.get(axis);
            if (slider != null) {
                slider.setAngle(value);
            }
            if (field != null) {
                field.setValue(format(value));
            }
        }
        this.syncingControls = false;
    }

    /**
     * Runs each field's current text through applyFieldValue, which skips incomplete or unparsable
     * entries.
     */
    private void commitAngleFields() {
        for (BattlePoseWorkbenchModel.Axis axis : BattlePoseWorkbenchModel.Axis.values()) {
            EditBox field = this.angleFields.get(axis);
            if (field != null) {
                this.applyFieldValue(axis, field.getValue());
            }
        }
    }

    /**
     * Every angle the controls show comes from the currently selected part of workingPose.
     */
    private float angle(BattlePoseWorkbenchModel.Axis axis) {
        BattlePresentationData.PartRotation rotation = this.selectedPart.rotation(this.workingPose);
        return switch (axis) {
            case PITCH -> rotation.pitch();
            case YAW -> rotation.yaw();
            case ROLL -> rotation.roll();
        };
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The whole workbench is drawn under one scale transform, so the mouse position is
        // converted into editor units for hover checks.
        double scale = this.renderScale();
        int editorMouseX = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int editorMouseY = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        this.renderWorkbench(context, editorMouseX, editorMouseY, delta);
        context.pose().popPose();
    }

    private void renderWorkbench(GuiGraphics context, int mouseX, int mouseY, float delta) {
        Layout layout = this.layout();
        DrmEditorUi.backdrop(context, layout.width(), layout.height(), 0xD90C1118);
        DrmEditorUi.mainPanel(context, 6, 6, layout.width() - 12, layout.height() - 12, 0xEE171D25);
        DrmEditorUi.topbarDivider(context, layout.width());
        // The divider sits midway in the gap between two columns: parts end at 166 and the preview
        // starts at 174, so it is drawn at 170.
        DrmEditorUi.verticalDivider(context, layout.partsX() + layout.partsW() + (layout.previewX() - layout.partsX() - layout.partsW()) / 2, layout.bodyY(), layout.bodyH());
        DrmEditorUi.verticalDivider(context, layout.previewX() + layout.previewW() + (layout.inspectorX() - layout.previewX() - layout.previewW()) / 2, layout.bodyY(), layout.bodyH());
        DrmEditorUi.drawText(context, this.font, this.title, 124, 21, 0xFFFFFFFF);

        DrmEditorUi.drawText(context, this.font, tr("screen.cobble_npc.pose_workbench.parts"), layout.partsX() + 12, layout.bodyY() + 14, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, this.font, tr("screen.cobble_npc.pose_workbench.preview"), layout.previewX() + 12, layout.bodyY() + 14, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, this.font, tr("screen.cobble_npc.pose_workbench.rotation"), layout.inspectorX() + 12, layout.bodyY() + 14, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, this.font, tr("screen.cobble_npc.pose_workbench.presets"), layout.partsX() + 12, layout.bodyY() + 226, 0xFFA7FF70);
        int labelY = layout.bodyY() + 57;
        for (BattlePoseWorkbenchModel.Axis axis : BattlePoseWorkbenchModel.Axis.values()) {
            DrmEditorUi.drawText(context, this.font, tr("screen.cobble_npc.pose_workbench.axis." + axis.key()), layout.inspectorX() + 12, labelY, 0xFFD8DDE8);
            labelY += 42;
        }

        // The preview is drawn before super.render so the widgets are painted on top of it.
        this.renderPreview(context, layout);
        super.render(context, mouseX, mouseY, delta);
    }

    private void renderPreview(GuiGraphics context, Layout layout) {
        int x = layout.previewX() + 8;
        int y = layout.bodyY() + 30;
        int width = layout.previewW() - 16;
        int height = layout.bodyH() - 38;
        DrmEditorUi.previewPanel(context, x, y, width, height, 0xFF10161E);
        Entity entity = this.previewEntity.get();
        if (entity == null) {
            Component text = tr("screen.cobble_npc.pose_workbench.preview_unavailable");
            DrmEditorUi.drawCenteredText(context, this.font, text, x + width / 2, y + height / 2, 0xFFFFD37A);
            return;
        }
        // Vertical placement and scale come from the cached entity height and the zoom, with a
        // margin of 12 inside the panel.
        BattlePoseWorkbenchPreviewLayout.Placement placement = BattlePoseWorkbenchPreviewLayout.centered(
                y,
                y + height,
                this.stablePreviewHeight(entity),
                this.previewScale,
                12
        );
        // A throwaway actor is built each frame, centred in the panel, carrying the preview camera
        // and the working pose.
        BattlePresentationData.Actor actor = new BattlePresentationData.Actor(
                true,
                "humanoid",
                x + width / 2,
                placement.baseY(),
                placement.scale(),
                this.previewYaw,
                this.previewPitch,
                0.0F,
                this.workingPose,
                0
        );
        // The clip rectangle sits 1 pixel inside the panel border; the finally block turns it off
        // even if rendering throws.
        DrmEditorUi.enableScissor(context, this.renderScale(), x + 1, y + 1, x + width - 1, y + height - 1);
        try {
            BattlePresentationRenderer.renderActor(context, actor, entity, 0.0F, 0.0F, 1.0F, 1.0F, ItemStack.EMPTY);
            // Flushing while the scissor is still active makes the batched entity drawing get
            // clipped.
            context.flush();
        } finally {
            DrmEditorUi.disableScissor(context);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double scale = this.renderScale();
        double editorX = AddonEditorViewport.toEditorMouse(mouseX, scale);
        double editorY = AddonEditorViewport.toEditorMouse(mouseY, scale);
        Layout layout = this.layout();
        // A left press inside the preview starts a drag and is consumed, so it is not forwarded to
        // the widgets.
        if (button == 0 && this.insidePreview(editorX, editorY, layout)) {
            this.draggingPreview = true;
            return true;
        }
        return super.mouseClicked(editorX, editorY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        double scale = this.renderScale();
        if (button == 0 && this.draggingPreview) {
            // Drag deltas are in screen pixels, so they are divided by the scale: 40 pixels at
            // scale 2 gives 20 editor units, or 15 degrees of yaw.
            this.previewYaw = normalizeDegrees(this.previewYaw + (float) (deltaX / scale * 0.75D));
            // Pitch moves 0.55 degrees per editor unit and is held within ±50 degrees.
            this.previewPitch = clamp(
                    this.previewPitch - (float) (deltaY / scale * 0.55D),
                    -50.0F,
                    50.0F
            );
            return true;
        }
        // Other drags are forwarded with both position and deltas converted into editor units.
        return super.mouseDragged(
                AddonEditorViewport.toEditorMouse(mouseX, scale),
                AddonEditorViewport.toEditorMouse(mouseY, scale),
                button,
                deltaX / scale,
                deltaY / scale
        );
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a preview drag.
        this.draggingPreview = false;
        double scale = this.renderScale();
        return super.mouseReleased(
                AddonEditorViewport.toEditorMouse(mouseX, scale),
                AddonEditorViewport.toEditorMouse(mouseY, scale),
                button
        );
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double scale = this.renderScale();
        double editorX = AddonEditorViewport.toEditorMouse(mouseX, scale);
        double editorY = AddonEditorViewport.toEditorMouse(mouseY, scale);
        if (this.insidePreview(editorX, editorY, this.layout())) {
            // Scrolling over the preview changes zoom by 8 per unit: 118.8 becomes 126.8 after one
            // notch up.
            this.previewScale = clamp(this.previewScale + (float) verticalAmount * 8.0F,
                    MIN_PREVIEW_SCALE,
                    MAX_PREVIEW_SCALE);
            return true;
        }
        return super.mouseScrolled(editorX, editorY, horizontalAmount, verticalAmount);
    }

    /**
     * Both background hooks are empty because renderWorkbench paints its own backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics context) {
    }

    @Override
    public void onClose() {
        // Closing the screen, for example with Escape, is treated as cancel, so saveAction is not
        // called.
        this.cancel();
    }

    private void save() {
        // The consumer gets the pose before control returns to the parent screen.
        this.saveAction.accept(this.workingPose);
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private void cancel() {
        this.workingPose = this.originalPose;
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * Matches the panel drawn by renderPreview: its bottom edge, bodyY + 30 + (bodyH - 38), equals
     * bodyY + bodyH - 8.
     */
    private boolean insidePreview(double mouseX, double mouseY, Layout layout) {
        return mouseX >= layout.previewX() + 8
                && mouseX < layout.previewX() + layout.previewW() - 8
                && mouseY >= layout.bodyY() + 30
                && mouseY < layout.bodyY() + layout.bodyH() - 8;
    }

    private void resetPreviewView() {
        this.previewYaw = this.originalActorYaw;
        this.previewPitch = this.originalActorPitch;
        this.previewScale = clamp(this.originalActorScale * 1.65F, MIN_PREVIEW_SCALE, MAX_PREVIEW_SCALE);
    }

    /**
     * Height is measured once per entity instance and floored at 0.1 so the placement never gets a
     * zero or negative height.
     */
    private float stablePreviewHeight(Entity entity) {
        if (entity != this.cachedPreviewEntity) {
            this.cachedPreviewEntity = entity;
            this.cachedPreviewEntityHeight = Math.max(0.1F, entity == null ? 1.8F : entity.getBbHeight());
        }
        return this.cachedPreviewEntityHeight;
    }

    /**
     * The selected part's label is wrapped in the "selected" translation, which is why a part
     * click rebuilds the buttons.
     */
    private Component partLabel(BattlePoseWorkbenchModel.Part part) {
        Component label = tr("screen.cobble_npc.presentation.actor.pose_part." + part.key());
        return part == this.selectedPart
                ? tr("screen.cobble_npc.trainer.category.selected", label)
                : label;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    /**
     * Empty, so calls to clearFocus do not take focus away from the widget that has it.
     */
    @Override
    public void clearFocus() {
    }

    private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
        return this.addRenderableWidget(DrmEditorUi.button(x, y, width, 20, label, action));
    }

    private Button addToolbarButton(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
        return this.addRenderableWidget(DrmEditorUi.toolbarButton(x, 16, 20, label, icon, action));
    }

    /**
     * Three columns: a fixed 154 parts list, a fixed 330 inspector, and a preview that takes the
     * rest; at editor width 960 the preview starts at 174 and is 428 wide, with the inspector at
     * 610.
     */
    private Layout layout() {
        int width = this.editorWidth();
        int height = this.editorHeight();
        int bodyY = 52;
        int bodyH = height - bodyY - 12;
        int partsW = 154;
        int inspectorW = 330;
        int previewX = 12 + partsW + 8;
        int previewW = width - previewX - inspectorW - 28;
        int inspectorX = previewX + previewW + 8;
        return new Layout(width, height, 12, partsW, previewX, previewW, inspectorX, inspectorW, bodyY, bodyH);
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

    /**
     * Java's remainder keeps the sign, so 190 maps to -170 and -190 maps to 170.
     */
    private static float normalizeDegrees(float value) {
        float result = value % 360.0F;
        if (result > 180.0F) {
            result -= 360.0F;
        }
        if (result < -180.0F) {
            result += 360.0F;
        }
        return result;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Whole numbers print without a decimal point; other values keep up to two decimals with
     * trailing zeros and any trailing dot removed, so 12.5 becomes "12.5".
     */
    private static String format(float value) {
        if (value == (int) value) {
            return Integer.toString((int) value);
        }
        return String.format(Locale.ROOT, "%.2f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    private record Layout(
            int width,
            int height,
            int partsX,
            int partsW,
            int previewX,
            int previewW,
            int inspectorX,
            int inspectorW,
            int bodyY,
            int bodyH
    ) {
    }

    /**
     * Maps angles from -360 to 360 onto the slider's 0 to 1 range, so the centre of the slider is
     * 0 degrees.
     */
    private static final class AngleSlider extends AbstractSliderButton {
        private final Consumer<Float> action;

        private AngleSlider(int x, int y, int width, int height, float angle, Consumer<Float> action) {
            // updateMessage runs at once so the slider shows its angle before the user touches it.
            super(x, y, width, height, Component.empty(), toSliderValue(angle));
            this.action = action;
            this.updateMessage();
        }

        /**
         * Sets the position directly without applyValue, so moving the slider from code never
         * calls the action.
         */
        private void setAngle(float angle) {
            this.value = toSliderValue(angle);
            this.updateMessage();
        }

        private float angle() {
            // Turns the slider position back into degrees: 0.25 gives -180.
            return (float) (this.value * 720.0D - 360.0D);
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(format(this.angle())));
        }

        @Override
        protected void applyValue() {
            // Invoked when the user moves the slider; here it forwards to applySliderValue.
            this.action.accept(this.angle());
        }

        private static double toSliderValue(float angle) {
            // Angles outside ±360 are clamped first; 90 gives 450 / 720 = 0.625.
            return (clamp(angle, -360.0F, 360.0F) + 360.0D) / 720.0D;
        }
    }
}
