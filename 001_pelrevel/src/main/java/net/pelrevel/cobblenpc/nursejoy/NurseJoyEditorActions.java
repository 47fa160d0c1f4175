/*
 * Server handlers for the editor's apply and clear requests. Each one first checks edit
 * permission, that the target is a live NPC within 8 blocks, and that the NPC is not busy. On any
 * failure it sends the player a message and then throws. apply unwraps the payload through
 * applyEnvelope, which accepts raw document JSON, an envelope with inline json, or an envelope
 * naming a file stored on the server. It then saves the document on the NPC, records source
 * metadata in CobbleApplyBindingStore, syncs, and starts linking a healer. clear removes the link,
 * the binding and the metadata.
 */
package net.pelrevel.cobblenpc.nursejoy;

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

public final class NurseJoyEditorActions {
    private NurseJoyEditorActions() {
    }

    public static void apply(ServerPlayer player, int entityId, String payloadJson) {
        LivingEntity npc = requireEditorTarget(player, entityId);
        // Busy is checked before any parsing, so an NPC in the middle of a treatment keeps its
        // profile. The message is shown first and then the exception is thrown.
        if (NurseJoyService.isBusyNpc(npc.getUUID())) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.busy"), true);
            throw new IllegalStateException("Nurse Joy is busy");
        }

