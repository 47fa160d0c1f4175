// Stand-in for Cobblemon's EmptyPokeBallEntity: a thrown ball, with its type and aspects.
package com.cobblemon.mod.common.entity.pokeball;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.pokeball.PokeBall;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class EmptyPokeBallEntity extends Entity {
    /** No Cobblemon entity types are registered, so the ball has a type of its own. */
    private static final EntityType<EmptyPokeBallEntity> TYPE =
            EntityType.Builder.<EmptyPokeBallEntity>of((type, level) -> new EmptyPokeBallEntity(level), MobCategory.MISC)
                    .sized(0.4F, 0.4F).build("empty_pokeball");

    private PokeBall pokeBall = PokeBalls.getPokeBall();
    private final Set<String> aspects = new LinkedHashSet<>();
    private final PosableState delegate = new PosableState();

    public EmptyPokeBallEntity(Level world) {
        super(TYPE, world);
    }

    public PokeBall getPokeBall() {
        return pokeBall;
    }

    public void setPokeBall(PokeBall pokeBall) {
        this.pokeBall = pokeBall;
    }

    public Set<String> getAspects() {
        return aspects;
    }

    /** The ball's pose state on the client. */
    public Object getDelegate() {
        return delegate;
    }
}
