/*
 * Reaches a trainer-progress store class purely by name through reflection, so this service
 * degrades to empty results or fixed codes when the store is missing. available and canDelete
 * probe for the static methods needed. remove, reset and snapshot call those methods and map every
 * reflection or runtime failure to a fixed code or an empty array. String results are passed on
 * only if they belong to a small allowed set; anything else becomes "apply_error". detail checks
 * config, authorization, the id format and that the trainer appears in the target's trainer rows
 * before asking the store for detail.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

final class CobbleTrainerAdminService {
    /**
     * Fully qualified class name resolved on every call through method().
     */
    private static final String STORE = "net.pelrevel.cobblenpc.CobbleTrainerProgressStore";

    private CobbleTrainerAdminService() {}

    /**
     * Both the snapshot and reset methods must exist. Deletion is probed separately in canDelete,
     * so a store without adminDeleteProgress still supports the rest.
     */
    static boolean available() {
        try {
            method("adminSnapshot", class_3222.class);
            method("adminResetCount", class_3222.class, String.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            return false;
        }
    }

    static boolean canDelete() {
        try { method("adminDeleteProgress", class_3222.class, String.class); return true; }
        catch (ReflectiveOperationException | LinkageError exception) { return false; }
    }

    static String remove(class_3222 player, String id) {
        if (!validId(id)) return "invalid_value";
        try {
            // Invoked with a null receiver because the store methods are looked up as static.
            Object result = method("adminDeleteProgress", class_3222.class, String.class).invoke(null, player, id);
            // Only these three codes pass through, and a non-String result also becomes
            // apply_error.
            return result instanceof String code && Set.of("removed", "trainer_busy", "unknown_trainer")
                    .contains(code) ? code : "apply_error";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return "trainer_delete_unavailable";
        }
    }

    /**
     * The round-trip comparison accepts only canonical lowercase UUID text. For example,
     * "1-1-1-1-1" parses but prints as "00000001-0001-0001-0001-000000000001", so it is rejected.
     * A null id throws NullPointerException, which also gives false.
     */
    static boolean validId(String id) {
        try { return UUID.fromString(id).toString().equals(id); }
        catch (IllegalArgumentException | NullPointerException exception) { return false; }
    }

    /**
     * Offline players get a deep copy of the cached rows, so callers cannot change the cache. A
     * live result is used only if it is a JsonArray of at most 4096 rows; otherwise the result is
     * empty.
     */
    static JsonArray snapshot(class_3222 player, JsonArray cached) {
        if (!available()) return new JsonArray();
        if (player == null) return cached == null ? new JsonArray() : cached.deepCopy();
        try {
            Object result = method("adminSnapshot", class_3222.class).invoke(null, player);
            if (result instanceof JsonArray rows && rows.size() <= 4096) return rows.deepCopy();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        return new JsonArray();
    }

    static String reset(class_3222 player, String id) {
        if (!validId(id)) return "invalid_value";
        try {
            Object result = method("adminResetCount", class_3222.class, String.class).invoke(null, player, id);
            return result instanceof String code && Set.of("reset", "trainer_busy", "unknown_trainer")
                    .contains(code) ? code : "apply_error";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return "trainer_unavailable";
        }
    }

    /**
     * The response starts out as a failure with an empty detail, so every early return below
     * reports success false.
     */
    static JsonObject detail(class_3222 actor, UUID targetId, String trainerId) {
        JsonObject response = new JsonObject();
        response.addProperty("target", targetId == null ? "" : targetId.toString());
        response.addProperty("trainer", trainerId);
        response.add("detail", new JsonObject());
        response.addProperty("success", false);
        if (actor == null || actor.method_5682() == null
                || !DrmAdminConfig.get(actor.method_5682()).enabled()
                || !DrmAdminAuthorization.mayTarget(actor, targetId) || !validId(trainerId)) return response;
        MinecraftServer server = actor.method_5682();
        class_3222 online = DrmAdminPlayerDirectory.online(server, targetId);
        JsonArray rows;
        if (online != null) rows = snapshot(online, null);
        else {
            DrmAdminSavedData.PlayerRecord record = DrmAdminSavedData.get(server).player(targetId);
            try {
                // A missing record parses "{}" and yields no rows; malformed snapshot JSON also
                // falls back to no rows.
                JsonObject cached = JsonParser.parseString(record == null ? "{}" : record.snapshot()).getAsJsonObject();
                rows = cached.has("trainer_battles") ? cached.getAsJsonArray("trainer_battles") : new JsonArray();
            } catch (RuntimeException invalid) { rows = new JsonArray(); }
        }
        boolean member = false;
        // The trainer must appear, by id, among the target player's own trainer rows before any
        // detail is fetched.
        for (JsonElement element : rows) {
            if (element.isJsonObject() && element.getAsJsonObject().has("id")
                    && trainerId.equals(element.getAsJsonObject().get("id").getAsString())) {
                member = true;
                break;
            }
        }
        if (!member) return response;
        try {
            // adminDetail is not probed by available(), so its absence only leaves the response in
            // its failed state.
            Object value = method("adminDetail", MinecraftServer.class, String.class).invoke(null, server, trainerId);
            // Detail whose serialised text is longer than 65536 characters is dropped, leaving
            // success false.
            if (value instanceof JsonObject object && object.toString().length() <= 65536) {
                response.add("detail", object.deepCopy());
                response.addProperty("success", true);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        return response;
    }

    /**
     * Class.forName here uses the caller's class loader and re-resolves the class on each call.
     */
    private static Method method(String name, Class<?>... arguments) throws ReflectiveOperationException {
        return Class.forName(STORE).getMethod(name, arguments);
    }
}
