/*
 * Reads the quests of an optional mod's quest controller by reflection and turns them into a
 * disabled quest pack draft, with one diagnostic list describing what carried over. entries and
 * both preview methods call sources(), which checks available() and then copies each category's
 * quests into Source records sorted by category and id. convert builds one quest JSON per Source
 * and groups them into chapters. A second pass then turns each forward "next quest" link into a
 * prerequisite on the later quest. Reflection goes through value and findField, which return null
 * instead of throwing, so a missing getter or field becomes a fallback value. Nothing is cached:
 * each call reads the controller again.
 */
package net.pelrevel.dce.core.quest.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.api.QuestImportAdapter;
import net.pelrevel.dce.core.api.QuestImportEntry;
import net.pelrevel.dce.core.quest.QuestImportPreview;
import net.pelrevel.dce.core.quest.QuestImportPreview.Diagnostic;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestPackSnapshot;

/**
 * Imports CustomNPCs quests into a quest pack draft. CustomNPCs is optional, so its quest
 * controller is reached through reflection only and this class stays loadable without it; with
 * the mod absent the adapter is unavailable and lists nothing.
 *
 * <p>Each CustomNPCs category becomes a chapter and each quest a quest "cnpc_&lt;id&gt;" of the
 * disabled pack "customnpcs_import". Item and kill tasks, experience, item and command rewards and
 * the "next quest" chain (as prerequisites) carry over; dialog, location and manual tasks become
 * external_unresolved placeholders to be mapped by hand, and the report says so.</p>
 */
public final class CustomNpcQuestImportAdapter implements QuestImportAdapter {
    private static final String MOD_ID = "customnpcs";
    private static final String CONTROLLER = "noppes.npcs.controllers.QuestController";
    /**
     * Names the snapshot and prefixes every prerequisite reference, as in
     * "customnpcs_import:cnpc_3".
     */
    private static final String PACK_ID = "customnpcs_import";

    @Override
    public String id() {
        return MOD_ID;
    }

    @Override
    public String label() {
        return "CustomNPCs";
    }

