/*
 * Server-side handlers that attach a PokéMart document to an NPC or detach it. Both actions first
 * resolve the target through requireEditorTarget, then write or clear the binding, update the
 * CobbleApplyBindingStore metadata, sync the actor data and report to the player. A payload is
 * either a bare document or an envelope whose document arrives inline under "json" or, when
 * "server" is true, is loaded by path through a ProfileSource.
 */
package net.pelrevel.cobblenpc.pokemart;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;

import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Applies a PokéMart editor document to an NPC, or clears the NPC's PokéMart binding.
 *
 * <p>The server validates the editor's permission, the target entity and the submitted document
 * before storing the binding.</p>
 */
public final class PokeMartEditorActions {
    private PokeMartEditorActions() {
    }

    /**
     * Target checks sit outside the try, so a rejected target sends only its own message, not the
     * "invalid" one. The document is parsed before the envelope is checked again; a bare payload
     * yields blank metadata, which passes that check.
     */
    public static void apply(ServerPlayer player, int entityId, String payloadJson) {
        LivingEntity npc = requireEditorTarget(player, entityId);
        try {
            ApplyEnvelope envelope = applyEnvelope(payloadJson);
            PokeMartDocument document = PokeMartJsonCodec.parse(envelope.documentJson());
            validateEnvelope(envelope);
            // The binding holds the parsed record re-encoded, not the submitted text, so the
            // defaults and clamps applied by the PokeMartDocument constructors are what get
            // stored.
            new PokeMartBinding(true, PokeMartJsonCodec.encode(document)).saveToNpc(npc);
            CobbleApplyBindingStore.savePokeMart(npc, new CobbleApplyBindingStore.Metadata("cobblemon_pokemart",
                    "cobble_npc:pokemart", envelope.path(),
                    sourceDisplayName(envelope.path(), envelope.label(), document.displayName())));
            CobbleNpcActorData.sync(npc);
            player.displayClientMessage(Component.translatable("message.cobble_npc.pokemart.applied",
                    document.displayName()), true);
        } catch (RuntimeException exception) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.pokemart.invalid",
                    exception.getMessage()), true);
            // Rethrown after messaging so the caller still sees the apply fail.
            throw exception;
        }
    }

    public static void clear(ServerPlayer player, int entityId) {
        LivingEntity npc = requireEditorTarget(player, entityId);
        PokeMartBinding.clear(npc);
        CobbleApplyBindingStore.clearPokeMart(npc);
        CobbleNpcActorData.sync(npc);
        player.displayClientMessage(Component.translatable("message.cobble_npc.pokemart.cleared"), true);
    }

    private static LivingEntity requireEditorTarget(ServerPlayer player, int entityId) {
        if (player == null || !CobbleNpcPermissions.canEdit(player)) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.cobble_npc.edit_denied"), true);
            }
            throw new IllegalStateException("editor permission denied");
        }
        Entity entity = player.level().getEntity(entityId);
        // The distance is squared, so the limit is 8 blocks: 8.0 away gives 64.0 and passes, while
        // 8.1 gives 65.61 and is rejected.
        if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)
                || player.distanceToSqr(entity) > 64.0) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.save_rejected"), true);
            throw new IllegalStateException("NPC apply target is invalid or too far away");
        }
        return npc;
    }

    private static ApplyEnvelope applyEnvelope(String payloadJson) {
        return applyEnvelope(payloadJson, ServerJsonStorage::load);
    }

    /**
     * Blank text, a non-object root, or an object with none of the envelope keys is passed through
     * whole as documentJson with blank metadata. The loader is a parameter; the private overload
     * supplies ServerJsonStorage::load.
     */
    static ApplyEnvelope applyEnvelope(String payloadJson, ProfileSource source) {
        if (payloadJson == null || payloadJson.isBlank()) {
            return new ApplyEnvelope("", "", "", "", payloadJson);
        }
        JsonElement parsed = JsonParser.parseString(payloadJson);
        if (!parsed.isJsonObject()) {
            return new ApplyEnvelope("", "", "", "", payloadJson);
        }
        JsonObject root = parsed.getAsJsonObject();
        // Any one of these keys marks an envelope; "label" alone does not.
        boolean genericEnvelope = root.has("json") || root.has("targetId") || root.has("serverJsonKind")
                || root.has("path") || root.has("server");
        if (!genericEnvelope) {
            return new ApplyEnvelope("", "", "", "", payloadJson);
        }
        ApplyEnvelope metadata = new ApplyEnvelope(string(root, "targetId"),
                string(root, "serverJsonKind"), string(root, "path"), string(root, "label"), "");
        // Checked before any load, so an envelope for another target or folder never causes a
        // storage read.
        validateEnvelope(metadata);
        boolean server = root.has("server") && root.get("server").getAsBoolean();
        if (server) {
            // A server source needs a real path; "draft" in any case counts as none.
            if (metadata.path().isBlank() || "draft".equalsIgnoreCase(metadata.path())) {
                throw new IllegalArgumentException("PokeMart source path is empty");
            }
            try {
                return new ApplyEnvelope(metadata.targetId(), metadata.sourceKind(), metadata.path(),
                        metadata.label(), source.load("cobble_npc:pokemart", metadata.path()));
            } catch (IOException exception) {
                throw new IllegalArgumentException("Could not load PokeMart source: " + metadata.path(), exception);
            }
        }
        // An object under "json" is serialised; a non-blank string is used as is; anything else
        // leaves documentJson empty for the parser to handle.
        JsonElement nested = root.get("json");
        String documentJson = "";
        if (nested != null && nested.isJsonObject()) {
            documentJson = nested.toString();
        }
        if (nested != null && nested.isJsonPrimitive() && nested.getAsJsonPrimitive().isString()) {
            String json = nested.getAsString();
            if (!json.isBlank()) {
                documentJson = json;
            }
        }
        return new ApplyEnvelope(string(root, "targetId"), string(root, "serverJsonKind"),
                string(root, "path"), string(root, "label"), documentJson);
    }

    private static void validateEnvelope(ApplyEnvelope envelope) {
        if (!envelope.targetId().isBlank() && !"cobblemon_pokemart".equals(envelope.targetId())) {
            throw new IllegalArgumentException("selected apply target is not a PokeMart");
        }
        if (!envelope.sourceKind().isBlank() && !"cobble_npc:pokemart".equals(envelope.sourceKind())) {
            throw new IllegalArgumentException("selected JSON folder is not a PokeMart folder");
        }
    }

    /**
     * With no label, the path's last segment minus a ".json" suffix is used. Example:
     * "shops\\Viridian.JSON" becomes "shops/Viridian.JSON", leaf "Viridian.JSON", result
     * "Viridian". An empty leaf or "draft" falls back to the document's display name.
     */
    private static String sourceDisplayName(String path, String label, String fallback) {
        if (label != null && !label.isBlank()) {
            return label;
        }
        String clean = path == null ? "" : path.replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        String leaf = slash >= 0 ? clean.substring(slash + 1) : clean;
        if (leaf.toLowerCase(Locale.ROOT).endsWith(".json")) {
            leaf = leaf.substring(0, leaf.length() - 5);
        }
        return leaf.isBlank() || "draft".equalsIgnoreCase(leaf) ? fallback : leaf;
    }

    private static String string(JsonObject root, String key) {
        JsonElement element = root.get(key);
        // Missing keys, objects and arrays read as ""; numbers and booleans read as their text.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    @FunctionalInterface
    interface ProfileSource {
        /**
         * Returns the stored JSON text for a kind and name; an IOException is wrapped by
         * applyEnvelope in an IllegalArgumentException naming the path.
         */
        String load(String kind, String name) throws IOException;
    }

    /**
     * A blank targetId or sourceKind means no check is made for that field.
     */
    record ApplyEnvelope(String targetId, String sourceKind, String path, String label,
            String documentJson) {
    }
}
