package net.pelrevel.dce.core.admin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.minecraft.server.MinecraftServer;

/**
 * The admin tool's audit trail: one JSON object per line in config/dochi_rpg_maker/admin/audit.log,
 * appended for every admin change that was applied, queued for an offline player, replayed from
 * the queue, or refused. Callers redact values that must not be kept (stored data) before writing.
 *
 * <p>A failed write is logged and swallowed: the change it records has already happened, and
 * losing the audit line must not undo or fail it.</p>
 */
public final class DrmAdminAuditLog {
    private static final String FILE_NAME = "audit.log";

    private DrmAdminAuditLog() {
    }

    /**
     * @param key    what was changed, as "key=..." by convention
     * @param result the outcome code the caller reported
     * @param queued true when the change was queued for, or replayed to, an offline player
     */
    public static synchronized void write(MinecraftServer server, UUID actor, String actorName, UUID target,
                                          String targetName, String section, String action, String key,
                                          String value, String result, boolean queued) {
        JsonObject line = new JsonObject();
        line.addProperty("time", Instant.now().toString());
        line.addProperty("actor", actor == null ? "" : actor.toString());
        line.addProperty("actorName", text(actorName));
        line.addProperty("target", target == null ? "" : target.toString());
        line.addProperty("targetName", text(targetName));
        line.addProperty("section", text(section));
        line.addProperty("action", text(action));
        line.addProperty("key", text(key));
        line.addProperty("value", text(value));
        line.addProperty("result", text(result));
        line.addProperty("queued", queued);
        Path file = DrmAdminConfig.folder(server).resolve(FILE_NAME);
        try {
            Files.createDirectories(file.getParent());
            // Gson's compact form escapes line breaks inside values, so each entry stays one line.
            Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException failure) {
            DochiGameEditorFabric.LOGGER.warn("Could not append admin audit entry {}", line, failure);
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
