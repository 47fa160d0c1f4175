/*
 * Callback that receives the selected node index and the dialogue document, usable as a lambda.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

@FunctionalInterface
@Environment(EnvType.CLIENT)
public interface EditorOpenAction {
    void open(int selectedNode, DialogueDocument document);
}
