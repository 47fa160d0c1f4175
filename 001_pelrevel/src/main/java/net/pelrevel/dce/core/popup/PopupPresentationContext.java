package net.pelrevel.dce.core.popup;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The NPC on whose behalf server code is currently running, for popups opened along the way. A
 * dialogue or context command runs "execute as the player", so a popup command it triggers no
 * longer knows which NPC started it; the caller pushes the NPC's name and UUID for the duration of
 * the command and closes the scope afterwards. Scopes nest per thread, the innermost wins.
 */
public final class PopupPresentationContext {
    private static final ThreadLocal<Deque<Entry>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private PopupPresentationContext() {
    }

    /**
     * Makes the NPC current until the returned scope closes. Null values are kept as "", which is
     * how the popup placeholders tell that there is no NPC.
     */
    public static Scope push(String npcName, String npcUuid) {
        Entry entry = new Entry(npcName == null ? "" : npcName.trim(), npcUuid == null ? "" : npcUuid.trim());
        STACK.get().push(entry);
        return new Scope(entry);
    }

    /** Compared by identity, so closing a scope never removes an equal entry pushed by another. */
    private static final class Entry {
        private final String npcName;
        private final String npcUuid;

        private Entry(String npcName, String npcUuid) {
            this.npcName = npcName;
            this.npcUuid = npcUuid;
        }
    }

    /** Ends one pushed context; closing twice, or out of order, removes only its own entry. */
    public static final class Scope implements AutoCloseable {
        private final Entry entry;
        private boolean closed;

        private Scope(Entry entry) {
            this.entry = entry;
        }

        @Override
        public void close() {
            if (this.closed) {
                return;
            }
            this.closed = true;
            Deque<Entry> stack = STACK.get();
            stack.removeFirstOccurrence(this.entry);
            if (stack.isEmpty()) {
                STACK.remove();
            }
        }
    }
}
