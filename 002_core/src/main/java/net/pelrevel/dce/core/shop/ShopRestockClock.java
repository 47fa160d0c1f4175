package net.pelrevel.dce.core.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Which world clock a shop's restock timers count in. REAL_TICKS is the game time, which only
 * moves forward while the server runs; WORLD_TICKS is the day time, which jumps with /time set and
 * when players sleep, so a shop can restock "each morning". Timers store the clock value they are
 * due at ("nextGameTime"), so the document also records which clock they were written in
 * ("restockTimerClock") and converts them when the shop's setting changed.
 */
public enum ShopRestockClock {
    REAL_TICKS("real_ticks"),
    WORLD_TICKS("world_ticks");

    static final String TIMER_CLOCK_FIELD = "restockTimerClock";

    private final String id;

    ShopRestockClock(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Picks this clock's value out of the two the level keeps. */
    public long select(long gameTime, long dayTime) {
        return Math.max(0L, this == WORLD_TICKS ? dayTime : gameTime);
    }

    public static ShopRestockClock of(ShopDocument document) {
        return document == null ? REAL_TICKS : fromId(ShopDocument.string(document.root(), "restockTimeMode", ""));
    }

    /** Unknown or blank ids are the game-time clock, the default of every older shop. */
    public static ShopRestockClock fromId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (ShopRestockClock clock : values()) if (clock.id.equals(clean)) return clock;
        return REAL_TICKS;
    }

    /**
     * Run each time the server loads a shop for trading. When the timers were written in another
     * clock than the shop now uses, every running timer keeps its remaining time but is moved onto
     * the new clock, and the document is marked as changed so the caller's rollback check does
     * not mistake the jump for time running backwards.
     */
    public static void prepareJsonRuntime(ShopDocument document, long gameTime, long dayTime) {
        if (document == null) return;
        ShopRestockClock current = of(document);
        String recorded = ShopDocument.string(document.root(), TIMER_CLOCK_FIELD, "");
        if (!recorded.isBlank() && !recorded.equals(current.id)) {
            ShopRestockClock previous = fromId(recorded);
            shiftTimers(document, previous.select(gameTime, dayTime), current.select(gameTime, dayTime));
            document.restockClockChanged = true;
        }
        document.root().addProperty(TIMER_CLOCK_FIELD, current.id);
    }

    /**
     * The timers were just moved onto this clock, so an earlier observation in the old clock
     * says nothing about them. No timer may now be further away than one full interval from the
     * observed time; the change is then settled.
     */
    public static void accountForObservedTime(ShopDocument document, long previousTime, long gameTime) {
        if (document == null) return;
        for (JsonElement element : document.items()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            if (!ShopRestockService.restockConfigured(item)) continue;
            JsonObject restock = ShopRestockService.restock(item);
            long next = ShopDocument.longValue(restock, "nextGameTime", 0L);
            long interval = ShopDocument.longValue(restock, "intervalTicks", 0L);
            if (next > 0L && next - gameTime > interval) restock.addProperty("nextGameTime", gameTime + interval);
        }
        document.restockClockChanged = false;
    }

    /**
     * The clock went backwards (a /time set, a restored world): every running timer is moved by
     * the same step so it keeps its remaining time instead of waiting out the lost stretch.
     */
    public static void rebaseTimers(ShopDocument document, long previousTime, long gameTime) {
        shiftTimers(document, previousTime, gameTime);
    }

    private static void shiftTimers(ShopDocument document, long from, long to) {
        if (document == null || from == to) return;
        for (JsonElement element : document.items()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            if (!item.has("restock") || !item.get("restock").isJsonObject()) continue;
            JsonObject restock = item.getAsJsonObject("restock");
            long next = ShopDocument.longValue(restock, "nextGameTime", 0L);
            if (next <= 0L) continue;
            restock.addProperty("nextGameTime", Math.max(1L, next - from + to));
        }
    }
}
