/*
 * Callbacks for server JSON list, data, load-result and save-result messages; every method
 * defaults to doing nothing, so an implementer overrides only the messages it handles.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;

public interface ServerJsonClientReceiver {
    default void receiveServerJsonList(String requestedType, List<String> names) {}

    default void receiveServerJsonData(String type, String id, String payload) {}

    default void receiveServerJsonLoadResult(long requestId, String type, String id, boolean success, String payload, String message) {}

    default void receiveServerJsonSaveResult(long requestId, String type, String id, boolean success, String message) {}
}
