package net.pelrevel.dce.core.quest;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Decides whether a player's progress on an objective survives an edit of the quest. The
 * fingerprint covers what the objective counts (its type and target settings) but not how it is
 * shown or how much is required, so rewording a task or raising its amount keeps progress, while
 * pointing it at another mob or item starts it over.
 */
public final class QuestObjectiveFingerprint {
    /** Keys that change presentation or the goal, not what is being counted. */
    private static final Set<String> IGNORED = Set.of(
            "id", "title", "name", "description", "text", "hint", "icon", "display", "visual",
            "hidden", "optional", "required", "amount", "requiredCount", "children", "mode");

    private QuestObjectiveFingerprint() {
    }

    public static String create(QuestDefinition.Objective objective) {
        StringBuilder canonical = new StringBuilder(objective.type()).append('|');
        appendSorted(objective.source(), canonical, true);
        return sha256(canonical.toString());
    }

    /**
     * Progress saved before fingerprints existed has none and is kept; otherwise the two must
     * match.
     */
    public static boolean compatible(String previous, String next) {
        return previous == null || previous.isBlank() || previous.equals(next);
    }

    /** Keys in sorted order at every level, so reordering a JSON file changes nothing. */
    private static void appendSorted(JsonElement element, StringBuilder out, boolean top) {
        if (element == null || element.isJsonNull()) {
            out.append("null");
        } else if (element.isJsonObject()) {
            Map<String, JsonElement> sorted = new TreeMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (!top || !IGNORED.contains(entry.getKey())) sorted.put(entry.getKey(), entry.getValue());
            }
            out.append('{');
            sorted.forEach((key, value) -> {
                out.append(key).append(':');
                appendSorted(value, out, false);
                out.append(',');
            });
            out.append('}');
        } else if (element.isJsonArray()) {
            out.append('[');
            for (JsonElement value : element.getAsJsonArray()) {
                appendSorted(value, out, false);
                out.append(',');
            }
            out.append(']');
        } else {
            out.append(element.toString());
        }
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required by every Java runtime", impossible);
        }
    }
}
