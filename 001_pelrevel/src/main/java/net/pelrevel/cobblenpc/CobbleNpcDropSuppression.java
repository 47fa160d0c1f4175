/*
 * Decides whether a Pokémon entity's drops should be suppressed.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

public final class CobbleNpcDropSuppression {
    private CobbleNpcDropSuppression() {
    }

    public static boolean shouldSuppress(PokemonEntity entity) {
        // Owned entities that are protected never suppress drops; otherwise either an ownership
        // claim or the temporary-battle marker is enough.
        return entity != null
                && !CobbleNpcTemporaryBattlePokemon.protectOwned(entity)
                && shouldSuppress(CobbleNpcOwnedPokemonDrops.isOwned(entity.getUUID()),
                CobbleNpcTemporaryBattlePokemon.suppressesDrops(entity));
    }

    static boolean shouldSuppress(boolean claimedEntity, boolean persistentMarker) {
        return claimedEntity || persistentMarker;
    }
}
