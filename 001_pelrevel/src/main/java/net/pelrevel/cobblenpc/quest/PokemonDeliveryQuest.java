/*
 * Runs the hand-in objective in which a player gives a party Pokemon of one species to an NPC. The
 * dialogue action open prepares a quest submission and lists the eligible party members. It saves
 * a per-player Session with a random token and a one-minute expiry, then sends the list to the
 * client. confirm rechecks the token, expiry, reach, index and the Pokemon's current state before
 * commit removes it through take. Each player has at most one session, and a new open, any confirm
 * or a disconnect discards it.
 */
package net.pelrevel.cobblenpc.quest;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.pokemart.PokeMartPokemonService;
import net.pelrevel.dce.core.LegacyDrmDialogueActions;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.QuestObjectiveType;
import net.pelrevel.dce.core.api.QuestObjectiveTypeRegistry;
import net.pelrevel.dce.core.api.QuestObjectiveValidationRegistry;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestProgressService;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class PokemonDeliveryQuest {

    public static final String TYPE = "cobble_npc:pokemon_delivery";
    public static final String ACTION = "cobble_npc:deliver_pokemon";
    public static final String TEXT = "quest.cobble_npc.pokemon_delivery";
    /**
     * Plain HashMap, read and written from the server thread by open, confirm and forget.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * 1200 game ticks, which is one minute at 20 ticks per second.
     */
    private static final long SESSION_TICKS = 20L * 60L;

    private PokemonDeliveryQuest() {}

    public static void register() {
        QuestObjectiveTypeRegistry.register(new QuestObjectiveType(TYPE, TEXT,
                TEXT + ".description", 515));
        QuestObjectiveValidationRegistry.register(TYPE, (objective, path, report) -> {
            // An empty species, or one that is not a valid resource location, gets an error.
            String species = speciesId(objective.target());
            if (ResourceLocation.tryParse(species) == null || species.isEmpty()) {
                report.error(path + ".target.species", "Select a Pokémon species to deliver.");
            }
        });
        DialogueActionType action = new DialogueActionType(ACTION, TEXT + ".action",
                TEXT + ".action_help", 245, true);
        DialogueActionRegistry.register(action);
        DialogueQuestAction.registerObjectiveAction(ACTION);
        DialogueActionRegistry.registerFlowExecutor(ACTION, PokemonDeliveryQuest::open);
        // The same open handler serves both the current and the legacy dialogue action registries.
        LegacyDrmDialogueActions.registerFlow(action, PokemonDeliveryQuest::open);
        PokemonDeliveryNetworking.registerServer();
    }

    public static String speciesId(JsonObject target) {
        return PokemonCaptureTarget.speciesId(QuestJson.string(target, "species", ""));
    }

    private static DialogueActionOutcome open(ServerPlayer player, LivingEntity npc, JsonObject action) {
        // Drops any earlier session first, so its token can no longer be confirmed.
        forget(player.getUUID());
        if (!canReach(player, npc)) {
            return unavailable(player);
        }
        QuestProgressService.ObjectiveSubmission submission =
                QuestProgressService.prepareObjectiveSubmission(player,
                        DialogueQuestAction.questId(action), DialogueQuestAction.objectiveId(action), TYPE);
        if (submission == null) {
            return unavailable(player);
        }
        String species = speciesId(submission.objective().target());
        PlayerPartyStore party = PlayerExtensionsKt.party(player);
        List<PokemonDeliveryNetworking.Candidate> candidates = new ArrayList<>();
        List<UUID> offered = new ArrayList<>();
        // Checks the six party slots in order, so candidate order follows party order.
        for (int slot = 0; slot < 6; slot++) {
            Pokemon pokemon = party.get(slot);
            if (!eligible(player, pokemon, species)) continue;
            String nickname = pokemon.getNickname() == null ? "" : pokemon.getNickname().getString();
            // Truncated to the 128-character limit that the payload codec enforces.
            candidates.add(new PokemonDeliveryNetworking.Candidate(slot + 1,
                    nickname.substring(0, Math.min(nickname.length(), 128)), pokemon.getLevel(), pokemon.getShiny()));
            offered.add(pokemon.getUuid());
        }
        // With nothing to offer, the species is named by its translated name when known, else by
        // its raw id, and the dialogue stays open.
        if (candidates.isEmpty()) {
            ResourceLocation id = ResourceLocation.tryParse(species);
            Species requested = id == null ? null : PokemonSpecies.getByIdentifier(id);
            player.displayClientMessage(Component.translatable(TEXT + ".no_candidate",
                    requested == null ? Component.literal(species) : requested.getTranslatedName()), true);
            return DialogueActionOutcome.KEEP_DIALOGUE;
        }
        UUID token = UUID.randomUUID();
        // Offered UUIDs are stored in the same order as the candidates, so the client's index maps
        // straight to a Pokemon.
        SESSIONS.put(player.getUUID(), new Session(token, npc, submission, species,
                List.copyOf(offered), player.level().getGameTime() + SESSION_TICKS));
        PokemonDeliveryNetworking.sendOpen(player,
                new PokemonDeliveryNetworking.OpenPayload(token, species, candidates));
        // Closes the dialogue because the client's selection screen takes over.
        return DialogueActionOutcome.CLOSE_DIALOGUE;
    }

    static void confirm(ServerPlayer player, PokemonDeliveryNetworking.ConfirmPayload request) {
        Session session = SESSIONS.get(player.getUUID());
        // A missing session or a wrong token is ignored with no message.
        if (session == null || !session.token().equals(request.token())) return;
        // The session is removed before any check, so each token is used at most once, even when
        // the request fails.
        forget(player.getUUID());
        // For example, with two offered Pokemon only choices 0 and 1 pass; an expired session or
        // an NPC that is out of reach also fails.
        if (player.level().getGameTime() >= session.expires() || !canReach(player, session.npc())
                || request.choice() < 0 || request.choice() >= session.offered().size()) {
            unavailable(player);
            return;
        }
        // Found again by UUID because the party may have changed since the list was sent.
        PokeMartPokemonService.OwnedPokemon owned = PokeMartPokemonService.findOwned(player,
                session.offered().get(request.choice()));
        // The Pokemon must still be in the party, not in other storage, and still eligible.
        if (owned == null || !"party".equals(owned.location()) || !eligible(player, owned.pokemon(), session.species())) {
            unavailable(player);
            return;
        }
        // take is handed to commit as the removal step; a false result shows the unavailable
        // message.
        if (!session.submission().commit(session.npc(), () -> take(player, owned))) {
            unavailable(player);
            return;
        }
        player.displayClientMessage(Component.translatable(TEXT + ".success",
                owned.pokemon().getDisplayName(false)), true);
    }

    /**
     * If removal throws, it counts as done only when the Pokemon can no longer be found for the
     * player.
     */
    private static boolean take(ServerPlayer player, PokeMartPokemonService.OwnedPokemon owned) {
        try {
            return PokeMartPokemonService.remove(owned);
        } catch (RuntimeException failure) {
            CobbleNpcMod.LOGGER.error("Pokémon hand-in storage update failed for {}", player.getUUID(), failure);
            return PokeMartPokemonService.findOwned(player, owned.pokemon().getUuid()) == null;
        }
    }

    /**
     * Compares full species ids exactly, so the form is not considered; the session species is
     * already normalised.
     */
    private static boolean eligible(ServerPlayer player, Pokemon pokemon, String species) {
        return PokeMartPokemonService.canTrade(player, pokemon)
                && pokemon.getSpecies().getResourceIdentifier().toString().equals(species);
    }

    /**
     * 64.0 is the squared distance, so the NPC must be within 8 blocks and in the same level.
     */
    private static boolean canReach(ServerPlayer player, LivingEntity npc) {
        return npc != null && npc.isAlive() && !npc.isRemoved() && npc.level() == player.level()
                && player.isAlive() && !player.isSpectator()
                && player.distanceToSqr(npc) <= 64.0D && CobbleNpcActorData.isNpc(npc);
    }

    /**
     * Keeps the dialogue open so the player can try again.
     */
    private static DialogueActionOutcome unavailable(ServerPlayer player) {
        player.displayClientMessage(Component.translatable(TEXT + ".unavailable"), true);
        return DialogueActionOutcome.KEEP_DIALOGUE;
    }

    static void forget(UUID player) {
        SESSIONS.remove(player);
    }

    /**
     * Npc is the entity the dialogue ran on, offered lists party UUIDs in candidate order, and
     * expires is the game time when the session lapses.
     */
    private record Session(UUID token, LivingEntity npc, QuestProgressService.ObjectiveSubmission submission,
                           String species, List<UUID> offered, long expires) {}
}
