/*
 * Finds the currency ids a bank can use and turns each one into a payment handle. Two fixed
 * balance ids have their own payment specs. Every other id is looked up in CurrencyStorage and
 * must be enabled. available lists the enabled stored currencies, plus each fixed id whose payment
 * resolves. settings loads the stored bank settings document and checks it with validate before
 * returning it.
 */
package net.pelrevel.dce.core.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyPaymentService;
import net.pelrevel.dce.core.currency.CurrencyPaymentSpec;
import net.pelrevel.dce.core.currency.CurrencyStorage;

public final class BankCurrencies {
    public static final String COBBLEDOLLARS = "cobbledollars:balance", NUMISMATICS = "numismatics:balance", SETTINGS_KIND = "bank_settings";
    private BankCurrencies() {}

    public static boolean optional(String id) {
        return COBBLEDOLLARS.equals(id) || NUMISMATICS.equals(id);
    }

    /**
     * Throws IllegalArgumentException for an unknown or disabled currency, or when the resolved
     * payment is not valid. available depends on this exception to test the fixed ids.
     */
    public static CurrencyPaymentService.Payment payment(String id) {
        CurrencyPaymentSpec spec;
        if (COBBLEDOLLARS.equals(id)) spec = CurrencyPaymentSpec.cobbleDollars();
        else if (NUMISMATICS.equals(id)) spec = CurrencyPaymentSpec.numismatics();
        else {
            CurrencyDefinition d = CurrencyStorage.get(id);
            // A stored currency chooses between two payment specs: one for definitions flagged as
            // a currency system, and one for the others.
            if (d == null || !d.enabled()) throw new IllegalArgumentException("currency");
            spec = d.isCurrencySystem() ? CurrencyPaymentSpec.currencySystem(id) : CurrencyPaymentSpec.drmCurrency(id);
        }
        var payment = CurrencyPaymentService.resolve(spec);
        if (!payment.valid()) throw new IllegalArgumentException("currency");
        return payment;
    }

    /**
     * Fixed ids get display names written into the code. An id with no stored definition is shown
     * as the raw id.
     */
    public static String name(String id) {
        if (COBBLEDOLLARS.equals(id)) return "CobbleDollars";
        if (NUMISMATICS.equals(id)) return "Create: Numismatics (Spur)";
        CurrencyDefinition d = CurrencyStorage.get(id);
        return d == null ? id : d.name();
    }

    /**
     * Stored currencies come first in storage order, then the fixed ids that can be paid with. The
     * returned list is unmodifiable.
     */
    public static List<String> available() {
        List<String> ids = new ArrayList<>();
        for (CurrencyDefinition d : CurrencyStorage.all()) if (d.enabled()) ids.add(d.id());
        for (String id : List.of(COBBLEDOLLARS, NUMISMATICS)) {
            try {
                payment(id);
                ids.add(id);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(ids);
    }

    public static JsonObject defaults() {
        JsonObject r = new JsonObject();
        r.addProperty("schemaVersion", 1);
        r.add("currencies", new JsonArray());
        return r;
    }

    public static JsonObject settings() throws Exception {
        // Storage and parse failures reach the caller. A document that parses but breaks the rules
        // fails in validate.
        JsonObject r = JsonParser.parseString(ServerJsonStorage.load(SETTINGS_KIND, "")).getAsJsonObject();
        validate(r);
        return r;
    }

    /**
     * Checks only the shape of the list: at most 64 entries, each matching the id pattern or being
     * one of the fixed ids, with no repeats. Ids are not checked against CurrencyStorage. The
     * pattern has no colon, so the fixed ids must be allowed separately.
     */
    public static void validate(JsonObject root) {
        Set<String> ids = new HashSet<>();
        JsonArray list = BankDefinition.array(root, "currencies");
        if (list.size() > 64) throw new IllegalArgumentException("limit");
        for (JsonElement e : list) {
            String id = e.getAsString();
            if ((!id.matches("[a-z0-9_.-]{1,128}") && !optional(id)) || !ids.add(id))
                throw new IllegalArgumentException("currency");
        }
    }
}
