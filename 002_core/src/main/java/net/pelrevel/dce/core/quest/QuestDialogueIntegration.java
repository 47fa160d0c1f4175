/*
 * Registers quest-related dialogue actions and conditions with the dialogue registries exactly
 * once per process. Each action reads a quest id and options from its JSON, calls
 * QuestProgressService and turns the result into a dialogue outcome. A success continues and a
 * failure keeps the dialogue open. The start, complete, reset, objective and turn-in actions also
 * message the player on failure. Conditions return booleans built from service queries and an "op"
 * field.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.DialogueConditionEvaluator;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.DialogueConditionType;
import net.pelrevel.dce.core.api.DialogueFlowActionExecutor;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.minecraft.server.level.ServerPlayer;

public final class QuestDialogueIntegration {
    /**
     * compareAndSet makes repeated or concurrent register calls do the registration only once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private QuestDialogueIntegration() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        action("quest_start", "dochi.dialogue.quest.start", "dochi.dialogue.quest.start_help", 210,
                (player, npc, json) -> questOutcome(player, json,
                        QuestProgressService.forceStart(player, npc, questId(json))));
        action("quest_complete", "dochi.dialogue.quest.complete", "dochi.dialogue.quest.complete_help", 220,
                (player, npc, json) -> questOutcome(player, json,
                        QuestProgressService.forceComplete(player, npc, questId(json))));
        action("quest_reset", "dochi.dialogue.quest.reset", "dochi.dialogue.quest.reset_help", 221,
                (player, npc, json) -> questOutcome(player, json,
                        QuestProgressService.reset(player, questId(json))));
        action("quest_objective_complete", "dochi.dialogue.quest.objective_complete",
                "dochi.dialogue.quest.objective_complete_help", 222,
                (player, npc, json) -> questOutcome(player, json,
                        QuestProgressService.setObjective(player, npc, questId(json),
                                DialogueQuestAction.objectiveId(json), true)));
        action("quest_objective_reset", "dochi.dialogue.quest.objective_reset",
                "dochi.dialogue.quest.objective_reset_help", 223,
                (player, npc, json) -> questOutcome(player, json,
                        QuestProgressService.setObjective(player, npc, questId(json),
                                DialogueQuestAction.objectiveId(json), false)));
        // Shares the label keys and order value of quest_complete but calls turnIn instead of
        // forceComplete.
        action("quest_turn_in", "dochi.dialogue.quest.complete", "dochi.dialogue.quest.complete_help", 220,
                (player, npc, json) -> questOutcome(player, json,
                        QuestProgressService.turnIn(player, npc, questId(json))));
        // The signal name comes from the first non-blank of signal, event and value. The amount is
        // clamped to at least 1, so 0 or a negative value counts as 1.
        action("quest_signal", "Quest Signal", "Progress a dialogue signal objective.", 230,
                (player, npc, json) -> outcome(QuestProgressService.signal(player, npc, questId(json),
                        firstNonBlank(DialogueDocument.string(json, "signal", ""),
                                DialogueDocument.string(json, "event", ""),
                                DialogueDocument.string(json, "value", "")),
                        Math.max(1, DialogueDocument.intValue(json, "amount", 1)))));
        // These actions use outcome rather than questOutcome, so a failure keeps the dialogue open
        // without messaging the player.
        action("quest_fail", "Quest Fail", "Fail an active DRM quest.", 240,
                (player, npc, json) -> outcome(QuestProgressService.fail(player, npc, questId(json))));
        action("quest_abandon", "Quest Abandon", "Abandon an active DRM quest.", 250,
                (player, npc, json) -> outcome(QuestProgressService.abandon(player, npc, questId(json))));
        action("quest_pin", "Quest Pin", "Track a DRM quest in the player journal.", 260,
                (player, npc, json) -> {
                    // An unknown quest keeps the dialogue open without tracking anything; a known
                    // one is tracked and the flow continues.
                    if (QuestProgressService.resolveQuest(questId(json)).isEmpty()) {
                        return DialogueActionOutcome.KEEP_DIALOGUE;
                    }
                    QuestProgressService.track(player, questId(json));
                    return DialogueActionOutcome.CONTINUE;
                });

        condition("quest_state", "Quest State", "Compare a DRM quest state.", 210,
                (player, npc, json) -> stateCondition(player, json));
        condition("quest_can_start", "Quest Can Start", "Check whether a DRM quest can start.", 220,
                (player, npc, json) -> booleanCondition(
                        QuestProgressService.canStartFromDialogue(player, questId(json)), json));
        condition("quest_can_turn_in", "Quest Can Turn In", "Check whether a DRM quest can be turned in.", 230,
                (player, npc, json) -> booleanCondition(
                        QuestProgressService.canTurnIn(player, questId(json)), json));
        condition("quest_objective", "Quest Objective", "Compare an objective progress value.", 240,
                (player, npc, json) -> QuestProgressService.objectiveMatches(player, questId(json),
                        firstNonBlank(DialogueDocument.string(json, "objective", ""),
                                DialogueDocument.string(json, "objectiveId", "")),
                        DialogueDocument.string(json, "op", ">="),
                        DialogueDocument.intValue(json, "value",
                                DialogueDocument.intValue(json, "amount", 1))));
        condition("quest_repeat", "Quest Repeat", "Compare the completed repeat count.", 250,
                (player, npc, json) -> QuestProgressService.repeatMatches(player, questId(json),
                        DialogueDocument.string(json, "op", ">="),
                        DialogueDocument.intValue(json, "value", 1)));
    }

    /**
     * Ids that DialogueQuestAction reports as editable are registered as a type plus a separate
     * flow executor. Other ids go through the runtime-only registration.
     */
    private static void action(String id,
                               String label,
                               String description,
                               int order,
                               DialogueFlowActionExecutor executor) {
        DialogueActionType type = new DialogueActionType(id, label, description, order, true);
        if (DialogueQuestAction.editable(id)) {
            DialogueActionRegistry.register(type);
            DialogueActionRegistry.registerFlowExecutor(id, executor);
        } else {
            DialogueActionRegistry.registerRuntimeOnlyFlow(type, executor);
        }
    }

    private static void condition(String id,
                                  String label,
                                  String description,
                                  int order,
                                  DialogueConditionEvaluator evaluator) {
        DialogueConditionRegistry.register(new DialogueConditionType(id, label, description, order));
        DialogueConditionRegistry.registerEvaluator(id, evaluator);
    }

    /**
     * A null or unsuccessful result keeps the dialogue open.
     */
    private static DialogueActionOutcome outcome(QuestProgressService.Result result) {
        return result != null && result.success()
                ? DialogueActionOutcome.CONTINUE : DialogueActionOutcome.KEEP_DIALOGUE;
    }

    private static DialogueActionOutcome questOutcome(ServerPlayer player,
                                                      JsonObject json,
                                                      QuestProgressService.Result result) {
        // Failure codes collapse to four message keys. For example "delivery_missing" sends
        // dochi.dialogue.quest.error.not_ready, and a null result or an unlisted code sends
        // ...error.failed. The quest id is passed as the message argument.
        if (player != null && (result == null || !result.success())) {
            String reason = result == null ? "failed" : result.code();
            String key = switch (reason) {
                case "missing" -> "missing";
                case "cannot_start" -> "cannot_start";
                case "not_active", "not_ready", "objectives_incomplete", "delivery_missing" -> "not_ready";
                default -> "failed";
            };
            player.sendSystemMessage(DochiGameEditorText.translatable(
                    "dochi.dialogue.quest.error." + key, questId(json)));
        }
        return outcome(result);
    }

    private static boolean stateCondition(ServerPlayer player, JsonObject json) {
        // expected is lowercased but actual is compared as serialized, so a match depends on
        // serialized() returning lowercase text.
        String actual = QuestProgressService.state(player, questId(json)).serialized();
        String expected = firstNonBlank(
                DialogueDocument.string(json, "state", ""),
                DialogueDocument.string(json, "value", "active")).toLowerCase(Locale.ROOT);
        String op = DialogueDocument.string(json, "op", "==");
        // Only "!=" negates; any other op, including unknown ones, is treated as equality.
        return "!=".equals(op) ? !actual.equals(expected) : actual.equals(expected);
    }

    private static boolean booleanCondition(boolean actual, JsonObject json) {
        String op = DialogueDocument.string(json, "op", "is");
        // "not" or "false" invert the result; every other op, including the default "is", passes
        // it through unchanged.
        return "not".equals(op) || "false".equals(op) ? !actual : actual;
    }

    /**
     * Tries quest, questId and key in that order and returns "" when all three are blank.
     */
    private static String questId(JsonObject json) {
        return firstNonBlank(
                DialogueDocument.string(json, "quest", ""),
                DialogueDocument.string(json, "questId", ""),
                DialogueDocument.string(json, "key", ""));
    }

    /**
     * The chosen value is returned trimmed, so " main:q1 " becomes "main:q1".
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }
}
