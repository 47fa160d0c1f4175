/*
 * Carries what a condition editor needs: a title, the condition group JSON, a compatibility flag,
 * a screen to return to and a callback for the applied result.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public record ConditionEditorOpenRequest(
        Component title,
        JsonObject conditionGroup,
        boolean ftbCompatibilityEnabled,
        Screen returnScreen,
        Consumer<JsonObject> onApply
) {
    public ConditionEditorOpenRequest {
        // A null title uses the condition editor title translation key. The group is passed
        // through DialogueConditionGroup.normalizeCopy, and a null onApply becomes a no-op so it
        // can be called without a check. returnScreen is kept as given, even when null.
        title = title == null ? Component.translatable("screen.dochi.condition_editor.title") : title;
        conditionGroup = DialogueConditionGroup.normalizeCopy(conditionGroup);
        onApply = onApply == null ? ignored -> {
        } : onApply;
    }

    public static ConditionEditorOpenRequest create(
            JsonObject conditionGroup,
            Screen returnScreen,
            Consumer<JsonObject> onApply
    ) {
        return new ConditionEditorOpenRequest(null, conditionGroup, false, returnScreen, onApply);
    }
}
