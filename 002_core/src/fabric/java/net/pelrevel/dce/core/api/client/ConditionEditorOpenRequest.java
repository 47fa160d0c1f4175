/*
 * Bundles what a condition editor needs in order to open. It fills in a default title, a no-op
 * apply callback and a normalized copy of the condition group, so the title, callback and group
 * are never null. create leaves the title to its default and turns compatibility off.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.minecraft.class_2561;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public record ConditionEditorOpenRequest(
        class_2561 title, JsonObject conditionGroup, boolean ftbCompatibilityEnabled,
        class_437 returnScreen, Consumer<JsonObject> onApply) {
    public ConditionEditorOpenRequest {
        // The default title is a translatable component built from this key.
        title = title == null ? class_2561.method_43471("screen.dochi.condition_editor.title") : title;
        conditionGroup = DialogueConditionGroup.normalizeCopy(conditionGroup);
        // The no-op consumer lets the editor call onApply without checking it first; returnScreen,
        // by contrast, may stay null.
        onApply = onApply == null ? ignored -> { } : onApply;
    }

    public static ConditionEditorOpenRequest create(JsonObject conditionGroup, class_437 returnScreen, Consumer<JsonObject> onApply) {
        return new ConditionEditorOpenRequest(null, conditionGroup, false, returnScreen, onApply);
    }
}
