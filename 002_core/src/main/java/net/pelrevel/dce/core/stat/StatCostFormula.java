package net.pelrevel.dce.core.stat;

/**
 * The price of raising a stat, as the stat builder shows it and {@link StatCostService} charges
 * it: the point bought at allocation n costs round((base + step * n) * multiplier), at least 1,
 * and buying several points adds their prices.
 */
public final class StatCostFormula {
    private StatCostFormula() {
    }

    /**
     * The summed price of {@code points} points starting at allocation {@code current}, or -1 when
     * it leaves the long range. Base counts as at least 1, step and multiplier as at least 0, the
     * same floors the service applies to stored costs. For example base 10, step 5, multiplier 1.5,
     * current 2 and 2 points give 30 + 38 = 68.
     */
    public static long total(long base, long step, double multiplier, int current, int points) {
        if (points <= 0) {
            return 0L;
        }
        long safeBase = Math.max(1L, base);
        long safeStep = Math.max(0L, step);
        double safeMultiplier = Double.isFinite(multiplier) ? Math.max(0.0D, multiplier) : 1.0D;
        long result = 0L;
        for (int offset = 0; offset < points; offset++) {
            try {
                long linear = Math.addExact(safeBase, Math.multiplyExact(safeStep, (long) current + offset));
                long unit = Math.max(1L, Math.round(linear * safeMultiplier));
                result = Math.addExact(result, unit);
            } catch (ArithmeticException overflow) {
                return -1L;
            }
        }
        return result;
    }
}
