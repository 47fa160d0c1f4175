package net.pelrevel.dce.core.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.dialogue.DialogueNodeCopyService;
import net.minecraft.world.level.Level;

/**
 * The dialogue editor's node clipboard. It outlives one editor screen, so nodes copied in one
 * NPC's dialogue can be pasted into another's, but it belongs to one world: node names and the
 * gotos between them mean nothing in another world, so joining a different world empties it.
 * It also counts pastes per target set, so each repeated paste lands a step further away instead
 * of on top of the previous copy.
 */
@Environment(EnvType.CLIENT)
final class DialogueNodeClipboard {
    private static DialogueNodeCopyService.ClipboardData data = DialogueNodeCopyService.ClipboardData.empty();
    private static final Map<String, Integer> PASTES_BY_SET = new HashMap<>();
    /** Weak, so a left world is not kept alive by the clipboard. */
    private static WeakReference<Level> world = new WeakReference<>(null);

    private DialogueNodeClipboard() {
    }

    /** Called when an editor opens: a different world than last time empties the clipboard. */
    static synchronized void bindWorld(Level level) {
        if (world.get() != level) {
            clear();
            world = new WeakReference<>(level);
        }
    }

    /** Replaces the clipboard; the paste count starts again for the new copy. */
    static synchronized void set(DialogueNodeCopyService.ClipboardData copied) {
        data = copied == null ? DialogueNodeCopyService.ClipboardData.empty() : copied;
        PASTES_BY_SET.clear();
    }

    static synchronized DialogueNodeCopyService.ClipboardData data() {
        return data;
    }

    static synchronized boolean isEmpty() {
        return data.isEmpty();
    }

    static synchronized int size() {
        return data.size();
    }

    /** 1 for the first paste into a set since the last copy, then 2, 3 and so on. */
    static synchronized int nextPasteOrdinal(String setName) {
        return PASTES_BY_SET.merge(setName == null ? "" : setName, 1, Integer::sum);
    }

    private static void clear() {
        data = DialogueNodeCopyService.ClipboardData.empty();
        PASTES_BY_SET.clear();
    }
}
