package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorMultilineUi;
import net.minecraft.class_7529;
import net.minecraft.class_7530;

/**
 * Package-private forwarders to EditorMultilineUi. Each method only delegates, so null and
 * unresolved-field behaviour is whatever EditorMultilineUi does.
 */
@Environment(EnvType.CLIENT)
final class MultilineEditBoxAccess {
    private MultilineEditBoxAccess() {
    }

    static class_7530 textField(class_7529 box) {
        return EditorMultilineUi.textField(box);
    }

    static double scrollAmount(class_7529 box) {
        return EditorMultilineUi.scrollAmount(box);
    }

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
