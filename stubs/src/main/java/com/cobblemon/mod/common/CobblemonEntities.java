// Stand-in for Cobblemon's CobblemonEntities: Cobblemon's entity types, registered as cobblemon:pokemon and cobblemon:npc.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class CobblemonEntities {
    public static final EntityType<PokemonEntity> POKEMON = register("pokemon",
            EntityType.Builder.<PokemonEntity>of(PokemonEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F));
    public static final EntityType<NPCEntity> NPC = register("npc",
            EntityType.Builder.<NPCEntity>of(NPCEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F));

    private CobblemonEntities() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(id.toString()));
    }
}
