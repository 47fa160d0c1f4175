/*
 * Runs a client-side editor for the points of one camera clip inside a scene document, where the
 * user flies a free camera, captures poses as points and reshapes the path. Edits go through a
 * SceneEditHistory draft. document() returns that draft or, during a point drag, an uncommitted
 * preview, and cameraDocument() derives a camera-only document from it, cached by identity, for
 * sampling poses. Keyboard, mouse and scroll handlers adjust the pose, the selected point and the
 * playback time. previewCamera is polled each frame to integrate movement and smooth the view.
 * Walk mode closes the screen and hands control to static event listeners keyed on playerSession,
 * which reopen this editor when it ends. apply() returns to the parent and passes the draft's JSON
 * to onCapture.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneEditHistory;
import net.pelrevel.dce.core.scene.SceneEditorOperations;
import net.pelrevel.dce.core.scene.SceneTimeline;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Camera-point editor driven by WASD/Space/Shift, mouse look, and undo. */
@Environment(EnvType.CLIENT)
final class ScenePositionScreen extends Screen implements SceneClientRuntime.PreviewOwner {
    /**
     * Screen restored by apply() and by onClose() while the world context is still valid.
     */
    private final Screen parent;
    private final Consumer<JsonObject> onCapture;
    /**
     * Undo history of the whole scene document. Every committed edit to the clip goes through it.
     */
    private final SceneEditHistory draft;
    /**
     * Id of the camera entry in the "cameras" array that clip(JsonObject) looks up. A missing id
     * throws IllegalStateException.
     */
    private final String cameraId;
    private final SceneDocument.Anchor anchor;
    /**
     * Index of the selected spot in the clip, or -1 for none. The footer then shows "+".
     */
    private int selected;
    /**
     * Playback time used for capture and shown as time / 20 in the footer. Arrow keys,
     * selectMarker and newPoint move it.
     */
    private double time;
    /**
     * Movement speed factor, kept in 0.01..4 by mouseScrolled and multiplied by 20 before it goes
     * to motion.step.
     */
    private double speed = .25;
    /**
     * Current free-camera pose that previewCamera returns. It is also the pose recorded by
     * capture().
     */
    private SceneDocument.Pose pose;
    private final SceneCameraMotion motion = new SceneCameraMotion();
    private long frameClock;
    /**
     * Target yaw and pitch that the pose eases toward in previewCamera. Right-drag look mode
     * changes them.
     */
    private double lookYaw, lookPitch;
    /**
     * Editor currently in walk mode, if any. The static tick and GUI listeners act only while it
     * is set.
     */
    private static ScenePositionScreen playerSession;
    /**
     * Guards register() so the listeners are added at most once.
     */
    private static boolean registered;
    private SceneClipMenu contextMenu;
    private boolean looking;
    private ScenePointDrag pointDrag;
    /**
     * Uncommitted document built during a point drag. While set, document() and cameraDocument()
     * use it instead of the draft.
     */
    private SceneDocument dragPreview;
    private double dragStartX, dragStartY;
    private SceneDocument.Pose dragPoint;
    private boolean dragMoved;
    /**
     * cachedInput is the document the cachedCamera was built from. They are compared by reference,
     * not by content.
     */
    private SceneDocument cachedInput, cachedCamera;
    private String status = "";
    private final EditorLabelDocument footerInfo = new EditorLabelDocument();
    private final EditorOwnerFormFlow footerActions = new EditorOwnerFormFlow();
    private final List<FooterAction> footerButtons = new ArrayList<>();
    /**
     * The layout width and height start at -1, so the first layoutFooter() call always lays out.
     */
    private int footerTop, footerLayoutWidth = -1, footerLayoutHeight = -1;
    /**
     * One footer button: index into the key list in layoutFooter, its shown label, and its current
     * screen rectangle.
     */
    @Environment(EnvType.CLIENT)
    private record FooterAction(int index, String label, EditorOwnerFormFlow.Rect rect) {}

