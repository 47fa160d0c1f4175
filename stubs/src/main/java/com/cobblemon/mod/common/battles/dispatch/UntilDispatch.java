// Stand-in for Cobblemon's UntilDispatch: holds the battle's dispatch queue until a condition is true.
package com.cobblemon.mod.common.battles.dispatch;

import kotlin.jvm.functions.Function0;

public class UntilDispatch implements DispatchResult {
    private final Function0<Boolean> condition;

    public UntilDispatch(Function0<Boolean> condition) {
        this.condition = condition;
    }

    @Override
    public boolean canProceed() {
        return Boolean.TRUE.equals(condition.invoke());
    }
}
