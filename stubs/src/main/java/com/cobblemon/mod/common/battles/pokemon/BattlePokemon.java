// Stand-in for Cobblemon's BattlePokemon: a Pokemon taking part in a battle, and its battle state.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.pokemon.helditem.HeldItemManager;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class BattlePokemon {
    public static final Companion Companion = new Companion();

    /** Held items carry no battle meaning here, so no Showdown item id is given. */
    private static final HeldItemManager NO_ITEM_MANAGER = pokemon -> null;

    private final Pokemon originalPokemon;
    private final Pokemon effectedPokemon;
    private BattleActor actor;
    private boolean gone;
    private boolean willBeSwitchedIn;
    private final Map<Stat, Integer> statChanges = new HashMap<>();
    private List<Function1<PokemonEntity, Unit>> postBattleEntityOperations = new ArrayList<>();

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
    }

    public Pokemon getOriginalPokemon() {
        return originalPokemon;
    }

    public Pokemon getEffectedPokemon() {
        return effectedPokemon;
    }

    public UUID getUuid() {
        return effectedPokemon.getUuid();
    }

    public int getHealth() {
        return effectedPokemon.getCurrentHealth();
    }

    public int getMaxHealth() {
        return effectedPokemon.getMaxHealth();
    }

    public MoveSet getMoveSet() {
        return effectedPokemon.getMoveSet();
    }

    public PokemonEntity getEntity() {
        return effectedPokemon.getEntity();
    }

    public BattleActor getActor() {
        return actor;
    }

    public void setActor(BattleActor actor) {
        this.actor = actor;
    }

    public boolean getGone() {
        return gone;
    }

    public boolean getWillBeSwitchedIn() {
        return willBeSwitchedIn;
    }

    public void setWillBeSwitchedIn(boolean willBeSwitchedIn) {
        this.willBeSwitchedIn = willBeSwitchedIn;
    }

    /** Stat stages (-6 to +6) gained in this battle, by stat. */
    public Map<Stat, Integer> getStatChanges() {
        return statChanges;
    }

    public HeldItemManager getHeldItemManager() {
        return NO_ITEM_MANAGER;
    }

    /** Able to come in: healthy, not gone, not already active and not already chosen. */
    public boolean canBeSentOut() {
        if (getHealth() <= 0 || gone || willBeSwitchedIn) return false;
        return actor == null || actor.getActivePokemon().stream().noneMatch(active -> active.getBattlePokemon() == this);
    }

    public List<Function1<PokemonEntity, Unit>> getPostBattleEntityOperations() {
        return postBattleEntityOperations;
    }

    public void setPostBattleEntityOperations(List<Function1<PokemonEntity, Unit>> operations) {
        this.postBattleEntityOperations = operations;
    }

    public static final class Companion {
        private Companion() {
        }

        /** A battler on a copy of the Pokemon with a new identity, so the battle cannot change it. */
        public BattlePokemon safeCopyOf(Pokemon pokemon) {
            Pokemon copy = pokemon.clone(true);
            return new BattlePokemon(copy, copy);
        }

        /** A battler on the Pokemon itself: what happens in battle stays on it. */
        public BattlePokemon playerOwned(Pokemon pokemon) {
            return new BattlePokemon(pokemon, pokemon);
        }
    }
}
