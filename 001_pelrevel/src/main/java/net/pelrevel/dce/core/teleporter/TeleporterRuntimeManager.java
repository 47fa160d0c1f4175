/*
 * Runs the server side of a teleporter menu that a player opens through an NPC. open loads a
 * teleporter set, builds a filtered snapshot of its destinations and stores a per-player Session
 * with the costs it quoted. select starts a TransitionState and asks the client to fade out. ready
 * re-checks everything, pays, teleports and moves the state into the completing map. complete runs
 * the last commands, and phase runs the commands timed during either fade. All state lives in
 * three static maps keyed by player UUID, and tick expires entries from them, so the expected
 * order is open, select, ready, complete.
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
import java.util.Iterator;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class TeleporterRuntimeManager {
   private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
   private static final AtomicLong SESSION_IDS = new AtomicLong();
   private static final AtomicLong TRANSITION_IDS = new AtomicLong();
   /**
    * Holds at most one open menu per player; calling open again replaces the entry.
    */
   private static final Map<UUID, TeleporterRuntimeManager.Session> SESSIONS = new HashMap<>();
   /**
    * Holds transitions that select has started and ready has not yet consumed.
    */
   private static final Map<UUID, TeleporterRuntimeManager.TransitionState> TRANSITIONS = new HashMap<>();
   /**
    * Holds transitions that have teleported and are waiting for the fade-in phase and complete.
    */
   private static final Map<UUID, TeleporterRuntimeManager.TransitionState> COMPLETING_TRANSITIONS = new HashMap<>();
   /**
    * In game ticks: 1200 is 60 seconds and 600 is 30 seconds at 20 ticks per second.
    */
   private static final long SESSION_TTL = 1200L;
   /**
    * Counted from TransitionState.phaseTick, which ready resets on arrival, so the completing
    * stage gets its own 600 ticks.
    */
   private static final long TRANSITION_TTL = 600L;
   /**
    * A squared distance, which is 12 blocks between player and NPC.
    */
   private static final double MAX_DISTANCE_SQR = 144.0;

   private TeleporterRuntimeManager() {
   }

   public static boolean open(ServerPlayer player, LivingEntity npc) {
      // "bound" makes the overload below use the set that is bound to this NPC.
      return open(player, npc, "bound");
   }

   public static boolean open(ServerPlayer player, LivingEntity npc, String targetSet) {
      if (player != null && npc != null) {
         // A null, blank or "bound" request resolves to the NPC's binding path; anything else,
         // such as " towns/east ", is trimmed and normalized as an explicit set path.
         String requested = targetSet == null ? "" : targetSet.trim();
         boolean boundToNpc = requested.isBlank() || "bound".equalsIgnoreCase(requested);
         String setPath = boundToNpc ? TeleporterBindingStorage.path(npc) : TeleporterBindingStorage.normalize(requested);
         TeleporterDocument document = load(setPath);
         if (document == null) {
            fail(player, "message.dochi.teleporter.invalid_set");
            return false;
         } else if (!DialogueRuleRuntime.conditionsPass(player, npc, document.interactionConditions())) {
            fail(player, "message.dochi.teleporter.interaction_locked");
            return false;
         } else {
            JsonObject snapshot = snapshot(player, npc, document);
            // The count is taken from the snapshot, so a set whose destinations are all disabled
            // or hidden fails here as well.
            if (TeleporterDocument.array(snapshot, "destinations").size() == 0) {
               fail(player, "message.dochi.teleporter.no_destinations");
               return false;
            } else {
               long sessionId = positiveId(SESSION_IDS);
               long now = player.serverLevel().getGameTime();
               // Quoted costs come from the snapshot ids, so a later selection can only match
               // destinations the player was shown.
               SESSIONS.put(player.getUUID(), new TeleporterRuntimeManager.Session(sessionId, npc, setPath, boundToNpc, now, quotedCosts(document, snapshot)));
               // Reopening drops any in-flight transition, so ready, phase or complete with its
               // old id then find nothing.
               TRANSITIONS.remove(player.getUUID());
               COMPLETING_TRANSITIONS.remove(player.getUUID());
               String guiJson = loadGui(TeleporterDocument.string(document.root(), "gui", "default_teleporter_gui.json"));
               TeleporterNetwork.sendOpen(player, sessionId, GSON.toJson(snapshot), guiJson);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   public static void select(ServerPlayer player, long sessionId, String destinationId) {
      // Selections are ignored while this player already has a transition in either stage.
      if (player != null && !TRANSITIONS.containsKey(player.getUUID()) && !COMPLETING_TRANSITIONS.containsKey(player.getUUID())) {
         TeleporterRuntimeManager.Session session = validSession(player, sessionId);
         if (session == null) {
            rejectSelection(player, sessionId, "message.dochi.teleporter.session_expired");
         } else {
            TeleporterDocument document = load(session.setPath());
            JsonObject destination = document == null ? null : document.destination(destinationId);
            // A missing document or an unknown destination id yields null, which available
            // rejects.
            if (!available(player, session.npc(), destination)) {
               rejectSelection(player, sessionId, "message.dochi.teleporter.destination_locked");
            } else {
               // A blank result means everything passed; otherwise it is the translation key of
               // the first problem.
               String problem = quoteProblem(player, session, document, destination);
               if (!problem.isBlank()) {
                  rejectSelection(player, sessionId, problem);
                  // Reopening sends a fresh snapshot and replaces the session's quoted costs, so a
                  // cost_changed rejection can be followed by a new choice.
                  open(player, session.npc(), session.boundToNpc() ? "bound" : session.setPath());
               } else {
                  JsonObject transition = TeleporterDocument.effectiveTransition(document.root(), destination);
                  long transitionId = positiveId(TRANSITION_IDS);
                  long now = player.serverLevel().getGameTime();
                  // The commands are deep-copied, so edits to the set after this point do not
                  // change what this transition runs.
                  TeleporterRuntimeManager.TransitionState pending = new TeleporterRuntimeManager.TransitionState(transitionId, session, TeleporterDocument.string(destination, "id", ""), TeleporterDocument.commands(destination).deepCopy(), now);
                  TRANSITIONS.put(player.getUUID(), pending);
                  COMPLETING_TRANSITIONS.remove(player.getUUID());
                  // This BEFORE_FADE_OUT timing is marked as executed here, so a later call for
                  // the same timing does nothing.
                  executeCommands(player, pending, TeleporterCommandTiming.BEFORE_FADE_OUT);
                  TeleporterSound departure = TeleporterSound.from(transition, "departureSound");
                  // fadeOutTicks defaults to 10; ready and phase later compare their transitionId
                  // with this one.
                  TeleporterNetwork.sendBeginFade(player, transitionId, TeleporterDocument.integer(transition, "fadeOutTicks", 10), departure.id(), departure.volume(), departure.pitch());
               }
            }
         }
      }
   }

   /**
    * Only DURING_FADE_OUT, checked against the pending map, and DURING_FADE_IN, checked against
    * the completing map, are accepted; any other timing id resolves to null and nothing runs.
    */
   public static void phase(ServerPlayer player, long transitionId, String timingId) {
      if (player != null) {
         TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(timingId);
         TeleporterRuntimeManager.TransitionState transition = switch (timing) {
            case DURING_FADE_OUT -> TRANSITIONS.get(player.getUUID());
            case DURING_FADE_IN -> COMPLETING_TRANSITIONS.get(player.getUUID());
            default -> null;
         };
         if (transition != null && transition.transitionId == transitionId) {
            executeCommands(player, transition, timing);
         }
      }
   }

   public static void ready(ServerPlayer player, long transitionId) {
      if (player != null) {
         TeleporterRuntimeManager.TransitionState pending = TRANSITIONS.get(player.getUUID());
         if (pending != null && pending.transitionId == transitionId) {
            // Removing the entry first makes a repeated ready for the same id do nothing.
            TRANSITIONS.remove(player.getUUID());
            if (!sessionStillValid(player, pending.session)) {
               // Each failure finishes the fade in 8 ticks with no sound and success set to false.
               TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false, "message.dochi.teleporter.session_expired");
            } else {
               TeleporterDocument document = load(pending.session.setPath());
               JsonObject destination = document == null ? null : document.destination(pending.destinationId);
               if (!available(player, pending.session.npc(), destination)) {
                  TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false, "message.dochi.teleporter.destination_locked");
               } else {
                  JsonObject target = TeleporterDocument.object(destination, "target");
                  // The target level is always the player's current level; the target object only
                  // supplies a position and rotation.
                  ServerLevel targetLevel = player.serverLevel();
                  if (targetLevel == null) {
                     TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false, "message.dochi.teleporter.invalid_destination");
                  } else {
                     // Missing keys fall back to the player's current values, so a target of
                     // {"x":10} moves the player along x only.
                     double x = TeleporterDocument.number(target, "x", player.getX());
                     double y = TeleporterDocument.number(target, "y", player.getY());
                     double z = TeleporterDocument.number(target, "z", player.getZ());
                     float yaw = (float)TeleporterDocument.number(target, "yaw", player.getYRot());
                     float pitch = (float)TeleporterDocument.number(target, "pitch", player.getXRot());
                     // The first quote check runs before BEFORE_TELEPORT, so those commands only
                     // run when payment could still succeed.
                     String problem = quoteProblem(player, pending.session, document, destination);
                     if (problem.isBlank()) {
                        executeCommands(player, pending, TeleporterCommandTiming.BEFORE_TELEPORT);
                        // Commands may have changed the set or the session, so check again.
                        document = load(pending.session.setPath());
                        destination = document == null ? null : document.destination(pending.destinationId);
                        // A session that is no longer valid after the commands reports
                        // session_expired instead of a quote problem.
                        problem = sessionStillValid(player, pending.session) ? quoteProblem(player, pending.session, document, destination) : "message.dochi.teleporter.session_expired";
                     }

                     if (problem.isBlank()) {
                        // The cost is read from the freshly loaded destination; quoteProblem has
                        // already confirmed that it equals the quoted cost.
                        TeleporterCost cost = TeleporterCost.fromDestination(destination);
                        // The payment is only committed if the player actually arrived at the target.
                        problem = TeleporterPayments.commit(
                           player,
                           cost,
                           () -> {
                              player.teleportTo(targetLevel, x, y, z, yaw, pitch);
                              return player.serverLevel() == targetLevel
                                 && Math.abs(player.getX() - x) < 0.001
                                 && Math.abs(player.getY() - y) < 0.001
                                 && Math.abs(player.getZ() - z) < 0.001;
                           }
                        );
                     }

                     if (!problem.isBlank()) {
                        // Any failure at this point also closes the menu session.
                        SESSIONS.remove(player.getUUID());
                        TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false, problem);
                     } else {
                        executeCommands(player, pending, TeleporterCommandTiming.AFTER_TELEPORT);
                        // The arrival sound and fadeInTicks (default 10) come from the reloaded
                        // document, which can differ from the one read in select.
                        JsonObject transition = TeleporterDocument.effectiveTransition(document.root(), destination);
                        TeleporterSound arrival = TeleporterSound.from(transition, "arrivalSound");
                        // Resetting phaseTick restarts the TRANSITION_TTL countdown for the
                        // completing stage.
                        pending.phaseTick = player.serverLevel().getGameTime();
                        COMPLETING_TRANSITIONS.put(player.getUUID(), pending);
                        TeleporterNetwork.sendFinishFade(
                           player, transitionId, TeleporterDocument.integer(transition, "fadeInTicks", 10), arrival.id(), arrival.volume(), arrival.pitch(), true, ""
                        );
                        // A successful teleport ends the session, so another selection needs a new
                        // open.
                        SESSIONS.remove(player.getUUID());
                     }
                  }
               }
            }
         }
      }
   }

   public static void complete(ServerPlayer player, long transitionId) {
      if (player != null) {
         TeleporterRuntimeManager.TransitionState transition = COMPLETING_TRANSITIONS.get(player.getUUID());
         if (transition != null && transition.transitionId == transitionId) {
            // Removing the entry before running AFTER_FADE_IN means a repeated complete does
            // nothing.
            COMPLETING_TRANSITIONS.remove(player.getUUID());
            executeCommands(player, transition, TeleporterCommandTiming.AFTER_FADE_IN);
         }
      }
   }

   /**
    * Both removals need a matching session id, so a close for an older session leaves a newer one
    * intact; completing transitions are not touched.
    */
   public static void close(ServerPlayer player, long sessionId) {
      if (player != null) {
         TeleporterRuntimeManager.Session current = SESSIONS.get(player.getUUID());
         if (current != null && current.sessionId() == sessionId) {
            SESSIONS.remove(player.getUUID());
         }

         TeleporterRuntimeManager.TransitionState pending = TRANSITIONS.get(player.getUUID());
         if (pending != null && pending.session.sessionId() == sessionId) {
            TRANSITIONS.remove(player.getUUID());
         }
      }
   }

   /**
    * Drops every entry for the player without running any pending commands.
    */
   public static void releaseAll(ServerPlayer player) {
      if (player != null) {
         SESSIONS.remove(player.getUUID());
         TRANSITIONS.remove(player.getUUID());
         COMPLETING_TRANSITIONS.remove(player.getUUID());
      }
   }

   /**
    * Expiry uses a strict comparison: a session created at tick 1000 survives through tick 2200
    * and is removed at 2201.
    */
   public static void tick(long gameTime) {
      Iterator<Map.Entry<UUID, TeleporterRuntimeManager.Session>> sessions = SESSIONS.entrySet().iterator();

      while (sessions.hasNext()) {
         TeleporterRuntimeManager.Session session = sessions.next().getValue();
         if (gameTime - session.createdTick() > SESSION_TTL || !npcAlive(session.npc())) {
            sessions.remove();
         }
      }

      Iterator<Map.Entry<UUID, TeleporterRuntimeManager.TransitionState>> transitions = TRANSITIONS.entrySet().iterator();

      while (transitions.hasNext()) {
         TeleporterRuntimeManager.TransitionState pending = transitions.next().getValue();
         // Pending transitions also expire as soon as their NPC dies or is removed.
         if (gameTime - pending.phaseTick > TRANSITION_TTL || !npcAlive(pending.session.npc())) {
            transitions.remove();
         }
      }

      Iterator<Map.Entry<UUID, TeleporterRuntimeManager.TransitionState>> completing = COMPLETING_TRANSITIONS.entrySet().iterator();

      while (completing.hasNext()) {
         TeleporterRuntimeManager.TransitionState pending = completing.next().getValue();
         // Completing transitions expire only by time, not by the NPC's state.
         if (gameTime - pending.phaseTick > TRANSITION_TTL) {
            completing.remove();
         }
      }
   }

   /**
    * Builds the client-facing view of the set. Disabled destinations are skipped, and unavailable
    * ones follow their effective locked mode: "hidden" omits them, "unknown" shows them with "???"
    * text, no styles, empty media and no cost, and any other mode shows the real details with
    * available set to false.
    */
   private static JsonObject snapshot(ServerPlayer player, LivingEntity npc, TeleporterDocument document) {
      JsonObject result = new JsonObject();
      result.addProperty("setId", TeleporterDocument.string(document.root(), "setId", "teleporter_set"));
      result.addProperty("displayName", TeleporterDocument.string(document.root(), "displayName", "Teleporter"));
      result.add("categories", document.categories().deepCopy());
      JsonArray visible = new JsonArray();

      for (JsonElement element : document.destinations()) {
         if (element != null && element.isJsonObject()) {
            JsonObject destination = element.getAsJsonObject();
            if (TeleporterDocument.bool(destination, "enabled", true)) {
               boolean available = available(player, npc, destination);
               String lockedMode = available ? "available" : TeleporterDocument.effectiveLockedMode(document.root(), destination);
               if (available || !"hidden".equals(lockedMode)) {
                  JsonObject entry = new JsonObject();
                  entry.addProperty("id", TeleporterDocument.string(destination, "id", ""));
                  entry.addProperty("categoryId", TeleporterDocument.string(destination, "categoryId", ""));
                  entry.addProperty("available", available);
                  entry.addProperty("lockedMode", lockedMode);
                  boolean unknown = !available && "unknown".equals(lockedMode);
                  entry.addProperty("name", unknown ? "???" : TeleporterDocument.string(destination, "name", ""));
                  String description = unknown ? "???" : TeleporterDocument.string(destination, "description", "");
                  entry.addProperty("description", description);
                  entry.add(
                     "descriptionStyles",
                     unknown
                        ? new JsonArray()
                        : RichTextStyleSupport.normalize(TeleporterDocument.array(destination, "descriptionStyles"), description.length())
                  );
                  entry.add("iconMedia", unknown ? TeleporterMedia.empty().toJson() : TeleporterMedia.from(destination, "iconMedia", "icon").toJson());
                  if (!unknown) {
                     TeleporterPayments.describe(player, entry, TeleporterCost.fromDestination(destination));
                  }

                  visible.add(entry);
               }
            }
         }
      }

      result.add("destinations", visible);
      return result;
   }

   /**
    * Maps each visible destination id to its cost; if two destinations share an id, only one entry
    * remains, and the result is an unmodifiable copy.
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
    * Checks run in order: availability and interaction conditions, then whether the cost still
    * equals the quote, then the payment check. An id that was not in the snapshot has no quote and
    * reports cost_changed.
    */
   private static String quoteProblem(
      ServerPlayer player, TeleporterRuntimeManager.Session session, TeleporterDocument document, JsonObject destination
   ) {
      if (document != null
         && available(player, session.npc(), destination)
         && DialogueRuleRuntime.conditionsPass(player, session.npc(), document.interactionConditions())) {
         TeleporterCost cost = TeleporterCost.fromDestination(destination);
         String id = TeleporterDocument.string(destination, "id", "");
         return !cost.equals(session.quotedCosts().get(id)) ? "message.dochi.teleporter.cost_changed" : TeleporterPayments.problem(player, cost);
      } else {
         return "message.dochi.teleporter.destination_locked";
      }
   }

   private static boolean available(ServerPlayer player, LivingEntity npc, JsonObject destination) {
      if (player != null && npc != null && destination != null && TeleporterDocument.bool(destination, "enabled", true)) {
         JsonElement conditions = destination.get("accessConditions");
         // A destination without an accessConditions object falls back to the default condition
         // group.
         JsonObject group = conditions != null && conditions.isJsonObject() ? conditions.getAsJsonObject() : DialogueConditionGroup.defaults();
         return DialogueRuleRuntime.conditionsPass(player, npc, group);
      } else {
         return false;
      }
   }

   /**
    * Returns the session only if its id matches and it is still valid; a matching session that has
    * gone stale is removed as a side effect.
    */
   private static TeleporterRuntimeManager.Session validSession(ServerPlayer player, long sessionId) {
      if (player == null) {
         return null;
      } else {
         TeleporterRuntimeManager.Session session = SESSIONS.get(player.getUUID());
         if (session != null && session.sessionId() == sessionId) {
            if (!sessionStillValid(player, session)) {
               SESSIONS.remove(player.getUUID());
               return null;
            } else {
               return session;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * A bound session also becomes invalid once the NPC's binding points to a different set than
    * the one that was opened.
    */
   private static boolean sessionStillValid(ServerPlayer player, TeleporterRuntimeManager.Session session) {
      LivingEntity npc = session == null ? null : session.npc();
      return player == null
         ? false
         : player.isAlive()
            && npcAlive(npc)
            && player.serverLevel().getGameTime() - session.createdTick() <= SESSION_TTL
            && NpcActorHooks.runtimePermitted(player, npc, "teleporter")
            && player.level() == npc.level()
            && player.distanceToSqr(npc) <= MAX_DISTANCE_SQR
            && (!session.boundToNpc() || session.setPath().equals(TeleporterBindingStorage.path(npc)));
   }

   private static boolean npcAlive(LivingEntity npc) {
      return npc != null && npc.isAlive() && !npc.isRemoved();
   }

   /**
    * Returns null for a blank path and for any read or parse failure, and callers treat null as a
    * locked or invalid set.
    */
   private static TeleporterDocument load(String path) {
      String clean = TeleporterBindingStorage.normalize(path);
      if (clean.isBlank()) {
         return null;
      } else {
         try {
            return TeleporterDocument.fromRuntimeJson(ServerJsonStorage.load("teleporter_set", clean));
         } catch (IOException | RuntimeException ignored) {
            return null;
         }
      }
   }

   /**
    * Falls back from the requested GUI to the default GUI, and to "{}" if the default also fails
    * to load.
    */
   private static String loadGui(String path) {
      String clean = path != null && !path.isBlank() ? path : "default_teleporter_gui.json";

      try {
         return ServerJsonStorage.load("gui", clean);
      } catch (IOException | RuntimeException ignored) {
         if ("default_teleporter_gui.json".equals(clean)) {
            return "{}";
         } else {
            try {
               return ServerJsonStorage.load("gui", "default_teleporter_gui.json");
            } catch (IOException | RuntimeException e) {
               return "{}";
            }
         }
      }
   }

   private static void fail(ServerPlayer player, String translationKey) {
      if (player != null) {
         player.sendSystemMessage(DochiGameEditorText.translatable(translationKey), false);
      }
   }

   private static void rejectSelection(ServerPlayer player, long sessionId, String translationKey) {
      fail(player, translationKey);
      // The client is told about the rejection as well as the player seeing a message.
      TeleporterNetwork.sendSelectionRejected(player, sessionId);
   }

   // Wraps back to 1 on overflow so ids stay positive.
   private static long positiveId(AtomicLong counter) {
      // After Long.MAX_VALUE the next increment gives Long.MIN_VALUE, so the counter is reset to 1
      // and 1 is returned.
      long value = counter.incrementAndGet();
      if (value <= 0L) {
         counter.set(1L);
         return 1L;
      } else {
         return value;
      }
   }

   /**
    * setPath is the normalized path used for every reload; boundToNpc records whether it came from
    * the NPC's binding, so a reopen asks for "bound" again.
    */
   private record Session(long sessionId, LivingEntity npc, String setPath, boolean boundToNpc, long createdTick, Map<String, TeleporterCost> quotedCosts) {
   }

   private static void executeCommands(ServerPlayer player, TeleporterRuntimeManager.TransitionState transition, TeleporterCommandTiming timing) {
      // executed.add returns false for a timing that has already run, so each timing fires at most
      // once per transition; matching commands run in array order.
      if (player != null && transition != null && timing != null && transition.executed.add(timing)) {
         for (JsonElement element : transition.commands) {
            if (element != null && element.isJsonObject()) {
               JsonObject entry = element.getAsJsonObject();
               if (TeleporterCommandTiming.fromId(TeleporterDocument.string(entry, "timing", "")) == timing) {
                  String command = TeleporterDocument.string(entry, "command", "").trim();
                  if (!command.isBlank()) {
                     ContextCommandRuntime.execute(
                        player, transition.session.npc(), command, "Teleporter[" + transition.destinationId + "/" + timing.id() + "]"
                     );
                  }
               }
            }
         }
      }
   }

   /**
    * Tracks one selected destination through its fade, teleport and fade-in stages; it shares its
    * Session with the menu that created it.
    */
   private static final class TransitionState {
      private final long transitionId;
      private final TeleporterRuntimeManager.Session session;
      private final String destinationId;
      private final JsonArray commands;
      /**
       * This is the only mutable field: set at select and reset when the player arrives.
       */
      private long phaseTick;
      private final EnumSet<TeleporterCommandTiming> executed = EnumSet.noneOf(TeleporterCommandTiming.class);

      private TransitionState(
         long transitionId, TeleporterRuntimeManager.Session session, String destinationId, JsonArray commands, long createdTick
      ) {
         this.transitionId = transitionId;
         this.session = session;
         this.destinationId = destinationId == null ? "" : destinationId;
         this.commands = commands == null ? new JsonArray() : commands;
         this.phaseTick = createdTick;
      }
   }
}
