/*
 * Wraps one bank's JSON configuration, checks it when it is built, and offers lenient field
 * readers used across the bank package. The constructor deep-copies the input, adds an empty
 * products array if none is present, then runs validate, so any instance passed every check at
 * that moment. root returns that live copy, and edits made through it are not checked again.
 * defaults builds a complete bank with built-in products and three tiers. tier, effectiveRate and
 * clock combine a score and a product row into the rate and clock that apply.
 */
package net.pelrevel.dce.core.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BankDefinition {
    public static final String KIND = "bank", DEFAULT_FILE = "default_bank.json";
    /**
     * Upper bound for balanceLimit and dailyLimit. It sits a little below Long.MAX_VALUE.
     */
    public static final long MAX_MONEY = 9_000_000_000_000_000L;
    private final JsonObject root;

    public BankDefinition(JsonObject root) {
        this.root = root.deepCopy();
        if (!this.root.has("products")) this.root.add("products", new JsonArray());
        validate();
    }

    public JsonObject root() {
        return root;
    }

    public String id() {
        return text(root, "bankId", "");
    }

    public static BankDefinition defaults() {
        JsonObject r = new JsonObject();
        r.addProperty("schemaVersion", 1);
        // Each call produces a new random UUID, so default banks never share an id. validate
        // requires the id to parse as a UUID.
        r.addProperty("bankId", UUID.randomUUID().toString());
        r.addProperty("name", "Bank");
        r.addProperty("enabled", true);
        r.addProperty("relationGroup", "");
        r.addProperty("currencyScope", "shared");
        r.addProperty("gui", "default_bank_gui.json");
        r.addProperty("balanceLimit", 1_000_000_000L);
        r.addProperty("savingsEnabled", false);
        r.addProperty("savingsRateBps", 0);
        r.addProperty("periodSeconds", 86400);
        r.addProperty("compound", true);
        r.addProperty("timeMode", BankClock.REAL_TICKS.id());
        r.add("currencies", new JsonArray());
        r.add("products", builtInProducts());
        JsonArray tiers = new JsonArray();
        // Tier thresholds are -1,000,000, -499 and 500. The lowest one equals the smallest allowed
        // score, which validate's final check requires.
        for (int i = 0; i < 3; i++) {
            JsonObject t = new JsonObject();
            t.addProperty("name", new String[]{"Hostile", "Neutral", "Friendly"}[i]);
            t.addProperty("minScore", new int[]{-1_000_000, -499, 500}[i]);
            t.addProperty("allowed", true);
            t.addProperty("interestAdjustmentBps", new int[]{-100, 0, 50}[i]);
            tiers.add(t);
        }
        r.add("tiers", tiers);
        return new BankDefinition(r);
    }

    /**
     * Built-in deposit product presets.
     */
    public static JsonArray builtInProducts() {
        // Three presets are built: 25, 50 and 75 bps over 1, 7 and 30 daily periods. They use
        // early-exit rules accrued, principal and blocked, any currency ("*"), and the bank's
        // clock through inherit.
        JsonArray rows = new JsonArray();
        String[] ids = {"flexible", "standard_7", "long_30"};
        for (int i = 0; i < ids.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("id", ids[i]);
            p.addProperty("preset", ids[i]);
            p.addProperty("name", "dochi.bank.product." + ids[i]);
            p.addProperty("nameTranslationKey", true);
            p.addProperty("currency", "*");
            p.addProperty("timeMode", BankClock.INHERIT);
            p.addProperty("rateBps", new int[]{25, 50, 75}[i]);
            p.addProperty("periodSeconds", 86400);
            p.addProperty("periods", new int[]{1, 7, 30}[i]);
            p.addProperty("compound", true);
            p.addProperty("relationRate", true);
            p.addProperty("minScore", -1_000_000);
            p.addProperty("earlyExit", new String[]{"accrued", "principal", "blocked"}[i]);
            rows.add(p);
        }
        return rows;
    }

    public static long effectiveRate(long base, JsonObject tier) {
        // For example, base 50 with a tier adjustment of -100 gives -50. The result is clamped to
        // -9999..20000, and a null tier adds nothing.
        return Math.max(-9999, Math.min(20000, base + (tier == null ? 0 : number(tier, "interestAdjustmentBps", 0))));
    }

    public boolean savingsEnabled() {
        // An explicit savingsEnabled flag wins. Without it, savings are on exactly when
        // savingsRateBps is nonzero.
        return flag(root, "savingsEnabled", number(root, "savingsRateBps", 0) != 0);
    }

    public BankClock clock() {
        return BankClock.resolve(root, BankClock.REAL_TICKS);
    }

    public BankClock clock(JsonObject product) {
        // A product without its own mode uses the bank's clock, which itself defaults to real
        // ticks.
        return BankClock.resolve(product, clock());
    }

    public static String text(JsonObject r, String key, String fallback) {
        // Objects, arrays and JSON null give the fallback instead of throwing.
        return r.has(key) && r.get(key).isJsonPrimitive() ? r.get(key).getAsString() : fallback;
    }

    public static long number(JsonObject r, String key, long fallback) {
        // A present key is always parsed, through BigDecimal. "5" and "5.0" give 5, "5.5" throws
        // ArithmeticException, and non-numeric text throws NumberFormatException. The fallback is
        // used only when the key is absent.
        return r.has(key) ? new BigDecimal(r.get(key).getAsString()).longValueExact() : fallback;
    }

    public static boolean flag(JsonObject r, String key, boolean fallback) {
        return r.has(key) ? r.get(key).getAsBoolean() : fallback;
    }

    public static JsonArray array(JsonObject r, String key) {
        // A missing or non-array value gives a new empty array that is not attached to root, so
        // adding to it leaves root unchanged.
        return r.has(key) && r.get(key).isJsonArray() ? r.getAsJsonArray(key) : new JsonArray();
    }

    public List<JsonObject> rows(String key) {
        List<JsonObject> out = new ArrayList<>();
        // Throws if any element is not a JSON object.
        for (JsonElement e : array(root, key)) out.add(e.getAsJsonObject());
        return out;
    }

    public JsonObject entry(String key, String id) {
        // Returns the first row with a matching id and throws when there is none.
        for (JsonObject r : rows(key)) if (text(r, "id", "").equals(id)) return r;
        throw new IllegalArgumentException("invalid");
    }

    public boolean accepts(String id) {
        for (JsonElement e : array(root, "currencies")) if (e.getAsString().equals(id)) return true;
        return false;
    }

    /**
     * Picks the tier with the highest minScore that does not exceed score. With the default tiers,
     * a score of 0 gives Neutral (-499), and -600 gives Hostile. The result is null if score is
     * below every threshold.
     */
    public JsonObject tier(int score) {
        JsonObject best = null;
        for (JsonObject t : rows("tiers"))
            if (number(t, "minScore", 0) <= score
                    && (best == null || number(t, "minScore", 0) > number(best, "minScore", 0))) best = t;
        return best;
    }

    public void validate() {
        // The bank itself cannot use "inherit", because there is nothing above it to inherit from.
        if (!BankClock.valid(root.get("timeMode"), false)) fail();
        if (number(root, "schemaVersion", 1) != 1) fail();
        // A malformed bankId throws IllegalArgumentException, the same type that fail throws.
        UUID.fromString(id());
        if (text(root, "name", "").isBlank() || text(root, "name", "").length() > 128
                || text(root, "relationGroup", "").length() > 40) fail();
        // range uses min as the fallback, so a missing key always passes.
        range(root, "balanceLimit", 1, MAX_MONEY);
        range(root, "savingsRateBps", 0, 10000);
        range(root, "periodSeconds", 60, 31536000);
        Set<String> money = new HashSet<>();
        for (JsonElement e : array(root, "currencies")) {
            String s = e.getAsString();
            // Uses the same id rules as BankCurrencies.validate, written out here.
            if ((!s.matches("[a-z0-9_.-]{1,128}") && !s.equals("cobbledollars:balance")
                    && !s.equals("numismatics:balance")) || !money.add(s)) fail();
        }
        if (money.size() > 64) fail();
        for (String kind : List.of("products", "exchanges", "tiers")) {
            Set<String> ids = new HashSet<>();
            JsonArray rows = array(root, kind);
            if (rows.size() > 64) fail();
            Set<Long> thresholds = new HashSet<>();
            for (JsonElement e : rows) {
                JsonObject p = e.getAsJsonObject();
                if (text(p, "name", "").length() > 128) fail();
                // Tiers need no id, but each minScore must be unique.
                if (kind.equals("tiers")) {
                    range(p, "minScore", -1_000_000, 1_000_000);
                    if (!thresholds.add(number(p, "minScore", 0))) fail();
                    range(p, "interestAdjustmentBps", -10000, 10000);
                    continue;
                }
                String id = text(p, "id", "");
                // Ids must be unique within one list, but products and exchanges may reuse each
                // other's ids.
                if (!id.matches("[a-zA-Z0-9_-]{1,64}") || !ids.add(id)) fail();
                if (kind.equals("products")) {
                    if (!BankClock.valid(p.get("timeMode"), true)) fail();
                    String currency = text(p, "currency", "");
                    if (!currency.equals("*") && !currency.matches("[a-z0-9_.-]{1,128}")
                            && !currency.equals("cobbledollars:balance")
                            && !currency.equals("numismatics:balance")) fail();
                    range(p, "periodSeconds", 60, 31536000);
                    range(p, "periods", 1, 10000);
                    range(p, "rateBps", 0, 10000);
                    range(p, "minScore", -1_000_000, 1_000_000);
                    // A missing earlyExit counts as principal.
                    String early = text(p, "earlyExit", "principal");
                    if (!List.of("principal", "blocked", "accrued").contains(early)) fail();
                } else {
                    String from = text(p, "from", ""), to = text(p, "to", "");
                    if (from.equals(to) || from.isBlank() || to.isBlank()) fail();
                    // The rate defaults to "0", which fails, so every exchange must give a
                    // positive rate of at most 1e9 with no more than 12 decimal places.
                    BigDecimal rate = new BigDecimal(text(p, "rate", "0"));
                    if (rate.signum() <= 0 || rate.compareTo(BigDecimal.valueOf(1_000_000_000L)) > 0
                            || rate.scale() > 12) fail();
                    range(p, "dailyLimit", 1, MAX_MONEY);
                }
            }
        }
        // range keeps minScore at -1,000,000 or above, so this needs a tier at exactly -1,000,000.
        // That guarantees tier() finds a match for every allowed score.
        if (array(root, "tiers").size() == 0 || tier(-1_000_000) == null) fail();
    }

    private static void range(JsonObject p, String k, long min, long max) {
        long n = number(p, k, min);
        if (n < min || n > max) fail();
    }

    private static void fail() {
        throw new IllegalArgumentException("invalid");
    }
}
