/*
 * Defines the "cobble_npc:trainer_victory" quest objective and feeds it from trainer battles.
 * register installs the objective's metadata, progress function and validator with the quest core.
 * capture reserves an external event ticket when a battle starts against an enabled, registered
 * trainer. victory later spends that ticket with the captured trainer key. registered checks a key
 * against the current registry snapshot and treats read errors as unregistered.
 */
package net.pelrevel.cobblenpc.quest;

import java.io.IOException;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.dce.core.api.QuestObjectiveType;
import net.pelrevel.dce.core.api.QuestObjectiveTypeRegistry;
import net.pelrevel.dce.core.api.QuestObjectiveValidationRegistry;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestObjectiveRuntimeRegistry;
import net.pelrevel.dce.core.quest.QuestProgressEvent;
import net.pelrevel.dce.core.quest.QuestProgressService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Quest objective bridge for trainer victories. */
public final class TrainerQuestBridge {
    public static final String TYPE = "cobble_npc:trainer_victory";

    private TrainerQuestBridge() {}

    public static void register() {
        QuestObjectiveTypeRegistry.register(new QuestObjectiveType(TYPE,
            "quest.cobble_npc.trainer_victory", "quest.cobble_npc.trainer_victory.description", 500));
        // Progress moves only on EXTERNAL events whose key is TYPE + "|" + the objective's
        // trainerKey, adding one and capping at required. For example, required 3 and current 3
        // stays 3. Any other event returns current unchanged.
        QuestObjectiveRuntimeRegistry.register(TYPE, Set.of(QuestProgressEvent.Kind.EXTERNAL), (player, objective, current, event) ->
            event.kind() == QuestProgressEvent.Kind.EXTERNAL
                && TrainerRegistry.validKey(QuestJson.string(objective.target(), "trainerKey", ""))
                && event.key().equals(TYPE + "|" + QuestJson.string(objective.target(), "trainerKey", ""))
                ? Math.min(objective.required(), current + 1L) : current);
        QuestObjectiveValidationRegistry.register(TYPE, (objective, path, report) -> {
            // Reports an error at path + ".target.trainerKey" when the key is malformed or
            // missing.
            if (!TrainerRegistry.validKey(QuestJson.string(objective.target(), "trainerKey", ""))) {
                report.error(path + ".target.trainerKey", "Select a registered DRM trainer.");
            }
        });
    }

    public static boolean registered(String key) {
        if (!TrainerRegistry.validKey(key)) return false;
        try {
            return TrainerRegistryNetworking.registry().snapshot().find(key) != null;
        } catch (IOException | RuntimeException exception) {
            // Registry read failures count as unregistered, so capture and victory simply skip.
            return false;
        }
    }

    /** Reserves an external quest event ticket for a battle against a registered trainer, or returns 0. */
    public static long capture(ServerPlayer player, CobbleTrainerData trainer) {
        // A zero return means no ticket; victory rejects any ticket at or below zero.
        if (trainer == null || !trainer.enabled() || !"trainer".equals(trainer.battleType())
            || !registered(trainer.trainerKey())) return 0L;
        return QuestProgressService.reserveExternalEvent(player, TYPE);
    }

    /** Delivers trainer victory progress for the captured trainer key using a previously reserved ticket. */
    public static void victory(ServerPlayer player, LivingEntity npc, CobbleTrainerData captured, long ticket) {
        // Registration is checked again, so a key removed from the registry after capture yields
        // no progress.
        if (player == null || ticket <= 0L || captured == null || !"trainer".equals(captured.battleType())
            || !registered(captured.trainerKey())) return;
        try {
            QuestProgressService.processExternalEvent(player, TYPE, ticket, captured.trainerKey(), npc);
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.error("DRM trainer victory quest delivery failed for {}", player.getUUID(), exception);
        }
    }
}
