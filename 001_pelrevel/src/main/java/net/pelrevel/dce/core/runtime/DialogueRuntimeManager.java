/*
 * Runs server-side NPC dialogue sessions. Each session belongs to one player and NPC pair, starts
 * from a copied dialogue document, moves forward when the client reports a choice, and ends with a
 * reason string that an optional completion callback receives. Start-node routes and choice
 * actions are turned into a Navigation value. That value either moves to another node, keeps the
 * current node, closes the dialogue, or hands the player to a shop, bank or teleporter screen.
 * SESSIONS and TRACKED are shared static maps changed by the start, choice and release paths. The
 * lower part finds, reads and writes shop JSON files by target name inside the editor's npc_shops
 * folder.
 */
package net.pelrevel.dce.core.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.npc.NpcActorHooks;
import net.pelrevel.dce.core.bank.BankService;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import net.pelrevel.dce.core.shop.NpcShopStorage;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopRestockService;
import net.pelrevel.dce.core.shop.ShopRuntimeStore;
import net.pelrevel.dce.core.teleporter.TeleporterRuntimeManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.LoggerFactory;

public final class DialogueRuntimeManager {
    /**
     * Stored as a square so it can be compared straight against distanceToSqr without a square
     * root. A player more than 12 blocks from the NPC fails validInteraction.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 12.0D * 12.0D;
    /**
     * Live sessions keyed by player UUID plus NPC UUID, so one player can hold open sessions with
     * several NPCs at once. Entries leave through finishSession, through releaseAll (which calls
     * it), or through the direct remove in the bank hand-off.
     */
    private static final Map<SessionKey, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Maps a player to the key of their session that has a completion callback. openSessionNode
     * writes it only when completion is non-null. finishSession removes it only while it still
     * points at the finished key, so ending an older session never unlinks a newer tracked one.
     */
    private static final Map<UUID, SessionKey> TRACKED = new ConcurrentHashMap<>();

    private DialogueRuntimeManager() {
    }

    /**
     * Starts without a callback, so the reason the session ends is not reported to anyone.
     */
    public static void start(ServerPlayer player, LivingEntity npc, DialogueDocument document) {
        startTracked(player, npc, document, null);
    }

    /**
     * Every early exit passes a reason straight to completion. Otherwise the callback travels
     * inside the Session and fires later through finishSession. Possible reasons are
     * "invalidated", "handoff", "completed", "cancelled" and "replaced".
     */
    public static void startTracked(
            ServerPlayer player,
            LivingEntity npc,
            DialogueDocument document,
            Consumer<String> completion
    ) {
        if (player == null || npc == null || document == null || !document.enabled || !validInteraction(player, npc)) {
            notifyCompletion(completion, "invalidated");
            return;
        }

        // openSessionNode writes "current" into the session document's root, so working on a copy
        // keeps that write off the caller's document.
        DialogueDocument copy = document.copy();
        SessionKey key = new SessionKey(player.getUUID(), npc.getUUID());
        // The previous tracked session may be with a different NPC. Finishing it fires its
        // callback with "replaced" before the new session exists.
        SessionKey previous = TRACKED.get(player.getUUID());
        if (previous != null) {
            finishSession(previous, "replaced");
        }
        // Also ends any untracked session this player already has with this same NPC.
        finishSession(key, "replaced");

        Navigation startNavigation = resolveStartNavigation(player, npc, copy);
        if (startNavigation.kind == NavigationKind.SHOP) {
            openNpcShop(player, npc, startNavigation.target);
            notifyCompletion(completion, "handoff");
            return;
        }
        // Hands off only when BankService.open returns true. On false, the kind stays BANK, the
        // later checks don't match, and the code falls through to fallbackStartTarget. A
        // teleporter that fails to open behaves the same way.
        if (startNavigation.kind == NavigationKind.BANK && BankService.open(player, npc)) {
            // Removes the map entry without finishSession; the callback is notified on the next
            // line instead.
            SESSIONS.remove(key);
            notifyCompletion(completion, "handoff");
            return;
        }
        if (startNavigation.kind == NavigationKind.TELEPORTER
                && TeleporterRuntimeManager.open(player, npc, startNavigation.target)) {
            notifyCompletion(completion, "handoff");
            return;
        }
        // INVALIDATED means a start node exists but is not an object or its conditions fail. CLOSE
        // comes from a route or action that asks to close.
        if (startNavigation.kind == NavigationKind.CLOSE || startNavigation.kind == NavigationKind.INVALIDATED) {
            close(player, key);
            notifyCompletion(completion, startNavigation.kind == NavigationKind.CLOSE ? "completed" : "invalidated");
            return;
        }

        // Example: a start node exists but no route yields a navigation, so the kind is NONE. The
        // dialogue then opens at the stored "current" node if it is not a start node and passes
        // its conditions. Failing that, it opens at the first "general" node whose conditions
        // pass.
        String start = startNavigation.kind == NavigationKind.GOTO
                ? startNavigation.target
                : fallbackStartTarget(player, npc, copy);
        // fallbackStartTarget returns "" when no node qualifies, and that case ends as
        // "invalidated".
        if (start.isBlank() || !copy.nodes().has(start)) {
            close(player, key);
            notifyCompletion(completion, "invalidated");
            return;
        }

        // The Session records the NPC's numeric entity id and the player's dimension, so later
        // choices are rejected if either changes.
        openSessionNode(
                player,
                npc,
                key,
                new Session(npc.getId(), copy, start, dimensionId(player), completion),
                start
        );
    }

