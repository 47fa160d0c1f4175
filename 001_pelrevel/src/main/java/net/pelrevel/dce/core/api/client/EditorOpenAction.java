/*
 * Callback that opens a dialogue document at a given line.
 */
package net.pelrevel.dce.core.api.client;

import net.pelrevel.dce.core.dialogue.DialogueDocument;

@FunctionalInterface
public interface EditorOpenAction {
    void open(int line, DialogueDocument document);
}
