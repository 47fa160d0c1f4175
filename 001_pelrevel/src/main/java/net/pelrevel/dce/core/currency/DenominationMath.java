/*
 * Solves coin problems on parallel arrays of denomination values and available counts, which
 * CurrencySystemInventory passes largest first. exact runs a bounded depth-first search for counts
 * summing to an amount exactly, remembering failed (index, remaining) states; exactFitting runs
 * the same search but asks a predicate to accept each exact solution and keeps no such memo.
 * payment tries exact first and otherwise overpays, taking coins from the last index toward the
 * first.
 */
package net.pelrevel.dce.core.currency;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public final class DenominationMath {
    /**
     * Step limit for exact; each visit with a non-zero remainder uses one, and running out makes
     * the search report no solution even if one exists.
     */
    private static final int SEARCH_BUDGET = 60_000;

    private DenominationMath() {}

    /**
     * Throws ArithmeticException on overflow and IllegalArgumentException on mismatched lengths,
     * non-positive values or negative counts.
     */
    public static long total(long[] values, long[] counts) {
        if (values.length != counts.length) throw new IllegalArgumentException("counts");
        long total = 0L;
        for (int index = 0; index < values.length; index++) {
            if (values[index] <= 0L || counts[index] < 0L) throw new IllegalArgumentException("denomination");
            total = Math.addExact(total, Math.multiplyExact(values[index], counts[index]));
        }
        return total;
    }

    public static long[] exact(long[] values, long[] counts, long amount) {
        if (amount < 0L || values.length != counts.length) return null;
        for (int index = 0; index < values.length; index++)
            if (values[index] <= 0L || counts[index] < 0L) return null;
        Search search = new Search(values, counts, null, SEARCH_BUDGET);
        // suffix[0] is the most the counts can make, so larger amounts fail without searching.
        if (search.suffix[0] < amount) return null;
        return search.visit(0, amount) ? search.selected.clone() : null;
    }

    public static long[] exactFitting(long[] values, long[] counts, long amount,
                                      Predicate<long[]> accepts) {
        if (amount < 0L || values.length != counts.length || accepts == null) return null;
        for (int index = 0; index < values.length; index++)
            if (values[index] <= 0L || counts[index] < 0L) return null;
        // Uses a smaller budget, and visit offers at most 128 solutions to accepts; after that
        // every further solution is refused.
        Search search = new Search(values, counts, accepts, 8_192);
        if (search.suffix[0] < amount) return null;
        return search.visit(0, amount) ? search.selected.clone() : null;
    }

    /**
     * Example: values 10, 5, 1 with counts 1, 0, 0 and amount 7: exact fails, the loop takes no 1s
     * or 5s, then one 10, returning 1, 0, 0 and overpaying by 3.
     */
    public static long[] payment(long[] values, long[] counts, long amount) {
        if (amount <= 0L || total(values, counts) < amount) return null;
        long[] exact = exact(values, counts, amount);
        if (exact != null) return exact;
        long[] selected = new long[values.length];
        long remaining = amount;
        for (int index = values.length - 1; index >= 0 && remaining > 0L; index--) {
            // Ceiling division gives how many of this coin would cover what is left.
            long needed = remaining / values[index] + (remaining % values[index] == 0L ? 0 : 1);
            selected[index] = Math.min(counts[index], needed);
            long paid = Math.multiplyExact(selected[index], values[index]);
            remaining = paid >= remaining ? 0L : remaining - paid;
        }
        return remaining == 0L ? selected : null;
    }

    private record State(int index, long remaining) {}

    private static final class Search {
        final long[] values;
        final long[] counts;
        final long[] selected;
        final long[] suffix;
        final Set<State> failed = new HashSet<>();
        final Predicate<long[]> accepts;
        int budget;
        int candidates;

        Search(long[] values, long[] counts, Predicate<long[]> accepts, int budget) {
            this.accepts = accepts;
            this.budget = budget;
            this.values = values;
            this.counts = counts;
            selected = new long[values.length];
            suffix = new long[values.length + 1];
            // suffix[i] is the total value reachable from denomination i onward, saturated at Long.MAX_VALUE.
            for (int index = values.length - 1; index >= 0; index--) {
                // room is how much more fits before overflow; comparing counts with room / value
                // avoids forming a product that would overflow.
                long room = Long.MAX_VALUE - suffix[index + 1];
                suffix[index] = counts[index] > room / values[index]
                        ? Long.MAX_VALUE : suffix[index + 1] + values[index] * counts[index];
            }
        }

        boolean visit(int index, long remaining) {
            if (remaining == 0L) {
                // Later denominations are zeroed so selected describes exactly this solution.
                Arrays.fill(selected, index, selected.length, 0L);
                return accepts == null || ++candidates <= 128 && accepts.test(selected.clone());
            }
            if (index == values.length || remaining > suffix[index] || --budget < 0) return false;
            State state = new State(index, remaining);
            // The memo applies only without a predicate, because with one the same state can be
            // refused after one prefix and accepted after another.
            if (accepts == null && failed.contains(state)) return false;
            long max = Math.min(counts[index], remaining / values[index]);
            // needed is what the later coins cannot cover, so min is the fewest of this coin that
            // keeps a solution reachable; take runs from max down to min, preferring larger coins.
            long needed = remaining > suffix[index + 1] ? remaining - suffix[index + 1] : 0L;
            long min = needed / values[index] + (needed % values[index] == 0L ? 0 : 1);
            for (long take = max; take >= min && budget > 0; take--) {
                selected[index] = take;
                if (visit(index + 1, remaining - take * values[index])) return true;
            }
            selected[index] = 0L;
            if (accepts == null) failed.add(state);
            return false;
        }
    }
}
