/*
 * Keeps a single client-side Bulbasaur entity for previews, tied to the current client level.
 * entity() builds it on first use and rebuilds it when the level changes or the entity is removed.
 * tick() advances it in real time in 50 ms steps, and clear() forgets it.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

final class BattlePresentationPreviewPokemon {
    static final String DEFAULT_SPECIES = "cobblemon:bulbasaur";
    private PokemonEntity entity; private Level world; private long lastTickMillis;

    /**
     * Returns null when there is no level or creation fails. The species is looked up by
     * identifier, with a name lookup as fallback.
     */
    Entity entity(Minecraft client) {
        Level world = client == null ? null : client.level;
        if (world == null) { clear(); return null; }
        if (entity != null && this.world == world && !entity.isRemoved()) return entity;
        clear();
        try {
            ResourceLocation id = ResourceLocation.tryParse(DEFAULT_SPECIES);
            Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
            if (species == null) species = PokemonSpecies.getByName("bulbasaur");
            if (species == null) return null;
            Pokemon pokemon = new Pokemon(); pokemon.setClient$common(true); pokemon.setSpecies(species); pokemon.setLevel(50); pokemon.initialize();
            PokemonEntity created = new PokemonEntity(world, pokemon, CobblemonEntities.POKEMON);
            // Gravity is off, and the tick clock starts at creation time.
            created.setNoGravity(true); created.setCustomNameVisible(false); entity = created; this.world = world; lastTickMillis = System.currentTimeMillis();
            return entity;
        } catch (Throwable failed) { clear(); return null; }
    }

    void tick(Minecraft client) {
        Entity current = entity(client);
        if (!(current instanceof PokemonEntity live)) return;
        long now = System.currentTimeMillis(); if (lastTickMillis == 0L) lastTickMillis = now;
        // At most 4 steps per call, each worth 50 ms. After 120 ms, 2 steps run and the clock
        // moves 100 ms, carrying 20 ms over. After a 1000 ms pause, only 200 ms is consumed, and
        // later calls keep catching up 4 steps at a time. A failing tick ends the loop early, but
        // the clock still advances by every step.
        int steps = Math.max(0, Math.min(4, (int)((now - lastTickMillis) / 50L)));
        for (int i = 0; i < steps; i++) try { live.tick(); } catch (Throwable ignored) { break; }
        if (steps > 0) lastTickMillis += steps * 50L;
    }

    void clear() { entity = null; world = null; lastTickMillis = 0L; }
}
