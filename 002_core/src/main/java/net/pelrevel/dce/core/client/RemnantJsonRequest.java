/*
 * Holds the state of at most one outstanding JSON request: begin() records it, accepts() matches a
 * reply by id, operation and path, and clear() frees the slot. An id below zero means idle.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Tracks one pending JSON request by id, operation and normalized path. */
@Environment(EnvType.CLIENT)
final class RemnantJsonRequest {
    private long id = -1L;
    private String operation = "";
    private String path = "";

    boolean busy() { return id >= 0L; }
    boolean saving() { return busy() && operation.equals("save"); }

    void begin(long requestId, String requestOperation, String file) {
        id = requestId;
        operation = requestOperation;
        path = normalize(file);
    }

    boolean accepts(long requestId, String requestOperation, String file) {
        // Paths are compared after normalising, so "a\b.json " and "a/b.json" match.
        return busy() && id == requestId && operation.equals(requestOperation)
                && path.equals(normalize(file));
    }

    String path() { return path; }
    void clear() { id = -1L; operation = ""; path = ""; }

    private static String normalize(String file) {
        // Null becomes "", and backslashes become forward slashes.
        return file == null ? "" : file.trim().replace('\\', '/');
    }
}
