/*
 * Adds a runtimeParty section to presentation playback JSON, with six slots each for the player
 * and the opponent. The three entry points differ only in where Pokémon come from: a live battle's
 * actors, a send-out where the opponent side shows just the incoming Pokémon and runtime bindings
 * are added, or a trainer preview built from the player's party and a round's party. All go
 * through document, which has snapshot fill each slot the presentation marks visible. The finished
 * string is passed through BattlePresentationData.checkedPlaybackJson.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.server.level.ServerPlayer;

/** Builds the live party snapshot added to battle presentation playback JSON. */
public final class BattlePresentationParty {
    public static String forBattle(
            BattlePresentationData data, PokemonBattle battle, ServerPlayer viewer) {
        // The viewer's actor is the player actor whose UUID list holds the viewer; the first other
        // actor in battle order becomes the opponent, and any further actors are ignored.
        BattleActor own = null;
        BattleActor other = null;
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PlayerBattleActor p && p.getPlayerUUIDs().contains(viewer.getUUID())) {
                own = actor;
            } else if (other == null) {
                other = actor;
            }
        }
        // Copied into final locals because the lambdas below may capture only effectively final
        // variables.
        final BattleActor ownActor = own;
        final BattleActor otherActor = other;
        return document(data, slot -> pokemon(ownActor, slot), slot -> pokemon(otherActor, slot));
    }

    public static String forSendout(
            BattlePresentationData data,
            PokemonBattle battle,
            ServerPlayer viewer,
            BattlePokemon incoming,
            int slot,
            int remaining) {
        BattleActor ownActor = null;
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PlayerBattleActor player
                    && player.getPlayerUUIDs().contains(viewer.getUUID())) {
                ownActor = actor;
            }
        }
        final BattleActor own = ownActor;
        // The opponent side shows only the incoming Pokémon in slot 0, with all other slots empty;
        // the document is parsed back so the bindings can be added before the final check.
        JsonObject root = JsonParser.parseString(document(
                        data, ownSlot -> pokemon(own, ownSlot), ownSlot -> ownSlot == 0 ? incoming.getEffectedPokemon() : null))
                .getAsJsonObject();
        JsonObject bindings = new JsonObject();
        bindings.addProperty(
                "pokemon_name", incoming.getEffectedPokemon().getDisplayName(false).getString());
        // slot and remaining are written as given, with no range check here.
        bindings.addProperty("party_slot", slot);
        bindings.addProperty("remaining_pokemon", remaining);
        root.add("runtimeBindings", bindings);
        return BattlePresentationData.checkedPlaybackJson(root.toString());
    }

    public static String forTrainer(
            BattlePresentationData data, ServerPlayer player, CobbleTrainerRound round) {
        // Player slots come straight from the player's party; opponent slots at or past the
        // round's party size are empty, and preview Pokémon are built anew on each call.
        return document(
                data,
                slot -> PlayerExtensionsKt.party(player).get(slot),
                slot -> slot < round.party().size()
                        ? CobblePokemonFactory.createPreview(round.party().get(slot))
                        : null);
    }

    /**
     * Null for a missing actor or for a slot past the end of the actor's Pokémon list; snapshot
     * writes that as JSON null.
     */
    private static Pokemon pokemon(BattleActor actor, int slot) {
        return actor != null && slot < actor.getPokemonList().size()
                ? actor.getPokemonList().get(slot).getEffectedPokemon()
                : null;
    }

    static String document(
            BattlePresentationData data,
            IntFunction<Pokemon> own,
            IntFunction<Pokemon> other) {
        // Starts from the presentation's own JSON and adds runtimeParty holding the player and
        // opponent arrays.
        JsonObject root = data.toJsonObject();
        JsonObject party = new JsonObject();
        party.add("player", snapshot(data.actors().playerParty(), own));
        party.add("opponent", snapshot(data.actors().opponentParty(), other));
        root.add("runtimeParty", party);
        return BattlePresentationData.checkedPlaybackJson(root.toString());
    }

    private static JsonArray snapshot(
            List<BattlePresentationData.Actor> slots, IntFunction<Pokemon> source) {
        JsonArray array = new JsonArray();
        // Always emits six entries and reads slots at indexes 0 to 5, so the slot list must hold
        // at least six entries.
        for (int index = 0; index < 6; index++) {
            JsonElement visual = JsonNull.INSTANCE;
            // Hidden slots stay null without calling the source, so no Pokémon is looked up or
            // built for them.
            if (slots.get(index).visible()) {
                try {
                    Pokemon pokemon = source.apply(index);
                    if (pokemon != null) {
                        JsonObject value = new JsonObject();
                        value.addProperty("species", pokemon.getSpecies().getResourceIdentifier().toString());
                        value.addProperty("shiny", pokemon.getShiny());
                        value.addProperty("gender", pokemon.getGender().name());
                        JsonArray aspects = new JsonArray();
                        // Keeps the first 32 aspects in set order, drops names over 96 characters,
                        // then sorts them so the output does not depend on set order; with 40
                        // aspects, the last 8 are never considered.
                        pokemon.getAspects().stream()
                                .limit(32)
                                .filter(a -> a.length() <= 96)
                                .sorted()
                                .forEach(aspects::add);
                        value.add("aspects", aspects);
                        visual = value;
                    }
                } catch (RuntimeException | LinkageError failure) {
                    // A failing slot is logged at debug level and left null, so one bad Pokémon
                    // does not spoil the whole document; the logged slot number is 1-based.
                    CobbleNpcMod.LOGGER.debug("Presentation party slot {} unavailable", index + 1, failure);
                }
            }
            array.add(visual);
        }
        return array;
    }

    private BattlePresentationParty() {}
}