        try {
            ApplyEnvelope envelope = applyEnvelope(payloadJson);
            validateEnvelope(envelope);
            // The stored JSON is the codec's encoding of the parsed document, not the payload text
            // itself.
            NurseJoyDocument document = NurseJoyJsonCodec.parse(envelope.documentJson());
            // fromNpc keeps the existing healer fields, so applying a new profile keeps an already
            // bound healer. Apply always leaves the binding enabled.
            NurseJoyBinding.fromNpc(npc)
                    .withDocument(NurseJoyJsonCodec.encode(document))
                    .withEnabled(true)
                    .saveToNpc(npc);
            CobbleApplyBindingStore.saveNurseJoy(npc, new CobbleApplyBindingStore.Metadata(
                    "cobblemon_nurse_joy",
                    "cobble_npc:nurse_joy",
                    envelope.path(),
                    sourceDisplayName(envelope.path(), envelope.label(), document.displayName())));
            CobbleNpcActorData.sync(npc);
            player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.applied",
                    document.displayName()), true);
            // Linking starts only after the binding and its metadata have been saved and synced.
            NurseJoyService.beginLink(player, npc);
        } catch (RuntimeException exception) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.invalid",
                    exception.getMessage()), true);
            throw exception;
        }
    }

    public static void clear(ServerPlayer player, int entityId) {
        LivingEntity npc = requireEditorTarget(player, entityId);
        if (NurseJoyService.isBusyNpc(npc.getUUID())) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.busy"), true);
            throw new IllegalStateException("Nurse Joy is busy");
        }
        // The order is: drop the saved machine link, call cancelLink for this player, remove the
        // NPC's binding compound and stored metadata, then sync.
        NurseJoyLinkState.get(player.getServer()).unlinkNpc(npc.getUUID());
        NurseJoyService.cancelLink(player);
        NurseJoyBinding.clear(npc);
        CobbleApplyBindingStore.clearNurseJoy(npc);
        CobbleNpcActorData.sync(npc);
        player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.cleared"), true);
    }

    private static LivingEntity requireEditorTarget(ServerPlayer player, int entityId) {
        if (player == null || !CobbleNpcPermissions.canEdit(player)) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.cobble_npc.edit_denied"), true);
            }
            throw new IllegalStateException("editor permission denied");
        }
        Entity entity = player.level().getEntity(entityId);
        // 64.0 is a squared distance, so the NPC must be within 8 blocks of the player.
        if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)
                || entity.isRemoved() || player.distanceToSqr(entity) > 64.0D) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.save_rejected"), true);
            throw new IllegalStateException("NPC apply target is invalid or too far away");
        }
        return npc;
    }

    private static ApplyEnvelope applyEnvelope(String payloadJson) {
        return applyEnvelope(payloadJson, ServerJsonStorage::load);
    }

    /**
     * The loader is a parameter so that server file access can be swapped. The private overload
     * passes ServerJsonStorage::load.
     */
    static ApplyEnvelope applyEnvelope(String payloadJson, ProfileSource source) {
        // Three cases return the payload itself as the document with empty metadata: blank input,
        // JSON that is not an object, and an object with none of the envelope keys.
        if (payloadJson == null || payloadJson.isBlank()) {
            return new ApplyEnvelope("", "", "", "", payloadJson);
        }
        // Malformed JSON throws here as a runtime parse error.
        JsonElement parsed = JsonParser.parseString(payloadJson);
        if (!parsed.isJsonObject()) {
            return new ApplyEnvelope("", "", "", "", payloadJson);
        }
        JsonObject root = parsed.getAsJsonObject();
        // Any one of targetId, serverJsonKind, path or server marks the object as an envelope. A
        // bare document without these keys passes through unchanged.
        boolean genericEnvelope = root.has("targetId") || root.has("serverJsonKind")
                || root.has("path") || root.has("server");
        if (!genericEnvelope) {
            return new ApplyEnvelope("", "", "", "", payloadJson);
        }
        ApplyEnvelope metadata = new ApplyEnvelope(
                string(root, "targetId"),
                string(root, "serverJsonKind"),
                string(root, "path"),
                string(root, "label"),
                "");
        // The metadata is checked before any server file is loaded, so a wrong target or folder is
        // rejected without reading storage.
        validateEnvelope(metadata);
        // In server mode the document is loaded by path from the cobble_npc:nurse_joy kind. An
        // IOException is wrapped as IllegalArgumentException, so apply's RuntimeException handler
        // reports it.
        if (root.has("server") && root.get("server").getAsBoolean()) {
            if (metadata.path().isBlank()) {
                throw new IllegalArgumentException("Nurse Joy source path is empty");
            }
            try {
                return new ApplyEnvelope(metadata.targetId(), metadata.sourceKind(), metadata.path(),
                        metadata.label(), source.load("cobble_npc:nurse_joy", metadata.path()));
            } catch (IOException exception) {
                throw new IllegalArgumentException("Could not load Nurse Joy source: " + metadata.path(), exception);
            }
        }
        // Inline json may be an object, which is turned back into text, or a non-blank string,
        // which is used as is. Anything else leaves the document empty.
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
        return new ApplyEnvelope(
                string(root, "targetId"),
                string(root, "serverJsonKind"),
                string(root, "path"),
                string(root, "label"),
                documentJson);
    }

    private static void validateEnvelope(ApplyEnvelope envelope) {
        // Blank fields pass, so a payload without metadata is accepted. Only a non-blank value
        // that does not match is rejected.
        if (!envelope.targetId().isBlank() && !"cobblemon_nurse_joy".equals(envelope.targetId())) {
            throw new IllegalArgumentException("selected apply target is not Nurse Joy");
        }
        if (!envelope.sourceKind().isBlank() && !"cobble_npc:nurse_joy".equals(envelope.sourceKind())) {
            throw new IllegalArgumentException("selected JSON folder is not the Nurse Joy folder");
        }
    }

    /**
     * Uses a non-blank label first. Next comes the path's file name without a .json suffix,
     * matched in any letter case. Last comes the document's display name. For example,
     * profiles\clinic.JSON gives clinic, while draft.json or an empty path uses the fallback.
     */
    private static String sourceDisplayName(String path, String label, String fallback) {
        if (label != null && !label.isBlank()) return label;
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
        // Objects, arrays and JSON null read as empty text. Numbers and booleans come back as
        // their text form.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    record ApplyEnvelope(String targetId, String sourceKind, String path, String label, String documentJson) {
    }

    @FunctionalInterface
    interface ProfileSource {
        /**
         * Returns a stored document's text given its folder kind and path. The IOException it may
         * throw is wrapped by applyEnvelope.
         */
        String load(String sourceKind, String path) throws IOException;
    }
}