    /**
     * Rebuilds the footer only when the screen size changed. Example at height 240: footerHeight =
     * max(1, min(224, max(98, 80))) = 98, footerTop = 240-98-8 = 134, labelHeight = 43, actionY =
     * 134+43+12 = 189.
     */
    private void layoutFooter() {
        if (width == footerLayoutWidth && height == footerLayoutHeight) return;
        footerLayoutWidth = width; footerLayoutHeight = height;
        footerButtons.clear(); footerActions.begin("scene-position");
        // The footer is a third of the height but at least 98 px, and never more than height-16.
        int footerHeight = Math.max(1, Math.min(height - 16, Math.max(98, height / 3)));
        footerTop = height - footerHeight - 8;
        int labelHeight = Math.max(12, footerHeight / 2 - 6), actionY = footerTop + labelHeight + 12;
        footerInfo.bounds(font, 16, footerTop + 8, Math.max(1, width - 36), labelHeight);
        int actionHeight = Math.max(1, height - 8 - actionY); footerActions.region(16, actionY, Math.max(1, width - 38), actionHeight);
        // The button order here fixes the indices that mouseClicked dispatches on (0 capture … 4
        // cancel).
        String[] keys = {"capture", "new", "walk", "apply", "cancel"}; List<String> labels = new ArrayList<>();
        for (String key : keys) labels.add(text(key));
        LabelFlowLayout.Flow footerFlow = LabelFlowLayout.actions(labels, 0, 0, Math.max(1, width - 38), 6, 30, 98, font::width);
        // Each flow cell becomes a button offset by 16 px and actionY. The callback given to
        // footerActions swaps in the rectangle it receives for the matching action index, so later
        // hit tests use the flowed position.
        for (var cell : footerFlow.cells()) { String action = text(keys[cell.index()]); Object identity = new Object();
            int actionIndex = cell.index(); footerButtons.add(new FooterAction(actionIndex, action, new EditorOwnerFormFlow.Rect(16 + cell.x(), actionY + cell.y(), cell.width(), cell.height())));
            footerActions.add(identity, 16 + cell.x(), actionY + cell.y(), cell.width(), cell.height(), EditorLabelUi.controlHeight(font, Component.literal(action), cell.width(), 12),
                    action, false, rect -> { for (int i = 0; i < footerButtons.size(); i++) { if (footerButtons.get(i).index() == actionIndex) { footerButtons.set(i, new FooterAction(actionIndex, action, rect)); break; } } }); }
        footerActions.finish(font);
    }

    /**
     * keys holds the codes held in the editor screen and is read by previewCamera. worldKeys
     * tracks P/N/Enter/Escape during walk mode, so that each press fires once.
     */
    private final Set<Integer> keys = new HashSet<>(), worldKeys = new HashSet<>();

    /**
     * Sorts the clip's spots by time inside the JSON from document.json(), wraps it in a new
     * history, and remaps the caller's spot index to the sorted order.
     */
    ScenePositionScreen(Screen parent, SceneDocument document, String cameraId, int selected,
            SceneDocument.Anchor anchor, double time, Consumer<JsonObject> onCapture) {
        super(Component.translatable("dochi.scene.position")); this.parent = parent; this.onCapture = onCapture;
        this.cameraId = cameraId; this.anchor = anchor; this.time = time;
        JsonObject source = document.json(), current = clip(source);
        JsonArray spots = current.getAsJsonArray("spots");
        // The selected spot's time is read before sorting, because the index refers to the
        // unsorted array.
        double selectedTime = selected >= 0 ? spots.get(selected).getAsJsonObject().get("time").getAsDouble() : -1;
        List<JsonElement> sorted = new ArrayList<>();
        spots.forEach(sorted::add);
        sorted.sort(Comparator.comparingDouble(spot -> spot.getAsJsonObject().get("time").getAsDouble()));
        JsonArray ordered = new JsonArray(); sorted.forEach(ordered::add); current.add("spots", ordered);
        this.draft = new SceneEditHistory(new SceneDocument(source)); this.selected = -1;
        // Re-finds the selection by exact time. Example: times [40, 0, 20] with selected 0 sort to
        // [0, 20, 40], and selected becomes 2. If several spots share that time, the last one
        // wins.
        if (selected >= 0) for (int i = 0; i < sorted.size(); i++) if (sorted.get(i).getAsJsonObject().get("time").getAsDouble() == selectedTime) this.selected = i;
        pose = SceneTimeline.camera(cameraDocument(), anchor, time, this::target);
        // Falls back to the player's eye pose when the timeline yields no camera pose at the start
        // time.
        if (pose == null) pose = playerPose(); if (this.selected >= 0) selectMarker(this.selected); lookYaw = pose.yaw(); lookPitch = pose.pitch();
    }

