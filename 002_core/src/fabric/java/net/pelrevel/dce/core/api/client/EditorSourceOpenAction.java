/*
 * Callback like EditorOpenAction that also receives a source string with the node index and
 * document.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

@FunctionalInterface
@Environment(EnvType.CLIENT)
public interface EditorSourceOpenAction {
    void open(int selectedNode, DialogueDocument document, String source);
}
