/*
 * Picks one Showdown action for each request to a trainer-controlled battler. It scores bag items,
 * moves, gimmicks and switches against a captured battle snapshot, then draws among the top-scored
 * candidates with a seed built from the battle, the slot's Pokémon and the turn. choose drives the
 * flow: it remaps the compiled brain to the current party order, feeds battle memory, scores
 * candidates or reuses a doubles protection pair its partner already planned, then validates the
 * pick and commits it through a checkpoint. When a pick is rejected or scoring throws, it falls
 * back to a simpler rule-based choice. Memory, the item inventory, the party slot map, the pending
 * protection plan and a 16-entry trace buffer persist across calls until close clears them.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.ForcePassActionResponse;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

import net.pelrevel.cobblenpc.BattleRuleRuntime;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.ai.compile.CompiledTrainerBrain;
import net.pelrevel.cobblenpc.ai.score.MoveEvaluator;
import net.pelrevel.cobblenpc.ai.score.SwitchEvaluator;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class DrmTrainerBattleAI implements BattleAI, AutoCloseable {
    /**
     * Each recorded trace keeps only this many candidates, taken from the top of the
     * utility-sorted proposals.
     */
    private static final int MAX_TRACE_CANDIDATES = 8;

    /**
     * Decisions whose measured elapsed time reaches 50 ms are logged as slow.
     */
    private static final long SLOW_DECISION_WARNING_NANOS = 50_000_000L;

    /**
     * At most one slow-decision warning is logged per 30 s window, so a slow battle cannot flood
     * the log.
     */
    private static final long SLOW_WARNING_INTERVAL_NANOS = 30_000_000_000L;

    /**
     * The brain exactly as compiled. It is never replaced and is always the source for remapping,
     * so remaps do not stack on earlier remaps.
     */
    private final CompiledTrainerBrain authoredBrain;
    /**
     * The brain remapped to the current party order. Every scoring call reads this one.
     */
    private CompiledTrainerBrain brain;
    /**
     * Each Pokémon's index in the first non-empty party seen. It is filled once and later used to
     * translate reordered parties back to authored slots.
     */
    private final Map<UUID, Integer> initialPartySlots = new HashMap<>();
    private final LegalActionCollector legalActions = new LegalActionCollector();
    private final MoveEvaluator moveEvaluator = new MoveEvaluator();
    private final GimmickEvaluator gimmickEvaluator = new GimmickEvaluator();
    private final SwitchEvaluator switchEvaluator = new SwitchEvaluator();
    private final TrainerItemEvaluator itemEvaluator = new TrainerItemEvaluator();
    private final TrainerItemInventory itemInventory;
    private final BattleMemory memory = new BattleMemory();
    private final DecisionTraceBuffer traces = new DecisionTraceBuffer(16);
    /**
     * The request object the pending plan belongs to. A new object means a new decision round.
     */
    private ShowdownActionRequest protectionRequest;
    /**
     * The partner slot's half of a doubles Earthquake/Protect pair. It waits for that partner's
     * own choose call within the same request.
     */
    private PendingProtection pendingProtection;
    /**
     * Zero means no slow warning has been logged yet.
     */
    private long lastSlowWarningNanos;

    /**
     * The partner's Pokémon UUID, the proposal chosen for it, and its full scored list, which is
     * reused for its trace.
     */
    private record PendingProtection(UUID partner, ActionProposal selection, List<ActionProposal> proposals) {
    }

    /**
     * With no initial party, slots are bound on the first choose call instead.
     */
    public DrmTrainerBattleAI(CompiledTrainerBrain brain) {
        this(brain, List.of());
    }

    public DrmTrainerBattleAI(CompiledTrainerBrain brain, List<BattlePokemon> initialParty) {
        this.authoredBrain = brain;
        this.brain = brain;
        // Item counts come from the brain's authored trainer items. They are consumed on a
        // successful item pick and restored when that pick is rejected.
        this.itemInventory = new TrainerItemInventory(brain.trainerItems());
        this.bindParty(initialParty);
    }

    /**
     * Only the first non-empty party is recorded. An empty list leaves the map empty so a later
     * call can still bind. A UUID that repeats keeps its last index.
     */
    private void bindParty(List<BattlePokemon> party) {
        if (!this.initialPartySlots.isEmpty()) {
            return;
        }
        for (int index = 0; index < party.size(); index++) {
            this.initialPartySlots.put(party.get(index).getUuid(), index);
        }
    }

    /**
     * Each current party member is mapped to its original index, or -1 if it was never bound. For
     * example, an original order A,B,C now seen as C,A,B gives [2,0,1], which is passed to
     * remapPartyOrder on the authored brain.
     */
    private void updatePartyOrder(ActiveBattlePokemon active) {
        if (active == null || active.getActor() == null) {
            return;
        }
        var party = active.getActor().getPokemonList();
        this.bindParty(party);
        this.brain = this.authoredBrain.remapPartyOrder(party.stream()
                .map(pokemon -> this.initialPartySlots.getOrDefault(pokemon.getUuid(), -1)).toList());
    }

    /**
     * Invalid or fainted slots pass unless a switch is forced. Otherwise every exit path records a
     * trace and returns either a committed scored choice or a fallback.
     */
    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide side,
            ShowdownMoveset moveset, boolean forceSwitch) {
        if (!forceSwitch && (moveset == null || active == null || active.getBattlePokemon() == null
                || !active.isAlive() || active.isGone())) {
            return PassActionResponse.INSTANCE;
        }
        // The budget starts timing here. Switch scoring checks whether it has expired, and the
        // trace and slow warning read its elapsed time.
        DecisionBudget budget = new DecisionBudget(this.brain.budgetNanos());
        BattleSnapshot snapshot = null;
        List<ActionProposal> proposals = new ArrayList<>();
        long seed = 0L;
        ShowdownActionResponse forcedItemResponse = null;
        String consumedItemId = null;
        BattleChoiceCheckpoint checkpoint = null;
        try {
            // Captured before any forced action or memory update, so both the rejection path and
            // the exception path can restore it.
            checkpoint = BattleChoiceCheckpoint.capture(active);
            this.updatePartyOrder(active);
            seed = this.decisionSeed(battle, active);
            // The flag passed to memory is true only at knowledge level 25 or higher.
            this.memory.observeShowdownMessages(battle, active, this.brain.knowledgeLevel() >= 25);
            // Weather comes from memory's reading of Showdown messages and overrides what the
            // snapshot captured.
            snapshot = BattleSnapshotFactory.capture(active, battle, side)
                    .withWeather(this.memory.observedWeather());
            this.memory.observeActiveHealth(snapshot.active());
            var request = active == null ? null : active.getActor().getRequest();
            // Requests are compared by identity. The first slot to see a new request clears any
            // plan left from the previous round and may start a new pair.
            boolean newProtectionRequest = request != null && request != this.protectionRequest;
            if (request != this.protectionRequest) {
                this.protectionRequest = request;
                this.pendingProtection = null;
            }
            // A forced switch, or a missing, gone or fainted battler, makes this a switch-only
            // decision.
            boolean needsSwitch = forceSwitch || active == null
                    || active.getBattlePokemon() == null || active.isGone() || !active.isAlive();
            ActionProposal selected;
            if (needsSwitch) {
                // In a switch-only decision each legal switch is scored with the forced flag and
                // no moves are considered.
                for (var candidate : this.legalActions.switches(active, moveset, true)) {
                    proposals.add(this.switchEvaluator.evaluate(
                            candidate, snapshot, this.brain, this.memory, true));
                }
                selected = this.select(proposals, seed);
            } else if (this.pendingProtection != null
                    && this.pendingProtection.partner().equals(snapshot.active().uuid())
                    && GimmickMoveSupport.valid(
                            this.pendingProtection.selection().response(), active, moveset, false)) {
                // The partner already planned this slot's half of a doubles protection pair.
                proposals.addAll(this.pendingProtection.proposals());
                // The pair is reused only if it targets this slot's Pokémon and is still valid
                // against this moveset. The partner's proposals are kept for the trace.
                selected = this.pendingProtection.selection();
                this.pendingProtection = null;
            } else {
                // A plan that does not match this slot is dropped so it cannot be applied later by
                // mistake.
                this.pendingProtection = null;
                this.scoreChoices(active, battle, moveset, snapshot, budget, proposals);
                selected = this.select(proposals, seed);
                // Pairing is tried only by the first slot of a new request and only when its
                // independent pick is a normal move.
                if (newProtectionRequest && DoublesProtectionPlanner.isNormalMove(selected)) {
                    selected = this.coordinateProtection(active, battle, moveset, snapshot,
                            request, proposals, selected);
                }
            }
            boolean itemSelected = selected != null && "item".equals(selected.actionType());
            ShowdownActionResponse candidateResponse = selected == null ? null : selected.response();
            if (itemSelected) {
                // Bag items are submitted as a forced action; this slot then passes.
                if (candidateResponse instanceof BagItemActionResponse
                        && active != null
                        && !needsSwitch
                        && moveset != null
                        && active.getActor().canFitForcedAction()) {
                    // forceChoose submits the bag item as the actor's forced action. This slot
                    // must then answer with a forced pass instead of the item response.
                    forcedItemResponse = candidateResponse;
                    active.getActor().forceChoose(forcedItemResponse);
                    candidateResponse = new ForcePassActionResponse();
                } else {
                    // An item that cannot be forced leaves no response, so the item is treated as
                    // invalid and the decision falls through to the fallback.
                    candidateResponse = null;
                }
            }
            boolean selectedValid = candidateResponse != null
                    && GimmickMoveSupport.valid(candidateResponse, active, moveset, needsSwitch);
            if (selectedValid && itemSelected) {
                String selectedItemId = itemId(selected.actionId());
                // The inventory check comes after validation. If no unit is left, the forced item
                // already submitted is withdrawn before falling back.
                if (!this.itemInventory.consume(selectedItemId)) {
                    rollbackForcedItem(active, forcedItemResponse);
                    forcedItemResponse = null;
                    selectedValid = false;
                } else {
                    consumedItemId = selectedItemId;
                }
            }
            if (selectedValid) {
                // A move counts as a pivot when any contributing rule id contains "pivot". It
                // counts as recovery only when a rule id is exactly "recovery_need".
                boolean pivotMove = selected.actionType().equals("move")
                        && selected.contributions().stream().anyMatch(
                                value -> value.ruleId().contains("pivot"));
                boolean recoveryMove = selected.actionType().equals("move")
                        && selected.contributions().stream().anyMatch(
                                value -> value.ruleId().equals("recovery_need"));
                // The switch flag marks voluntary switches only, so forced replacements are not
                // remembered as strategic switches.
                this.memory.record(
                        snapshot.active() == null ? null : snapshot.active().uuid(),
                        memoryActionId(selected.actionId()),
                        selected.actionType().equals("switch") && !needsSwitch,
                        pivotMove);
                this.memory.noteDecision(snapshot.active(), recoveryMove);
                this.safeRecordTrace(battle, snapshot, seed, selected.actionId(),
                        "", budget, proposals);
                if (itemSelected) {
                    CobbleNpcMod.LOGGER.info("[DRM-ITEM] SUBMIT turn={} item={}",
                            battle == null ? -1 : battle.getTurn(), consumedItemId);
                }
                // The action is returned only when the checkpoint accepts it, or when there is
                // none. A refused commit falls through to the rollback below.
                if (checkpoint == null || checkpoint.commit(candidateResponse)) {
                    this.memory.planAction(
                            snapshot.active() == null ? null : snapshot.active().uuid(),
                            snapshot.turn(),
                            candidateResponse);
                    return candidateResponse;
                }
            }
            // Reaching here means the pick was null, invalid, out of stock or refused by the
            // checkpoint. Any forced item and consumed unit are undone before the fallback.
            this.pendingProtection = null;
            if (itemSelected) {
                rollbackForcedItem(active, forcedItemResponse);
                forcedItemResponse = null;
                if (consumedItemId != null) {
                    this.itemInventory.restore(consumedItemId);
                    consumedItemId = null;
                }
                CobbleNpcMod.LOGGER.info("[DRM-ITEM] REJECT turn={} item={}",
                        battle == null ? -1 : battle.getTurn(), itemId(selected.actionId()));
            }
            if (checkpoint != null) {
                // Restoring the checkpoint undoes the changes that were captured before the
                // fallback picks an action.
                checkpoint.restore();
            }
            ShowdownActionResponse fallback = this.fallback(
                    active, moveset, needsSwitch, seed, snapshot);
            this.safeRecordTrace(battle, snapshot, seed, "fallback",
                    "no_valid_scored_action", budget, proposals);
            return fallback;
        } catch (RuntimeException | LinkageError exception) {
            this.pendingProtection = null;
            rollbackForcedItem(active, forcedItemResponse);
            if (consumedItemId != null) {
                this.itemInventory.restore(consumedItemId);
            }
            if (checkpoint != null) {
                checkpoint.restore();
            }
            boolean needsSwitch = forceSwitch || active == null
                    || active.getBattlePokemon() == null || active.isGone() || !active.isAlive();
            CobbleNpcMod.LOGGER.warn(
                    "DRM trainer AI scoring failed; using a recorded fallback. battle={} turn={}",
                    battle == null ? "unknown" : battle.getBattleId(),
                    battle == null ? -1 : battle.getTurn(),
                    exception);
            ShowdownActionResponse fallback = this.fallback(
                    active, moveset, needsSwitch, seed, snapshot);
            this.safeRecordTrace(battle, snapshot, seed, "fallback",
                    exception.getClass().getSimpleName(), budget, proposals);
            return fallback;
        }
    }
    /**
     * Returns the authored brain, not the copy remapped to the current party order.
     */
    public CompiledTrainerBrain brain() { return this.authoredBrain; }

    public DecisionTrace latestTrace() { return this.traces.latest(); }

    public List<DecisionTrace> traceSnapshot() { return this.traces.snapshot(); }

    /**
     * Resets every piece of per-battle state, so a closed instance keeps nothing from the previous
     * battle.
     */
    @Override
    public void close() {
        this.memory.clear();
        this.traces.clear();
        this.itemInventory.clear();
        this.initialPartySlots.clear();
        this.protectionRequest = null;
        this.pendingProtection = null;
    }

    /**
     * Items are scored first, then moves together with their gimmick variants, then voluntary
     * switches if the brain and moveset allow them. stalled is computed before switches are added,
     * so it reflects moves and gimmicks only.
     */
    private void scoreChoices(ActiveBattlePokemon active, PokemonBattle battle,
            ShowdownMoveset moveset, BattleSnapshot snapshot,
            DecisionBudget budget, List<ActionProposal> proposals) {
        proposals.addAll(this.itemEvaluator.evaluate(active, battle, snapshot,
                this.brain, this.itemInventory, budget));
        this.scoreEveryDistinctMove(active, moveset,
                this.legalActions.moves(active, moveset, false), snapshot, proposals);
        boolean stalled = hasOnlyUnusableMoves(proposals);
        if (!this.allowVoluntarySwitch(snapshot, moveset)) {
            return;
        }
        // Switches are only scored within budget, unless no move is usable.
        for (var candidate : this.legalActions.switches(active, moveset, false)) {
            // Once the budget expires, the remaining switches are skipped unless every move is
            // unusable. In that case all switches are scored so the slot is not left without a
            // usable option.
            if (!stalled && budget.expired()) {
                return;
            }
            proposals.add(this.switchEvaluator.evaluate(
                    candidate, snapshot, this.brain, this.memory, false));
        }
    }

    /**
     * Tries to replace this slot's independent pick with a coordinated Earthquake/Protect pair.
     * Any unmet precondition or failure returns the independent pick unchanged.
     */
    private ActionProposal coordinateProtection(ActiveBattlePokemon active,
            PokemonBattle battle, ShowdownMoveset moveset, BattleSnapshot snapshot,
            ShowdownActionRequest request, List<ActionProposal> proposals,
            ActionProposal independent) {
        var slots = active.getActor().getActivePokemon();
        // Pairing needs exactly two active battlers on both the actor and the side, a request that
        // is not waiting, two active movesets, and no forced switch.
        if (slots.size() != 2 || active.getSide().getActivePokemon().size() != 2
                || request.getWait() || request.getActive() == null
                || request.getActive().size() != 2
                || (request.getForceSwitch() != null
                        && request.getForceSwitch().contains(Boolean.TRUE))) {
            return independent;
        }
        int ownSlot = slots.indexOf(active);
        if (ownSlot < 0) {
            return independent;
        }
        // Only two slots exist here, so slot 0 pairs with 1 and slot 1 pairs with 0.
        int partnerSlot = 1 - ownSlot;
        var partner = slots.get(partnerSlot);
        var partnerMoves = request.getActive().get(partnerSlot);
        if (partner == null || partner.getBattlePokemon() == null || !partner.isAlive()
                || partner.isGone() || partnerMoves == null || moveset.hasActiveGimmick()
                || partnerMoves.hasActiveGimmick()) {
            return independent;
        }
        // && binds tighter than ||, so this asks for Earthquake here and Protect on the partner,
        // or the reverse.
        boolean teammateFunction =
                hasUsable(moveset, "earthquake") && hasUsable(partnerMoves, "protect")
                        || hasUsable(moveset, "protect")
                        && hasUsable(partnerMoves, "earthquake");
        if (!teammateFunction) {
            return independent;
        }
        try {
            // The partner is scored with this slot's observed weather, a fresh budget and its own
            // seed, matching what its own choose call would do.
            BattleSnapshot partnerSnapshot = BattleSnapshotFactory
                    .capture(partner, battle, active.getSide())
                    .withWeather(snapshot.weather());
            List<ActionProposal> partnerProposals = new ArrayList<>();
            this.scoreChoices(partner, battle, partnerMoves, partnerSnapshot,
                    new DecisionBudget(this.brain.budgetNanos()), partnerProposals);
            // If the partner would not independently pick a normal move, overriding it with a
            // protection plan is skipped.
            if (!DoublesProtectionPlanner.isNormalMove(
                    this.select(partnerProposals, this.decisionSeed(battle, partner)))) {
                return independent;
            }
            var pair = DoublesProtectionPlanner.choose(
                    protectionSlot(active, proposals),
                    protectionSlot(partner, partnerProposals));
            // The planner may decline with null. Both halves must still pass the legality check
            // against their own movesets.
            if (pair == null
                    || !GimmickMoveSupport.valid(
                            pair.first().response(), active, moveset, false)
                    || !GimmickMoveSupport.valid(
                            pair.second().response(), partner, partnerMoves, false)) {
                return independent;
            }
            // Proposals are matched by response identity, so the planner's adjusted entries
            // replace the originals in both traces.
            proposals.replaceAll(proposal ->
                    proposal.response() == pair.first().response() ? pair.first() : proposal);
            partnerProposals.replaceAll(proposal ->
                    proposal.response() == pair.second().response() ? pair.second() : proposal);
            // Stored for the partner's own choose call within this same request.
            this.pendingProtection = new PendingProtection(
                    partner.getBattlePokemon().getUuid(), pair.second(), partnerProposals);
            return pair.first();
        } catch (RuntimeException | LinkageError exception) {
            CobbleNpcMod.LOGGER.debug(
                    "Could not evaluate the doubles Earthquake and Protect pair.",
                    exception);
            return independent;
        }
    }

    /**
     * Bundles a slot's Pokémon UUID, its Showdown position string, the protect success chance
     * memory holds for them, and its scored proposals.
     */
    private DoublesProtectionPlanner.Slot protectionSlot(
            ActiveBattlePokemon active, List<ActionProposal> proposals) {
        var pokemon = active.getBattlePokemon().getUuid();
        String pnx = active.getPNX();
        return new DoublesProtectionPlanner.Slot(pokemon, pnx,
                this.memory.protectSuccessChance(pnx, pokemon), proposals);
    }

    /**
     * True only for a non-null, currently usable move whose id matches exactly, for example
     * "protect". A null move list gives false.
     */
    private static boolean hasUsable(ShowdownMoveset moveset, String id) {
        return moveset.getMoves() != null && moveset.getMoves().stream()
                .anyMatch(move -> move != null && move.canBeUsed()
                        && id.equals(move.getId()));
    }

    /**
     * Voluntary switching requires a positive switching weight, a moveset that is not trapped, a
     * policy other than "never" or "forced_only", and a known active battler and opponent.
     */
    private boolean allowVoluntarySwitch(BattleSnapshot snapshot, ShowdownMoveset moveset) {
        return this.brain.switching() > 0
                && moveset != null
                && !moveset.getTrapped()
                && !"never".equals(this.brain.switchPolicy())
                && !"forced_only".equals(this.brain.switchPolicy())
                && snapshot.active() != null
                && snapshot.opponent() != null;
    }

    /**
     * True only when at least one move or gimmick was scored and each of them is non-mandatory
     * with utility at or below -1000. An empty list, or a list holding only switches and items,
     * gives false.
     */
    public static boolean hasOnlyUnusableMoves(List<ActionProposal> proposals) {
        boolean found = false;
        for (ActionProposal proposal : proposals) {
            if (!"move".equals(proposal.actionType())
                    && !"gimmick".equals(proposal.actionType())) {
                continue;
            }
            found = true;
            if (proposal.mandatory() || proposal.utility() > -1000.0) {
                return false;
            }
        }
        return found;
    }


    private ActionProposal select(List<ActionProposal> proposals, long seed) {
        // Candidates tagged move_unavailable are dropped unless they are mandatory.
        List<ActionProposal> available = proposals.stream()
                .filter(p -> p.mandatory() || p.contributions().stream()
                        .noneMatch(c -> c.ruleId().equals("move_unavailable")))
                .toList();
        if (available.isEmpty()) {
            return null;
        }
        List<ActionProposal> mandatory = available.stream()
                .filter(ActionProposal::mandatory).toList();
        // When any mandatory candidate exists, only mandatory candidates can be chosen.
        List<ActionProposal> pool = mandatory.isEmpty() ? available : mandatory;
        // Ties in utility are ordered by action id, so the same seed always yields the same
        // candidate.
        List<ActionProposal> ordered = pool.stream().sorted(Comparator
                .comparingDouble(ActionProposal::utility).reversed()
                .thenComparing(ActionProposal::actionId)).toList();
        double best = ordered.getFirst().utility();
        // Candidates within the selection margin of the best are picked at random by seed.
        List<ActionProposal> nearBest = ordered.stream()
                .filter(value -> value.utility() >= best - this.brain.selectionMargin())
                .toList();
        if (nearBest.size() == 1) {
            return nearBest.getFirst();
        }
        // With utilities 10, 9.5 and 7 and a margin of 1, the first two tie for the pick. A
        // seed-built generator then draws index 0 or 1.
        return nearBest.get(new SplittableRandom(seed).nextInt(nearBest.size()));
    }

    /**
     * Proposals are keyed by move name, and only the best-scoring target per move feeds gimmick
     * evaluation. A gimmick is added only if it beats the best normal move by more than the margin
     * plus 1. For example, with a best move at 50 and a margin of 3, a gimmick must exceed 54.
     */
    private void scoreEveryDistinctMove(
            ActiveBattlePokemon active, ShowdownMoveset moveset,
            List<LegalActionCollector.LegalMove> candidates,
            BattleSnapshot snapshot, List<ActionProposal> proposals) {
        LinkedHashMap<String, Map.Entry<LegalActionCollector.LegalMove, ActionProposal>>
                bestBySlot = new LinkedHashMap<>();
        double bestNormal = Double.NEGATIVE_INFINITY;
        for (var candidate : candidates) {
            ActionProposal base = this.moveEvaluator.evaluate(
                    active, candidate, snapshot, this.brain, this.memory);
            proposals.add(base);
            bestNormal = Math.max(bestNormal, base.utility());
            String slot = candidate.response().getMoveName();
            var previous = bestBySlot.get(slot);
            if (previous == null || base.utility() > previous.getValue().utility()) {
                bestBySlot.put(slot, Map.entry(candidate, base));
            }
        }
        GimmickEvaluator.MegaProjection mega = this.gimmickEvaluator
                .projectMega(active, moveset, snapshot, this.brain, this.memory);
        for (var entry : bestBySlot.values()) {
            for (ActionProposal gimmick : this.gimmickEvaluator.evaluate(
                    active, moveset, entry.getKey(), snapshot, this.brain,
                    entry.getValue(), this.memory, mega)) {
                if (gimmick.utility() > bestNormal + this.brain.selectionMargin() + 1.0) {
                    proposals.add(gimmick);
                }
            }
        }
    }

    /**
     * Tries, in order: the first legal switch when forced; the first switch when every scored move
     * is unusable and voluntary switching is allowed; a seeded choice among mandatory moves, then
     * moves with no status failure, then all moves; Struggle; and finally the default action.
     */
    private ShowdownActionResponse fallback(
            ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch,
            long seed, BattleSnapshot snapshot) {
        if (active == null) {
            return PassActionResponse.INSTANCE;
        }
        try {
            List<LegalActionCollector.LegalSwitch> switches =
                    this.legalActions.switches(active, moveset, forceSwitch);
            if (forceSwitch && !switches.isEmpty()) {
                LegalActionCollector.LegalSwitch selected = switches.getFirst();
                this.memory.record("switch:" + selected.partyIndex(), false);
                // The chosen Pokémon is marked as switching in before its response is returned.
                selected.pokemon().setWillBeSwitchedIn(true);
                return selected.response();
            }
            if (forceSwitch) {
                return PassActionResponse.INSTANCE;
            }
            List<LegalActionCollector.LegalMove> moves =
                    this.legalActions.moves(active, moveset, false);
            if (!moves.isEmpty() && snapshot != null
                    && this.allowVoluntarySwitch(snapshot, moveset)
                    && !switches.isEmpty()) {
                List<ActionProposal> scored = new ArrayList<>();
                for (var move : moves) {
                    scored.add(this.moveEvaluator.evaluate(active, move, snapshot, this.brain, this.memory));
                }
                if (hasOnlyUnusableMoves(scored)) {
                    LegalActionCollector.LegalSwitch replacement = switches.getFirst();
                    replacement.pokemon().setWillBeSwitchedIn(true);
                    this.memory.record("switch:" + replacement.partyIndex(), true);
                    return replacement.response();
                }
            }
            if (!moves.isEmpty()) {
                List<LegalActionCollector.LegalMove> mandatory = moves.stream()
                        .filter(move -> move.move().mustBeUsed()).toList();
                List<LegalActionCollector.LegalMove> useful = moves.stream()
                        .filter(move -> StatusMoveRules.failureReason(active, move, snapshot, this.memory).isEmpty())
                        .toList();
                // Mandatory moves win outright. Otherwise, moves with no status failure reason are
                // preferred, and the full list is used only when every move would fail.
                moves = !mandatory.isEmpty() ? mandatory
                        : !useful.isEmpty() ? useful
                        : moves;
                List<String> actionIds = moves.stream()
                        .map(DrmTrainerBattleAI::moveActionId).toList();
                int selectedIndex = FallbackMoveSelector.select(actionIds, this.memory, seed);
                var selected = moves.get(selectedIndex);
                String actionId = actionIds.get(selectedIndex);
                // Semantic tags are looked up by the bare move id, with the "move:" prefix
                // removed.
                boolean pivotMove = MoveSemanticRegistry.tags(
                                actionId.substring("move:".length()), false, 0)
                        .contains(MoveSemanticRegistry.Tag.PIVOT);
                boolean recoveryMove = MoveSemanticRegistry.tags(
                                actionId.substring("move:".length()), false, 0)
                        .contains(MoveSemanticRegistry.Tag.RECOVERY);
                this.memory.record(
                        snapshot == null || snapshot.active() == null
                                ? null : snapshot.active().uuid(),
                        actionId, false, pivotMove);
                this.memory.noteDecision(
                        snapshot == null ? null : snapshot.active(), recoveryMove);
                return selected.response();
            }
            // Struggle is tried only when no legal move remains, and only if the engine accepts it
            // as valid.
            MoveActionResponse struggle = new MoveActionResponse("struggle", null, null);
            if (struggle.isValid(active, moveset, forceSwitch)) {
                this.memory.record("move:struggle", false);
                this.memory.noteDecision(
                        snapshot == null ? null : snapshot.active(), false);
                return struggle;
            }
            DefaultActionResponse defaultAction = new DefaultActionResponse();
            if (defaultAction.isValid(active, moveset, forceSwitch)) {
                return defaultAction;
            }
        } catch (RuntimeException fallbackException) {
            CobbleNpcMod.LOGGER.error(
                    "DRM trainer AI fallback failed; using server default. forceSwitch={}",
                    forceSwitch, fallbackException);
        }
        // Reached when every earlier option was invalid or the fallback threw.
        return new DefaultActionResponse();
    }

    private static String moveActionId(LegalActionCollector.LegalMove move) {
        return "move:" + move.move().getId();
    }

    // Strips the "item:" prefix and any "@target" suffix.
    private static String itemId(String actionId) {
        // For example, "item:potion@1" gives "potion" and "item:potion" gives "potion". Any id
        // without the prefix gives an empty id.
        if (actionId == null || !actionId.startsWith("item:")) {
            return "";
        }
        int target = actionId.indexOf('@', "item:".length());
        return target < 0 ? actionId.substring("item:".length())
                : actionId.substring("item:".length(), target);
    }

    private static void rollbackForcedItem(
            ActiveBattlePokemon active, ShowdownActionResponse response) {
        // Removal from the expected pass actions decides whether to roll back. An item that was
        // already withdrawn or never forced is skipped, so repeated calls undo it at most once.
        if (active == null || response == null) {
            return;
        }
        if (active.getActor().getExpectingPassActions().remove(response)) {
            BattleRuleRuntime.rollbackItem(active.getActor(), response);
        }
    }

    // Maps "gimmick:<kind>:<action>" to the underlying action id.
    private static String memoryActionId(String actionId) {
        // For example, "gimmick:x:move:earthquake" gives "move:earthquake". An id with no second
        // colon is returned whole.
        if (actionId == null || !actionId.startsWith("gimmick:")) {
            return actionId;
        }
        int separator = actionId.indexOf(':', "gimmick:".length());
        return separator < 0 ? actionId : actionId.substring(separator + 1);
    }

    /**
     * XORs the plan hash, the battle UUID, this battler's UUID with its low half rotated, and the
     * turn times a constant, then mixes the result. The same battle, battler and turn always give
     * the same seed, and each new turn changes it.
     */
    private long decisionSeed(PokemonBattle battle, ActiveBattlePokemon active) {
        UUID battleId = battle.getBattleId();
        BattlePokemon battlePokemon = active == null ? null : active.getBattlePokemon();
        UUID pokemonId = battlePokemon == null ? null : battlePokemon.getUuid();
        long value = this.brain.planHash()
                ^ battleId.getMostSignificantBits()
                ^ battleId.getLeastSignificantBits();
        if (pokemonId == null) {
            value ^= 0xD1B5_4A32_D192_ED03L;
        } else {
            value ^= pokemonId.getMostSignificantBits()
                    + Long.rotateLeft(pokemonId.getLeastSignificantBits(), 17);
        }
        value ^= battle.getTurn() * 0x9E37_79B9_7F4A_7C15L;
        return mix64(value);
    }

    /**
     * Sorts the proposals the same way select does, keeps the top eight, and stores the trace.
     * Runtime exceptions are logged at debug level so diagnostics cannot change the returned
     * action.
     */
    private void safeRecordTrace(PokemonBattle battle, BattleSnapshot snapshot, long seed,
            String selected, String fallbackReason, DecisionBudget budget,
            List<ActionProposal> proposals) {
        try {
            List<DecisionTrace.CandidateTrace> candidates = proposals.stream()
                    .sorted(Comparator.comparingDouble(ActionProposal::utility)
                            .reversed().thenComparing(ActionProposal::actionId))
                    .limit(MAX_TRACE_CANDIDATES)
                    .map(DecisionTrace.CandidateTrace::from).toList();
            // Without a battle, the trace records a zeroed id and turn -1.
            UUID battleId = battle == null ? new UUID(0, 0) : battle.getBattleId();
            int turn = battle == null ? -1 : battle.getTurn();
            long elapsedNanos = budget.elapsedNanos();
            this.traces.add(new DecisionTrace(
                    battleId, turn,
                    this.brain.planHash(), seed,
                    snapshot == null ? "unknown" : snapshot.phase(),
                    selected, fallbackReason, elapsedNanos, candidates));
            this.warnIfSlow(battleId, turn, elapsedNanos, selected,
                    fallbackReason, proposals.size());
        } catch (RuntimeException diagnosticException) {
            CobbleNpcMod.LOGGER.debug(
                    "Could not record DRM trainer AI diagnostics", diagnosticException);
        }
    }

    private void warnIfSlow(UUID battleId, int turn, long elapsedNanos,
            String selected, String fallbackReason, int candidateCount) {
        // For example, a decision of 80 ms warns only if no warning was logged in the last 30 s.
        if (elapsedNanos < SLOW_DECISION_WARNING_NANOS) {
            return;
        }
        long now = System.nanoTime();
        if (this.lastSlowWarningNanos != 0L
                && now - this.lastSlowWarningNanos < SLOW_WARNING_INTERVAL_NANOS) {
            return;
        }
        this.lastSlowWarningNanos = now;
        CobbleNpcMod.LOGGER.warn(
                "Slow DRM trainer AI decision. battle={} turn={} elapsedMs={} budgetMs={} candidates={} selected={} fallback={}",
                battleId,
                turn,
                elapsedNanos / 1_000_000.0,
                this.brain.budgetNanos() / 1_000_000.0,
                candidateCount,
                selected,
                fallbackReason);
    }

    /**
     * Xor-shift and multiply steps spread each input bit across the whole word, so seeds built
     * from close inputs still differ widely.
     */
    static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D0_49BB_1331_11EBL;
        return value ^ (value >>> 31);
    }
}
