/*
 * Applies or clears a Starter Selector setup on an NPC for a player who is editing it. Both entry
 * points first resolve the target through requireEditorTarget. apply then unwraps the payload into
 * an ApplyEnvelope, checks its target and kind tags, and parses the document. It stores the
 * re-encoded binding and its apply metadata on the NPC, then syncs actor data. clear closes the
 * NPC's open selector sessions, then removes the binding and metadata and syncs. A payload can be
 * a bare document, an object with an inline "json" field, or a reference to a stored file read
 * through a ProfileSource.
 */
package net.pelrevel.cobblenpc.starter;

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

public final class StarterSelectorEditorActions {
    private StarterSelectorEditorActions() {}

    /**
     * The target lookup sits outside the try, so a permission or target failure shows only its own
     * message. Any RuntimeException after that, including JSON syntax errors from parsing, shows
     * the "invalid" message with the exception text. The exception is then rethrown so the caller
     * also sees the failure.
     */
    public static void apply(ServerPlayer player, int entityId, String payloadJson) {
        LivingEntity entity = requireEditorTarget(player, entityId);
        try {
            ApplyEnvelope envelope = applyEnvelope(payloadJson);
            // Envelopes built from a bare document carry empty tags, and empty tags pass this
            // check.
            validateEnvelope(envelope);
            StarterSelectorDocument document = StarterSelectorJsonCodec.parse(envelope.documentJson());
            // The binding keeps the codec's re-encoded form of the parsed document, not the raw
            // payload text.
            new StarterSelectorBinding(true, StarterSelectorJsonCodec.encode(document)).saveToNpc(entity);
            // The target id and kind are fixed strings; only the path and the display name come
            // from the envelope.
            CobbleApplyBindingStore.saveStarterSelector(entity, new CobbleApplyBindingStore.Metadata(
                    "cobblemon_starter_selector",
                    "cobble_npc:starter_selector",
                    envelope.path(),
                    sourceDisplayName(envelope.path(), envelope.label(), document.displayName())));
            CobbleNpcActorData.sync(entity);
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.starter.applied",
                    document.displayName()), true);
        } catch (RuntimeException exception) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.starter.invalid", exception.getMessage()), true);
            throw exception;
        }
    }

    public static void clear(ServerPlayer player, int entityId) {
        LivingEntity entity = requireEditorTarget(player, entityId);
        // Sessions are closed before the binding is removed, so no open selector for this NPC
        // outlives its configuration.
        StarterSelectorService.closeNpcSessions(entity.getId());
        StarterSelectorBinding.clear(entity);
        CobbleApplyBindingStore.clearStarterSelector(entity);
        CobbleNpcActorData.sync(entity);
        player.displayClientMessage(Component.translatable("message.cobble_npc.starter.cleared"), true);
    }

    /**
     * A null player throws with no chat message. The squared-distance limit of 64.0 is a radius of
     * 8 blocks: an NPC 8.1 blocks away gives 65.61 and is rejected. A removed entity or a non-NPC
     * entity is rejected the same way.
     */
    private static LivingEntity requireEditorTarget(ServerPlayer player, int entityId) {
        if (player == null || !CobbleNpcPermissions.canEdit(player)) {
            if (player != null)
                player.displayClientMessage(Component.translatable("message.cobble_npc.edit_denied"), true);
            throw new IllegalStateException("editor permission denied");
        }
        Entity entity = player.level().getEntity(entityId);
        if (!(entity instanceof LivingEntity living)
                || !CobbleNpcActorData.isNpc(living)
                || entity.isRemoved()
                || player.distanceToSqr(entity) > 64.0)
        {
            player.displayClientMessage(Component.translatable("message.cobble_npc.save_rejected"), true);
            throw new IllegalStateException("NPC apply target is invalid or too far away");
        }
        return living;
    }

    private static ApplyEnvelope applyEnvelope(String payloadJson) {
        // The production path reads referenced files from ServerJsonStorage; the overload below
        // takes any ProfileSource.
        return applyEnvelope(payloadJson, ServerJsonStorage::load);
    }

    /**
     * A blank payload, a non-object payload, or an object with none of the five marker keys
     * becomes an envelope with empty tags and the payload itself as the document. For example,
     * {"displayName":"x"} is treated as the document. Malformed JSON makes parseString throw.
     */
    static ApplyEnvelope applyEnvelope(String payloadJson, ProfileSource source) {
        if (payloadJson == null || payloadJson.isBlank())
            return new ApplyEnvelope("", "", "", "", payloadJson);
        JsonElement parsed = JsonParser.parseString(payloadJson);
        if (!parsed.isJsonObject())
            return new ApplyEnvelope("", "", "", "", payloadJson);
        JsonObject object = parsed.getAsJsonObject();
        if (!object.has("json")
                && !object.has("targetId")
                && !object.has("serverJsonKind")
                && !object.has("path")
                && !object.has("server"))
            return new ApplyEnvelope("", "", "", "", payloadJson);
        ApplyEnvelope envelope = new ApplyEnvelope(
                string(object, "targetId"),
                string(object, "serverJsonKind"),
                string(object, "path"),
                string(object, "label"),
                "");
        validateEnvelope(envelope);
        // With "server": true the document is loaded by path from the Starter Selector GUI type
        // storage. A blank path or "draft" is rejected. An IOException is wrapped as
        // IllegalArgumentException, so apply reports it like any other invalid input.
        if (object.has("server") && object.get("server").getAsBoolean()) {
            if (envelope.path().isBlank() || "draft".equalsIgnoreCase(envelope.path()))
                throw new IllegalArgumentException("Starter Selector source path is empty");
            try {
                return new ApplyEnvelope(envelope.targetId(), envelope.sourceKind(), envelope.path(), envelope.label(),
                        source.load(StarterSelectorGuiDefinition.GUI_TYPE, envelope.path()));
            } catch (IOException exception) {
                throw new IllegalArgumentException("Could not load Starter Selector source: " + envelope.path(), exception);
            }
        }
        // If the inline "json" field is an object, its serialized text is used. If it is a
        // non-blank string, that string is used. Anything else leaves an empty document string for
        // the codec.
        JsonElement json = object.get("json");
        String documentJson = "";
        if (json != null && json.isJsonObject())
            documentJson = json.toString();
        if (json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            String nested = json.getAsString();
            if (!nested.isBlank())
                documentJson = nested;
        }
        return new ApplyEnvelope(
                string(object, "targetId"),
                string(object, "serverJsonKind"),
                string(object, "path"),
                string(object, "label"),
                documentJson);
    }

    private static void validateEnvelope(ApplyEnvelope envelope) {
        if (!envelope.targetId().isBlank()
                && !"cobblemon_starter_selector".equals(envelope.targetId()))
            throw new IllegalArgumentException("selected apply target is not Starter Selector");
        if (!envelope.sourceKind().isBlank()
                && !"cobble_npc:starter_selector".equals(envelope.sourceKind()))
            throw new IllegalArgumentException("selected JSON folder is not the Starter Selector folder");
    }

    /**
     * An explicit label wins. Otherwise the file name is taken without folders or a
     * case-insensitive ".json" suffix, so "profiles\\Kanto.JSON" gives "Kanto". An empty result or
     * "draft" falls back to the document's display name.
     */
    private static String sourceDisplayName(String sourcePath, String label, String documentName) {
        if (label != null && !label.isBlank())
            return label;
        String path = sourcePath == null ? "" : sourcePath.replace('\\', '/');
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        if (name.toLowerCase(Locale.ROOT).endsWith(".json"))
            name = name.substring(0, name.length() - 5);
        return name.isBlank() || "draft".equalsIgnoreCase(name) ? documentName : name;
    }

    /**
     * A missing or non-primitive field gives ""; numbers and booleans come back as their text
     * form.
     */
    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * The loader for "server" envelopes: it receives the GUI type as the kind and the envelope
     * path, and may throw IOException.
     */
    @FunctionalInterface
    interface ProfileSource {
        String load(String kind, String path) throws IOException;
    }

    /**
     * documentJson holds the text to be parsed as the document; it may be empty.
     */
    record ApplyEnvelope(String targetId, String sourceKind, String path, String label, String documentJson) {}
}