    /** The mod must be loaded and its quest controller linkable; the probe runs no static initialiser. */
    @Override
    public boolean available() {
        try {
            // isModLoaded is checked first, so no class lookup happens when the mod is absent; a
            // missing class throws ClassNotFoundException, which lands in the catch below and
            // yields false.
            return DochiPlatform.isModLoaded(MOD_ID)
                    && Class.forName(CONTROLLER, false, CustomNpcQuestImportAdapter.class.getClassLoader()) != null;
        } catch (LinkageError | ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public List<QuestImportEntry> entries() {
        // One entry per Source, in sources() order (category, then quest id); the returned list is
        // unmodifiable.
        List<QuestImportEntry> out = new ArrayList<>();
        for (Source source : sources()) {
            out.add(new QuestImportEntry(source.externalId(), source.categoryTitle(), source.title(), source.logText()));
        }
        return List.copyOf(out);
    }

    @Override
    public QuestImportPreview preview() {
        return convert(sources());
    }

    @Override
    public QuestImportPreview preview(Set<String> selectedIds) {
        List<Source> selected = new ArrayList<>();
        for (Source source : sources()) {
            // A null set selects nothing, and ids that match no quest are ignored; convert then
            // gets an empty list and returns a pack with no chapters and no quests.
            if (selectedIds != null && selectedIds.contains(source.externalId())) selected.add(source);
        }
        return convert(selected);
    }

    // ---- conversion ----

    private static QuestImportPreview convert(List<Source> sources) {
        List<Diagnostic> report = new ArrayList<>();
        Map<Integer, String> questIds = new LinkedHashMap<>();
        // All ids are mapped before any quest is built, so the prerequisite pass can tell whether
        // a next quest was imported; a quest outside the selection maps to null there.
        for (Source source : sources) questIds.put(source.id(), questId(source.id()));
        Map<String, JsonObject> quests = new LinkedHashMap<>();
        Map<String, JsonObject> chapters = new LinkedHashMap<>();
        JsonObject index = new JsonObject();
        for (Source source : sources) {
            String id = questIds.get(source.id());
            String sourceId = source.externalId();
            boolean partial = false;
            JsonObject quest = new JsonObject();
            quest.addProperty("id", id);
            quest.addProperty("title", source.title());
            quest.addProperty("description", source.logText());
            quest.addProperty("startPolicy", "dialogue");
            // Only "instant", in any case, becomes automatic; every other value, including the
            // empty string for a missing field, becomes turn_in.
            quest.addProperty("completionMode", "instant".equalsIgnoreCase(source.completion()) ? "automatic" : "turn_in");

            JsonObject root = new JsonObject();
            root.addProperty("mode", "all");
            JsonArray children = new JsonArray();
            // objectives returns true when it wrote a placeholder or dropped detail, which marks
            // the whole quest partial.
            partial |= objectives(source, children, report);
            root.add("children", children);
            quest.add("objectives", root);

            JsonArray rewards = new JsonArray();
            // Zero or negative experience writes no XP reward at all.
            if (source.rewardExp() > 0) {
                JsonObject reward = reward("reward_xp", "xp");
                reward.addProperty("amount", source.rewardExp());
                reward.addProperty("mode", "points");
                rewards.add(reward);
            }
            // Item reward ids count up in stack order: reward_item_0, reward_item_1, and so on.
            int itemIndex = 0;
            for (Stack stack : source.rewardItems()) {
                JsonObject reward = reward("reward_item_" + itemIndex++, "item");
                reward.addProperty("item", stack.item());
                reward.addProperty("amount", stack.count());
                rewards.add(reward);
            }
            // stringValue falls back to "", so command is never null here, and a blank command
            // adds no reward.
            if (!source.command().isBlank()) {
                JsonObject reward = reward("reward_command", "command");
                reward.addProperty("command", source.command());
                rewards.add(reward);
            }
            quest.add("rewards", rewards);

            // enumName already lower-cases, so "none" and a missing value (empty string) are both
            // skipped; a value such as "repeatable" marks the quest partial.
            if (!"none".equalsIgnoreCase(source.repeat()) && !source.repeat().isBlank()) {
                partial = true;
                report.add(new Diagnostic(sourceId, "repeat", QuestImportPreview.PARTIAL,
                        "Repeat setting '" + source.repeat() + "' is not converted; set the repeat rule by hand."));
            }

            JsonObject origin = new JsonObject();
            origin.addProperty("type", MOD_ID);
            origin.addProperty("externalId", sourceId);
            origin.addProperty("importStatus", partial ? QuestImportPreview.PARTIAL : QuestImportPreview.CONVERTED);
            quest.add("source", origin);
            quests.put(id, quest);

            // The chapter title comes from the first quest seen in that category; because sources
            // are sorted by category, each chapter's quests are listed in ascending id order.
            String chapterId = "category_" + source.categoryId();
            JsonObject chapter = chapters.computeIfAbsent(chapterId, key -> {
                JsonObject value = new JsonObject();
                value.addProperty("id", key);
                value.addProperty("title", source.categoryTitle());
                value.add("quests", new JsonArray());
                return value;
            });
            chapter.getAsJsonArray("quests").add(id);
            JsonObject indexEntry = new JsonObject();
            indexEntry.addProperty("chapter", chapterId);
            index.add(id, indexEntry);
            // The per-quest summary is added after any objective or repeat diagnostics for the
            // same quest.
            report.add(new Diagnostic(sourceId, "quest", partial ? QuestImportPreview.PARTIAL : QuestImportPreview.CONVERTED,
                    partial ? "Converted with parts left to map by hand." : "Converted."));
        }
        // CustomNPCs chains quests forward ("next quest"); here the next quest waits on the one
        // before it, when both are imported.
        for (Source source : sources) {
            // nextQuestId is -1 when unset; that value, or an id that was not imported, finds no
            // entry and is skipped. Example: quest 3 with next 7, both imported, gives cnpc_7 the
            // prerequisite "customnpcs_import:cnpc_3".
            String next = questIds.get(source.nextQuestId());
            if (next == null) continue;
            JsonObject quest = quests.get(next);
            JsonObject prerequisites = QuestJson.object(quest, "prerequisites");
            JsonArray list = QuestJson.array(prerequisites, "quests");
            list.add(PACK_ID + ":" + questIds.get(source.id()));
            // Both the list and the object are written back, so the prerequisite stays attached
            // even if the helpers handed back new objects. Several quests naming the same next
            // quest each append their own entry.
            prerequisites.add("quests", list);
            quest.add("prerequisites", prerequisites);
        }
        JsonObject pack = new JsonObject();
        pack.addProperty("schemaVersion", 1);
        pack.addProperty("id", PACK_ID);
        pack.addProperty("title", "CustomNPCs Import");
        // A draft: nothing runs until someone has reviewed it and switched it on.
        pack.addProperty("enabled", false);
        JsonArray chapterArray = new JsonArray();
        chapters.values().forEach(chapterArray::add);
        pack.add("chapters", chapterArray);
        pack.add("questIndex", index);
        // The quests map, keyed by quest id, travels alongside the pack JSON, which refers to
        // quests by id only.
        return new QuestImportPreview(new QuestPackSnapshot(PACK_ID, "", pack, quests), report);
    }

    /** Adds the task's objectives; true when something became a placeholder. */
    private static boolean objectives(Source source, JsonArray out, List<Diagnostic> report) {
        String sourceId = source.externalId();
        Object task = source.task();
        switch (source.type()) {
            case "item" -> {
                // Only a Boolean true counts as keep; a missing or non-Boolean field gives
                // delivery.
                boolean keep = Boolean.TRUE.equals(value(task, "", "leaveItems"));
                int index = 0;
                // stacks skips empty ItemStacks, so a task holding only empty slots also ends with
                // index 0 and a placeholder.
                for (Stack stack : stacks(value(task, "", "items"))) {
                    JsonObject objective = objective("item_" + index++, "item");
                    objective.addProperty("itemMode", keep ? "possession" : "delivery");
                    objective.addProperty("item", stack.item());
                    objective.addProperty("required", stack.count());
                    out.add(objective);
                }
                if (index == 0) {
                    out.add(placeholder("item", "item task without items"));
                    report.add(new Diagnostic(sourceId, "objectives", QuestImportPreview.UNSUPPORTED, "Item task lists no items."));
                    return true;
                }
                return false;
            }
            case "kill", "area_kill" -> {
                int index = 0;
                // If targets is not a Map, no objective is written and the placeholder branch
                // below runs.
                if (value(task, "", "targets") instanceof Map<?, ?> targets) {
                    for (Map.Entry<?, ?> target : targets.entrySet()) {
                        // Null or blank names are skipped without using up an index, so the ids
                        // stay kill_0, kill_1 and so on without gaps.
                        String name = target.getKey() == null ? "" : target.getKey().toString().trim();
                        if (name.isBlank()) continue;
                        JsonObject objective = objective("kill_" + index++, "kill");
                        // Entries naming a registry id match the entity type, others its name.
                        objective.addProperty(name.contains(":") ? "entity" : "entityName", name);
                        // A count that is not a Number, or is below 1, becomes 1; for example 0
                        // gives 1 and 5 stays 5.
                        objective.addProperty("required", Math.max(1, target.getValue() instanceof Number number ? number.intValue() : 1));
                        out.add(objective);
                    }
                }
                if (index == 0) {
                    out.add(placeholder("kill", "kill task without targets"));
                    report.add(new Diagnostic(sourceId, "objectives", QuestImportPreview.UNSUPPORTED, "Kill task lists no targets."));
                    return true;
                }
                // The kill objectives are kept, but the quest is still reported partial because
                // the area is lost.
                if ("area_kill".equals(source.type())) {
                    report.add(new Diagnostic(sourceId, "objectives", QuestImportPreview.PARTIAL,
                            "Area kill became a plain kill objective; the area is not kept."));
                    return true;
                }
                return false;
            }
            default -> {
                // The detail text feeds both the placeholder and the report. For example, a
                // location task with names Town and Cave gives "locations Town, Cave", and an
                // unlisted type such as manual gives "manual task".
                String detail = switch (source.type()) {
                    case "dialog" -> "dialogs " + describe(value(task, "", "dialogs"));
                    case "location" -> "locations " + String.join(", ", nonBlank(
                            value(task, "", "location"), value(task, "", "location2"), value(task, "", "location3")));
                    default -> source.type() + " task";
                };
                // Exactly one placeholder is written per unsupported task, with the id "external_"
                // plus the local form of the type.
                out.add(placeholder(source.type(), detail));
                report.add(new Diagnostic(sourceId, "objectives", QuestImportPreview.UNSUPPORTED,
                        "CustomNPCs " + source.type() + " task has no counterpart (" + detail + "); map the placeholder by hand."));
                return true;
            }
        }
    }

    private static JsonObject objective(String id, String type) {
        JsonObject objective = new JsonObject();
        objective.addProperty("id", id);
        objective.addProperty("type", QuestJson.typeId(type));
        return objective;
    }

    private static JsonObject placeholder(String externalType, String detail) {
        JsonObject objective = objective("external_" + QuestJson.localId(externalType), "external_unresolved");
        objective.addProperty("externalType", externalType);
        objective.addProperty("externalDetail", detail);
        return objective;
    }

    private static JsonObject reward(String id, String type) {
        JsonObject reward = new JsonObject();
        reward.addProperty("id", id);
        reward.addProperty("type", QuestJson.typeId(type));
        return reward;
    }

    /**
     * Negative ids get an "m" in place of the minus sign: -5 gives cnpc_m5, while 12 gives
     * cnpc_12.
     */
    private static String questId(int id) {
        return "cnpc_" + (id < 0 ? "m" + -id : Integer.toString(id));
    }

    // ---- reading CustomNPCs ----

    /** Every quest of every category, sorted by category then quest id; empty without the mod. */
    private List<Source> sources() {
        // Rechecked on every call, so without the mod the controller class is never touched.
        if (!available()) return List.of();
        List<Source> out = new ArrayList<>();
        try {
            // Unlike the probe in available(), this lookup initialises the class so its static
            // instance is populated.
            Class<?> controllerClass = Class.forName(CONTROLLER);
            // A null instance makes value return null, so the check below returns an empty list.
            Object controller = staticField(controllerClass, "instance");
            if (!(value(controller, "", "categories") instanceof Map<?, ?> categories)) return List.of();
            for (Object category : categories.values()) {
                int categoryId = intValue(category, "getId", "id", -1);
                String categoryTitle = stringValue(category, "getName", "title", "Category " + categoryId);
                // A category without a quests map contributes nothing, but still uses the
                // getter-or-field fallbacks above.
                if (!(value(category, "", "quests") instanceof Map<?, ?> quests)) continue;
                for (Object quest : quests.values()) {
                    int id = intValue(quest, "getId", "id", -1);
                    // Quests whose id cannot be read fall back to -1 and are dropped here.
                    if (id < 0) continue;
                    Object rewardItems = value(quest, "", "rewardItems");
                    out.add(new Source(id, categoryId, categoryTitle,
                            stringValue(quest, "getName", "title", "Quest " + id),
                            stringValue(quest, "getLogText", "logText", ""),
                            enumName(value(quest, "", "type")),
                            value(quest, "", "questInterface"),
                            intValue(quest, "getRewardExp", "rewardExp", 0),
                            stacks(rewardItems),
                            stringValue(quest, "", "command", ""),
                            intValue(quest, "", "nextQuestid", -1),
                            enumName(value(quest, "", "completion")),
                            enumName(value(quest, "", "repeat"))));
                }
            }
        } catch (LinkageError | ReflectiveOperationException | RuntimeException ignored) {
            // Any failure part-way through discards what was already read; callers never get a
            // partial list.
            return List.of();
        }
        // Sorting fixes the chapter order and the quest order within each chapter, whatever order
        // the controller's maps use.
        out.sort(Comparator.comparingInt(Source::categoryId).thenComparingInt(Source::id));
        return List.copyOf(out);
    }

    /** Non-empty stacks of an item list, or of an inventory holding one in "items", as registry id and count. */
    private static List<Stack> stacks(Object items) {
        List<Stack> out = new ArrayList<>();
        Object list = items instanceof Iterable<?> ? items : value(items, "", "items");
        if (list instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (!(value instanceof ItemStack stack) || stack.isEmpty()) continue;
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                // Items without a registry key are skipped rather than written with an empty id.
                if (id != null) out.add(new Stack(id.toString(), stack.getCount()));
            }
        }
        return out;
    }

    /**
     * Enum constants give their name and other objects their toString, trimmed and lower-cased:
     * AREA_KILL gives "area_kill", and null gives "".
     */
    private static String enumName(Object value) {
        if (value == null) return "";
        String name = value instanceof Enum<?> constant ? constant.name() : value.toString();
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A Map shows only its values, as "[a, b]"; null reads as "[]".
     */
    private static String describe(Object value) {
        if (value instanceof Map<?, ?> map) return map.values().toString();
        return value == null ? "[]" : value.toString();
    }

    private static List<String> nonBlank(Object... values) {
        List<String> out = new ArrayList<>();
        // Nulls and blank strings are dropped, and the others are trimmed, so missing second and
        // third locations leave no stray commas.
        for (Object value : values) if (value != null && !value.toString().isBlank()) out.add(value.toString().trim());
        return out;
    }

    private static int intValue(Object target, String getter, String field, int fallback) {
        // Only Number results count; a String such as "5" yields the fallback.
        return value(target, getter, field) instanceof Number number ? number.intValue() : fallback;
    }

    private static String stringValue(Object target, String getter, String field, String fallback) {
        Object value = value(target, getter, field);
        // A blank result also yields the fallback, so quests with empty names still get "Quest
        // <id>".
        return value == null || value.toString().isBlank() ? fallback : value.toString();
    }

    /** The getter's result when it has one that works, else the field's value; an empty getter name reads the field. */
    private static Object value(Object target, String getter, String field) {
        if (target == null) return null;
        if (getter != null && !getter.isBlank()) {
            try {
                // getMethod finds public methods only, inherited ones included; any failure to
                // find or call it falls through to the field read.
                Method method = target.getClass().getMethod(getter);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        try {
            // findField walks up the superclasses, so inherited private fields are found too.
            Field found = findField(target.getClass(), field);
            return found == null ? null : found.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object staticField(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = findField(type, name);
        return field == null ? null : field.get(null);
    }

    private static Field findField(Class<?> type, String name) {
        // The search starts at the runtime class, so a subclass field hides a superclass field of
        // the same name; a null or blank name ends the loop at once.
        for (Class<?> current = type; current != null && name != null && !name.isBlank(); current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * An item's registry id as a string, and its stack count.
     */
    private record Stack(String item, int count) {
    }

    /** One CustomNPCs quest as read from the controller. */
    private record Source(int id, int categoryId, String categoryTitle, String title, String logText, String type,
                          Object task, int rewardExp, List<Stack> rewardItems, String command, int nextQuestId,
                          String completion, String repeat) {
        /**
         * The decimal quest id, which is the key used for selection sets, entries and diagnostics.
         */
        String externalId() {
            return Integer.toString(id);
        }
    }
}
