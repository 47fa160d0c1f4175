// Stand-in for Cobblemon's CobblemonEvents: the observables add-ons subscribe to; anything may emit.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedPostEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.battles.instruction.MegaEvolutionEvent;
import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.reactive.SimpleObservable;

/**
 * Declares only these seven observables, all as plain SimpleObservable, while Cobblemon's
 * CobblemonEvents declares many more events.
 */
public final class CobblemonEvents {
    public static final SimpleObservable<BattleStartedPostEvent> BATTLE_STARTED_POST = new SimpleObservable<>();
    public static final SimpleObservable<BattleVictoryEvent> BATTLE_VICTORY = new SimpleObservable<>();
    public static final SimpleObservable<BattleFledEvent> BATTLE_FLED = new SimpleObservable<>();
    public static final SimpleObservable<BattleFaintedEvent> BATTLE_FAINTED = new SimpleObservable<>();
    public static final SimpleObservable<MegaEvolutionEvent> MEGA_EVOLUTION = new SimpleObservable<>();
    public static final SimpleObservable<LootDroppedEvent> LOOT_DROPPED = new SimpleObservable<>();
    public static final SimpleObservable<PokemonCapturedEvent> POKEMON_CAPTURED = new SimpleObservable<>();

    private CobblemonEvents() {
    }
}
