/*
 * Wraps another BattleAI and vets each of its responses before the battle sees them. Gimmick
 * options that the per-Pokémon policy, the trainer's key items or the battle rules deny are
 * removed from the moveset before the delegate picks. Any null, default, invalid or disallowed
 * answer is then replaced by a legal fallback. choose tracks which gimmick each active Pokémon has
 * claimed within one Showdown request, so a partner in the same request is denied that gimmick.
 * chooseGuarded captures a checkpoint before doing anything and restores it on every fallback
 * path. Warnings are rate-limited, and close clears the per-battle state.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.ForcePassActionResponse;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.pelrevel.cobblenpc.BattleRuleRuntime;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerGeneralItemStack;
import net.pelrevel.cobblenpc.TrainerGimmick;
import net.pelrevel.cobblenpc.TrainerGimmickRules;

public final class GimmickGuardBattleAI implements BattleAI, AutoCloseable {
    private final BattleAI delegate;
    private final TrainerGimmick trainerGimmick;
    private final TrainerGeneralInventory generalInventory;
    private final TrainerGimmickPolicy policy;
    private final LegalActionCollector legalActions = new LegalActionCollector();
    /**
     * Gimmick ID chosen by each active Pokémon in the current request, keyed by Pokémon UUID.
     * denial treats any value here as taken: once one Pokémon picks "mega" in a doubles request,
     * its partner is denied "mega" for that request.
     */
    private final Map<UUID, String> pendingGimmicks = new HashMap<>();
    private final BattleMemory fallbackMemory = new BattleMemory();
    private final TrainerAiDiagnostics diagnostics = new TrainerAiDiagnostics();
    /**
     * Request that pendingGimmicks belongs to. choose compares it by identity, so a new request
     * object drops all reservations.
     */
    private ShowdownActionRequest gimmickRequest;
    /**
     * Zero means no warning has been logged yet. warn uses it with the ten-second interval below
     * to drop repeated warnings.
     */
    private long lastWarningNanos;
    private static final long WARNING_INTERVAL_NANOS = 10_000_000_000L;

    public GimmickGuardBattleAI(BattleAI delegate, TrainerGimmick trainerGimmick) {
        // A trainer with only a legacy key item gets a one-item inventory built from it.
        this(delegate, trainerGimmick, legacyInventory(trainerGimmick));
    }

    public GimmickGuardBattleAI(
            BattleAI delegate,
            TrainerGimmick trainerGimmick,
            TrainerGeneralInventory generalInventory
    ) {
        this(delegate, trainerGimmick, generalInventory, TrainerGimmickPolicy.unrestricted());
    }

    public GimmickGuardBattleAI(BattleAI delegate, TrainerGimmick trainerGimmick,
            TrainerGeneralInventory generalInventory,
            TrainerGimmickPolicy policy) {
        // A null policy, gimmick or inventory becomes the unrestricted, default or empty value, so
        // later code never null-checks these three fields.
        this.policy = policy == null ? TrainerGimmickPolicy.unrestricted() : policy;
        this.delegate = delegate;
        this.trainerGimmick = trainerGimmick == null ? TrainerGimmick.defaults() : trainerGimmick;
        this.generalInventory = generalInventory == null ? TrainerGeneralInventory.empty() : generalInventory;
    }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon active,
            PokemonBattle battle,
            BattleSide side,
            ShowdownMoveset moveset,
            boolean forceSwitch) {
        ShowdownActionRequest request = active == null ? null : active.getActor().getRequest();
        // A null request, or a request other than the remembered one, starts a fresh reservation
        // set.
        if (request == null || request != gimmickRequest) {
            pendingGimmicks.clear();
        }
        gimmickRequest = request;
        UUID pokemon = active == null || active.getBattlePokemon() == null ? null : active.getBattlePokemon().getUuid();
        // Drops this Pokémon's own earlier reservation, so choosing again in the same request is
        // not denied by its own entry.
        if (pokemon != null) {
            pendingGimmicks.remove(pokemon);
        }
        // Diagnostics are built only when the trainer's gimmicks are enabled or the
        // cobble_npc.aiDebug system property is true. Otherwise both strings stay empty and
        // nothing is recorded.
        boolean logDecision = trainerGimmick.enabled() || Boolean.getBoolean("cobble_npc.aiDebug");
        String rawGimmicks = logDecision ? TrainerAiDiagnostics.capabilities(moveset) : "";
        // Produces text such as "mega:allowed,terastal:trainer_key,...". It is computed before
        // chooseGuarded runs, so it shows authorisation before this choice reserves anything.
        String authorization = logDecision
                                       ? List.of("mega", "terastal", "max", "zmove", "ultra").stream()
                                                 .map(id -> id + ':' + denial(active, id))
                                                 .collect(Collectors.joining(","))
                                       : "";
        ShowdownActionResponse response = chooseGuarded(active, battle, side, moveset, forceSwitch);
        if (logDecision) {
            diagnostics.record(battle, active, moveset, rawGimmicks, policy.mode(), TrainerGimmickRules.authorized(trainerGimmick, generalInventory), response, forceSwitch, authorization);
        }
        // Only a non-blank gimmick on the final response is reserved. A stripped or fallback move
        // leaves the Pokémon unreserved.
        if (pokemon != null
                    && response instanceof MoveActionResponse move
                    && move.getGimmickID() != null
                    && !move.getGimmickID().isBlank()) pendingGimmicks.put(pokemon, move.getGimmickID());
        return response;
    }

    private ShowdownActionResponse chooseGuarded(
            ActiveBattlePokemon active,
            PokemonBattle battle,
            BattleSide side,
            ShowdownMoveset moveset,
            boolean forceSwitch
    ) {
        // Outside a forced switch, a missing moveset or a fainted or gone Pokémon gets a pass
        // without asking the delegate.
        if (!forceSwitch && (moveset == null || active == null || active.getBattlePokemon() == null
                                     || !active.isAlive() || active.isGone())) {
            return PassActionResponse.INSTANCE;
        }
        BattleChoiceCheckpoint checkpoint = null;
        try {
            // Captured before sanitising and before the delegate runs, so recover can undo
            // anything the delegate reserves.
            checkpoint = BattleChoiceCheckpoint.capture(active);
            if (active != null) {
                // The moveset is edited in place, so the delegate only sees gimmicks that allowed
                // accepts.
                BattleRuleRuntime.sanitize(active.getActor(), moveset);
            }
            if (moveset != null) GimmickMoveSupport.sanitize(moveset, id -> allowed(active, id));
            ShowdownActionResponse response = delegate.choose(active, battle, side, moveset, forceSwitch);
            // A blank gimmick ID is normalised to null, so later checks treat it as a plain move.
            if (response instanceof MoveActionResponse move && move.getGimmickID() != null
                && move.getGimmickID().isBlank()) {
                response = new MoveActionResponse(move.getMoveName(), move.getTargetPnx(), null);
            }
            if (response == null) {
                warn(battle, "null_response", null);
                return recover(checkpoint, active, moveset, forceSwitch);
            }
            // A DefaultActionResponse from the delegate is never passed on; it always goes to the
            // fallback.
            if (response instanceof DefaultActionResponse) return recover(checkpoint, active, moveset, forceSwitch);
            // For any response other than a forced pass, the actor's expected pass-action queue
            // must still equal the captured one. If it differs, the response is rejected.
            if (checkpoint != null && !(response instanceof ForcePassActionResponse)
                        && !checkpoint.queued().equals(checkpoint.actor().getExpectingPassActions())) {
                warn(battle, "unconsumed_forced_item", null);
                return recover(checkpoint, active, moveset, forceSwitch);
            }
            if (forceSwitch && !(response instanceof SwitchActionResponse)) {
                // A forced switch accepts a non-switch only when it is a pass and no legal switch
                // exists.
                if (response instanceof PassActionResponse
                        && legalActions.switches(active, moveset, true).isEmpty()) {
                    if (checkpoint != null) checkpoint.restoreReservations();
                    return response;
                }
                warn(battle, "forced_switch_requires_explicit_replacement", null);
                return recover(checkpoint, active, moveset, true);
            }
            // Example: the delegate picks a status move whose every matching legal entry (same id,
            // and the same target if one was given) would fail, while another legal move would
            // not. The fallback then picks instead.
            if (!forceSwitch
                        && response instanceof MoveActionResponse move
                        && (move.getGimmickID() == null || move.getGimmickID().isBlank())) {
                BattleSnapshot snapshot = safeSnapshot(active);
                List<LegalActionCollector.LegalMove> candidates = legalActions.moves(active, moveset, false);
                List<LegalActionCollector.LegalMove> matching = candidates.stream()
                        .filter(candidate -> Objects.equals(candidate.move().getId(), move.getMoveName())
                                                     && (move.getTargetPnx() == null || Objects.equals(candidate.response().getTargetPnx(), move.getTargetPnx())))
                        .toList();
                if (!matching.isEmpty()
                        && matching.stream().allMatch(candidate -> !StatusMoveRules.failureReason(active, candidate, snapshot).isEmpty())
                        && candidates.stream().anyMatch(candidate -> StatusMoveRules.failureReason(active, candidate, snapshot).isEmpty())) {
                    return recover(checkpoint, active, moveset, false);
                }
            }
            // A gimmick that is denied or not offered is first stripped to its base move. This is
            // used only if the base move is usable and the plain response validates; otherwise the
            // fallback is used.
            if (response instanceof MoveActionResponse move
                        && move.getGimmickID() != null
                        && !move.getGimmickID().isBlank()
                        && (!allowed(active, move.getGimmickID())
                                    || !GimmickMoveSupport.offered(moveset, move.getGimmickID()))) {
                MoveActionResponse stripped = new MoveActionResponse(move.getMoveName(), move.getTargetPnx(), null);
                if (baseMoveCanBeUsed(move, moveset) && isValid(stripped, active, moveset, forceSwitch)) {
                    if (checkpoint != null) checkpoint.restoreReservations();
                    return stripped;
                }
                warn(battle, "unauthorized_gimmick_cannot_be_safely_stripped", null);
                return recover(checkpoint, active, moveset, forceSwitch);
            }
            if (isValid(response, active, moveset, forceSwitch)) {
                // Even a valid response is rejected when the checkpoint cannot commit it, for
                // example a replacement already taken.
                if (checkpoint != null && !checkpoint.commit(response)) {
                    warn(battle, "duplicate_or_unavailable_replacement", null);
                    return recover(checkpoint, active, moveset, forceSwitch);
                }
                return response;
            }
            warn(battle, "invalid_delegate_response", null);
            return recover(checkpoint, active, moveset, forceSwitch);
        } catch (RuntimeException | LinkageError exception) {
            warn(battle, "response_processing_exception", exception);
            return recover(checkpoint, active, moveset, forceSwitch);
        }
    }

    private boolean allowed(ActiveBattlePokemon active, String id) {
        return denial(active, id).equals("allowed");
    }

    /**
     * Checks run in a fixed order and the first failure names the reason. For example, a gimmick
     * reserved by a partner reports "reserved_in_request" even if the policy would also deny it.
     * The answer is "allowed" only when every check passes.
     */
    private String denial(ActiveBattlePokemon active, String id) {
        if (active == null || active.getBattlePokemon() == null) return "inactive";
        if (pendingGimmicks.containsValue(id)) return "reserved_in_request";
        if (!policy.allows(active.getBattlePokemon().getUuid(), id)) return "pokemon_policy";
        if (!TrainerGimmickRules.allows(trainerGimmick, id, generalInventory)) return "trainer_key";
        return BattleRuleRuntime.allowsGimmick(active.getActor(), id) ? "allowed" : "battle_rules";
    }

    private ShowdownActionResponse recover(BattleChoiceCheckpoint checkpoint,
            ActiveBattlePokemon active,
            ShowdownMoveset moveset,
            boolean forceSwitch) {
        // Restores the full checkpoint before building the fallback, so the fallback starts from
        // the pre-choice state.
        if (checkpoint != null) checkpoint.restore();
        return progressFallback(active, moveset, forceSwitch);
    }

    @Override
    public void close() throws Exception {
        pendingGimmicks.clear();
        gimmickRequest = null;
        fallbackMemory.clear();
        diagnostics.clear();
        if (delegate instanceof AutoCloseable closeable) closeable.close();
    }

    private static TrainerGeneralInventory legacyInventory(TrainerGimmick gimmick) {
        // A blank key item yields an empty inventory; otherwise the inventory holds that item with
        // quantity 1.
        if (gimmick == null || gimmick.keyItem().isBlank()) return TrainerGeneralInventory.empty();
        return new TrainerGeneralInventory(List.of(new TrainerGeneralItemStack(gimmick.keyItem(), 1)));
    }

    /**
     * The first move whose id equals the response's move name decides. A missing moveset, missing
     * move list or no match gives false.
     */
    private static boolean baseMoveCanBeUsed(MoveActionResponse response,
            ShowdownMoveset moveset) {
        if (moveset == null) return false;
        List<InBattleMove> moves = moveset.getMoves();
        if (moves == null) return false;
        for (InBattleMove move : moves) {
            if (move != null && Objects.equals(move.getId(), response.getMoveName())) {
                return move.canBeUsed();
            }
        }
        return false;
    }

    /**
     * Any exception during validation counts as invalid instead of propagating.
     */
    private static boolean isValid(ShowdownActionResponse response, ActiveBattlePokemon active,
            ShowdownMoveset moveset, boolean forceSwitch) {
        if (active == null) return false;
        try {
            return GimmickMoveSupport.valid(response, active, moveset, forceSwitch);
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    /**
     * Forced switch: the first legal switch is marked as switching in and returned; with no legal
     * switch, a pass is returned. Otherwise the pool is mandatory moves if any, then moves that
     * would not fail, then all legal moves. FallbackMoveSelector picks from the pool using
     * fallbackMemory, and the pick is recorded. With no legal moves, struggle is tried. When an
     * exception occurs or struggle is invalid, the result is a pass if more than one Pokémon is
     * active, else a default response.
     */
    private ShowdownActionResponse progressFallback(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        if (active == null) return PassActionResponse.INSTANCE;
        if (forceSwitch) {
            try {
                List<LegalActionCollector.LegalSwitch> switches = legalActions.switches(active, moveset, true);
                if (!switches.isEmpty()) {
                    LegalActionCollector.LegalSwitch selected = switches.getFirst();
                    selected.pokemon().setWillBeSwitchedIn(true);
                    return selected.response();
                }
                return PassActionResponse.INSTANCE;
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        if (!forceSwitch) {
            try {
                List<LegalActionCollector.LegalMove> moves = legalActions.moves(active, moveset, false);
                if (!moves.isEmpty()) {
                    List<LegalActionCollector.LegalMove> mandatory = moves.stream()
                            .filter(move -> move.move().mustBeUsed())
                            .toList();
                    BattleSnapshot snapshot = safeSnapshot(active);
                    List<LegalActionCollector.LegalMove> useful = moves.stream()
                            .filter(move -> StatusMoveRules.failureReason(active, move, snapshot).isEmpty())
                            .toList();
                    List<LegalActionCollector.LegalMove> pool = !mandatory.isEmpty() ? mandatory
                            : !useful.isEmpty() ? useful : moves;
                    List<String> ids = pool.stream().map(move -> "move:" + move.move().getId()).toList();
                    int index = FallbackMoveSelector.select(ids, fallbackMemory, 0L);
                    fallbackMemory.record(ids.get(index), false);
                    return pool.get(index).response();
                }
                MoveActionResponse struggle = new MoveActionResponse("struggle", null, null);
                if (isValid(struggle, active, moveset, false)) return struggle;
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        if (active.getActor().getActivePokemon().size() > 1) return PassActionResponse.INSTANCE;
        return new com.cobblemon.mod.common.battles.DefaultActionResponse();
    }

    /**
     * Returns null when the actor or battle is missing or the capture throws. Callers pass that
     * null on to StatusMoveRules.
     */
    private static BattleSnapshot safeSnapshot(ActiveBattlePokemon active) {
        try {
            if (active == null || active.getActor() == null || active.getActor().getBattle() == null) return null;
            return BattleSnapshotFactory.capture(active, active.getActor().getBattle(), active.getActor().getSide());
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * The first warning always logs. Later ones within ten seconds of the last logged warning are
     * dropped whatever their reason. The battle id and turn are read inside a try block, so a
     * failing lookup still logs "unknown" and -1.
     */
    private void warn(PokemonBattle battle, String reason, Throwable exception) {
        long now = System.nanoTime();
        if (lastWarningNanos != 0L && now - lastWarningNanos < WARNING_INTERVAL_NANOS) return;
        lastWarningNanos = now;
        String battleId = "unknown";
        int turn = -1;
        try {
            if (battle != null) {
                battleId = String.valueOf(battle.getBattleId());
                turn = battle.getTurn();
            }
        } catch (RuntimeException ignored) {
        }
        if (exception == null) {
            CobbleNpcMod.LOGGER.warn(
                    "Trainer battle AI response rejected; using legal fallback. battle={} turn={} reason={}",
                    battleId,
                    turn,
                    reason
            );
        } else {
            CobbleNpcMod.LOGGER.warn(
                    "Trainer battle AI response failed; using legal fallback. battle={} turn={} reason={}",
                    battleId,
                    turn,
                    reason,
                    exception
            );
        }
    }
}
