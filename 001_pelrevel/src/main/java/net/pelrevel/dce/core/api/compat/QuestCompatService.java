/*
 * Reads and changes a player's quest and task progress by reflection on the mod loaded under id
 * ftbquests, naming its classes only as strings. Each public method resolves a quest id string to
 * a quest object through the server quest file. It then picks a task by list position or task id,
 * fetches the player's team data, and queries or writes state on it. Reflective and runtime
 * exceptions are caught and turned into false or null. Each write is followed by flush, which
 * persists the team data.
 */
package net.pelrevel.dce.core.api.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class QuestCompatService {
    /**
     * quest and teamData return null when no mod with this id is loaded, and every public check
     * passes through one of them.
     */
    private static final String MOD_ID = "ftbquests";

    private QuestCompatService() {
    }

    public static boolean isLoaded() {
        return DochiPlatform.isModLoaded(MOD_ID);
    }

    /**
     * An unresolved quest gives false for every state, including not_started, because the null
     * check comes before objectState.
     */
    public static boolean questState(ServerPlayer player, String questId, String state) {
        Object quest = quest(questId);
        return quest != null && objectState(player, quest, state);
    }

    /**
     * taskIndex is tried first as a position in the quest's task list and then as a task id; see
     * task.
     */
    public static boolean taskState(ServerPlayer player, String questId, int taskIndex, String state) {
        Object quest = quest(questId);
        Object task = task(quest, taskIndex);
        return task != null && objectState(player, task, state);
    }

    /**
     * Returns true at once if the task already reads as completed. Otherwise it writes the
     * progress, saves, and reads the state again, so true means the completion took effect. When
     * completeTaskObject skips the write because tasks cannot start, the re-read yields false.
     */
    public static boolean completeTask(ServerPlayer player, String questId, int taskIndex) {
        Object quest = quest(questId);
        Object task = task(quest, taskIndex);
        Object team = teamData(player);
        if (quest == null || task == null || team == null) {
            return false;
        }
        try {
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
     * Forces progress on the whole quest through a ProgressChange built for this player, runs
     * auto-completion for the quest, and saves. The completed state is then read again to decide
     * the result.
     */
    public static boolean completeQuest(ServerPlayer player, String questId) {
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
            // getMethod needs the declared parameter classes, loaded here by name, rather than the
            // runtime classes of the arguments.
            quest.getClass().getMethod("forceProgress", teamClass, progressChangeClass).invoke(quest, team, progressChange(player, quest));
            team.getClass().getMethod("checkAutoCompletion", questClass).invoke(team, quest);
            flush(team);
            return objectState(player, quest, "completed");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Sets the task's progress to its maximum. It then marks the task completed only when the
     * maximum is positive, the quest's dependencies are done, and the task is not already
     * completed. Quest auto-completion is checked last, after the progress has changed.
     */
    private static void completeTaskObject(Object team, Object quest, Object task) throws ReflectiveOperationException {
        Class<?> taskClass = Class.forName("dev.ftb.mods.ftbquests.quest.task.Task");
        Class<?> questObjectClass = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObject");
        Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
        // When the team cannot start the quest's tasks, nothing is written.
        boolean canStart = (boolean) team.getClass().getMethod("canStartTasks", questClass).invoke(team, quest);
        if (!canStart) {
            return;
        }
        long max = ((Number) task.getClass().getMethod("getMaxProgress").invoke(task)).longValue();
        team.getClass().getMethod("setProgress", taskClass, long.class).invoke(team, task, max);
        boolean dependenciesDone = (boolean) team.getClass().getMethod("areDependenciesComplete", questClass).invoke(team, quest);
        boolean completed = (boolean) team.getClass().getMethod("isCompleted", questObjectClass).invoke(team, task);
        if (max > 0L && dependenciesDone && !completed) {
            team.getClass().getMethod("markTaskCompleted", taskClass).invoke(team, task);
        }
        team.getClass().getMethod("checkAutoCompletion", questClass).invoke(team, quest);
    }

    /**
     * Reads the completed and started flags for a quest or a task, and recognizes tasks by the
     * package prefix of their runtime class. For a task it also compares progress with maximum
     * progress, and a query can write. Example: progress 5, maximum 5, dependencies done and
     * completed false, so markTaskCompleted runs, the data is saved, and the flag is read again.
     */
    private static boolean objectState(ServerPlayer player, Object object, String state) {
        Object team = teamData(player);
        if (team == null || object == null) {
            return false;
        }
        try {
            Class<?> questObjectClass = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObject");
            boolean completed = (boolean) team.getClass().getMethod("isCompleted", questObjectClass).invoke(team, object);
            boolean started = (boolean) team.getClass().getMethod("isStarted", questObjectClass).invoke(team, object);
            // These -1 values remain only for non-task objects, where they are never compared.
            long progress = -1L;
            long max = -1L;
            boolean dependenciesDone = true;
            boolean taskObject = object.getClass().getName().startsWith("dev.ftb.mods.ftbquests.quest.task.");
            if (taskObject) {
                Class<?> taskClass = Class.forName("dev.ftb.mods.ftbquests.quest.task.Task");
                Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
                Object quest = object.getClass().getMethod("getQuest").invoke(object);
                progress = ((Number) team.getClass().getMethod("getProgress", taskClass).invoke(team, object)).longValue();
                max = ((Number) object.getClass().getMethod("getMaxProgress").invoke(object)).longValue();
                dependenciesDone = (boolean) team.getClass().getMethod("areDependenciesComplete", questClass).invoke(team, quest);
                if (!completed && dependenciesDone && max > 0L && progress >= max) {
                    team.getClass().getMethod("markTaskCompleted", taskClass).invoke(team, object);
                    flush(team);
                    completed = (boolean) team.getClass().getMethod("isCompleted", questObjectClass).invoke(team, object);
                }
                // A task at full progress with dependencies done counts as completed even if the
                // mark did not take. Any progress above zero counts as started.
                completed = completed || (dependenciesDone && max > 0L && progress >= max);
                started = started || progress > 0L;
            }
            // A null or unknown state is read as completed; see normalizeOp.
            return switch (normalizeOp(state)) {
                case "started" -> started;
                case "not_started" -> !started;
                case "not_completed" -> !completed;
                default -> completed;
            };
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Builds a ProgressChange from the server quest file for the given object and the player's
     * UUID, with reset off and notifications on. The return values of setReset and
     * withNotifications are what is carried forward.
     */
    private static Object progressChange(ServerPlayer player, Object object) throws ReflectiveOperationException {
        Object file = questFile();
        Class<?> progressClass = Class.forName("dev.ftb.mods.ftbquests.util.ProgressChange");
        Class<?> fileClass = Class.forName("dev.ftb.mods.ftbquests.quest.BaseQuestFile");
        Class<?> baseClass = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObjectBase");
        Constructor<?> constructor = progressClass.getConstructor(fileClass, baseClass, UUID.class);
        Object progress = constructor.newInstance(file, object, player.getUUID());
        progress = progressClass.getMethod("setReset", boolean.class).invoke(progress, false);
        return progressClass.getMethod("withNotifications").invoke(progress);
    }

    /**
     * Calls the static TeamData.get(Player) with the server player. Returns null if the mod is
     * absent, the player is null, or the lookup fails.
     */
    private static Object teamData(ServerPlayer player) {
        if (!isLoaded() || player == null) {
            return null;
        }
        try {
            Class<?> teamDataClass = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData");
            return teamDataClass.getMethod("get", Player.class).invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * parseQuestId returns Long.MIN_VALUE for unusable input, and such an id is never looked up.
     */
    private static Object quest(String questId) {
        if (!isLoaded()) {
            return null;
        }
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
     * Index 1 in a three-task quest gives the second task. An index outside the list, such as 7 or
     * -1, is widened and tried as a task id, and the found task is kept only if its quest is this
     * same object by identity.
     */
    private static Object task(Object quest, int index) {
        if (quest == null) {
            return null;
        }
        List<?> tasks = taskList(quest);
        if (index >= 0 && index < tasks.size()) {
            return tasks.get(index);
        }
        Object byId = taskById(index);
        if (byId != null && taskQuest(byId) == quest) {
            return byId;
        }
        return null;
    }

    private static List<?> taskList(Object quest) {
        if (quest == null) {
            return List.of();
        }
        try {
            Object value = quest.getClass().getMethod("getTasksAsList").invoke(quest);
            // A return value that is not a List is treated as a quest with no tasks.
            return value instanceof List<?> list ? list : List.of();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Reads the static INSTANCE field of the server quest file class, giving null when the class
     * or field is missing.
     */
    private static Object questFile() {
        try {
            Class<?> fileClass = Class.forName("dev.ftb.mods.ftbquests.quest.ServerQuestFile");
            Field instance = fileClass.getField("INSTANCE");
            return instance.get(null);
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
     * markDirty runs before saveIfChanged. Failures are ignored, so a progress write can succeed
     * while its save does not.
     */
    private static void flush(Object team) {
        try {
            team.getClass().getMethod("markDirty").invoke(team);
            team.getClass().getMethod("saveIfChanged").invoke(team);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Accepts a 0x-prefixed hex id, a bare hex string of 8 to 16 characters, or a decimal long,
     * and hex goes through the mod's own parseHexId. 12345 has five characters and is read as
     * decimal, but 12345678 matches the hex pattern and is read as hex. Blank or failed input
     * gives Long.MIN_VALUE.
     */
    private static long parseQuestId(String value) {
        String clean = value == null ? "" : value.trim();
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

    private static long parseFtbHexId(String clean) throws ReflectiveOperationException {
        Class<?> baseClass = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObjectBase");
        Object parsed = baseClass.getMethod("parseHexId", String.class).invoke(null, clean);
        // parseHexId returns an Optional. An empty Optional, or one holding a value that is not a
        // Number, gives Long.MIN_VALUE.
        if (parsed instanceof Optional<?> optional && optional.isPresent()) {
            Object value = optional.get();
            return value instanceof Number number ? number.longValue() : Long.MIN_VALUE;
        }
        return Long.MIN_VALUE;
    }

    /**
     * Case and surrounding spaces are ignored, so " Started " becomes started. Null or any
     * unrecognized text becomes completed.
     */
    private static String normalizeOp(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "started", "not_started", "not_completed" -> clean;
            default -> "completed";
        };
    }

}
