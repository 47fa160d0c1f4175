/*
 * Computes interest on bank balances in BigDecimal at 56 significant digits, either simple or
 * compound. Compounding over ticks takes a cached per-tick root of one plus the rate from
 * tickFactor and raises it to the elapsed count in grow. Ledger holds one account: settle accrues
 * the elapsed ticks at the stored settings before storing the new ones, and change applies
 * deposits and withdrawals within zero and CAP.
 */
package net.pelrevel.dce.core.bank;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Interest arithmetic with cached per-tick compounding factors. */
public final class BankMath {
    private static final MathContext MC = new MathContext(56, RoundingMode.HALF_EVEN);
    /**
     * Balance ceiling: maturity and change throw above it, and bounded clamps to it.
     */
    private static final BigDecimal CAP = BigDecimal.valueOf(9_000_000_000_000_000L);
    private static final BigDecimal DUST = new BigDecimal("1e-40");
    private record Rate(long bps, long period) {}
    /**
     * Insertion order makes the first key the oldest, which eviction removes.
     */
    private static final Map<Rate, BigDecimal> ROOTS = new LinkedHashMap<>();
    private BankMath() {}

    /**
     * Turns basis points into a fraction, so 250 gives 0.0250.
     */
    public static BigDecimal rate(long bps) { return BigDecimal.valueOf(bps, 4); }
    public static BigDecimal bounded(BigDecimal n) { return n.max(BigDecimal.ZERO).min(CAP).round(MC); }
    private static BigDecimal money(BigDecimal n) { return n.setScale(18, RoundingMode.HALF_EVEN); }

    /**
     * With 1000 at 500 bps over 2 periods, compound gives 1000 * 1.05^2 = 1102.5, returned as
     * 1102; simple gives 1000 * 1.1 = 1100.
     */
    public static long maturity(long amount, long bps, long periods, boolean compound) {
        if (amount <= 0L || amount > CAP.longValueExact() || bps < -9999L || bps > 20000L
                || periods < 1L || periods > 10000L) throw new IllegalArgumentException("invalid");
        BigDecimal factor = compound
                ? BigDecimal.ONE.add(rate(bps)).pow((int) periods, MC)
                : BigDecimal.ONE.add(rate(bps).multiply(BigDecimal.valueOf(periods)));
        // A simple factor can go negative: -5000 bps over 3 periods gives -0.5, so the result is
        // clamped to zero.
        BigDecimal out = BigDecimal.valueOf(amount).multiply(factor, MC).max(BigDecimal.ZERO);
        if (out.compareTo(CAP) > 0) throw new IllegalArgumentException("limit");
        return money(out).setScale(0, RoundingMode.DOWN).longValueExact();
    }

    /**
     * A full period of ticks earns the whole rate, so 1000 at 1000 bps after 5 of 10 ticks gains
     * 50 under simple interest.
     */
    public static BigDecimal accrued(BigDecimal amount, long bps, long elapsed, long period, boolean compound) {
        if (bps < -9999L || bps > 20000L || period < 1L || period > 630_720_000L || elapsed < 0L) {
            throw new IllegalArgumentException("invalid");
        }
        if (amount.signum() == 0 || elapsed == 0L || bps == 0L) return amount;
        if (!compound) return bounded(amount.add(amount.multiply(rate(bps)).multiply(BigDecimal.valueOf(elapsed))
                .divide(BigDecimal.valueOf(period), MC)));
        return grow(amount, tickFactor(bps, period), elapsed);
    }

    /**
     * Newton's iteration for the period-th root, x = ((n - 1) x + target / x^(n - 1)) / n. It
     * starts from a double estimate and stops after 12 steps or once a step is under 1e-52; bps
     * 10000 with period 2 yields the square root of 2.
     */
    private static synchronized BigDecimal tickFactor(long bps, long period) {
        Rate key = new Rate(bps, period);
        BigDecimal cached = ROOTS.get(key); if (cached != null) return cached;
        BigDecimal target = BigDecimal.ONE.add(rate(bps)), n = BigDecimal.valueOf(period), prior = n.subtract(BigDecimal.ONE);
        BigDecimal x = BigDecimal.valueOf(Math.exp(Math.log1p(bps / 10_000.0) / period));
        for (int i = 0; i < 12; i++) {
            BigDecimal next = x.multiply(prior.add(target.divide(x.pow((int) period, MC), MC)), MC)
                    .divide(n, MC);
            if (next.subtract(x).abs().compareTo(new BigDecimal("1e-52")) < 0) { x = next; break; }
            x = next;
        }
        // Once 128 roots are cached, the oldest is dropped first.
        if (ROOTS.size() >= 128) ROOTS.remove(ROOTS.keySet().iterator().next());
        ROOTS.put(key, x);
        return x;
    }

