// Stand-in for Cobblemon's DispatchResultKt: the top-level GO result.
package com.cobblemon.mod.common.battles.dispatch;

public final class DispatchResultKt {
    private static final DispatchResult GO = () -> true;

    private DispatchResultKt() {
    }

    /** A result that lets the next dispatch run at once. */
    public static DispatchResult getGO() {
        return GO;
    }
}
