// Stand-in for Cobblemon's PokemonEntity: a Pokemon in the world, holding its Pokemon and battle id.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class PokemonEntity extends PathfinderMob {
    private static final EntityDataAccessor<Set<String>> ASPECTS =
            SynchedEntityData.defineId(PokemonEntity.class, new EntityDataSerializer<Set<String>>() { });

    private Pokemon pokemon;
    private UUID battleId;
    private final PokemonSideDelegate delegate;

    public PokemonEntity(Level world, Pokemon pokemon, EntityType<? extends PokemonEntity> type) {
        super(type, world);
        this.pokemon = pokemon;
        this.delegate = world.isClientSide() ? new PokemonClientDelegate() : new PokemonServerDelegate();
        this.delegate.initialize(this);
        if (pokemon != null) {
            pokemon.setEntity(this);
            getEntityData().set(ASPECTS, Set.copyOf(pokemon.getAspects()));
        }
    }

    /** Made by the entity type: no Pokemon until one is given. */
    public PokemonEntity(EntityType<? extends PokemonEntity> type, Level world) {
        this(world, null, type);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ASPECTS, Set.of());
    }

    /** The synched aspects of the entity, which the client renders. */
    public static EntityDataAccessor<Set<String>> getASPECTS() {
        return ASPECTS;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public PokemonSideDelegate getDelegate() {
        return delegate;
    }

    public UUID getBattleId() {
        return battleId;
    }

    public void setBattleId(UUID battleId) {
        this.battleId = battleId;
    }

    public boolean isBattling() {
        return battleId != null;
    }

    /** Busy while battling. */
    public boolean isBusy() {
        return isBattling();
    }

    /** Returns the Pokemon to its ball: the entity leaves the world. */
    public void recallWithAnimation() {
        if (pokemon != null && pokemon.getEntity() == this) pokemon.setEntity(null);
        discard();
    }
}
