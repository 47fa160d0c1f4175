/*
 * Reads and forces quest and task progress in the ftbquests mod entirely through reflection, so
 * the class loads whether or not that mod is present. Each public call resolves a quest from an id
 * string through the server quest file singleton, a task by list position or task id, and the
 * player's team data. It then reads flags or writes progress on that team data. Writes are
 * followed by a flush and a fresh state read, so completion calls report what the team data says
 * afterwards, and reflective failures or missing objects come back as false.
 */
package net.pelrevel.dce.core.api.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

/**
 * No state is kept between calls; each one resolves the classes, the quest file and the team data
 * again.
 */
public final class QuestCompatService {
    private static final String MOD_ID = "ftbquests";

    private QuestCompatService() {
    }

    /**
     * quest and teamData check this first and return null when it is false, so the public queries
     * then return false without touching any ftbquests class.
     */
    public static boolean isLoaded() {
        return FabricLoader.getInstance().isModLoaded(MOD_ID);
    }

    /**
     * The op is normalized first, so a null or unknown op checks completion; for example " Started
     * " becomes "started".
     */
    public static boolean questState(class_3222 player, String questId, String op) {
        Object quest = quest(questId);
        return quest != null && objectState(player, quest, op);
    }

    public static boolean taskState(class_3222 player, String questId, int taskIndex, String op) {
        Object task = task(quest(questId), taskIndex);
        return task != null && objectState(player, task, op);
    }

