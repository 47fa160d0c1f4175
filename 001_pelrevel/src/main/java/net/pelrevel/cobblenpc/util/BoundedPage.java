package net.pelrevel.cobblenpc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Pages a filtered iterable in one pass without buffering the whole source.
 */
public final class BoundedPage {
    private BoundedPage() {
    }

    /**
     * Counts every matching source element while keeping at most two pages in
     * memory: the requested one and a rolling last page. An offset past the end
     * is clamped to the last page.
     */
    public static <T> Result<T> collect(
            Iterable<? extends T> source,
            int requestedOffset,
            int requestedLimit,
            int maximumLimit,
            Predicate<? super T> filter
    ) {
        // The limit is clamped to [1, max(1, maximumLimit)]. For example, requestedLimit 0 gives
        // 1, and requestedLimit 50 with maximumLimit 20 gives 20.
        int limit = Math.max(1, Math.min(Math.max(1, maximumLimit), requestedLimit));
        int offset = Math.max(0, requestedOffset);
        Predicate<? super T> safeFilter = filter == null ? value -> true : filter;
        List<T> requested = new ArrayList<>(limit);
        List<T> lastPage = new ArrayList<>(limit);
        int total = 0;
        if (source != null) {
            for (T value : source) {
                if (value == null || !safeFilter.test(value)) {
                    continue;
                }
                // lastPage restarts at each page boundary, so after the loop it holds the final,
                // possibly partial, page. With limit 10 and 23 matches it holds items 20 to 22.
                if (total % limit == 0) {
                    lastPage.clear();
                }
                lastPage.add(value);
                // This can overflow when offset + limit exceeds Integer.MAX_VALUE, and then
                // nothing is collected.
                if (total >= offset && total < offset + limit) {
                    requested.add(value);
                }
                total++;
            }
        }
        // This is the start of the final page. For example, total 23 and limit 10 give (22/10)*10
        // = 20, and total 20 gives 10.
        int lastOffset = total == 0 ? 0 : ((total - 1) / limit) * limit;
        int safeOffset = Math.min(offset, lastOffset);
        // An offset past the end, or one inside the last page but not aligned to a page, falls
        // back to the last page from lastOffset. An aligned or earlier offset keeps its own slice.
        List<T> values = safeOffset == offset ? requested : lastPage;
        return new Result<>(values, safeOffset, total, limit);
    }

    /**
     * One bounded page plus the filtered item count.
     */
    public record Result<T>(List<T> values, int offset, int total, int limit) {
        public Result {
            values = values == null ? List.of() : List.copyOf(values);
            offset = Math.max(0, offset);
            // total is never reported as smaller than the number of values returned.
            total = Math.max(values.size(), total);
            limit = Math.max(1, limit);
        }
    }
}
