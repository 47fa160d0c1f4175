/*
 * Extracts a failure to show from a save reply. The payload is parsed as a JSON object, and its
 * issues array is scanned in order for the first object entry with severity "error" and a
 * non-blank message; that entry's path and message are returned. A runtime exception while parsing
 * or reading, or no such issue, yields an empty path with serverMessage, null becoming empty.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.quest.QuestJson;

/** Picks the first error issue with a message from a save report. */
@Environment(EnvType.CLIENT)
final class QuestEditorSaveFeedback {
    private QuestEditorSaveFeedback() {
    }

    @Environment(EnvType.CLIENT)
    record Failure(String path, String message) {
    }

    static Failure failure(String serverMessage, String payload) {
        try {
            JsonObject report = JsonParser.parseString(payload).getAsJsonObject();
            for (JsonElement element : QuestJson.array(report, "issues")) {
                if (!element.isJsonObject()) continue;
                JsonObject issue = element.getAsJsonObject();
                if (!"error".equals(QuestJson.string(issue, "severity", ""))) continue;
                String message = QuestJson.string(issue, "message", "");
                if (!message.isBlank()) {
                    return new Failure(QuestJson.string(issue, "path", ""), message);
                }
            }
        } catch (RuntimeException ignored) {
            // Falls back to the server message.
        }
        return new Failure("", serverMessage == null ? "" : serverMessage);
    }
}
