/*
 * Gives the admin tool's quest section, reaching FTB Quests only by class and method names through
 * reflection, so this code runs without that mod present. available() gates the public methods on
 * the mod being loaded and its server quest file being reachable. snapshot lists quests with the
 * player's team state, and apply either hands completion to QuestCompatService or builds a reset
 * progress change. Each helper catches reflection failures and returns null, false, an empty
 * string or an empty list instead, so callers see result codes rather than exceptions.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.pelrevel.dce.core.api.compat.QuestCompatService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The admin tool's FTB Quests section: every quest with the player's state, and completing or
 * resetting one. FTB Quests is optional, so it is reached only through reflection; without it the
 * section reports itself unavailable and every edit fails with "ftb_unavailable".
 *
 * <p>Quest ids are shown and accepted in FTB's 16-digit hex form, as the dialogue editors do.</p>
 */
public final class FtbQuestAdminService {
    /**
     * Fully qualified FTB Quests class names resolved at call time; if one cannot be found or
     * linked, the helpers below catch the failure and fall back to their empty value.
     */
    private static final String QUEST = "dev.ftb.mods.ftbquests.quest.Quest";
    private static final String QUEST_FILE = "dev.ftb.mods.ftbquests.quest.ServerQuestFile";
    private static final String BASE_FILE = "dev.ftb.mods.ftbquests.quest.BaseQuestFile";
    private static final String OBJECT_BASE = "dev.ftb.mods.ftbquests.quest.QuestObjectBase";
    private static final String QUEST_OBJECT = "dev.ftb.mods.ftbquests.quest.QuestObject";
    private static final String TEAM_DATA = "dev.ftb.mods.ftbquests.quest.TeamData";
    private static final String PROGRESS_CHANGE = "dev.ftb.mods.ftbquests.util.ProgressChange";

    private FtbQuestAdminService() {
    }

    /**
     * Outcome of apply: code is a short token such as "completed" or "reset", or a failure reason
     * such as "unknown_quest".
     */
    public record Result(boolean success, String code) {
        static Result ok(String code) { return new Result(true, code); }
        static Result fail(String code) { return new Result(false, code); }
    }

    /** FTB Quests is loaded and its server quest file is up. */
    public static boolean available() {
        return QuestCompatService.isLoaded() && questFile() != null;
    }

    /**
     * True only when a quest exists for the id, so a target can be checked before anything is
     * applied.
     */
    public static boolean validTarget(String questId) {
        return available() && quest(questId) != null;
    }

    /**
     * One row per quest (id, title, subtitle, completed, started), sorted by title then id. An
     * offline player gets a copy of the cached rows; without FTB Quests the list is empty.
     */
    public static JsonArray snapshot(ServerPlayer player, JsonArray offline) {
        // A null player is treated as offline: the cached rows are deep-copied so the result
        // cannot alter the cache, and with no cache an empty array comes back.
        if (player == null) return offline == null ? new JsonArray() : offline.deepCopy();
        JsonArray out = new JsonArray();
        if (!available()) return out;
        Object team = teamData(player);
        List<JsonObject> rows = new ArrayList<>();
        for (Object quest : quests()) {
            String id = questId(quest);
            if (id.isEmpty()) continue;
            boolean completed = state(team, quest, "isCompleted");
            // A completed quest always counts as started, even if isStarted says otherwise, so no
            // row shows completed but not started.
            boolean started = completed || state(team, quest, "isStarted");
            JsonObject row = new JsonObject();
            row.addProperty("id", id);
            String title = title(quest);
            row.addProperty("title", title.isBlank() ? id : title);
            row.addProperty("subtitle", completed ? "completed" : started ? "started" : "not_started");
            row.addProperty("completed", completed);
            row.addProperty("started", started);
            rows.add(row);
        }
        // Sorts case-insensitively by title, then by hex id, so quests sharing a title keep a
        // stable order.
        rows.sort(Comparator.comparing((JsonObject row) -> row.get("title").getAsString().toLowerCase(Locale.ROOT))
                .thenComparing(row -> row.get("id").getAsString()));
        for (JsonObject row : rows) DrmAdminReadBudget.add(out, row);
        return out;
    }

    /** "complete" finishes the quest with its rewards; "reset" clears the player's progress on it. */
    public static Result apply(ServerPlayer player, String action, String questId) {
        if (player == null) return Result.fail("player_offline");
        if (!available()) return Result.fail("ftb_unavailable");
        Object quest = quest(questId);
        if (quest == null) return Result.fail("unknown_quest");
        // Checks run in the order offline, unavailable, unknown quest, then action, so a bad
        // action on an unknown id reports "unknown_quest". Completion passes the caller's original
        // id string on; the lookup above only proves the quest exists.
        return switch (action == null ? "" : action.trim().toLowerCase(Locale.ROOT)) {
            case "complete" -> QuestCompatService.completeQuest(player, questId)
                    ? Result.ok("completed") : Result.fail("complete_failed");
            case "reset" -> reset(player, quest) ? Result.ok("reset") : Result.fail("reset_failed");
            default -> Result.fail("invalid_action");
        };
    }

