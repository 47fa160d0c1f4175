package net.pelrevel.dce.core.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;

/**
 * The client's reading of a {@link QuestJournalSnapshot}: the tracked quest, the journal entries
 * and the journal GUI layout the server chose. Missing or mistyped fields read as their defaults,
 * so an older or partial snapshot still opens; text that is not a JSON object throws, which the
 * caller takes as a broken snapshot.
 */
public record QuestJournalViewModel(String trackedQuest, List<Entry> quests, JsonObject gui) {
    public QuestJournalViewModel {
        trackedQuest = trackedQuest == null ? "" : trackedQuest;
        quests = quests == null ? List.of() : List.copyOf(quests);
        gui = gui == null ? new JsonObject() : gui.deepCopy();
    }

    public static QuestJournalViewModel parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        List<Entry> entries = new ArrayList<>();
        for (JsonElement element : QuestJson.array(root, "quests")) {
            if (element != null && element.isJsonObject()) entries.add(Entry.parse(element.getAsJsonObject()));
        }
        return new QuestJournalViewModel(QuestJson.string(root, "trackedQuest", ""), entries,
                QuestJson.object(root, "gui"));
    }

    /** The entry with this full quest id, or null. */
    public Entry quest(String id) {
        if (id == null || id.isBlank()) return null;
        for (Entry entry : quests) if (entry.id().equals(id)) return entry;
        return null;
    }

    /**
     * One journal line. A quest whose details are hidden arrives redacted (title "???", no
     * objectives or rewards) with detailsHidden set; an entry whose quest is no longer registered
     * has sourceMissing set.
     */
    public record Entry(String id, String packId, String packTitle, String chapterId, String chapterTitle,
                        int packOrder, int chapterOrder, int questOrder, String title, String description,
                        List<RichTextStyleSupport.Style> descriptionStyles, TextBoxAlignment descriptionAlignment,
                        String state, String startPolicy, boolean canAccept, boolean tracked,
                        boolean sourceMissing, boolean detailsHidden, List<Objective> objectives,
                        List<Reward> rewards) {
        public Entry {
            descriptionStyles = descriptionStyles == null ? List.of() : List.copyOf(descriptionStyles);
            objectives = objectives == null ? List.of() : List.copyOf(objectives);
            rewards = rewards == null ? List.of() : List.copyOf(rewards);
        }

        static Entry parse(JsonObject json) {
            String description = QuestJson.string(json, "description", "");
            List<Objective> objectives = new ArrayList<>();
            for (JsonElement element : QuestJson.array(json, "objectives")) {
                if (element != null && element.isJsonObject()) objectives.add(Objective.parse(element.getAsJsonObject()));
            }
            List<Reward> rewards = new ArrayList<>();
            for (JsonElement element : QuestJson.array(json, "rewards")) {
                if (element == null || !element.isJsonObject()) continue;
                JsonObject reward = element.getAsJsonObject();
                rewards.add(new Reward(QuestJson.string(reward, "type", ""),
                        QuestJson.longValue(reward, "amount", 0L), QuestJson.string(reward, "value", "")));
            }
            return new Entry(
                    QuestJson.string(json, "id", ""),
                    QuestJson.string(json, "packId", ""),
                    QuestJson.string(json, "packTitle", ""),
                    QuestJson.string(json, "chapterId", ""),
                    QuestJson.string(json, "chapterTitle", ""),
                    QuestJson.integer(json, "packOrder", Integer.MAX_VALUE),
                    QuestJson.integer(json, "chapterOrder", Integer.MAX_VALUE),
                    QuestJson.integer(json, "questOrder", Integer.MAX_VALUE),
                    QuestJson.string(json, "title", ""),
                    description,
                    RichTextStyleSupport.styles(QuestJson.array(json, "descriptionStyles"), description.length()),
                    TextBoxAlignment.from(json, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT),
                    QuestJson.string(json, "state", "unknown").trim().toLowerCase(Locale.ROOT),
                    QuestJson.string(json, "startPolicy", "dialogue"),
                    QuestJson.bool(json, "canAcceptFromJournal", false),
                    QuestJson.bool(json, "tracked", false),
                    QuestJson.bool(json, "sourceMissing", false),
                    QuestJson.bool(json, "detailsHidden", false),
                    objectives,
                    rewards);
        }

        /** Mirrors the server, which abandons only active quests and quests ready to turn in. */
        public boolean canAbandon() {
            return !sourceMissing && ("active".equals(state) || "ready_to_turn_in".equals(state));
        }

        /**
         * Whether the entry passes a journal filter ({@link QuestJournalUiProfile#FILTERS}) and a
         * case-insensitive text query on its title and description; a blank query passes.
         * "active" covers quests ready to turn in, and "completed" repeatable quests cooling down.
         */
        public boolean matches(String query, String filter) {
            String clean = filter == null ? "all" : filter.trim().toLowerCase(Locale.ROOT);
            boolean stateMatches = switch (clean) {
                case "active" -> "active".equals(state) || "ready_to_turn_in".equals(state);
                case "available" -> "available".equals(state);
                case "ready" -> "ready_to_turn_in".equals(state);
                case "completed" -> "completed".equals(state) || "cooldown".equals(state);
                case "failed" -> "failed".equals(state);
                default -> true;
            };
            if (!stateMatches) return false;
            String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            return needle.isEmpty() || title.toLowerCase(Locale.ROOT).contains(needle)
                    || description.toLowerCase(Locale.ROOT).contains(needle);
        }
    }

    /** One objective row; groups carry their mode and count completed children as progress. */
    public record Objective(String title, boolean group, String mode, long progress, long required,
                            boolean complete, int depth, boolean available, boolean optional,
                            TargetVisual targetVisual) {
        static Objective parse(JsonObject json) {
            JsonObject visual = QuestJson.object(json, "targetVisual");
            return new Objective(
                    QuestJson.string(json, "title", QuestJson.string(json, "id", "")),
                    "group".equals(QuestJson.string(json, "kind", "leaf")),
                    QuestJson.string(json, "mode", "leaf"),
                    QuestJson.longValue(json, "progress", 0L),
                    QuestJson.longValue(json, "required", 1L),
                    QuestJson.bool(json, "complete", false),
                    Math.max(0, QuestJson.integer(json, "depth", 0)),
                    QuestJson.bool(json, "available", true),
                    QuestJson.bool(json, "optional", false),
                    new TargetVisual(QuestJson.string(visual, "kind", ""), QuestJson.string(visual, "id", "")));
        }
    }

    /** A reward line: its type, amount and the item or currency it gives ("" for other types). */
    public record Reward(String type, long amount, String value) {
    }

    /** What to draw beside an objective: kind "entity", "item" or "block" and its registry id. */
    public record TargetVisual(String kind, String id) {
        public TargetVisual {
            kind = kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
            id = id == null ? "" : id.trim();
        }

        public boolean present() {
            return !kind.isEmpty() && !id.isEmpty();
        }
    }
}
