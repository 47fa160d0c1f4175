/*
 * Runs the cobblebike installer panel: a server open packet builds this screen, and the player
 * either picks a style when placing or toggles player and dnpc access when editing, optionally
 * sets a direction, then the choices go back as an Apply packet carrying the session token. init
 * lays out every widget in unscaled layout units, and render plus the mouse handlers apply or
 * divide by panelScale so the whole panel shrinks as one. The fields style, directionText,
 * previewDirection, players and dnpc outlive rebuildWidgets, so init always rebuilds from the
 * current choices. While the screen is open, a world render hook draws a mesh preview over the
 * installer block, and previewYaw turns the edited bike to the typed direction.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.cobblenpc.bike.CobblebikeDirection;
import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.bike.CobblebikeInstallerNetworking;
import net.pelrevel.cobblenpc.bike.CobblebikeItems;
import net.pelrevel.cobblenpc.bike.CobblebikeMesh;
import net.pelrevel.cobblenpc.bike.CobblebikePalette;
import net.pelrevel.cobblenpc.bike.CobblebikeStyle;
import net.pelrevel.cobblenpc.bike.CobblebikeWorldAccess;
import net.pelrevel.cobblenpc.client.bike.CobblebikeRenderer;
import net.pelrevel.cobblenpc.platform.network.ClientPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Installer panel for placing or editing a cobblebike; docked left when a target exists in the world. */
public final class CobblebikeInstallerScreen extends Screen {
    /**
     * Prefix of every installer translation key built below.
     */
    private static final String UI = "gui.cobble_npc.cobblebike.installer.";
    private static final int INSET = 12;
    private static final int ROW = 20;
    private static final int GAP = 4;
    /**
     * Vertical offsets of the rows, measured from the panel top in layout units.
     */
    private static final int TITLE_Y = 17;
    private static final int MODEL_Y = 38;
    private static final int DIRECTION_Y = 71;
    private static final int GUIDE_Y = 98;
    private static final int ACCESS_ROW_STEP = 28;
    private static final int FOOTER_PADDING = 16;
    private static final int EDGE_PADDING = 12;
    /**
     * Fraction of the screen width the panel may use when it docks left beside a target.
     */
    private static final float PANEL_WIDTH_SHARE = 0.34F;
    /**
     * Lift in blocks above the bottom centre of the marker block at which the placement preview is
     * drawn.
     */
    private static final double INSTALLER_PREVIEW_Y = 0.78D;
    private static final int TURN_WIDTH = 33;
    private static final int FIELD_WIDTH = 36;
    /**
     * Width kept right of the direction label for the two 33-wide turn buttons, the 36-wide field
     * and the gaps between them.
     */
    private static final int DIRECTION_CONTROLS_WIDTH = 114;
    private final CobblebikeInstallerNetworking.Open session;
    private final ClientLevel previewWorld;
    /**
     * Per-style mesh cache filled by computeIfAbsent; an empty Optional is stored as a value, so a
     * style whose mesh failed to open is not opened again.
     */
    private final Map<CobblebikeStyle, Optional<CobblebikeMesh>> previewMeshes = new EnumMap<>(CobblebikeStyle.class);
    private final Component playerLabel = Component.translatable(UI + "players");
    private final Component dnpcLabel = Component.translatable(UI + "dnpc");
    private final Component directionLabel = Component.translatable(UI + "direction");
    private final Component directionGuide = Component.translatable(UI + "direction_guide");
    private final Component invalidDirection = Component.translatable(UI + "direction_invalid");
    private CobblebikeStyle style;
    /**
     * Raw text of the direction field, which may be empty or out of range; rebuilds restore the
     * field from it.
     */
    private String directionText;
    /**
     * Last valid direction, read by both previews, so an invalid entry keeps the previous
     * orientation.
     */
    private int previewDirection;
    private Button applyButton;
    private EditBox directionField;
    private boolean players;
    private boolean dnpc;
    /**
     * Panel geometry in layout units, before panelScale is applied.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private float panelScale = 1F;

    /**
     * Copies the session defaults into editable fields; previewWorld records the level at open
     * time, so both previews stop once the client changes level.
     */
    private CobblebikeInstallerScreen(CobblebikeInstallerNetworking.Open session) {
        super(Component.translatable(UI + (session.placing() ? "place_title" : "edit_title")));
        this.session = session;
        this.previewWorld = Minecraft.getInstance().level;
        this.style = CobblebikeStyle.fromOrdinal(session.style());
        this.previewDirection = session.direction();
        this.directionText = Integer.toString(session.direction());
        // Masks the access value to 0–3 and uses it as an index into the enum values; bit 1 means
        // players and bit 2 means dnpc, matching the encoding in submit.
        var access = CobblebikeWorldAccess.values()[session.access() & 3];
        this.players = access.allowsPlayers();
        this.dnpc = access.allowsDnpc();
    }

