/*
 * Runs the server side of a teleporter menu for each player, from opening the menu through
 * fade-out, teleport, payment and fade-in. `open` loads a teleporter set, builds a filtered
 * snapshot for the client and stores a `Session` holding the costs it quoted. `select`
 * re-validates the choice and creates a `TransitionState` in `TRANSITIONS`, and `ready` teleports
 * and charges before moving that state to `COMPLETING_TRANSITIONS` for `complete`. `phase` and
 * `complete` fire timed commands along the way. All three static maps are keyed by player UUID,
 * and `tick` expires their entries.
 */
package net.pelrevel.dce.core.teleporter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.npc.NpcActorHooks;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.runtime.ContextCommandRuntime;
import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class TeleporterRuntimeManager {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Both counters hand out ids through `positiveId`, so the client can echo them back and stale
     * requests can be told apart from current ones.
     */
    private static final AtomicLong SESSION_IDS = new AtomicLong();
    private static final AtomicLong TRANSITION_IDS = new AtomicLong();
    /**
     * Holds at most one open menu per player; a later `open` replaces the earlier session, and its
     * new id makes replies aimed at the old one fail the id checks.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Transitions that have passed `select` but not yet `ready`; while an entry exists here,
     * `select` ignores new choices from that player.
     */
    private static final Map<UUID, TransitionState> TRANSITIONS = new HashMap<>();
    /**
     * Transitions that have teleported and are waiting for the client's fade-in phase and
     * `complete` call.
     */
    private static final Map<UUID, TransitionState> COMPLETING_TRANSITIONS = new HashMap<>();
    /**
     * 20 × 60 = 1200 game-time units, compared against differences of `method_8510` values in
     * `sessionStillValid` and `tick`.
     */
    private static final long SESSION_TTL = 20L * 60L;
    /**
     * 20 × 30 = 600 units, measured from a transition's `phaseTick`.
     */
    private static final long TRANSITION_TTL = 20L * 30L;
    /**
     * A radius of 12 stored squared (144), so it can be compared directly with the value from
     * `method_5858`.
     */
    private static final double MAX_DISTANCE_SQR = 12.0 * 12.0;

    private TeleporterRuntimeManager() {
    }

    public static boolean open(class_3222 player, class_1309 npc) {
        return open(player, npc, "bound");
    }

    /**
     * A blank, null or "bound" set name means the set bound to this NPC; any other name is
     * normalized and loaded directly. Opening clears any pending or completing transition for the
     * player, which abandons a teleport still in flight.
     */
    public static boolean open(class_3222 player, class_1309 npc, String targetSet) {
        if (player == null || npc == null) {
            return false;
        }
        String requested = targetSet == null ? "" : targetSet.trim();
        boolean boundToNpc = requested.isBlank() || "bound".equalsIgnoreCase(requested);
        String setPath = boundToNpc
                ? TeleporterBindingStorage.path(npc)
                : TeleporterBindingStorage.normalize(requested);
        TeleporterDocument document = load(setPath);
        if (document == null) {
            fail(player, "message.dochi.teleporter.invalid_set");
            return false;
        }
        if (!DialogueRuleRuntime.conditionsPass(player, npc, document.interactionConditions())) {
            fail(player, "message.dochi.teleporter.interaction_locked");
            return false;
        }
        JsonObject snapshot = snapshot(player, npc, document);
        // The snapshot may have dropped every destination as disabled or hidden. In that case no
        // session is created.
        if (TeleporterDocument.array(snapshot, "destinations").size() == 0) {
            fail(player, "message.dochi.teleporter.no_destinations");
            return false;
        }
        long sessionId = positiveId(SESSION_IDS);
        long now = player.method_51469().method_8510();
        // Costs are quoted from the same document read as the snapshot, so later checks can detect
        // a price change between menu and purchase.
        SESSIONS.put(player.method_5667(), new Session(sessionId, npc, setPath, boundToNpc, now, quotedCosts(document, snapshot)));
        TRANSITIONS.remove(player.method_5667());
        COMPLETING_TRANSITIONS.remove(player.method_5667());
        String guiJson = loadGui(TeleporterDocument.string(document.root(), "gui", "default_teleporter_gui.json"));
        TeleporterNetwork.sendOpen(player, sessionId, GSON.toJson(snapshot), guiJson);
        return true;
    }

    /**
     * Requests are silently ignored while a transition is in flight. This stops double-clicks from
     * starting two teleports.
     */
    public static void select(class_3222 player, long sessionId, String destinationId) {
        if (player == null || TRANSITIONS.containsKey(player.method_5667())
                || COMPLETING_TRANSITIONS.containsKey(player.method_5667())) {
            return;
        }
        Session session = validSession(player, sessionId);
        if (session == null) {
            rejectSelection(player, sessionId, "message.dochi.teleporter.session_expired");
            return;
        }
        TeleporterDocument document = load(session.setPath());
        JsonObject destination = document == null ? null : document.destination(destinationId);
        if (!available(player, session.npc(), destination)) {
            rejectSelection(player, sessionId, "message.dochi.teleporter.destination_locked");
            return;
        }
        // A blank result means no problem. On a problem the menu is reopened so the client
        // receives a fresh snapshot and new quotes; that replaces the session with a new id.
        String problem = quoteProblem(player, session, document, destination);
        if (!problem.isBlank()) {
            rejectSelection(player, sessionId, problem);
            open(player, session.npc(), session.boundToNpc() ? "bound" : session.setPath());
            return;
        }
        JsonObject transition = TeleporterDocument.effectiveTransition(document.root(), destination);
        long transitionId = positiveId(TRANSITION_IDS);
        long now = player.method_51469().method_8510();
        // The commands are deep-copied so this transition keeps the commands it was authorized
        // with, even if the set file changes before it finishes.
        TransitionState pending = new TransitionState(
                transitionId,
                session,
                TeleporterDocument.string(destination, "id", ""),
                TeleporterDocument.commands(destination).deepCopy(),
                now
        );
        TRANSITIONS.put(player.method_5667(), pending);
        COMPLETING_TRANSITIONS.remove(player.method_5667());
        // BEFORE_FADE_OUT runs immediately on the server; the client is then asked to fade out and
        // will answer through `phase` and `ready`.
        executeCommands(player, pending, TeleporterCommandTiming.BEFORE_FADE_OUT);
        TeleporterSound departure = TeleporterSound.from(transition, "departureSound");
        TeleporterNetwork.sendBeginFade(
                player,
                transitionId,
                TeleporterDocument.integer(transition, "fadeOutTicks", 10),
                departure.id(),
                departure.volume(),
                departure.pitch()
        );
    }

    /**
     * Only the two mid-fade timings are accepted from the client, and each looks only in its own
     * map. A client reporting any other timing, or an old transition id, runs nothing.
     */
    public static void phase(class_3222 player, long transitionId, String timingId) {
        if (player == null) {
            return;
        }
        TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(timingId);
        TransitionState transition = switch (timing) {
            case DURING_FADE_OUT -> TRANSITIONS.get(player.method_5667());
            case DURING_FADE_IN -> COMPLETING_TRANSITIONS.get(player.method_5667());
            default -> null;
        };
        if (transition != null && transition.transitionId == transitionId) {
            executeCommands(player, transition, timing);
        }
    }

    /**
     * The pending entry is removed before any check, so a repeated `ready` for the same id finds
     * nothing and does nothing. Every failure path finishes the fade with 8 ticks, no sound,
     * success false and a message key.
     */
    public static void ready(class_3222 player, long transitionId) {
        if (player == null) {
            return;
        }
        TransitionState pending = TRANSITIONS.get(player.method_5667());
        if (pending == null || pending.transitionId != transitionId) {
            return;
        }
        TRANSITIONS.remove(player.method_5667());
        if (!sessionStillValid(player, pending.session)) {
            TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false,
                    "message.dochi.teleporter.session_expired");
            return;
        }
        // These details belong on the exact destination authorized for this transition.
        TeleporterDocument document = load(pending.session.setPath());
        JsonObject destination = document == null ? null : document.destination(pending.destinationId);
        if (!available(player, pending.session.npc(), destination)) {
            TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false,
                    "message.dochi.teleporter.destination_locked");
            return;
        }
        JsonObject target = TeleporterDocument.object(destination, "target");
        // The target level is always the player's current level, so teleports never change level.
        // Missing coordinates or angles in the `target` object keep the player's current value for
        // that axis.
        class_3218 targetLevel = player.method_51469();
        if (targetLevel == null) {
            TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false,
                    "message.dochi.teleporter.invalid_destination");
            return;
        }
        double x = TeleporterDocument.number(target, "x", player.method_23317());
        double y = TeleporterDocument.number(target, "y", player.method_23318());
        double z = TeleporterDocument.number(target, "z", player.method_23321());
        float yaw = (float) TeleporterDocument.number(target, "yaw", player.method_36454());
        float pitch = (float) TeleporterDocument.number(target, "pitch", player.method_36455());
        // Validation runs before the BEFORE_TELEPORT commands, so those commands only fire for a
        // purchase that currently looks possible.
        String problem = quoteProblem(player, pending.session, document, destination);
        if (problem.isBlank()) {
            executeCommands(player, pending, TeleporterCommandTiming.BEFORE_TELEPORT);
            // Commands may have changed state; re-read the destination and re-check before paying.
            document = load(pending.session.setPath());
            // The re-read destination decides the cost and availability. The coordinates used for
            // the teleport were already read above, before the commands ran.
            destination = document == null ? null : document.destination(pending.destinationId);
            problem = sessionStillValid(player, pending.session)
                    ? quoteProblem(player, pending.session, document, destination)
                    : "message.dochi.teleporter.session_expired";
        }
        if (problem.isBlank()) {
            TeleporterCost cost = TeleporterCost.fromDestination(destination);
            // The teleport runs inside the payment commit, and success is confirmed by being in
            // the same level and within 0.001 of each target coordinate. The code treats a blank
            // string returned by `commit` as success.
            problem = TeleporterPayments.commit(player, cost, () -> {
                player.method_14251(targetLevel, x, y, z, yaw, pitch);
                return player.method_51469() == targetLevel
                        && Math.abs(player.method_23317() - x) < 0.001
                        && Math.abs(player.method_23318() - y) < 0.001
                        && Math.abs(player.method_23321() - z) < 0.001;
            });
        }
        if (!problem.isBlank()) {
            // Any failure here also discards the menu session, so the player has to open the
            // teleporter again.
            SESSIONS.remove(player.method_5667());
            TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false, problem);
            return;
        }
        executeCommands(player, pending, TeleporterCommandTiming.AFTER_TELEPORT);
        // Arrival sound and fade-in length come from the effective transition settings of the
        // re-read document.
        JsonObject transition = TeleporterDocument.effectiveTransition(document.root(), destination);
        TeleporterSound arrival = TeleporterSound.from(transition, "arrivalSound");
        // Resetting `phaseTick` restarts the 600-unit timeout from arrival, so a slow teleport
        // does not cut the fade-in window short.
        pending.phaseTick = player.method_51469().method_8510();
        COMPLETING_TRANSITIONS.put(player.method_5667(), pending);
        TeleporterNetwork.sendFinishFade(
                player,
                transitionId,
                TeleporterDocument.integer(transition, "fadeInTicks", 10),
                arrival.id(),
                arrival.volume(),
                arrival.pitch(),
                true,
                ""
        );
        // A successful teleport always ends the menu session; choosing again requires a new
        // `open`.
        SESSIONS.remove(player.method_5667());
    }

    /**
     * Removing the entry before running AFTER_FADE_IN means each transition's final commands run
     * at most once, even if `complete` arrives twice.
     */
    public static void complete(class_3222 player, long transitionId) {
        if (player == null) {
            return;
        }
        TransitionState transition = COMPLETING_TRANSITIONS.get(player.method_5667());
        if (transition != null && transition.transitionId == transitionId) {
            COMPLETING_TRANSITIONS.remove(player.method_5667());
            executeCommands(player, transition, TeleporterCommandTiming.AFTER_FADE_IN);
        }
    }

    /**
     * Only the session and pending transition matching this session id are dropped. A transition
     * already in `COMPLETING_TRANSITIONS` is left alone, so its fade-in commands can still run.
     */
    public static void close(class_3222 player, long sessionId) {
        if (player == null) {
            return;
        }
        Session current = SESSIONS.get(player.method_5667());
        if (current != null && current.sessionId() == sessionId) {
            SESSIONS.remove(player.method_5667());
        }
        TransitionState pending = TRANSITIONS.get(player.method_5667());
        if (pending != null && pending.session.sessionId() == sessionId) {
            TRANSITIONS.remove(player.method_5667());
        }
    }

    public static void releaseAll(class_3222 player) {
        if (player != null) {
            SESSIONS.remove(player.method_5667());
            TRANSITIONS.remove(player.method_5667());
            COMPLETING_TRANSITIONS.remove(player.method_5667());
        }
    }

    /**
     * For example, a transition with `phaseTick` 1000 survives at gameTime 1600 (600 is not over
     * 600) and is removed at 1601. Completing transitions are not tied to the NPC's life, only to
     * the timeout.
     */
    public static void tick(long gameTime) {
        SESSIONS.entrySet().removeIf(entry -> {
            Session session = entry.getValue();
            return gameTime - session.createdTick() > SESSION_TTL || !npcAlive(session.npc());
        });
        TRANSITIONS.entrySet().removeIf(entry -> {
            TransitionState pending = entry.getValue();
            return gameTime - pending.phaseTick > TRANSITION_TTL || !npcAlive(pending.session.npc());
        });
        COMPLETING_TRANSITIONS.entrySet().removeIf(entry -> gameTime - entry.getValue().phaseTick > TRANSITION_TTL);
    }

    /**
     * Destinations are filtered per player. Disabled ones and locked ones whose effective locked
     * mode is "hidden" are omitted. Locked "unknown" ones appear masked as "???" with no styles,
     * empty media and no cost details. Any other locked mode shows full details with `available`
     * false.
     */
    private static JsonObject snapshot(class_3222 player, class_1309 npc, TeleporterDocument document) {
        JsonObject result = new JsonObject();
        result.addProperty("setId", TeleporterDocument.string(document.root(), "setId", "teleporter_set"));
        result.addProperty("displayName", TeleporterDocument.string(document.root(), "displayName", "Teleporter"));
        result.add("categories", document.categories().deepCopy());
        JsonArray visible = new JsonArray();
        for (JsonElement element : document.destinations()) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject destination = element.getAsJsonObject();
            if (!TeleporterDocument.bool(destination, "enabled", true)) {
                continue;
            }
            boolean available = available(player, npc, destination);
            String lockedMode = available
                    ? "available"
                    : TeleporterDocument.effectiveLockedMode(document.root(), destination);
            if (!available && "hidden".equals(lockedMode)) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("id", TeleporterDocument.string(destination, "id", ""));
            entry.addProperty("categoryId", TeleporterDocument.string(destination, "categoryId", ""));
            entry.addProperty("available", available);
            entry.addProperty("lockedMode", lockedMode);
            boolean unknown = !available && "unknown".equals(lockedMode);
            entry.addProperty("name", unknown ? "???" : TeleporterDocument.string(destination, "name", ""));
            String description = unknown
                    ? "???"
                    : TeleporterDocument.string(destination, "description", "");
            entry.addProperty("description", description);
            entry.add("descriptionStyles", unknown
                    ? new JsonArray()
                    : RichTextStyleSupport.normalize(
                    TeleporterDocument.array(destination, "descriptionStyles"), description.length()));
            entry.add("iconMedia", unknown
                    ? TeleporterMedia.empty().toJson()
                    : TeleporterMedia.from(destination, "iconMedia", "icon").toJson());
            if (!unknown) {
                TeleporterPayments.describe(player, entry, TeleporterCost.fromDestination(destination));
            }
            visible.add(entry);
        }
        result.add("destinations", visible);
        return result;
    }

    /**
     * Only destinations present in the snapshot get a quote. A destination that was hidden when
     * the menu opened therefore has no entry, and `quoteProblem` reports cost_changed for it. A
     * repeated id keeps the cost of its last occurrence.
     */
    private static Map<String, TeleporterCost> quotedCosts(TeleporterDocument document, JsonObject snapshot) {
        Map<String, TeleporterCost> costs = new HashMap<>();
        for (JsonElement element : TeleporterDocument.array(snapshot, "destinations")) {
            String id = TeleporterDocument.string(element.getAsJsonObject(), "id", "");
            costs.put(id, TeleporterCost.fromDestination(document.destination(id)));
        }
        return Map.copyOf(costs);
    }

    /**
     * Re-checks destination access and the set-wide interaction conditions, then requires the
     * current cost to equal the quoted one. Only then does it defer to
     * `TeleporterPayments.problem`, whose blank result means no problem.
     */
    private static String quoteProblem(class_3222 player, Session session, TeleporterDocument document, JsonObject destination) {
        if (document == null || !available(player, session.npc(), destination)
                || !DialogueRuleRuntime.conditionsPass(player, session.npc(), document.interactionConditions())) {
            return "message.dochi.teleporter.destination_locked";
        }
        TeleporterCost cost = TeleporterCost.fromDestination(destination);
        String id = TeleporterDocument.string(destination, "id", "");
        if (!cost.equals(session.quotedCosts().get(id))) {
            return "message.dochi.teleporter.cost_changed";
        }
        return TeleporterPayments.problem(player, cost);
    }

    private static boolean available(class_3222 player, class_1309 npc, JsonObject destination) {
        if (player == null || npc == null || destination == null
                || !TeleporterDocument.bool(destination, "enabled", true)) {
            return false;
        }
        // A missing or non-object `accessConditions` falls back to the default condition group
        // instead of treating the destination as locked.
        JsonElement conditions = destination.get("accessConditions");
        JsonObject group = conditions != null && conditions.isJsonObject()
                ? conditions.getAsJsonObject() : DialogueConditionGroup.defaults();
        return DialogueRuleRuntime.conditionsPass(player, npc, group);
    }

    /**
     * Returns null for an unknown or mismatched id. A matching session that has gone stale is also
     * removed, so later calls fail fast.
     */
    private static Session validSession(class_3222 player, long sessionId) {
        if (player == null) {
            return null;
        }
        Session session = SESSIONS.get(player.method_5667());
        if (session == null || session.sessionId() != sessionId) {
            return null;
        }
        if (!sessionStillValid(player, session)) {
            SESSIONS.remove(player.method_5667());
            return null;
        }
        return session;
    }

    /**
     * A session stays valid only if the player is alive and the NPC is alive and not removed. It
     * must also be within TTL, permitted for "teleporter", in the same level and within 12 blocks.
     * For a bound session, the NPC must still be bound to the same set path, so rebinding the NPC
     * invalidates open menus.
     */
    private static boolean sessionStillValid(class_3222 player, Session session) {
        class_1309 npc = session == null ? null : session.npc();
        return player != null
                && player.method_5805()
                && npcAlive(npc)
                && player.method_51469().method_8510() - session.createdTick() <= SESSION_TTL
                && NpcActorHooks.runtimePermitted(player, npc, "teleporter")
                && player.method_37908() == npc.method_37908()
                && player.method_5858(npc) <= MAX_DISTANCE_SQR
                && (!session.boundToNpc() || session.setPath().equals(TeleporterBindingStorage.path(npc)));
    }

    private static boolean npcAlive(class_1309 npc) {
        return npc != null && npc.method_5805() && !npc.method_31481();
    }

    /**
     * Any blank path, read failure or parse failure yields null, which callers report as an
     * invalid set or a locked destination.
     */
    private static TeleporterDocument load(String path) {
        String clean = TeleporterBindingStorage.normalize(path);
        if (clean.isBlank()) {
            return null;
        }
        try {
            return TeleporterDocument.fromRuntimeJson(
                    ServerJsonStorage.load("teleporter_set", clean));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Falls back first to the default GUI file and then to an empty JSON object, so the client
     * always receives some GUI JSON.
     */
    private static String loadGui(String path) {
        String clean = path == null || path.isBlank() ? "default_teleporter_gui.json" : path;
        try {
            return ServerJsonStorage.load("gui", clean);
        } catch (IOException | RuntimeException ignored) {
            if (!"default_teleporter_gui.json".equals(clean)) {
                try {
                    return ServerJsonStorage.load("gui", "default_teleporter_gui.json");
                } catch (IOException | RuntimeException ignoredAgain) {
                    return "{}";
                }
            }
            return "{}";
        }
    }

    private static void fail(class_3222 player, String translationKey) {
        if (player != null) {
            player.method_43502(DochiGameEditorText.translatable(translationKey), false);
        }
    }

    private static void rejectSelection(class_3222 player, long sessionId, String translationKey) {
        fail(player, translationKey);
        TeleporterNetwork.sendSelectionRejected(player, sessionId);
    }

    /**
     * When the counter overflows into zero or negative values, it restarts at 1. Ids handed out
     * are therefore never zero or negative.
     */
    private static long positiveId(AtomicLong counter) {
        long value = counter.incrementAndGet();
        if (value <= 0L) {
            counter.set(1L);
            return 1L;
        }
        return value;
    }

    /**
     * `quotedCosts` maps destination id to the cost shown when the menu opened; it is an
     * unmodifiable copy.
     */
    private record Session(
            long sessionId,
            class_1309 npc,
            String setPath,
            boolean boundToNpc,
            long createdTick,
            Map<String, TeleporterCost> quotedCosts
    ) {
    }

    /**
     * `executed.add` returns false for a timing already run, so each timing's commands fire at
     * most once per transition regardless of how often the client reports it. Commands run in the
     * order they appear in the destination, and the label records destination and timing.
     */
    private static void executeCommands(class_3222 player, TransitionState transition, TeleporterCommandTiming timing) {
        if (player == null || transition == null || timing == null || !transition.executed.add(timing)) {
            return;
        }
        for (JsonElement element : transition.commands) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            if (TeleporterCommandTiming.fromId(TeleporterDocument.string(entry, "timing", "")) != timing) {
                continue;
            }
            String command = TeleporterDocument.string(entry, "command", "").trim();
            if (!command.isBlank()) {
                ContextCommandRuntime.execute(
                        player, transition.session.npc(), command,
                        "Teleporter[" + transition.destinationId + "/" + timing.id() + "]");
            }
        }
    }

    /**
     * Mutable per-teleport state shared between the two transition maps. `phaseTick` is the only
     * field that changes after construction, apart from the set of executed timings.
     */
    private static final class TransitionState {
        private final long transitionId;
        private final Session session;
        private final String destinationId;
        private final JsonArray commands;
        private long phaseTick;
        private final EnumSet<TeleporterCommandTiming> executed =
                EnumSet.noneOf(TeleporterCommandTiming.class);

        private TransitionState(long transitionId, Session session, String destinationId, JsonArray commands, long createdTick) {
            this.transitionId = transitionId;
            this.session = session;
            // A null id or command list becomes empty, so labels and command loops never see null.
            this.destinationId = destinationId == null ? "" : destinationId;
            this.commands = commands == null ? new JsonArray() : commands;
            this.phaseTick = createdTick;
        }
    }
}