    /**
     * One account; principal is what simple interest accrues on, and cursor is the last settled
     * tick.
     */
    public static final class Ledger {
        public BigDecimal value = BigDecimal.ZERO, principal = BigDecimal.ZERO;
        public long cursor; public long period = 1_728_000L; public long rate; public boolean compound = true;
        public int accrualVersion; public BankClock.Counter clock;
        /** Legacy accumulator, folded into the value on migration. */
        public BigDecimal pending = BigDecimal.ZERO;
        /** Legacy field, cleared on migration. */
        public long next;

        /** Advance the protocol-aware counter once, then run the existing pure accrual. */
        public void settle(BankClock mode, BankClock.Sample sample, long nextRate, long nextPeriod, boolean nextCompound) {
            if (clock == null) {
                // Stored legacy state means the cursor already holds real ticks, so the counter
                // resumes from it in REAL_TICKS mode; a fresh ledger starts at zero in the
                // requested mode.
                boolean legacy = accrualVersion != 0 || cursor != 0L || next != 0L
                        || value.signum() != 0 || pending.signum() != 0;
                clock = legacy
                        ? BankClock.Counter.start(BankClock.REAL_TICKS,
                        new BankClock.Sample(cursor, sample.worldTicks()), cursor)
                        : BankClock.Counter.start(mode, sample, 0L);
            }
            settle(clock.advance(mode, sample), nextRate, nextPeriod, nextCompound);
        }

        /** Settle eligible ticks at the current rate/compound mode with an ordered version gate. */
        public void settle(long now, long nextRate, long nextPeriod, boolean nextCompound) {
            if (nextRate < -9999L || nextRate > 20000L || nextPeriod < 1L || nextPeriod > 630_720_000L) {
                throw new IllegalArgumentException("invalid");
            }
            // Version 0 is unmigrated data. An empty ledger just adopts now and the new settings,
            // so nothing accrues before its first settlement; otherwise pending divided by the
            // stored period joins value.
            if (accrualVersion == 0) {
                if (cursor == 0L && next == 0L && value.signum() == 0 && pending.signum() == 0) {
                    cursor = now; rate = nextRate; period = nextPeriod; compound = nextCompound;
                } else if (pending.signum() != 0) {
                    value = BankMath.bounded(value.add(pending.divide(BigDecimal.valueOf(period), MC)));
                }
                pending = BigDecimal.ZERO; next = 0L; accrualVersion = 2;
            }
            if (now < cursor) throw new IllegalArgumentException("clock");
            long elapsed = now - cursor;
            if (compound) {
                value = BankMath.accrued(value, rate, elapsed, period, true);
            } else if (elapsed > 0L) {
                value = BankMath.bounded(value.add(principal.multiply(BankMath.rate(rate))
                        .multiply(BigDecimal.valueOf(elapsed)).divide(BigDecimal.valueOf(period), MC)));
            }
            // After compounding, or on a mode switch, the whole value becomes principal.
            if (compound || compound != nextCompound) principal = value;
            if (value.signum() == 0) principal = BigDecimal.ZERO;
            cursor = now; rate = nextRate; period = nextPeriod; compound = nextCompound;
        }
        public void change(long delta) {
            BigDecimal old = value, result = old.add(BigDecimal.valueOf(delta), MC);
            /* A result that is negative only by rounding dust below the stored precision counts
             * as zero; a real shortfall must still fail. */
            if (result.signum() < 0 && money(result).signum() == 0) result = BigDecimal.ZERO;
            if (result.signum() < 0 || result.compareTo(CAP) > 0) throw new IllegalArgumentException("funds");
            // In simple mode a withdrawal scales principal by result / old: with value 1100 and
            // principal 1000, taking 550 leaves value 550 and principal 500.
            if (compound) {
                principal = result;
            } else if (delta >= 0L) {
                principal = principal.add(BigDecimal.valueOf(delta));
            } else {
                principal = old.signum() == 0 ? BigDecimal.ZERO
                        : principal.multiply(result, MC).divide(old, MC);
            }
            value = result;
        }
        /** Whole units of the account value, rounded down. */
        public long available() { return money(value).setScale(0, RoundingMode.DOWN).longValueExact(); }
    }

    /**
     * Square-and-multiply: 5 ticks, binary 101, give power = factor * factor^4. Capping both at
     * CAP / value keeps the numbers bounded, and a term below DUST returns zero.
     */
    private static BigDecimal grow(BigDecimal value, BigDecimal factor, long ticks) {
        BigDecimal ceiling = CAP.divide(value, MC), power = BigDecimal.ONE;
        while (ticks > 0L) {
            if ((ticks & 1L) == 1L) {
                power = power.multiply(factor, MC).min(ceiling);
                if (power.compareTo(DUST) < 0) return BigDecimal.ZERO;
            }
            ticks >>>= 1;
            if (ticks > 0L) {
                factor = factor.multiply(factor, MC).min(ceiling);
                if (factor.compareTo(DUST) < 0) return BigDecimal.ZERO;
            }
        }
        return bounded(value.multiply(power, MC));
    }
}