    /** Forces the quest's progress with reset on, then checks the player's team no longer has it done. */
    private static boolean reset(ServerPlayer player, Object quest) {
        Object team = teamData(player);
        Object file = questFile();
        if (team == null || file == null) return false;
        try {
            Class<?> progressClass = DrmAdminReflection.type(PROGRESS_CHANGE);
            // The change is built for the player's UUID with reset switched on; setReset's return
            // value replaces change, and that result is what forceProgress receives.
            Object change = progressClass.getConstructor(DrmAdminReflection.type(BASE_FILE),
                    DrmAdminReflection.type(OBJECT_BASE), UUID.class).newInstance(file, quest, player.getUUID());
            change = DrmAdminReflection.require(progressClass, "setReset", boolean.class).invoke(change, true);
            DrmAdminReflection.require(quest.getClass(), "forceProgress", DrmAdminReflection.type(TEAM_DATA), progressClass)
                    .invoke(quest, team, change);
            DrmAdminReflection.require(team.getClass(), "markDirty").invoke(team);
            DrmAdminReflection.require(team.getClass(), "saveIfChanged").invoke(team);
            // Success is judged by reading the state back: the reset counts only when the team no
            // longer has the quest completed.
            return !state(team, quest, "isCompleted");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return false;
        }
    }

    /** The quest with this id; accepts FTB's hex form (with or without "0x") or a decimal id. */
    private static Object quest(String questId) {
        // Long.MIN_VALUE is parseId's failure marker.
        long id = parseId(questId);
        Object file = questFile();
        if (id == Long.MIN_VALUE || file == null) return null;
        try {
            Object quest = DrmAdminReflection.require(file.getClass(), "getQuest", long.class).invoke(file, id);
            // getQuest can hand back an object that is not a Quest; only a Quest instance is
            // accepted.
            return quest != null && DrmAdminReflection.type(QUEST).isInstance(quest) ? quest : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return null;
        }
    }

    /** Every quest of the server file, through collect(Quest.class) or, failing that, all objects. */
    private static List<Object> quests() {
        List<Object> out = new ArrayList<>();
        Object file = questFile();
        if (file == null) return out;
        try {
            Class<?> questClass = DrmAdminReflection.type(QUEST);
            Method collect = DrmAdminReflection.find(file.getClass(), "collect", Class.class);
            // Prefers collect(Class) when the file has it; otherwise takes getAllObjects and keeps
            // only quests.
            Object values = collect != null ? collect.invoke(file, questClass)
                    : DrmAdminReflection.require(file.getClass(), "getAllObjects").invoke(file);
            if (values instanceof Iterable<?> iterable) {
                for (Object value : iterable) if (questClass.isInstance(value)) out.add(value);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // A failure partway through drops what was gathered, so the snapshot never shows a
            // partial list.
            out.clear();
        }
        return out;
    }

    private static Object questFile() {
        if (!QuestCompatService.isLoaded()) return null;
        try {
            // The quest file is read from a static INSTANCE field; while it is null, available()
            // reports the section as not up.
            return DrmAdminReflection.type(QUEST_FILE).getField("INSTANCE").get(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return null;
        }
    }

    private static Object teamData(ServerPlayer player) {
        try {
            // TeamData.get is static, hence the null receiver; a missing team yields null, and the
            // state checks then report false.
            return DrmAdminReflection.require(DrmAdminReflection.type(TEAM_DATA), "get", Player.class).invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return null;
        }
    }

    private static boolean state(Object team, Object quest, String method) {
        if (team == null || quest == null) return false;
        try {
            Object value = DrmAdminReflection.require(team.getClass(), method, DrmAdminReflection.type(QUEST_OBJECT))
                    .invoke(team, quest);
            // Anything other than Boolean.TRUE, including null, reads as false.
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return false;
        }
    }

    private static String questId(Object quest) {
        try {
            Object id = DrmAdminReflection.require(quest.getClass(), "getId").invoke(quest);
            // Formats the id as 16 uppercase hex digits with leading zeros; 26 becomes
            // 000000000000001A, which parseId reads back as 26 because 16 hex digits take the hex
            // branch.
            return id instanceof Number number ? String.format(Locale.ROOT, "%016X", number.longValue()) : "";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return "";
        }
    }

    private static String title(Object quest) {
        // getRawTitle is tried first, then getTitle; a Component is flattened with getString, and
        // a blank result moves on to the next method.
        for (String name : new String[] {"getRawTitle", "getTitle"}) {
            Method method = DrmAdminReflection.find(quest.getClass(), name);
            if (method == null) continue;
            try {
                Object value = method.invoke(quest);
                String text = value instanceof Component component ? component.getString() : value == null ? "" : value.toString();
                if (!text.isBlank()) return text.trim();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        return "";
    }

    /**
     * Hex with "0x", bare hex of 8 to 16 digits, or decimal; Long.MIN_VALUE when it parses as
     * neither, which no quest has.
     */
    private static long parseId(String value) {
        String clean = value == null ? "" : value.trim();
        // Worked cases: "0x1A" has its prefix stripped and gives 26. "42" fails the 8-to-16-digit
        // hex pattern and is read as decimal 42. "12345678" matches that pattern, so it is read as
        // hex, 305419896, not as decimal. "0x" alone leaves nothing to parse and gives the failure
        // marker.
        if (clean.startsWith("0x") || clean.startsWith("0X")) clean = clean.substring(2);
        else if (!clean.matches("[0-9A-Fa-f]{8,16}")) {
            try {
                return Long.parseLong(clean);
            } catch (NumberFormatException invalid) {
                return Long.MIN_VALUE;
            }
        }
        if (!clean.matches("[0-9A-Fa-f]{1,16}")) return Long.MIN_VALUE;
        // parseUnsignedLong accepts the full 16 hex digits, so FFFFFFFFFFFFFFFF maps to -1 instead
        // of failing to parse.
        return Long.parseUnsignedLong(clean, 16);
    }
}
