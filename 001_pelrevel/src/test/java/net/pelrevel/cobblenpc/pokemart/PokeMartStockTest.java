/*
 * Checks PokeMartState on its own with plain products and millisecond-like times: stock per NPC,
 * refusal when empty, refills per elapsed interval up to a cap, unlimited stock, and stock pulled
 * down when the cap shrinks.
 */
package net.pelrevel.cobblenpc.pokemart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Pure PokeMart stock rules (no boot): per-NPC stock, out of stock, interval restocks, the idle marker and the cap. */
class PokeMartStockTest {
    static final UUID NPC = UUID.randomUUID();

    @Test
    void stockRunsOutAndRestocksEveryPassedInterval() {
        PokeMartState state = new PokeMartState();
        var ball = new PokeMartDocument.Product("ball", null, "", BigInteger.TEN, 2, 3, 1, 200);
        // Numbers are checked against the expected stock: 2 at first, two reserves leave 0, a
        // third fails, and another NPC still has 2.
        assertEquals(2, state.stock(NPC, ball, 1000));
        assertTrue(state.reserveStock(NPC, ball, 1000) && state.reserveStock(NPC, ball, 1100));
        assertFalse(state.reserveStock(NPC, ball, 1100));
        assertEquals(2, state.stock(UUID.randomUUID(), ball, 1100));
        assertEquals(0, state.stock(NPC, ball, 1199));
        // One interval of 200 after 1000 refills 1; by 1650 the stock is back at the cap of 3.
        assertEquals(1, state.stock(NPC, ball, 1200));
        assertEquals(3, state.stock(NPC, ball, 1650));
        assertTrue(state.reserveStock(NPC, ball, 5000));
        assertEquals(2, state.stock(NPC, ball, 5199));
        assertEquals(3, state.stock(NPC, ball, 5200));
        // Restoring a unit when stock is already 3 leaves it at 3.
        state.restoreStock(NPC, ball, 5200);
        assertEquals(3, state.stock(NPC, ball, 5200));
    }

    @Test
    void unlimitedStockNeverRunsOutAndLoweredMaxPullsStockDown() {
        PokeMartState state = new PokeMartState();
        var free = new PokeMartDocument.Product("free", null, "", BigInteger.ONE, -1, 9, 9, 9);
        assertTrue(state.reserveStock(NPC, free, 0));
        // A stock of -1 means unlimited: reserving succeeds and the stock stays -1.
        assertEquals(-1, state.stock(NPC, free, 0));
        assertEquals(5, state.stock(NPC, new PokeMartDocument.Product("p", null, "", BigInteger.ONE, 5, 5, 0, 0), 0));
        // The same NPC and product id with a lower cap of 2 reports 2 instead of the earlier 5.
        assertEquals(2, state.stock(NPC, new PokeMartDocument.Product("p", null, "", BigInteger.ONE, 2, 2, 0, 0), 0));
    }
}
