/*
 * Scans a save response's issues array for the first issue with severity "error" and a non-blank
 * message, and returns its path and message. Error issues with a blank message are skipped. If
 * nothing qualifies, or the payload does not parse as an object, it returns an empty path with the
 * given message, or an empty string for null.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.quest.QuestJson;

/** Extracts the first error issue from a save response. */
final class QuestEditorSaveFeedback {
    private QuestEditorSaveFeedback() {
    }

    static Failure failure(String message, String payload) {
        try {
            JsonObject report = JsonParser.parseString(payload).getAsJsonObject();
            for (JsonElement element : QuestJson.array(report, "issues")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject issue = element.getAsJsonObject();
                if (!"error".equals(QuestJson.string(issue, "severity", ""))) {
                    continue;
                }
                String detail = QuestJson.string(issue, "message", "");
                if (!detail.isBlank()) {
                    return new Failure(QuestJson.string(issue, "path", ""), detail);
                }
            }
        } catch (RuntimeException ignored) {
            // Unparseable payloads fall back to the plain message.
        }
        return new Failure("", message == null ? "" : message);
    }

    record Failure(String path, String message) {
    }
}
