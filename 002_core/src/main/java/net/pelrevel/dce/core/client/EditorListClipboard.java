/*
 * Keeps one client-wide clipboard of JSON list entries, tagged with a list kind, plus the
 * selection helpers a list editor needs for copy and paste. copy stores deep copies under a kind,
 * and read hands back a fresh deep copy only to a caller asking for the same kind. targets decides
 * which entries a copy acts on, and append adds pasted entries and makes them the new checked set.
 * toggleAll flips the check state of a whole list. The stored kind and snapshot are static, so
 * every list editor shares them.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
final class EditorListClipboard {
    private static String kind = "";
    private static JsonArray snapshot = new JsonArray();

    private EditorListClipboard() {}

    /**
     * Ctrl+C and Ctrl+V count as list shortcuts only when the focused element is neither a
     * EditBox nor a MultiLineEditBox, so those widgets keep the keys for their own text.
     */
    static boolean shortcut(Screen screen, int code, int modifiers) {
        // Only the Control bit is tested, so extra modifiers such as Shift still count, and any
        // key other than C or V is rejected first.
        if ((code != GLFW.GLFW_KEY_C && code != GLFW.GLFW_KEY_V) || (modifiers & GLFW.GLFW_MOD_CONTROL) == 0)
            return false;
        Object focused = screen.getFocused();
        return !(focused instanceof EditBox) && !(focused instanceof MultiLineEditBox);
    }

    static void copy(String listKind, Iterable<? extends JsonElement> values) {
        JsonArray copied = new JsonArray();
        // Deep copies keep later edits to the source list out of the clipboard, and null entries
        // are dropped.
        for (JsonElement value : values) if (value != null) copied.add(value.deepCopy());
        // Copying nothing leaves the previous clipboard untouched instead of emptying it.
        if (copied.size() <= 0) return;
        kind = listKind;
        snapshot = copied;
    }

    static JsonArray read(String listKind) {
        // A fresh copy on each read means pasting twice adds independent elements; a different
        // kind gets an empty array.
        return kind.equals(listKind) ? snapshot.deepCopy() : new JsonArray();
    }

    static List<JsonElement> targets(JsonArray source, Set<JsonElement> checked, int selected) {
        List<JsonElement> marked = new ArrayList<>();
        // Results follow the source order, not the iteration order of the checked set.
        for (JsonElement element : source) if (checked.contains(element)) marked.add(element);
        // With nothing checked, the selected row is the fallback: selected 2 in a five-entry list
        // gives that one entry, while -1 or 5 gives an empty list.
        if (marked.isEmpty() && selected >= 0 && selected < source.size()) marked.add(source.get(selected));
        return marked;
    }

    static void append(JsonArray target, JsonArray copies, Set<JsonElement> checked) {
        // Clearing first leaves only the pasted entries checked, so the next copy acts on exactly
        // what was just pasted.
        checked.clear();
        for (JsonElement copy : copies) {
            target.add(copy);
            checked.add(copy);
        }
    }

    static void toggleAll(JsonArray source, Set<JsonElement> checked) {
        // Starting from size() > 0 stops an empty list from counting as all checked. Example:
        // three entries with two checked gives false, so all three get checked; a second call then
        // unchecks all three.
        boolean allChecked = source.size() > 0;
        for (JsonElement element : source) allChecked &= checked.contains(element);
        for (JsonElement element : source) {
            if (allChecked) checked.remove(element);
            else checked.add(element);
        }
    }
}