    /**
     * Loads the NPC's stored dialogue. A null or disabled document opens nothing, and no callback
     * exists to report it.
     */
    public static void start(ServerPlayer player, LivingEntity npc) {
        start(player, npc, DialogueStorage.load(npc));
    }

    /**
     * Checks the target at creation time, throwing IllegalArgumentException, and rechecks player
     * state when the Runnable runs. The document copy is taken now, from the live session or from
     * storage, so later edits do not reach it. A blank target gives a no-op.
     */
    public static Runnable continuation(ServerPlayer player, LivingEntity npc, String target) {
        if (target == null || target.isBlank()) return () -> {};
        if (player == null || npc == null) {
            throw new IllegalArgumentException("dialogue context missing");
        }
        SessionKey key = new SessionKey(player.getUUID(), npc.getUUID());
        Session current = SESSIONS.get(key);
        DialogueDocument copy = (current == null ? DialogueStorage.load(npc) : current.document).copy();
        if (!copy.nodes().has(target)) {
            throw new IllegalArgumentException("dialogue target missing: " + target);
        }
        return () -> {
            // Runs only on the server thread. It does nothing if a session for this pair already
            // exists, so an open dialogue is never overwritten. The new session has no callback
            // and is never tracked.
            if (player.getServer() == null || !player.getServer().isSameThread()) return;
            if (!copy.enabled || !validInteraction(player, npc) || SESSIONS.containsKey(key)) return;
            Session continued = new Session(npc.getId(), copy, target, dimensionId(player));
            openSessionNode(player, npc, key, continued, target);
        };
    }

