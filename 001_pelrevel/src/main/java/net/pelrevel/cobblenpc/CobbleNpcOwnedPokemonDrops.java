/*
 * Keeps a thread-safe set of Pokémon entity UUIDs claimed as NPC-owned and cancels Cobblemon loot
 * drops that CobbleNpcDropSuppression marks for suppression. Cancelling happens only after
 * register subscribes the handler; claim and release take entities or UUIDs and ignore null.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CobbleNpcOwnedPokemonDrops {
    /**
     * The concurrent key set lets claim, release and isOwned be called from any thread without
     * outside locking.
     */
    private static final Set<UUID> OWNED_ENTITIES = ConcurrentHashMap.newKeySet();

    private CobbleNpcOwnedPokemonDrops() {}

    static void register() {
        CobblemonEvents.LOOT_DROPPED.subscribe(CobbleNpcOwnedPokemonDrops::onLootDropped);
    }

    static void claim(PokemonEntity entity) {
        if (entity != null) {
            claim(entity.getUUID());
        }
    }

    static void claim(UUID entityUuid) {
        if (entityUuid != null) {
            OWNED_ENTITIES.add(entityUuid);
        }
    }

    static void release(PokemonEntity entity) {
        if (entity != null) {
            release(entity.getUUID());
        }
    }

    static void release(UUID entityUuid) {
        if (entityUuid != null) {
            OWNED_ENTITIES.remove(entityUuid);
        }
    }

    static boolean isOwned(UUID entityUuid) {
        return entityUuid != null && OWNED_ENTITIES.contains(entityUuid);
    }

    /**
     * clear drops every claim at once, so isOwned returns false for all UUIDs until entities are
     * claimed again.
     */
    static void clear() { OWNED_ENTITIES.clear(); }

    private static void onLootDropped(LootDroppedEvent event) {
        if (event.getEntity() instanceof PokemonEntity pokemonEntity && CobbleNpcDropSuppression.shouldSuppress(pokemonEntity))
            event.cancel();
    }
}
