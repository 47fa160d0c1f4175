/*
 * Shows and edits faction standings for an admin tool. Reads go through CustomNpcFactionAdapter,
 * and writes use reflection on the NPC mod's player data. snapshot lists every defined faction
 * with its points: live values when the player is online, otherwise values from an offline object
 * keyed by the faction id as a decimal string. Missing values fall back to the faction's default
 * points. personal gives only recorded points, in that same key shape. apply computes the target
 * value as a long, rejects values outside int range, then applies the difference through
 * increasePoints and saves.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.pelrevel.dce.core.faction.CustomNpcFactionAdapter;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

public final class CustomNpcFactionAdminService {
    private CustomNpcFactionAdminService() {}

    public static boolean available() { return CustomNpcFactionAdapter.available(); }

    public static JsonArray snapshot(class_3222 player, JsonObject offlinePoints) {
        JsonArray out = new JsonArray();
        // An empty map stands in when offline; in that case the offline JSON is read instead, just
        // below.
        Map<Integer, Integer> live = player == null ? Map.of() : CustomNpcFactionAdapter.recordedPoints(player);
        for (CustomNpcFactionAdapter.FactionDefinition faction : CustomNpcFactionAdapter.factions()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", Integer.toString(faction.id()));
            entry.addProperty("title", faction.name());
            entry.addProperty("color", faction.color());
            int current = player == null ? intValue(offlinePoints, Integer.toString(faction.id()), faction.defaultPoints())
                    : live.getOrDefault(faction.id(), faction.defaultPoints());
            entry.addProperty("value", current);
            entry.addProperty("subtitle", Integer.toString(current));
            DrmAdminReadBudget.add(out, entry);
        }
        return out;
    }

    public static JsonObject personal(class_3222 player) {
        JsonObject out = new JsonObject();
        if (player == null) return out;
        for (Map.Entry<Integer, Integer> value : CustomNpcFactionAdapter.recordedPoints(player).entrySet()) {
            out.addProperty(Integer.toString(value.getKey()), value.getValue());
        }
        return out;
    }

    /**
     * The trimmed id must parse as an int and match a defined faction; text that is not a number
     * gives false.
     */
    public static boolean validTarget(String factionId) {
        try {
            int id = Integer.parseInt(clean(factionId));
            return CustomNpcFactionAdapter.factions().stream().anyMatch(value -> value.id() == id);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * For add and subtract only the size of the amount counts. With current 10, "subtract" with -5
     * gives 10 - 5 = 5, while "set" uses the amount with its sign. An unknown action yields
     * Long.MIN_VALUE, which lies below int range, so the method returns number_overflow.
     */
    public static Result apply(class_3222 player, String action, String factionId, String rawAmount) {
        if (player == null) return Result.fail("player_offline");
        int id;
        int amount;
        try {
            id = Integer.parseInt(clean(factionId));
            amount = Integer.parseInt(clean(rawAmount));
        } catch (NumberFormatException exception) { return Result.fail("invalid_number"); }
        if (CustomNpcFactionAdapter.factions().stream().noneMatch(value -> value.id() == id)) {
            return Result.fail("unknown_faction");
        }
        try {
            Class<?> playerDataClass = Class.forName("noppes.npcs.controllers.data.PlayerData");
            Object data = playerDataClass.getMethod("get", class_1657.class).invoke(null, player);
            Object factionData = field(data, "factionData");
            // field returns null for a null target, so this one check covers both a missing player
            // data object and a missing factionData field.
            if (data == null || factionData == null) return Result.fail("customnpcs_unavailable");
            Method get = factionData.getClass().getMethod("getFactionPoints", class_1657.class, int.class);
            int current = ((Number) get.invoke(factionData, player, id)).intValue();
            long updated = switch (clean(action)) {
                case "set" -> amount;
                // The arithmetic runs in long so it cannot wrap. For example, current 2147483647
                // plus 1 gives 2147483648, which the range check below turns into number_overflow.
                case "add" -> current + Math.abs((long) amount);
                case "subtract" -> current - Math.abs((long) amount);
                default -> Long.MIN_VALUE;
            };
            if (updated < Integer.MIN_VALUE || updated > Integer.MAX_VALUE) {
                return Result.fail("number_overflow");
            }
            // Points are changed by adding the difference to the current value rather than by
            // setting them directly.
            applyDelta(factionData, player, id, updated - current);
            data.getClass().getMethod("save", boolean.class).invoke(data, true);
            return Result.ok(Integer.toString((int) updated));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return Result.fail("customnpcs_error");
        }
    }

    /**
     * Splits a long delta into int-sized increasePoints calls. A change from -2147483648 to
     * 2147483647 has delta 4294967295, applied as the steps 2147483647, 2147483647 and 1. A zero
     * delta makes no call.
     */
    private static void applyDelta(Object factionData, class_1657 player, int id, long delta)
            throws ReflectiveOperationException {
        Method increase = factionData.getClass().getMethod(
                "increasePoints", class_1657.class, int.class, int.class);
        for (long remaining = delta; remaining != 0L;) {
            int step = remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE
                    : remaining < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) remaining;
            increase.invoke(factionData, player, id, step);
            remaining -= step;
        }
    }

    /**
     * Searches the target's class and then each superclass for a declared field with this name,
     * and reads it even if it is private. The first match wins, and the result is null if no class
     * in the chain declares it.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        if (target == null) return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {}
        }
        return null;
    }

    /**
     * Returns the fallback when the object or key is missing or when the value cannot be read as
     * an int.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try { return value == null ? fallback : value.getAsInt(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * Outcome of apply: success flag plus either a failure code or the new point total as decimal
     * text.
     */
    public record Result(boolean success, String code) {
        static Result ok(String code) { return new Result(true, code); }
        static Result fail(String code) { return new Result(false, code); }
    }
}
