/*
 * Gathers into one place the client lookups of an NPC's trainer data and its shop, healing and
 * starter-selector bindings, each passing the entity to that type's fromNpc factory and returning
 * the result unchanged.
 */
package net.pelrevel.cobblenpc.client;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyBinding;
import net.pelrevel.cobblenpc.pokemart.PokeMartBinding;
import net.pelrevel.cobblenpc.starter.StarterSelectorBinding;
import net.minecraft.world.entity.LivingEntity;

final class OptionalNpcClientBindings {
    private OptionalNpcClientBindings() {
    }

    static CobbleTrainerData trainer(LivingEntity entity) {
        return CobbleTrainerData.fromNpc(entity);
    }

    static PokeMartBinding pokeMart(LivingEntity entity) {
        return PokeMartBinding.fromNpc(entity);
    }

    static NurseJoyBinding nurseJoy(LivingEntity entity) {
        return NurseJoyBinding.fromNpc(entity);
    }

    static StarterSelectorBinding starter(LivingEntity entity) {
        return StarterSelectorBinding.fromNpc(entity);
    }
}
