/*
 * Lists and edits a player's CustomNPCs stored data, a string-keyed store reached entirely through
 * reflection. resolve goes from the NpcAPI instance to the player's entity wrapper and its stored
 * data. It bundles that data object with the IData methods into a ReflectionApi, which snapshot
 * and apply both use. snapshot lists string, number, boolean and null entries sorted by key, while
 * apply sets, removes or renames one key. snapshot lets read failures escape as exceptions,
 * whereas apply turns failures into Result codes.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.compat.CustomNpcStoredDataAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class CustomNpcStoredDataAdminService {
    /**
     * Longest accepted key, in characters; a longer key is rejected rather than shortened.
     */
    private static final int MAX_KEY = 128;
    /**
     * Value cap of 262144 characters. It truncates strings written by set_string and values shown
     * in snapshots.
     */
    private static final int MAX_VALUE = 256 * 1024;

    private CustomNpcStoredDataAdminService() {
    }

    public static boolean available() {
        return CustomNpcStoredDataAccess.available();
    }

    /**
     * Offline players get a deep copy of the recorded array without any live lookup, even when the
     * mod is absent; online players get an empty array when it is absent.
     */
    public static JsonArray snapshot(ServerPlayer player, JsonArray offline) {
        if (player == null) {
            return offline == null ? new JsonArray() : offline.deepCopy();
        }
        JsonArray out = new JsonArray();
        if (!available()) {
            return out;
        }
        try {
            ReflectionApi api = resolve(player);
            List<String> keys = keys(api.data(), api.getKeys());
            // Case-insensitive ordering, so "apple", "Banana" and "cherry" come out in that order
            // regardless of case.
            keys.sort(String.CASE_INSENSITIVE_ORDER);
            for (String key : keys) {
                // Each key is read again with get; values other than null, strings, numbers and
                // booleans are skipped because entry returns null for them.
                Object value = api.get().invoke(api.data(), key);
                JsonObject row = entry(key, value);
                if (row != null) {
                    DrmAdminReadBudget.add(out, row);
                }
            }
            return out;
        } catch (DrmAdminReadBudget.Limit limit) {
            throw limit;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            throw new IllegalStateException("CustomNPCs stored data read failed", exception);
        }
    }

    public static Result apply(ServerPlayer player, String action, String oldKeyRaw, String valueRaw) {
        if (player == null) {
            return Result.fail("player_offline");
        }
        // The key is checked before any reflection, so an invalid key fails as invalid_key even
        // when the mod is unavailable.
        String oldKey = cleanKey(oldKeyRaw);
        if (oldKey.isBlank()) {
            return Result.fail("invalid_key");
        }
        try {
            ReflectionApi api = resolve(player);
            return switch (clean(action)) {
                case "set_string" -> put(api, oldKey, bounded(valueRaw));
                // Numbers are parsed from trimmed text and stored as a Double, so "5" becomes 5.0;
                // a parse failure reaches the NumberFormatException catch and gives
                // invalid_number.
                case "set_number" -> put(api, oldKey, Double.parseDouble(clean(valueRaw)));
                // Accepts "true" or "false" in any case after trimming, but stores the lowercase
                // text rather than a Boolean object.
                case "set_boolean" -> {
                    String value = clean(valueRaw).toLowerCase(Locale.ROOT);
                    if (!"true".equals(value) && !"false".equals(value)) {
                        yield Result.fail("invalid_boolean");
                    }
                    yield put(api, oldKey, value);
                }
                case "remove" -> {
                    // Removal reports success without checking that the key existed.
                    api.remove().invoke(api.data(), oldKey);
                    yield Result.ok("removed");
                }
                // The new key passes through the same cleanKey rules as the old one, so an invalid
                // new key fails as invalid_key inside rename.
                case "rename" -> rename(api, oldKey, cleanKey(valueRaw));
                default -> Result.fail("invalid_action");
            };
        } catch (NumberFormatException ignored) {
            return Result.fail("invalid_number");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return Result.fail("customnpcs_error");
        }
    }

    /**
     * Copies the value under newKey and then removes oldKey, after checking that oldKey exists and
     * newKey does not; a has result other than Boolean.TRUE counts as absent.
     */
    private static Result rename(ReflectionApi api, String oldKey, String newKey) throws ReflectiveOperationException {
        if (newKey.isBlank()) {
            return Result.fail("invalid_key");
        }
        if (!Boolean.TRUE.equals(api.has().invoke(api.data(), oldKey))) {
            return Result.fail("missing_key");
        }
        if (Boolean.TRUE.equals(api.has().invoke(api.data(), newKey))) {
            return Result.fail("duplicate_key");
        }
        Object value = api.get().invoke(api.data(), oldKey);
        api.put().invoke(api.data(), newKey, value);
        // If removing the old key fails, the new copy is removed again, so the value is not left
        // under both keys; the original failure is rethrown to apply, which reports
        // customnpcs_error.
        try {
            api.remove().invoke(api.data(), oldKey);
        } catch (ReflectiveOperationException | RuntimeException removeFailure) {
            try {
                api.remove().invoke(api.data(), newKey);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            throw removeFailure;
        }
        return Result.ok("renamed");
    }

    private static Result put(ReflectionApi api, String key, Object value) throws ReflectiveOperationException {
        api.put().invoke(api.data(), key, value);
        return Result.ok("stored");
    }

    /**
     * The data methods are looked up on the IData interface type, not on the runtime class of
     * data. Any exception along the way reaches the callers' catch blocks.
     */
    private static ReflectionApi resolve(ServerPlayer player) throws ReflectiveOperationException {
        Class<?> apiClass = DrmAdminReflection.type("noppes.npcs.api.NpcAPI");
        Object api = DrmAdminReflection.require(apiClass, "Instance").invoke(null);
        Object wrapped = DrmAdminReflection.require(apiClass, "getIEntity", Entity.class).invoke(api, player);
        Object data = DrmAdminReflection.require(wrapped.getClass(), "getStoreddata").invoke(wrapped);
        Class<?> dataClass = DrmAdminReflection.type("noppes.npcs.api.entity.data.IData");
        return new ReflectionApi(
                data,
                DrmAdminReflection.require(dataClass, "getKeys"),
                DrmAdminReflection.require(dataClass, "has", String.class),
                DrmAdminReflection.require(dataClass, "get", String.class),
                DrmAdminReflection.require(dataClass, "put", String.class, Object.class),
                DrmAdminReflection.require(dataClass, "remove", String.class));
    }

    /**
     * getKeys may return an Iterable or an array; any other return gives an empty list. Null keys
     * are skipped and each key is stored as its toString. Before each add,
     * DrmAdminReadBudget.collectionSize is given the size the list is about to reach.
     */
    private static List<String> keys(Object data, Method getKeys) throws ReflectiveOperationException {
        Object value = getKeys.invoke(data);
        List<String> out = new ArrayList<>();
        if (value instanceof Iterable<?> iterable) {
            for (Object key : iterable) {
                if (key != null) {
                    DrmAdminReadBudget.collectionSize(out.size() + 1);
                    out.add(key.toString());
                }
            }
        } else if (value != null && value.getClass().isArray()) {
            for (int index = 0; index < Array.getLength(value); index++) {
                Object key = Array.get(value, index);
                if (key != null) {
                    DrmAdminReadBudget.collectionSize(out.size() + 1);
                    out.add(key.toString());
                }
            }
        }
        return out;
    }

    /**
     * Null shows as an empty string of type string. Numbers and booleans keep their toString form,
     * so a Double 5.0 becomes "5.0" with type number.
     */
    private static JsonObject entry(String key, Object value) {
        if (value != null && !(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean)) {
            return null;
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", key);
        row.addProperty("title", key);
        row.addProperty("type", value instanceof Number ? "number" : value instanceof Boolean ? "boolean" : "string");
        String stored = value == null ? "" : bounded(value.toString());
        row.addProperty("value", stored);
        row.addProperty("subtitle", row.get("type").getAsString() + " = " + preview(stored));
        return row;
    }

    /**
     * Line breaks become spaces, and text over 160 characters keeps its first 157 plus "...", so a
     * preview never exceeds 160 characters.
     */
    private static String preview(String value) {
        String clean = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
        return clean.length() <= 160 ? clean : clean.substring(0, 157) + "...";
    }

    /**
     * Returns the trimmed key, or blank when it is over MAX_KEY characters or contains NUL, LF or
     * CR, so every invalid key looks empty to callers.
     */
    private static String cleanKey(String value) {
        String key = clean(value);
        return key.length() > MAX_KEY || key.indexOf('\0') >= 0 || key.indexOf('\n') >= 0 || key.indexOf('\r') >= 0
                ? "" : key;
    }

    /**
     * Truncates rather than rejects: a 300000-character value keeps its first 262144 characters.
     */
    private static String bounded(String value) {
        String text = value == null ? "" : value;
        return text.length() <= MAX_VALUE ? text : text.substring(0, MAX_VALUE);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Holds the data object with its resolved methods, so one resolve serves a whole snapshot or
     * edit.
     */
    private record ReflectionApi(Object data, Method getKeys, Method has, Method get, Method put, Method remove) {
    }

    public record Result(boolean success, String code) {
        static Result ok(String code) { return new Result(true, code); }
        static Result fail(String code) { return new Result(false, code); }
    }
}
