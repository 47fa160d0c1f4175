/*
 * Checks how a destination's JSON cost is read into a TeleporterCost and how
 * TeleporterPaymentTransaction.commit orders paying, travelling and refunding. commit takes a free
 * flag and three boolean steps (pay, travel, refund) and reports the outcome as a Result.
 */
package net.pelrevel.dce.core.teleporter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** What a destination's cost means, and the order of paying, travelling and refunding. */
class TeleporterCostTest {
    static TeleporterCost cost(String json) {
        // Single quotes become double quotes so the JSON in these tests can sit inside Java
        // strings without escapes.
        return TeleporterCost.fromDestination(JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject());
    }

    @Test
    void costParsing() {
        assertTrue(cost("{}").isFree());
        assertFalse(cost("{'cost':5}").valid());
        // The provider is trimmed and lowercased, the id is lowercased, and the string "2.0" reads
        // as the whole amount 2.
        TeleporterCost item = cost("{'cost':{'provider':' ITEM ','id':'Minecraft:Diamond','amount':'2.0','itemNbt':'{a:1}'}}");
        assertTrue(item.valid());
        assertEquals(List.of("item", "minecraft:diamond", "{a:1}", 2L), List.of(item.provider(), item.id(), item.itemNbt(), item.amount()));
        // An amount must be a positive whole number, as these three rejections (2.5, true, 0)
        // show.
        assertFalse(cost("{'cost':{'provider':'item','id':'minecraft:diamond','amount':2.5}}").valid());
        assertFalse(cost("{'cost':{'provider':'item','id':'minecraft:diamond','amount':true}}").valid());
        assertFalse(cost("{'cost':{'provider':'item','id':'minecraft:diamond','amount':0}}").valid());
        assertFalse(cost("{'cost':{'provider':'item','id':'minecraft:air','amount':1}}").valid());
        // An item id needs a namespace, and air is refused as an item cost.
        assertFalse(cost("{'cost':{'provider':'item','id':'diamond','amount':1}}").valid());
        assertTrue(cost("{'cost':{'provider':'cobbledollars','id':'balance','amount':1}}").valid());
        assertFalse(cost("{'cost':{'provider':'numismatics','id':'spur','amount':1}}").valid());
        // 16385 characters of itemNbt, one more than 16384, make the cost invalid.
        assertFalse(cost("{'cost':{'provider':'drm','id':'gold','amount':1,'itemNbt':'" + "x".repeat(16385) + "'}}").valid());
        // itemNbt is kept for the item provider but comes back empty for drm.
        assertEquals("", cost("{'cost':{'provider':'drm','id':'gold','amount':1,'itemNbt':'{a:1}'}}").itemNbt());
        assertFalse(cost("{'cost':{'provider':'gems','id':'gold','amount':1}}").valid());
    }

    /** Paid travel pays first; a failed teleport is refunded; a failed refund is reported; free travel never pays; a transaction runs once. */
    @Test
    void payTravelRefundOrder() {
        List<String> steps = new ArrayList<>();
        TeleporterPaymentTransaction once = new TeleporterPaymentTransaction();
        // steps.add returns true, so paying succeeds; the thrown exception counts as a failed
        // teleport, and the refund then runs.
        assertEquals(TeleporterPaymentTransaction.Result.TRAVEL_FAILED, once.commit(false, () -> steps.add("pay"),
                () -> { throw new IllegalStateException(); }, () -> steps.add("refund")));
        assertEquals(List.of("pay", "refund"), steps);
        // A transaction that has already committed refuses a second commit, even with every step
        // succeeding.
        assertEquals(TeleporterPaymentTransaction.Result.ALREADY_USED, once.commit(true, () -> true, () -> true, () -> true));
        assertEquals(TeleporterPaymentTransaction.Result.REFUND_FAILED,
                new TeleporterPaymentTransaction().commit(false, () -> true, () -> false, () -> false));
        assertEquals(TeleporterPaymentTransaction.Result.PAYMENT_FAILED,
                new TeleporterPaymentTransaction().commit(false, () -> false, () -> steps.add("travel"), () -> true));
        steps.clear();
        assertEquals(TeleporterPaymentTransaction.Result.TRAVEL_FAILED,
                new TeleporterPaymentTransaction().commit(true, () -> steps.add("pay"), () -> false, () -> steps.add("refund")));
        assertEquals(List.of(), steps);
    }
}
