/*
 * Callback given a caret position, a dialogue document and a string named open.
 */
package net.pelrevel.dce.core.api.client;

import net.pelrevel.dce.core.dialogue.DialogueDocument;

@FunctionalInterface
public interface EditorSourceOpenAction {
    void open(int caret, DialogueDocument document, String open);
}
