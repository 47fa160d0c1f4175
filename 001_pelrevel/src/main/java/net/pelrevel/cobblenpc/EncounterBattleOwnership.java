/*
 * Keeps a participant from joining a new battle while it is busy. conflict is consulted before a
 * battle starts and returns a busy error or null. It checks the battle scheduler, spawner blocks,
 * unfinished battles recorded in OWNERS, and player reservations. accepted records every
 * participant of an unfinished encounter battle against that battle; release and clear remove
 * records. startTrainer sets a thread-local marker so that a start for a player reserved for that
 * NPC is not refused by the reservation check.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartError;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class EncounterBattleOwnership {
    /**
     * Keyed by player or entity UUID. Entries for ended battles stay until release or clear, but
     * conflict ignores them through getEnded.
     */
    private static final Map<UUID, PokemonBattle> OWNERS =
            new HashMap<>();
    private static final ThreadLocal<TrainerStart> TRAINER_START =
            new ThreadLocal<>();

    private record TrainerStart(UUID player, UUID npc) {
    }

    /**
     * Restores the previous marker afterwards rather than removing it, so nested starts on the
     * same thread keep the outer marker.
     */
    static <T> T startTrainer(
            UUID player,
            UUID npc,
            Supplier<T> start) {
        TrainerStart previous = TRAINER_START.get();
        TRAINER_START.set(new TrainerStart(player, npc));
        try {
            return start.get();
        } finally {
            if (previous == null) {
                TRAINER_START.remove();
            } else {
                TRAINER_START.set(previous);
            }
        }
    }

    /**
     * True only when the thread's marker names this player, the player is still reserved for that
     * NPC, and some non-player actor on either side is backed by that NPC's entity.
     */
    private static boolean ownsTrainerStart(
            UUID player,
            BattleSide first,
            BattleSide second) {
        TrainerStart start = TRAINER_START.get();
        if (start == null
                || !start.player().equals(player)
                || !CobbleNpcBattleStarter.isPlayerReservedFor(
                        player,
                        start.npc())) {
            return false;
        }
        for (BattleSide side : List.of(first, second)) {
            for (BattleActor actor : side.getActors()) {
                if (!(actor instanceof PlayerBattleActor)
                        && start.npc().equals(entityId(actor))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks every actor on both sides and returns the first conflict found; null means the battle
     * may start.
     */
    public static BattleStartResult conflict(
            BattleSide first,
            BattleSide second) {
        for (BattleSide side : List.of(first, second)) {
            for (BattleActor actor : side.getActors()) {
                UUID id = entityId(actor);
                PokemonBattle owner = id == null
                        ? null
                        : OWNERS.get(id);
                // A conflict is any of: the scheduler refuses a player, the spawner blocks the id,
                // the id is held by an unfinished battle, or a reserved player enters an encounter
                // not opened through startTrainer.
                if ((actor instanceof PlayerBattleActor
                                && !BattleSchedulerService.permitsBattle(
                                        actor.getUuid(),
                                        first,
                                        second))
                        || CobbleSpawnerEncounters.blocksBattle(id)
                        || owner != null && !owner.getEnded()
                        || actor instanceof PlayerBattleActor
                                && isEncounter(first, second)
                                && CobbleNpcBattleStarter.isPlayerReserved(
                                        actor.getUuid())
                                && !ownsTrainerStart(
                                        actor.getUuid(),
                                        first,
                                        second)) {
                    ErroredBattleStart error =
                            new ErroredBattleStart();
                    // Building the error with the actor's name can fail, so an empty name is used
                    // instead.
                    try {
                        error.getGeneralErrors().add(
                                BattleStartError.Companion.targetIsBusy(
                                        actor.getName()));
                    } catch (RuntimeException | LinkageError failure) {
                        error.getGeneralErrors().add(
                                BattleStartError.Companion.targetIsBusy(
                                        Component.empty()));
                    }
                    return error;
                }
            }
        }
        return null;
    }

    /**
     * Only unfinished encounter battles are recorded, and a later battle overwrites an earlier
     * entry for the same participant.
     */
    public static void accepted(PokemonBattle battle) {
        if (battle.getEnded()
                || !isEncounter(battle.getSide1(), battle.getSide2())) {
            return;
        }
        for (BattleActor actor : battle.getActors()) {
            UUID id = entityId(actor);
            if (id != null) {
                OWNERS.put(id, battle);
            }
        }
    }

    /**
     * Counts players and valid targets; any other kind of actor rejects the battle. Player against
     * an unowned, unmarked wild Pokémon gives 1 and 1, which counts as an encounter. Two players
     * against a wild Pokémon give 2 and 1, which does not.
     */
    private static boolean isEncounter(
            BattleSide first,
            BattleSide second) {
        int players = 0, targets = 0;
        for (BattleSide side : List.of(first, second)) {
            for (BattleActor actor : side.getActors()) {
                if (actor instanceof PlayerBattleActor) {
                    players++;
                } else if (actor instanceof PokemonBattleActor wild) {
                    PokemonEntity entity = wild.getEntity();
                    if (entity == null
                            || entity.getPokemon().getOwnerUUID() != null
                            || CobbleNpcTemporaryBattlePokemon.isMarked(
                                    entity)) {
                        return false;
                    }
                    targets++;
                } else if (actor.getClass().getName().startsWith(
                                "com.gitlab.srcmc.rctapi.")
                        && entityId(actor) != null) {
                    targets++;
                } else {
                    return false;
                }
            }
        }
        return players == 1 && targets == 1 || players == 2 && targets == 0;
    }

    /**
     * Players resolve to their own UUID, entity-backed actors to their entity's UUID, and all
     * others to null; a failure while reading the entity is logged at debug level and yields null.
     */
    private static UUID entityId(BattleActor actor) {
        if (actor instanceof PlayerBattleActor) {
            return actor.getUuid();
        }
        try {
            if (!(actor instanceof EntityBackedBattleActor<?> backed)
                    || backed.getEntity() == null) {
                return null;
            }
            return backed.getEntity().getUUID();
        } catch (RuntimeException | LinkageError error) {
            CobbleNpcMod.LOGGER.debug(
                    "Could not resolve encounter participant",
                    error);
            return null;
        }
    }

    public static void release(PokemonBattle battle) {
        // Removes every entry that points at this exact battle instance.
        OWNERS.values().removeIf(owner -> owner == battle);
    }

    public static void clear() {
        OWNERS.clear();
    }

    private EncounterBattleOwnership() {
    }
}
