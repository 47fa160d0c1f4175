/*
 * Handles player interaction with remnant message markers on the server. A use on a marker first
 * cleans up the position and looks up its saved record, then refreshes the record's appearance. It
 * then opens either the setter screen, for an editor holding the setter item, or the view screen,
 * which first checks runtime conditions and runs view actions. A save from the setter cleans the
 * policy file name, message text, styles and appearance, writes the message to a JSON file, stores
 * a replacement record and invalidates the cached definition for that file. The shorter
 * saveFromSetter and materializeMessage overloads fill in defaults and pass them on to the longest
 * form.
 */
package net.pelrevel.dce.core.remnant;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.pelrevel.dce.core.runtime.RemnantMsgRuntimeBridge;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RemnantMarkerInteractionService {
    private RemnantMarkerInteractionService() {
    }

    /**
     * Null arguments return PASS. Once they are present, the call always returns
     * CONSUME, even when no record exists at the position. The cleanup runs before the lookup,
     * so the lookup sees whatever cleanupMarkerAt leaves.
     */
    public static InteractionResult use(ServerLevel level, BlockPos markerPos, ServerPlayer player, InteractionHand hand) {
        if (level == null || markerPos == null || player == null) {
            return InteractionResult.PASS;
        }
        RemnantMarkerRemovalService.cleanupMarkerAt(level, markerPos);
        RemnantMarkerRecord record = RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), markerPos);
        if (record == null) {
            return InteractionResult.CONSUME;
        }
        // ensure may return a new record; the identity check writes back only when it did, so an
        // unchanged record triggers no save.
        RemnantMarkerRecord synced = RemnantMarkerAppearanceService.ensure(level, record);
        if (synced != record) {
            RemnantMarkerSavedData.get(level).upsert(synced);
            record = synced;
        }
        ItemStack held = player.getItemInHand(hand);
        // The setter opens only when both the held item and the edit permission match; anyone else
        // falls through to openView, which applies its own condition check.
        if (RemnantMsgSetterItem.isSetter(held) && DochiGameEditorUtil.canEdit(player)) {
            RemnantMsgNetwork.openSetter(player, record);
        } else {
            openView(player, record);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * The edit flag is honoured only for editors, so a non-editor who asks to edit gets the view
     * screen instead.
     */
    public static void openExisting(ServerPlayer player, RemnantMarkerRecord record, boolean edit) {
        if (player == null || record == null) {
            return;
        }
        if (edit && DochiGameEditorUtil.canEdit(player)) {
            RemnantMsgNetwork.openSetter(player, record);
        } else {
            openView(player, record);
        }
    }

    public static void openView(ServerPlayer player, RemnantMarkerRecord record) {
        if (player == null || record == null) {
            return;
        }
        RemnantMsgDefinition definition = definition(record);
        // canView is passed null as its second argument. When it fails, the player gets a chat
        // line, and no view actions run and no screen opens.
        if (!RemnantMsgRuntimeBridge.canView(player, null, definition)) {
            player.displayClientMessage(DochiGameEditorText.literal("[system] remnant message conditions failed."), false);
            return;
        }
        // View actions run on every successful open, before the screen is sent, and are given the
        // record's message file.
        RemnantMsgRuntimeBridge.runViewActions(player, null, definition, record.messageFile());
        RemnantMsgNetwork.openView(player, record, definition);
    }

    /**
     * Appearance arguments come from the record. When the record is null they become "default",
     * "", 1.0F, "", "", but the full form then returns false anyway because the record is null.
     */
    public static boolean saveFromSetter(ServerPlayer sender, ServerLevel level, RemnantMarkerRecord record, String message, String messageFile, String policyFile) {
        return saveFromSetter(sender, level, record, message, messageFile, policyFile,
                record == null ? "default" : record.appearanceType(),
                record == null ? "" : record.appearanceId(),
                record == null ? 1.0F : record.appearanceScale(),
                record == null ? "" : record.appearanceBillboard(),
                record == null ? "" : record.appearanceItemTransform());
    }

    /**
     * Uses the given type and id, but keeps scale, billboard and item transform from the record.
     */
    public static boolean saveFromSetter(ServerPlayer sender, ServerLevel level, RemnantMarkerRecord record, String message, String messageFile, String policyFile,
                                         String appearanceType, String appearanceId) {
        return saveFromSetter(sender, level, record, message, messageFile, policyFile, appearanceType, appearanceId,
                record == null ? 1.0F : record.appearanceScale(),
                record == null ? "" : record.appearanceBillboard(),
                record == null ? "" : record.appearanceItemTransform());
    }

    public static boolean saveFromSetter(ServerPlayer sender, ServerLevel level, RemnantMarkerRecord record, String message, String messageFile, String policyFile,
                                         String appearanceType, String appearanceId, float appearanceScale, String appearanceBillboard, String appearanceItemTransform) {
        return saveFromSetter(sender, level, record, message, messageFile, policyFile, appearanceType, appearanceId,
                appearanceScale, appearanceBillboard, appearanceItemTransform, null);
    }

    public static boolean saveFromSetter(ServerPlayer sender, ServerLevel level, RemnantMarkerRecord record, String message, String messageFile, String policyFile,
                                         String appearanceType, String appearanceId, float appearanceScale, String appearanceBillboard,
                                         String appearanceItemTransform, com.google.gson.JsonArray messageStyles) {
        return saveFromSetter(sender, level, record, message, messageFile, policyFile, appearanceType, appearanceId,
                appearanceScale, appearanceBillboard, appearanceItemTransform, messageStyles,
                net.pelrevel.dce.core.text.TextBoxAlignment.LEFT);
    }

    public static boolean saveFromSetter(ServerPlayer sender, ServerLevel level, RemnantMarkerRecord record, String message, String messageFile, String policyFile,
                                         String appearanceType, String appearanceId, float appearanceScale, String appearanceBillboard,
                                         String appearanceItemTransform, com.google.gson.JsonArray messageStyles,
                                         net.pelrevel.dce.core.text.TextBoxAlignment messageAlignment) {
        if (sender == null || level == null || record == null) {
            return false;
        }
        // Only editors choose the policy file; everyone else is forced to default_policy.json. For
        // an editor, "../x/my policy.json" is cleaned to "my_policy.json".
        boolean admin = DochiGameEditorUtil.canEdit(sender);
        String nextPolicyFile = admin ? cleanShort(policyFile, "default_policy.json") : "default_policy.json";
        RemnantMsgPolicy policy = RemnantMsgPolicyCache.load(nextPolicyFile);
        // A non-editor is refused with no chat message when the policy disallows general use.
        // Nothing has been written at this point.
        if (!admin && !policy.generalUseAllowed()) {
            return false;
        }
        // validate returns null for an invalid request, and this check runs before any file or
        // record is touched.
        RemnantMarkerAppearanceService.AppearanceRequest appearance = RemnantMarkerAppearanceService.validate(
                appearanceType, appearanceId, appearanceScale, appearanceBillboard, appearanceItemTransform);
        if (appearance == null) {
            sender.displayClientMessage(DochiGameEditorText.literal("[system] invalid remnant marker model id."), false);
            return false;
        }
        // The empty fallback means an editor who gives no file name takes the generated-file
        // branch below.
        String nextMessageFile = cleanShort(messageFile, "");
        String cleanMessage = cleanMessage(message, policy.maxMessageLength());
        // Styles are normalized against the truncated message length, so they are checked against
        // the text that is actually saved.
        com.google.gson.JsonArray cleanStyles = net.pelrevel.dce.core.text.RichTextStyleSupport.normalize(messageStyles, cleanMessage.length());
        try {
            // Only an editor whose policy allows JSON and who names a file updates that file, and
            // the returned name becomes the stored one. All other saves write marker_<id>.json,
            // overwriting any earlier generated content for this marker.
            if (admin && policy.adminCanUseJson() && !nextMessageFile.isBlank()) {
                nextMessageFile = RemnantMsgStorage.updateMessageText(nextMessageFile, cleanMessage, cleanStyles, messageAlignment);
            } else {
                nextMessageFile = materializeMessage(record.id(), cleanMessage, cleanStyles, messageAlignment, policy);
            }
        } catch (IOException exception) {
            sender.displayClientMessage(DochiGameEditorText.literal("[system] remnant message file save failed."), false);
            return false;
        }
        // Every field except the message and policy files is copied. The old appearance fields are
        // only placeholders until apply replaces them with the validated request.
        RemnantMarkerRecord next = new RemnantMarkerRecord(record.id(), record.dimension(), record.markerPos(), record.anchorPos(), record.face(), record.owner(),
                record.ownerName(), nextMessageFile, nextPolicyFile, record.createdGameTime(),
                record.appearanceType(), record.appearanceId(), record.appearanceScale(),
                record.appearanceBillboard(), record.appearanceItemTransform(), record.visualEntityId());
        next = RemnantMarkerAppearanceService.apply(level, next, appearance);
        RemnantMarkerSavedData.get(level).upsert(next);
        // The generated-file branch already invalidated the cache inside materializeMessage; this
        // call also covers the editor-named file.
        RemnantMsgDefinitionCache.invalidate(nextMessageFile);
        sender.displayClientMessage(DochiGameEditorText.literal("[system] remnant message saved."), false);
        return true;
    }

    public static RemnantMsgDefinition definition(RemnantMarkerRecord record) {
        return RemnantMsgDefinitionCache.forRecord(record);
    }

    /**
     * Returns the message text of the cached definition, so it reflects the last invalidated file
     * contents.
     */
    public static String messageForEditor(RemnantMarkerRecord record) {
        return definition(record).message();
    }

    public static String materializeMessage(UUID id, String message, RemnantMsgPolicy policy) throws IOException {
        return materializeMessage(id, message, null, policy);
    }

    public static String materializeMessage(UUID id, String message, com.google.gson.JsonArray messageStyles, RemnantMsgPolicy policy) throws IOException {
        return materializeMessage(id, message, messageStyles, net.pelrevel.dce.core.text.TextBoxAlignment.LEFT, policy);
    }

    public static String materializeMessage(UUID id, String message, com.google.gson.JsonArray messageStyles,
                                            net.pelrevel.dce.core.text.TextBoxAlignment messageAlignment,
                                            RemnantMsgPolicy policy) throws IOException {
        // A null policy falls back to loading default_policy.json, whose maximum length then
        // limits the message.
        RemnantMsgPolicy safePolicy = policy == null ? RemnantMsgPolicyCache.load("default_policy.json") : policy;
        // The file name depends only on the id, so saving again for the same marker overwrites the
        // same file.
        String fileName = generatedMessageFile(id);
        String cleanMessage = cleanMessage(message, safePolicy.maxMessageLength());
        RemnantMsgStorage.saveMessage(fileName, generatedMessageRoot(id, cleanMessage,
                net.pelrevel.dce.core.text.RichTextStyleSupport.normalize(messageStyles, cleanMessage.length()),
                messageAlignment));
        RemnantMsgDefinitionCache.invalidate(fileName);
        return fileName;
    }

    private static com.google.gson.JsonObject generatedMessageRoot(UUID id, String message, com.google.gson.JsonArray messageStyles,
                                                                   net.pelrevel.dce.core.text.TextBoxAlignment messageAlignment) {
        // Starts from the definition defaults for the generated id, then overwrites name, message,
        // styles and alignment.
        com.google.gson.JsonObject root = RemnantMsgDefinition.defaults(generatedMessageId(id));
        root.addProperty("name", "Marker " + shortId(id));
        root.addProperty("message", message == null ? "" : message);
        // deepCopy keeps the written JSON from sharing the caller's array; a null array is stored
        // as an empty one.
        root.add("messageStyles", messageStyles == null ? new com.google.gson.JsonArray() : messageStyles.deepCopy());
        // The key is derived from "message", and a null alignment is stored as LEFT.
        root.addProperty(net.pelrevel.dce.core.text.TextBoxAlignment.key("message"),
                (messageAlignment == null ? net.pelrevel.dce.core.text.TextBoxAlignment.LEFT : messageAlignment).serializedName());
        return root;
    }

    private static String generatedMessageFile(UUID id) {
        return generatedMessageId(id) + ".json";
    }

    private static String generatedMessageId(UUID id) {
        String value = id == null ? UUID.randomUUID().toString() : id.toString();
        // Example: id 123e4567-e89b-12d3-a456-426614174000 gives
        // marker_123e4567_e89b_12d3_a456_426614174000. A null id uses a freshly generated random
        // UUID.
        return "marker_" + value.replace("-", "_").toLowerCase(Locale.ROOT);
    }

    private static String shortId(UUID id) {
        String value = id == null ? "" : id.toString();
        // Takes the first 8 characters of the UUID text, for example "123e4567"; a null id gives
        // "".
        return value.length() <= 8 ? value : value.substring(0, 8);
    }

    private static String cleanMessage(String value, int max) {
        String clean = value == null ? "" : value;
        // The policy limit is clamped to the range 64 to 8192: a max of 20 becomes 64, 500 stays
        // 500, and 10000 becomes 8192. Truncation counts UTF-16 chars.
        int limit = Math.max(64, Math.min(8192, max));
        return clean.length() > limit ? clean.substring(0, limit) : clean;
    }

    private static String cleanShort(String raw, String fallback) {
        // Backslashes become slashes so that only the last path segment survives. Characters
        // outside letters, digits, underscore, dot and dash become underscores, and a blank result
        // gives the fallback.
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        int slash = value.lastIndexOf('/');
        value = slash >= 0 ? value.substring(slash + 1) : value;
        value = value.replaceAll("[^a-zA-Z0-9_.-]", "_");
        return value.isBlank() ? fallback : value;
    }
}
