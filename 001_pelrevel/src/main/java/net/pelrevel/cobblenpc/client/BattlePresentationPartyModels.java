/*
 * Creates and caches client-side Pokémon entities for two six-slot parties shown on a battle
 * presentation. The constructor keeps the runtimeParty object from a JSON string. models lazily
 * builds an entity for each visible slot, either from that data or from fixed demo species in
 * preview mode, and reuses it until the slot is hidden, the client level changes, or clear runs.
 * tick advances every cached entity.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

final class BattlePresentationPartyModels {
    private final JsonObject source;
    private final Entity[] player = new Entity[6];
    private final Entity[] opponent = new Entity[6];
    private Object world;
    private final boolean preview;

    /**
     * Malformed JSON, a non-object root, or a missing runtimeParty leaves source empty, so later
     * lookups find no parties and no entities are built.
     */
    BattlePresentationPartyModels(String json, boolean preview) {
        this.preview = preview;
        JsonObject parsed = new JsonObject();
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("runtimeParty")) parsed = root.getAsJsonObject("runtimeParty");
        } catch (RuntimeException ignored) {
        }
        source = parsed;
    }

    Entity[] models(boolean other, BattlePresentationData presentation) {
        Minecraft minecraft = Minecraft.getInstance();
        // Entities are created against a level, so switching to a different level instance
        // (compared by identity) drops both caches first.
        if (minecraft.level != world) {
            clear();
            world = minecraft.level;
        }
        Entity[] cache = other ? opponent : player;
        // Without a level nothing is built; after a level change the returned array is empty.
        if (minecraft.level == null) return cache;
        List<BattlePresentationData.Actor> actors = other ? presentation.actors().opponentParty()
                : presentation.actors().playerParty();
        // The actors list must hold at least six entries, because get(slot) runs outside the try.
        for (int slot = 0; slot < 6; slot++) {
            if (!actors.get(slot).visible()) {
                cache[slot] = null;
                continue;
            }
            // An existing entity is kept so it retains its ticked state across frames.
            if (cache[slot] != null) continue;
            // Any failure while building, such as a bad species string, an unknown gender name
            // passed to Gender.valueOf, or a linkage error, leaves the slot null, and the next
            // call retries it.
            try {
                JsonObject visual;
                if (preview) {
                    visual = new JsonObject();
                    String[] demo = {"pikachu", "eevee", "bulbasaur", "charmander", "squirtle", "pidgey"};
                    visual.addProperty("species", "cobblemon:" + demo[slot]);
                } else {
                    JsonArray party = source.getAsJsonArray(other ? "opponent" : "player");
                    // Missing or short party arrays and non-object entries leave the slot empty.
                    if (party == null || slot >= party.size() || !party.get(slot).isJsonObject()) continue;
                    visual = party.get(slot).getAsJsonObject();
                }
                ResourceLocation id = ResourceLocation.tryParse(visual.get("species").getAsString());
                Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
                if (species == null) continue;
                Pokemon pokemon = new Pokemon();
                pokemon.setClient$common(true);
                pokemon.setSpecies(species);
                pokemon.setLevel(50);
                if (visual.has("shiny")) pokemon.setShiny(visual.get("shiny").getAsBoolean());
                if (visual.has("gender")) pokemon.setGender(Gender.valueOf(visual.get("gender").getAsString()));
                Set<String> aspects = new LinkedHashSet<>();
                if (visual.has("aspects")) {
                    for (JsonElement aspect : visual.getAsJsonArray("aspects")) {
                        // At most 32 aspects are accepted, each at most 96 characters long;
                        // non-primitives are skipped and duplicates collapse in the set.
                        if (aspects.size() == 32) break;
                        if (aspect.isJsonPrimitive() && aspect.getAsString().length() <= 96)
                            aspects.add(aspect.getAsString());
                    }
                }
                pokemon.setForcedAspects(aspects);
                pokemon.initialize();
                pokemon.updateAspects();
                pokemon.updateForm();
                PokemonEntity entity = new PokemonEntity(minecraft.level, pokemon, CobblemonEntities.POKEMON);
                entity.setNoGravity(true);
                entity.setCustomNameVisible(false);
                cache[slot] = entity;
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return cache;
    }

    /**
     * Each model ticks in its own try, so one failing entity does not stop the others.
     */
    void tick() {
        for (Entity[] models : List.of(player, opponent))
            for (Entity model : models)
                if (model != null) try {
                    model.tick();
                } catch (RuntimeException | LinkageError ignored) {
                }
    }

    void clear() {
        Arrays.fill(player, null);
        Arrays.fill(opponent, null);
        // Resetting world makes the next models call record the current level again.
        world = null;
    }
}
