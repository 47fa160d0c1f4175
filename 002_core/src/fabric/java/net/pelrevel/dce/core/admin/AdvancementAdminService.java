/*
 * Builds JSON views of the server's advancements for an admin tool, and grants or revokes their
 * criteria for an online player. snapshot lists every loaded advancement sorted by id, with title,
 * description, all criteria, completed criteria and a done flag. Completion comes from the live
 * player when one is given, otherwise from a stored object mapping advancement id to an array of
 * criterion names. personal produces exactly that object shape, holding only advancements with at
 * least one completed criterion. apply and validTarget trim their inputs and resolve the
 * advancement id the same way.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_161;
import net.minecraft.class_167;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

public final class AdvancementAdminService {
    private AdvancementAdminService() {}

    public static JsonArray snapshot(MinecraftServer server, class_3222 player, JsonObject offlineProgress) {
        JsonArray out = new JsonArray();
        if (server == null) return out;
        // Copying into a new list lets the sort run without touching the server's own collection;
        // sorting by id string gives a stable order between calls.
        List<class_8779> advancements = new ArrayList<>(server.method_3851().method_12893());
        advancements.sort(Comparator.comparing((class_8779 holder) -> holder.comp_1919().toString()));
        for (class_8779 holder : advancements) {
            class_161 advancement = holder.comp_1920();
            String id = holder.comp_1919().toString();
            // A null player means the target is offline, so completion is read from the stored
            // JSON instead of live progress.
            Set<String> completed = player == null ? offlineCriteria(offlineProgress, id)
                    : completedCriteria(player.method_14236().method_12882(holder));
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            // Advancements without display data fall back to the id as title and an empty
            // description.
            entry.addProperty("title", advancement.comp_1913()
                    .map(display -> display.method_811().getString()).orElse(id));
            entry.addProperty("description", advancement.comp_1913()
                    .map(display -> display.method_817().getString()).orElse(""));
            JsonArray criteria = new JsonArray();
            advancement.comp_1915().keySet().stream().sorted().forEach(criteria::add);
            JsonArray completedJson = new JsonArray();
            completed.stream().sorted().forEach(completedJson::add);
            entry.add("criteria", criteria);
            entry.add("completedCriteria", completedJson);
            // The non-empty check matters because containsAll of an empty key set is true; without
            // it, an advancement with zero criteria would be reported as done.
            entry.addProperty("done", !advancement.comp_1915().isEmpty()
                    && completed.containsAll(advancement.comp_1915().keySet()));
            DrmAdminReadBudget.add(out, entry);
        }
        return out;
    }

    /**
     * Advancements with no completed criteria are skipped, so the result stays small. Its keys are
     * the id strings that offlineCriteria looks up.
     */
    public static JsonObject personal(class_3222 player) {
        JsonObject out = new JsonObject();
        if (player == null || player.method_5682() == null) return out;
        for (class_8779 holder : player.method_5682().method_3851().method_12893()) {
            Set<String> completed = completedCriteria(player.method_14236().method_12882(holder));
            if (completed.isEmpty()) continue;
            JsonArray values = new JsonArray();
            completed.stream().sorted().forEach(values::add);
            out.add(holder.comp_1919().toString(), values);
        }
        return out;
    }

    /**
     * Checks run in a fixed order, so the failure code names the first problem found. For example,
     * an unknown criterion is reported before an invalid action. Action matching is case-sensitive
     * after trimming, so "Grant" fails with invalid_action.
     */
    public static Result apply(class_3222 player, String action, String advancementId, String criterion) {
        if (player == null || player.method_5682() == null) return Result.fail("player_offline");
        class_8779 holder;
        try {
            // A null id yields unknown_advancement, while an exception while parsing or looking up
            // yields invalid_advancement.
            class_2960 id = class_2960.method_12829(clean(advancementId));
            holder = id == null ? null : player.method_5682().method_3851().method_12896(id);
        } catch (RuntimeException exception) {
            return Result.fail("invalid_advancement");
        }
        if (holder == null) return Result.fail("unknown_advancement");
        class_161 advancement = holder.comp_1920();
        String cleanCriterion = clean(criterion);
        if (!cleanCriterion.isBlank() && !advancement.comp_1915().containsKey(cleanCriterion)) {
            return Result.fail("unknown_criterion");
        }
        boolean grant = "grant".equals(clean(action));
        if (!grant && !"revoke".equals(clean(action))) return Result.fail("invalid_action");
        // A blank criterion means every criterion of the advancement. The key set is copied first,
        // so the loop does not iterate the advancement's own set while progress changes.
        List<String> criteria = cleanCriterion.isBlank()
                ? List.copyOf(advancement.comp_1915().keySet()) : List.of(cleanCriterion);
        for (String value : criteria) {
            if (grant) player.method_14236().method_12878(holder, value);
            else player.method_14236().method_12883(holder, value);
        }
        return Result.ok(grant ? "granted" : "revoked");
    }

    /**
     * Repeats apply's id and criterion checks without needing a player; any runtime exception
     * counts as an invalid target.
     */
    public static boolean validTarget(MinecraftServer server, String advancementId, String criterion) {
        if (server == null) return false;
        try {
            class_2960 id = class_2960.method_12829(clean(advancementId));
            class_8779 holder = id == null ? null : server.method_3851().method_12896(id);
            String cleanCriterion = clean(criterion);
            return holder != null && (cleanCriterion.isBlank()
                    || holder.comp_1920().comp_1915().containsKey(cleanCriterion));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Null progress gives an empty set, and null criterion names are dropped.
     */
    private static Set<String> completedCriteria(class_167 progress) {
        Set<String> completed = new HashSet<>();
        if (progress == null) return completed;
        for (String criterion : progress.method_734()) {
            if (criterion != null) completed.add(criterion);
        }
        return completed;
    }

    /**
     * A missing or non-array entry gives an empty set. Elements that getAsString rejects, such as
     * nested objects, are skipped one at a time, so one bad element does not discard the rest.
     */
    private static Set<String> offlineCriteria(JsonObject progress, String id) {
        Set<String> completed = new HashSet<>();
        JsonElement value = progress == null ? null : progress.get(id);
        if (value == null || !value.isJsonArray()) return completed;
        for (JsonElement criterion : value.getAsJsonArray()) {
            try { completed.add(criterion.getAsString()); } catch (RuntimeException ignored) {}
        }
        return completed;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Outcome of apply: success flag plus a short code, either the failure reason or
     * "granted"/"revoked".
     */
    public record Result(boolean success, String code) {
        static Result ok(String code) { return new Result(true, code); }
        static Result fail(String code) { return new Result(false, code); }
    }
}
