/*
 * Aligns the gimmick moves of a Showdown move request (Dynamax max moves and Z-moves) with its
 * ordinary move slots, and builds move candidates that use a gimmick. sanitize blocks gimmicks the
 * caller disallows and then remaps the slots. normalizeOngoing copies an ongoing gimmick's target
 * and disabled flag into each slot. valid sets the slot mapping for the chosen gimmick before the
 * response checks itself, so validating changes the shared request. variants and effectiveMove
 * turn a base move and its transformed counterpart into candidates, while LegalActionCollector
 * uses normalizeOngoing and valid for ordinary moves too.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.InBattleGimmickMove;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.Targetable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class GimmickMoveSupport {
    private GimmickMoveSupport() {
    }

    /**
     * True only when the request lists a gimmick whose id equals the string exactly; a null
     * request offers nothing.
     */
    public static boolean offered(ShowdownMoveset request, String gimmick) {
        return request != null && request.getGimmicks().stream().anyMatch(item -> item.getId().equals(gimmick));
    }

    /**
     * The request must not be null: unlike offered, this method dereferences it directly.
     */
    public static void sanitize(ShowdownMoveset request, Predicate<String> allowed) {
        clearEmptyMaxMoves(request);
        // Read before any blocking, so the branch at the end follows the state the request arrived
        // with.
        boolean active = request.hasActiveGimmick();
        // Loops over a copy so that blockGimmick can change the request's gimmick list without
        // upsetting the iteration.
        for (var gimmick : List.copyOf(request.getGimmicks())) {
            if (!allowed.test(gimmick.getId())) {
                // A blocked Dynamax also loses its max-move list, so later lookups through at()
                // find no transformed move for it.
                if (gimmick == ShowdownMoveset.Gimmick.DYNAMAX) {
                    request.setMaxMoves(null);
                }
                request.blockGimmick(gimmick);
            }
        }
        if (active) {
            normalizeOngoing(request);
        } else {
            // With no active gimmick, map with a null id picks no list, so each slot's gimmick
            // move is cleared.
            map(request, null);
        }
    }

    /**
     * Only the max-move list is used here, matched to the slots by index; a slot with no
     * counterpart keeps its earlier target and flags, e.g. four moves against three max moves
     * leaves the fourth slot unchanged.
     */
    public static void normalizeOngoing(ShowdownMoveset request) {
        clearEmptyMaxMoves(request);
        if (request == null || !request.hasActiveGimmick()) {
            return;
        }
        var moves = request.getMoves();
        for (var index = 0; index < moves.size(); index++) {
            var gimmick = at(request.getMaxMoves(), index);
            if (gimmick == null) {
                continue;
            }
            moves.get(index).setTarget(gimmick.getTarget());
            moves.get(index).setDisabled(gimmick.getDisabled());
            moves.get(index).setGimmickMove(gimmick);
        }
    }

    /**
     * Checks a response against the request, first mapping the chosen gimmick's
     * moves onto the request's move slots.
     */
    public static boolean valid(
        ShowdownActionResponse action,
        ActiveBattlePokemon pokemon,
        ShowdownMoveset request,
        boolean forceSwitch
    ) {
        // Only move responses get the gimmick check, and a non-blank gimmick id that is not
        // offered fails before any slot mapping happens.
        if (action instanceof MoveActionResponse moveAction && request != null) {
            var gimmick = moveAction.getGimmickID();
            if (gimmick != null && !gimmick.isBlank() && !offered(request, gimmick)) {
                return false;
            }
            // The remapped slots stay on the request after the call, so when several responses are
            // validated in turn, the mapping from the last one is left in place.
            map(request, gimmick);
        }
        return action != null && action.isValid(pokemon, request, forceSwitch);
    }

    /**
     * Produces one candidate per target, at most eight, for a base move used with the given
     * gimmick, keeping only those that validation accepts; a move that must be used gets none.
     */
    public static List<LegalActionCollector.LegalMove> variants(
        ActiveBattlePokemon source,
        ShowdownMoveset request,
        LegalActionCollector.LegalMove base,
        ShowdownMoveset.Gimmick gimmick
    ) {
        if (!offered(request, gimmick.getId()) || base.move().mustBeUsed()) {
            return List.of();
        }
        // A move that is not in the request's list gives -1, which at() turns into null, so
        // Dynamax and Z variants are then dropped.
        var index = request.getMoves().indexOf(base.move());
        // Only Dynamax and Z-Power have transformed moves; for other gimmicks effectiveMove
        // returns the base move unchanged.
        var transformed = switch (gimmick) {
            case DYNAMAX -> at(request.getMaxMoves(), index);
            case Z_POWER -> at(request.getCanZMove(), index);
            default -> null;
        };
        if ((gimmick == ShowdownMoveset.Gimmick.DYNAMAX
            || gimmick == ShowdownMoveset.Gimmick.Z_POWER)
            && (transformed == null || transformed.getDisabled())) {
            return List.of();
        }
        var effective = effectiveMove(base.move(), transformed);
        var targets = effective.getTargets(source);
        var result = new ArrayList<LegalActionCollector.LegalMove>();
        if (targets == null || targets.isEmpty()) {
            add(result, source, request, base, effective, null, gimmick.getId());
        } else {
            for (var target : targets.stream().limit(8).toList()) {
                add(result, source, request, base, effective, target, gimmick.getId());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds a new move that takes its PP from the base and its target and disabled flag from the
     * transformed move. A status move whose Z version normalizes to "z" plus its own id keeps its
     * base id and name, e.g. a base "protect" with a transformed name normalizing to "zprotect"
     * stays "protect".
     */
    public static InBattleMove effectiveMove(
        InBattleMove base,
        InBattleGimmickMove transformed
    ) {
        if (transformed == null) {
            return base;
        }
        // An unknown id gives a null template, so statusZ is false and the transformed name is
        // used.
        var template = Moves.getByName(base.getId());
        var statusZ = template != null
            && template.getDamageCategory().getName().equalsIgnoreCase("status")
            && MoveSemanticRegistry.normalize(transformed.getMove())
            .equals("z" + MoveSemanticRegistry.normalize(base.getId()));
        var effective = new InBattleMove();
        effective.setId(statusZ ? base.getId() : MoveSemanticRegistry.normalize(transformed.getMove()));
        effective.setMove(statusZ ? base.getMove() : transformed.getMove());
        effective.setPp(base.getPp());
        effective.setMaxpp(base.getMaxpp());
        effective.setTarget(transformed.getTarget());
        effective.setDisabled(transformed.getDisabled());
        return effective;
    }

    private static void add(
        List<LegalActionCollector.LegalMove> result,
        ActiveBattlePokemon source,
        ShowdownMoveset request,
        LegalActionCollector.LegalMove base,
        InBattleMove effective,
        Targetable target,
        String gimmick
    ) {
        // The response names the base move's id with the gimmick id attached, and valid maps that
        // gimmick onto the slots again for each candidate.
        var response = new MoveActionResponse(base.move().getId(), target == null ? null : target.getPNX(), gimmick);
        if (valid(response, source, request, false)) {
            result.add(new LegalActionCollector.LegalMove(effective, target, response));
        }
    }

    private static InBattleGimmickMove at(
        List<InBattleGimmickMove> list,
        int index
    ) {
        // Returns null for a null list or an out-of-range index, including the -1 from indexOf.
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    private static void clearEmptyMaxMoves(ShowdownMoveset request) {
        if (request != null && request.getMaxMoves() != null && request.getMaxMoves().isEmpty()) {
            request.setMaxMoves(null);
        }
    }

    /**
     * With an active gimmick this defers to normalizeOngoing. Otherwise "max" selects the max-move
     * list and "zmove" the Z list, while any other id, null included, clears each slot's gimmick
     * move.
     */
    private static void map(
        ShowdownMoveset request,
        String gimmick
    ) {
        if (request.hasActiveGimmick()) {
            normalizeOngoing(request);
            return;
        }
        var mapping = "max".equals(gimmick)
            ? request.getMaxMoves()
            : "zmove".equals(gimmick) ? request.getCanZMove() : null;
        var moves = request.getMoves();
        for (var index = 0; index < moves.size(); index++) {
            moves.get(index).setGimmickMove(at(mapping, index));
        }
    }
}
