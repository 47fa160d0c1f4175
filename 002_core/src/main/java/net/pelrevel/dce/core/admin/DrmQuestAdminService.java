/*
 * Reads and edits a player's quest progress held as JSON in the overworld's
 * QuestProgressSavedData. snapshot lists every registered quest with the player's state,
 * defaulting to not_started. apply resolves the quest, normalises the action, then either hands
 * reward completion to QuestProgressService for an online player or rewrites the progress entry
 * directly. Direct edits mark the data changed and then notify the player if online. Result
 * carries a success flag plus either an error code or the resulting state.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

import net.pelrevel.dce.core.quest.QuestDefinition;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.pelrevel.dce.core.quest.QuestProgressSavedData;
import net.pelrevel.dce.core.quest.QuestProgressService;
import net.pelrevel.dce.core.quest.QuestRegistry;
import net.minecraft.world.level.Level;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

public final class DrmQuestAdminService {
    private DrmQuestAdminService() {
    }

    public static JsonArray snapshot(MinecraftServer server, java.util.UUID playerId) {
        JsonArray out = new JsonArray();
        if (server == null || playerId == null) return out;
        QuestProgressSavedData data = QuestProgressSavedData.get(server.getLevel(Level.OVERWORLD));
        JsonObject entries = object(data.playerCopy(playerId), "quests");
        for (QuestDefinition quest : QuestRegistry.all()) {
            // A quest with no object entry reports not_started; an entry whose state is missing or
            // unreadable reports active.
            JsonObject progress = objectOrNull(entries, quest.fullId());
            JsonObject entry = new JsonObject();
            entry.addProperty("id", quest.fullId());
            entry.addProperty("title", quest.title());
            entry.addProperty("state", progress == null ? "not_started" : string(progress, "state", "active"));
            // The subtitle repeats the state so list views can show it.
            entry.addProperty("subtitle", entry.get("state").getAsString());
            DrmAdminReadBudget.add(out, entry);
        }
        return out;
    }

    public static Result apply(MinecraftServer server, java.util.UUID playerId, ServerPlayer online, String action, String questId) {
        if (server == null || playerId == null) return Result.fail("invalid_player");
        QuestDefinition quest = QuestProgressService.resolveQuest(questId).orElse(null);
        // The quest is resolved before the action is checked, so a bad action on an unknown quest
        // reports unknown_quest.
        if (quest == null) return Result.fail("unknown_quest");
        // Trimmed and lower-cased, so " Reset " matches "reset".
        String cleanAction = clean(action);
        if ("complete_rewards".equals(cleanAction)) {
            // Only this action needs the player online; the others edit saved data and work
            // offline.
            if (online == null) return Result.fail("rewards_require_online");
            QuestProgressService.Result result = QuestProgressService.forceComplete(online, null, quest.fullId());
            return result.success() ? Result.ok(result.state().serialized()) : Result.fail(result.code());
        }

        if (!java.util.Set.of("reset", "start", "fail", "complete_silent", "ready").contains(cleanAction))
            return Result.fail("invalid_action");
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        QuestProgressSavedData data = QuestProgressSavedData.get(overworld);
        JsonObject root = data.player(playerId);
        // When missing, object() attaches a new quests object to root, so the edits below land
        // inside root.
        JsonObject entries = object(root, "quests");
        if ("reset".equals(cleanAction)) {
            entries.remove(quest.fullId());
            // Clears the tracked quest only when it pointed at the quest being reset.
            if (quest.fullId().equals(string(root, "trackedQuest", "")))
                root.addProperty("trackedQuest", "");
            // Changes are flagged before notifying the player.
            data.changed();
            notifyOnline(online);
            return Result.ok("reset");
        }

        // Creates the progress entry on first edit, e.g. "start" on a never-seen quest.
        JsonObject progress = objectOrCreate(entries, quest.fullId());
        // The revision is restamped on every edit.
        progress.addProperty("revision", QuestRegistry.revisionFor(quest));
        // An existing startedTick is kept; a missing or non-numeric one becomes the current
        // overworld game time.
        progress.addProperty("startedTick", longValue(progress, "startedTick", tick(overworld)));
        // Missing or wrongly typed containers are replaced, while valid existing objectives and
        // claimed rewards stay untouched.
        if (!progress.has("objectives") || !progress.get("objectives").isJsonObject())
            progress.add("objectives", new JsonObject());
        if (!progress.has("claimedRewards") || !progress.get("claimedRewards").isJsonArray())
            progress.add("claimedRewards", new JsonArray());
        switch (cleanAction) {
            case "start" -> progress.addProperty("state", "active");
            case "fail" -> {
                progress.addProperty("state", "failed");
                progress.addProperty("failedTick", tick(overworld));
            }
            case "complete_silent" -> {
                progress.addProperty("state", "completed");
                progress.addProperty("completedTick", tick(overworld));
            }
            case "ready" -> progress.addProperty("state", "ready_to_turn_in");
            default -> {
                return Result.fail("invalid_action");
            }
        }
        data.changed();
        notifyOnline(online);
        // Reports the state just stored, e.g. "ready_to_turn_in".
        return Result.ok(string(progress, "state", "active"));
    }

    private static void notifyOnline(ServerPlayer player) {
        if (player != null) QuestNetwork.notifyProgress(player);
    }

    private static long tick(ServerLevel level) {
        // Without a level the tick is 0.
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Unlike the snapshot service's lookup, this attaches the new empty object to the parent, so
     * the caller's edits persist in it.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        if (value != null && value.isJsonObject()) return value.getAsJsonObject();
        JsonObject next = new JsonObject();
        if (parent != null) parent.add(key, next);
        return next;
    }

    private static JsonObject objectOrNull(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Requires a non-null parent, since a missing entry is added to it.
     */
    private static JsonObject objectOrCreate(JsonObject parent, String key) {
        JsonObject value = objectOrNull(parent, key);
        if (value != null) return value;
        value = new JsonObject();
        parent.add(key, value);
        return value;
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try { return value == null ? fallback : value.getAsString(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement value = object == null ? null : object.get(key);
        // No clamping here, so negative stored values are returned as they are.
        try { return value == null ? fallback : value.getAsLong(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The code is an error name on failure, and a state name or "reset" on success.
     */
    public record Result(boolean success, String code) {
        static Result ok(String code) {
            return new Result(true, code);
        }

        static Result fail(String code) {
            return new Result(false, code);
        }
    }
}
