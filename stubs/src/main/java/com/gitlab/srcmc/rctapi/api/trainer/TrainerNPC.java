// Stand-in for RCT API's TrainerNPC: a trainer built from a TrainerModel, optionally bound to an entity.
package com.gitlab.srcmc.rctapi.api.trainer;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import com.google.gson.JsonElement;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class TrainerNPC extends Trainer {
    private final TrainerModel model;
    private LivingEntity entity;

    public TrainerNPC(String id, TrainerModel model) {
        super(id);
        this.model = model;
    }

    public TrainerModel getModel() {
        return model;
    }

    public void setEntity(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    /** The model's name text; the trainer id when the model names nobody. */
    public Component getName() {
        JsonElement name = model.name;
        if (name != null && name.isJsonPrimitive()) {
            return Component.literal(name.getAsString());
        }
        if (name != null && name.isJsonObject() && name.getAsJsonObject().has("text")) {
            return Component.literal(name.getAsJsonObject().get("text").getAsString());
        }
        if (name != null && name.isJsonObject() && name.getAsJsonObject().has("translate")) {
            return Component.translatable(name.getAsJsonObject().get("translate").getAsString());
        }
        return Component.literal(getId());
    }

    /** Each team entry becomes a Pokémon of its species, level and shininess. */
    @Override
    public Pokemon[] getTeam() {
        List<Pokemon> team = new ArrayList<>();
        for (TrainerModel.PokemonModel entry : model.team) {
            if (entry == null || entry.species == null || entry.species.isBlank()) {
                continue;
            }
            PokemonProperties properties = new PokemonProperties();
            String species = entry.species;
            properties.setSpecies(species.contains(":") ? species.substring(species.indexOf(':') + 1) : species);
            properties.setLevel(entry.level);
            properties.setShiny(entry.shiny);
            // Gender, nature, ability, moveset, aspects and held item from the model are dropped
            // here, though RCT API applies them to each Pokémon.
            Pokemon pokemon = properties.create();
            if (pokemon != null) {
                team.add(pokemon);
            }
        }
        return team.toArray(Pokemon[]::new);
    }
}
