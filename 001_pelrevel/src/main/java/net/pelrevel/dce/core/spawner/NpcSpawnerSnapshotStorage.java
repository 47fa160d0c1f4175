package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiPlatform;

/**
 * Keeps the NPC payloads taken from Filled Soul Stones. A snapshot belongs to the spawner that
 * took it: it gets a fresh id on save and is deleted when its spawner drops the source, so unlike
 * library templates these files are never shared or listed.
 */
public final class NpcSpawnerSnapshotStorage {
    private static final String PREFIX = "snapshot/";

    private NpcSpawnerSnapshotStorage() {
    }

    /**
     * Stores the template under a new id and returns that id. The stored copy carries the id as
     * its sourceId, so loading can check that the file is the one asked for.
     */
    public static String save(NpcSpawnerTemplate template) throws IOException {
        String id = PREFIX + UUID.randomUUID().toString().replace("-", "");
        NpcSpawnerTemplate stored = new NpcSpawnerTemplate(template.schemaVersion(), id, template.name(),
                template.classificationId(), template.entityType(), template.minecraftVersion(),
                template.requiredMods(), template.bindingPolicy(), template.displayName(),
                template.subject(), template.partySize(), template.level(), template.entityNbt());
        Path file = pathFor(id);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, NpcSpawnerTemplateCodec.encode(stored), StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return id;
    }

    public static NpcSpawnerTemplate load(String sourceId) throws IOException {
        Path file = pathFor(sourceId);
        if (!Files.isRegularFile(file)) throw new IOException("Spawner snapshot not found: " + sourceId);
        if (Files.size(file) > NpcSpawnerTemplateStorage.MAX_JSON_CHARS * 4L) {
            throw new IOException("Spawner snapshot is too large");
        }
        NpcSpawnerTemplate template;
        try {
            template = NpcSpawnerTemplateCodec.decode(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Spawner snapshot is invalid: " + sourceId, invalid);
        }
        if (!sourceId.equals(template.sourceId())) throw new IOException("Spawner snapshot identity mismatch");
        return template;
    }

    /**
     * Called while a spawner drops a source, where a failure must not stop the change; a missing
     * file or a bad id is therefore only logged.
     */
    public static void delete(String sourceId) {
        try {
            Files.deleteIfExists(pathFor(sourceId));
        } catch (IOException exception) {
            DochiGameEditorMod.log("Could not delete spawner snapshot " + sourceId + ": " + exception.getMessage());
        }
    }

    private static Path pathFor(String sourceId) throws IOException {
        String id = sourceId == null ? "" : sourceId.strip();
        // Only ids of the form save() hands out are accepted, so no id can reach outside the
        // folder.
        if (!id.startsWith(PREFIX) || !id.substring(PREFIX.length()).matches("[a-z0-9_-]{1,64}")) {
            throw new IOException("Invalid spawner snapshot id");
        }
        return root().resolve(id.substring(PREFIX.length()) + ".json");
    }

    private static Path root() {
        return DochiPlatform.configDir().resolve("dochi_rpg_maker/npc_spawner/snapshots").toAbsolutePath().normalize();
    }
}
