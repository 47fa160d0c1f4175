/*
 * Wraps another BattleAI and, when the policy is slot_order, takes over switching. A forced switch
 * picks the first legal replacement not yet sent out. A voluntary switch proposed by the delegate
 * is replaced with the first legal move, and every other choice passes through. sentOut gains the
 * active battler on each choose call and each chosen replacement, and is emptied only by close.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Wraps a battle AI and, under the slot order policy, sends out replacements in party order. */
public final class TrainerSwitchRuleBattleAI implements BattleAI, AutoCloseable {
    public static final String ENGINE = "engine";
    public static final String SLOT_ORDER = "slot_order";

    private final BattleAI delegate;
    private final boolean slotOrder;
    private final LegalActionCollector legalActions = new LegalActionCollector();
    private final Set<UUID> sentOut = new LinkedHashSet<>();

    public TrainerSwitchRuleBattleAI(BattleAI delegate, String policy) {
        this.delegate = delegate;
        // Any policy other than exactly slot_order, including null or ENGINE, leaves the delegate
        // in full control.
        this.slotOrder = SLOT_ORDER.equals(policy);
    }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle,
                                         BattleSide battleSide, ShowdownMoveset moveset, boolean forceSwitch) {
        // The active battler is recorded even in passthrough mode, so it is never preferred later
        // as a fresh replacement.
        rememberActive(active);
        if (!slotOrder) return delegate.choose(active, battle, battleSide, moveset, forceSwitch);
        if (forceSwitch) return nextInSlotOrder(active, moveset);
        // The delegate is asked with forceSwitch false, since forced switches never reach it under
        // this policy.
        ShowdownActionResponse response = delegate.choose(active, battle, battleSide, moveset, false);
        if (!(response instanceof SwitchActionResponse rejectedSwitch)) return response;
        // Resets willBeSwitchedIn on the party member the discarded switch named, so it is not
        // left flagged for a switch that is never sent.
        clearRejectedSwitchFlag(active, rejectedSwitch);
        List<LegalActionCollector.LegalMove> moves = legalActions.moves(active, moveset, false);
        // Falls back to the collector's first legal move, or to DefaultActionResponse when there
        // is none.
        return moves.isEmpty() ? new DefaultActionResponse() : moves.getFirst().response();
    }

    @Override
    public void close() throws Exception {
        // The record is cleared before the delegate is closed. The delegate is closed only if it
        // is AutoCloseable.
        sentOut.clear();
        if (delegate instanceof AutoCloseable closeableDelegate) closeableDelegate.close();
    }

    private ShowdownActionResponse nextInSlotOrder(ActiveBattlePokemon active, ShowdownMoveset moveset) {
        List<LegalActionCollector.LegalSwitch> switches = legalActions.switches(active, moveset, true);
        // Passes when no legal replacement exists.
        if (switches.isEmpty()) return PassActionResponse.INSTANCE;
        // Example: party A, B, C with A fainted and in sentOut, and legal switches B and C, gives
        // B. The next forced switch, with sentOut {A, B}, gives C. If every candidate was already
        // sent out, the first legal switch is reused.
        LegalActionCollector.LegalSwitch selected = switches.stream()
            .filter(candidate -> !sentOut.contains(candidate.pokemon().getUuid()))
            .findFirst().orElse(switches.getFirst());
        // Marks and records the choice before returning, so later forced switches skip it.
        selected.pokemon().setWillBeSwitchedIn(true);
        sentOut.add(selected.pokemon().getUuid());
        return selected.response();
    }

    private void rememberActive(ActiveBattlePokemon active) {
        if (active != null && active.getBattlePokemon() != null) {
            sentOut.add(active.getBattlePokemon().getUuid());
        }
    }

    /**
     * Returns silently when there is no actor. The party is matched by UUID, skipping null
     * entries.
     */
    private static void clearRejectedSwitchFlag(ActiveBattlePokemon active, SwitchActionResponse response) {
        if (active == null || active.getActor() == null) return;
        UUID rejected = response.getNewPokemonId();
        active.getActor().getPokemonList().stream()
            .filter(pokemon -> pokemon != null && pokemon.getUuid().equals(rejected))
            .findFirst().ifPresent(pokemon -> pokemon.setWillBeSwitchedIn(false));
    }
}