    /**
     * choiceIndex is an index into the choices visible to this player, not into the raw choice
     * array. Negative values are close requests.
     */
    public static void selectChoice(ServerPlayer player, LivingEntity npc, String clientNode, int choiceIndex) {
        if (player == null || npc == null) {
            return;
        }
        // A player who may no longer use dialogue loses every session, each finished as
        // "cancelled", and their dialogue screen is closed.
        if (!NpcActorHooks.runtimePermitted(player, npc, "dialogue")) {
            releaseAll(player);
            DochiGameEditorNetwork.closeRuntimeDialogue(player);
            return;
        }

        SessionKey key = new SessionKey(player.getUUID(), npc.getUUID());
        Session session = SESSIONS.get(key);
        // An expired or mismatched session is finished without sending a close packet to the
        // client.
        if (!validSession(player, npc, session)) {
            finishSession(key, "invalidated");
            return;
        }

        if (choiceIndex < 0) {
            JsonObject terminal = node(session.document, session.currentNode);
            // Only -2 can count as completed. Example: the client sends -2 on node "end" while
            // "end" still shows one visible choice, so the session closes as "cancelled".
            boolean completed = choiceIndex == -2
                    && session.currentNode.equals(clientNode)
                    && DialogueRuntimeSupport.nodeConditionsPass(player, npc, terminal)
                    && DialogueRuntimeSupport.visibleChoices(player, npc, terminal).isEmpty();
            close(player, key, completed ? "completed" : "cancelled");
            return;
        }

        // A client node that differs from the server's current node means the click belongs to a
        // screen the server has already moved past.
        if (clientNode == null || !clientNode.equals(session.currentNode)) {
            close(player, key, "invalidated");
            return;
        }
        JsonObject node = node(session.document, session.currentNode);
        if (!DialogueRuntimeSupport.nodeConditionsPass(player, npc, node)) {
            close(player, key, "invalidated");
            return;
        }
        // Visibility is evaluated again here, so a choice that became hidden since the screen
        // opened shifts the indices or pushes the index out of range.
        JsonArray choices = DialogueRuntimeSupport.visibleChoices(player, npc, node);
        if (choiceIndex < 0 || choiceIndex >= choices.size() || !choices.get(choiceIndex).isJsonObject()) {
            close(player, key, "invalidated");
            return;
        }

        JsonObject choice = choices.get(choiceIndex).getAsJsonObject();
        // Resolving the actions can run side effects before any navigation is known.
        Navigation navigation = navigationFromActions(player, npc, session.document, DialogueDocument.array(choice, "actions"));
        if (navigation.kind == NavigationKind.SHOP) {
            finishSession(key, "handoff");
            openNpcShop(player, npc, navigation.target);
            return;
        }
        // If the bank does not open, the current node is reopened so the dialogue stays usable.
        if (navigation.kind == NavigationKind.BANK) {
            if (BankService.open(player, npc)) {
                finishSession(key, "handoff");
            } else {
                openSessionNode(player, npc, key, session, session.currentNode);
            }
            return;
        }
        if (navigation.kind == NavigationKind.TELEPORTER) {
            if (TeleporterRuntimeManager.open(player, npc, navigation.target)) {
                finishSession(key, "handoff");
            } else {
                openSessionNode(player, npc, key, session, session.currentNode);
            }
            return;
        }
        // openNode checks the target node's conditions before showing it.
        if (navigation.kind == NavigationKind.GOTO) {
            openNode(player, npc, key, session, navigation.target);
            return;
        }
        // KEEP comes from a side-effect outcome. Reopening the same node sends freshly filtered
        // choices.
        if (navigation.kind == NavigationKind.KEEP) {
            openSessionNode(player, npc, key, session, session.currentNode);
            return;
        }
        // Any other kind, including NONE and CLOSE, ends the session as "completed".
        close(player, key);
    }

    public static void openNpcShop(ServerPlayer player, LivingEntity npc) {
        openNpcShop(player, npc, "");
    }

    /**
     * A blank target or "bound" means the NPC's own shop. Any other value names a shop file. Due
     * restocks are applied before opening, and a failed save stops the shop from opening.
     */
    public static void openNpcShop(ServerPlayer player, LivingEntity npc, String targetShop) {
        if (player == null || npc == null) return;

        String target = firstNonBlank(targetShop, "bound");
        if (!"bound".equalsIgnoreCase(target)) {
            ShopDocument targeted = loadShopByTarget(target);
            if (targeted == null) {
                player.displayClientMessage(DochiGameEditorText.literal("[system] shop JSON not found: " + target), false);
                return;
            }
            // The clock is prepared before restockTime is read, and the restock is judged against
            // that time.
            ShopRuntimeStore.prepareClock(player, targeted);
            if (ShopRestockService.applyDueRestocks(targeted, ShopRuntimeStore.restockTime(player, targeted))
                    && !saveShopByTarget(target, targeted)) {
                player.displayClientMessage(DochiGameEditorText.literal("[system] shop restock save failed; shop was not opened."), false);
                return;
            }
            DochiGameEditorNetwork.openShopRuntime(player, npc.getId(), targeted, target);
            return;
        }

        // Without a bound shop, the first go_shop target found in the NPC's dialogue is opened by
        // name. That helper never returns "bound", so the recursion goes at most one level.
        if (!NpcShopStorage.hasShop(npc)) {
            String dialogueShop = firstDialogueShopTarget(DialogueStorage.load(npc));
            if (!dialogueShop.isBlank()) {
                openNpcShop(player, npc, dialogueShop);
                return;
            }
            player.displayClientMessage(DochiGameEditorText.literal("[system] this NPC has no NPC shop."), false);
            return;
        }
        ShopDocument shop = NpcShopStorage.loadRuntime(npc);
        if (shop == null) {
            player.displayClientMessage(DochiGameEditorText.literal("[system] NPC shop data is invalid; trading is disabled."), false);
            return;
        }
        ShopRuntimeStore.prepareClock(player, shop);
        if (ShopRestockService.applyDueRestocks(shop, ShopRuntimeStore.restockTime(player, shop))) {
            // Shops with a source file save through saveSourceIfPresent and abort on failure.
            // Others use NpcShopStorage.save, whose result is not checked here.
            if (NpcShopStorage.hasSource(npc)) {
                if (!NpcShopStorage.saveSourceIfPresent(npc, shop)) {
                    player.displayClientMessage(DochiGameEditorText.literal("[system] shop restock save failed; shop was not opened."), false);
                    return;
                }
            } else {
                NpcShopStorage.save(npc, shop);
            }
        }
        DochiGameEditorNetwork.openShopRuntime(player, npc.getId(), shop);
    }

