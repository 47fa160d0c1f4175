/*
 * Client-side controller for server-driven scene playback and editor previews, with all state held
 * in static fields. register hooks the network receiver, clears state on login and logout, and
 * runs tick once per client tick. Live playback follows a handshake: "prepare" parses and stores
 * the scene and replies "ready", "start" sets the anchor and start tick, "sync" corrects drift,
 * and "stop" clears. Editor screens use preview and endPreview on the same fields and never
 * message the server. Any failure goes through abort, which logs, clears and tells the server only
 * when a live scene was loaded.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneNetwork;
import net.pelrevel.dce.core.scene.SceneTimeline;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

@Environment(EnvType.CLIENT)
public final class SceneClientRuntime {
    /**
     * Null means nothing is loaded; every query and tick returns early on it.
     */
    private static SceneDocument scene;
    private static SceneDocument.Anchor anchor;
    /**
     * Session id from "prepare"; later messages carrying any other id are ignored.
     */
    private static String session = "";
    private static String npc = "";
    /**
     * Stays -1 between "prepare" and "start", so a prepared scene is not yet active.
     */
    private static long startTick = -1;
    /**
     * System.nanoTime limit checked by tick for live scenes: 15 s to receive "start", then the
     * scene length plus 30 s.
     */
    private static long deadline;
    private static double previewTime;
    /**
     * The screen that must stay open; tick aborts once the client shows a different one.
     */
    private static Screen owner;
    private static boolean preview;
    private static boolean previewPlaying;
    /**
     * The last pose camera returned, or null after clear.
     */
    private static SceneDocument.Pose lastPose;
    private static final SceneAudioPlayer AUDIO = new SceneAudioPlayer();

    private SceneClientRuntime() {
    }

    public static void register() {
        SceneNetwork.clientReceiver(SceneClientRuntime::receive);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> clear());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    private static void receive(SceneNetwork.State payload) {
        Minecraft client = Minecraft.getInstance();
        try {
            // A catalog goes only to an open SceneMakerScreen and is dropped otherwise.
            if (payload.operation().equals("catalog")) {
                if (client.screen instanceof SceneMakerScreen maker) maker.receiveCatalog(payload.session(), payload.json());
                return;
            }
            if (payload.operation().equals("prepare")) {
                SceneDocument loaded;
                try {
                    loaded = SceneDocument.parse(payload.json());
                } catch (RuntimeException exception) {
                    send("abort", payload.session(), "");
                    return;
                }
                // Playback needs a world, a player, and the camera following that player.
                if (client.level == null || client.player == null || client.getCameraEntity() != client.player) {
                    send("abort", payload.session(), "");
                    return;
                }
                // Any earlier scene or preview is reset before the new one is stored.
                clear();
                scene = loaded;
                session = payload.session();
                deadline = System.nanoTime() + 15_000_000_000L;
                send("ready", session, "");
                return;
            }
            // From here on, messages need a prepared scene with a matching session.
            if (!payload.session().equals(session) || scene == null) return;
            switch (payload.operation()) {
                case "start" -> {
                    // A repeated "start" is ignored so the start tick cannot jump.
                    if (startTick >= 0) return;
                    JsonObject root = JsonParser.parseString(payload.json()).getAsJsonObject();
                    anchor = new SceneDocument.Anchor(SceneDocument.string(root, "dimension", "", 128),
                            SceneDocument.vector(root, SceneDocument.Vec.ZERO),
                            SceneDocument.number(root, "yaw", 0, -360_000, 360_000));
                    npc = SceneDocument.string(root, "npc", "", 128);
                    if (client.level == null || !anchor.dimension().equals(client.level.dimension()
                            .location().toString())) {
                        abort("dimension mismatch");
                        return;
                    }
                    // Scene time is later gameTime minus this value, so the start tick's meaning
                    // must match what "sync" computes.
                    startTick = payload.tick();
                    // duration/20 reads the duration as ticks; for example, 600 ticks gives 30 +
                    // 30 = 60 s before timeout.
                    deadline = System.nanoTime() + (long) ((scene.duration() / 20D + 30) * 1_000_000_000D);
                    // Without lockInput, owner stays null and null is passed on. tick then aborts
                    // if the client's screen becomes non-null.
                    owner = scene.flag("lockInput", true) ? new ScenePlaybackScreen() : null;
                    // With owner null this closes whatever screen was open.
                    client.setScreen(owner);
                }
                case "sync" -> {
                    if (client.level == null || startTick < 0) return;
                    // Re-align the local start tick when it drifts from the server by more than a few ticks
                    long expected = client.level.getGameTime() - payload.tick();
                    // For example, gameTime 1000 and payload tick 40 give 960; a start tick of 955
                    // (off by 5) is reset, while 957 (off by 3) is kept.
                    if (Math.abs(expected - startTick) > 4) startTick = expected;
                }
                case "stop" -> clear();
                default -> {
                }
            }
        } catch (RuntimeException exception) {
            // Bad JSON on "start" and other runtime errors end the scene here.
            abort(exception.getMessage());
        }
    }

    public static void preview(SceneDocument document, SceneDocument.Anchor origin, double time,
                               Screen screen, boolean playing) {
        // A running live scene blocks previews.
        if (scene != null && !preview) return;
        // A new owner screen, or a switch from live state, resets everything; the same screen only
        // updates the fields below.
        if (owner != screen || !preview) {
            clear();
            preview = true;
            owner = screen;
        }
        scene = document;
        anchor = origin;
        previewTime = time;
        previewPlaying = playing;
        // npc is reset on every call, so previewNpc has to follow preview each time.
        npc = "";
    }

    public static void previewNpc(String id) {
        if (preview) npc = id == null ? "" : id;
    }

    public static void endPreview(Screen screen) {
        if (preview && owner == screen) clear();
    }

    public static boolean active() {
        // Previews are active at once; live scenes only after "start".
        return scene != null && anchor != null && (preview || startTick >= 0);
    }

    public static boolean hidesHud() {
        return active() && scene.flag("hideHud", true);
    }

    public static boolean locksInput() {
        // Previews never lock input; hideHud and lockInput default to true when the flag is
        // absent.
        return active() && !preview && scene.flag("lockInput", true);
    }

    public static boolean previewActive() {
        return active() && preview;
    }

    public static boolean skippable() {
        return scene == null || scene.flag("skippable", true);
    }

    public static SceneDocument document() {
        return scene;
    }

    public static SceneDocument.Anchor origin() {
        return anchor;
    }

    public static SceneDocument.Pose lastPose() {
        return lastPose;
    }

    public static boolean detachedCamera(Entity entity, SceneDocument.Pose pose) {
        // Only a ScenePositionScreen preview can return false, when the pose is under 1 from the
        // entity by distanceToSqr.
        return !preview || !(owner instanceof ScenePositionScreen) || entity.getEyePosition().distanceToSqr(
                pose.position().x(), pose.position().y(), pose.position().z()) >= 1;
    }

    public static void renderUnlocked(GuiGraphics graphics, float partialTick) {
        // Draws only live scenes without locked input, across the whole GUI-scaled window.
        if (!active() || preview || locksInput()) return;
        Minecraft client = Minecraft.getInstance();
        try {
            SceneOverlayRenderer.render(graphics, scene, time(partialTick), 0, 0,
                    client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        } catch (RuntimeException exception) {
            abort("overlay: " + exception.getMessage());
        }
    }

    public static double time(float partialTick) {
        Minecraft client = Minecraft.getInstance();
        if (scene == null) return 0;
        // Live time is gameTime - startTick + partialTick, clamped to [0, duration]; for example,
        // startTick 1000, gameTime 1010 and partialTick 0.5 give 10.5.
        return SceneTimeline.clamp(preview ? previewTime : client.level == null ? 0
                : client.level.getGameTime() - startTick + partialTick, 0, scene.duration());
    }

    public static SceneDocument.Pose camera(float partialTick) {
        if (!active()) return null;
        Minecraft client = Minecraft.getInstance();
        try {
            // If the world, player, camera entity or dimension changes mid-scene, the scene is
            // aborted rather than showing a stale camera.
            if (client.level == null || client.player == null || !client.player.isAlive()
                    || client.getCameraEntity() != client.player
                    || !anchor.dimension().equals(client.level.dimension().location().toString())) {
                abort("camera context changed");
                return null;
            }
            // An owner screen implementing PreviewOwner may supply its own pose; null falls back
            // to the timeline.
            SceneDocument.Pose pose = preview && owner instanceof PreviewOwner maker
                    ? maker.previewCamera(partialTick) : null;
            if (pose == null) pose = SceneTimeline.camera(scene, anchor, time(partialTick),
                    id -> target(id, partialTick));
            // A pose in an unloaded chunk ends the scene.
            if (pose != null && !client.level.hasChunkAt(BlockPos.containing(
                    pose.position().x(), pose.position().y(), pose.position().z()))) {
                abort("camera chunk unavailable");
                return null;
            }
            lastPose = pose;
            return pose;
        } catch (RuntimeException exception) {
            abort(exception.getMessage());
            return null;
        }
    }

    public static SceneDocument.Pose target(String id) {
        // A partialTick of 1.0 samples the entity's current position and rotation.
        return target(id, 1.0F);
    }

    /**
     * "player" picks player and "npc" uses the id given at start or to previewNpc. Any other
     * id is read as a UUID. An unparsable id, no match, or an entity failing the checks below
     * gives null. Each lookup scans every entity from entitiesForRendering.
     */
    public static SceneDocument.Pose target(String id, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return null;
        Entity entity = null;
        if (id.equals("player")) entity = client.player;
        else {
            // An empty npc id fails UUID parsing and so yields null.
            String wanted = id.equals("npc") ? npc : id;
            try {
                UUID uuid = UUID.fromString(wanted);
                for (Entity candidate : client.level.entitiesForRendering()) {
                    if (candidate.getUUID().equals(uuid)) {
                        entity = candidate;
                        break;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (entity == null || entity.isRemoved()) return null;
        if (entity instanceof LivingEntity living && !living.isAlive()) return null;
        // The previous and current position and rotations are passed together so the pose follows
        // partialTick.
        return SceneTargetPose.sample(
                new SceneDocument.Vec(entity.xOld, entity.yOld, entity.zOld),
                new SceneDocument.Vec(entity.getX(), entity.getY(), entity.getZ()),
                entity.getEyeHeight(), entity.yRotO, entity.getYRot(), entity.xRotO, entity.getXRot(),
                partialTick);
    }

    private static void tick() {
        if (scene == null) return;
        Minecraft client = Minecraft.getInstance();
        // Checks run in order and the first failure aborts, so audio only updates for a scene that
        // passed all of them.
        if (client.player == null || client.level == null || !client.player.isAlive()) {
            abort("world closed");
            return;
        }
        // Previews have no deadline.
        if (!preview && System.nanoTime() > deadline) {
            abort("playback timeout");
            return;
        }
        if (owner != null && client.screen != owner) {
            abort("screen changed");
            return;
        }
        // A live scene without lockInput has a null owner, so any screen opening ends it.
        if (!preview && startTick >= 0 && owner == null && client.screen != null) {
            abort("screen opened");
            return;
        }
        if (active()) {
            try {
                // Live audio always plays; preview audio plays only while previewPlaying is set.
                AUDIO.update(scene, time(0), !preview || previewPlaying);
            } catch (RuntimeException exception) {
                abort("audio: " + exception.getMessage());
            }
        }
    }

    public static void skip() {
        // Only a request is sent; local state is left unchanged here.
        if (!preview && skippable()) send("skip", session, "");
    }

    public static void playSaved(String name) {
        // The session slot is empty and the saved name travels in the json field.
        send("play", "", name);
    }

    private static void send(String operation, String value, String json) {
        var connection = Minecraft.getInstance().getConnection();
        // Requests are dropped silently when disconnected or when the server lacks the channel.
        if (connection != null && connection.hasChannel(SceneNetwork.Request.TYPE))
            PacketDistributor.sendToServer(new SceneNetwork.Request(operation, value, json));
    }

    public static void abort(String reason) {
        // notify and session are captured first because clear wipes them.
        boolean notify = scene != null && !preview;
        String live = session;
        if (scene != null) DochiGameEditorMod.log("Scene client stopped: " + reason);
        clear();
        if (notify) send("abort", live, "");
    }

    public static void clear() {
        // The previous owner and preview mode are captured before the reset to decide whether to
        // close the screen.
        Screen previous = owner;
        boolean notifyScreen = !preview;
        scene = null;
        anchor = null;
        owner = null;
        session = "";
        npc = "";
        startTick = -1;
        preview = false;
        previewPlaying = false;
        lastPose = null;
        AUDIO.clear();
        // Cleanup failures are logged so that the remaining cleanup still runs.
        try {
            SceneOverlayRenderer.clear();
        } catch (RuntimeException exception) {
            DochiGameEditorMod.log("Scene overlay cleanup: " + exception.getMessage());
        }
        try {
            SceneWorldPreview.clear();
        } catch (RuntimeException exception) {
            DochiGameEditorMod.log("Scene preview cleanup: " + exception.getMessage());
        }
        Minecraft client = Minecraft.getInstance();
        // Only a ScenePlaybackScreen opened by live playback and still shown is closed; preview
        // screens are left to their editor.
        if (notifyScreen && previous instanceof ScenePlaybackScreen && client.screen == previous)
            client.setScreen(null);
    }

    @Environment(EnvType.CLIENT)
    public interface PreviewOwner {
        /**
         * The default null makes camera use the timeline pose.
         */
        default SceneDocument.Pose previewCamera(float partialTick) {
            return null;
        }
    }
}
