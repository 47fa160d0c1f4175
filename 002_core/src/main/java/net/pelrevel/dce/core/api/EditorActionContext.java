package net.pelrevel.dce.core.api;

import net.minecraft.class_3222;

/**
 * dispatch fills in normalized editorId and actionId and never passes a null payloadJson.
 */
public record EditorActionContext(class_3222 player, int entityId,
                                  String editorId, String actionId, String payloadJson) {
}
