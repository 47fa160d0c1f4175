/*
 * Tracks one sound session per battle and tells one player's client which rule to play as a
 * trainer's Pokémon fall. start records a session only if some rule can play. The BATTLE_FAINTED
 * subscription marks the session dirty when one of the trainer's Pokémon faints. tick then
 * recounts the survivors and asks the session's TrainerBattleSoundState for a rule to send. finish
 * removes the session and sends the player a payload with count 0 and no sound.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class TrainerBattleSoundService {
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private TrainerBattleSoundService() {}

    static void register() {
        CobblemonEvents.BATTLE_FAINTED.subscribe(event -> {
            UUID id = event.getBattle().getBattleId(); Session session = SESSIONS.get(id);
            if (session == null || !session.trainerId.equals(event.getKilled().getActor().getUuid())) return;
            // The dirty flag is set on the server thread. The identity check skips it if the
            // session was finished or replaced in the meantime.
            session.server.execute(() -> { if (SESSIONS.get(id) == session) session.dirty = true; });
        });
    }

    static void start(PokemonBattle battle, ServerPlayer player, UUID trainerId, TrainerBattleSoundConfig config) {
        if (config.rules().stream().noneMatch(TrainerBattleSoundConfig.Rule::playable)) return;
        SESSIONS.put(battle.getBattleId(), new Session(
                player.getServer(), player.getUUID(), trainerId, config));
    }

    static void tick(PokemonBattle battle) {
        Session session = SESSIONS.get(battle.getBattleId());
        // dirty starts true, so the first eligible tick after start evaluates the opening count
        // even before anything faints.
        if (session == null || !session.dirty || battle.getEnded() || !battle.getStarted()
                || battle.getTurn() < 1) return;
        BattleActor actor = battle.getActor(session.trainerId);
        if (actor == null) return;
        int remaining = 0;
        // Counts Pokémon that have health left and are not gone. A team of six with two fainted
        // gives 4.
        for (BattlePokemon pokemon : actor.getPokemonList()) if (pokemon.getHealth() > 0 && !pokemon.getGone()) remaining++;
        // dirty is cleared only once the actor is found, so a missing actor makes the next tick
        // try again.
        session.dirty = false;
        TrainerBattleSoundConfig.Rule rule = session.state.observe(session.config, remaining, battle.getEnded());
        // A null result from the state object means no payload is sent for this count.
        if (rule == null) return;
        ServerPlayer player = session.server.getPlayerList().getPlayer(session.playerId);
        if (player == null || player.isRemoved()) return;
        send(player, new CobbleNpcNetworking.BattleSoundPayload(battle.getBattleId(), rule.remainingPokemon(),
                rule.sound(), rule.volume(), rule.pitch(), rule.stopBeforePlay(), false, rule.loop()));
    }

    static void finish(UUID battleId) {
        Session session = SESSIONS.remove(battleId); if (session == null) return;
        ServerPlayer player = session.server.getPlayerList().getPlayer(session.playerId);
        if (player != null && !player.isRemoved()) {
            send(player, new CobbleNpcNetworking.BattleSoundPayload(battleId, 0, "", 0F, 1F, false, true));
        }
    }

    static void clear() {
        // Each session goes through finish so that connected clients still receive the final
        // payload. The clear afterwards drops anything added during the loop.
        for (UUID battleId : SESSIONS.keySet()) finish(battleId);
        SESSIONS.clear();
    }

    private static void send(ServerPlayer player, CobbleNpcNetworking.BattleSoundPayload payload) {
        // A send failure is logged rather than thrown, so tick and finish carry on.
        try {
            ServerPlayNetworking.send(player, payload);
        } catch (RuntimeException error) {
            CobbleNpcMod.LOGGER.warn("Could not send trainer battle sound for {}", payload.battleId(), error);
        }
    }

    private static final class Session {
        private final MinecraftServer server;
        private final UUID playerId;
        private final UUID trainerId;
        private final TrainerBattleSoundConfig config;
        private final TrainerBattleSoundState state = new TrainerBattleSoundState();
        private boolean dirty = true;

        private Session(MinecraftServer server, UUID playerId, UUID trainerId,
                        TrainerBattleSoundConfig config) {
            this.server = server;
            this.playerId = playerId;
            this.trainerId = trainerId;
            this.config = config;
        }
    }
}
