package net.pelrevel.dce.core.scene;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

/**
 * Undo and redo for a scene draft. Each state is an immutable {@link SceneDocument}, so a state
 * can be handed out without copying and compared by identity to notice a change. An edit works
 * on a copy and is kept only when the result is a valid scene: a failing edit throws and leaves
 * the history as it was.
 */
public final class SceneEditHistory {
    private final Deque<SceneDocument> undo = new ArrayDeque<>();
    private final Deque<SceneDocument> redo = new ArrayDeque<>();
    private SceneDocument current;

    public SceneEditHistory(SceneDocument initial) {
        this.current = initial == null ? new SceneDocument(SceneDocument.defaults()) : initial;
    }

    public SceneDocument current() {
        return current;
    }

    /**
     * Applies the change to a copy of the current JSON and makes the result current. An edit that
     * leaves the JSON as it was records nothing. Making a new state drops the redo list.
     */
    public void edit(Consumer<JsonObject> mutator) {
        JsonObject root = current.json();
        mutator.accept(root);
        SceneDocument next = new SceneDocument(root);
        if (next.serialize().equals(current.serialize())) return;
        replace(next);
    }

    /** Makes a document built elsewhere the new current state, undoable like an edit. */
    public void replace(SceneDocument document) {
        if (document == null || document == current) return;
        undo.push(current);
        redo.clear();
        current = document;
    }

    /** Starts over from the document with nothing to undo or redo, as after a load. */
    public void reset(SceneDocument document) {
        undo.clear();
        redo.clear();
        current = document == null ? new SceneDocument(SceneDocument.defaults()) : document;
    }

    /** Steps back one state; nothing happens at the oldest one. */
    public boolean undo() {
        if (undo.isEmpty()) return false;
        redo.push(current);
        current = undo.pop();
        return true;
    }

    /** Steps forward again after an undo; nothing happens when there is nothing to redo. */
    public boolean redo() {
        if (redo.isEmpty()) return false;
        undo.push(current);
        current = redo.pop();
        return true;
    }
}
