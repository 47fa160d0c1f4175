/*
 * Applies trainer JSON sent from the editor to an entity. parsePayload unwraps either a raw draft
 * or an envelope that carries inline JSON or a reference to a stored profile. The decoded data
 * must match any target id and JSON kind the envelope named. The data is then saved together with
 * binding metadata built from the source path. applyDraft and clear save without an envelope, and
 * every rejection surfaces as an exception to the caller.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;

import net.pelrevel.dce.core.ServerJsonStorage;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CobbleTrainerEditorActions {
    private CobbleTrainerEditorActions() {
    }

    /**
     * Parses, decodes, checks the target and saves. Any runtime failure is logged with its
     * message, shown to the player, then rethrown so the caller also sees it.
     */
    public static void apply(ServerPlayer player, int entityId, String payloadJson) {
        try {
            Payload payload = parsePayload(payloadJson);
            CobbleTrainerData data = CobbleTrainerJsonCodec.decode(payload.json());
            validateApplyTarget(payload, data);
            String targetId = expectedTarget(data);
            String sourceKind = expectedKind(data);
            // The binding's display name is the source file's base name, falling back to the
            // profile name for drafts.
            String displayName = sourceDisplayName(payload.path(), data.name());
            CobbleApplyBindingStore.Metadata metadata = new CobbleApplyBindingStore.Metadata(
                    targetId, sourceKind, payload.path(), displayName);
            // A refused save is turned into an exception so it goes through the same
            // log-and-notify path.
            if (!CobbleNpcNetworking.saveTrainerData(player, entityId, data, metadata)) {
                throw new IllegalStateException("trainer JSON apply was rejected");
            }
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.json_applied", payload.path()), true);
        } catch (RuntimeException exception) {
            String playerName = player == null ? "unknown" : player.getName().getString();
            CobbleNpcMod.LOGGER.warn(
                    "Rejected Cobblemon trainer JSON from {}: {}",
                    playerName,
                    exception.getMessage());
            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        "message.cobble_npc.json_invalid",
                        exception.getMessage()), false);
            }
            throw exception;
        }
    }

    /**
     * Saves a decoded draft with no binding metadata and no player message; decode errors
     * propagate unchanged.
     */
    public static void applyDraft(ServerPlayer player, int entityId, String json) {
        CobbleTrainerData draft = CobbleTrainerJsonCodec.decode(json);
        if (!CobbleNpcNetworking.saveTrainerData(player, entityId, draft)) {
            throw new IllegalStateException("trainer draft was rejected");
        }
    }

    public static void clear(ServerPlayer player, int entityId) {
        // Clearing saves default trainer data with null metadata.
        if (!CobbleNpcNetworking.saveTrainerData(player, entityId, CobbleTrainerData.defaults(), null)) {
            throw new IllegalStateException("trainer clear was rejected");
        }
        player.displayClientMessage(Component.translatable("message.cobble_npc.trainer_cleared"), true);
    }

    private static Payload parsePayload(String payloadJson) {
        // Uses stored server JSON as the profile source; the package-level overload accepts any
        // ProfileSource.
        return parsePayload(payloadJson, ServerJsonStorage::load);
    }

    static Payload parsePayload(String payloadJson, ProfileSource source) {
        // Null or blank input becomes "{}", which has no envelope keys and so becomes an empty
        // draft.
        JsonElement parsed = JsonParser.parseString(payloadJson != null && !payloadJson.isBlank() ? payloadJson : "{}");
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("apply payload must be an object");
        }
        JsonObject payload = parsed.getAsJsonObject();
        // Any one of these five keys marks an envelope; for example {"name":"x"} has none and is
        // taken whole as draft JSON.
        boolean genericEnvelope = payload.has("targetId") || payload.has("serverJsonKind")
                || payload.has("path") || payload.has("server") || payload.has("json");
        if (!genericEnvelope) {
            return new Payload("draft", "", "", payload.toString());
        }
        // Missing fields default to "draft" for the path and to empty strings for the target and
        // kind; non-string values fail in Gson's accessors.
        String path = payload.has("path") ? payload.get("path").getAsString() : "draft";
        String targetId = payload.has("targetId") ? payload.get("targetId").getAsString() : "";
        String serverJsonKind = payload.has("serverJsonKind") ? payload.get("serverJsonKind").getAsString() : "";
        if (payload.has("server") && payload.get("server").getAsBoolean()) {
            validateServerReference(targetId, serverJsonKind, path);
            // A blank kind is derived from the target, so target "cobblemon_pokemon_itself" loads
            // from "cobble_npc:pokemon_itself" and every other target loads from
            // "cobble_npc:trainer".
            String kind = serverJsonKind.isBlank()
                    ? "cobblemon_pokemon_itself".equals(targetId)
                    ? "cobble_npc:pokemon_itself"
                    : "cobble_npc:trainer"
                    : serverJsonKind;
            try {
                return new Payload(path, targetId, kind, source.load(kind, path));
            } catch (IOException exception) {
                throw new IllegalArgumentException(
                        "Could not load trainer source: " + path,
                        exception);
            }
        }
        JsonElement json = payload.get("json");
        if (json == null) {
            throw new IllegalArgumentException("trainer JSON document is missing");
        }
        // An inline object is reserialized, and an inline primitive is taken as JSON text; arrays
        // and JSON null are refused.
        if (json.isJsonObject()) {
            return new Payload(path, targetId, serverJsonKind, json.toString());
        }
        if (json.isJsonPrimitive()) {
            return new Payload(path, targetId, serverJsonKind, json.getAsString());
        }
        throw new IllegalArgumentException("trainer JSON payload is invalid");
    }

    /**
     * A server reference needs a real path (not blank or "draft"), a target that is blank or one
     * of the two Cobblemon ids, and a kind that is blank or matches that target.
     */
    private static void validateServerReference(String targetId, String sourceKind, String path) {
        if (path == null || path.isBlank() || "draft".equalsIgnoreCase(path)) {
            throw new IllegalArgumentException("trainer source path is empty");
        }
        if (!targetId.isBlank()
                && !"cobblemon_trainer".equals(targetId)
                && !"cobblemon_pokemon_itself".equals(targetId)) {
            throw new IllegalArgumentException("selected apply target is not a Cobblemon battle profile");
        }
        String expectedKind = "cobblemon_pokemon_itself".equals(targetId)
                ? "cobble_npc:pokemon_itself"
                : "cobble_npc:trainer";
        if (!sourceKind.isBlank() && !expectedKind.equals(sourceKind)) {
            throw new IllegalArgumentException("selected JSON folder does not match the apply target");
        }
    }

    /**
     * Blank target or kind values skip their check; otherwise each must equal what the decoded
     * battle type implies.
     */
    private static void validateApplyTarget(Payload payload, CobbleTrainerData data) {
        String expectedTarget = expectedTarget(data);
        String expectedKind = expectedKind(data);
        if (!payload.targetId().isBlank() && !expectedTarget.equals(payload.targetId())) {
            throw new IllegalArgumentException("selected apply target does not match battleType " + data.battleType());
        }
        if (!payload.serverJsonKind().isBlank() && !expectedKind.equals(payload.serverJsonKind())) {
            throw new IllegalArgumentException("selected JSON folder does not match battleType " + data.battleType());
        }
    }

    /**
     * Only battle type "pokemon" maps to the pokemon-itself target; every other type, including a
     * blank one, maps to the trainer target.
     */
    private static String expectedTarget(CobbleTrainerData data) {
        return "pokemon".equals(data.battleType())
                ? "cobblemon_pokemon_itself"
                : "cobblemon_trainer";
    }

    private static String expectedKind(CobbleTrainerData data) {
        return "pokemon".equals(data.battleType())
                ? "cobble_npc:pokemon_itself"
                : "cobble_npc:trainer";
    }

    /**
     * Normalises backslashes, keeps the part after the last slash and strips a ".json" suffix in
     * any case. For example, "profiles\gym\leader.JSON" gives "leader", while a blank path or
     * "draft" gives the fallback.
     */
    private static String sourceDisplayName(String path, String fallback) {
        String clean = path == null ? "" : path.replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        String leaf = slash >= 0 ? clean.substring(slash + 1) : clean;
        if (leaf.toLowerCase(Locale.ROOT).endsWith(".json")) {
            leaf = leaf.substring(0, leaf.length() - 5);
        }
        return leaf.isBlank() || "draft".equalsIgnoreCase(leaf) ? fallback : leaf;
    }

    @FunctionalInterface
    interface ProfileSource {
        String load(String kind, String path) throws IOException;
    }

    /**
     * The source path, requested target id and JSON kind, plus the trainer JSON text to decode.
     */
    record Payload(String path, String targetId, String serverJsonKind, String json) {
    }
}
