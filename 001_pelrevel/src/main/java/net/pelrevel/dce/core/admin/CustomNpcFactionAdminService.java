/*
 * Reads and changes CustomNPCs faction points for admin tools. Faction definitions and live points
 * come from CustomNpcFactionAdapter. snapshot lists every faction with the player's points, or for
 * an offline player, points from a JSON object keyed by faction id text. apply reaches the mod's
 * per-player data by reflection and computes a target value from set, add or subtract. It checks
 * that the value fits an int, applies the difference through increasePoints, then saves the player
 * data. Numeric inputs are trimmed decimal ints.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.pelrevel.dce.core.faction.CustomNpcFactionAdapter;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CustomNpcFactionAdminService {
    private CustomNpcFactionAdminService() {
    }

    public static boolean available() {
        return CustomNpcFactionAdapter.available();
    }

    /**
     * A faction missing from the live map or the recorded object falls back to its default points,
     * as does a recorded value that cannot be read as an int.
     */
    public static JsonArray snapshot(ServerPlayer player, JsonObject recordedPoints) {
        JsonArray out = new JsonArray();
        Map<Integer, Integer> values = player == null ? Map.of() : CustomNpcFactionAdapter.recordedPoints(player);
        for (CustomNpcFactionAdapter.FactionDefinition faction : CustomNpcFactionAdapter.factions()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", Integer.toString(faction.id()));
            row.addProperty("title", faction.name());
            row.addProperty("color", faction.color());
            int points = player == null
                    ? intValue(recordedPoints, Integer.toString(faction.id()), faction.defaultPoints())
                    : values.getOrDefault(faction.id(), faction.defaultPoints());
            row.addProperty("value", points);
            row.addProperty("subtitle", Integer.toString(points));
            DrmAdminReadBudget.add(out, row);
        }
        return out;
    }

    /**
     * Lists only factions with recorded points, keyed by id text: faction 3 with 250 points
     * becomes "3": 250. That is the shape snapshot reads for offline players.
     */
    public static JsonObject personal(ServerPlayer player) {
        JsonObject out = new JsonObject();
        if (player == null) {
            return out;
        }
        Map<Integer, Integer> values = CustomNpcFactionAdapter.recordedPoints(player);
        for (Map.Entry<Integer, Integer> value : values.entrySet()) {
            out.addProperty(Integer.toString(value.getKey()), value.getValue());
        }
        return out;
    }

    /**
     * Parses a trimmed int and accepts it only if some defined faction has that id; "abc" or an
     * empty string gives false.
     */
    public static boolean validTarget(String value) {
        try {
            int id = Integer.parseInt(clean(value));
            return CustomNpcFactionAdapter.factions().stream().anyMatch(faction -> faction.id() == id);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static Result apply(ServerPlayer player, String action, String factionIdValue, String amountValue) {
        if (player == null) {
            return Result.fail("player_offline");
        }
        final int factionId;
        final int amount;
        // Both numbers must parse before anything else: " 12 " is accepted after trimming, and
        // "1.5" fails with invalid_number.
        try {
            factionId = Integer.parseInt(clean(factionIdValue));
            amount = Integer.parseInt(clean(amountValue));
        } catch (NumberFormatException ignored) {
            return Result.fail("invalid_number");
        }
        if (CustomNpcFactionAdapter.factions().stream().noneMatch(value -> value.id() == factionId)) {
            return Result.fail("unknown_faction");
        }
        try {
            // PlayerData.get is static, hence the null receiver; factionData is then read from a
            // field on the returned object's class or a superclass.
            Class<?> playerDataClass = Class.forName("noppes.npcs.controllers.data.PlayerData");
            Object playerData = playerDataClass.getMethod("get", Player.class).invoke(null, player);
            Object factionData = field(playerData, "factionData");
            if (playerData == null || factionData == null) {
                return Result.fail("customnpcs_unavailable");
            }
            Method getPoints = factionData.getClass().getMethod("getFactionPoints", Player.class, int.class);
            int before = ((Number) getPoints.invoke(factionData, player, factionId)).intValue();
            // add and subtract use the absolute amount, so subtract with -50 still lowers points
            // by 50; the sum is done in long so it cannot wrap. With before = 100: add 50 gives
            // 150, subtract 50 gives 50, set 50 gives 50.
            long desired = switch (clean(action)) {
                case "set" -> amount;
                case "add" -> before + Math.abs((long) amount);
                case "subtract" -> before - Math.abs((long) amount);
                // An unknown action yields Long.MIN_VALUE, which lies below the int range, so it
                // fails as number_overflow.
                default -> Long.MIN_VALUE;
            };
            // For example, before = Integer.MAX_VALUE with add 1 gives 2147483648, which is
            // rejected before any points change.
            if (desired < Integer.MIN_VALUE || desired > Integer.MAX_VALUE) {
                return Result.fail("number_overflow");
            }
            // Points change by a delta rather than being set directly; with before = 100 and set
            // -20, the delta is -120.
            applyDelta(factionData, player, factionId, desired - before);
            // save(true) runs only after the whole delta is applied; an exception partway through
            // goes to the catch below without saving.
            playerData.getClass().getMethod("save", boolean.class).invoke(playerData, true);
            return Result.ok(Integer.toString((int) desired));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return Result.fail("customnpcs_error");
        }
    }

    private static void applyDelta(Object factionData, Player player, int factionId, long delta)
            throws ReflectiveOperationException {
        Method increase = factionData.getClass().getMethod("increasePoints", Player.class, int.class, int.class);
        // increasePoints takes an int, so larger deltas are applied in int-sized steps.
        long remaining = delta;
        // A zero delta makes no calls. A delta of 3000000000 is applied as 2147483647, then
        // 852516353.
        while (remaining != 0L) {
            int step = remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE
                    : remaining < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) remaining;
            increase.invoke(factionData, player, factionId, step);
            remaining -= step;
        }
    }

    /**
     * Walks up the class hierarchy, so a field declared on a superclass is found, and
     * setAccessible allows private fields. A null target, or a name found on no class, gives null.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * A null object or missing key gives the fallback, as does a value getAsInt cannot read, such
     * as an array or non-numeric text.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try { return value == null ? fallback : value.getAsInt(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Outcome of apply: on success, the code is the new point total as text; otherwise it is a
     * failure code.
     */
    public record Result(boolean success, String code) {
        static Result ok(String code) { return new Result(true, code); }
        static Result fail(String code) { return new Result(false, code); }
    }
}
