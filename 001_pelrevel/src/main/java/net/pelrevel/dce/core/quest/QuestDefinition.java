/*
 * Turns a quest's JSON into an immutable definition. compile reads the id, texts, prerequisites,
 * an objective tree, rewards and acceptance settings, fills in defaults, normalizes case, and
 * keeps a deep copy of the JSON as source. The nested Objective and Reward records are compiled
 * from sub-objects in the same way. JSON held by the definition is copied on the way in and again
 * when prerequisiteConditions, source or actionList return it, so edits to the returned JSON don't
 * reach the stored copy.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Immutable compiled quest definition. */
public final class QuestDefinition {
    private final String packId;
    private final String id;
    /**
     * Always packId:id, built in the constructor.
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
    /**
     * Root of the objective tree rather than a list; its children hold the individual objectives.
     */
    private final Objective objectives;
    private final List<Reward> rewards;
    private final JsonObject source;

    private QuestDefinition(String packId, String id, String title, String description, String startPolicy,
                            List<String> acceptSources, String completionMode, List<String> prerequisites,
                            String prerequisiteMode, int prerequisiteRequiredCount, String prerequisiteRequiredState,
                            boolean prerequisiteConditionsEnabled,
                            String prerequisiteConditionMode, JsonArray prerequisiteConditions,
                            Objective objectives, List<Reward> rewards,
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
        // Anything other than "or", in any case, becomes "and": for example "OR" gives "or" and
        // "xor" gives "and".
        this.prerequisiteConditionMode = "or".equalsIgnoreCase(prerequisiteConditionMode) ? "or" : "and";
        this.prerequisiteConditions = prerequisiteConditions.deepCopy();
        this.objectives = objectives;
        this.rewards = List.copyOf(rewards);
        this.source = source.deepCopy();
    }

    public static QuestDefinition compile(String packId, JsonObject json) {
        // A null json compiles as an empty object, which gives the id "" and the defaults below.
        JsonObject data = json == null ? new JsonObject() : json.deepCopy();
        String cleanPack = QuestJson.localId(packId);
        String id = QuestJson.localId(QuestJson.string(data, "id", ""));
        String title = QuestJson.plainText(data.get("title"), id);
        String description = QuestJson.plainText(data.get("description"), "");
        JsonObject prerequisiteRoot = QuestJson.object(data, "prerequisites");
        List<String> prerequisites = new ArrayList<>();
        for (JsonElement element : QuestJson.array(prerequisiteRoot, "quests")) {
            try {
                String fullId = QuestJson.fullQuestId(cleanPack, element.getAsString());
                // Prerequisites are resolved against this pack, and blank or repeated ids are
                // dropped. Entries that can't be read as a string are skipped by the catch.
                if (!fullId.isBlank() && !prerequisites.contains(fullId)) prerequisites.add(fullId);
            } catch (RuntimeException ignored) {}
        }
        Objective objective = Objective.compile(
                QuestJson.object(data, "objectives"), "objectives", true);
        List<Reward> rewards = new ArrayList<>();
        // index advances only for object entries, so in [obj, "x", obj] the second reward's
        // default id is reward_1.
        int index = 0;
        for (JsonElement element : QuestJson.array(data, "rewards")) {
            if (element != null && element.isJsonObject()) rewards.add(Reward.compile(element.getAsJsonObject(), index++));
        }
        // Defaults to dialogue, which counts as NPC acceptance when no acceptSources are given.
        String startPolicy = QuestJson.string(data, "startPolicy", "dialogue").trim().toLowerCase(Locale.ROOT);
        List<String> acceptSources = compileAcceptSources(data, startPolicy);
        return new QuestDefinition(cleanPack, id, title, description, startPolicy,
                acceptSources,
                QuestJson.string(data, "completionMode", "turn_in").trim().toLowerCase(Locale.ROOT),
                prerequisites,
                QuestJson.string(prerequisiteRoot, "mode", "all").trim().toLowerCase(Locale.ROOT),
                Math.max(1, QuestJson.integer(prerequisiteRoot, "requiredCount", 1)),
                QuestJson.string(prerequisiteRoot, "requiredState", "completed").trim().toLowerCase(Locale.ROOT),
                QuestJson.bool(prerequisiteRoot, "conditionsEnabled", true),
                QuestJson.string(prerequisiteRoot, "conditionMode", "and"),
                QuestJson.array(prerequisiteRoot, "conditions"), objective, rewards, data);
    }

    public String packId() { return packId; }
    public String id() { return id; }
    public String fullId() { return fullId; }
    public String title() { return title; }
    public String description() { return description; }
    public String startPolicy() { return startPolicy; }
    public List<String> acceptSources() { return acceptSources; }
    /** Whether the quest can be accepted through NPC interaction. */
    public boolean acceptsNpcInteraction() { return acceptSources.contains("npc_interaction"); }
    /** Whether the quest can be accepted from the journal. */
    public boolean acceptsJournal() { return acceptSources.contains("journal"); }
    public String completionMode() { return completionMode; }
    public List<String> prerequisites() { return prerequisites; }
    public String prerequisiteMode() { return prerequisiteMode; }
    public int prerequisiteRequiredCount() { return prerequisiteRequiredCount; }
    public String prerequisiteRequiredState() { return prerequisiteRequiredState; }
    public boolean prerequisiteConditionsEnabled() { return prerequisiteConditionsEnabled; }
    public String prerequisiteConditionMode() { return prerequisiteConditionMode; }
    public JsonArray prerequisiteConditions() { return prerequisiteConditions.deepCopy(); }
    public Objective objectives() { return objectives; }
    public List<Reward> rewards() { return rewards; }
    public JsonObject source() { return source.deepCopy(); }
    public JsonArray actionList(String name) {
        return QuestJson.array(QuestJson.object(source, "actions"), name).deepCopy();
    }