    /**
     * Returns true at once if the task already counts as completed; otherwise it pushes progress
     * to the maximum, saves and re-reads. False also covers a team that may not start the quest's
     * tasks, since completeTaskObject then returns without writing.
     */
    public static boolean completeTask(class_3222 player, String questId, int taskIndex) {
        Object quest = quest(questId);
        Object task = task(quest, taskIndex);
        Object team = teamData(player);
        if (quest == null || task == null || team == null) {
            return false;
        }
        try {
            // This read can itself write, because objectState marks and saves a task whose
            // progress is already full but whose completed flag is unset.
            if (objectState(player, task, "completed")) {
                return true;
            }
            completeTaskObject(team, quest, task);
            flush(team);
            return objectState(player, task, "completed");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Forces the quest's progress for the player's team with a non-reset ProgressChange that
     * carries notifications, runs the team's auto-completion check, then saves and re-reads the
     * completed state.
     */
    public static boolean completeQuest(class_3222 player, String questId) {
        Object quest = quest(questId);
        Object team = teamData(player);
        if (quest == null || team == null) {
            return false;
        }
        try {
            if (objectState(player, quest, "completed")) {
                return true;
            }
            Class<?> teamClass = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData");
            Class<?> progressChangeClass = Class.forName("dev.ftb.mods.ftbquests.util.ProgressChange");
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            quest.getClass().getMethod("forceProgress", teamClass, progressChangeClass).invoke(quest, team, progressChange(player, quest));
            team.getClass().getMethod("checkAutoCompletion", questClass).invoke(team, quest);
            flush(team);
            return objectState(player, quest, "completed");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Does nothing when the team cannot start the quest's tasks. Otherwise progress is set to the
     * task maximum, and the task is marked only when that maximum is above zero, the quest's
     * dependencies are complete and it is not yet completed. With a maximum of 0, progress becomes
     * 0 and no mark is made. Auto completion is checked either way.
     */
    private static void completeTaskObject(Object team, Object quest, Object task) throws ReflectiveOperationException {
        Class<?> taskClass = Class.forName("dev.ftb.mods.ftbquests.quest.task.Task");
        Class<?> questObjectClass = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObject");
        Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
        boolean canStartTasks = (boolean) team.getClass().getMethod("canStartTasks", questClass).invoke(team, quest);
        if (!canStartTasks) {
            return;
        }
        long maxProgress = ((Number) task.getClass().getMethod("getMaxProgress").invoke(task)).longValue();
        team.getClass().getMethod("setProgress", taskClass, long.class).invoke(team, task, maxProgress);
        boolean dependenciesComplete = (boolean) team.getClass().getMethod("areDependenciesComplete", questClass).invoke(team, quest);
        boolean completed = (boolean) team.getClass().getMethod("isCompleted", questObjectClass).invoke(team, task);
        if (maxProgress > 0L && dependenciesComplete && !completed) {
            team.getClass().getMethod("markTaskCompleted", taskClass).invoke(team, task);
        }
        team.getClass().getMethod("checkAutoCompletion", questClass).invoke(team, quest);
    }

    /**
     * Takes completed and started from the team flags, adds progress and dependency data for
     * tasks, and may mark and save a full task. Any failure reads as false for every op, including
     * the negated ones.
     */
    private static boolean objectState(class_3222 player, Object object, String op) {
        Object team = teamData(player);
        if (team == null || object == null) {
            return false;
        }
        try {
            Class<?> questObject = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObject");
            boolean completed = (boolean) team.getClass().getMethod("isCompleted", questObject).invoke(team, object);
            boolean started = (boolean) team.getClass().getMethod("isStarted", questObject).invoke(team, object);
            long progress = -1L;
            long maxProgress = -1L;
            boolean dependenciesComplete = true;
            // Tasks are recognized by the runtime class's package prefix. For a quest, progress
            // stays -1 and dependenciesComplete stays true, so only the team flags count.
            if (object.getClass().getName().startsWith("dev.ftb.mods.ftbquests.quest.task.")) {
                Class<?> taskClass = Class.forName("dev.ftb.mods.ftbquests.quest.task.Task");
                Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
                Object quest = object.getClass().getMethod("getQuest").invoke(object);
                progress = ((Number) team.getClass().getMethod("getProgress", taskClass).invoke(team, object)).longValue();
                maxProgress = ((Number) object.getClass().getMethod("getMaxProgress").invoke(object)).longValue();
                dependenciesComplete = (boolean) team.getClass().getMethod("areDependenciesComplete", questClass).invoke(team, quest);
                if (!completed && dependenciesComplete && maxProgress > 0L && progress >= maxProgress) {
                    team.getClass().getMethod("markTaskCompleted", taskClass).invoke(team, object);
                    flush(team);
                    completed = (boolean) team.getClass().getMethod("isCompleted", questObject).invoke(team, object);
                }
                // Full progress with dependencies done counts as completed even if the mark did
                // not take: progress 5 of 5 gives true, while progress 5 with a maximum of 0 does
                // not.
                completed = completed || dependenciesComplete && maxProgress > 0L && progress >= maxProgress;
                started = started || progress > 0L;
            }
            return switch (normalizeOp(op)) {
                case "not_completed" -> !completed;
                case "started" -> started;
                case "not_started" -> !started;
                default -> completed;
            };
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Builds a ProgressChange from the quest file, the object and the player's UUID. setReset and
     * withNotifications are used through their return values, so each chained result replaces
     * change.
     */
    private static Object progressChange(class_3222 player, Object object) throws ReflectiveOperationException {
        Object file = questFile();
        Class<?> progressChangeClass = Class.forName("dev.ftb.mods.ftbquests.util.ProgressChange");
        Constructor<?> constructor = progressChangeClass.getConstructor(
                Class.forName("dev.ftb.mods.ftbquests.quest.BaseQuestFile"),
                Class.forName("dev.ftb.mods.ftbquests.quest.QuestObjectBase"),
                UUID.class
        );
        Object change = constructor.newInstance(file, object, player.method_5667());
        change = progressChangeClass.getMethod("setReset", boolean.class).invoke(change, false);
        return progressChangeClass.getMethod("withNotifications").invoke(change);
    }

    /**
     * Returns the result of the static TeamData.get(class_1657), or null when the mod is absent,
     * the player is null or the call fails.
     */
    private static Object teamData(class_3222 player) {
        if (!isLoaded() || player == null) {
            return null;
        }
        try {
            Class<?> teamDataClass = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData");
            return teamDataClass.getMethod("get", class_1657.class).invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object quest(String questId) {
        if (!isLoaded()) {
            return null;
        }
        // Long.MIN_VALUE marks an id that could not be parsed, so no lookup is made with it.
        long id = parseQuestId(questId);
        if (id == Long.MIN_VALUE) {
            return null;
        }
        try {
            Object file = questFile();
            return file == null ? null : file.getClass().getMethod("getQuest", long.class).invoke(file, id);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * taskIndex is tried first as a position in the quest's task list and otherwise as a task id.
     * For a quest with 3 tasks, index 2 returns the third task, while 3 or -1 are looked up as
     * task ids.
     */
    private static Object task(Object quest, int taskIndex) {
        if (quest == null) {
            return null;
        }
        List<?> tasks = taskList(quest);
        if (taskIndex >= 0 && taskIndex < tasks.size()) {
            return tasks.get(taskIndex);
        }
        Object byId = taskById(taskIndex);
        // The identity check rejects a task id that belongs to another quest.
        return byId != null && taskQuest(byId) == quest ? byId : null;
    }

    /**
     * A non-list result or a failed call gives an empty list, which sends task to the id lookup.
     */
    private static List<?> taskList(Object quest) {
        if (quest == null) {
            return List.of();
        }
        try {
            Object value = quest.getClass().getMethod("getTasksAsList").invoke(quest);
            return value instanceof List<?> tasks ? tasks : List.of();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    private static Object questFile() {
        try {
            Class<?> fileClass = Class.forName("dev.ftb.mods.ftbquests.quest.ServerQuestFile");
            Field field = fileClass.getField("INSTANCE");
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object taskById(long taskId) {
        try {
            Object file = questFile();
            return file == null ? null : file.getClass().getMethod("getTask", long.class).invoke(file, taskId);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object taskQuest(Object task) {
        try {
            return task == null ? null : task.getClass().getMethod("getQuest").invoke(task);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * markDirty runs before saveIfChanged; failures are dropped, and callers re-read state
     * afterwards to learn the outcome.
     */
    private static void flush(Object team) {
        try {
            team.getClass().getMethod("markDirty").invoke(team);
            team.getClass().getMethod("saveIfChanged").invoke(team);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * A 0x or 0X prefix forces hex, and eight to sixteen bare hex digits are also read as hex;
     * anything else is read as a signed decimal. So "12345678" is parsed as hex while "1234567" is
     * decimal, and blank or unparseable input gives Long.MIN_VALUE.
     */
    private static long parseQuestId(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isBlank()) {
            return Long.MIN_VALUE;
        }
        try {
            if (clean.startsWith("0x") || clean.startsWith("0X")) {
                return parseFtbHexId(clean.substring(2));
            }
            if (clean.matches("[0-9A-Fa-f]{8,16}")) {
                return parseFtbHexId(clean);
            }
            return Long.parseLong(clean);
        } catch (NumberFormatException | ReflectiveOperationException ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Accepts only a present Optional holding a Number from the static QuestObjectBase.parseHexId;
     * anything else gives Long.MIN_VALUE.
     */
    private static long parseFtbHexId(String clean) throws ReflectiveOperationException {
        Class<?> questObjectBase = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObjectBase");
        Object result = questObjectBase.getMethod("parseHexId", String.class).invoke(null, clean);
        if (result instanceof Optional<?> optional && optional.isPresent()) {
            Object value = optional.get();
            return value instanceof Number number ? number.longValue() : Long.MIN_VALUE;
        }
        return Long.MIN_VALUE;
    }

    /**
     * Trims and lower-cases with Locale.ROOT, so " NOT_STARTED" becomes "not_started"; null, blank
     * and unrecognized ops all become "completed".
     */
    private static String normalizeOp(String op) {
        String clean = op == null ? "" : op.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "started", "not_started", "not_completed" -> clean;
            default -> "completed";
        };
    }
}
