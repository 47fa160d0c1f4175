/*
 * Runs server-side cutscene playback with at most one session per player, keyed by UUID in ACTIVE.
 * A play call validates the scene, embeds its GUI, resolves overlay placeholders, computes the
 * anchor and checks the camera path, and only then replaces any running session and sends
 * "prepare". The client answers "ready", which fixes a start tick and sends "start". From then on
 * tick computes elapsed time, checks the camera pose, runs crossed cues, sends "sync" every 20
 * ticks and ends the session at the scene duration. Each session ends through stop, which removes
 * it, notifies the client and runs the completion callback once.
 */
package net.pelrevel.dce.core.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.popup.PopupTextPlaceholders;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.server.MinecraftServer;

public final class SceneService {
    private SceneService() {
    }

    /**
     * Catalog and play need permission level 2. Every other operation needs the player's active
     * session and a matching session id. A RuntimeException is reported to the player as a message
     * of at most 200 characters; it fails the session unless the operation was play.
     */
    public static void request(ServerPlayer player, SceneNetwork.Request request) {
        try {
            if (request.operation().equals("catalog")) {
                if (!player.hasPermissions(2)) {
                    return;
                }
                // The reply is a JSON array string of at most 1024 entries. For "type" it holds
                // registry ids; for "gui" the default file comes first, then the stored GUI files.
                JsonArray values = new JsonArray();
                if (request.value().equals("type")) {
                    SceneEventRegistry.ids().stream().limit(1024L).forEach(values::add);
                } else if (request.value().equals("gui")) {
                    values.add("default_scene_gui.json");
                    for (String id : ServerJsonStorage.list("gui")) {
                        if (values.size() >= 1024) {
                            break;
                        }
                        // The default file was added first, so it is skipped here to avoid listing
                        // it twice.
                        if (id.equals("default_scene_gui.json")) {
                            continue;
                        }
                        // Only list GUI definitions that pass validation.
                        try {
                            SceneGuiDefinition.validate(JsonParser.parseString(ServerJsonStorage.load("gui", id)).getAsJsonObject());
                            values.add(id);
                        } catch (Exception ignored) {
                        }
                    }
                }
                SceneNetwork.send(player, new SceneNetwork.State("catalog", request.session(), values.toString(), 0));
                return;
            }
            if (request.operation().equals("play")) {
                if (!player.hasPermissions(2)) {
                    return;
                }
                // The Long.MIN_VALUE / 2 default keeps now minus the default from overflowing, so
                // a player's first play always passes. For example, a last start at 985 blocks a
                // request at 1000 (15 < 20) and allows one at 1005. LAST_START is written before
                // play runs, so a play that throws or returns false still uses up the slot.
                long now = player.getServer().overworld().getGameTime();
                // At most one launch per 20 ticks per player.
                if (now - LAST_START.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2) >= 20L) {
                    LAST_START.put(player.getUUID(), now);
                    play(player, null, request.value(), null);
                }
                return;
            }
            // A stale session id from an earlier or replaced session is ignored without any reply.
            Session session = ACTIVE.get(player.getUUID());
            if (session == null || !session.id.equals(request.session())) {
                return;
            }
            switch (request.operation()) {
                case "ready" -> {
                    // Ready is handled only once; a start of 0 or more means the session is
                    // already scheduled.
                    if (session.start >= 0) {
                        return;
                    }
                    // The path is checked again against the current world, because chunks or
                    // target entities may have changed since prepare.
                    validatePath(player, session.npc, session.scene, session.anchor);
                    // tick skips the session until the overworld time reaches this start, five
                    // ticks after the ready arrives; the same value goes to the client in the
                    // state's number field.
                    session.start = player.getServer().overworld().getGameTime() + 5L;
                    JsonObject json = new JsonObject();
                    json.addProperty("dimension", session.anchor.dimension());
                    json.addProperty("x", session.anchor.position().x());
                    json.addProperty("y", session.anchor.position().y());
                    json.addProperty("z", session.anchor.position().z());
                    json.addProperty("yaw", session.anchor.yaw());
                    // An empty string stands for "no NPC".
                    json.addProperty("npc", session.npc == null ? "" : session.npc.getUUID().toString());
                    SceneNetwork.send(player, new SceneNetwork.State("start", session.id, json.toString(), session.start));
                }
                case "skip" -> {
                    // Skipping is allowed unless the scene sets "skippable" to false; the default
                    // is true.
                    if (session.scene.flag("skippable", true)) stop(player, Result.SKIPPED);
                }
                case "abort" -> stop(player, Result.FAILED);
            }
        } catch (RuntimeException exception) {
            // A failing play leaves any existing session running, because play's checks run before
            // it stops the old session.
            if (!request.operation().equals("play")) {
                stop(player, Result.FAILED);
            }
            player.sendSystemMessage(Component.translatable("dochi.scene.error", safe(exception)));
        }
    }

    /**
     * Playback state for one player. start stays -1 until ready and previous stays -1 until the
     * first played tick; previous is the lower bound given to SceneTimeline.crossed. tick compares
     * dimension, captured at creation, against the player's current one. path stays empty unless
     * the session was started by scene path.
     */
    private static final class Session {
        final String id = java.util.UUID.randomUUID().toString();
        final ServerPlayer player;
        final LivingEntity npc;
        final SceneDocument scene;
        final Consumer<Result> completion;
        final long created;
        final String dimension;
        long start = -1;
        double previous = -1;
        SceneDocument.Anchor anchor;
        String path = "";

        Session(ServerPlayer player, LivingEntity npc, SceneDocument scene, Consumer<Result> completion, long created) {
            this.player = player;
            this.npc = npc;
            this.scene = scene;
            this.completion = completion;
            this.created = created;
            this.dimension = player.level().dimension().location().toString();
        }
    }

    /**
     * Any storage or parse failure becomes one invalid-scene error naming the path; the original
     * exception is not kept.
     */
    public static SceneDocument load(String path) {
        try {
            return SceneDocument.parse(ServerJsonStorage.load("scene", path));
        } catch (Exception exception) {
            throw SceneDocument.invalid("load failed: " + path);
        }
    }

    /**
     * The path is stored only after a successful start, so that stopPath can match this session by
     * path.
     */
    public static boolean play(ServerPlayer player, LivingEntity npc, String path, Consumer<Result> completion) {
        boolean started = play(player, npc, load(path), completion);
        if (started) {
            Session session = ACTIVE.get(player.getUUID());
            if (session != null) {
                session.path = path;
            }
        }
        return started;
    }

    /**
     * Returns false without throwing if the client lacks scene support, the player is dead,
     * LegacyDrmScenes is active, or conflict is "ignore" while a session runs. Missing event
     * types, an unusable GUI, a bad anchor or an invalid camera path throw. All these checks come
     * before stop, so an invalid scene never interrupts the current one.
     */
    public static boolean play(ServerPlayer player, LivingEntity npc, SceneDocument scene, Consumer<Result> completion) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
            throw SceneDocument.invalid("server thread required");
        }
        if (!SceneNetwork.supported(player) || !player.isAlive() || LegacyDrmScenes.active(player)) {
            return false;
        }
        // conflict defaults to "replace", which lets the new scene stop the running one further
        // down.
        if (ACTIVE.containsKey(player.getUUID()) && scene.text("conflict", "replace").equals("ignore")) {
            return false;
        }
        for (SceneDocument.Cue cue : scene.events()) {
            if (SceneEventRegistry.find(cue.type()).isEmpty()) {
                throw SceneDocument.invalid("event addon unavailable: " + cue.type());
            }
        }
        JsonObject root = scene.json();
        String guiPath = scene.text("gui", "");
        // A named GUI is loaded, validated and embedded under "_gui". If that fails, only the
        // default file name falls back to the built-in defaults; any other name throws. A blank
        // name removes "_gui".
        if (!guiPath.isBlank()) {
            try {
                JsonObject gui = JsonParser.parseString(
                        ServerJsonStorage.load("gui", guiPath)).getAsJsonObject();
                SceneGuiDefinition.validate(gui);
                root.add("_gui", gui);
            } catch (Exception exception) {
                if (!guiPath.equals("default_scene_gui.json")) {
                    throw SceneDocument.invalid("subtitle GUI unavailable: " + guiPath);
                }
                root.add("_gui", SceneGuiDefinition.defaults());
            }
        } else {
            root.remove("_gui");
        }

        // Resolve player and NPC placeholders in overlay text.
        for (String kind : List.of("overlays")) {
            if (root.has(kind)) {
                for (JsonElement element : root.getAsJsonArray(kind)) {
                    JsonObject cue = element.getAsJsonObject();
                    for (String field : List.of("text", "speaker")) {
                        if (cue.has(field)) {
                            // Text and speaker are resolved with the player's name and UUID and
                            // the NPC's name and UUID; both NPC values are empty strings when
                            // there is no NPC.
                            cue.addProperty(field, PopupTextPlaceholders.resolve(cue.get(field).getAsString(), player.getName().getString(), player.getUUID().toString(), npc == null ? "" : npc.getName().getString(), npc == null ? "" : npc.getUUID().toString()));
                        }
                    }
                }
            }
        }
        SceneDocument resolved = new SceneDocument(root);
        SceneDocument.Anchor anchor = anchor(player, npc, resolved);
        validatePath(player, npc, resolved, anchor);
        // This runs the old session's completion callback. If the callback starts another session,
        // ACTIVE is filled again, and this call then returns false instead of overwriting it.
        stop(player, Result.CANCELLED);
        if (ACTIVE.containsKey(player.getUUID())) {
            return false;
        }
        Session session = new Session(player, npc, resolved, completion, player.getServer().overworld().getGameTime());
        session.anchor = anchor;
        // The session is registered before the send; if the send throws, the session is failed and
        // removed before the exception is rethrown.
        ACTIVE.put(player.getUUID(), session);
        try {
            SceneNetwork.send(player, new SceneNetwork.State("prepare", session.id, resolved.serialize(), 0));
            return true;
        } catch (RuntimeException exception) {
            stop(player, Result.FAILED);
            throw exception;
        }
    }

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Iterates a snapshot because stop, cues and callbacks change ACTIVE. The identity check
        // skips sessions that were stopped or replaced earlier in this loop.
        for (Session session : List.copyOf(ACTIVE.values())) {
            if (ACTIVE.get(session.player.getUUID()) != session) {
                continue;
            }
            try {
                // Leaving the dimension captured at creation, dying or being removed cancels
                // playback.
                if (session.player.isRemoved() || !session.player.isAlive() || !session.dimension.equals(session.player.level().dimension().location().toString())) {
                    stop(session.player, Result.CANCELLED);
                    continue;
                }
                if (session.start < 0) {
                    // The client has 200 ticks to report ready.
                    if (now - session.created > 200L) {
                        stop(session.player, Result.FAILED);
                    }
                    continue;
                }
                if (now < session.start) {
                    continue;
                }
                // Clamping makes the last tick land exactly on duration. For example, with
                // duration 100, start 50 and now 170, elapsed is 100 and the session completes
                // this tick.
                double elapsed = Math.min(session.scene.duration(), now - session.start);
                SceneDocument.Pose camera = SceneTimeline.camera(session.scene, session.anchor, elapsed, id -> target(session.player, session.npc, id));
                if (camera != null) {
                    // A camera pose outside the allowed area throws, and the catch below fails the
                    // session.
                    validatePosition(session.player, camera.position());
                }
                // Stops running cues as soon as one of them stops or replaces this session. If an
                // event type has left the registry since play, orElseThrow throws and the session
                // fails.
                for (SceneDocument.Cue cue : SceneTimeline.crossed(session.scene, session.previous, elapsed)) {
                    if (ACTIVE.get(session.player.getUUID()) != session) {
                        break;
                    }
                    SceneEventRegistry.find(cue.type()).orElseThrow().execute(session.player, session.npc, cue.data());
                }
                // The next tick starts its cue range from this value, so a cue already run this
                // tick is not passed as the next tick's lower bound.
                session.previous = elapsed;
                if (ACTIVE.get(session.player.getUUID()) == session && elapsed >= session.scene.duration()) {
                    stop(session.player, Result.COMPLETED);
                } else if (ACTIVE.get(session.player.getUUID()) == session && (now - session.start) % 20L == 0) {
                    SceneNetwork.send(session.player, new SceneNetwork.State("sync", session.id, "", (long) elapsed));
                }
            } catch (RuntimeException exception) {
                DochiGameEditorMod.log("Scene playback rejected: " + safe(exception));
                stop(session.player, Result.FAILED);
            }
        }
    }

    /**
     * Only a session started from exactly this path is cancelled; the return value tells whether
     * one was.
     */
    public static boolean stopPath(ServerPlayer player, String path) {
        Session session = ACTIVE.get(player.getUUID());
        if (session != null && session.path.equals(path)) {
            stop(player, Result.CANCELLED);
            return true;
        }
        return false;
    }

    /**
     * Also counts LegacyDrmScenes playback, the same check that makes play refuse to start.
     */
    public static boolean active(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID()) || LegacyDrmScenes.active(player);
    }

    /**
     * The session is removed before notifying anyone, so a nested stop from the callback finds
     * nothing and returns. Send and callback failures are logged instead of thrown, and the
     * callback runs after removal, so it may start a new scene.
     */
    public static void stop(ServerPlayer player, Result result) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
            throw SceneDocument.invalid("server thread required");
        }
        Session session = ACTIVE.remove(player.getUUID());
        if (session == null) {
            return;
        }
        try {
            SceneNetwork.send(player, new SceneNetwork.State("stop", session.id, result.name(), 0));
        } catch (RuntimeException exception) {
            DochiGameEditorMod.log("Scene stop notification: " + safe(exception));
        }
        if (session.completion != null) {
            try {
                session.completion.accept(result);
            } catch (RuntimeException exception) {
                DochiGameEditorMod.log("Scene completion callback failed: " + safe(exception));
            }
        }
    }

    /**
     * Also forgets the rate-limit entry, so a reconnecting player can play right away.
     */
    public static void disconnect(ServerPlayer player) {
        stop(player, Result.CANCELLED);
        LAST_START.remove(player.getUUID());
    }

    /**
     * Drops every session without notifying clients or running completion callbacks.
     */
    public static void clear() {
        ACTIVE.clear();
        LAST_START.clear();
    }

    public enum Result {COMPLETED, SKIPPED, CANCELLED, FAILED}

    /**
     * The anchor defaults to "player": the player's position, at eye height unless origin is
     * something other than "eyes", and the player's yaw. With "position" it uses anchorPosition,
     * defaulting to zero, and anchorYaw, defaulting to 0 and passed the bounds -360000 to 360000.
     * A requested dimension must match the player's current one.
     */
    public static SceneDocument.Anchor anchor(ServerPlayer player, LivingEntity npc, SceneDocument scene) {
        scene.requirePlayableAnchor();
        String kind = scene.text("anchor", "player");
        Entity source = player;
        String dimension = player.level().dimension().location().toString();
        String requested = scene.text("dimension", "");
        if (!requested.isBlank() && !requested.equals(dimension)) {
            throw SceneDocument.invalid("dimension mismatch");
        }
        if (source.level() != player.level()) {
            throw SceneDocument.invalid("anchor dimension mismatch");
        }
        SceneDocument.Vec position = kind.equals("position") ? SceneDocument.vector(SceneDocument.object(scene.json(), "anchorPosition"), SceneDocument.Vec.ZERO) : new SceneDocument.Vec(source.getX(), scene.text("origin", "eyes").equals("eyes") ? source.getEyeY() : source.getY(), source.getZ());
        double yaw = kind.equals("position") ? SceneDocument.number(scene.json(), "anchorYaw", 0, -360000, 360000) : source.getYRot();
        return new SceneDocument.Anchor(dimension, position, yaw);
    }

    /**
     * Besides "player" and "npc", any id is read as an entity UUID in the player's server level,
     * and text that is not a UUID gives null. The result is also null for a removed entity, a dead
     * living entity or one in another level.
     */
    public static SceneDocument.Pose target(ServerPlayer player, LivingEntity npc, String id) {
        Entity entity = switch (id) {
            case "player" -> player;
            case "npc" -> npc;
            default -> {
                try {
                    yield player.serverLevel().getEntity(java.util.UUID.fromString(id));
                } catch (IllegalArgumentException exception) {
                    yield null;
                }
            }
        };
        if (entity == null || entity.isRemoved() || entity instanceof LivingEntity living && !living.isAlive() || entity.level() != player.level()) {
            return null;
        }
        // The pose uses the entity's eye height, yaw and pitch, followed by the fixed values 0 and
        // 70.
        return new SceneDocument.Pose(new SceneDocument.Vec(entity.getX(), entity.getEyeY(), entity.getZ()), entity.getYRot(), entity.getXRot(), 0, 70);
    }

    // Every camera control point must be valid and every chunk under the path loaded.
    private static void validatePath(ServerPlayer player, LivingEntity npc, SceneDocument scene, SceneDocument.Anchor anchor) {
        // This set is shared across all clips, so each chunk is tested only once.
        Set<Long> checked = new HashSet<>();
        for (SceneDocument.CameraClip clip : scene.cameras()) {
            List<SceneDocument.Vec> points = ScenePathBounds.controls(clip, anchor, id -> target(player, npc, id));
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double minZ = minX;
            double maxZ = maxX;
            for (SceneDocument.Vec point : points) {
                validatePosition(player, point);
                minX = Math.min(minX, point.x());
                maxX = Math.max(maxX, point.x());
                minZ = Math.min(minZ, point.z());
                maxZ = Math.max(maxZ, point.z());
            }
            // Chunk indices come from the floored block coordinate shifted right by 4, which
            // rounds negatives down; -0.5 floors to -1, and -1 >> 4 is -1. The loops test every
            // chunk in the bounding rectangle of a clip's control points.
            for (int x = Mth.floor(minX) >> 4; x <= Mth.floor(maxX) >> 4; x++) {
                for (int z = Mth.floor(minZ) >> 4; z <= Mth.floor(maxZ) >> 4; z++) {
                    long key = ChunkPos.asLong(x, z);
                    if (checked.add(key) && !player.serverLevel().getChunkSource().hasChunk(x, z)) {
                        throw SceneDocument.invalid("camera path chunk unavailable");
                    }
                }
            }
        }
    }

    private static void validatePosition(ServerPlayer player, SceneDocument.Vec position) {
        // Coordinates must be finite, x and z within 29,999,984 and y within 20,000,000.
        if (!Double.isFinite(position.x()) || !Double.isFinite(position.y()) || !Double.isFinite(position.z()) || Math.abs(position.x()) > 2.9999984E7 || Math.abs(position.z()) > 2.9999984E7 || Math.abs(position.y()) > 20_000_000) {
            throw SceneDocument.invalid("camera world bounds");
        }
        // Horizontal camera distance is limited by the view distance, capped at 12 chunks, minus a two-chunk margin.
        int view = Math.min(12, Math.min(player.requestedViewDistance(), player.getServer().getPlayerList().getViewDistance()));
        // For example, a view of 10 chunks allows 128 blocks, the cap of 12 allows at most 160,
        // and a view of 3 or less still allows 16.
        int allowed = Math.max(16, (view - 2) * 16);
        if (Math.hypot(position.x() - player.getX(), position.z() - player.getZ()) > allowed) {
            throw SceneDocument.invalid("camera outside prepared viewing distance");
        }
        // The block containing the camera position must be loaded as well as within range.
        if (!player.serverLevel().hasChunkAt(BlockPos.containing(position.x(), position.y(), position.z()))) {
            throw SceneDocument.invalid("camera chunk unavailable");
        }
    }

    private static String safe(Exception exception) {
        String message = exception.getMessage();
        // Falls back to the class's simple name when there is no message and cuts messages to 200
        // characters.
        return message == null ? exception.getClass().getSimpleName() : message.substring(0, Math.min(message.length(), 200));
    }

    /**
     * ACTIVE holds one session per player UUID, and LAST_START holds each player's last accepted
     * play tick. Both are plain HashMaps; play and stop check that they run on the server thread.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    private static final Map<UUID, Long> LAST_START = new HashMap<>();
}
