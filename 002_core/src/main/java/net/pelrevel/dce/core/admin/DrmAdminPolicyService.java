/*
 * Answers policy reads and saves for an admin player, always replying with the current revision,
 * whether the caller may edit, and the current settings, even when a save is refused or fails.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

/**
 * Reads and saves the admin policy.
 * The same payload is returned for GET and SET, so the UI has one state source.
 */
public final class DrmAdminPolicyService {
    private DrmAdminPolicyService() {}

    public record Result(boolean success, String code, String payload) {}

    /**
     * A save passes three gates in order: the actor needs permission level 2, expectedRevision
     * must equal the stored revision, and the value must be a JSON object of at most 4096
     * characters that DrmAdminConfig can parse. I/O failures while saving give save_failed, and
     * any parse or limit failure gives invalid_policy. A read always succeeds with code ok.
     */
    public static Result request(ServerPlayer actor, boolean save, long expectedRevision,
                                 String value, String requestId) {
        MinecraftServer server = actor.getServer();
        boolean canEdit = actor.hasPermissions(2);
        boolean success = true;
        String code = "ok";
        if (save) {
            if (!canEdit) {
                success = false; code = "permission";
            } else if (expectedRevision != DrmAdminConfig.revision(server)) {
                success = false; code = "revision_conflict";
            } else {
                try {
                    // Bound configuration I/O independently of the packet value limit.
                    if (value.length() > 4096) throw new IllegalArgumentException("policy_limit");
                    // A JSON value that is not an object throws here and is reported as
                    // invalid_policy.
                    DrmAdminConfig.Settings next = DrmAdminConfig.parse(JsonParser.parseString(value).getAsJsonObject());
                    DrmAdminConfig.save(server, next);
                    code = "saved";
                } catch (IOException e) {
                    success = false; code = "save_failed";
                } catch (RuntimeException e) {
                    success = false; code = "invalid_policy";
                }
            }
        }
        // The policy is already saved; task scheduling must not change the outcome.
        if (success && "saved".equals(code)) {
            try {
                DrmAdminService.policyChanged(server);
            } catch (RuntimeException e) {
                DochiGameEditorMod.log("Admin policy saved; pending work scheduling failed: " + e.getMessage());
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("requestId", requestId);
        // Revision and settings are read after any save, so a successful save returns the new
        // state.
        out.addProperty("revision", DrmAdminConfig.revision(server));
        out.addProperty("canEdit", canEdit);
        out.add("settings", DrmAdminConfig.json(DrmAdminConfig.get(server)));
        return new Result(success, code, out.toString());
    }
}
