/*
 * Registers one dialogue condition type, cobblemon_party, in three places: the condition registry,
 * its evaluator table and the legacy condition table. All three share one evaluator, which reads
 * string fields from the condition JSON and passes them to the party-count check.
 */
package net.pelrevel.cobblenpc.spawner;

import com.google.gson.JsonObject;

import java.util.List;

import net.pelrevel.cobblenpc.CobblePlayerConditionSupport;
import net.pelrevel.dce.core.LegacyDrmDialogueConditions;
import net.pelrevel.dce.core.api.DialogueConditionEvaluator;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.DialogueConditionType;

public final class CobbleSpawnerConditionTypes {
    public static final String COBBLEMON_PARTY = "cobblemon_party";

    private static boolean registered;

    private CobbleSpawnerConditionTypes() {
    }

    /**
     * Synchronized together with the registered flag, so repeated or concurrent calls register the
     * type only once. The flag is set last, so a throw partway through leaves it false and a later
     * call runs all three registrations again.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }

        DialogueConditionType type = new DialogueConditionType(
                COBBLEMON_PARTY,
                "Cobblemon Party",
                "Check how many matching species are in the target player's party.",
                220);
        // When fields are missing, a condition is evaluated with key "", op ">=" and value "1".
        DialogueConditionEvaluator evaluator = (player, contextEntity, condition) -> CobblePlayerConditionSupport.partyCountPass(
                player,
                string(condition, "key", ""),
                string(condition, "op", ">="),
                string(condition, "value", "1"));

        DialogueConditionRegistry.register(type);
        DialogueConditionRegistry.registerEvaluator(type.id(), evaluator);
        LegacyDrmDialogueConditions.register(type, evaluator, List.of("has", "not", ">=", ">", "==", "!=", "<", "<="), true);

        registered = true;
    }

    /**
     * Returns the fallback for a null object, an absent or JSON-null member, or a member that
     * getAsString rejects, such as a nested object, so a malformed condition does not throw here.
     */
    private static String string(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
