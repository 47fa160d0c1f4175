package net.pelrevel.dce.core.stat;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** The price of stat points, as the service charges and the builder shows it: floors, per-point minimum, overflow. */
class StatCostTest {
    static long charged(String cost, int current, int points) {
        return StatCostService.totalCost(JsonParser.parseString(cost).getAsJsonObject(), current, points);
    }

    @Test
    void pricesAgreeAndRefuseOverflow() {
        assertEquals(68, charged("{\"base\":10,\"step\":5,\"multiplier\":1.5}", 2, 2));
        assertEquals(68, StatCostFormula.total(10, 5, 1.5, 2, 2));
        // Base counts as 1, a negative step as 0, and a point never costs less than 1.
        assertEquals(3, charged("{\"base\":0,\"step\":-4,\"multiplier\":0}", 7, 3));
        assertEquals(3, StatCostFormula.total(0, -4, 0, 7, 3));
        assertEquals(0, charged("{}", 0, 0));
        assertEquals(-1, charged("{\"base\":" + Long.MAX_VALUE / 2 + "}", 0, 3));
        assertEquals(-1, StatCostFormula.total(1, Long.MAX_VALUE / 2, 1, 3, 1));
    }
}
