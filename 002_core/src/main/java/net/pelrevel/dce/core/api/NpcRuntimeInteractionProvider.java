/*
 * Callback through which a provider may claim a player's interaction with an NPC. Its Result
 * either passes, opens a dialogue document, or consumes the interaction with an optional message.
 */
package net.pelrevel.dce.core.api;

import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface NpcRuntimeInteractionProvider {
    enum Outcome { PASS, OPEN_DIALOGUE, CONSUME }

    record Result(Outcome outcome, DialogueDocument dialogue, Component message) {
        /**
         * A null outcome becomes PASS, and OPEN_DIALOGUE without a document throws. Every other
         * outcome drops the document, so dialogue is non-null exactly when the outcome is
         * OPEN_DIALOGUE; message is kept for any outcome.
         */
        public Result {
            outcome = outcome == null ? Outcome.PASS : outcome;
            if (outcome == Outcome.OPEN_DIALOGUE && dialogue == null) {
                throw new IllegalArgumentException("OPEN_DIALOGUE requires a dialogue document");
            }
            if (outcome != Outcome.OPEN_DIALOGUE) {
                dialogue = null;
            }
        }

        public static Result pass() {
            return new Result(Outcome.PASS, null, null);
        }

        public static Result openDialogue(DialogueDocument dialogue) {
            return new Result(Outcome.OPEN_DIALOGUE, dialogue, null);
        }

        public static Result consume() {
            return new Result(Outcome.CONSUME, null, null);
        }

        public static Result consume(Component message) {
            return new Result(Outcome.CONSUME, null, message);
        }

        /**
         * Any outcome other than PASS claims the interaction, which ends the registry's search.
         */
        public boolean owned() {
            return outcome != Outcome.PASS;
        }
    }

    Result resolve(ServerPlayer player, LivingEntity npc);
}