    /**
     * Adds a tick listener that drives walk mode and a GUI listener that draws marker labels and
     * walk help while a walk session exists.
     */
    static void register() {
        if (registered) return; registered = true;
        SceneWorldMarkers.register();
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            Minecraft client = Minecraft.getInstance();
            ScenePositionScreen active = playerSession; if (active == null) return;
            // Walk mode ends without reopening the editor once the world, the player or the
            // dimension no longer match.
            if (!active.contextValid()) { playerSession = null; return; }
            // Any other screen opening ends walk mode. If that screen is a PauseScreen, it is
            // replaced with this editor.
            if (client.screen != null) { playerSession = null; if (client.screen instanceof PauseScreen) client.setScreen(active); return; }
            // Polls GLFW directly because no screen is open in walk mode. worldKeys.add returning
            // true marks a fresh press, and the code is removed again on release.
            long handle = client.getWindow().getWindow();
            for (int key : new int[] { GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_ESCAPE }) {
                boolean down = GLFW.glfwGetKey(handle, key) == GLFW.GLFW_PRESS;
                if (down && active.worldKeys.add(key)) {
                    // P captures the player's current eye pose, N adds a new point, and Enter or
                    // Escape reopen the editor.
                    if (key == GLFW.GLFW_KEY_P) { active.pose = playerPose(); active.capture(); }
                    else if (key == GLFW.GLFW_KEY_N) active.newPoint();
                    else { playerSession = null; client.setScreen(active); }
                }
                else if (!down) active.worldKeys.remove(key);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> { GuiGraphics ctx = event.getGuiGraphics(); if (playerSession != null) { SceneWorldMarkers.labels(ctx, Minecraft.getInstance().font);
            EditorLabelUi.draw(ctx, Minecraft.getInstance().font, Component.translatable("dochi.scene.position.walk_help"), 12, 12, Math.max(1, Minecraft.getInstance().getWindow().getGuiScaledWidth() - 24), -1, false); } });
    }

    /**
     * Returns the open editor or, if none is open, the walk-mode session, which may be null.
     */
    static ScenePositionScreen active() { Minecraft client = Minecraft.getInstance();
        return client.screen instanceof ScenePositionScreen screen ? screen : playerSession; }

    /**
     * The editor is usable only while a level and a living player exist and the level's dimension
     * id equals the anchor's dimension.
     */
    boolean contextValid() { Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null && mc.player.isAlive()
                && mc.level.dimension().location().toString().equals(anchor.dimension()); }

    SceneDocument document() { return dragPreview == null ? draft.current() : dragPreview; }

    /**
     * Derives a document that holds only a deep copy of the edited clip, force-enabled, with
     * overlays removed. It is rebuilt whenever document() returns a different object, for example
     * after every draft edit or drag step.
     */
    SceneDocument cameraDocument() {
        if (cachedInput != document()) { JsonObject root = document().json(); JsonObject camera = clip(root).deepCopy();
            camera.addProperty("enabled", true); JsonArray cameras = new JsonArray(); cameras.add(camera);
            root.add("cameras", cameras); root.remove("overlays"); cachedCamera = new SceneDocument(root); cachedInput = document(); }
        return cachedCamera; }
    /**
     * Shows the localized invalid-scene text followed by the exception message in the footer
     * status line.
     */
    void problem(RuntimeException problem) { status = Component.translatable("dochi.scene.invalid").getString() + " " + problem.getMessage(); }

    /**
     * Resolves a clip target id to a pose. "npc" maps to the parent SceneMakerScreen's entity at
     * eye height with roll 0 and fov 70 (null if that entity is gone). Other ids go to
     * SceneClientRuntime.
     */
    SceneDocument.Pose target(String id) {
        Minecraft client = Minecraft.getInstance();
        if (id.equals("npc") && parent instanceof SceneMakerScreen editor && client.level != null) {
            Entity entity = client.level.getEntity(editor.entityId);
            return entity == null ? null : new SceneDocument.Pose(new SceneDocument.Vec(entity.getX(), entity.getEyeY(),
                    entity.getZ()), entity.getYRot(), entity.getXRot(), 0, 70);
        }
        return SceneClientRuntime.target(id);
    }

    /**
     * Samples the camera-only document at the spot's playback time, start + spot time -
     * sampleStart, so the result is the pose the path really produces there.
     */
    SceneDocument.Pose markerPose(int index) {
        SceneDocument.CameraClip camera = clip(); double sampleStart = camera.options().has("sampleStart")
                ? camera.options().get("sampleStart").getAsDouble() : 0;
        return SceneTimeline.camera(cameraDocument(), anchor,
                camera.start() + camera.spots().get(index).time() - sampleStart, this::target); }

    /**
     * clip() reads the edited clip through cameraDocument(), so during a drag it reflects the
     * preview.
     */
    SceneDocument.Anchor origin() { return anchor; } SceneDocument.CameraClip clip() { return cameraDocument().cameras().getFirst(); }
    int selection() { return selected; }
    private JsonObject clip(JsonObject root) { for (JsonElement element : root.getAsJsonArray("cameras")) if (element.getAsJsonObject().get("id").getAsString().equals(cameraId)) return element.getAsJsonObject(); throw new IllegalStateException("camera"); }
    /**
     * Without a player, returns a pose at the origin with zero angles and fov 70.
     */
    private static SceneDocument.Pose playerPose() { LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? new SceneDocument.Pose(SceneDocument.Vec.ZERO, 0, 0, 0, 70)
                : new SceneDocument.Pose(new SceneDocument.Vec(player.getX(), player.getEyeY(), player.getZ()),
                        player.getYRot(), player.getXRot(), 0, 70); }

