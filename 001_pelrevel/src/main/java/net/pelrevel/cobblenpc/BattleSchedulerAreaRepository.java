package net.pelrevel.cobblenpc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.ServerJsonDomainRegistry;

/**
 * Reads every Battle Scheduler file for the area index. The scan runs off the server thread and
 * only re-parses files whose modification time or size changed, so an unchanged folder yields the
 * same Cached records and the caller can tell "nothing changed" by map equality.
 */
final class BattleSchedulerAreaRepository {
    private BattleSchedulerAreaRepository() {
    }

    /**
     * One scanned file. data is null when the file could not be read or parsed; such entries are
     * kept so the broken file is not parsed again until it changes. An entry put in by hand
     * (time -1) never matches a real file and is always re-read.
     */
    record Cached(Path file, FileTime modified, long size, BattleSchedulerData data) {
    }

    /**
     * Paths are the storage's relative paths. Files that vanished are dropped; nothing is written.
     */
    static Map<String, Cached> scan(Map<String, Cached> previous) {
        Map<String, Cached> known = previous == null ? Map.of() : previous;
        Path root = ServerJsonDomainRegistry.get(BattleSchedulerData.KIND)
                .map(domain -> domain.root(DochiEditorPaths.editorRoot()))
                .orElse(null);
        if (root == null) return Map.of();
        Map<String, Cached> result = new LinkedHashMap<>();
        for (String path : ServerJsonStorage.list(BattleSchedulerData.KIND)) {
            Path file = root.resolve(path);
            FileTime modified;
            long size;
            try {
                modified = Files.getLastModifiedTime(file);
                size = Files.size(file);
            } catch (IOException gone) {
                continue;
            }
            Cached old = known.get(path);
            if (old != null && file.equals(old.file()) && modified.equals(old.modified()) && size == old.size()) {
                result.put(path, old);
                continue;
            }
            BattleSchedulerData data = null;
            try {
                data = BattleSchedulerData.fromJson(ServerJsonStorage.load(BattleSchedulerData.KIND, path));
            } catch (IOException | RuntimeException invalid) {
                CobbleNpcMod.LOGGER.warn("Skipping unreadable Battle Scheduler file {}: {}", path,
                        BattleSchedulerService.safe(invalid));
            }
            result.put(path, new Cached(file, modified, size, data));
        }
        return Collections.unmodifiableMap(result);
    }
}
