// Stand-in for Cobblemon's PokemonProperties: optional values that build or modify a Pokemon.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import java.util.LinkedHashSet;
import net.minecraft.server.level.ServerLevel;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PokemonProperties {
    private String species;
    private Integer level;
    private Boolean shiny;
    private String form;
    private Gender gender;
    private String nature;
    private String ability;
    private String pokeball;
    private String heldItem;
    private String teraType;
    private Integer dmaxLevel;
    private Boolean gmaxFactor;
    private Set<String> aspects = new LinkedHashSet<>();
    private IVs ivs;
    private EVs evs;
    private Float scaleModifier;

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String species) {
        this.species = species;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setShiny(Boolean shiny) {
        this.shiny = shiny;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setNature(String nature) {
        this.nature = nature;
    }

    public void setAbility(String ability) {
        this.ability = ability;
    }

    public void setPokeball(String pokeball) {
        this.pokeball = pokeball;
    }

    public void setHeldItem(String heldItem) {
        this.heldItem = heldItem;
    }

    public void setTeraType(String teraType) {
        this.teraType = teraType;
    }

    public void setDmaxLevel(Integer dmaxLevel) {
        this.dmaxLevel = dmaxLevel;
    }

    public void setGmaxFactor(Boolean gmaxFactor) {
        this.gmaxFactor = gmaxFactor;
    }

    public void setAspects(Set<String> aspects) {
        this.aspects = new LinkedHashSet<>(aspects);
    }

    public void setIvs(IVs ivs) {
        this.ivs = ivs;
    }

    public void setEvs(EVs evs) {
        this.evs = evs;
    }

    public void setScaleModifier(Float scaleModifier) {
        this.scaleModifier = scaleModifier;
    }

    private Species resolveSpecies() {
        if (species == null) return null;
        ResourceLocation id = ResourceLocation.tryParse(species.contains(":") ? species : "cobblemon:" + species.toLowerCase());
        Species found = id == null ? null : PokemonSpecies.getByIdentifier(id);
        return found != null ? found : PokemonSpecies.getByName(species);
    }

    /** Writes every value that is set onto the Pokemon. */
    public void apply(Pokemon pokemon) {
        Species resolved = resolveSpecies();
        if (resolved != null) pokemon.setSpecies(resolved);
        if (level != null) pokemon.setLevel(level);
        if (shiny != null) pokemon.setShiny(shiny);
        if (!aspects.isEmpty()) {
            Set<String> forced = new LinkedHashSet<>(pokemon.getForcedAspects());
            forced.addAll(aspects);
            pokemon.setForcedAspects(forced);
        }
        if (form != null && pokemon.getSpecies() != null) {
            FormData named = pokemon.getSpecies().getFormByName(form);
            if (named != null) pokemon.setForm(named);
        } else {
            pokemon.updateAspects();
            pokemon.updateForm();
        }
        if (gender != null) pokemon.setGender(gender);
        if (nature != null) {
            Nature found = Natures.getNature(nature);
            if (found != null) pokemon.setNature(found);
        }
        if (ability != null) {
            AbilityTemplate template = Abilities.get(ability);
            pokemon.setAbility((template != null ? template : Abilities.register(ability)).create(true));
        }
        if (pokeball != null) {
            PokeBall ball = PokeBalls.getPokeBall(ResourceLocation.tryParse(pokeball));
            if (ball != null) pokemon.setCaughtBall(ball);
        }
        if (heldItem != null) {
            ResourceLocation id = ResourceLocation.tryParse(heldItem.contains(":") ? heldItem : "minecraft:" + heldItem);
            Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
            if (item != null) pokemon.swapHeldItem(new ItemStack(item));
        }
        if (teraType != null) pokemon.setTeraType(teraType);
        if (dmaxLevel != null) pokemon.setDmaxLevel(dmaxLevel);
        if (gmaxFactor != null) pokemon.setGmaxFactor(gmaxFactor);
        if (ivs != null) {
            for (Stats stat : Stats.PERMANENT) if (ivs.get(stat) != null) pokemon.setIV(stat, ivs.get(stat));
        }
        if (evs != null) {
            for (Stats stat : Stats.PERMANENT) pokemon.setEV(stat, 0);
            for (Stats stat : Stats.PERMANENT) if (evs.get(stat) != null) pokemon.setEV(stat, evs.get(stat));
        }
        if (scaleModifier != null) pokemon.setScaleModifier(scaleModifier);
        pokemon.updateAspects();
    }

    /** A new Pokemon with these values as an entity in the level; null for an unknown species. */
    public PokemonEntity createEntity(ServerLevel level) {
        Pokemon pokemon = create();
        return pokemon == null ? null : new PokemonEntity(level, pokemon, CobblemonEntities.POKEMON);
    }

    /** A new Pokemon with these values, the rest filled by initialize; null for an unknown species. */
    public Pokemon create() {
        // For an unknown species this stub returns null, and so createEntity does too; Cobblemon's
        // create and createEntity always return a Pokemon or an entity.
        if (species != null && resolveSpecies() == null) return null;
        Pokemon pokemon = new Pokemon();
        if (pokemon.getSpecies() == null && resolveSpecies() == null) return null;
        apply(pokemon);
        pokemon.initialize();
        return pokemon;
    }
}
