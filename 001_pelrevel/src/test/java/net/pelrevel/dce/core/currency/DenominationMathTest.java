package net.pelrevel.dce.core.currency;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Paying a price with physical currency: exact change first, else the smallest overpayment walk. */
class DenominationMathTest {
    @Test
    void paysExactlyWhenPossibleElseOverpaysElseRefuses() {
        long[] values = {100, 10, 1};
        assertArrayEquals(new long[] {1, 2, 3}, DenominationMath.payment(values, new long[] {2, 5, 9}, 123));
        // No ones left: 3 cannot be paid exactly, so one 10 is paid.
        assertArrayEquals(new long[] {1, 0}, DenominationMath.payment(new long[] {10, 1}, new long[] {1, 0}, 3));
        assertNull(DenominationMath.payment(values, new long[] {0, 1, 1}, 12));
    }
}
