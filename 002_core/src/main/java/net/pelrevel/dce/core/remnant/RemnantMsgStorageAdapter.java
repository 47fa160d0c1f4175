package net.pelrevel.dce.core.remnant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Shapes an editor draft for the shared server JSON save: message files are saved under the
 * "remnant_msg" kind, which stores them in remnant_msg/messages where RemnantMsgStorage reads
 * them.
 */
public final class RemnantMsgStorageAdapter {
    public static final String KIND = "remnant_msg";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private RemnantMsgStorageAdapter() {
    }

    /**
     * The save request for the draft at target. The draft is written in the current layout (see
     * RemnantMsgJsonMapper) without changing the editor's own object.
     */
    public static ServerJsonPayload messageSavePayload(String target, JsonObject draftRoot) {
        String path = RemnantMsgEditorController.ensureJson(target);
        JsonObject root = RemnantMsgJsonMapper.normalizeMessageRoot(
                draftRoot == null ? RemnantMsgDefinition.defaults(RemnantMsgEditorController.stripJson(path)) : draftRoot, path);
        return new ServerJsonPayload(KIND, path, GSON.toJson(root));
    }

    /** One server JSON save: the storage kind, the path within it and the JSON text. */
    public record ServerJsonPayload(String kind, String path, String json) {
    }
}
