/*
 * Runs server-side dialogue sessions between a player and an NPC entity, and hands off to shop,
 * bank or teleporter screens. startTracked resolves the start node's routes into a Navigation and
 * then either hands off or stores a Session under a (player UUID, NPC UUID) key and sends the
 * filtered node to the client. selectChoice later checks the client's reply against that stored
 * session and turns the chosen choice's actions into the next Navigation. SESSIONS holds the open
 * sessions, and TRACKED maps a player to the key of the session that carries a completion
 * callback; finishSession takes the session out, clears its callback and passes it a reason such
 * as "completed", "cancelled", "invalidated", "replaced" or "handoff". Named shops are JSON files
 * under the editor's npc_shops folder, kept inside that folder and written through a temporary
 * file and a move.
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
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.slf4j.LoggerFactory;

public final class DialogueRuntimeManager
{
    /**
     * validInteraction compares player.method_5858(npc) against this square of 12, so the value
     * may be at most 144.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 12.0D * 12.0D;
    /**
     * Open sessions keyed by both UUIDs. One player can hold entries for several NPCs at once,
     * which is why releaseAll scans every key.
     */
    private static final Map<SessionKey, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * For each player, the key of their session whose completion callback is still pending. Only
     * sessions with a non-null completion are recorded here, and finishSession removes an entry
     * only if it still points at the finishing key, so a newer tracked session for the same player
     * is left in place.
     */
    private static final Map<UUID, SessionKey> TRACKED = new ConcurrentHashMap<>();

    private DialogueRuntimeManager()
    {

    }

    /**
     * Same path as startTracked, but no callback is told how the dialogue ended.
     */
    public static void start(class_3222 player, class_1309 npc, DialogueDocument document)
    {
        startTracked(player, npc, document, null);
    }

    /**
     * Each early exit reports exactly one reason to completion: "invalidated" for bad input or a
     * failed interaction check, "handoff" when a shop, bank or teleporter takes over, and
     * "completed" or "invalidated" when the start routes close or fail. Otherwise the session
     * stays open and reports later through finishSession.
     */
    public static void startTracked(class_3222 player, class_1309 npc, DialogueDocument document, Consumer<String> completion)
    {
        if (player == null || npc == null || document == null || !document.enabled || !validInteraction(player, npc)) {
            notifyCompletion(completion, "invalidated");
            return;
        }

        // The session holds this copy and later writes the "current" property into its root.
        DialogueDocument copy = document.copy();
        SessionKey key = new SessionKey(player.method_5667(), npc.method_5667());
        // The player's previously tracked session hears "replaced" before the new one is stored.
        // The second call also ends an untracked session already open for this exact player and
        // NPC pair.
        SessionKey previous = TRACKED.get(player.method_5667());
        if (previous != null) {
            finishSession(previous, "replaced");
        }
        finishSession(key, "replaced");
        // Start routes are evaluated before any node is shown, so a start node can send the player
        // straight to a shop, bank or teleporter, close the dialogue, or jump to a node.
        Navigation startNavigation = resolveStartNavigation(player, npc, copy);
        if (startNavigation.kind == NavigationKind.SHOP) {
            openNpcShop(player, npc, startNavigation.target);
            notifyCompletion(completion, "handoff");
            return;
        }
        // The bank and teleporter branches hand off only when open returns true. When it returns
        // false, control falls through to the node lookup below and the dialogue opens normally
        // through fallbackStartTarget.
        if (startNavigation.kind == NavigationKind.BANK && BankService.open(player, npc)) {
            SESSIONS.remove(key);
            notifyCompletion(completion, "handoff");
            return;
        }
        if (startNavigation.kind == NavigationKind.TELEPORTER
                && TeleporterRuntimeManager.open(player, npc, startNavigation.target)) {
            notifyCompletion(completion, "handoff");
            return;
        }
        if (startNavigation.kind == NavigationKind.CLOSE
                || startNavigation.kind == NavigationKind.INVALIDATED) {
            close(player, key);
            notifyCompletion(completion, startNavigation.kind == NavigationKind.CLOSE
                    ? "completed" : "invalidated");
            return;
        }

        // Only a GOTO route names the node directly. NONE, or a bank or teleporter that refused to
        // open, uses fallbackStartTarget. For example, with no start-type node,
        // resolveStartNavigation returns NONE, and the root "current" node or else the first
        // passing general node is shown.
        String start = startNavigation.kind == NavigationKind.GOTO
                ? startNavigation.target
                : fallbackStartTarget(player, npc, copy);
        // An empty fallback result, meaning no usable node was found, closes the dialogue with
        // "invalidated".
        if (start.isBlank() || !copy.nodes().has(start)) {
            close(player, key);
            notifyCompletion(completion, "invalidated");
            return;
        }

        // The completion callback moves into the Session here, and openSessionNode records the key
        // in TRACKED because the callback is non-null.
        openSessionNode(player, npc, key,
                new Session(npc.method_5628(), copy, start, dimensionId(player), completion), start);
    }

    /**
     * Loads the NPC's stored dialogue and starts it untracked. A null document ends at
     * startTracked's invalid-input exit.
     */
    public static void start(class_3222 player, class_1309 npc)
    {
        start(player, npc, DialogueStorage.load(npc));
    }

    /**
     * Builds a deferred opener for target. The blank-target no-op and both
     * IllegalArgumentException checks happen now; the interaction checks run only when the
     * Runnable runs. The document comes from the open session for this pair if there is one,
     * otherwise it is loaded from storage, and its copy is captured by the lambda.
     */
    public static Runnable continuation(class_3222 player, class_1309 npc, String target)
    {
        if (target == null || target.isBlank()) {
            return () -> {};
        }

        if (player == null || npc == null) {
            throw new IllegalArgumentException("dialogue context missing");
        }

        SessionKey key = new SessionKey(player.method_5667(), npc.method_5667());
        Session current = SESSIONS.get(key);
        DialogueDocument copy = (current == null ? DialogueStorage.load(npc) : current.document).copy();
        if (!copy.nodes().has(target)) {
            throw new IllegalArgumentException("dialogue target missing: " + target);
        }

        // At run time this does nothing if method_5682() is null, method_18854() is false, the
        // copy is disabled, the interaction check fails, or a session for this pair is already
        // open, so it never overwrites a live session. The new Session has no completion and is
        // therefore not tracked.
        return () -> {
            if (player.method_5682() == null || !player.method_5682().method_18854()
                    || !copy.enabled || !validInteraction(player, npc) || SESSIONS.containsKey(key)) {
                return;
            }
            openSessionNode(player, npc, key,
                    new Session(npc.method_5628(), copy, target, dimensionId(player)), target);
        };
    }

    /**
     * Handles a client reply. A negative choiceIndex ends the dialogue: -2 counts as "completed"
     * only when the client named the current node, that node's conditions still pass and it has no
     * visible choices. Any other negative value, or a failed check, reports "cancelled". A
     * non-negative index must come with the session's current node name, so a reply to a node the
     * server has already moved past is rejected.
     */
    public static void selectChoice(class_3222 player, class_1309 npc, String clientNode, int choiceIndex)
    {
        if (player == null || npc == null) {
            return;
        }

        // When NpcActorHooks refuses "dialogue" for this pair, every session the player holds with
        // any NPC is cancelled, and the client dialogue is closed.
        if (!NpcActorHooks.runtimePermitted(player, npc, "dialogue")) {
            releaseAll(player);
            DochiGameEditorNetwork.closeRuntimeDialogue(player);
            return;
        }

        SessionKey key = new SessionKey(player.method_5667(), npc.method_5667());
        Session session = SESSIONS.get(key);
        // A missing session, or one whose entity id, dimension or interaction no longer matches,
        // is dropped as "invalidated" through finishSession alone, without a close message to the
        // client.
        if (session == null || !validSession(player, npc, session)) {
            finishSession(key, "invalidated");
            return;
        }
        if (choiceIndex < 0) {
            // node() substitutes a default general node when the current name is missing or is not
            // an object.
            JsonObject terminal = node(session.document, session.currentNode);
            boolean completed = choiceIndex == -2
                    && session.currentNode.equals(clientNode)
                    && DialogueRuntimeSupport.nodeConditionsPass(player, npc, terminal)
                    && DialogueRuntimeSupport.visibleChoices(player, npc, terminal).isEmpty();
            close(player, key, completed ? "completed" : "cancelled");
            return;
        }
        if (clientNode == null || !clientNode.equals(session.currentNode)) {
            close(player, key, "invalidated");
            return;
        }

        JsonObject node = node(session.document, session.currentNode);
        if (!DialogueRuntimeSupport.nodeConditionsPass(player, npc, node)) {
            close(player, key, "invalidated");
            return;
        }
        // The index is looked up among visibleChoices, so it counts only choices whose conditions
        // pass right now. If visibility has changed since the node was sent, the same index can
        // point to another choice, or fall out of range and invalidate the session.
        JsonArray choices = DialogueRuntimeSupport.visibleChoices(player, npc, node);
        if (choiceIndex < 0 || choiceIndex >= choices.size() || !choices.get(choiceIndex).isJsonObject()) {
            close(player, key, "invalidated");
            return;
        }
        JsonObject choice = choices.get(choiceIndex).getAsJsonObject();
        // The policy's predicate treats any non-NONE navigation as decisive. Side-effect actions
        // run through executeSideEffect while the navigation is being resolved.
        Navigation navigation = navigationFromActions(player, npc, session.document, DialogueDocument.array(choice, "actions"));
        if (navigation.kind == NavigationKind.SHOP) {
            // The session ends before the shop is opened, so the callback hears "handoff" whatever
            // openNpcShop then shows.
            finishSession(key, "handoff");
            openNpcShop(player, npc, navigation.target);
            return;
        }
        // If the bank refuses to open, the same node is sent again and the player stays in the
        // dialogue.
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
        } else if (navigation.kind == NavigationKind.GOTO) {
            // openNode checks the target's conditions again and invalidates the session rather
            // than show a node whose conditions fail.
            openNode(player, npc, key, session, navigation.target);
        } else if (navigation.kind == NavigationKind.KEEP) {
            // KEEP comes from an action outcome and sends the current node again instead of
            // advancing.
            openSessionNode(player, npc, key, session, session.currentNode);
        } else {
            // Every other kind, including CLOSE and NONE from a choice without a navigating
            // action, ends the dialogue as "completed".
            close(player, key);
        }
    }

    public static void openNpcShop(class_3222 player, class_1309 npc)
    {
        openNpcShop(player, npc, "");
    }

    /**
     * A blank target or "bound" in any case uses the NPC's own shop, and any other name is looked
     * up in the npc_shops folder. For example, "  " becomes "bound" and " Weapons " becomes
     * "Weapons". Due restocks are applied before opening; if any were applied and saving them
     * fails, the shop is not opened.
     */
    public static void openNpcShop(class_3222 player, class_1309 npc, String targetShop)
    {
        if (player == null || npc == null) {
            return;
        }

        String target = firstNonBlank(targetShop, "bound");
        if (!"bound".equalsIgnoreCase(target)) {
            ShopDocument targeted = loadShopByTarget(target);
            if (targeted == null) {
                player.method_7353(DochiGameEditorText.literal("[system] shop JSON not found: " + target), false);
                return;
            }

            ShopRuntimeStore.prepareClock(player, targeted);
            if (ShopRestockService.applyDueRestocks(targeted, ShopRuntimeStore.restockTime(player, targeted))
                    && !saveShopByTarget(target, targeted)) {
                player.method_7353(DochiGameEditorText.literal("[system] shop restock save failed; shop was not opened."), false);
                return;
            }
            DochiGameEditorNetwork.openShopRuntime(player, npc.method_5628(), targeted, target);
            return;
        }

        // An NPC without its own shop falls back to the first named shop its dialogue references
        // through go_shop. Those lookups skip "bound", so the recursive call always takes the
        // named-target branch above instead of coming back here.
        if (!NpcShopStorage.hasShop(npc)) {
            String dialogueShop = firstDialogueShopTarget(DialogueStorage.load(npc));
            if (!dialogueShop.isBlank()) {
                openNpcShop(player, npc, dialogueShop);
                return;
            }
            player.method_7353(DochiGameEditorText.literal("[system] this NPC has no NPC shop."), false);
            return;
        }

        ShopDocument shop = NpcShopStorage.loadRuntime(npc);
        if (shop == null) {
            player.method_7353(DochiGameEditorText.literal("[system] NPC shop data is invalid; trading is disabled."), false);
            return;
        }
        ShopRuntimeStore.prepareClock(player, shop);
        // Applied restocks go back to the source when hasSource is true, and a failed save there
        // blocks opening. Otherwise they are written with NpcShopStorage.save and the shop opens
        // regardless.
        if (ShopRestockService.applyDueRestocks(shop, ShopRuntimeStore.restockTime(player, shop))) {
            if (NpcShopStorage.hasSource(npc)) {
                if (!NpcShopStorage.saveSourceIfPresent(npc, shop)) {
                    player.method_7353(DochiGameEditorText.literal("[system] shop restock save failed; shop was not opened."), false);
                    return;
                }
            } else {
                NpcShopStorage.save(npc, shop);
            }
        }
        DochiGameEditorNetwork.openShopRuntime(player, npc.method_5628(), shop);
    }

    /**
     * Returns method_8510() of the player's method_51469(), clamped to at least zero, or 0 when
     * the player or that value is null.
     */
    private static long gameTime(class_3222 player)
    {
        return player == null || player.method_51469() == null ? 0L : Math.max(0L, player.method_51469().method_8510());
    }

    /**
     * Besides the UUID key, a session is tied to the NPC's int id and the dimension string
     * captured at open, so a change in either invalidates it.
     */
    private static boolean validSession(class_3222 player, class_1309 npc, Session session)
    {
        return session != null
                && session.entityId == npc.method_5628()
                && session.dimensionId.equals(dimensionId(player))
                && validInteraction(player, npc);
    }

    /**
     * Requires method_5805() true on both entities, a non-null player.method_51469() identical
     * (==) to npc.method_37908(), and method_5858 within the squared limit.
     */
    private static boolean validInteraction(class_3222 player, class_1309 npc)
    {
        return player != null
                && npc != null
                && player.method_51469() != null
                && player.method_5805()
                && npc.method_5805()
                && player.method_51469() == npc.method_37908()
                && player.method_5858(npc) <= MAX_INTERACTION_DISTANCE_SQUARED;
    }

    /**
     * Builds the string from method_51469().method_27983().method_29177(), or returns "" when
     * unavailable, which is the same value Session stores for a null dimension.
     */
    private static String dimensionId(class_3222 player)
    {
        return player == null || player.method_51469() == null
                ? ""
                : player.method_51469().method_27983().method_29177().toString();
    }

    /**
     * Iterates over a snapshot of the keys because finishSession removes entries during the loop.
     * Each of the player's sessions reports "cancelled"; no close message is sent here, so callers
     * send it themselves.
     */
    public static void releaseAll(class_3222 player)
    {
        if (player == null) {
            return;
        }
        UUID playerId = player.method_5667();
        for (SessionKey key : List.copyOf(SESSIONS.keySet())) {
            if (key.playerId.equals(playerId)) {
                finishSession(key, "cancelled");
            }
        }
    }

    private static void openNode(class_3222 player, class_1309 npc, SessionKey key, Session session, String target)
    {
        // A target that is missing, is not an object, or fails its conditions closes the dialogue
        // as "invalidated".
        JsonObject targetNode = nodeOrNull(session.document, target);
        if (targetNode == null || !DialogueRuntimeSupport.nodeConditionsPass(player, npc, targetNode)) {
            close(player, key, "invalidated");
            return;
        }
        openSessionNode(player, npc, key, session, target);
    }

    /**
     * Writes target both into currentNode and into the document's "current" root property before
     * the filtered document is sent. Putting the session back under the same key is how KEEP and
     * refused handoffs send a node again without creating a new session.
     */
    private static void openSessionNode(class_3222 player, class_1309 npc, SessionKey key, Session session, String target)
    {
        session.currentNode = target;
        session.document.root().addProperty("current", target);
        SESSIONS.put(key, session);
        if (session.completion != null) {
            TRACKED.put(key.playerId, key);
        }
        DochiGameEditorNetwork.openRuntimeDialogue(player, npc.method_5628(),
                DialogueRuntimeSupport.filteredForOpen(session.document, target, player, npc));
    }

    /**
     * Ends the dialogue with the default reason "completed".
     */
    private static void close(class_3222 player, SessionKey key)
    {
        close(player, key, "completed");
    }

    /**
     * The client is asked to close before the callback runs.
     */
    private static void close(class_3222 player, SessionKey key, String reason)
    {
        DochiGameEditorNetwork.closeRuntimeDialogue(player);
        finishSession(key, reason);
    }

    /**
     * Removing the key from SESSIONS decides who reports: a repeated call finds null and returns.
     * The completion field is cleared on the session object before the listener is called.
     */
    private static void finishSession(SessionKey key, String reason)
    {
        Session session = SESSIONS.remove(key);
        if (session == null) {
            return;
        }
        TRACKED.remove(key.playerId, key);
        Consumer<String> completion = session.completion;
        session.completion = null;
        notifyCompletion(completion, reason);
    }

    /**
     * Listener exceptions are logged rather than passed on, so a failing listener cannot interrupt
     * the close or handoff that called it.
     */
    private static void notifyCompletion(Consumer<String> completion, String reason)
    {
        if (completion == null) {
            return;
        }
        try {
            completion.accept(reason);
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger(DialogueRuntimeManager.class)
                    .warn("Dialogue completion listener failed", failure);
        }
    }

    private static JsonObject node(DialogueDocument document, String name)
    {
        JsonObject node = nodeOrNull(document, name);
        return node == null ? DialogueDocument.defaultNode("general", "default_set") : node;
    }

    /**
     * Returns null for a missing name or a non-object entry, so callers can tell an absent node
     * apart from a default one.
     */
    private static JsonObject nodeOrNull(DialogueDocument document, String name)
    {
        JsonElement element = document.nodes().get(name);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        return null;
    }

    /**
     * No start-type node gives NONE and leaves the choice to fallbackStartTarget; a start node
     * that is missing or fails its conditions gives INVALIDATED. Routes are tried in order. A GOTO
     * is accepted only if its target exists and passes its conditions, otherwise the next route is
     * tried. For example, routes [goto "a" where "a" fails, go_bank] yield BANK. Evaluating a
     * route can run side effects even when the route is then skipped.
     */
    private static Navigation resolveStartNavigation(class_3222 player, class_1309 npc, DialogueDocument document)
    {
        String startName = startNodeName(document);
        if (startName.isBlank()) {
            return Navigation.none();
        }

        JsonObject start = nodeOrNull(document, startName);
        if (start == null || !DialogueRuntimeSupport.nodeConditionsPass(player, npc, start)) {
            return new Navigation(NavigationKind.INVALIDATED, "");
        }

        JsonArray routes = DialogueDocument.array(start, "routes");
        for (int i = 0; i < routes.size(); i++) {
            JsonElement element = routes.get(i);
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject route = element.getAsJsonObject();
            if (!DialogueRuntimeSupport.routeConditionsPass(player, npc, route)) {
                continue;
            }
            Navigation navigation = navigationFromRoute(player, npc, document, route);
            if (navigation.kind == NavigationKind.GOTO) {
                JsonObject target = nodeOrNull(document, navigation.target);
                if (target != null && DialogueRuntimeSupport.nodeConditionsPass(player, npc, target)) {
                    return navigation;
                }
            } else if (navigation.kind != NavigationKind.NONE) {
                return navigation;
            }
        }
        return Navigation.none();
    }

    /**
     * Prefers the root "current" node when it is not a start node and its conditions pass, then
     * the first "general" node in key order whose conditions pass. Returns "" when neither exists.
     */
    private static String fallbackStartTarget(class_3222 player, class_1309 npc, DialogueDocument document)
    {
        String current = DialogueDocument.string(document.root(), "current", "");
        if (!current.isBlank()
                && document.nodes().has(current)
                && !"start".equals(DialogueDocument.string(document.nodes().get(current).getAsJsonObject(), "type", ""))
                && DialogueRuntimeSupport.nodeConditionsPass(player, npc,
                document.nodes().get(current).getAsJsonObject())) {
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
     * "current" wins only if it names a start-type node; otherwise the first start-type node in
     * key order is used, or "" if there is none.
     */
    private static String startNodeName(DialogueDocument document)
    {
        String current = DialogueDocument.string(document.root(), "current", "");
        if (!current.isBlank() && document.nodes().has(current)) {
            JsonObject node = document.nodes().get(current).getAsJsonObject();
            if ("start".equals(DialogueDocument.string(node, "type", ""))) {
                return current;
            }
        }
        for (String name : document.nodes().keySet()) {
            JsonObject node = document.nodes().get(name).getAsJsonObject();
            if ("start".equals(DialogueDocument.string(node, "type", ""))) {
                return name;
            }
        }
        return "";
    }

    /**
     * Scans nodes in key order, checking each node's routes before its choice actions, and returns
     * the first explicitly named shop. A null document gives "".
     */
    private static String firstDialogueShopTarget(DialogueDocument document)
    {
        if (document == null) {
            return "";
        }
        for (String name : document.nodes().keySet()) {
            JsonElement element = document.nodes().get(name);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject node = element.getAsJsonObject();
            String routeTarget = firstShopTargetFromRoutes(DialogueDocument.array(node, "routes"));
            if (!routeTarget.isBlank()) {
                return routeTarget;
            }
            JsonArray choices = DialogueDocument.array(node, "choice");
            for (JsonElement choiceElement : choices) {
                if (choiceElement == null || !choiceElement.isJsonObject()) {
                    continue;
                }
                String actionTarget = firstShopTargetFromActions(DialogueDocument.array(choiceElement.getAsJsonObject(), "actions"));
                if (!actionTarget.isBlank()) {
                    return actionTarget;
                }
            }
        }
        return "";
    }

    /**
     * A route's own actions are checked before its actionType, and for go_shop the "shop" field
     * takes precedence over "value".
     */
    private static String firstShopTargetFromRoutes(JsonArray routes)
    {
        for (JsonElement routeElement : routes) {
            if (routeElement == null || !routeElement.isJsonObject()) {
                continue;
            }
            JsonObject route = routeElement.getAsJsonObject();
            String actionTarget = firstShopTargetFromActions(DialogueDocument.array(route, "actions"));
            if (!actionTarget.isBlank()) {
                return actionTarget;
            }
            if ("go_shop".equals(DialogueDocument.string(route, "actionType", ""))) {
                String target = firstNonBlank(
                        DialogueDocument.string(route, "shop", ""),
                        DialogueDocument.string(route, "value", ""));
                if (!target.isBlank() && !"bound".equalsIgnoreCase(target)) {
                    return target;
                }
            }
        }
        return "";
    }

    /**
     * "bound" or blank targets are skipped, so only concrete shop names are returned.
     */
    private static String firstShopTargetFromActions(JsonArray actions)
    {
        for (JsonElement actionElement : actions) {
            if (actionElement == null || !actionElement.isJsonObject()) {
                continue;
            }
            JsonObject action = actionElement.getAsJsonObject();
            if ("go_shop".equals(DialogueDocument.string(action, "type", ""))) {
                String target = firstNonBlank(
                        DialogueDocument.string(action, "shop", ""),
                        DialogueDocument.string(action, "value", ""));
                if (!target.isBlank() && !"bound".equalsIgnoreCase(target)) {
                    return target;
                }
            }
        }
        return "";
    }

    private static Navigation navigationFromRoute(class_3222 player, class_1309 npc, DialogueDocument document, JsonObject route)
    {
        // "goto" is passed as the default actionType. Bank, shop, teleporter and close return at
        // once without running the route's actions. For example, {actionType:"go_shop",
        // value:"weapons"} gives SHOP "weapons", while {actionType:"go_shop"} gives SHOP "bound".
        String actionType = DialogueDocument.string(route, "actionType", "goto");
        if ("go_bank".equals(actionType)) {
            return Navigation.bank();
        }
        if ("go_shop".equals(actionType)) {
            return Navigation.shop(firstNonBlank(
                    DialogueDocument.string(route, "shop", ""),
                    DialogueDocument.string(route, "value", ""),
                    "bound"));
        }
        if ("go_teleporter".equals(actionType)) {
            return Navigation.teleporter(firstNonBlank(
                    DialogueDocument.string(route, "teleporter", ""),
                    DialogueDocument.string(route, "value", ""),
                    "bound"));
        }
        if ("close".equals(actionType)) {
            return Navigation.close();
        }

        Navigation navigation = navigationFromActions(player, npc, document, DialogueDocument.array(route, "actions"));
        if (navigation.kind != NavigationKind.NONE) {
            return navigation;
        }
        // For goto, the target is read from the route's "goto" field, whereas action objects use
        // "value". An unknown node falls through to NONE.
        if ("goto".equals(actionType)) {
            String target = DialogueDocument.string(route, "goto", "");
            if (!target.isBlank() && document.nodes().has(target)) {
                return Navigation.gotoNode(target);
            }
        } else if (!actionType.isBlank()) {
            // The route is deep-copied so adding "type" leaves the document's route unchanged, and
            // the copy is passed to executeSideEffect as an action. A gecko_animation route can
            // also continue to its "goto" node once its side effect returns no navigation.
            JsonObject action = route.deepCopy();
            action.addProperty("type", actionType);
            Navigation sideEffectNavigation = navigationFromOutcome(
                    DialogueRuntimeSupport.executeSideEffect(player, npc, action));
            if (sideEffectNavigation.kind != NavigationKind.NONE) {
                return sideEffectNavigation;
            }
            if ("gecko_animation".equals(actionType)) {
                String target = DialogueDocument.string(route, "goto", "");
                if (!target.isBlank() && document.nodes().has(target)) {
                    return Navigation.gotoNode(target);
                }
            }
        }
        return Navigation.none();
    }

    private static Navigation navigationFromActions(class_3222 player, class_1309 npc,
                                                    DialogueDocument document, JsonArray actions)
    {
        // Built-in navigation is resolved separately from side effects, and the policy decides the
        // order in which each action uses them.
        return DialogueActionExecutionPolicy.resolve(actions, Navigation.none(),
                navigation -> navigation.kind != NavigationKind.NONE,
                action -> navigationFromBuiltInAction(document, action),
                action -> navigationFromOutcome(DialogueRuntimeSupport.executeSideEffect(player, npc, action)));
    }

    private static Navigation navigationFromBuiltInAction(DialogueDocument document, JsonObject action)
    {
        String type = DialogueDocument.string(action, "type", "");
        if ("close".equals(type)) {
            return Navigation.close();
        }
        if ("go_bank".equals(type)) {
            return Navigation.bank();
        }
        if ("go_shop".equals(type)) {
            return Navigation.shop(firstNonBlank(
                    DialogueDocument.string(action, "shop", ""),
                    DialogueDocument.string(action, "value", ""),
                    "bound"));
        }
        if ("go_teleporter".equals(type)) {
            return Navigation.teleporter(firstNonBlank(
                    DialogueDocument.string(action, "teleporter", ""),
                    DialogueDocument.string(action, "value", ""),
                    "bound"));
        }
        if ("goto".equals(type)) {
            // A goto action names its node in "value"; a blank or unknown node yields NONE.
            String target = DialogueDocument.string(action, "value", "");
            if (!target.isBlank() && document.nodes().has(target)) {
                return Navigation.gotoNode(target);
            }
        }
        return Navigation.none();
    }

    /**
     * Outcomes other than CLOSE_DIALOGUE and KEEP_DIALOGUE add no navigation.
     */
    private static Navigation navigationFromOutcome(DialogueActionOutcome outcome)
    {
        if (outcome == DialogueActionOutcome.CLOSE_DIALOGUE) {
            return Navigation.close();
        }
        if (outcome == DialogueActionOutcome.KEEP_DIALOGUE) {
            return Navigation.keep();
        }
        return Navigation.none();
    }

    /**
     * INVALIDATED is produced only by resolveStartNavigation, and KEEP only by an action outcome.
     */
    private enum NavigationKind
    {
        NONE,
        GOTO,
        SHOP,
        BANK,
        TELEPORTER,
        CLOSE,
        INVALIDATED,
        KEEP
    }

    /**
     * target is "" for kinds without one; factory methods turn a null target into "".
     */
    private record Navigation(NavigationKind kind, String target)
    {
        static Navigation none()
        {
            return new Navigation(NavigationKind.NONE, "");
        }

        static Navigation gotoNode(String target)
        {
            return new Navigation(NavigationKind.GOTO, target == null ? "" : target);
        }

        static Navigation shop()
        {
            return shop("");
        }

        static Navigation shop(String target)
        {
            return new Navigation(NavigationKind.SHOP, target == null ? "" : target);
        }

        static Navigation bank()
        {
            return new Navigation(NavigationKind.BANK, "");
        }

        static Navigation teleporter(String target)
        {
            return new Navigation(NavigationKind.TELEPORTER, target == null ? "" : target);
        }

        static Navigation close()
        {
            return new Navigation(NavigationKind.CLOSE, "");
        }

        static Navigation keep()
        {
            return new Navigation(NavigationKind.KEEP, "");
        }
    }

    /**
     * Record equality over both UUIDs makes the pair usable as a map key.
     */
    private record SessionKey(UUID playerId, UUID npcId)
    {
    }

    /**
     * entityId and dimensionId are fixed when the session opens and checked by validSession;
     * currentNode and completion change as the dialogue advances and ends.
     */
    private static final class Session
    {
        final int entityId;
        final DialogueDocument document;
        final String dimensionId;
        String currentNode;
        Consumer<String> completion;

        Session(int entityId, DialogueDocument document, String currentNode, String dimensionId)
        {
            this(entityId, document, currentNode, dimensionId, null);
        }

        Session(int entityId, DialogueDocument document, String currentNode, String dimensionId, Consumer<String> completion)
        {
            this.completion = completion;
            this.entityId = entityId;
            this.document = document;
            this.currentNode = currentNode;
            this.dimensionId = dimensionId == null ? "" : dimensionId;
        }
    }

    /**
     * Trims the target, then returns null for a blank target, a missing folder or no matching
     * file. The exact file name is tried before the folder is scanned.
     */
    public static ShopDocument loadShopByTarget(String targetShop)
    {
        String target = targetShop == null ? "" : targetShop.trim();
        if (target.isBlank()) {
            return null;
        }
        Path folder = shopFolder();
        if (!Files.isDirectory(folder)) {
            return null;
        }
        Path targetPath = findExistingShopPath(folder, target);
        return targetPath == null ? null : readShopFile(targetPath);
    }

    /**
     * Writes to an existing matching file if there is one, otherwise to the canonical path, for
     * example folder/weapons.json for "weapons". The JSON goes to a temporary file in the same
     * directory and is then moved over the target. temporary is set to null after the move, so the
     * finally block deletes it only when a step failed. The JSON storage cache is cleared after a
     * successful write. Any IOException or RuntimeException returns false.
     */
    public static boolean saveShopByTarget(String targetShop, ShopDocument shop)
    {
        if (shop == null) {
            return false;
        }
        String target = targetShop == null ? "" : targetShop.trim();
        if (target.isBlank()) {
            return false;
        }
        Path folder = shopFolder();
        Path targetPath = findExistingShopPath(folder, target);
        if (targetPath == null) {
            targetPath = resolveCanonicalShopPath(folder, target);
        }
        if (targetPath == null) {
            return false;
        }
        Path temporary = null;
        try {
            Files.createDirectories(targetPath.getParent());
            temporary = Files.createTempFile(targetPath.getParent(),
                    "." + targetPath.getFileName() + ".", ".tmp");
            Files.writeString(temporary, shop.toJson(), StandardCharsets.UTF_8);
            replaceShopFile(temporary, targetPath);
            temporary = null;
            ServerJsonStorage.clearCache();
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Files.list covers only the folder's top level. Each ".json" file is parsed and compared
     * through shopMatchesTarget, and when several match, the first in listing order wins. Listing
     * or parsing errors give null.
     */
    private static Path findExistingShopPath(Path folder, String target)
    {
        Path direct = resolveCanonicalShopPath(folder, target);
        if (direct == null) {
            return null;
        }
        if (Files.isRegularFile(direct)) {
            return direct;
        }
        try (var stream = Files.list(folder)) {
            for (Path file : stream
                    .filter(path -> Files.isRegularFile(path)
                            && path.getFileName() != null
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .toList()) {
                ShopDocument shop = readShopFile(file);
                if (shop != null && shopMatchesTarget(file, shop, target)) {
                    return file;
                }
            }
        } catch (IOException | RuntimeException ignored) {}
        return null;
    }

    // Returns null when the target would resolve outside the shop folder.
    private static Path resolveCanonicalShopPath(Path folder, String target)
    {
        // Backslashes become slashes and ".json" is appended unless already present in any case;
        // normalize folds away "..". For example, "sub/armor" gives folder/sub/armor.json, and
        // "../x" leaves the folder and returns null.
        Path normalizedFolder = folder.toAbsolutePath().normalize();
        String clean = target == null ? "" : target.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return null;
        }
        String candidate = clean.toLowerCase(Locale.ROOT).endsWith(".json")
                ? clean
                : clean + ".json";
        Path path = normalizedFolder.resolve(candidate).normalize();
        return path.startsWith(normalizedFolder) && !path.equals(normalizedFolder)
                ? path
                : null;
    }

    private static void replaceShopFile(Path temporary, Path target) throws IOException
    {
        try {
            // An atomic replacing move is tried first; when the file system refuses it, a plain
            // replacing move is used instead.
            Files.move(temporary, target,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path shopFolder()
    {
        // Fixed subfolder "npc_shops" under the editor root.
        return DochiEditorPaths.editorRoot().resolve("npc_shops").normalize();
    }

    private static ShopDocument readShopFile(Path file)
    {
        try {
            Path folder = shopFolder();
            // The path relative to the shop folder, with forward slashes, is the name passed to
            // ServerJsonStorage under "npc_shop". Any failure returns null, which callers treat as
            // no shop.
            String path = folder.relativize(file.toAbsolutePath().normalize())
                    .toString()
                    .replace('\\', '/');
            return ShopDocument.fromRuntimeJson(ServerJsonStorage.load("npc_shop", path));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Matches the target against the file name, the name without extension, the shop's "id", or a
     * path suffix, all ignoring case. For example, a file "Armor_Shop.json" with id "armor"
     * matches "armor_shop.json", "ARMOR_SHOP", "armor" and "shops/armor_shop".
     */
    private static boolean shopMatchesTarget(Path file, ShopDocument shop, String target)
    {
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

    private static String stripJson(String value)
    {
        // Strips the last five characters when the trimmed value ends in ".json" in any case, so
        // "Shop.JSON" becomes "Shop".
        String clean = value == null ? "" : value.trim();
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed, or "" if there is none.
     * Callers put "bound" last, so an empty name means the NPC's own shop or teleporter.
     */
    private static String firstNonBlank(String... values)
    {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }
}
