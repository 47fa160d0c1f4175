// Stand-in for Cobblemon's CobblemonEntities: Cobblemon's entity types.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class CobblemonEntities {
    public static final EntityType<PokemonEntity> POKEMON =
            EntityType.Builder.<PokemonEntity>of(PokemonEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F).build("pokemon");
    public static final EntityType<NPCEntity> NPC =
            EntityType.Builder.<NPCEntity>of(NPCEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("npc");

    private CobblemonEntities() {
    }
}
