// Stand-in for Cobblemon's DispatchResult: tells a battle when its next dispatch may run.
package com.cobblemon.mod.common.battles.dispatch;

public interface DispatchResult {
    boolean canProceed();
}
