// Stand-in for Cobblemon's BattleRegistry: starts battles and finds the running ones.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedPostEvent;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;

public final class BattleRegistry {
    private static final Map<UUID, PokemonBattle> BATTLES = new ConcurrentHashMap<>();

    private BattleRegistry() {
    }

    /**
     * Starts a battle between the sides: every player must be free and every actor needs a healthy
     * battler. The battle then waits for lines or choices; no simulator runs it.
     */
    public static BattleStartResult startBattle(BattleFormat battleFormat, BattleSide side1, BattleSide side2,
            boolean canPreempt) {
        ErroredBattleStart errors = new ErroredBattleStart();
        for (BattleSide side : List.of(side1, side2)) {
            for (BattleActor actor : side.getActors()) {
                for (UUID player : actor.getPlayerUUIDs()) {
                    if (getBattleByParticipatingPlayerId(player) != null) {
                        errors.getActorErrors().computeIfAbsent(actor, a -> new java.util.LinkedHashSet<>())
                                .add(BattleStartError.Companion.alreadyInBattle(actor.getName()));
                    }
                }
                if (actor.getPokemonList().stream().noneMatch(p -> p.getHealth() > 0)) {
                    errors.getActorErrors().computeIfAbsent(actor, a -> new java.util.LinkedHashSet<>())
                            .add(BattleStartError.Companion.insufficientPokemon(actor.getName()));
                }
            }
        }
        if (!errors.getErrors().isEmpty()) return errors;
        PokemonBattle battle = new PokemonBattle(battleFormat, side1, side2);
        BATTLES.put(battle.getBattleId(), battle);
        battle.start();
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (pokemon.getEntity() != null) pokemon.getEntity().setBattleId(battle.getBattleId());
            }
        }
        CobblemonEvents.BATTLE_STARTED_POST.emit(new BattleStartedPostEvent(battle));
        return new SuccessfulBattleStart(battle);
    }

    public static PokemonBattle getBattle(UUID id) {
        return id == null ? null : BATTLES.get(id);
    }

    public static PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        for (PokemonBattle battle : BATTLES.values()) {
            for (BattleActor actor : battle.getActors()) {
                if (actor.getPlayerUUIDs().contains(playerId)) return battle;
            }
        }
        return null;
    }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return player == null ? null : getBattleByParticipatingPlayerId(player.getUUID());
    }

    public static java.util.Collection<PokemonBattle> getBattles() {
        return List.copyOf(BATTLES.values());
    }

    /** Removes an ended battle; its entities leave battle. */
    public static void closeBattle(PokemonBattle battle) {
        BATTLES.remove(battle.getBattleId());
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (pokemon.getEntity() != null && battle.getBattleId().equals(pokemon.getEntity().getBattleId())) {
                    pokemon.getEntity().setBattleId(null);
                }
            }
        }
    }

    /** Runs every battle's queued dispatches; the server calls this once per tick. */
    public static void tick() {
        for (PokemonBattle battle : List.copyOf(BATTLES.values())) battle.tick();
    }
}