    /**
     * Out-of-range indices are ignored. Example: start 40, spot time 30, sampleStart 10 gives time
     * = 40+30-10 = 60.
     */
    void selectMarker(int index) { SceneDocument.CameraClip camera = clip();
        if (index < 0 || index >= camera.spots().size()) return; selected = index;
        double sampleStart = camera.options().has("sampleStart") ? camera.options().get("sampleStart").getAsDouble() : 0;
        time = camera.start() + camera.spots().get(index).time() - sampleStart; }

    /**
     * Works out the spot time that the captured point will have, so that it can be reselected
     * afterwards. Example with no selection: time 100, start 40, end 200, sampleStart 10 gives
     * clamp(60, 0, 160)+10 = 70.
     */
    private boolean capture() { try { double semanticTime = selected >= 0 ? clip().spots().get(selected).time()
                    : SceneTimeline.clamp(time - clip().start(), 0, clip().end() - clip().start())
                            + (clip().options().has("sampleStart") ? clip().options().get("sampleStart").getAsDouble() : 0);
            draft.edit(root -> SceneEditorOperations.capture(clip(root), selected, time, pose, anchor, target(clip().target())));
            // Selects the spot whose time is within 0.001 of that value. If none matches, the
            // previous selection stays.
            for (int i = 0; i < clip().spots().size(); i++) if (Math.abs(clip().spots().get(i).time() - semanticTime) < .001) selected = i;
            status = Component.translatable("dochi.scene.position.captured").getString();
            if (clip().mode().equals("orbit")) status += " " + Component.translatable("dochi.scene.position.orbit_notice").getString();
            return true; }
        catch (RuntimeException problem) { status = Component.translatable("dochi.scene.invalid").getString() + " " + problem.getMessage(); return false; } }

    /**
     * Returning false keeps the game running behind the editor, so the world stays live.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Cancels any drag, restarts frame timing so the first frame moves nothing, resets the look
     * target, and republishes the preview.
     */
    @Override protected void init() { finishPointDrag(false); frameClock = 0; lookYaw = pose.yaw(); lookPitch = pose.pitch(); update(); }
    @Override public void renderBackground(GuiGraphics ctx, int mouseX, int mouseY, float delta) {}
    /**
     * Closes all screens once the world context is gone.
     */
    @Override public void tick() { if (!contextValid()) { Minecraft.getInstance().setScreen(null); return; } }

    /**
     * Called each frame for the preview camera. The frame time is capped at 0.1 s, and the first
     * frame uses 0. While a menu or a drag is open, the camera holds still.
     */
    @Override public SceneDocument.Pose previewCamera(float delta) { long current = System.nanoTime();
        double seconds = frameClock == 0 ? 0 : Math.min(.1, (current - frameClock) / 1_000_000_000.0);
        frameClock = current; if (contextMenu != null || pointDrag != null) { motion.stop(); return pose; }
        SceneDocument.Vec input = SceneDocument.Vec.ZERO, forward = SceneTimeline.direction(pose.yaw(), 0),
                rightAxis = SceneTimeline.localToWorld(new SceneDocument.Vec(1, 0, 0), pose.yaw());
        // The codes are GLFW key values for W, S, D, A, Space and left Shift. The horizontal axes
        // come from yaw only, so looking up or down does not change height.
        if (keys.contains(87)) input = input.add(forward); if (keys.contains(83)) input = input.subtract(forward);
        if (keys.contains(68)) input = input.add(rightAxis); if (keys.contains(65)) input = input.subtract(rightAxis);
        if (keys.contains(32)) input = input.add(new SceneDocument.Vec(0, 1, 0));
        if (keys.contains(340)) input = input.add(new SceneDocument.Vec(0, -1, 0));
        SceneDocument.Vec position = pose.position().add(motion.step(input, speed * 20, seconds));
        // A move that leaves the coordinate limits, or whose block fails the world's hasChunkAt
        // check, keeps the old position and stops the motion.
        if (Math.abs(position.x()) >= 29_999_984 || Math.abs(position.z()) >= 29_999_984 || Math.abs(position.y()) >= 20_000_000
                || !Minecraft.getInstance().level.hasChunkAt(BlockPos.containing(position.x(), position.y(), position.z()))) {
            position = pose.position(); motion.stop();
        }
        // Exponential easing of the view toward the look target. At 60 fps, blend = 1-e^(-0.4) ≈
        // 0.33; at the 0.1 s cap it is ≈ 0.91.
        double blend = 1 - Math.exp(-24 * seconds);
        pose = new SceneDocument.Pose(position, pose.yaw() + (lookYaw - pose.yaw()) * blend,
                pose.pitch() + (lookPitch - pose.pitch()) * blend, pose.roll(), pose.fov()); return pose; }

