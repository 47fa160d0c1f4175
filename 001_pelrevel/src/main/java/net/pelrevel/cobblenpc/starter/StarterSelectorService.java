/*
 * Runs a server-side starter Pokemon picker. open checks the NPC and loads a selector document,
 * either from the NPC's binding or from named JSON storage. It then filters the document's options
 * by dialogue conditions, records a per-player session and sends the visible options to the
 * client. handle later receives the client's cancel or select action and checks it against that
 * session. For a select, it reloads the document and rechecks every condition before it creates
 * and grants the Pokemon. Sessions are held in a concurrent map keyed by player UUID, and register
 * must be called once for server-stop cleanup to be hooked.
 */
package net.pelrevel.cobblenpc.starter;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleTrainerJsonCodec;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.pokemart.PokeMartPokemonService;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class StarterSelectorService {
    /**
     * Profile target meaning the document bound to the NPC itself rather than a named stored
     * profile; null, empty or blank targets normalize to it.
     */
    public static final String BOUND_TARGET = "bound";

    /**
     * Sessions accept a selection for 60 seconds after open, and a select arriving later is
     * rejected as expired.
     */
    private static final long SESSION_TTL_MILLIS = 60_000L;
    /**
     * One session per player UUID. Opening again replaces the previous session, so a session id
     * from an older screen no longer matches.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Guards register so the server-stopped listener is added only once, even if register is
     * called repeatedly.
     */
    private static boolean registered;

    private StarterSelectorService() {}

    public static void register() {
        if (registered) {
            return;
        }
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SESSIONS.clear());
        registered = true;
    }

    public static boolean open(ServerPlayer player, LivingEntity npc) {
        return open(player, npc, BOUND_TARGET);
    }

    /**
     * Returns true only after a session is stored and the open packet is sent. Load failures,
     * failed conditions and an empty option list each show the player an action-bar message (the
     * true argument of displayClientMessage). An invalid NPC or a null document, such as a
     * disabled binding, returns false with no message.
     */
    public static boolean open(ServerPlayer player, LivingEntity npc, String profileTarget) {
        if (!validNpc(player, npc)) {
            return false;
        }
        String target = normalizeProfileTarget(profileTarget);
        StarterSelectorDocument document;
        try {
            document = resolveDocument(npc, target);
        } catch (IOException | RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn(
                    "Starter Selector profile load failed target={} player={}",
                    target,
                    player.getName().getString(),
                    exception
            );
            player.displayClientMessage(
                    Component.translatable("message.cobble_npc.starter.profile_unavailable"),
                    true
            );
            return false;
        }
        if (document == null) {
            return false;
        }
        // The document-wide open conditions are checked before the per-option conditions. A player
        // who fails them sees the conditions message even if some option would pass.
        if (!DialogueRuleRuntime.conditionsPass(
                player,
                npc,
                document.dialogue().openChoiceConditions()
        )) {
            player.displayClientMessage(
                    Component.translatable("message.cobble_npc.starter.conditions_not_met"),
                    true
            );
            return false;
        }
        List<StarterSelectorDocument.StarterOption> visible = eligibleOptions(player, npc, document);
        if (visible.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.starter.no_options"), true);
            return false;
        }
        // A fresh random session id lets handle reject actions from an earlier screen. The expiry
        // is an absolute wall-clock time: a screen opened at t ms expires at t + 60000.
        UUID sessionId = UUID.randomUUID();
        Session session = new Session(sessionId, npc.getId(), target, System.currentTimeMillis() + SESSION_TTL_MILLIS);
        SESSIONS.put(player.getUUID(), session);
        StarterSelectorNetworking.sendOpen(player, npc, sessionId, document, visible);
        return true;
    }

    /**
     * Runs the same checks as open without side effects, so a caller can decide whether to offer
     * the selector; any null argument gives false.
     */
    public static boolean hasEligibleOption(
            ServerPlayer player,
            LivingEntity npc,
            StarterSelectorDocument document
    ) {
        return player != null && npc != null && document != null
                && DialogueRuleRuntime.conditionsPass(player, npc, document.dialogue().openChoiceConditions())
                && !eligibleOptions(player, npc, document).isEmpty();
    }

    /**
     * Keeps document order and returns an unmodifiable copy; any null argument yields an empty
     * list.
     */
    public static List<StarterSelectorDocument.StarterOption> eligibleOptions(
            ServerPlayer player,
            LivingEntity npc,
            StarterSelectorDocument document
    ) {
        if (player == null || npc == null || document == null) {
            return List.of();
        }
        List<StarterSelectorDocument.StarterOption> result = new ArrayList<>();
        for (StarterSelectorDocument.StarterOption option : document.options()) {
            if (DialogueRuleRuntime.conditionsPass(player, npc, option.conditions())) {
                result.add(option);
            }
        }
        return List.copyOf(result);
    }

    public static void handle(ServerPlayer player, StarterSelectorNetworking.ActionPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        // Cancel removes the session only when both the entity id and the session id match, and
        // sends no result back. remove(key, value) leaves alone a newer session that has replaced
        // this one.
        if ("cancel".equals(payload.action())) {
            Session session = SESSIONS.get(player.getUUID());
            if (session != null && session.matches(payload.entityId(), payload.sessionId())) {
                SESSIONS.remove(player.getUUID(), session);
            }
            return;
        }
        // Any action other than cancel or select gets an invalid-request result that keeps the
        // screen open.
        if (!"select".equals(payload.action())) {
            sendResult(player, payload, false, false, "message.cobble_npc.starter.invalid_request");
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        // processing stays true while a grant is in progress, so a second select for the same
        // session is answered as expired rather than granting twice.
        if (session == null || !session.matches(payload.entityId(), payload.sessionId()) || session.expired() || session.processing) {
            if (session != null && session.expired()) {
                SESSIONS.remove(player.getUUID(), session);
            }
            sendResult(player, payload, false, false, "message.cobble_npc.starter.session_expired");
            return;
        }
        // The NPC is looked up again by entity id in the player's current level and checked again.
        // It may have been removed, or the player may now be more than 8 blocks away.
        Entity raw = player.level().getEntity(payload.entityId());
        if (!(raw instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc) || !validNpc(player, npc)) {
            SESSIONS.remove(player.getUUID(), session);
            sendResult(player, payload, false, true, "message.cobble_npc.starter.invalid_npc");
            return;
        }
        StarterSelectorDocument document;
        try {
            // The document is reloaded from the session's profile target instead of reusing the
            // one from open, so edits or unbinding since then take effect.
            document = resolveDocument(npc, session.profileTarget);
        } catch (IOException | RuntimeException exception) {
            SESSIONS.remove(player.getUUID(), session);
            CobbleNpcMod.LOGGER.warn(
                    "Starter Selector session profile reload failed target={} player={}",
                    session.profileTarget,
                    player.getName().getString(),
                    exception
            );
            sendResult(player, payload, false, true, "message.cobble_npc.starter.profile_unavailable");
            return;
        }
        if (document == null) {
            SESSIONS.remove(player.getUUID(), session);
            // For the bound target, a missing document means the NPC no longer offers a selector,
            // so the NPC is reported invalid; a named profile is reported unavailable instead.
            sendResult(
                    player,
                    payload,
                    false,
                    true,
                    isBoundTarget(session.profileTarget)
                            ? "message.cobble_npc.starter.invalid_npc"
                            : "message.cobble_npc.starter.profile_unavailable"
            );
            return;
        }
        StarterSelectorDocument.StarterOption option = document.option(payload.optionId());
        // Conditions are rechecked because the player's state may have changed since the screen
        // opened. An unknown option id is treated like a failed condition, and the session stays
        // open for another choice.
        if (!DialogueRuleRuntime.conditionsPass(player, npc, document.dialogue().openChoiceConditions())
                || option == null
                || !DialogueRuleRuntime.conditionsPass(player, npc, option.conditions())) {
            sendResult(player, payload, false, false, "message.cobble_npc.starter.option_unavailable");
            return;
        }
        // Marks the session busy before creating the Pokemon, so duplicate selects arriving
        // meanwhile are refused.
        session.processing = true;
        Pokemon pokemon = null;
        try {
            pokemon = PokeMartPokemonService.create(option.pokemon(), player);
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn(
                    "Starter Pokemon creation failed option={} player={}",
                    option.optionId(),
                    player.getName().getString(),
                    exception
            );
        }
        // If creation failed or the Pokemon could not be placed in the party or PC, processing is
        // cleared so the player can retry within the same session.
        if (pokemon == null || !PokeMartPokemonService.giveToPartyOrPc(player, pokemon)) {
            session.processing = false;
            sendResult(player, payload, false, false, "message.cobble_npc.starter.grant_failed");
            return;
        }
        // The session is removed before the success actions run, so the grant cannot be repeated;
        // those actions run only after the Pokemon was given.
        SESSIONS.remove(player.getUUID(), session);
        JsonArray actions = document.grantSuccessActions();
        DialogueRuleRuntime.executeActions(player, npc, actions);
        sendResult(player, payload, true, true, "message.cobble_npc.starter.granted");
    }

    /**
     * Drops every player's session that is tied to the given NPC entity id.
     */
    public static void closeNpcSessions(int entityId) {
        SESSIONS.entrySet().removeIf(entry -> entry.getValue().entityId == entityId);
    }

    public static void forget(UUID playerId) {
        if (playerId != null) {
            SESSIONS.remove(playerId);
        }
    }

    /**
     * Builds the client payload: schema 2, the session id as a string, the document name and the
     * GUI layout serialized to a string. It also adds one object per option with its text,
     * description styles, Pokemon data and selection audio. Only the options passed in are
     * serialized.
     */
    static JsonObject snapshot(
            StarterSelectorDocument document,
            UUID sessionId,
            List<StarterSelectorDocument.StarterOption> visible
    ) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 2);
        root.addProperty("sessionId", sessionId.toString());
        root.addProperty("displayName", document.displayName());
        root.addProperty(
                "guiJson",
                StarterSelectorGuiDefinition.loadServerLayout(document.starterGuiJsonPath()).toString()
        );
        JsonArray options = new JsonArray();
        for (StarterSelectorDocument.StarterOption option : visible) {
            JsonObject value = new JsonObject();
            value.addProperty("optionId", option.optionId());
            value.addProperty("displayName", option.displayName());
            value.addProperty("description", option.description());
            value.add("descriptionStyles", option.descriptionStyles());
            value.add("pokemon", CobbleTrainerJsonCodec.pokemonToJson(option.pokemon()));
            value.add(
                    "selectionAudio",
                    StarterSelectorJsonCodec.selectionAudioToJson(option.selectionAudio())
            );
            options.add(value);
        }
        root.add("options", options);
        return root;
    }

    /**
     * Echoes the client's session and request ids so the client can match the reply; close tells
     * the client whether to shut the screen.
     */
    private static void sendResult(
            ServerPlayer player,
            StarterSelectorNetworking.ActionPayload payload,
            boolean success,
            boolean close,
            String messageKey
    ) {
        StarterSelectorNetworking.sendResult(
                player,
                payload.sessionId(),
                payload.requestId(),
                success,
                close,
                messageKey
        );
    }

    /**
     * The NPC must still exist, be in the player's level and be within 8 blocks; the squared
     * distance is compared with 64.
     */
    private static boolean validNpc(ServerPlayer player, LivingEntity npc) {
        return player != null && npc != null && !npc.isRemoved()
                && player.level() == npc.level()
                && player.distanceToSqr(npc) <= 8D * 8D;
    }

    /**
     * Trims the target, so " shop_a " becomes "shop_a".
     */
    static String normalizeProfileTarget(String target) {
        String clean = target == null ? "" : target.trim();
        return clean.isBlank() ? BOUND_TARGET : clean;
    }

    /**
     * Case-insensitive, so "Bound" also selects the NPC binding.
     */
    private static boolean isBoundTarget(String target) {
        return BOUND_TARGET.equalsIgnoreCase(normalizeProfileTarget(target));
    }

    /**
     * Bound targets read the NPC's apply binding and yield null when it is disabled. Other targets
     * parse stored JSON under the cobble_npc:starter_selector namespace with the target as key,
     * and may throw on load or parse errors.
     */
    private static StarterSelectorDocument resolveDocument(LivingEntity npc, String profileTarget)
            throws IOException {
        String target = normalizeProfileTarget(profileTarget);
        if (isBoundTarget(target)) {
            StarterSelectorBinding binding = CobbleApplyBindingStore.resolveStarterSelector(npc);
            return binding.enabled() ? binding.document() : null;
        }
        return StarterSelectorJsonCodec.parse(
                ServerJsonStorage.load("cobble_npc:starter_selector", target)
        );
    }

    /**
     * Tracks one open selector screen: its random id, the NPC entity id, the normalized profile
     * target, its absolute expiry and whether a grant is in progress.
     */
    private static final class Session {
        private final UUID id;
        private final int entityId;
        private final String profileTarget;
        private final long expiresAt;
        private boolean processing;

        private Session(UUID id, int entityId, String profileTarget, long expiresAt) {
            this.id = id;
            this.entityId = entityId;
            this.profileTarget = normalizeProfileTarget(profileTarget);
            this.expiresAt = expiresAt;
        }

        /**
         * Both the NPC entity id and the session id must match.
         */
        private boolean matches(int valueEntityId, UUID valueId) {
            return entityId == valueEntityId && id.equals(valueId);
        }

        /**
         * Strictly later than expiresAt, so a select at exactly the deadline still counts.
         */
        private boolean expired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }
}
