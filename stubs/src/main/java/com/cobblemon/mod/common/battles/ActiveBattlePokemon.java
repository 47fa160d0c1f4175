// Stand-in for Cobblemon's ActiveBattlePokemon: one active slot of an actor and the battler in it.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class ActiveBattlePokemon implements Targetable {
    private final BattleActor actor;
    private BattlePokemon battlePokemon;

    public ActiveBattlePokemon(BattleActor actor, BattlePokemon battlePokemon) {
        this.actor = actor;
        this.battlePokemon = battlePokemon;
    }

    public BattleActor getActor() {
        return actor;
    }

    public BattlePokemon getBattlePokemon() {
        return battlePokemon;
    }

    public void setBattlePokemon(BattlePokemon battlePokemon) {
        this.battlePokemon = battlePokemon;
    }

    public BattleSide getSide() {
        return actor.getSide();
    }

    public PokemonBattle getBattle() {
        return actor.getBattle();
    }

    @Override
    public boolean hasPokemon() {
        return battlePokemon != null;
    }

    public boolean isAlive() {
        return battlePokemon != null && battlePokemon.getHealth() > 0;
    }

    public boolean isGone() {
        return battlePokemon == null || battlePokemon.getGone();
    }

    /** Actor position and slot letter, e.g. "p2b" for the second slot of the second actor. */
    @Override
    public String getPNX() {
        return actor.getShowdownId() + (char) ('a' + actor.getActivePokemon().indexOf(this));
    }

    @Override
    public boolean isAllied(Targetable other) {
        return other instanceof ActiveBattlePokemon active && active.getSide() == getSide();
    }

    @Override
    public List<Targetable> getAllActivePokemon() {
        List<Targetable> all = new ArrayList<>();
        PokemonBattle battle = getBattle();
        if (battle == null) return all;
        all.addAll(battle.getSide1().getActivePokemon());
        all.addAll(battle.getSide2().getActivePokemon());
        return all;
    }

    private int position() {
        return getSide().getActivePokemon().indexOf(this);
    }

    /** Slots next to this one: neighbouring allies, and foes facing this slot or its neighbours. */
    public List<Targetable> getAdjacent() {
        List<Targetable> result = new ArrayList<>();
        List<ActiveBattlePokemon> allies = getSide().getActivePokemon();
        int here = position();
        for (int i = 0; i < allies.size(); i++) if (Math.abs(i - here) == 1) result.add(allies.get(i));
        result.addAll(getAdjacentOpponents());
        return result;
    }

    public List<Targetable> getAdjacentOpponents() {
        List<Targetable> result = new ArrayList<>();
        List<ActiveBattlePokemon> foes = getSide().getOppositeSide().getActivePokemon();
        int here = position();
        int size = Math.max(foes.size(), getSide().getActivePokemon().size());
        for (int j = 0; j < foes.size(); j++) if (Math.abs(here - (size - 1 - j)) <= 1) result.add(foes.get(j));
        return result;
    }

    /** The slots a spread move of the given target kind hits; null for kinds that hit no slots. */
    public List<Targetable> getMultiTargetList(MoveTarget target) {
        return switch (target) {
            case allAdjacentFoes -> getAdjacentOpponents();
            case allAdjacent -> getAdjacent();
            case all -> getAllActivePokemon();
            case foeSide -> new ArrayList<>(getSide().getOppositeSide().getActivePokemon());
            case allySide, allies -> new ArrayList<>(getSide().getActivePokemon());
            default -> null;
        };
    }

    /** Where the battler is sent out: beside the actor's entity, when it has one. */
    public Vec3 getSendOutPosition() {
        return actor instanceof com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor<?> backed
                && backed.getEntity() != null ? backed.getEntity().position() : null;
    }
}