    /**
     * Clamps negative game time to 0 and returns 0 when the player or level is missing.
     */
    private static long gameTime(ServerPlayer player) {
        return player == null || player.serverLevel() == null
                ? 0L
                : Math.max(0L, player.serverLevel().getGameTime());
    }

    /**
     * A reloaded entity keeps its UUID but gets a new numeric id. The id check therefore ends
     * sessions started with an earlier instance.
     */
    private static boolean validSession(ServerPlayer player, LivingEntity npc, Session session) {
        return session != null
                && session.entityId == npc.getId()
                && session.dimensionId.equals(dimensionId(player))
                && validInteraction(player, npc);
    }

    /**
     * Both must be alive, in the very same level object, and within 12 blocks of each other.
     */
    private static boolean validInteraction(ServerPlayer player, LivingEntity npc) {
        return player != null
                && npc != null
                && player.serverLevel() != null
                && player.isAlive()
                && npc.isAlive()
                && player.serverLevel() == npc.level()
                && player.distanceToSqr(npc) <= MAX_INTERACTION_DISTANCE_SQUARED;
    }

    /**
     * Returns the dimension's resource location text, or "" when the player has no level.
     */
    private static String dimensionId(ServerPlayer player) {
        return player == null || player.serverLevel() == null
                ? ""
                : player.serverLevel().dimension().location().toString();
    }

    /**
     * Iterates over a copy of the keys because finishSession removes entries during the loop. No
     * close packet is sent from here.
     */
    public static void releaseAll(ServerPlayer player) {
        if (player == null) return;
        UUID playerId = player.getUUID();
        for (SessionKey key : List.copyOf(SESSIONS.keySet())) {
            if (key.playerId.equals(playerId)) finishSession(key, "cancelled");
        }
    }

    /**
     * A target that is missing, is not an object, or fails its conditions closes the dialogue as
     * "invalidated".
     */
    private static void openNode(
            ServerPlayer player,
            LivingEntity npc,
            SessionKey key,
            Session session,
            String target
    ) {
        JsonObject targetNode = nodeOrNull(session.document, target);
        if (targetNode == null || !DialogueRuntimeSupport.nodeConditionsPass(player, npc, targetNode)) {
            close(player, key, "invalidated");
            return;
        }
        openSessionNode(player, npc, key, session, target);
    }

    /**
     * Writing "current" into the document root means copies taken later by continuation start from
     * this node. The client receives a version of the document filtered for this player and node.
     */
    private static void openSessionNode(
            ServerPlayer player,
            LivingEntity npc,
            SessionKey key,
            Session session,
            String target
    ) {
        session.currentNode = target;
        session.document.root().addProperty("current", target);
        SESSIONS.put(key, session);
        if (session.completion != null) TRACKED.put(key.playerId, key);
        DochiGameEditorNetwork.openRuntimeDialogue(
                player,
                npc.getId(),
                DialogueRuntimeSupport.filteredForOpen(session.document, target, player, npc)
        );
    }

    private static void close(ServerPlayer player, SessionKey key) {
        close(player, key, "completed");
    }

    /**
     * The close packet is sent before finishSession, so the callback runs after the client screen
     * has been told to close.
     */
    private static void close(ServerPlayer player, SessionKey key, String reason) {
        DochiGameEditorNetwork.closeRuntimeDialogue(player);
        finishSession(key, reason);
    }

    /**
     * Removing first makes a second finish for the same key a no-op. Clearing completion before
     * notifying means each session's callback fires at most once.
     */
    private static void finishSession(SessionKey key, String reason) {
        Session session = SESSIONS.remove(key);
        if (session == null) return;
        TRACKED.remove(key.playerId, key);
        Consumer<String> completion = session.completion;
        session.completion = null;
        notifyCompletion(completion, reason);
    }

    /**
     * A throwing listener is logged, and the exception does not escape into the dialogue flow.
     */
    private static void notifyCompletion(Consumer<String> completion, String reason) {
        if (completion == null) return;
        try {
            completion.accept(reason);
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger(DialogueRuntimeManager.class)
                    .warn("Dialogue completion listener failed", failure);
        }
    }

