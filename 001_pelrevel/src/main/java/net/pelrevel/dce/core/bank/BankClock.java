/*
 * Defines the two tick clocks a bank can measure time by, checks and parses their ids from JSON,
 * and adds up elapsed ticks across clock switches. A row's timeMode is read through
 * BankDefinition.text, and the value "inherit" is swapped for a fallback clock. Sample holds both
 * tick counts taken at one moment, with negatives clamped to zero. Counter keeps the current mode
 * id and the sample from its last start or advance, so each advance measures from that earlier
 * sample.
 */
package net.pelrevel.dce.core.bank;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public enum BankClock {
    REAL_TICKS("real_ticks"), WORLD_TICKS("world_ticks");
    public static final String FIELD = "timeMode", INHERIT = "inherit";
    private final String id;

    BankClock(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Picks, from a sample taken at one moment, the tick count that belongs to this clock.
     */
    public long select(Sample sample) {
        return this == WORLD_TICKS ? sample.worldTicks() : sample.realTicks();
    }

    /**
     * A null id, a blank id and "real_ticks" all give REAL_TICKS, so a missing mode counts real
     * ticks. Any other string except "world_ticks" throws, and "inherit" is one of them.
     */
    public static BankClock parse(String id) {
        if (id == null || id.isBlank() || REAL_TICKS.id.equals(id))
            return REAL_TICKS;
        if (WORLD_TICKS.id.equals(id))
            return WORLD_TICKS;
        throw new IllegalArgumentException("invalid");
    }

    public static boolean valid(JsonElement value, boolean inherit) {
        // A missing field (Java null) passes. Otherwise the value must be a JSON string naming a
        // clock, or "inherit" when inherit is true. A number or a JSON null fails.
        return value == null || value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                && (REAL_TICKS.id.equals(value.getAsString()) || WORLD_TICKS.id.equals(value.getAsString())
                || inherit && INHERIT.equals(value.getAsString()));
    }

    /**
     * Resolves a row's explicit mode or the given fallback.
     */
    public static BankClock resolve(JsonObject row, BankClock fallback) {
        // A missing or non-primitive field reads as "inherit", so the fallback is used. For
        // example, a product with no timeMode inside a world_ticks bank resolves to WORLD_TICKS.
        String id = BankDefinition.text(row, FIELD, INHERIT);
        return INHERIT.equals(id) ? fallback : parse(id);
    }

    public record Sample(long realTicks, long worldTicks) {
        public Sample {
            realTicks = Math.max(0L, realTicks);
            worldTicks = Math.max(0L, worldTicks);
        }
    }

    /**
     * Adds the ticks elapsed under the previous mode before switching to the next one.
     */
    public static final class Counter {
        /**
         * Holds the clock id rather than the enum, and advance parses it back. realTicks and
         * worldTicks are the baseline from the last start or advance.
         */
        public String mode;
        public long value, realTicks, worldTicks;

        public static Counter start(BankClock mode, Sample sample, long value) {
            if (value < 0L) throw new IllegalArgumentException("clock");
            Counter c = new Counter();
            c.mode = mode.id;
            c.value = value;
            c.realTicks = sample.realTicks();
            c.worldTicks = sample.worldTicks();
            return c;
        }

        public long advance(BankClock nextMode, Sample sample) {
            BankClock previous = BankClock.parse(mode);
            // Elapsed time is measured on the clock that was active before the switch. For
            // example, with mode real_ticks, baseline 100 and a new sample of 250, 150 is added. A
            // clock that moved backwards adds 0. Overflow throws ArithmeticException.
            long before = previous == WORLD_TICKS ? worldTicks : realTicks;
            long now = previous.select(sample);
            long elapsed = now >= before ? now - before : 0L;
            value = Math.addExact(value, elapsed);
            mode = nextMode.id;
            // Both baselines are reset to this sample, so the next advance measures from here
            // whichever clock it uses.
            realTicks = sample.realTicks();
            worldTicks = sample.worldTicks();
            return value;
        }
    }
}
