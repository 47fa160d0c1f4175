/*
 * Bridges to a trainer progress store class that is looked up by name on every call. available and
 * canDelete probe for the static methods this class needs. snapshot, reset, remove and detail
 * invoke those methods and turn reflective or runtime failures into empty results or fixed status
 * codes. Trainer ids must be canonical UUID strings. detail also checks admin configuration and
 * targeting permission. It returns a trainer's detail only when that trainer is in the target
 * player's own trainer list, read live when the player is online and from the saved snapshot
 * otherwise.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class CobbleTrainerAdminService {
    /**
     * Resolved through Class.forName on every method lookup; nothing is cached.
     */
    private static final String STORE = "net.pelrevel.cobblenpc.CobbleTrainerProgressStore";

    private CobbleTrainerAdminService() {
    }

    /**
     * Snapshot and reset need these two methods. Deletion is probed separately by canDelete, so a
     * store without adminDeleteProgress still reports available.
     */
    static boolean available() {
        try {
            method("adminSnapshot", ServerPlayer.class);
            method("adminResetCount", ServerPlayer.class, String.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    static boolean canDelete() {
        try {
            method("adminDeleteProgress", ServerPlayer.class, String.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    static String remove(ServerPlayer player, String id) {
        if (!validId(id)) {
            return "invalid_value";
        }
        try {
            Object result = method("adminDeleteProgress", ServerPlayer.class, String.class).invoke(null, player, id);
            // Only the three known codes from the store are passed through, and any other return,
            // including null, becomes apply_error. Failing to find or invoke the method gives
            // trainer_delete_unavailable.
            return result instanceof String code && Set.of("removed", "trainer_busy", "unknown_trainer").contains(code)
                    ? code : "apply_error";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return "trainer_delete_unavailable";
        }
    }

    static boolean validId(String id) {
        // Accepts only the canonical lowercase form, because parsing and reprinting must give back
        // the same text. An uppercase UUID or a short form like "1-2-3-4-5" is rejected, and null
        // gives false.
        try { return UUID.fromString(id).toString().equals(id); }
        catch (IllegalArgumentException | NullPointerException ignored) { return false; }
    }

    static JsonArray snapshot(ServerPlayer player, JsonArray cached) {
        // When the store is absent, even cached data is withheld, so an offline snapshot is empty
        // too.
        if (!available()) {
            return new JsonArray();
        }
        if (player == null) {
            // Offline players get a deep copy of the cached array, so changes to the result do not
            // reach the cache.
            return cached == null ? new JsonArray() : cached.deepCopy();
        }
        try {
            Object value = method("adminSnapshot", ServerPlayer.class).invoke(null, player);
            // A result with more than 4096 elements, or of another type, is replaced by an empty
            // array rather than truncated.
            if (value instanceof JsonArray array && array.size() <= 4096) {
                return array.deepCopy();
            }
            return new JsonArray();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return new JsonArray();
        }
    }

    static String reset(ServerPlayer player, String id) {
        if (!validId(id)) {
            return "invalid_value";
        }
        try {
            Object result = method("adminResetCount", ServerPlayer.class, String.class).invoke(null, player, id);
            // Works like remove, but accepts "reset" instead of "removed" and reports
            // trainer_unavailable when the method cannot be reached.
            return result instanceof String code
                    && Set.of("reset", "trainer_busy", "unknown_trainer").contains(code) ? code : "apply_error";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return "trainer_unavailable";
        }
    }

    /**
     * The response starts as a failure with an empty detail object and becomes a success only at
     * the end, so every early return sends that default.
     */
    static JsonObject detail(ServerPlayer admin, UUID target, String id) {
        JsonObject response = new JsonObject();
        response.addProperty("target", target == null ? "" : target.toString());
        response.addProperty("trainer", id);
        response.add("detail", new JsonObject());
        response.addProperty("success", false);
        if (admin == null || admin.getServer() == null || !DrmAdminConfig.get(admin.getServer()).enabled()
                || !DrmAdminAuthorization.mayTarget(admin, target) || !validId(id)) {
            return response;
        }
        MinecraftServer server = admin.getServer();
        ServerPlayer online = DrmAdminPlayerDirectory.online(server, target);
        JsonArray trainers;
        if (online != null) {
            trainers = snapshot(online, null);
        } else {
            DrmAdminSavedData.PlayerRecord record = DrmAdminSavedData.get(server).player(target);
            try {
                // Offline trainers come from the "trainer_battles" array in the saved record's
                // snapshot JSON. A missing record parses "{}", and malformed JSON or a non-array
                // value leaves an empty list, so the ownership check below fails.
                JsonObject cached = JsonParser.parseString(record == null ? "{}" : record.snapshot()).getAsJsonObject();
                trainers = cached.has("trainer_battles") ? cached.getAsJsonArray("trainer_battles") : new JsonArray();
            } catch (RuntimeException ignored) {
                trainers = new JsonArray();
            }
        }
        // Only expose details for trainers that appear in the target's own progress.
        boolean owned = false;
        // A linear search on the exact id string; the first match ends the loop.
        for (JsonElement value : trainers) {
            if (value.isJsonObject() && value.getAsJsonObject().has("id")
                    && id.equals(value.getAsJsonObject().get("id").getAsString())) {
                owned = true;
                break;
            }
        }
        if (!owned) {
            return response;
        }
        try {
            Object value = method("adminDetail", MinecraftServer.class, String.class).invoke(null, server, id);
            // Detail over 65536 characters once serialised is discarded and success stays false; a
            // missing adminDetail method also leaves the failure response.
            if (value instanceof JsonObject object && object.toString().length() <= 65536) {
                response.add("detail", object.deepCopy());
                response.addProperty("success", true);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return response;
    }

    /**
     * Throws ClassNotFoundException when the store is absent and NoSuchMethodException when the
     * signature differs. getMethod finds only public methods, and callers invoke them with a null
     * receiver as static calls.
     */
    private static Method method(String name, Class<?>... parameters) throws ReflectiveOperationException {
        return Class.forName(STORE).getMethod(name, parameters);
    }
}