    /**
     * Publishes a throwaway one-camera document, absolute space from 0 to 20, holding a single
     * spot captured from the current pose against an origin anchor in the same dimension. This
     * editor is the preview owner, so previewCamera supplies the live pose.
     */
    private void update() { if (!contextValid()) return; JsonObject root = new JsonObject();
        root.addProperty("version", 1); root.addProperty("duration", 20); root.addProperty("hideHud", true);
        JsonObject camera = new JsonObject(); camera.addProperty("id", "position");
        camera.addProperty("start", 0); camera.addProperty("end", 20); camera.addProperty("space", "absolute");
        JsonArray spots = new JsonArray(); camera.add("spots", spots); SceneEditorOperations.capture(camera, -1, 0, pose,
                new SceneDocument.Anchor(anchor.dimension(), SceneDocument.Vec.ZERO, 0));
        JsonArray cameras = new JsonArray(); cameras.add(camera); root.add("cameras", cameras);
        SceneClientRuntime.preview(new SceneDocument(root), anchor, 0, this, false); }

    /**
     * Draws the footer last over the world view, with the context menu on top, after laying out
     * for the current size.
     */
    @Override public void render(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
        layoutFooter();
        SceneWorldMarkers.labels(ctx, font); ctx.fill(8, footerTop, width - 8, height - 8, 0xe0111820);
        // Footer text: help, the selection (1-based or "+") with time / 20, the camera position
        // and fov, and the last status message.
        footerInfo.textRetainingScroll(List.of(Component.translatable("dochi.scene.position.help"),
                Component.translatable("dochi.scene.position.selection", selected < 0 ? "+" : Integer.toString(selected + 1), String.format(Locale.ROOT, "%.2f", time / 20)),
                Component.literal(String.format(Locale.ROOT, "X %.2f  Y %.2f  Z %.2f  | FOV %.1f", pose.position().x(), pose.position().y(), pose.position().z(), pose.fov())),
                Component.literal(status)));
        footerInfo.draw(ctx, font, -1, false, false);
        for (FooterAction action : footerButtons) {
            EditorOwnerFormFlow.Rect r = action.rect();
            // The clip region is the lower half of the footer. The hover test below and the click
            // check in mouseClicked use the same bounds, so all three must stay in step.
            GuiPoseScissor.push(ctx, 16, footerTop + ((height - footerTop - 8) / 2) + 6,
                    Math.max(1, width - 32), Math.max(1, (height - footerTop - 8) / 2 - 6));
            try {
            // Example at height 240: the clip region starts at 134 + 98/2 + 6 = 189, which equals
            // actionY, so the buttons sit fully inside it.
            boolean hovered = r.contains(mouseX, mouseY) && mouseY >= footerTop + ((height - footerTop - 8) / 2) + 6 && mouseY < height - 8;
            if (!DrmUiSkinRenderer.drawClientButton(ctx, r.x(), r.y(), r.width(), r.height(), true, hovered)) ctx.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), 0xff385975);
            EditorLabelUi.drawControl(ctx, font, Component.literal(action.label()), r.x(), r.y(), r.width(), r.height(), 6, true, -1, false);
            } finally { ctx.flush(); ctx.disableScissor(); }
        }
        footerActions.draw(ctx); renderMenu(ctx, mouseX, mouseY);
    }

    /**
     * The menu is pushed forward by 900 on the z-axis so that it draws above the footer and the
     * markers.
     */
    private void renderMenu(GuiGraphics ctx, int mouseX, int mouseY) { if (contextMenu != null) { ctx.pose().pushPose();
            ctx.pose().translate(0.0F, 0.0F, 900.0F); contextMenu.render(ctx, font, mouseX, mouseY); ctx.pose().popPose(); } }
    /**
     * Switches to the parent before handing it the draft's JSON, so the callback runs with the
     * parent screen open.
     */
    private void apply() { Minecraft.getInstance().setScreen(parent); onCapture.accept(draft.current().json()); }

    /**
     * Adds a point 20 time units ahead, clamped to the clip's start and end. At the clip end
     * (within 0.002) it only sets a status message.
     */
    private void newPoint() { double limit = clip().end(); if (time >= limit - .002) {
            status = Component.translatable("dochi.scene.position.end").getString(); return; }
        double semantic = Math.min(limit, Math.max(clip().start(), time + 20));
        double sampleStart = clip().options().has("sampleStart") ? clip().options().get("sampleStart").getAsDouble() : 0;
        // If a spot already sits at that playback time, the step is halved once. Example: time 40,
        // target 60 and a spot at 60 give 50.
        for (SceneDocument.Spot spot : clip().spots()) if (Math.abs(clip().start() + spot.time() - sampleStart - semantic) < .001) {
            semantic = (time + semantic) / 2; break; }
        selected = -1; time = semantic;
        // In walk mode the new point takes the player's pose rather than the free camera's.
        if (playerSession == this) pose = playerPose(); capture(); }

    /**
     * Enters walk mode: clears edge tracking and closes the screen. The tick listener then takes
     * over.
     */
    private void walk() { playerSession = this; worldKeys.clear(); Minecraft.getInstance().setScreen(null); }

    /**
     * An open drag or menu swallows all keys, and Escape cancels it. Left and Right step time by
     * 20, or by 1 with Shift, and drop the selection.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (pointDrag != null) { if (keyCode == GLFW.GLFW_KEY_ESCAPE) finishPointDrag(false); return true; }
        if (contextMenu != null) { if (keyCode == GLFW.GLFW_KEY_ESCAPE) contextMenu = null; return true; }
        switch (keyCode) {
            case GLFW.GLFW_KEY_N -> { newPoint(); return true; }
            case GLFW.GLFW_KEY_P -> { capture(); return true; }
            case GLFW.GLFW_KEY_LEFT -> { selected = -1; time = Math.max(clip().start(), time - (hasShiftDown() ? 1 : 20)); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { selected = -1; time = Math.min(clip().end(), time + (hasShiftDown() ? 1 : 20)); return true; }
            // Without Ctrl, Z leaves the switch and is recorded as a held key.
            case GLFW.GLFW_KEY_Z -> { if (hasControlDown()) { draft.undo(); selected = -1; return true; } }
            case GLFW.GLFW_KEY_ENTER -> { apply(); return true; }
            case GLFW.GLFW_KEY_ESCAPE -> { onClose(); return true; }
        }
        // Every other key counts as held until keyReleased removes it. Unknown keys are stored
        // too but are never read.
        keys.add(keyCode); return true; }

    @Override public boolean keyReleased(int keyCode, int scanCode, int modifiers) { keys.remove(keyCode); return true; }

    /**
     * Drag priority: the menu first, then the footer widgets, then point dragging (left button
     * only). Right-drag turns the view at 0.3 degrees per pixel, with pitch kept in -90..90.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (contextMenu != null) { contextMenu.drag(mouseX, mouseY, button); return true; }
        if (footerInfo.mouseDragged(mouseX, mouseY, button) || footerActions.drag(mouseX, mouseY, button)) return true;
        if (pointDrag != null) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) dragPointTo(mouseX, mouseY);
            return true; } if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && looking) {
            lookYaw += deltaX * .3; lookPitch = SceneTimeline.clamp(lookPitch + deltaY * .3, -90, 90); return true; }
        return false; }

    /**
     * Clicks are routed in priority order: active drag, context menu, world area above the footer,
     * footer widgets, and last the footer buttons.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { layoutFooter();
        if (pointDrag != null) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) finishPointDrag(false);
            return true;
        }
        if (contextMenu != null) { if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) { String action = contextMenu.click(mouseX, mouseY);
                    if (!action.isEmpty()) menuAction(action, (int) mouseX, (int) mouseY); } return true; }
        if (mouseY < footerTop) { int marker = SceneWorldMarkers.hit(mouseX, mouseY);
            // Clicking a marker always selects it first. A right click opens the point menu and a
            // left click starts a drag.
            if (marker >= 0) { selectMarker(marker); if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) openPointMenu((int) mouseX, (int) mouseY);
                else if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) beginPointDrag(mouseX, mouseY); return true; }
            // A right click on a path segment selects its first point and opens the path menu. On
            // empty space it starts look mode until release.
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) { int first = SceneWorldMarkers.hitSegment(mouseX, mouseY);
                if (first >= 0) { selectMarker(first); openPathMenu((int) mouseX, (int) mouseY); return true; }
                looking = true; return true; } }
        if (footerInfo.mouseClicked(mouseX, mouseY, button) || footerActions.click(mouseX, mouseY, button)) return true;
        // Buttons respond only to left clicks in the lower half of the footer, the same region
        // that render clips them to.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || mouseY < footerTop + ((height - footerTop - 8) / 2) + 6 || mouseY >= height - 8) return true;
        for (FooterAction action : footerButtons) if (action.rect().contains(mouseX, mouseY)) { switch (action.index()) {
            case 0 -> capture();
            case 1 -> newPoint();
            case 2 -> walk();
            case 3 -> apply();
            case 4 -> onClose();
        } break; }
        return true; }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (contextMenu != null) contextMenu.release(button); footerInfo.mouseReleased(button); footerActions.release(button);
        // Releasing the left button applies the last mouse position and commits the drag.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && pointDrag != null) { dragPointTo(mouseX, mouseY); finishPointDrag(true); }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) looking = false; return true; }

    /**
     * Starts dragging the selected marker from its sampled pose. If SceneWorldMarkers.beginDrag
     * returns null, no drag starts. Otherwise held keys, motion and pending look are all cleared
     * so the camera stays still.
     */
    private void beginPointDrag(double mouseX, double mouseY) {
        dragPoint = markerPose(selected); pointDrag = SceneWorldMarkers.beginDrag(this, dragPoint.position(), mouseX, mouseY);
        if (pointDrag == null) return;
        dragStartX = mouseX; dragStartY = mouseY; dragMoved = false; dragPreview = null; keys.clear(); motion.stop();
        looking = false; lookYaw = pose.yaw(); lookPitch = pose.pitch(); status = text("drag_help"); }

    private void dragPointTo(double mouseX, double mouseY) {
        // Movement under 3 px from the press is ignored until the drag has first moved. Positions
        // outside the view area above the footer are ignored.
        if (!dragMoved && Math.hypot(mouseX - dragStartX, mouseY - dragStartY) < 3) return;
        if (mouseX < 0 || mouseX >= width || mouseY < 0 || mouseY >= footerTop) return;
        try {
            SceneDocument.Vec next = pointDrag.position(mouseX, mouseY);
            if (!Double.isFinite(next.x()) || !Double.isFinite(next.y()) || !Double.isFinite(next.z())
                    || Math.abs(next.x()) >= 29_999_984 || Math.abs(next.z()) >= 29_999_984 || Math.abs(next.y()) >= 20_000_000
                    || !Minecraft.getInstance().level.hasChunkAt(BlockPos.containing(next.x(), next.y(), next.z()))) {
                status = text("drag_boundary");
                return;
            }
            // Each step starts from the committed draft, not the previous preview, and replaces
            // only the selected spot.
            JsonObject root = draft.current().json(); JsonObject camera = clip(root);
            JsonObject original = camera.getAsJsonArray("spots").get(selected).getAsJsonObject().deepCopy();
            SceneEditorOperations.capture(camera, selected, time,
                    new SceneDocument.Pose(next, dragPoint.yaw(), dragPoint.pitch(), dragPoint.roll(), dragPoint.fov()),
                    anchor, target(clip().target()));
            JsonObject moved = camera.getAsJsonArray("spots").get(selected).getAsJsonObject();
            // Copies the original rotation and fov keys back, or removes them if they were absent,
            // so dragging changes position only. In orbit mode the yaw and pitch written by
            // capture are kept.
            for (String key : List.of("yaw", "pitch", "roll", "fov")) {
                if (clip().mode().equals("orbit") && (key.equals("yaw") || key.equals("pitch"))) continue;
                if (original.has(key)) moved.add(key, original.get(key).deepCopy()); else moved.remove(key); }
            dragPreview = new SceneDocument(root); dragMoved = true; status = text("drag_help");
        } catch (RuntimeException problem) { problem(problem); }
    }

    /**
     * Commits the preview to the draft only when applying and the pointer actually moved, then
     * clears all drag state.
     */
    private void finishPointDrag(boolean apply) {
        if (pointDrag == null) return;
        boolean moved = dragPreview != null;
        if (apply && moved) draft.replace(dragPreview);
        pointDrag = null; dragPreview = null; dragMoved = false; keys.clear();
        status = text(apply && moved ? "captured" : "drag_cancelled");
        if (apply && moved && clip().mode().equals("orbit")) status += " " + text("orbit_notice");
    }

    private String text(String key) { return Component.translatable("dochi.scene.position." + key).getString(); }
    private SceneClipMenu.Entry entry(String action, boolean enabled) { return new SceneClipMenu.Entry(action, text(action), enabled); }

    /**
     * "path_menu" is enabled only when a following spot exists outside orbit mode, and "delete"
     * only when more than one spot remains.
     */
    private void openPointMenu(int mouseX, int mouseY) {
        keys.clear(); motion.stop(); looking = false;
        contextMenu = new SceneClipMenu(mouseX, mouseY, width, height, text("point_menu"), List.of(
                entry("tp", true), entry("move_here", true),
                entry("path_menu", selected + 1 < clip().spots().size() && !clip().mode().equals("orbit")),
                entry("delete", clip().spots().size() > 1)), 8);
    }

    private void openPathMenu(int mouseX, int mouseY) {
        keys.clear(); motion.stop(); looking = false;
        // Path edits need a selected spot with a successor and a clip that is not in orbit mode.
        boolean editable = selected >= 0 && selected + 1 < clip().spots().size() && !clip().mode().equals("orbit");
        contextMenu = new SceneClipMenu(mouseX, mouseY, width, height, text("path_menu"), List.of(
                entry("linear", editable), entry("smooth", editable), entry("midpoint", editable),
                entry("bend_here", editable)), 8);
    }

    /**
     * "path_menu" swaps the open menu for the path menu. Every other action closes the menu first,
     * and failures go to the status line.
     */
    private void menuAction(String action, int mouseX, int mouseY) {
        if (action.equals("path_menu")) { openPathMenu(mouseX, mouseY); return; }
        contextMenu = null;
        try { switch (action) {
            // Teleports the free camera to the marker's sampled pose and republishes the preview.
            case "tp" -> { pose = markerPose(selected); lookYaw = pose.yaw(); lookPitch = pose.pitch(); motion.stop(); update(); }
            case "move_here" -> capture();
            case "delete" -> { if (clip().spots().size() > 1) { draft.edit(root -> clip(root).getAsJsonArray("spots").remove(selected)); selected = -1; } }
            case "linear", "smooth" -> { draft.edit(root -> clip(root).getAsJsonArray("spots").get(selected).getAsJsonObject().addProperty("curve", action));
                status = text(action.equals("smooth") ? "smooth_help" : "linear"); }
            case "midpoint", "bend_here" -> addBetween(action.equals("bend_here")); } }
        catch (RuntimeException problem) { problem(problem); } }

    /**
     * Inserts a point halfway in time between the selected spot and the next one. Example: spots
     * at 20 and 60 with start 0 and sampleStart 0 give semantic and playback 40.
     */
    private void addBetween(boolean currentCamera) {
        SceneDocument.CameraClip camera = clip();
        if (selected < 0 || selected + 1 >= camera.spots().size()) return;
        double sampleStart = camera.options().has("sampleStart") ? camera.options().get("sampleStart").getAsDouble() : 0;
        double semantic = (camera.spots().get(selected).time() + camera.spots().get(selected + 1).time()) / 2;
        double playback = camera.start() + semantic - sampleStart;
        if (playback < camera.start() || playback > camera.end()) { status = text("segment_outside"); return; }
        // "bend_here" uses the free camera pose. "midpoint" samples the current path at that time,
        // so the shape is kept.
        SceneDocument.Pose captured = currentCamera ? pose : SceneTimeline.camera(cameraDocument(), anchor, playback, this::target);
        int first = selected;
        draft.edit(root -> { JsonObject target = clip(root);
            target.getAsJsonArray("spots").get(first).getAsJsonObject().addProperty("curve", "smooth");
            SceneEditorOperations.capture(target, -1, playback, captured, anchor, target(camera.target()));
            // Marks the first spot and the new spot, found by time within 0.001, as smooth.
            for (JsonElement element : target.getAsJsonArray("spots")) if (Math.abs(element.getAsJsonObject().get("time").getAsDouble() - semantic) < .001) element.getAsJsonObject().addProperty("curve", "smooth"); });
        selected = first + 1; time = playback; status = text("midpoint_help"); }

    /**
     * Over the world area, Ctrl+scroll changes fov by 2 per step in 1..170, for example 70 to 68.
     * Plain scroll multiplies speed by 1.2 per step in 0.01..4, for example 0.25 to 0.3. Both
     * refresh the preview.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (contextMenu != null) { contextMenu.wheel(mouseX, mouseY, vertical); return true; }
        if (pointDrag != null) return true;
        if (footerInfo.wheel(mouseX, mouseY, vertical) || footerActions.wheel(mouseX, mouseY, vertical)) return true;
        if (mouseY >= footerTop) return true;
        if (hasControlDown()) pose = new SceneDocument.Pose(pose.position(), pose.yaw(), pose.pitch(), pose.roll(),
                SceneTimeline.clamp(pose.fov() - vertical * 2, 1, 170));
        else speed = SceneTimeline.clamp(speed * Math.pow(1.2, vertical), .01, 4); update(); return true; }

    /**
     * Ends walk mode and returns to the parent, or closes all screens if the world context is
     * gone.
     */
    @Override public void onClose() { playerSession = null; Minecraft.getInstance().setScreen(contextValid() ? parent : null); }

    /**
     * Cancels any drag, resets input and timing, and releases this editor's preview before the
     * screen goes away.
     */
    @Override public void removed() { finishPointDrag(false); keys.clear(); motion.stop(); frameClock = 0; looking = false; contextMenu = null; SceneClientRuntime.endPreview(this); super.removed(); }
}
