package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * What an import would produce, shown before anything is written: the converted pack as a draft
 * snapshot (never saved, so its revision is blank) and one report line per converted part telling
 * how faithfully it came across. The wire form is {"snapshot": {...}, "report": [...]}.
 */
public record QuestImportPreview(QuestPackSnapshot snapshot, List<Diagnostic> report) {
    /** Report statuses: fully converted, converted with parts left to map by hand, or left out. */
    public static final String CONVERTED = "converted";
    public static final String PARTIAL = "partial";
    public static final String UNSUPPORTED = "unsupported";

    public QuestImportPreview {
        snapshot = snapshot == null ? new QuestPackSnapshot("", "", new JsonObject(), null) : snapshot;
        report = report == null ? List.of() : List.copyOf(report);
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.add("snapshot", JsonParser.parseString(snapshot.toJson()));
        JsonArray lines = new JsonArray();
        for (Diagnostic diagnostic : report) lines.add(diagnostic.toJson());
        root.add("report", lines);
        return root;
    }

    /** One report line: the source entry, the part of it (a path like "objectives.0"), a status and a message. */
    public record Diagnostic(String sourceId, String path, String status, String message) {
        public Diagnostic {
            sourceId = sourceId == null ? "" : sourceId;
            path = path == null ? "" : path;
            status = status == null || status.isBlank() ? PARTIAL : status;
            message = message == null ? "" : message;
        }

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("sourceId", sourceId);
            json.addProperty("path", path);
            json.addProperty("status", status);
            json.addProperty("message", message);
            return json;
        }
    }
}
