/*
 * Links Cobblemon captures to quest objectives of this capture type. register installs the
 * objective type, a progress function for external quest events, and a validator for objective
 * targets. Before a capture, markOrigin tags the Pokemon's persistent data with the NPC, player
 * and trainer key. When the capture happens, captured reads that tag and hides the NPC. It then
 * records the capture and sends the capture facts as an external event whose key is TYPE, a "|"
 * and the encoded PokemonCaptureTarget. The progress function decodes those facts again and
 * matches them against each objective's target.
 */
package net.pelrevel.cobblenpc.quest;

import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcBattleStarter;
import net.pelrevel.cobblenpc.CobbleNpcLifecycle;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.api.QuestObjectiveType;
import net.pelrevel.dce.core.api.QuestObjectiveTypeRegistry;
import net.pelrevel.dce.core.api.QuestObjectiveValidationRegistry;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestObjectiveRuntimeRegistry;
import net.pelrevel.dce.core.quest.QuestProgressEvent;
import net.pelrevel.dce.core.quest.QuestProgressService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class PokemonCaptureQuestBridge {

    /**
     * Serves as the objective type id and as the prefix of external event keys, so one constant
     * ties the registrations to the events sent by captured.
     */
    public static final String TYPE = "cobble_npc:pokemon_capture";
    /**
     * Persistent-data key written by markOrigin; captured treats any Pokemon carrying it as an NPC
     * capture.
     */
    private static final String ORIGIN = "cobble_npc:quest_capture_origin";
    /**
     * Persistent-data key holding the player, the reserved ticket and the encoded facts for one
     * capture.
     */
    private static final String RECEIPT = "cobble_npc:quest_capture_receipt";

    private PokemonCaptureQuestBridge() {}

    public static void register() {
        QuestObjectiveTypeRegistry.register(new QuestObjectiveType(TYPE, "quest.cobble_npc.pokemon_capture",
                "quest.cobble_npc.pokemon_capture.description", 510));
        // Returns the objective's new progress count and is only subscribed to EXTERNAL events.
        QuestObjectiveRuntimeRegistry.register(TYPE, Set.of(QuestProgressEvent.Kind.EXTERNAL),
                (player, objective, current, event) -> {
                    // External events from other types arrive here too, and their keys leave
                    // progress unchanged.
                    if (!event.key().startsWith(TYPE + "|")) {
                        return current;
                    }
                    try {
                        // Skips the "TYPE|" prefix; a malformed Base64 or JSON tail throws and
                        // ends up in the catch below.
                        PokemonCaptureTarget facts = PokemonCaptureTarget.decode(
                                event.key().substring(TYPE.length() + 1));
                        // In npc mode the trainer must still be registered with
                        // TrainerQuestBridge, otherwise the capture counts for nothing; the mode
                        // defaults to species.
                        if ("npc".equals(QuestJson.string(objective.target(), "mode", "species"))
                                && !TrainerQuestBridge.registered(facts.trainerKey())) {
                            return current;
                        }
                        // Adds one but never goes past required: with required 3, current 2
                        // becomes 3 and current 3 stays 3.
                        return facts.matches(objective.target())
                                ? Math.min(objective.required(), current + 1L)
                                : current;
                    } catch (RuntimeException invalid) {
                        return current;
                    }
                });
        // Checks every field and reports each problem at its own JSON path rather than stopping at
        // the first.
        QuestObjectiveValidationRegistry.register(TYPE, (objective, path, report) -> {
            JsonObject target = objective.target();
            String mode = QuestJson.string(target, "mode", "species");
            if (!Set.of("npc", "species").contains(mode)) {
                report.error(path + ".target.mode", "Invalid capture target mode.");
            }
            if ("npc".equals(mode) && !TrainerRegistry.validKey(QuestJson.string(target, "trainerKey", ""))) {
                report.error(path + ".target.trainerKey", "Select a registered Pokemon Itself NPC ID.");
            }
            if (!Set.of("any", "regular", "npc").contains(QuestJson.string(target, "source", "any"))) {
                report.error(path + ".target.source", "Invalid capture source.");
            }
            // Normalised first, so "Pikachu" is checked as "cobblemon:pikachu"; an empty species
            // means any species and passes.
            String species = PokemonCaptureTarget.speciesId(QuestJson.string(target, "species", ""));
            if (!species.isEmpty() && !species.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                report.error(path + ".target.species", "Invalid Pokemon species ID.");
            }
            // Npc mode only matches captures tagged by markOrigin, while the regular source
            // rejects them, so this pair could never match.
            if ("npc".equals(mode) && "regular".equals(QuestJson.string(target, "source", "any"))) {
                report.error(path + ".target.source", "An NPC capture cannot require an ordinary Pokemon.");
            }
        });
    }

    /**
     * Replaces any earlier tag on the same Pokemon; a null trainer key is stored as an empty
     * string.
     */
    public static void markOrigin(Pokemon pokemon, UUID npc, UUID player, String trainerKey) {
        CompoundTag origin = new CompoundTag();
        origin.putUUID("Npc", npc);
        origin.putUUID("Player", player);
        origin.putString("TrainerKey", trainerKey == null ? "" : trainerKey);
        pokemon.getPersistentData().put(ORIGIN, origin);
    }

    /**
     * Gathers the capture facts on the calling thread, then runs delivery on the server thread.
     */
    public static void captured(PokemonCapturedEvent event) {
        ServerPlayer player = event.getPlayer();
        Pokemon pokemon = event.getPokemon();
        // getCompound yields an empty compound when the tag is absent, so origin.hasUUID is false
        // for ordinary captures; the copy keeps the lambda off the live tag.
        CompoundTag origin = pokemon.getPersistentData().getCompound(ORIGIN).copy();
        // The npc flag depends only on the tag being present, even when the tag lacks an Npc UUID.
        PokemonCaptureTarget facts = new PokemonCaptureTarget(
                pokemon.getUuid().toString(),
                pokemon.getSpecies().getResourceIdentifier().toString(),
                pokemon.getForm().getName(),
                pokemon.getPersistentData().contains(ORIGIN),
                origin.getString("TrainerKey"));
        Runnable delivery = () -> {
            try {
                // Searches every loaded level and hides the first living entity with the tagged
                // UUID, then records the capture whether or not it was found.
                if (facts.npc() && origin.hasUUID("Npc")) {
                    for (ServerLevel world : player.getServer().getAllLevels()) {
                        Entity actor = world.getEntity(origin.getUUID("Npc"));
                        if (actor instanceof LivingEntity living) {
                            CobbleNpcLifecycle.hide(living);
                            break;
                        }
                    }
                    CobbleNpcBattleStarter.recordPokemonCapture(player, pokemon.getUuid());
                }
                // The receipt is stored once so the same capture reuses its reserved ticket.
                CompoundTag persistent = pokemon.getPersistentData();
                // When the receipt is absent this is a fresh empty compound, filled and stored
                // only on first delivery.
                CompoundTag receipt = persistent.getCompound(RECEIPT);
                if (!persistent.contains(RECEIPT)) {
                    receipt.putUUID("Player", player.getUUID());
                    receipt.putLong("Ticket", QuestProgressService.reserveExternalEvent(player, TYPE));
                    receipt.putString("Facts", facts.encode());
                    persistent.put(RECEIPT, receipt);
                }
                // Only the player named in the stored receipt advances; a later delivery of the
                // same Pokemon for another player is ignored.
                if (receipt.hasUUID("Player") && receipt.getUUID("Player").equals(player.getUUID())) {
                    QuestProgressService.processExternalEvent(player, TYPE, receipt.getLong("Ticket"),
                            receipt.getString("Facts"), null);
                }
            } catch (RuntimeException failure) {
                CobbleNpcMod.LOGGER.error("Pokemon capture quest delivery failed for {}",
                        player.getUUID(), failure);
            }
        };
        // Runs at once on the server thread, otherwise queues the work there so world and quest
        // state are changed only from that thread.
        if (player.getServer().isSameThread()) {
            delivery.run();
        } else {
            player.getServer().execute(delivery);
        }
    }
}
