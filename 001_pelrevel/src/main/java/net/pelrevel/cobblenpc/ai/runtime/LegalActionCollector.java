/*
 * Lists the move and switch actions the battle accepts for one active Pokémon, each paired with
 * the response to submit. moves first normalizes any ongoing gimmick, then walks up to eight slots
 * and eight targets per move, checking each gimmick-free response through
 * GimmickMoveSupport.valid, which also remaps the request's slots. switches walks up to six party
 * members and lets the switch response check itself. Both return immutable lists, which are empty
 * when nothing qualifies.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Normalizes raw Showdown requests into candidates that the battle reports as valid.
 */
public final class LegalActionCollector {
    /**
     * These caps bound the work per request, and entries beyond them are ignored without notice.
     */
    private static final int MAX_MOVE_SLOTS = 8;
    private static final int MAX_TARGETS_PER_MOVE = 8;
    private static final int MAX_PARTY_SIZE = 6;

    public List<LegalMove> moves(
        ActiveBattlePokemon source,
        ShowdownMoveset request,
        boolean forceSwitch
    ) {
        // A forced switch allows no moves at all.
        if (request == null || forceSwitch) {
            return List.of();
        }
        // Runs before the slots are read so that, under an ongoing gimmick, each slot already has
        // the transformed target and disabled flag when canBeUsed and getTargets look at it.
        GimmickMoveSupport.normalizeOngoing(request);

        var result = new ArrayList<LegalMove>();
        var moves = request.getMoves();
        if (moves == null || moves.isEmpty()) {
            return List.of();
        }

        var moveLimit = Math.min(moves.size(), MAX_MOVE_SLOTS);
        for (var slot = 0; slot < moveLimit; slot++) {
            var move = moves.get(slot);
            if (move == null || !move.canBeUsed()) {
                continue;
            }

            // A move that must be used is offered once with no target instead of once per target.
            if (move.mustBeUsed()) {
                addMoveIfValid(result, source, request, forceSwitch, move, null);
                continue;
            }

            var targets = move.getTargets(source);
            if (targets == null || targets.isEmpty()) {
                addMoveIfValid(result, source, request, forceSwitch, move, null);
                continue;
            }

            var targetLimit = Math.min(targets.size(), MAX_TARGETS_PER_MOVE);
            for (var targetSlot = 0; targetSlot < targetLimit; targetSlot++) {
                addMoveIfValid(result, source, request, forceSwitch, move, targets.get(targetSlot));
            }
        }
        return List.copyOf(result);
    }

    public List<LegalSwitch> switches(
        ActiveBattlePokemon source,
        ShowdownMoveset request,
        boolean forceSwitch
    ) {
        if (source == null || source.getActor() == null) {
            return List.of();
        }
        // Being trapped blocks voluntary switches but not forced ones.
        if (!forceSwitch && request != null && request.getTrapped()) {
            return List.of();
        }

        var result = new ArrayList<LegalSwitch>();
        var party = source.getActor().getPokemonList();
        if (party == null || party.isEmpty()) {
            return List.of();
        }

        var activePokemon = source.getBattlePokemon();
        UUID activeId = activePokemon == null ? null : activePokemon.getUuid();
        var partyLimit = Math.min(party.size(), MAX_PARTY_SIZE);
        for (var index = 0; index < partyLimit; index++) {
            var pokemon = party.get(index);
            // The active Pokémon is skipped by UUID; if its id is unknown, no party member is
            // skipped for that reason.
            if (pokemon == null || (activeId != null && pokemon.getUuid().equals(activeId))) {
                continue;
            }
            if (!pokemon.canBeSentOut()) {
                continue;
            }

            var action = new SwitchActionResponse(pokemon.getUuid());
            if (action.isValid(source, request, forceSwitch)) {
                // partyIndex is the position in the actor's party list, not among the candidates.
                result.add(new LegalSwitch(pokemon, index, action));
            }
        }
        return List.copyOf(result);
    }

    private static void addMoveIfValid(
        List<LegalMove> result,
        ActiveBattlePokemon source,
        ShowdownMoveset request,
        boolean forceSwitch,
        InBattleMove move,
        Targetable target) {
        // Skip target slots that are empty, fainted or gone.
        if (target instanceof ActiveBattlePokemon targetPokemon && (!targetPokemon.hasPokemon() || !targetPokemon.isAlive() || targetPokemon.isGone())) {
            return;
        }

        // Ordinary candidates are submitted without a gimmick.
        var action = new MoveActionResponse(move.getId(), target == null ? null : target.getPNX(), null);
        // With a null gimmick and no active gimmick, validation clears each slot's gimmick move as
        // a side effect.
        if (GimmickMoveSupport.valid(action, source, request, forceSwitch)) {
            // Under an ongoing gimmick the candidate carries the transformed move, so scoring sees
            // the move that is really used, while the response still names the base move's id.
            var effective = request.hasActiveGimmick()
                ? GimmickMoveSupport.effectiveMove(move, move.getGimmickMove())
                : move;
            result.add(new LegalMove(effective, target, action));
        }
    }

    /**
     * move is what gets scored and response is what gets submitted, and the two can differ while a
     * gimmick is in effect.
     */
    public record LegalMove(
        InBattleMove move,
        Targetable target,
        MoveActionResponse response
    ) {
    }

    public record LegalSwitch(
        BattlePokemon pokemon,
        int partyIndex,
        SwitchActionResponse response
    ) {
    }
}