    /** Whether the quest finishes by itself once its objectives are done, instead of waiting for a turn-in. */
    public boolean automatic() { return "automatic".equals(completionMode); }

    public boolean consumeDeliveryObjectives() {
        // Defaults to true when turnIn or its flag is absent.
        return QuestJson.bool(QuestJson.object(source, "turnIn"), "consumeDeliveryObjectives", true);
    }

    private static List<String> compileAcceptSources(JsonObject quest, String legacyStartPolicy) {
        List<String> sources = new ArrayList<>();
        for (JsonElement element : QuestJson.array(quest, "acceptSources")) {
            try {
                String source = normalizeAcceptSource(element.getAsString());
                if (!source.isBlank() && !sources.contains(source)) sources.add(source);
            } catch (RuntimeException ignored) {}
        }
        // The legacy startPolicy decides only when no valid explicit source exists. dialogue maps
        // to npc_interaction and journal_accept to journal; any other policy leaves the list
        // empty, so neither acceptsNpcInteraction nor acceptsJournal holds.
        if (sources.isEmpty()) {
            if ("dialogue".equals(legacyStartPolicy)) sources.add("npc_interaction");
            else if ("journal_accept".equals(legacyStartPolicy)) sources.add("journal");
        }
        return Collections.unmodifiableList(sources);
    }

    /**
     * Maps aliases to the two canonical sources; unknown values become "" and the caller drops
     * them. Example: ["NPC", "dialogue", "journal_accept"] gives [npc_interaction, journal].
     */
    private static String normalizeAcceptSource(String raw) {
        String source = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (source) {
            case "npc_interaction", "npc", "dialogue" -> "npc_interaction";
            case "journal", "journal_accept" -> "journal";
            default -> "";
        };
    }

    public record Objective(String id, String type, String mode, int requiredCount, long required,
                            boolean optional, List<Objective> children, JsonObject source) {
        /**
         * Shorthand constructor for a non-optional objective.
         */
        public Objective(String id, String type, String mode, int requiredCount, long required,
                         List<Objective> children, JsonObject source) {
            this(id, type, mode, requiredCount, required, false, children, source);
        }

        /**
         * Children are compiled first, recursively. A child without an id gets its parent's hint
         * plus its position among the object children, such as objectives_0_1.
         */
        static Objective compile(JsonObject data, String idHint, boolean root) {
            JsonObject source = data == null ? new JsonObject() : data.deepCopy();
            JsonArray childArray = QuestJson.array(source, "children");
            List<Objective> children = new ArrayList<>();
            int index = 0;
            for (JsonElement element : childArray) {
                if (element != null && element.isJsonObject()) {
                    children.add(compile(element.getAsJsonObject(), idHint + "_" + index++, false));
                }
            }
            // The root always uses the id objectives, whatever its JSON says.
            String id = root
                    ? "objectives"
                    : QuestJson.localId(QuestJson.string(source, "id", idHint));
            String type = QuestJson.typeId(QuestJson.string(source, "type", ""));
            // Without an explicit mode, a node with children defaults to all and a childless node
            // to leaf.
            String mode = QuestJson.string(source, "mode", children.isEmpty() ? "leaf" : "all").trim().toLowerCase();
            // For the location type compared here, the fallback is dwellTicks, so a location
            // objective with dwellTicks 40 and no count needs 40. Other types fall back to 1.
            long requiredFallback = "dochi_rpg_maker:location".equals(type)
                    ? QuestJson.longValue(source, "dwellTicks", 1L) : 1L;
            // Lookup order is required, then amount, then the fallback. The result is at least 1,
            // so required 0 becomes 1.
            long required = Math.max(1L, QuestJson.longValue(source, "required",
                    QuestJson.longValue(source, "amount", requiredFallback)));
            int count = Math.max(1, QuestJson.integer(source, "requiredCount", 1));
            // The root is never optional, even if its JSON sets the flag.
            boolean optional = !root && QuestJson.bool(source, "optional", false);
            return new Objective(id, type, mode, count, required, optional,
                    Collections.unmodifiableList(children), source);
        }

        /**
         * A node is a group exactly when it has children, whatever its mode says.
         */
        public boolean group() { return !children.isEmpty(); }
        public JsonObject target() { return QuestJson.object(source, "target"); }
    }

    public record Reward(String id, String type, long amount, JsonObject source) {
        static Reward compile(JsonObject data, int index) {
            JsonObject source = data == null ? new JsonObject() : data.deepCopy();
            // The default id is reward_ plus the position among object rewards that compile passes
            // in.
            String id = QuestJson.localId(QuestJson.string(source, "id", "reward_" + index));
            return new Reward(id, QuestJson.typeId(QuestJson.string(source, "type", "")),
                    Math.max(0L, QuestJson.longValue(source, "amount", 1L)), source);
        }
    }
}
