/*
 * Gives other classes in this package access to a multiline edit box's inner text field, its
 * scroll amount and a text field's begin and end indices. Each method passes its argument
 * unchanged to the EditorMultilineUi method of the same name and returns that result.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorMultilineUi;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

@Environment(EnvType.CLIENT)
final class MultilineEditBoxAccess {
    private MultilineEditBoxAccess() {
    }

    static MultilineTextField textField(MultiLineEditBox box) {
        return EditorMultilineUi.textField(box);
    }

    static double scrollAmount(MultiLineEditBox box) {
        return EditorMultilineUi.scrollAmount(box);
    }

    /**
     * The parameter is typed Object rather than MultilineTextField, so callers can pass any value
     * and it goes to EditorMultilineUi unchecked.
     */
    static int beginIndex(Object textField) {
        return EditorMultilineUi.beginIndex(textField);
    }

    static int endIndex(Object textField) {
        return EditorMultilineUi.endIndex(textField);
    }

    static boolean fieldsResolved() {
        return EditorMultilineUi.fieldsResolved();
    }
}
