package net.pelrevel.dce.core.runtime;

import java.util.function.Function;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The order in which a choice's or route's action list runs: in array order, each action first
 * as a built-in navigation (goto, close, shop...), otherwise as a side effect. The first action
 * that navigates ends the list, so actions after a "close" or "goto" never run.
 */
public final class DialogueActionExecutionPolicy {
    private DialogueActionExecutionPolicy() {
    }

    public static <T> T resolve(JsonArray actions, T none, Predicate<T> navigates,
                                Function<JsonObject, T> builtIn, Function<JsonObject, T> sideEffect) {
        if (actions == null) return none;
        for (JsonElement element : actions) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject action = element.getAsJsonObject();
            T navigation = builtIn.apply(action);
            if (navigation != null && navigates.test(navigation)) return navigation;
            T outcome = sideEffect.apply(action);
            if (outcome != null && navigates.test(outcome)) return outcome;
        }
        return none;
    }
}
