/*
 * Checks the bank's interest arithmetic with direct calls: a one-off maturity, an accrual that
 * must not change when settled in pieces, and a ledger whose settle and change calls must come in
 * order.
 */
package net.pelrevel.dce.core.bank;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The bank's interest rules: maturity, compounding settled in pieces, simple interest on principal, withdrawals. */
class BankMathTest {
    @Test
    void maturityCompoundsSimpleClampsAndRejectsBadTerms() {
        // 1000 over two periods gives 1102 compounded and 1100 simple, which fits 5% per period,
        // 1102.5 cut to 1102.
        assertEquals(1102, BankMath.maturity(1000, 500, 2, true));
        assertEquals(1100, BankMath.maturity(1000, 500, 2, false));
        // A steep negative simple rate over two periods would go below zero.
        assertEquals(0, BankMath.maturity(1000, -9999, 2, false));
        // Zero periods and a zero amount are both rejected.
        assertThrows(IllegalArgumentException.class, () -> BankMath.maturity(1000, 500, 0, true));
        assertThrows(IllegalArgumentException.class, () -> BankMath.maturity(0, 500, 1, true));
    }

    @Test
    void compoundSettledInPiecesMatchesSettledAtOnce() {
        // Settling after 3 then 7 must equal settling 10 at once to within 1e-30, and the once
        // value is 1100.
        BigDecimal once = BankMath.accrued(BigDecimal.valueOf(1000), 1000, 10, 10, true);
        BigDecimal pieces = BankMath.accrued(BankMath.accrued(BigDecimal.valueOf(1000), 1000, 3, 10, true), 1000, 7, 10, true);
        assertEquals(1100.0, once.doubleValue(), 1e-9);
        assertTrue(once.subtract(pieces).abs().compareTo(new BigDecimal("1e-30")) < 0);
    }

    @Test
    void simpleLedgerPaysOnPrincipalAndWithdrawalScalesIt() {
        BankMath.Ledger ledger = new BankMath.Ledger();
        // With simple interest, the first settle has no principal; a deposit of 100 then earns 10
        // by the next settle.
        ledger.settle(100, 1000, 10, false);
        ledger.change(100);
        ledger.settle(110, 1000, 10, false);
        assertEquals(110, ledger.available());
        // Earned interest earns nothing under simple interest: 120, not 121.
        ledger.settle(120, 1000, 10, false);
        assertEquals(120, ledger.available());
        // Taking 60 of 120 halves the principal to 50 and leaves 60; a withdrawal of 61 is then
        // refused.
        ledger.change(-60);
        assertEquals(50.0, ledger.principal.doubleValue(), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> ledger.change(-61));
        assertEquals(60, ledger.available());
        // A settle at 119 after one at 120 is refused.
        assertThrows(IllegalArgumentException.class, () -> ledger.settle(119, 1000, 10, false));
    }
}
