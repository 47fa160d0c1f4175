/*
 * Computes the send-out position for a Pokémon of a custom NPC trainer, or null when no position
 * fits. The target is the actor's initial position plus the configured offset. In multi-Pokémon
 * formats it is spread sideways along the send-out yaw. The result is rejected if the Pokémon's
 * scaled hitbox would leave the build height, cross the world border, collide in the world, or
 * overlap the NPC or any entity-backed battle actor.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TrainerPokemonPositioning {
    private TrainerPokemonPositioning() {}

    public static Vec3 resolve(ActiveBattlePokemon active) {
        // Only custom trainer actors with send-out enabled and a bound battle Pokémon get a
        // position.
        if (!(active.getActor() instanceof CustomNpcTrainerBattleActor actor)
                || !actor.pokemonSendout().enabled() || active.getBattlePokemon() == null) return null;
        Entity npc = actor.getEntity();
        if (!(npc.level() instanceof ServerLevel world) || npc.isRemoved()) return null;

        CobbleTrainerOptions.PokemonSendout config = actor.pokemonSendout();
        Vec3 target = actor.getInitialPos().add(
                config.offsetX(),
                config.offsetY(),
                config.offsetZ()
        );
        int count = active.getBattle().getFormat().getBattleType().getPokemonPerSide();
        if (count > 1) {
            int index = actor.getActivePokemon().indexOf(active);
            if (index < 0) return null;
            // Spacing is the widest scaled hitbox in the party plus 1. Widths 0.6 and 1.4 give
            // 2.4.
            double spacing = actor.getPokemonList().stream()
                    .mapToDouble(p -> width(p.getEffectedPokemon()))
                    .max()
                    .orElse(1.0) + 1.0;
            double yaw = Math.toRadians(actor.sendoutYaw());
            // Centers the slots on the target: with count 2 and spacing 2.4, index 0 sits at -1.2
            // and index 1 at +1.2.
            double offset = (index - (count - 1) / 2.0) * spacing;
            // The sideways direction is (cos yaw, sin yaw), with sendoutYaw converted from
            // degrees.
            target = target.add(Math.cos(yaw) * offset, 0.0, Math.sin(yaw) * offset);
        }

        Pokemon pokemon = active.getBattlePokemon().getEffectedPokemon();
        double width = width(pokemon);
        double height = pokemon.getForm().getHitbox().height() * scale(pokemon);
        // Non-finite or non-positive sizes reject the position instead of building a degenerate
        // box.
        if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0.0 || height <= 0.0) return null;
        // The box is centered horizontally on the target, with its bottom at the target's y.
        AABB box = new AABB(
                target.x - width / 2.0, target.y, target.z - width / 2.0,
                target.x + width / 2.0, target.y + height, target.z + width / 2.0
        );
        if (box.minY < world.getMinBuildHeight() || box.maxY > world.getMaxBuildHeight()
                || !world.getWorldBorder().isWithinBounds(box)
                || !world.noCollision(npc, box)
                || box.intersects(npc.getBoundingBox())) return null;
        // Each entity-backed participant, including the opponent, must be clear of the box.
        for (BattleActor participant : active.getBattle().getActors()) {
            if (participant instanceof EntityBackedBattleActor<?> backed
                    && backed.getEntity() != null
                    && box.intersects(backed.getEntity().getBoundingBox())) return null;
        }
        return target;
    }

    private static double width(Pokemon pokemon) {
        return pokemon.getForm().getHitbox().width() * scale(pokemon);
    }

    private static double scale(Pokemon pokemon) {
        // Effective scale is the form's base scale times the Pokémon's scale modifier.
        return pokemon.getForm().getBaseScale() * pokemon.getScaleModifier();
    }
}
