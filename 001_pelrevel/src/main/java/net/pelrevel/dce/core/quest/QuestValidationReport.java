/*
 * Collects validation errors and warnings, each with a path, and reports whether the checked
 * content is valid. It also gives a count summary and a JSON form. Only errors make the report
 * invalid; warnings are kept for display.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class QuestValidationReport {
    /**
     * Kept in the order added, and toJson lists the issues in that order.
     */
    private final List<Issue> issues = new ArrayList<>();

    public void error(String path, String message) {
        issues.add(new Issue(Severity.ERROR, clean(path), clean(message)));
    }

    public void warning(String path, String message) {
        issues.add(new Issue(Severity.WARNING, clean(path), clean(message)));
    }

    /**
     * True for an empty report; warnings never affect it.
     */
    public boolean valid() {
        return issues.stream().noneMatch(issue -> issue.severity == Severity.ERROR);
    }

    public List<Issue> issues() {
        return List.copyOf(issues);
    }

    /**
     * E.g. two errors and one warning give "2 error(s), 1 warning(s)"; every issue that isn't an
     * error counts as a warning.
     */
    public String summary() {
        long errors = issues.stream().filter(issue -> issue.severity == Severity.ERROR).count();
        long warnings = issues.size() - errors;
        return errors + " error(s), " + warnings + " warning(s)";
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("valid", valid());
        root.addProperty("summary", summary());
        JsonArray array = new JsonArray();
        for (Issue issue : issues) {
            JsonObject json = new JsonObject();
            json.addProperty("severity", issue.severity.name().toLowerCase(Locale.ROOT));
            json.addProperty("path", issue.path);
            json.addProperty("message", issue.message);
            array.add(json);
        }
        root.add("issues", array);
        return root;
    }

    /**
     * Null becomes "", so stored issues never hold null text.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public enum Severity {
        ERROR,
        WARNING
    }

    public record Issue(Severity severity, String path, String message) {
    }
}