    /// Wires palette sync, the disconnect palette reset and the three open packets.
    static void register() {
        // Each handler hops onto the client thread with execute before touching the renderer or
        // the screen.
        ClientPlayNetworking.registerGlobalReceiver(CobblebikeInstallerNetworking.PaletteSync.ID,
                (packet, context) -> context.client().execute(() -> CobblebikeRenderer.setPalette(packet.palette())));
        // Resets the palette to RED on disconnect so the next server starts from that default
        // until it syncs its own.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> CobblebikeRenderer.setPalette(CobblebikePalette.RED));
        // All three open packet ids decode to the same Open record and open a fresh screen, which
        // replaces any installer already showing.
        ClientPlayNetworking.registerGlobalReceiver(CobblebikeInstallerNetworking.Open.ID,
                (packet, context) -> context.client().execute(() -> context.client().setScreen(new CobblebikeInstallerScreen(packet))));
        ClientPlayNetworking.registerGlobalReceiver(CobblebikeInstallerNetworking.Open.DIRECTIONAL_ID,
                (packet, context) -> context.client().execute(() -> context.client().setScreen(new CobblebikeInstallerScreen(packet))));
        ClientPlayNetworking.registerGlobalReceiver(CobblebikeInstallerNetworking.Open.PREVIEW_ID,
                (packet, context) -> context.client().execute(() -> context.client().setScreen(new CobblebikeInstallerScreen(packet))));
        // Draws the placement preview after entities while the installer screen is open.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            Minecraft client = Minecraft.getInstance();
            // The hook is registered once but draws only at the AFTER_ENTITIES stage and only
            // while the current screen is an installer.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES
                    && client.screen instanceof CobblebikeInstallerScreen screen) {
                screen.renderPlacementPreview(event.getPoseStack(), client.renderBuffers().bufferSource(), event.getCamera().getPosition());
            }
        });
    }

    /**
     * Used for rendering a bike: it returns the typed direction's yaw only in edit mode, in the
     * same level, for the exact targeted entity when it is alive, has no rider and the direction
     * is valid; in every other case it returns the yaw unchanged.
     */
    public static float previewYaw(CobblebikeEntity bike, float yaw) {
        Minecraft client = Minecraft.getInstance();
        return client.screen instanceof CobblebikeInstallerScreen screen
                && client.level == screen.previewWorld && !screen.session.placing() && screen.session.hasTarget()
                && screen.session.entityId() == bike.getId() && bike.isAlive() && !bike.isVehicle()
                && CobblebikeDirection.valid(screen.previewDirection)
                ? CobblebikeDirection.toYaw(screen.previewDirection) : yaw;
    }

    private void renderPlacementPreview(PoseStack matrices, MultiBufferSource buffers, Vec3 camera) {
        // Draws only in placing mode, only while the marker block is still the installer block in
        // the original level and the direction is valid.
        if (matrices == null || buffers == null
                || !session.placing() || session.marker() == null
                || !CobblebikeDirection.valid(previewDirection)
                || previewWorld == null || Minecraft.getInstance().level != previewWorld
                || !previewWorld.getBlockState(session.marker()).is(CobblebikeItems.installerBlock())) return;
        CobblebikeMesh mesh = previewMeshes.computeIfAbsent(style, CobblebikeRenderer::openMesh).orElse(null);
        if (mesh == null) return;
        // Positions are made relative to the camera, so the translation subtracts the camera
        // position from the marker's bottom centre.
        Vec3 center = Vec3.atBottomCenterOf(session.marker());
        matrices.pushPose();
        matrices.translate(center.x - camera.x, center.y + INSTALLER_PREVIEW_Y - camera.y, center.z - camera.z);
        matrices.mulPose(Axis.YP.rotationDegrees(-CobblebikeDirection.toYaw(previewDirection)));
        // The mesh is scaled by 1/16, so 16 mesh units span one block.
        float unit = 1F / 16F;
        matrices.scale(unit, unit, unit);
        CobblebikeRenderer.drawPreview(mesh, style, matrices, buffers);
        matrices.popPose();
    }

    @Override
    protected void init() {
        // Width grows to fit the widest contributor (title, direction row, the
        // picker, or the player/dnpc rows) so no label/value pair overlaps.
        Component cancel = Component.translatable("gui.cancel");
        Component apply = Component.translatable(UI + (session.placing() ? "place" : "apply"));
        Component choose = Component.translatable(UI + "choose_style");
        int cancelWidth = actionWidth(cancel), applyWidth = actionWidth(apply);
        int contentWidth = Math.max(font.width(title), cancelWidth + GAP + applyWidth);
        // Footer row position: 124 when placing with a direction, 72 when placing without one, and
        // otherwise the access rows plus two steps plus GAP, for example 120 + 56 + 4 = 180 when a
        // direction is shown.
        int footerY = session.placing() ? hasDirection() ? 124 : 72
                : accessTop() + ACCESS_ROW_STEP * 2 + GAP;
        // Panel height adds the button row and bottom padding, for example 180 + 20 + 16 = 216.
        panelHeight = footerY + ROW + FOOTER_PADDING;
        if (hasDirection()) {
            contentWidth = Math.max(contentWidth, font.width(directionLabel) + DIRECTION_CONTROLS_WIDTH + GAP);
            contentWidth = Math.max(contentWidth, Math.max(font.width(directionGuide), font.width(invalidDirection)));
        }
        if (session.placing()) {
            int widestStyle = Arrays.stream(CobblebikeStyle.values()).mapToInt(value -> font.width(bikeName(value)))
                    .max().orElse(0);
            // The placing row needs the widest style name plus the widest vehicle type label for
            // the type button beside the picker.
            contentWidth = Math.max(contentWidth, widestStyle + 42 + Math.max(font.width(Component.translatable("screen.cobble_npc.cobblebike.bicycle")),
                    font.width(Component.translatable("screen.cobble_npc.cobblebike.bike"))));
        } else {
            contentWidth = Math.max(contentWidth, font.width(bikeName(style)));
            // Edit mode shows the bike name as text, and its access rows need the longer label
            // plus 48 units for the switch.
            contentWidth = Math.max(contentWidth, Math.max(font.width(playerLabel), font.width(dnpcLabel))
                    + 48);
        }
        // Keep a central modal bounded in small windows while still sizing from its controls.
        panelWidth = Math.min(width - EDGE_PADDING, contentWidth + INSET * 2);
        // With a target in the world, shrink the panel to fit the left share of the screen.
        panelScale = session.hasTarget()
                ? Math.min(1F, Math.min((width * PANEL_WIDTH_SHARE - EDGE_PADDING) / panelWidth, (height - INSET * 2F) / panelHeight))
                : 1F;
        // When docked, the left edge is divided by the scale so it lands EDGE_PADDING screen
        // pixels from the edge after scaling; at a scale of 0.5 that is 24 layout units, which
        // becomes 12 pixels.
        left = session.hasTarget() ? Math.round((float) EDGE_PADDING / panelScale) : (width - panelWidth) / 2;
        // Centres the panel vertically within the screen height expressed in layout units.
        top = (layoutHeight() - panelHeight) / 2;
        int content = left + INSET, rowWidth = panelWidth - INSET * 2, right = left + panelWidth - INSET, footer = top + footerY;
        if (session.placing()) {
            // The picker lists only styles of the current type; switching type rebuilds this list.
            List<EditorChoiceMenu.Option> options = Arrays.stream(CobblebikeStyle.values())
                    .filter(entry -> entry.type() == style.type())
                    .map(style -> new EditorChoiceMenu.Option(style.id, bikeName(style).getString())).toList();
            MutableComponent typeText = Component.translatable("screen.cobble_npc.cobblebike." + style.type().name().toLowerCase(Locale.ROOT));
            int typeWidth = Math.max(font.width(Component.translatable("screen.cobble_npc.cobblebike.bicycle")),
                    font.width(Component.translatable("screen.cobble_npc.cobblebike.bike"))) + 16;
            addRenderableWidget(DrmEditorUi.valueChoiceButton(content, top + MODEL_Y, typeWidth,
                    Component.translatable("screen.cobble_npc.cobblebike.vehicle_type"), typeText,
                    button -> { style = style.type() == CobblebikeStyle.Type.BIKE ? CobblebikeStyle.NORMAL : CobblebikeStyle.MOTORCYCLE; rebuildWidgets(); }));
            addRenderableWidget(DrmEditorUi.valueChoiceButton(content + typeWidth + GAP, top + MODEL_Y,
                    rowWidth - typeWidth - GAP, choose, bikeName(style), button -> {
                        EditorChoiceMenu.remember(this, button);
                        // The menu gets the layout size and scale because it draws inside the same
                        // scaled pose; a selection updates the style and this button's text
                        // without a rebuild.
                        EditorChoiceMenu.open(this, font, options, style.id, layoutWidth(), layoutHeight(),
                                panelScale, id -> {
                                    style = CobblebikeStyle.fromId(id);
                                    button.setMessage(bikeName(style));
                                });
                    }));
        }
        // Direction controls exist only when the session arrived with a valid direction.
        if (hasDirection()) addDirectionControls(right);
        if (!session.placing()) {
            int accessTop = top + accessTop();
            // Each switch reads its field through the supplier and flips it in place, so the state
            // outlives rebuilds.
            addRenderableWidget(DrmEditorUi.switchControl(right - 36,
                    accessTop, playerLabel, () -> players, button -> players = !players));
            addRenderableWidget(DrmEditorUi.switchControl(right - 36,
                    accessTop + ACCESS_ROW_STEP, dnpcLabel, () -> dnpc, button -> dnpc = !dnpc));
        }
        // Apply sits left of Cancel; updateApply runs right after it is created so the button
        // starts disabled if the restored direction text is invalid.
        applyButton = addRenderableWidget(DrmEditorUi.button(right - GAP - cancelWidth - applyWidth,
                footer, applyWidth, ROW, apply, button -> submit()));
        updateApply();
        addRenderableWidget(DrmEditorUi.button(right - cancelWidth, footer, cancelWidth, ROW, cancel, button -> onClose()));
    }

    private void addDirectionControls(int right) {
        int y = top + DIRECTION_Y;
        // Laid out from the right edge: +45 at the far right, the field to its left, then −45.
        int fieldX = right - TURN_WIDTH - GAP - FIELD_WIDTH;
        addRenderableWidget(DrmEditorUi.button(fieldX - GAP - TURN_WIDTH, y, TURN_WIDTH, ROW,
                Component.literal("−45°"), button -> rotate(-45)));
        directionField = DrmEditorUi.centeredTextField(font, fieldX, y, FIELD_WIDTH, ROW, directionLabel);
        directionField.setMaxLength(3);
        // Only up to three digits pass, with empty allowed, so the later parseInt never sees a
        // sign or a letter and tops out at 999.
        directionField.setFilter(text -> text.matches("[0-9]{0,3}"));
        // The text is restored before the responder is attached, so this setValue does not trigger
        // the update logic.
        directionField.setValue(directionText);
        directionField.setResponder(value -> {
            directionText = value;
            int direction = direction();
            // An invalid value leaves previewDirection unchanged, so the preview holds its last
            // valid pose while the player types.
            if (CobblebikeDirection.valid(direction)) previewDirection = direction;
            updateApply();
        });
        addRenderableWidget(directionField);
        addRenderableWidget(DrmEditorUi.button(right - TURN_WIDTH, y, TURN_WIDTH, ROW,
                Component.literal("+45°"), button -> rotate(45)));
    }

    private void rotate(int amount) {
        // An empty or invalid field falls back to the session direction before turning; setValue
        // then fires the responder, which updates the preview and the Apply state.
        int current = direction();
        if (!CobblebikeDirection.valid(current)) current = session.direction();
        directionField.setValue(Integer.toString(CobblebikeDirection.wrap(current + amount)));
    }

    private boolean hasDirection() {
        return CobblebikeDirection.valid(session.direction());
    }

    private int direction() {
        // Returns -1 when there are no direction controls or the field is empty; any other text is
        // digits only because of the field filter.
        return hasDirection() && !directionText.isEmpty() ? Integer.parseInt(directionText) : -1;
    }

    private int accessTop() {
        // Access rows start lower when the direction row and its hint occupy the space above them.
        return hasDirection() ? 120 : 60;
    }

    private void updateApply() {
        // applyButton is null during the first init until it is created; Apply is enabled when
        // there is no direction to check or the direction is valid.
        if (applyButton != null) applyButton.active = !hasDirection() || CobblebikeDirection.valid(direction());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        PoseStack matrices = context.pose();
        matrices.pushPose();
        // Scales the whole screen, including the choice menu, by panelScale; mouse positions are
        // divided by the same factor so hover tests match layout units.
        matrices.scale(panelScale, panelScale, 1F);
        try {
            super.render(context, (int) (mouseX / panelScale), (int) (mouseY / panelScale), delta);
            EditorChoiceMenu.render(this, context);
        } finally {
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            matrices.popPose();
        }
    }

    private int layoutWidth() {
        // Screen size expressed in layout units, for example a width of 400 at a scale of 0.5
        // gives 800.
        return (int) (width / panelScale);
    }

    private int layoutHeight() {
        return (int) (height / panelScale);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The choice menu gets the raw event first and consumes it when open; otherwise the
        // widgets receive coordinates converted to layout units.
        return EditorChoiceMenu.click(this, x, y, button) || super.mouseClicked(x / panelScale, y / panelScale, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        return EditorChoiceMenu.release(this) || super.mouseReleased(x / panelScale, y / panelScale, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // Drag deltas are converted as well as positions so sliders and fields move at layout-unit
        // rates.
        return EditorChoiceMenu.drag(this, y) || super.mouseDragged(x / panelScale, y / panelScale, button,
                dx / panelScale, dy / panelScale);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return EditorChoiceMenu.wheel(this, x, y, vertical) || super.mouseScrolled(x / panelScale, y / panelScale, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Keys need no scaling; the open choice menu has first claim on them.
        return EditorChoiceMenu.key(this, key) || super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void removed() {
        // Closes any open choice menu so it does not outlive the screen.
        EditorChoiceMenu.close(this);
        super.removed();
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Keep the placed bike unobscured beside the non-pausing installer panel.
        if (!session.hasTarget()) super.renderBackground(context, mouseX, mouseY, delta);
        DrmEditorUi.flyoutPanel(context, left, top, panelWidth, panelHeight, 0xE8171D25);
        int x = left + INSET;
        DrmEditorUi.drawText(context, font, title, x, top + TITLE_Y, DrmEditorUi.textColor());
        if (hasDirection()) {
            DrmEditorUi.drawRowLabel(context, font, directionLabel, x, top + DIRECTION_Y,
                    panelWidth - INSET * 2 - DIRECTION_CONTROLS_WIDTH, ROW, DrmEditorUi.textColor());
            // The hint switches to the invalid message when the typed direction fails validation.
            Component hint = CobblebikeDirection.valid(direction()) ? directionGuide : invalidDirection;
            DrmEditorUi.drawText(context, font, hint, x, top + GUIDE_Y, DrmEditorUi.mutedTextColor());
        }
        if (!session.placing()) {
            DrmEditorUi.drawText(context, font, bikeName(style), x, top + MODEL_Y + GAP,
                    DrmEditorUi.mutedTextColor());
            // Labels leave 44 units on the right for the switch.
            int labelWidth = panelWidth - INSET * 2 - 44;
            int accessTop = top + accessTop();
            DrmEditorUi.drawRowLabel(context, font, playerLabel, x, accessTop, labelWidth, ROW, DrmEditorUi.textColor());
            DrmEditorUi.drawRowLabel(context, font, dnpcLabel, x, accessTop + ACCESS_ROW_STEP, labelWidth, ROW,
                    DrmEditorUi.textColor());
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the world running behind the panel, which the live previews rely
        // on.
        return false;
    }

    private void submit() {
        int direction = direction();
        // Checked again here because submit can also run while the field is invalid if Apply's
        // state is out of date.
        if (hasDirection() && !CobblebikeDirection.valid(direction)) return;
        // Packs access as bit 1 for players and bit 2 for dnpc, so players alone gives 1 and both
        // give 3, matching the decode in the constructor.
        int access = (players ? 1 : 0) | (dnpc ? 2 : 0);
        // Sends the style ordinal and a direction of -1 when no direction row exists.
        ClientPlayNetworking.send(new CobblebikeInstallerNetworking.Apply(session.token(), style.ordinal(), access, direction));
        onClose();
    }

    private int actionWidth(Component label) {
        // Button width is the label plus 14 units of padding, never below 24.
        return Math.max(24, font.width(label) + 14);
    }

    private static Component bikeName(CobblebikeStyle style) {
        // Style names come from the item translation key for the style's itemId.
        return Component.translatable("item.dochi_cobblemon_editor." + style.itemId);
    }
}
