/*
 * Reads and edits advancement progress for admin tools. snapshot lists every server advancement,
 * sorted by id, with its criteria and completed criteria. Completion comes from the live player
 * when online, and otherwise from a JSON object that maps advancement ids to arrays of criterion
 * names. personal builds that same id-to-array shape from a live player. apply grants or revokes
 * one criterion or all of them, and validTarget checks an id and criterion without a player. Text
 * inputs are trimmed through clean, which treats null as empty.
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

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AdvancementAdminService {
    private AdvancementAdminService() {
    }

    /**
     * Outcome of apply: a success flag plus a short status code such as "granted" or
     * "unknown_criterion".
     */
    public record Result(boolean success, String code) {
        static Result ok(String code) { return new Result(true, code); }
        static Result fail(String code) { return new Result(false, code); }
    }

    public static JsonArray snapshot(MinecraftServer server, ServerPlayer player, JsonObject offlineProgress) {
        JsonArray out = new JsonArray();
        if (server == null) {
            return out;
        }
        // The server's collection is copied into a list so it can be sorted here; sorting by the
        // id string gives a stable row order, e.g. "minecraft:adventure/root" before
        // "minecraft:story/root".
        List<AdvancementHolder> values = new ArrayList<>(server.getAdvancements().getAllAdvancements());
        values.sort(Comparator.comparing(value -> value.id().toString()));
        for (AdvancementHolder holder : values) {
            Advancement advancement = holder.value();
            String id = holder.id().toString();
            // A null player means offline, so completion is read from the recorded JSON; with null
            // offlineProgress as well, every advancement is listed with no completed criteria.
            Set<String> done = player == null ? offlineCriteria(offlineProgress, id)
                    : completedCriteria(player.getAdvancements().getOrStartProgress(holder));
            JsonObject row = new JsonObject();
            row.addProperty("id", id);
            // An advancement without a display uses its id as the title and an empty description.
            row.addProperty("title", advancement.display().map(display -> display.getTitle().getString()).orElse(id));
            row.addProperty("description", advancement.display().map(display -> display.getDescription().getString()).orElse(""));
            JsonArray criteria = new JsonArray();
            advancement.criteria().keySet().stream().sorted().forEach(criteria::add);
            JsonArray completed = new JsonArray();
            done.stream().sorted().forEach(completed::add);
            row.add("criteria", criteria);
            row.add("completedCriteria", completed);
            // An advancement counts as done only when it has at least one criterion and every
            // criterion name is in the completed set, so one with no criteria is never shown as
            // done.
            row.addProperty("done", !advancement.criteria().isEmpty() && done.containsAll(advancement.criteria().keySet()));
            DrmAdminReadBudget.add(out, row);
        }
        return out;
    }

    public static JsonObject personal(ServerPlayer player) {
        JsonObject out = new JsonObject();
        if (player == null || player.getServer() == null) {
            return out;
        }
        // Iterates in the server's order, unsorted, and skips advancements with no completed
        // criteria, so a player with no progress gives an empty object.
        for (AdvancementHolder holder : player.getServer().getAdvancements().getAllAdvancements()) {
            Set<String> done = completedCriteria(player.getAdvancements().getOrStartProgress(holder));
            if (done.isEmpty()) {
                continue;
            }
            JsonArray array = new JsonArray();
            done.stream().sorted().forEach(array::add);
            out.add(holder.id().toString(), array);
        }
        return out;
    }

    public static Result apply(ServerPlayer player, String action, String advancementId, String criterionText) {
        if (player == null || player.getServer() == null) {
            return Result.fail("player_offline");
        }
        final AdvancementHolder holder;
        try {
            // tryParse gives null for a malformed id, which ends as unknown_advancement below; any
            // runtime exception from parsing or lookup becomes invalid_advancement instead.
            ResourceLocation id = ResourceLocation.tryParse(clean(advancementId));
            holder = id == null ? null : player.getServer().getAdvancements().get(id);
        } catch (RuntimeException ignored) {
            return Result.fail("invalid_advancement");
        }
        if (holder == null) {
            return Result.fail("unknown_advancement");
        }
        Advancement advancement = holder.value();
        String criterion = clean(criterionText);
        // A blank criterion means all criteria, while a non-blank one must exist on the
        // advancement. This is checked before the action, so a bad criterion paired with a bad
        // action reports unknown_criterion.
        if (!criterion.isBlank() && !advancement.criteria().containsKey(criterion)) {
            return Result.fail("unknown_criterion");
        }
        // Action matching is exact and case-sensitive after trimming: "grant" grants, "revoke"
        // revokes, and anything else, including "Grant", fails.
        boolean grant = "grant".equals(clean(action));
        if (!grant && !"revoke".equals(clean(action))) {
            return Result.fail("invalid_action");
        }
        // With a blank criterion on an advancement whose criteria are a and b, both a and b are
        // awarded or revoked in turn; the key set is copied into a fixed list first.
        List<String> criteria = criterion.isBlank() ? List.copyOf(advancement.criteria().keySet()) : List.of(criterion);
        for (String value : criteria) {
            if (grant) {
                player.getAdvancements().award(holder, value);
            } else {
                player.getAdvancements().revoke(holder, value);
            }
        }
        // The code reflects the requested action, not whether any criterion actually changed
        // state.
        return Result.ok(grant ? "granted" : "revoked");
    }

    /**
     * Runs the same target lookup as apply, but against a server and without a player; a null
     * server or any exception gives false.
     */
    public static boolean validTarget(MinecraftServer server, String advancementId, String criterionText) {
        if (server == null) {
            return false;
        }
        try {
            ResourceLocation id = ResourceLocation.tryParse(clean(advancementId));
            AdvancementHolder holder = id == null ? null : server.getAdvancements().get(id);
            String criterion = clean(criterionText);
            return holder != null && (criterion.isBlank() || holder.value().criteria().containsKey(criterion));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Copies the completed criterion names and skips nulls; a null progress gives an empty set.
     */
    private static Set<String> completedCriteria(AdvancementProgress progress) {
        Set<String> out = new HashSet<>();
        if (progress == null) {
            return out;
        }
        for (String criterion : progress.getCompletedCriteria()) {
            if (criterion != null) {
                out.add(criterion);
            }
        }
        return out;
    }

    /**
     * Reads the value under advancementId as an array of criterion names. A null object, a missing
     * key or a non-array value yields an empty set, and any element that cannot be read as a
     * string is skipped on its own.
     */
    private static Set<String> offlineCriteria(JsonObject progress, String advancementId) {
        Set<String> out = new HashSet<>();
        JsonElement value = progress == null ? null : progress.get(advancementId);
        if (value == null || !value.isJsonArray()) {
            return out;
        }
        for (JsonElement element : value.getAsJsonArray()) {
            try {
                out.add(element.getAsString());
            } catch (RuntimeException ignored) {
            }
        }
        return out;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
