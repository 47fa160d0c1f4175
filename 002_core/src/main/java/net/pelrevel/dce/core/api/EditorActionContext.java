/*
 * Record carrying one editor action request to its handler, with the payload as JSON text.
 */
package net.pelrevel.dce.core.api;

import net.minecraft.server.level.ServerPlayer;

public record EditorActionContext(ServerPlayer player, int entityId,
                                  String editorId, String actionId, String payloadJson) {
}
