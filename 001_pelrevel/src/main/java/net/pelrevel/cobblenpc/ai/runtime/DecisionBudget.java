/*
 * Measures a time budget from construction on the monotonic nanosecond clock, reporting elapsed
 * time, remaining time and whether the deadline has passed.
 */
package net.pelrevel.cobblenpc.ai.runtime;

public final class DecisionBudget {
    private final long startedNanos = System.nanoTime();
    private final long deadlineNanos;

    public DecisionBudget(long budgetNanos) {
        // Budgets under 100,000 ns are raised to it, so a zero or negative budget still allows 0.1
        // ms.
        this.deadlineNanos = startedNanos + Math.max(100_000L, budgetNanos);
    }

    public boolean expired() {
        return System.nanoTime() >= deadlineNanos;
    }

    public long elapsedNanos() {
        return Math.max(0L, System.nanoTime() - startedNanos);
    }

    public long remainingNanos() {
        return Math.max(0L, deadlineNanos - System.nanoTime());
    }
}
