/*
 * Compiles one quest JSON object into an immutable definition: the id, text, start policy, accept
 * sources, completion mode, prerequisites, an objective tree and rewards. compile reads every
 * field with a default, so missing or malformed keys still yield a definition. The constructor
 * takes defensive copies of lists and JSON. The accessors that return JSON hand out fresh deep
 * copies, so callers cannot change the stored source or prerequisite conditions. Objective and
 * Reward are compiled from nested objects in the same pass, and each keeps its own copy of its
 * JSON.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class QuestDefinition {
    private final String packId;
    private final String id;
    /**
     * Built as packId + ":" + id, for example pack "main" and id "find_key" give "main:find_key".
     */
    private final String fullId;
    private final String title;
    private final String description;
    private final String startPolicy;
    private final List<String> acceptSources;
    private final String completionMode;
    private final List<String> prerequisites;
    private final String prerequisiteMode;
    private final int prerequisiteRequiredCount;
    private final String prerequisiteRequiredState;
    private final boolean prerequisiteConditionsEnabled;
    private final String prerequisiteConditionMode;
    private final JsonArray prerequisiteConditions;
    private final Objective objectives;
    private final List<Reward> rewards;
    private final JsonObject source;

    private QuestDefinition(String packId,
                            String id,
                            String title,
                            String description,
                            String startPolicy,
                            List<String> acceptSources,
                            String completionMode,
                            List<String> prerequisites,
                            String prerequisiteMode,
                            int prerequisiteRequiredCount,
                            String prerequisiteRequiredState,
                            boolean prerequisiteConditionsEnabled,
                            String prerequisiteConditionMode,
                            JsonArray prerequisiteConditions,
                            Objective objectives,
                            List<Reward> rewards,
                            JsonObject source) {
        this.packId = packId;
        this.id = id;
        this.fullId = packId + ":" + id;
        this.title = title;
        this.description = description;
        this.startPolicy = startPolicy;
        this.acceptSources = List.copyOf(acceptSources);
        this.completionMode = completionMode;
        this.prerequisites = List.copyOf(prerequisites);
        this.prerequisiteMode = prerequisiteMode;
        this.prerequisiteRequiredCount = prerequisiteRequiredCount;
        this.prerequisiteRequiredState = prerequisiteRequiredState;
        this.prerequisiteConditionsEnabled = prerequisiteConditionsEnabled;
        // Anything other than a case-insensitive "or" becomes "and", so "OR" gives "or" while
        // "xor", "" or any other value gives "and".
        this.prerequisiteConditionMode = "or".equalsIgnoreCase(prerequisiteConditionMode) ? "or" : "and";
        // Deep copies keep the caller's JSON and this definition independent in both directions.
        this.prerequisiteConditions = prerequisiteConditions.deepCopy();
        this.objectives = objectives;
        this.rewards = List.copyOf(rewards);
        this.source = source.deepCopy();
    }

    public static QuestDefinition compile(String packId, JsonObject json) {
        // A null json compiles as an empty object, so every field falls back to its default.
        JsonObject source = json == null ? new JsonObject() : json.deepCopy();
        String cleanPack = QuestJson.localId(packId);
        String id = QuestJson.localId(QuestJson.string(source, "id", ""));
        // The title falls back to the local id when there is no title text.
        String title = QuestJson.plainText(source.get("title"), id);
        String description = QuestJson.plainText(source.get("description"), "");
        JsonObject prerequisiteRoot = QuestJson.object(source, "prerequisites");
        List<String> prerequisites = new ArrayList<>();
        // Each entry is qualified with the pack through QuestJson.fullQuestId. Entries that are
        // not strings throw from getAsString and are skipped. Blank and duplicate ids are dropped,
        // and the first occurrence keeps its position.
        for (JsonElement element : QuestJson.array(prerequisiteRoot, "quests")) {
            try {
                String fullId = QuestJson.fullQuestId(cleanPack, element.getAsString());
                if (!fullId.isBlank() && !prerequisites.contains(fullId)) {
                    prerequisites.add(fullId);
                }
            } catch (RuntimeException ignored) {
            }
        }
        Objective objectives = Objective.compile(QuestJson.object(source, "objectives"), "objectives", true);
        List<Reward> rewards = new ArrayList<>();
        // The index advances only for object entries, so [obj, 5, obj] gives the fallback ids
        // reward_0 and reward_1, not reward_0 and reward_2.
        int rewardIndex = 0;
        for (JsonElement element : QuestJson.array(source, "rewards")) {
            if (element != null && element.isJsonObject()) {
                rewards.add(Reward.compile(element.getAsJsonObject(), rewardIndex++));
            }
        }
        // Lowercased and trimmed before compileAcceptSources sees it, because that method compares
        // against exact lowercase policy names.
        String startPolicy = QuestJson.string(source, "startPolicy", "dialogue").trim().toLowerCase(Locale.ROOT);
        List<String> acceptSources = compileAcceptSources(source, startPolicy);
        return new QuestDefinition(cleanPack, id, title, description, startPolicy, acceptSources,
                QuestJson.string(source, "completionMode", "turn_in").trim().toLowerCase(Locale.ROOT),
                prerequisites,
                QuestJson.string(prerequisiteRoot, "mode", "all").trim().toLowerCase(Locale.ROOT),
                Math.max(1, QuestJson.integer(prerequisiteRoot, "requiredCount", 1)),
                QuestJson.string(prerequisiteRoot, "requiredState", "completed").trim().toLowerCase(Locale.ROOT),
                QuestJson.bool(prerequisiteRoot, "conditionsEnabled", true),
                QuestJson.string(prerequisiteRoot, "conditionMode", "and"),
                QuestJson.array(prerequisiteRoot, "conditions"), objectives, rewards, source);
    }

    public String packId() { return packId; }
    public String id() { return id; }
    public String fullId() { return fullId; }
    public String title() { return title; }
    public String description() { return description; }
    public String startPolicy() { return startPolicy; }
    public List<String> acceptSources() { return acceptSources; }
    /**
     * Tests the normalized list, so aliases such as "npc" or "dialogue" in the JSON already count
     * here.
     */
    public boolean acceptsNpcInteraction() { return acceptSources.contains("npc_interaction"); }
    public boolean acceptsJournal() { return acceptSources.contains("journal"); }
    public String completionMode() { return completionMode; }
    public List<String> prerequisites() { return prerequisites; }
    public String prerequisiteMode() { return prerequisiteMode; }
    public int prerequisiteRequiredCount() { return prerequisiteRequiredCount; }
    public String prerequisiteRequiredState() { return prerequisiteRequiredState; }
    public boolean prerequisiteConditionsEnabled() { return prerequisiteConditionsEnabled; }
    public String prerequisiteConditionMode() { return prerequisiteConditionMode; }
    /**
     * Each call returns a new deep copy, which callers may mutate freely.
     */
    public JsonArray prerequisiteConditions() { return prerequisiteConditions.deepCopy(); }
    public Objective objectives() { return objectives; }
    public List<Reward> rewards() { return rewards; }
    public JsonObject source() { return source.deepCopy(); }
    /**
     * Reads the named array under the "actions" object and returns it as a deep copy.
     */
    public JsonArray actionList(String name) {
        return QuestJson.array(QuestJson.object(source, "actions"), name).deepCopy();
    }
    /**
     * True only when completionMode is exactly "automatic" after the trim and lowercase done in
     * compile.
     */
    public boolean automatic() { return "automatic".equals(completionMode); }
    /**
     * Defaults to true when the turnIn object or its key is absent.
     */
    public boolean consumeDeliveryObjectives() {
        return QuestJson.bool(QuestJson.object(source, "turnIn"), "consumeDeliveryObjectives", true);
    }

    /**
     * Explicit acceptSources take priority; the start policy is only consulted when the normalized
     * list is empty. For example ["npc", "dialogue"] collapses to ["npc_interaction"], and no list
     * with startPolicy "journal_accept" gives ["journal"]. Any other policy with no valid sources
     * leaves the list empty.
     */
    private static List<String> compileAcceptSources(JsonObject source, String startPolicy) {
        List<String> out = new ArrayList<>();
        for (JsonElement element : QuestJson.array(source, "acceptSources")) {
            try {
                String normalized = normalizeAcceptSource(element.getAsString());
                if (!normalized.isBlank() && !out.contains(normalized)) out.add(normalized);
            } catch (RuntimeException ignored) {
            }
        }
        if (out.isEmpty()) {
            if ("dialogue".equals(startPolicy)) out.add("npc_interaction");
            else if ("journal_accept".equals(startPolicy)) out.add("journal");
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Maps the known aliases onto two canonical names; unknown values become "" and the caller
     * drops them.
     */
    private static String normalizeAcceptSource(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "npc_interaction", "dialogue", "npc" -> "npc_interaction";
            case "journal", "journal_accept" -> "journal";
            default -> "";
        };
    }

    /**
     * A node in the objective tree. A node with children is a group whose mode and requiredCount
     * govern how children combine, and a leaf counts toward required.
     */
    public record Objective(String id,
                            String type,
                            String mode,
                            int requiredCount,
                            long required,
                            boolean optional,
                            List<Objective> children,
                            JsonObject source) {
        public Objective(String id,
                         String type,
                         String mode,
                         int requiredCount,
                         long required,
                         List<Objective> children,
                         JsonObject source) {
            // Convenience form that always builds a non-optional objective.
            this(id, type, mode, requiredCount, required, false, children, source);
        }

        /**
         * Children are compiled first, depth-first. A child's fallback id is the parent's
         * fallbackId plus its position among object entries, not the parent's resolved id. For
         * example the root's children get objectives_0 and objectives_1, and the second child's
         * first child gets objectives_1_0. The root's id is always "objectives" whatever the JSON
         * says.
         */
        static Objective compile(JsonObject source, String fallbackId, boolean root) {
            JsonObject copy = source == null ? new JsonObject() : source.deepCopy();
            JsonArray childArray = QuestJson.array(copy, "children");
            List<Objective> children = new ArrayList<>();
            int index = 0;
            for (JsonElement element : childArray) {
                if (element != null && element.isJsonObject()) {
                    children.add(compile(element.getAsJsonObject(), fallbackId + "_" + index++, false));
                }
            }
            String id = root ? "objectives" : QuestJson.localId(QuestJson.string(copy, "id", fallbackId));
            String type = QuestJson.typeId(QuestJson.string(copy, "type", ""));
            // Defaults to "leaf" with no children and "all" with children, then is trimmed and
            // lowercased.
            String mode = QuestJson.string(copy, "mode", children.isEmpty() ? "leaf" : "all").trim().toLowerCase();
            // The required amount is resolved as "required", then "amount", then the fallback, and
            // the result is clamped to at least 1. For the location type the fallback is
            // dwellTicks, so dwellTicks 40 with no required or amount gives 40, and required 0
            // gives 1.
            long requiredFallback = "dochi_rpg_maker:location".equals(type)
                    ? QuestJson.longValue(copy, "dwellTicks", 1L) : 1L;
            long required = Math.max(1L, QuestJson.longValue(copy, "required",
                    QuestJson.longValue(copy, "amount", requiredFallback)));
            int requiredCount = Math.max(1, QuestJson.integer(copy, "requiredCount", 1));
            // The root objective can never be optional.
            boolean optional = !root && QuestJson.bool(copy, "optional", false);
            return new Objective(id, type, mode, requiredCount, required, optional,
                    Collections.unmodifiableList(children), copy);
        }

        public boolean group() { return !children.isEmpty(); }
        public JsonObject target() { return QuestJson.object(source, "target"); }
    }

    /**
     * Reward ids default to reward_<index>. amount defaults to 1 and is clamped at 0, so 0 stays 0
     * and -5 becomes 0.
     */
    public record Reward(String id, String type, long amount, JsonObject source) {
        static Reward compile(JsonObject source, int index) {
            JsonObject copy = source == null ? new JsonObject() : source.deepCopy();
            String id = QuestJson.localId(QuestJson.string(copy, "id", "reward_" + index));
            return new Reward(id, QuestJson.typeId(QuestJson.string(copy, "type", "")),
                    Math.max(0L, QuestJson.longValue(copy, "amount", 1L)), copy);
        }
    }
}
