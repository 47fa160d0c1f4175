/*
 * Enforces per-thread limits while an admin JSON snapshot is built. begin() installs a budget in a
 * thread-local, check() and add() read it, and close() removes it, so it belongs in a
 * try-with-resources around one snapshot on one thread. With no active budget, add() only appends,
 * but collectionSize() still rejects any collection over 20,000 entries. Limit is unchecked, so it
 * unwinds the whole snapshot build.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

final class DrmAdminReadBudget implements AutoCloseable {
    private static final ThreadLocal<DrmAdminReadBudget> ACTIVE = new ThreadLocal<>();
    private static final int MAX_ROWS = 20_000;
    private static final int MAX_CHARACTERS = 3 * 1024 * 1024;
    private final long started = System.nanoTime();
    private int rows;
    private int characters;

    private DrmAdminReadBudget() {
        // Installing in the constructor replaces any budget already active on this thread, and
        // close() clears the slot entirely.
        ACTIVE.set(this);
    }

    static DrmAdminReadBudget begin() {
        return new DrmAdminReadBudget();
    }

    static void check() {
        DrmAdminReadBudget budget = ACTIVE.get();
        // 250 ms cap on the whole snapshot of the active budget
        if (budget != null && System.nanoTime() - budget.started > 250_000_000L) {
            throw new Limit("Admin snapshot exceeded 250 ms; disable unused integration sections");
        }
    }

    static void collectionSize(int size) {
        check();
        if (size > MAX_ROWS) {
            throw new Limit("Admin collection exceeds " + MAX_ROWS + " entries");
        }
    }

    static void add(JsonArray array, JsonElement value) {
        check();
        DrmAdminReadBudget budget = ACTIVE.get();
        if (budget != null) {
            if (++budget.rows > MAX_ROWS) throw new Limit("Admin snapshot row limit");
            // Size is counted from each row's serialized JSON, so a row {"a":1} adds 7 toward the
            // 3,145,728-character cap.
            budget.characters += value.toString().length();
            if (budget.characters > MAX_CHARACTERS) throw new Limit("Admin snapshot size limit");
        }
        array.add(value);
    }

    @Override
    public void close() {
        ACTIVE.remove();
    }

    static final class Limit extends RuntimeException {
        Limit(String message) { super(message); }
    }
}