    /**
     * Returns a default general node when the name is missing, so the negative-index path always
     * has a node whose conditions and choices it can check.
     */
    private static JsonObject node(DialogueDocument document, String name) {
        JsonObject node = nodeOrNull(document, name);
        return node == null ? DialogueDocument.defaultNode("general", "default_set") : node;
    }

    private static JsonObject nodeOrNull(DialogueDocument document, String name) {
        JsonElement element = document.nodes().get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * No start node gives NONE, so the caller falls back. Routes are tried in order, and the first
     * passing one with a non-NONE navigation wins, except that a GOTO whose target fails is
     * skipped. Example: routes [goto "x" where x fails, go_bank] give BANK. A side-effect route
     * can run even though it is not chosen.
     */
    private static Navigation resolveStartNavigation(ServerPlayer player, LivingEntity npc, DialogueDocument document) {
        String startName = startNodeName(document);
        if (startName.isBlank()) return Navigation.none();
        JsonObject start = nodeOrNull(document, startName);
        if (start == null || !DialogueRuntimeSupport.nodeConditionsPass(player, npc, start)) {
            return new Navigation(NavigationKind.INVALIDATED, "");
        }
        JsonArray routes = DialogueDocument.array(start, "routes");
        for (int i = 0; i < routes.size(); i++) {
            JsonElement element = routes.get(i);
            if (!element.isJsonObject()) continue;
            JsonObject route = element.getAsJsonObject();
            boolean routePass = DialogueRuntimeSupport.routeConditionsPass(player, npc, route);
            if (!routePass) continue;
            Navigation navigation = navigationFromRoute(player, npc, document, route);
            if (navigation.kind == NavigationKind.GOTO) {
                JsonObject target = nodeOrNull(document, navigation.target);
                boolean targetPass = target != null && DialogueRuntimeSupport.nodeConditionsPass(player, npc, target);
                if (targetPass) return navigation;
                continue;
            }
            if (navigation.kind != NavigationKind.NONE) return navigation;
        }
        return Navigation.none();
    }

    /**
     * Prefers the stored "current" node unless it is a start node, then the first "general" node
     * in document order whose conditions pass.
     */
    private static String fallbackStartTarget(ServerPlayer player, LivingEntity npc, DialogueDocument document) {
        String current = DialogueDocument.string(document.root(), "current", "");
        if (!current.isBlank()
                && document.nodes().has(current)
                && !"start".equals(DialogueDocument.string(document.nodes().get(current).getAsJsonObject(), "type", ""))
                && DialogueRuntimeSupport.nodeConditionsPass(player, npc, document.nodes().get(current).getAsJsonObject())) {
            return current;
        }
        for (String name : document.nodes().keySet()) {
            JsonObject node = document.nodes().get(name).getAsJsonObject();
            if ("general".equals(DialogueDocument.string(node, "type", ""))
                    && DialogueRuntimeSupport.nodeConditionsPass(player, npc, node)) {
                return name;
            }
        }
        return "";
    }

    /**
     * The stored "current" node wins if it is itself a start node. Otherwise the first start-type
     * node in document order is used.
     */
    private static String startNodeName(DialogueDocument document) {
        String current = DialogueDocument.string(document.root(), "current", "");
        if (!current.isBlank() && document.nodes().has(current)) {
            JsonObject node = document.nodes().get(current).getAsJsonObject();
            if ("start".equals(DialogueDocument.string(node, "type", ""))) return current;
        }
        for (String name : document.nodes().keySet()) {
            JsonObject node = document.nodes().get(name).getAsJsonObject();
            if ("start".equals(DialogueDocument.string(node, "type", ""))) return name;
        }
        return "";
    }

    /**
     * Nodes are scanned in order, checking routes before choice actions within each node. "bound"
     * targets are skipped, so only named shops are returned.
     */
    private static String firstDialogueShopTarget(DialogueDocument document) {
        if (document == null) return "";
        for (String name : document.nodes().keySet()) {
            JsonElement element = document.nodes().get(name);
            if (element == null || !element.isJsonObject()) continue;
            JsonObject node = element.getAsJsonObject();

            String routeTarget = firstShopTargetFromRoutes(DialogueDocument.array(node, "routes"));
            if (!routeTarget.isBlank()) return routeTarget;

            JsonArray choices = DialogueDocument.array(node, "choice");
            for (JsonElement choiceElement : choices) {
                if (choiceElement == null || !choiceElement.isJsonObject()) continue;
                String actionTarget = firstShopTargetFromActions(DialogueDocument.array(choiceElement.getAsJsonObject(), "actions"));
                if (!actionTarget.isBlank()) return actionTarget;
            }
        }
        return "";
    }

    /**
     * A route's actions array is checked before its own actionType.
     */
    private static String firstShopTargetFromRoutes(JsonArray routes) {
        for (JsonElement routeElement : routes) {
            if (routeElement == null || !routeElement.isJsonObject()) continue;
            JsonObject route = routeElement.getAsJsonObject();
            String actionTarget = firstShopTargetFromActions(DialogueDocument.array(route, "actions"));
            if (!actionTarget.isBlank()) return actionTarget;
            if ("go_shop".equals(DialogueDocument.string(route, "actionType", ""))) {
                String target = firstNonBlank(DialogueDocument.string(route, "shop", ""), DialogueDocument.string(route, "value", ""));
                if (!target.isBlank() && !"bound".equalsIgnoreCase(target)) return target;
            }
        }
        return "";
    }

    private static String firstShopTargetFromActions(JsonArray actions) {
        for (JsonElement actionElement : actions) {
            if (actionElement == null || !actionElement.isJsonObject()) continue;
            JsonObject action = actionElement.getAsJsonObject();
            if ("go_shop".equals(DialogueDocument.string(action, "type", ""))) {
                String target = firstNonBlank(DialogueDocument.string(action, "shop", ""), DialogueDocument.string(action, "value", ""));
                if (!target.isBlank() && !"bound".equalsIgnoreCase(target)) return target;
            }
        }
        return "";
    }

    private static Navigation navigationFromRoute(
            ServerPlayer player,
            LivingEntity npc,
            DialogueDocument document,
            JsonObject route
    ) {
        // A route without actionType is treated as "goto".
        String actionType = DialogueDocument.string(route, "actionType", "goto");
        if ("go_bank".equals(actionType)) return Navigation.bank();
        if ("go_shop".equals(actionType)) {
            return Navigation.shop(firstNonBlank(
                    DialogueDocument.string(route, "shop", ""),
                    DialogueDocument.string(route, "value", ""),
                    "bound"
            ));
        }
        if ("go_teleporter".equals(actionType)) {
            return Navigation.teleporter(firstNonBlank(
                    DialogueDocument.string(route, "teleporter", ""),
                    DialogueDocument.string(route, "value", ""),
                    "bound"
            ));
        }
        if ("close".equals(actionType)) return Navigation.close();
        // Reached only for action types that are not direct hand-offs. A navigation from the
        // actions array takes precedence over the route's own goto.
        Navigation navigation = navigationFromActions(player, npc, document, DialogueDocument.array(route, "actions"));
        if (navigation.kind != NavigationKind.NONE) return navigation;
        if ("goto".equals(actionType)) {
            String target = DialogueDocument.string(route, "goto", "");
            // A goto to a node that does not exist gives NONE, so the start resolver moves on to
            // the next route.
            return !target.isBlank() && document.nodes().has(target) ? Navigation.gotoNode(target) : Navigation.none();
        }
        if (!actionType.isBlank()) {
            // Any other route action type runs as a side effect with the route as its payload.
            JsonObject action = route.deepCopy();
            // The route is deep-copied first, so setting "type" does not change the document's
            // route object.
            action.addProperty("type", actionType);
            Navigation routeNavigation = navigationFromOutcome(DialogueRuntimeSupport.executeSideEffect(player, npc, action));
            if (routeNavigation.kind != NavigationKind.NONE) return routeNavigation;
            // After the animation side effect, a gecko_animation route can still move to its
            // "goto" node.
            if ("gecko_animation".equals(actionType)) {
                String target = DialogueDocument.string(route, "goto", "");
                return !target.isBlank() && document.nodes().has(target) ? Navigation.gotoNode(target) : Navigation.none();
            }
        }
        return Navigation.none();
    }

    /**
     * Hands DialogueActionExecutionPolicy.resolve a NONE default, a stop test that accepts any
     * non-NONE result, a resolver for built-in actions, and a resolver that runs side effects and
     * maps their outcomes.
     */
    private static Navigation navigationFromActions(
            ServerPlayer player,
            LivingEntity npc,
            DialogueDocument document,
            JsonArray actions
    ) {
        return DialogueActionExecutionPolicy.resolve(
                actions,
                Navigation.none(),
                navigation -> navigation.kind != NavigationKind.NONE,
                action -> navigationFromBuiltInAction(document, action),
                action -> navigationFromOutcome(DialogueRuntimeSupport.executeSideEffect(player, npc, action))
        );
    }

    private static Navigation navigationFromBuiltInAction(DialogueDocument document, JsonObject action) {
        String type = DialogueDocument.string(action, "type", "");
        if ("close".equals(type)) return Navigation.close();
        if ("go_bank".equals(type)) return Navigation.bank();
        if ("go_shop".equals(type)) {
            return Navigation.shop(firstNonBlank(
                    DialogueDocument.string(action, "shop", ""),
                    DialogueDocument.string(action, "value", ""),
                    "bound"
            ));
        }
        if ("go_teleporter".equals(type)) {
            return Navigation.teleporter(firstNonBlank(
                    DialogueDocument.string(action, "teleporter", ""),
                    DialogueDocument.string(action, "value", ""),
                    "bound"
            ));
        }
        // Action gotos read their target from "value", while route gotos read it from "goto".
        if ("goto".equals(type)) {
            String target = DialogueDocument.string(action, "value", "");
            return !target.isBlank() && document.nodes().has(target)
                    ? Navigation.gotoNode(target)
                    : Navigation.none();
        }
        return Navigation.none();
    }

    /**
     * Any outcome other than close or keep gives NONE, so resolution continues.
     */
    private static Navigation navigationFromOutcome(DialogueActionOutcome outcome) {
        if (outcome == DialogueActionOutcome.CLOSE_DIALOGUE) return Navigation.close();
        if (outcome == DialogueActionOutcome.KEEP_DIALOGUE) return Navigation.keep();
        return Navigation.none();
    }

    /**
     * INVALIDATED is produced only by resolveStartNavigation, and KEEP only by
     * navigationFromOutcome.
     */
    private enum NavigationKind { NONE, GOTO, SHOP, BANK, TELEPORTER, CLOSE, INVALIDATED, KEEP }

    /**
     * Records compare by both UUIDs, so they work as map keys.
     */
    private record SessionKey(UUID playerId, UUID npcId) {
    }

    /**
     * target is "" for kinds that carry none, and null inputs become "".
     */
    private record Navigation(NavigationKind kind, String target) {
        static Navigation none() { return new Navigation(NavigationKind.NONE, ""); }
        static Navigation gotoNode(String target) { return new Navigation(NavigationKind.GOTO, target == null ? "" : target); }
        static Navigation shop() { return shop(""); }
        static Navigation shop(String target) { return new Navigation(NavigationKind.SHOP, target == null ? "" : target); }
        static Navigation bank() { return new Navigation(NavigationKind.BANK, ""); }
        static Navigation teleporter(String target) { return new Navigation(NavigationKind.TELEPORTER, target == null ? "" : target); }
        static Navigation close() { return new Navigation(NavigationKind.CLOSE, ""); }
        static Navigation keep() { return new Navigation(NavigationKind.KEEP, ""); }
    }

    /**
     * entityId, document and dimensionId are fixed when the session is created. currentNode and
     * completion change as the session moves and when it ends.
     */
    private static final class Session {
        final int entityId;
        final DialogueDocument document;
        final String dimensionId;
        String currentNode;
        Consumer<String> completion;

        Session(int entityId, DialogueDocument document, String currentNode, String dimensionId) {
            this(entityId, document, currentNode, dimensionId, null);
        }

        Session(
                int entityId,
                DialogueDocument document,
                String currentNode,
                String dimensionId,
                Consumer<String> completion
        ) {
            this.completion = completion;
            this.entityId = entityId;
            this.document = document;
            this.currentNode = currentNode;
            // A null dimension becomes "" so the equals call in validSession cannot throw.
            this.dimensionId = dimensionId == null ? "" : dimensionId;
        }
    }

    /**
     * Returns null for a blank target, a missing folder, no matching file, or a file that fails to
     * load.
     */
    public static ShopDocument loadShopByTarget(String targetShop) {
        String target = targetShop == null ? "" : targetShop.trim();
        if (target.isBlank()) return null;

        Path folder = shopFolder();
        if (!Files.isDirectory(folder)) return null;

        Path targetPath = findExistingShopPath(folder, target);
        return targetPath == null ? null : readShopFile(targetPath);
    }

    /**
     * Writes to a temporary file in the target's own directory, then moves it over the target. The
     * server JSON cache is cleared so the next load reads the new content.
     */
    public static boolean saveShopByTarget(String targetShop, ShopDocument shop) {
        if (shop == null) return false;

        String target = targetShop == null ? "" : targetShop.trim();
        if (target.isBlank()) return false;

        Path folder = shopFolder();
        Path targetPath = findExistingShopPath(folder, target);
        // A new shop gets the canonical name "<target>.json" inside the folder.
        if (targetPath == null) {
            targetPath = resolveCanonicalShopPath(folder, target);
        }
        if (targetPath == null) return false;

        Path temporary = null;
        try {
            Files.createDirectories(targetPath.getParent());
            temporary = Files.createTempFile(
                    targetPath.getParent(),
                    "." + targetPath.getFileName() + ".",
                    ".tmp"
            );
            Files.writeString(temporary, shop.toJson(), StandardCharsets.UTF_8);
            replaceShopFile(temporary, targetPath);
            // After a successful move the temporary path no longer exists; clearing the variable
            // keeps the finally block from deleting anything.
            temporary = null;
            ServerJsonStorage.clearCache();
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Checks the direct file name first, then reads each .json file in the folder and returns the
     * first match. Example: target "Smith" matches "smith_goods.json" when that file's id is
     * "Smith".
     */
    private static Path findExistingShopPath(Path folder, String target) {
        Path direct = resolveCanonicalShopPath(folder, target);
        if (direct == null) return null;
        if (Files.isRegularFile(direct)) return direct;

        // Listing or reading errors give null, the same as no match.
        try (Stream<Path> stream = Files.list(folder)) {
            for (Path file : stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .toList()) {
                ShopDocument shop = readShopFile(file);
                if (shop == null) continue;
                if (shopMatchesTarget(file, shop, target)) return file;
            }
        } catch (IOException | RuntimeException ignored) {
        }

        return null;
    }

    // Resolves the target inside the shop folder; paths escaping the folder are rejected.
    private static Path resolveCanonicalShopPath(Path folder, String target) {
        Path normalizedFolder = folder.toAbsolutePath().normalize();
        String clean = target == null ? "" : target.trim().replace('\\', '/');
        if (clean.isBlank()) return null;

        // Example: "weapons" becomes "weapons.json", while "a/b.JSON" is kept as it is.
        String candidate = clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
        Path path = normalizedFolder.resolve(candidate).normalize();
        // Example: "../x" normalizes to a path outside the folder and is rejected, and a target
        // that resolves to the folder itself is rejected too.
        if (!path.startsWith(normalizedFolder) || path.equals(normalizedFolder)) return null;
        return path;
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move where the file system
     * cannot move atomically.
     */
    private static void replaceShopFile(Path temporary, Path target) throws IOException {
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Shop files live in the npc_shops folder under the editor root.
     */
    private static Path shopFolder() {
        return DochiEditorPaths.editorRoot().resolve("npc_shops").normalize();
    }

    /**
     * Turns the file into a slash-separated path relative to the shop folder, which is the key
     * passed to ServerJsonStorage under "npc_shop". Any failure returns null.
     */
    private static ShopDocument readShopFile(Path file) {
        try {
            Path folder = shopFolder();
            String path = folder.relativize(file.toAbsolutePath().normalize())
                    .toString()
                    .replace('\\', '/');
            return ShopDocument.fromRuntimeJson(
                    ServerJsonStorage.load("npc_shop", path)
            );
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Matches case-insensitively on the full file name, the name without ".json", or the shop's
     * id, or by a path suffix. Example: "shops/Armor" matches "armor.json" because "shops/armor"
     * ends with "/armor".
     */
    private static boolean shopMatchesTarget(Path file, ShopDocument shop, String target) {
        String clean = target == null ? "" : target.trim().replace('\\', '/');
        String normalized = clean.toLowerCase(Locale.ROOT);
        String fileName = file.getFileName() == null ? "" : file.getFileName().toString();
        String fileNameLower = fileName.toLowerCase(Locale.ROOT);
        String stem = stripJson(fileName);
        String stemLower = stem.toLowerCase(Locale.ROOT);
        String id = ShopDocument.string(shop.root(), "id", "");
        return clean.equalsIgnoreCase(fileName)
                || clean.equalsIgnoreCase(stem)
                || clean.equalsIgnoreCase(id)
                || normalized.endsWith("/" + fileNameLower)
                || normalized.endsWith("/" + stemLower);
    }

    /**
     * Drops the last five characters when the trimmed value ends with ".json" in any case, and
     * keeps the stem's original case.
     */
    private static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.toLowerCase(Locale.ROOT).endsWith(".json")
                ? clean.substring(0, clean.length() - 5)
                : clean;
    }

    /**
     * Returns the first non-blank value trimmed, or "" when every value is null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

}
